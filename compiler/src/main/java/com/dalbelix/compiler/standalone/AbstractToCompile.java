/*
 * Holds the id and the force-recompile flag shared by compilation units. recompile checks the flag
 * first and stops there when it is set, so a subclass's computeRecompile runs only when no force
 * was requested.
 */
package com.dalbelix.compiler.standalone;

import com.dalbelix.compiler.project.Project;

import java.io.File;

public abstract class AbstractToCompile
    implements ToCompile
{

    protected int _id;

    private boolean _forceRecompile = false;

    @Override
    public void setId(int id)
    {
        this._id = id;
    }

    @Override
    public int getId()
    {
        return _id;
    }

    @Override
    public boolean isGenerated()
    {
        return false;
    }

    @Override
    public void forceRecompile(boolean b)
    {
        _forceRecompile = b;
    }

    protected boolean forcedRecompile()
    {
        return _forceRecompile;
    }

    /**
     * This is the subclass hook that recompile consults whenever the force flag is off.
     */
    abstract boolean computeRecompile(Project p, File outputDir);

    @Override
    public boolean recompile(Project p,
                             File outputDir)
    {
        assert p != null;
        assert outputDir != null;
        return _forceRecompile || computeRecompile(p, outputDir);
    }

}
