package com.dalbelix.compiler.standalone;

import com.dalbelix.compiler.InternalCompilerException;
import com.dalbelix.compiler.LogicSort;
import com.dalbelix.compiler.project.Project;
import com.dalbelix.datastructure.Option;

import java.io.File;

/**
 * <p>
 * The <code>FileToCompile</code> class represents a source file.
 * </p>
 *
 */
public class FileToCompile extends AbstractToCompile implements ToCompile {

    /** The file name */
    private final String _fileName;

    private final String _parent;

    /** The File for the file */
    private final File _file;

    /** The logic sort (None if this is a general file) */
    private final Option<LogicSort> _optSort;

    // For excerpts, it is possible to have many objects map to
    // the same file. We keep the line number that it starts at,
    // so we can console out the right line number
    private int _lineNum;

    /**
     * A file carries no level. level, setId, getId, isGenerated and computeRecompile all throw
     * InternalCompilerException, so a FileToCompile cannot stand in for the other units.
     */
    @Override
    public int level() {
        throw new InternalCompilerException("Tried to ask a FileToCompile for its level");
    }

    @Override
    public String displayName() {
        return "File " + _fileName;
    }

    @Override
    public String toString() {
        return "{" +
                   "FileToCompile" + "| " +
                   "_fileName= " + _fileName + ", " +
                   "_parent= " + _parent + ", " +
                   "_file= " + _file +
                " }";
    }

    private FileToCompile(File file,
                          Option<LogicSort> optLogicSort) {
        assert file != null;
        assert optLogicSort != null;
        // Stored in absolute form, so the name and parent do not depend on the working directory.
        this._file = file.getAbsoluteFile();
        this._fileName = _file.getAbsolutePath();
        this._parent = _file.getParent();
        // A missing file ends the whole process with exit status 1; no exception reaches the
        // caller.
        if (!_file.exists()) {
            System.err.println("ERROR: File " + _fileName + " in project file does not exist");
            System.exit(1);
        }
        this._optSort = optLogicSort;
    }

    public static FileToCompile newInstance(File file, LogicSort logicSort)
    {
        return new FileToCompile(file, Option.some(logicSort));
    }

    public static FileToCompile newInstance(File file)
    {
        return new FileToCompile(file, Option.<LogicSort>none());
    }

    /**
     * This is 0 until setLineNum is called.
     */
    public int getLineNum()
    {
        return _lineNum;
    }

    public void setLineNum(int val)
    {
        _lineNum = val;
    }

    /**
     * Get the LogicSort of this part.  If this Part doesn't have a LogicSort
     * then the result will be None.
     */
    public Option<LogicSort> getLogicSort() {
        return _optSort;
    }

    /**
     * Return the File for this Part
     */
    public File getFile() {
        return _file;
    }

    public String getFileName()
    {
        return _fileName;
    }

    @Override
    public boolean computeRecompile(Project p, File outputDir)
    {
        assert p != null;
        assert outputDir != null;
        // Because the inherited recompile calls this unless forced, recompile on a file throws
        // unless forceRecompile(true) was set first.
        throw new InternalCompilerException("computeRecompile not supported by FileToCompile");
    }

    @Override
    public void setId(int id)
    {
        throw new InternalCompilerException("setId not supported by FileToCompile");        
    }

    @Override
    public int getId()
    {
        throw new InternalCompilerException("getId not supported by FileToCompile");        
    }

    @Override
    public boolean isGenerated()
    {
        throw new InternalCompilerException("isGenerated not supported by FileToCompile");        
    }
}
