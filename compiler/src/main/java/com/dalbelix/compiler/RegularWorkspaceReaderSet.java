/*
 * A workspace reader set pinned to a supplied level-0 reader. Lookups above level 0 go to the base
 * class, and level-based initialization rejects any level above 0. At shutdown, the _saveLevelOne
 * flag decides whether readers above level 0 that are Workspace instances are destroyed or merely
 * closed; level 0 is only ever closed. The session is closed too if one has been set.
 */
package com.dalbelix.compiler;

import com.dalbelix.common.ProtoBufSession;
import com.dalbelix.connect.ConnectBlox;
import com.dalbelix.connect.ConnectBloxSession;
import com.dalbelix.connect.Workspace;
import com.dalbelix.connect.WorkspaceReader;
import com.dalbelix.datastructure.Option;

/**
 * Workspace reader set whose level 0 reader is the one passed in.
 * Higher levels are not supported. The class also holds the session
 * associated with the workspaces.
 */
public class RegularWorkspaceReaderSet
    extends com.dalbelix.compiler.WorkspaceReaderSet {

    /**
     * Closed at shutdown only when it has been set by the time shutdown runs.
     */
    ConnectBloxSession<ConnectBlox.Request, ConnectBlox.Response> _session = null;

    final WorkspaceReader _level0wsreader;
    /**
     * Defaults to true, which keeps higher-level workspaces: they are closed rather than
     * destroyed.
     */
    boolean _saveLevelOne = true;

    public RegularWorkspaceReaderSet(WorkspaceReader level0wsreader) {
        assert level0wsreader != null;

        _level0wsreader = level0wsreader;
    }
    
    public RegularWorkspaceReaderSet(WorkspaceReader level0wsreader, boolean saveLevelOne) {
        assert level0wsreader != null;

        _level0wsreader = level0wsreader;
        _saveLevelOne = saveLevelOne;
    }

    @Override
    public Option<WorkspaceReader> getWorkspaceReaderForLevel(int level) {
        assert level >= 0;
        // Level 0 always comes from the constructor argument, regardless of initialization state.
        if (level == 0) {
            return Option.some(_level0wsreader);
        } else {
            return super.getWorkspaceReaderForLevel(level);
        }
    }

    @Override
    public void initializeWithLevel(int maxLevel) {
        assert maxLevel >= 0;

        // The initialized guard makes repeated calls no-ops, so the exception below is raised at
        // most on the first call.
        if (initialized)
            return;
        super.initializeWithLevel(maxLevel);

        // Slot 0 is overwritten after base initialization, so the supplied reader replaces
        // whatever the base placed there.
        _workspaceReaders[0] = _level0wsreader;

        int level = 1;
        // level is fixed at 1, so this throws whenever _maxLevel is 1 or more; e.g. 0 passes and 2
        // throws.
        if (level <= _maxLevel) {
            throw new InternalCompilerException(
                    "Error creating level " + level +
                    " meta-workspace: MoReBlox is not supported on DalbeLix 4.x."
                    );
        }
    }

    @Override
    public void initializeWithWorkspaceReaders(WorkspaceReader... readers) {

        if (initialized)
            return;
        super.initializeWithWorkspaceReaders(readers);

        // As with level-based initialization, the supplied level-0 reader replaces the one passed
        // in readers.
        _workspaceReaders[0] = _level0wsreader;

        for (int level = 1; level <= _maxLevel; level += 1) {
            WorkspaceReader reader = _workspaceReaders[level];
        }
    }

    @Override
    public void shutdownWorkspaceReaders() {
        // A set that was never initialized has no reader array, so only the session is closed.
        if (_workspaceReaders != null) {
            for (int i = 0; i <= _maxLevel; i += 1) {
                if (_workspaceReaders[i] != null) {
                    try {
                        WorkspaceReader reader = _workspaceReaders[i];
                        // Destruction needs all three conditions: level above 0, a Workspace
                        // instance, and _saveLevelOne false. Every other reader is closed. A
                        // failure on one reader is ignored, so the loop still reaches the rest.
                        if (i > 0 && reader instanceof Workspace && !_saveLevelOne) {
                            ((Workspace) reader).destroy();
                        } else {
                            _workspaceReaders[i].close();
                        }
                    } catch (WorkspaceReader.Exception ex) {
                        // ignore failures on shutdown
                    }
                }
            }
        }

        if (_session != null) {
            try {
                _session.close();
            } catch (ProtoBufSession.Exception ex) {
                // swallow any exception on close
            }
        }
    }
}
