/*
 * Describes a code-generation step that spans from a maximum level down to a lowest level, and
 * level() reports the maximum. It needs recompiling whenever _doNotRecompile is false. It also
 * keeps an optional list of block names to generate, where none means code is generated for all
 * blocks. Forcing a recompile resets that list to none, so a later addBlocksToGenerate call starts
 * a fresh list.
 */
package com.dalbelix.compiler.standalone;

import com.dalbelix.compiler.project.Project;
import com.dalbelix.datastructure.Option;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GenerateCodeToCompile
    extends AbstractToCompile
    implements ToCompile
{

    final int _maxLevelToGenerate;

    final int _lowestLevelToGenerate;

    /**
     * When this is some, it holds the accumulated names in the order they were added. Duplicates
     * are kept, because addAll on a list does not remove them.
     */
    Option<List<String>> _blocksToGenerate = Option.none();

    boolean _doNotRecompile;
    

    public GenerateCodeToCompile(int m, int l)
    {
        assert m >= 0;
        assert l >= 0;
        _maxLevelToGenerate = m;
        _lowestLevelToGenerate = l;
    }

    @Override
    public boolean computeRecompile(Project p, File outputDir)
    {
        assert p != null;
        assert outputDir != null;
        return !_doNotRecompile;
    }

    @Override
    public void forceRecompile(boolean b)
    {
        super.forceRecompile(b);
        // The list is cleared only when b is true. Passing false leaves any block names already
        // collected in place.
        if (b)
            /* This makes us perform codegen on all blocks */
            _blocksToGenerate = Option.none();
        
    }



    @Override
    public String displayName()
    {
        return "GenerateCodeToCompile level " + _maxLevelToGenerate + " -> " + _lowestLevelToGenerate;
    }

    @Override
    public String toString()
    {
        return displayName();
    }

    @Override
    public int level()
    {
        return _maxLevelToGenerate;        
    }

    public void addBlocksToGenerate(List<String> names)
    {
        assert names != null;
        // The list is created lazily, so names added after a forced reset start from empty and are
        // not merged with the earlier ones.
        if (_blocksToGenerate.isNone()) {
            _blocksToGenerate = Option.some(new ArrayList<String>());
        }
        _blocksToGenerate.unwrap().addAll(names);
    }

}
