/*
 * Groups module source files, each paired with a prefix string, into one compile unit at level 0
 * and turns them into a single ModuleInput for the compiler. computeInput reads every file and
 * wraps its prefix, contents and normalized path into a Source, keeping the files' order.
 * forceRecompile passes the flag down to every contained FileToCompile, and computeRecompile
 * answers true for any arguments.
 */
package com.dalbelix.compiler.standalone;

import com.dalbelix.common.Tuple2;
import com.dalbelix.compiler.ModuleInput;
import com.dalbelix.compiler.project.Project;
import com.dalbelix.compiler.util.FileUtils;
import com.dalbelix.datastructure.Option;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;

/**
 * A ModulesToCompile is a collection of module files that are compiled together.
 * <p>
 * Each file is paired with a prefix, which is passed along with the file's source to the
 * compiler input.
 */
public class ModulesToCompile extends AbstractToCompile implements ToCompile
{
    private final Collection<Tuple2<String, FileToCompile>> _files;
    private final String _moduleName;
	private final int _lineNum;

    private ModulesToCompile (String moduleName, Collection<Tuple2<String, FileToCompile>> files, int lineNum)
    {
        assert files != null;
        assert moduleName != null;
        assert lineNum >= 0;

        // The unmodifiable wrapper is a view, so getFiles callers cannot change it, but the
        // caller's collection is not copied and later changes to it still show through.
        _files      = Collections.unmodifiableCollection(files);
        _moduleName = moduleName;
        _lineNum = lineNum;
    }

    public static ModulesToCompile newInstance(String moduleName, Collection<Tuple2<String, FileToCompile>> files, int lineNum)
    {
        return new ModulesToCompile(moduleName,files,lineNum);
    }

    Collection<Tuple2<String, FileToCompile>> getFiles()
    {
        return _files;
    }

    @Override
    public void forceRecompile (boolean b)
    {
        super.forceRecompile(b);

        // After the superclass records the flag for this unit, every member file gets the same
        // setting.
        for (Tuple2<String, FileToCompile> pair : _files) {
            pair.get2().forceRecompile(b);
        }
    }

    @Override
    public int level ()
    {
        return 0;
    }

	public int getLineNum() {
		return _lineNum;
	}

    @Override
    public String displayName ()
    {
        return "Module " + _moduleName ;
    }

    public Option<ModuleInput> computeInput (Project project) throws IOException
    {
        assert project != null;

        // A LinkedHashSet keeps file order and keeps only one of any Sources that are equal by
        // equals.
        Collection<ModuleInput.Source> sources = new LinkedHashSet<>();
        for (Tuple2<String, FileToCompile> pair : _files) {
            String prefix = pair.get1();
            FileToCompile ftc = pair.get2();
            File file = ftc.getFile();
            // Each file is read in full here, so an IOException while reading any file leaves
            // computeInput and no input is built.
            sources.add(ModuleInput.Source.newInstance(project, prefix, FileUtils.read(file), FileUtils.normalizePath(file.toString())));
        }

        // An empty file collection yields none rather than a ModuleInput with no sources.
        if (sources.isEmpty()) {
            return Option.none();
        }

        return Option.some(ModuleInput.newInstance(sources));
    }

    @Override
    public boolean computeRecompile (Project project, File outputDir)
    {
        assert project != null;
        assert outputDir != null;

        // Modules have no bytecode check here: the answer is true whatever the project or output
        // directory.
        return true;
    }
}
