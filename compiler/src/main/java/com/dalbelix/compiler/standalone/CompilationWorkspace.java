package com.dalbelix.compiler.standalone;

import com.dalbelix.compiler.ProtoBuf;
import com.dalbelix.compiler.util.FileUtils;
import com.dalbelix.compiler.util.LevelConversions;
import com.dalbelix.datastructure.Option;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A representation of a Compilation Workspace.
 */
public class CompilationWorkspace
{

    private final int _level;

    private final Option<String> _sourceName;

    private final List<String> _history;

    private final File _path;

    /**
     * Local is the inverse of the protobuf "exported" flag; fromProto and toProto negate it in
     * both directions.
     */
    private final boolean _local;

    private Option<Long> _creationTime;

    /*
     * History is the list of library names that is the compilation history for
     * this workspace. (e.g., user => test => logiql) All library names in a history
     * should be unique. The source name is the last entry of the history.
     */
    private CompilationWorkspace(int level,
    		                     Option<Long> creationTime,
                                 List<String> history,
                                 File path,
                                 boolean local)
    {
        assert level >= 0;
        assert creationTime != null;
        // A creation time, when present, must be positive; an unknown time is None, never zero.
        assert creationTime.isNone() || creationTime.unwrap().longValue() > 0;
        assert history != null;
        assert path != null;

        this._level = level;
        this._creationTime = creationTime;
        this._local = local;
        // This is a read-only view of the given list. fromProto passes a fresh list, so nothing
        // else holds a reference to it.
        this._history = Collections.unmodifiableList(history);
        // An empty history leaves the source as None.
        if (_history.size() > 0) {
            _sourceName = Option.some(_history.get(history.size()-1));
        } else
            _sourceName = Option.none();
        this._path = path;
    }

    public int getLevel()
    {
        return _level;
    }

    /** Return the time that this compilation workspace was created, if it
     *  is known.
     */
    public Option<Long> getCreationTime()
    {
        return _creationTime;
    }
    
    public Option<String> getSource()
    {
        return _sourceName;
    }

    public File getPath()
    {
        return _path;
    }

    public boolean isLocal()
    {
        return _local;
    }

    /**
     * Create a workspace object from a Protobuf representation.
     * 
     * @param projectDir
     *            the project directory
     * @param cws
     *            the protobuf object
     * @return the workspace object representing as specified by the protobuf.
     */
    public static CompilationWorkspace fromProto(File projectDir,
            					                 ProtoBuf.CompilationWorkspaceOrBuilder cws)
    {
        assert projectDir != null;
        assert cws != null;
        /*
         * Resolve the PATH from its relative path within the project workspace
         */
        File path = new File(projectDir, cws.getWorkspacePath());
        
       Option<Long> creationTime = Option.none();
       // A missing field stays None; reading it as zero would trip the positive-time assertion in
       // the constructor.
       if (cws.hasCreationTime())
    	   creationTime = Option.some(cws.getCreationTime());

        List<String> history = new ArrayList<String>();
        for (String libname : cws.getHistoryList()) {
            history.add(libname);
        }
        return new CompilationWorkspace(
                              LevelConversions.levelBoolAsInt(cws.getLevel()),
                              creationTime,
                              history,
                              path,
                              !cws.getExported());
    }

    /**
     * Give a compilation workspace, return a protobuf representation.
     * 
     * @return the protobuf representation for this workspace
     */
    public ProtoBuf.CompilationWorkspace toProto(File outputDir)
    {
        assert outputDir != null;
        // The output directory must already exist, because the relative path is computed against
        // it.
        assert outputDir.exists();
        ProtoBuf.CompilationWorkspace.Builder cwbuilder = ProtoBuf.CompilationWorkspace.newBuilder();

        /*
         * Figure out relative path of the workspace with respect to the output directory.
         */
        String relativeWSPath = FileUtils.getRelativePath(_path.getAbsolutePath(),
                outputDir.getAbsolutePath(), true);
        cwbuilder.setWorkspacePath(relativeWSPath);

        cwbuilder.addAllHistory(_history);
        if (_creationTime.isSome())
        	cwbuilder.setCreationTime(_creationTime.unwrap().longValue());
        cwbuilder.setLevel(LevelConversions.levelIntAsBool(_level));
        cwbuilder.setExported(!_local);
        return cwbuilder.build();
    }

}
