/*
 * Groups ProgramToCompile units that all share one level. An empty group takes its level from the
 * first unit added, and any unit with a different level is rejected with
 * InternalCompilerException. A forced recompile is passed on to every member. The group needs
 * recompiling as soon as any member's recompile returns true. An empty group made by the
 * no-argument constructor, or one that has been cleared, has level -1.
 */
package com.dalbelix.compiler.standalone;

import com.dalbelix.compiler.InternalCompilerException;
import com.dalbelix.compiler.project.Project;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

class LevelGroupToCompile
    extends AbstractToCompile
    implements ToCompile
{

    private int _level;

    /**
     * toCompileList returns this list itself, not a copy. copy gives the new group the same member
     * objects in a separate list.
     */
    private final LinkedList<ProgramToCompile> _tcList;

    public LevelGroupToCompile()
    {
        _level = -1;
        _tcList = new LinkedList<ProgramToCompile>();
    }

    public LevelGroupToCompile(int level)
    {
        this();
        assert level >= 0;
        _level = level;
    }

    public void addToCompile(ProgramToCompile tc)
    {
        assert tc != null;
        // A level passed to the constructor is overridden by the first member added. For example,
        // after new LevelGroupToCompile(2), adding a level-3 program sets the level to 3, because
        // the group was still empty.
        if (isEmpty()) {
            _level = tc.level();
        } else if (tc.level() != _level) {
            throw new InternalCompilerException("Cannot add " + tc.displayName() +
                                                " of level " + tc.level() + " to a " +
                                                "LevelGroupToCompile at level " + level());
        }
        _tcList.add(tc);
    }

    @Override
    public int level()
    {
        return _level;
    }

    @Override
    public void forceRecompile(boolean b)
    {
        super.forceRecompile(b);
        for (ProgramToCompile ptc : _tcList) {
            ptc.forceRecompile(b);
        }
    }

    @Override
    public boolean computeRecompile(Project p, File outputDir)
    {
        assert p != null;
        assert outputDir != null;
        // The loop stops at the first member that needs recompiling, so later members are not
        // evaluated. An empty group returns false.
        for (ProgramToCompile ptc : _tcList) {
            if (ptc.recompile(p, outputDir))
                return true;
        }
        return false;
    }
    
    @Override
    public String displayName()
    {
        return toString();
    }

    public boolean isEmpty()
    {
        return _tcList.size() == 0;
    }

    public List<ProgramToCompile> toCompileList()
    {
        return _tcList;
    }

    public void clear()
    {
        _tcList.clear();
        _level = -1;
        // This resets the group's own force flag, so a reused group starts out unforced.
        super.forceRecompile(false);
    }

    public LevelGroupToCompile copy()
    {
        LevelGroupToCompile g  = new LevelGroupToCompile(_level);
        // The flag is set before the members are added, so the overridden forceRecompile loops
        // over an empty list. It therefore does not change the flags of the shared
        // ProgramToCompile objects, which keep their own settings.
        g.forceRecompile(forcedRecompile());
        g._tcList.addAll(_tcList);
        return g;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("LevelGroup@");
        sb.append(_level);
        sb.append("\n");
        for (ProgramToCompile ptc : _tcList) {
            sb.append("  ");
            sb.append(ptc.displayName());
            sb.append("\n");
        }
        return sb.toString();
    }

}
