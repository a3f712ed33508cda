package com.dalbelix.compiler.standalone;

import com.dalbelix.compiler.ByteCodeUtils;
import com.dalbelix.compiler.InternalCompilerException;
import com.dalbelix.compiler.InvalidLibraryException;
import com.dalbelix.compiler.ProjectSummary;
import com.dalbelix.compiler.ProtoBuf;
import com.dalbelix.compiler.ReadByteCodeObject;
import com.dalbelix.compiler.project.Project;
import com.dalbelix.compiler.util.FileUtils;
import com.dalbelix.compiler.util.LevelConversions;
import com.dalbelix.datastructure.Option;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * This class represents the compilation of a library, in the context of
 * separate compilation. This class is instantiated when a project depends
 * on a (pre-compiled) library.
 *
 */
public class LibraryToCompile extends AbstractToCompile implements ToCompile {

    private final String _libraryName;
    private final File _libraryDir;
    private final List<File> _byteCodeFiles;
    private final int _lineNum;
    private final String _hash;
    private final int _level;
    private final Map<String, String> _dependencies;
    private final Map<Integer, File> _paths;
    private final Map<Integer, List<String>> _histories;
    private final Map<Integer, Option<Long>> _creationTimes;

    /**
     * Attempts to construct a ToCompile object from given library project dir.
     *
     * @param libDir The library project directory to to be compiled.
     * @param lineNum The line number of the library import that triggered this
     *        compilation.
     * @throws InvalidLibraryException if the project summary file cannot be
     *         read;or the file does not contain entries for a valid
     *         library.
     */
    public LibraryToCompile(File libDir, int lineNum)
                            throws InvalidLibraryException {
        // Preconditions: a non-null directory and a non-negative import line.
        assert libDir != null;
        assert lineNum >= 0;

        _libraryDir = libDir;
        _lineNum = lineNum;

        Option<ProtoBuf.ProjectSummary> optSummary =
            Option.none();
        File summaryFile =
            new File(_libraryDir, ProjectSummary.SUMMARY_FILE_NAME);
        try {
            optSummary = ProjectSummary.read(summaryFile);
        } catch(ProjectSummary.InvalidSummaryException e) {
            throw new InvalidLibraryException("Cannot read project summary " +
                                              "file from " +
                                              _libraryDir.getAbsolutePath());
        } catch(IOException ioe) {
            throw new InvalidLibraryException("IO error while reading project" +
                                              " summary file from " +
                                              _libraryDir.getAbsolutePath());
        }
        // ProjectSummary.read yielding none is reported as a version mismatch. A missing or
        // unparsable file fails earlier, through the catch clauses.
        if (optSummary.isNone()) {
            throw new InvalidLibraryException("Project summary file from " +
                                              _libraryDir.getAbsolutePath() +
                                              " is an incorrect version");
        }

        ProtoBuf.ProjectSummary summary = optSummary.unwrap();

        // The name is required before anything else because it appears in later messages, in every
        // workspace history and in displayName.
        if (!summary.hasName()) {
            throw new InvalidLibraryException("The project summary in " +
                                              _libraryDir.getAbsolutePath() +
                                              " does not have a project " +
                                              "name.  Separate compilation " +
                                              "projects must provide a " +
                                              "project name to be used as " +
                                              "libaries.");
        } else {
            _libraryName = summary.getName();
        }
        // Summaries of failed compilations are rejected before the level is examined.
        if (!summary.getSuccess()) {
            throw new InvalidLibraryException("Library " + _libraryName +
                                              " was not successfully " +
                                              "compiled!");
        }
        // A successful summary without a level is raised as InternalCompilerException, not
        // InvalidLibraryException, so callers that handle only invalid libraries do not catch it.
        if (!summary.hasLevel()) {
            throw new InternalCompilerException("Library " + _libraryName +
                                                "'s summary is missing level " +
                                                "field! Successfully compiled " +
                                                "libraries should always have " +
                                                "a level!");
        }

        _level = LevelConversions.levelBoolAsInt(summary.getLevel());

        // Compute Hash of Summary
        Option<String> optHash = FileUtils.md5(summaryFile);
        // The hash covers the whole summary file, so any change to it changes the hash.
        // Dependencies of other libraries record summary hashes in the same way, which is how a
        // dependent notices that this library changed.
        if (optHash.isNone()) {
            throw new InternalCompilerException("Could not hash summary file: '" +
                                                summaryFile + "'??");
        }
        _hash = optHash.unwrap();

        // Get paths, histories and creation times of the exported workspaces
        Map<Integer, File> paths = new LinkedHashMap<>();
        Map<Integer, List<String>> histories = new LinkedHashMap<>();
        Map<Integer, Option<Long>> creationTimes = new LinkedHashMap<>();

        // Look for the CompilationWorkspace that are not exported, and mark their
        // levels
        Collection<Integer> localWorkspaces = new LinkedHashSet<>();

        // Only exported workspaces land in the path, history and creation-time maps, keyed by
        // level. If two exported entries share a level, the later one replaces the earlier in all
        // three maps. Non-exported levels are only collected for the bytecode filter below.
        for(ProtoBuf.CompilationWorkspace cw :
                summary.getCompilationWorkspaceList()) {

            int level = LevelConversions.levelBoolAsInt(cw.getLevel());

            if (cw.getExported()) {
                paths.put(level, new File(_libraryDir, cw.getWorkspacePath()));
                List<String> history = new ArrayList<>(cw.getHistoryList());
                // The library name is appended to the workspace history
                history.add(_libraryName);
                // The summary history is copied before the library name is appended, so the name
                // is always the last entry. For example, a history of [a, b] is stored as [a, b,
                // libName].
                histories.put(level, Collections.unmodifiableList(history));

                if(cw.hasCreationTime()) {
                    creationTimes.put(level, Option.some(cw.getCreationTime()));
                } else {
                    // The summary carries no creation time for this workspace
                    creationTimes.put(level, Option.none());
                }
            } else {
                localWorkspaces.add(level);
            }
        }
        // The maps are wrapped unmodifiable here so the getters can hand them out directly.
        // LinkedHashMap keeps the summary's order.
        _paths = Collections.unmodifiableMap(paths);
        _histories = Collections.unmodifiableMap(histories);
        _creationTimes = Collections.unmodifiableMap(creationTimes);

        // Dependencies
        Map<String, String> deps = new LinkedHashMap<>();
        // Only libraries at or below this library's level become dependencies. If the summary
        // lists the same name twice, the later hash wins.
        for (ProtoBuf.LibraryInfo linfo : summary.getLibraryList()) {
            // Only look at the libraries that are at or below the current
            // library level.
            if (linfo.getLevel() <= _level) {
                deps.put(linfo.getName(), linfo.getSummaryHash());
            }
        }
        _dependencies = Collections.unmodifiableMap(deps);

        // Get Bytecode Files
        _byteCodeFiles = new ArrayList<>();
        // Compile groups are filtered by level, not by workspace: a group is skipped when any
        // non-exported workspace in the summary has that level, so only bytecode of exported
        // levels is loaded.
        for (ProtoBuf.CompileGroup compileGroup : summary.getCompileGroupList()) {
            // Only use bytecode files that are exported libs
            if (!localWorkspaces.contains(compileGroup.getLevel())) {
                for (ProtoBuf.ProjectFile pfile : compileGroup.getBytecodeFileList()) {
                    String strBytecodeFile = pfile.getBytecodeFile();
                    // Bytecode paths in the summary are relative to the library directory.
                    _byteCodeFiles.add(new File(_libraryDir, strBytecodeFile));
                }
            }
        }
    }

    /**
     * Set whether the library project should be recompiled.
     *
     * This method is a no-op for libraries; compiled libraries cannot be
     * recompiled.
     *
     * @param recompile True if the project should be recompiled.
     */
    @Override
    public void forceRecompile(boolean recompile) { }


    /**
     * Determine whether to recompile the library project.
     *
     * This method is a no-op for libraries; compiled libraries cannot be
     * recompiled.
     *
     * @param project The parsed Project object.
     * @param outputDir The directory in which a project's output should be
     *        stored.
     * @return False.
     */
    @Override
    public boolean computeRecompile(Project project, File outputDir) {
        // Always false: a pre-compiled library is taken as is and never rebuilt.
        assert project != null;
        assert outputDir != null;
        return false;
    }

    /**
     * Returns the library's name.
     */
    public String getName() {
        return _libraryName;
    }

    /**
     * Returns the line number where this library is imported from in the
     * project.
     */
    public int getLineNum() {
        return _lineNum;
    }

    /**
     * Gets the hash of the project summary file.
     *
     * @return the hash of the project summary file.
     */
    public String getHash() {
        return _hash;
    }

    /**
     * Returns a list of the byte code objects in the library.
     *
     * @throws IOException if the read of the bytecode file cannot occur.
     */
    public List<ReadByteCodeObject> loadLibraryByteCode() throws IOException {
        List<ReadByteCodeObject> bytecodeObjects = new ArrayList<>();
        // Files are read in summary order. Any file that cannot be turned into a bytecode object
        // ends the JVM with status 1 instead of surfacing as an IOException to the caller.
        for(File bytecodeFile: _byteCodeFiles) {
            Option<ReadByteCodeObject> optByteCode =
                ByteCodeUtils.bytecodeObjectFromFile(bytecodeFile);
            if(optByteCode.isSome()) {
                bytecodeObjects.add(optByteCode.unwrap());
            } else {
                System.err.println("\nERROR: The bytecode file " + bytecodeFile +
                               " appears to be out-of-date or corrupted.\n");
                // FIXME: Generalize the exit mechanism
                System.exit(1);
            }
        }

        return bytecodeObjects;
    }


    /**
     * Returns a map from workspace level to workspace path.
     */
    public Map<Integer, File> getWorkspacePaths() {
        return _paths;
    }

    /**
     * Returns a map from workspace level to workspace history.
     */
    public Map<Integer, List<String>> getWorkspaceHistories() {
        return _histories;
    }

    /**
     * Returns a map from workspace level to workspace creation time stamp.
     * This time stamp is represented as an Option since a summary may not
     * have the creation time stamp encoded into it.
     */
    public Map<Integer, Option<Long>> getWorkspaceCreationTimes() {
        return _creationTimes;
    }

    /**
     * Returns a map of the libraries that this library depends on and their
     * hashes.
     *
     * @return map of the libraries that this library depends on and their hashes.
     */
    public Map<String, String> getDependencies() {
        return _dependencies;
    }

    @Override
    public int level() {
        return _level;
    }

    @Override
    public String displayName() {
        return "Library " + _libraryName;
    }
}
