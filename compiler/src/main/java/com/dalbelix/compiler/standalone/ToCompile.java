package com.dalbelix.compiler.standalone;

import com.dalbelix.compiler.project.Project;

import java.io.File;

/**
 * A ToCompile instance represents a unit of compilation work. This could be a file from the project,
 * a module, or anything else that can be compiled given iputs and producing some output.
 * <p>
 * The level of each unit is also known.
 */
public interface ToCompile
{
    /**
     * Modules pass the flag on to every file they contain.
     */
    public void forceRecompile (boolean b);

    /**
     * Returns if this compile unit needs to be recompiled.
     *
     * @param project the project that this compilation unit belongs to.
     * @param outputDir the directory that contains the byte-code files of ToCompile instances
     * @return true if the ToCompile instance needs recompilation
     */
    boolean recompile (Project project, File outputDir);
    
    /**
     * Modules report 0; programs report the level of their program.
     */
    public int level();
    
    String displayName();
    
    boolean isGenerated();

    int getId();

    void setId(int id);

}
