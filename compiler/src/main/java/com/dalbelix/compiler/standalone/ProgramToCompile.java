/*
 * Represents one block of a source file at a single level, identified by a source hash, and
 * decides whether its stored bytecode is stale. The hash, level, line number, variant and optional
 * parsed Program are fixed at construction. Constructors taking a FileToCompile also record the
 * base file, which getByteCodeFile, getSourceFile, getDir and displayName read. computeRecompile
 * finds the bytecode file from the base file, level and variant, reads it, and compares the source
 * hash stored there with this unit's hash.
 */
package com.dalbelix.compiler.standalone;

import com.dalbelix.compiler.ByteCodeObject;
import com.dalbelix.compiler.ByteCodeUtils;
import com.dalbelix.compiler.ReadByteCodeObject;
import com.dalbelix.compiler.project.Project;
import com.dalbelix.compiler.util.FileUtils;
import com.dalbelix.datastructure.Option;

import datalog.ast.Program;

import java.io.File;
import java.io.IOException;

public class ProgramToCompile extends AbstractToCompile
{
    private FileToCompile _baseFile;
    private final Option<Program> _optProgram;
    private final String _hash;
    private final int _level;
    private final int _lineNum;
    private final Option<String> _programVariant;

    @Override
    public int level()
    {
        return _level;
    }

    /**
     * Builds a unit with no parsed Program and no variant; the level comes from the argument
     * instead of from a Program.
     */
    public ProgramToCompile (String hash, int level, int lineNum)
    {
        assert level >= 0;
        assert hash != null;
        assert lineNum >= 0;

        _optProgram      = Option.<Program>none();
        _hash            = hash;
        _level           = level;
        _programVariant  = Option.<String>none();
        _lineNum 	     = lineNum;
    }

    public ProgramToCompile (String hash, Program prog, int lineNum)
    {
    	this(hash, prog, Option.<String>none(), lineNum);
    }

    /**
     * The level is taken from the Program, so a unit built from a Program reports the Program's
     * own level.
     */
    private ProgramToCompile (String hash, Program prog, Option<String> variant, int lineNum)
    {
        assert prog != null;
        assert hash != null;
        assert variant != null;
        assert lineNum >= 0;

        _optProgram     = Option.<Program>some(prog);
        _hash           = hash;
        _level          = prog.getLevel();
        _programVariant = variant;
        _lineNum 		= lineNum;
    }

    public ProgramToCompile (FileToCompile ftc, Program prog)
    {
        // Uses the Program's own source hash, unwrapped to a String, and the line number of the
        // file.
        this((String) prog.getSourceHash().unwrap(), prog, ftc.getLineNum());
        assert ftc != null;

        _baseFile = ftc;
    }

    public ProgramToCompile (FileToCompile ftc, String hash, Program prog)
    {
        this(hash, prog, ftc.getLineNum());
        assert ftc != null;

        _baseFile = ftc;
    }

    @Override
    public String displayName()
    {
        return "block from file " + FileUtils.normalizePath(_baseFile.getFileName()) +
        		" @level " + level();
    }

    public File getByteCodeFile (File projectDir, File outputDir)
    {
        assert _baseFile != null;
        assert projectDir != null;
        assert outputDir != null;

        // The path is derived from the source file, this unit's level and its variant, relative to
        // the project and output directories.
        return ByteCodeObject.getByteCodeFile(
                _baseFile.getFile(),
                level(),
                projectDir,
                outputDir,
                _programVariant);
    }

    public String getHash()
    {
        return _hash;
    }

    public int getLineNum() {
        return (_lineNum);
    }

    public File getSourceFile ()
    {
        return _baseFile.getFile();
    }

    public File getDir()
    {
        return _baseFile.getFile().getParentFile();
    }

    @Override
    public boolean computeRecompile(Project project, File outputDir)
    {
        assert project != null;
        assert outputDir != null;

        try {
            Option<ReadByteCodeObject> optByteCode = ByteCodeUtils.bytecodeObjectFromFile(
                    getByteCodeFile(project.getDir(), outputDir));
            // When no bytecode object can be read, there is nothing to reuse, so the unit must be
            // compiled.
            if (optByteCode.isSome() == false) return true;

            ReadByteCodeObject bco = optByteCode.unwrap();

            // If the standard library changed, recompile everything above level 0.
            if (_level > 0 && project.morebloxStdLibChanged()) {
                // For example, a block at level 1 is rebuilt after a standard library change even
                // if its hash matches, while a level-0 block goes on to the hash check.
                return true;
            }

            // The content of the source file has changed since the
            // byte code was generated
            return !_hash.equals(bco.getSourceHash());
        } catch (IOException ioe) {
            // Could not read byte code file. Assume the byte code is unusable.
            return true;
        }
    }

    public Option<Program> getProgram()  {
        return _optProgram;
    }
}
