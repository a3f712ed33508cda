package com.dalbelix.compiler;

import com.google.common.io.ByteStreams;
import com.google.common.primitives.Ints;
import com.dalbelix.common.Streams;
import com.dalbelix.common.Tuple2;
import com.dalbelix.common.protocol.CommonProto;
import com.dalbelix.compiler.project.Project;
import com.dalbelix.compiler.standalone.CompilationWorkspace;
import com.dalbelix.compiler.standalone.LibraryToCompile;
import com.dalbelix.compiler.standalone.ToCompile;
import com.dalbelix.compiler.util.FileUtils;
import com.dalbelix.compiler.util.LevelConversions;
import com.dalbelix.datastructure.Collections;
import com.dalbelix.datastructure.DataStructureUtils;
import com.dalbelix.datastructure.NameTree;
import com.dalbelix.datastructure.Option;
import com.dalbelix.datastructure.Strings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Represents the project file for a repository. The project file tracks the
 * compile artifacts for the project: libraries, descriptors, compile groups
 * with their bytecode files, compilation workspaces and the levels they live
 * at.
 * 
 * Note: when modifying the project file format, increment FORMAT_VERSION.
 */

public class ProjectSummary {

    /**
     * Magic bytes for project files: these are at the start of project files
     * for identification purposes.
     */
    private static final byte[] _magicProject = { (byte) 0xDA, (byte) 0x7A,
            (byte) 0xBA, (byte) 0x5E };

    /** project file format version */
    public static final int FORMAT_VERSION = 12;    

    /**
     * Default file name for storing the project summary.
     */
    public static final String SUMMARY_FILE_NAME =
        "LB_SUMMARY" + CompilerOptions.extProject;

    /**
     * Writes out a project summary file with the specified parameters.
     * 
     * @return true if the file was successfully written
     */
    public static boolean writeSummary(Project project,
                                       File outDir,
                                       List<Tuple2<ToCompile, List<ByteCodeObject>>> byteCodeObjects,
                                       InMemoryPredicateInfoTable table,
                                       Collection<CompilationWorkspace> compilationWorkspaces,
                                       Collection<Integer> localWorkspaces,
                                       File summaryFile,
                                       NameTree nameTree)
	throws IOException
    {
        assert project != null;
        assert outDir != null;
        assert byteCodeObjects != null;
        assert summaryFile != null;
        assert table != null;
        assert compilationWorkspaces != null;        
        
        ProtoBuf.ProjectSummary.Builder
            summaryBuilder = ProtoBuf.ProjectSummary.newBuilder();
        
        summaryBuilder.setProjectFileHash(project.getHash());
        summaryBuilder.setName(project.getName());
        summaryBuilder.addAllLibrary(makeLibraryInfo(project));
          
        // add in descriptors
        for (Map.Entry<String, String> entry: project.getDescriptors().
                 entrySet()) 
        {
            // Descriptor locations are stored relative to outDir, so the summary does not depend
            // on where outDir sits on disk.
            File descriptor = 
                Project.descriptorOutputFile(
                    entry.getValue(), 
                    project.getDir().getAbsoluteFile(),
                    outDir.getAbsoluteFile()); 
            String relativePath =
                FileUtils.getRelativePath(descriptor.getAbsolutePath(),
                                          outDir.getAbsolutePath(),
                                          false);

            ProtoBuf.DescriptorInfo.Builder
                descBuilder = ProtoBuf.DescriptorInfo.newBuilder();
            descBuilder.setName(entry.getKey());
            descBuilder.setLocation(relativePath);

            summaryBuilder.addDescriptors(descBuilder.build());
        }
        
        // adds in the compilation groups
        for (Tuple2<ToCompile, List<ByteCodeObject>> resultTuple:
                byteCodeObjects) {
            ProtoBuf.CompileGroup
                cgroup = makeCompileGroupMessage(resultTuple, outDir);
            summaryBuilder.addCompileGroup(cgroup);
        }

        // add in the compilation workspaces
        int baseLevel = 0;
        // The base level is the highest level among non-local workspaces, and stays 0 if all are
        // local or there are none. For example, non-local levels 1 and 2 plus a local level 3 give
        // a base level of 2. Local workspaces are still added to the summary.
        for (CompilationWorkspace cws: compilationWorkspaces)
        {            
            if (!cws.isLocal()) {
                baseLevel = Math.max(baseLevel, cws.getLevel());                
            }
            summaryBuilder.addCompilationWorkspace(cws.toProto(outDir));
        }

        // add in the base level that the compilation occurred at
        summaryBuilder.setLevel(LevelConversions.levelIntAsBool(baseLevel));

        // hashes of the more blox lib
        if (project.maxLevel() > 0) {
            Option<String> optHash = project.getCurrentMorebloxLibHash();
            if (optHash.isSome()) {
                summaryBuilder.setMorebloxlibHash(optHash.unwrap());
            }
        }
        
        // Success is recorded before the summaries are built. This is harmless, because an
        // exception below stops the method before anything is written.
        summaryBuilder.setSuccess(true);
                        
        // functor pred info
        for (Tuple2<ToCompile, List<ByteCodeObject>> resultTuple:
                 byteCodeObjects) 
        {
            for (ByteCodeObject bco: resultTuple.get2()) {
                int level = bco.getLevel();
                // we don't need to add in the functor pred info for local
                // workspaces, since we will always completely replace them
                if (!localWorkspaces.contains(level)) {
                    ProtoBuf.CompilationUnitSummary.Builder 
                    cuBuilder = ProtoBuf.CompilationUnitSummary.newBuilder();
                    cuBuilder.mergeFrom(bco.summarize());

                    // we can clear ourselves out of the summary, since there is
                    // no way that we ourselves will be replaced in the functor
                    // pred table (because we are what is getting compiled)
                    cuBuilder.clearInfo();
                    
                    Collection<String> neededInfos =
                        bco.getPredicateInfoMap().keySet();
                    Map<String, CommonProto.PredicateInfo> foundInfos =
                        table.lookupExactNames(neededInfos, level);
                    
                    Collection<String> missing =
                        Collections.difference(neededInfos,
                                               foundInfos.keySet());
                    
                    // Every predicate name the object needs must resolve at its own level. A
                    // single missing name aborts the whole write, and no summary file is produced.
                    if (!missing.isEmpty()) {
                        throw new InternalCompilerException(
                            "Could not obtain predicate info for " +
                            Strings.listConjEnglish(
                                DataStructureUtils.toJavaCollection(missing)));
                    }
                    
                    for (CommonProto.PredicateInfo info: foundInfos.values()) {
                        cuBuilder.addInfo(info);
                    }
                    
                    summaryBuilder.addSummary(cuBuilder.build());                    
                }
            }
        }

        summaryBuilder.setNameTree(nameTree.proto());

        // severities file hash
        if (project.hasSeveritiesFile()) {
            Option<String> optHash =
                FileUtils.md5(project.getSeveritiesFile());
            if (optHash.isSome()) {
                summaryBuilder.setSeveritiesHash(optHash.unwrap());
            }
        }

        ProtoBuf.ProjectSummary summary = summaryBuilder.build();
        return writeSummaryToFile(summary, summaryFile);        
    }

    public static boolean
    writeUnsuccessfulSummary(File summaryFile,
                             File outDir,
                             Project project,
                             Collection<CompilationWorkspace> compilationWorkspaces,
                             boolean incrementalFail)
	throws IOException    
    {
        assert summaryFile != null;
        assert project != null;
        assert compilationWorkspaces != null;

        ProtoBuf.ProjectSummary.Builder summaryBuilder =
            ProtoBuf.ProjectSummary.newBuilder();
        // A failed compile records the project's maximum level, not the workspace-derived base
        // level that writeSummary() uses.
        int maxLevel = project.maxLevel();
        summaryBuilder.setLevel(LevelConversions.levelIntAsBool(maxLevel));

        // hashes of the more blox lib
        if (maxLevel > 0) {
            Option<String> optHash = project.getCurrentMorebloxLibHash();
            if (optHash.isSome()) {
                summaryBuilder.setMorebloxlibHash(optHash.unwrap());
            }
        }
        
        summaryBuilder.addAllLibrary(makeLibraryInfo(project));

        summaryBuilder.setProjectFileHash(project.getHash());
        summaryBuilder.setName(project.getName());
        
        // The rebuild flag is only ever set to true here. When incrementalFail is false it is left
        // unset, not set to false.
        if (incrementalFail) {
            summaryBuilder.setRebuild(true);
        }        
        
        // Failed summaries carry no compile groups, descriptors, unit summaries or name tree, only
        // enough to identify the project and its workspaces.
        summaryBuilder.setSuccess(false);

        for (CompilationWorkspace cws: compilationWorkspaces) {
            summaryBuilder.addCompilationWorkspace(cws.toProto(outDir));
        }
        
        return writeSummaryToFile(summaryBuilder.build(), summaryFile);
    }

    /**
     * Internal helper function to write summary to file.
     * @return false if the file could not be closed
     */
    private static boolean writeSummaryToFile(ProtoBuf.ProjectSummary summary,
                                              File summaryFile)
	throws IOException
    {
        FileOutputStream outStream = null;

        try {
            // got all of the data
            outStream = new FileOutputStream(summaryFile);

            write(summary, outStream);
            return true;
        } finally {
            // A failure to close the stream is reported as false instead of an exception. Write
            // errors from inside the try still propagate as IOException.
            try {
                if (outStream != null) {
                    outStream.close();
                }
            } catch (IOException ioe) {
                return false;
            }
        }        
    }
    
    protected static List<ProtoBuf.LibraryInfo>
    makeLibraryInfo(Project project)
    {
        assert project != null;
        
        List<ProtoBuf.LibraryInfo>
            infos = new LinkedList<ProtoBuf.LibraryInfo>();

        // Only LibraryToCompile entries produce library info, and they keep the order of
        // project.toCompileList().
        for (ToCompile tc: project.toCompileList()) {
            if (tc instanceof LibraryToCompile) {
                LibraryToCompile ltc = (LibraryToCompile) tc;
                ProtoBuf.LibraryInfo.Builder builder =
                    ProtoBuf.LibraryInfo.newBuilder();
                builder.setName(ltc.getName());
                builder.setLevel(ltc.level());
                builder.setSummaryHash(ltc.getHash());
                infos.add(builder.build());
            }
        }

        return infos;
    }
    
    /**
     * Helper for making compile group message.
     */
    protected static ProtoBuf.CompileGroup
    makeCompileGroupMessage(Tuple2<ToCompile, List<ByteCodeObject>> group,
                            File outDir)
    {
        ToCompile toCompile = group.get1();
        List<ByteCodeObject> byteCodeObjects = group.get2();
        
        ProtoBuf.CompileGroup.Builder builder =
            ProtoBuf.CompileGroup.newBuilder();

        builder.setGroupId(toCompile.getId());
        builder.setGenerated(toCompile.isGenerated());
        builder.setLevel(toCompile.level());

        for (ByteCodeObject bco: byteCodeObjects) {
            ProtoBuf.ProjectFile.Builder
                fileBuilder = ProtoBuf.ProjectFile.newBuilder();

            ProtoBuf.CompilationUnit cu = bco.getCompilationUnit();

            fileBuilder.setBlockName(cu.getName());
            fileBuilder.setSort(cu.getSort());
            // Bytecode paths are stored relative to outDir, like descriptor locations, but with
            // the last flag set to true.
            fileBuilder.setBytecodeFile(
                FileUtils.getRelativePath(bco.getFileName(),
                                          outDir.getAbsolutePath(),
                                          true));
            builder.addBytecodeFile(fileBuilder.build());
        }
        return builder.build();
    }

    /**
     * Thrown when the header is malformed or the name check fails. read(InputStream) signals an
     * outdated format version by returning none instead.
     */
    public static class InvalidSummaryException extends Exception { }

    public static Option<ProtoBuf.ProjectSummary>
    read(File file)
	throws IOException, InvalidSummaryException
    {
        assert file != null;

        FileInputStream inStream = null;

        // The stream is opened outside the try, so if opening fails there is nothing to close.
        inStream = new FileInputStream(file);

        try {
            return read(inStream);        
        } finally {
            inStream.close();
        }
    }

    /**
     * Reads just the user provided name of the project.
     */
    public static Option<String>
    readName(InputStream inStream)
	throws IOException, InvalidSummaryException
    {
        assert inStream != null;

        // magic bytes and format version
        // parses the magic bytes of the project and make sure that everything
        // matches up.

        byte[] magicBytes = new byte[4];
        // Fewer than four bytes means the input is too short to be a project file.
        int magicRead = Streams.reliableRead(inStream, magicBytes);

        if (magicRead < 4) {
            // failed to read the appropriate number of magic bytes: this
            // implies that the file has been corrupted or is not in the
            // correct format
            throw new InvalidSummaryException();            
        }

        // Anything that does not start with the project magic bytes is rejected before any size
        // field is trusted.
        if (!Arrays.equals(_magicProject, magicBytes)) {
            throw new InvalidSummaryException();
        }

        // now, parse the version
        Optional<Integer> optFormatVersion = Streams.readInt(inStream);
        if (!optFormatVersion.isPresent()) {
            // failed to parse the format version: this implies that the file
            // has been corrupted or the format is invalid
            throw new InvalidSummaryException();
        }

        // Unlike read(), a version mismatch here throws instead of returning none.
        if (FORMAT_VERSION != optFormatVersion.get()) {
            throw new InvalidSummaryException();
        }

        // parse the name size
        Optional<Integer> optNameSize = Streams.readInt(inStream);
        if (!optNameSize.isPresent()) {
            throw new InvalidSummaryException();
        }

        int nameSize = optNameSize.get();

        // parse the name
        byte[] name = new byte[nameSize];
        // The name must be read completely. A short read means the file ended inside the header.
        int numRead = Streams.reliableRead(inStream, name);
        if (numRead != nameSize) {
            throw new InvalidSummaryException();
        }

        // A zero name size yields none, so an absent name and a zero-length name look the same to
        // callers.
        if (nameSize > 0) {
            return Option.some(new String(name, "UTF-8"));
        } else {
            return Option.none();
        }        
    }

    /**
     * Writes out a text dump of the header of the project summary file,
     * including the magic bytes, format version, name and message size.
     */
    public static String
    displayHeader(File file)
	throws IOException
    {
        assert file != null;

        StringBuilder sb = new StringBuilder();
        InputStream ins = new FileInputStream(file);
        try {

        // magic bytes are 4 bytes long
        byte[] magicBytes = new byte[4];
        // Each header field is checked for a short read, and the dump stops at the first
        // incomplete field, showing what was read so far.
        int magicRead = Streams.reliableRead(ins, magicBytes);
        if (magicRead < 4) {
            sb.append("Unable to read full magic bytes field.  Only read " +
                      magicRead +
                      " bytes instead of 4");
            return sb.toString();
        }

        boolean fail = false;
        
        // The magic bytes are printed in hex even when they do not match, so an unknown file can
        // still be identified from the dump.
        if (Arrays.equals(magicBytes, _magicProject)) {
            sb.append("DalbeLix summary file ");
        } else {
            sb.append("Unknown file format ");
            fail = true;
        }

        sb.append(" -- magic bytes ");


        for (byte b: magicBytes) {
            sb.append(String.format("0x%02X ", b));   
        }

        // With unknown magic bytes, the remaining fields are not interpreted.
        if (fail) {
            return sb.toString();
        }

        sb.append('\n');

        // parse format version: 4 bytes long
        byte[] versionBytes = new byte[4];
        int versionRead = Streams.reliableRead(ins, versionBytes);
        if (versionRead < 4) {
            sb.append("Unable to read full version field.  Only read " +
                      versionRead +
                      " bytes instead of 4");
            return sb.toString();            
        }

        // parse the bytes
        int formatVersion = Ints.fromByteArray(versionBytes);
        sb.append("Version ");
        sb.append(formatVersion);
        sb.append('\n');

        // parse name size: 4 bytes integer
        byte[] nameSizeBytes = new byte[4];
        int nameSizeRead = Streams.reliableRead(ins, nameSizeBytes);
        if (nameSizeRead < 4) {
            sb.append("Unable to read full name size field.  Only read " +
                      nameSizeRead + 
                      " bytes instead of 4");
            return sb.toString();                        
        }

        int nameSize = Ints.fromByteArray(nameSizeBytes);
        sb.append("Name size ");
        sb.append(nameSize);
        sb.append('\n');

        // we now have the name size: parse the actual name

        byte[] nameBytes = new byte[nameSize];
        int numRead = Streams.reliableRead(ins, nameBytes);
        if (numRead < nameSize) {
            sb.append("Project name incomplete.  Read ");
            sb.append(numRead);
            sb.append(" bytes of ");
            sb.append(nameSize);
            return sb.toString();
        }

        sb.append("Name '");
        sb.append(new String(nameBytes, "UTF-8"));
        sb.append("'\n");
        
        // parse the message size: 4 byte integer
        byte[] messageBytes = new byte[4];
        int messageRead = Streams.reliableRead(ins, messageBytes);
        if (messageRead < 4) {
            sb.append("Unable to read full message size field.  Only read " +
                      messageRead +
                      " bytes instead of 4");
            return sb.toString();
        }

        // Only the size of the message is shown. The message body itself is never read.
        int messageSize = Ints.fromByteArray(messageBytes);
        sb.append("Message size ");
        sb.append(messageSize);
        // no final newline after the message size

        return sb.toString();
        } finally {
            ins.close();
        }
    }

    /**
     * Returns none if the project summary file has an obsolete format version.
     */
    public static Option<ProtoBuf.ProjectSummary>
    read(InputStream inStream) 
	throws IOException, InvalidSummaryException
    {
        assert inStream != null;

        // magic bytes and format version
        byte[] magicBytes = new byte[4];
        int magicRead = Streams.reliableRead(inStream, magicBytes);

        if (magicRead < 4) {
            // failed to read the appropriate number of magic bytes: this
            // implies that the file has been corrupted or is not in the
            // correct format
            throw new InvalidSummaryException();            
        }

        if (!Arrays.equals(_magicProject, magicBytes)) {
            throw new InvalidSummaryException();
        }

        // now, parse the version
        Optional<Integer> optFormatVersion = Streams.readInt(inStream);
        if (!optFormatVersion.isPresent()) {
            // failed to parse the format version: this implies that the file
            // has been corrupted or the format is invalid
            throw new InvalidSummaryException();            
        }        

        // A readable file from another format version is not an error here. The caller gets none
        // and treats the summary as out of date, whereas readName() throws for the same case.
        if (FORMAT_VERSION != optFormatVersion.get()) {
            // other project file format versions are not supported: such
            // project files are treated as out of date
            return Option.none();
        }

        // parse the name size
        Optional<Integer> optNameSize = Streams.readInt(inStream);
        if (!optNameSize.isPresent()) {
            throw new InvalidSummaryException();
        }

        int nameSize = optNameSize.get();

        // parse the name
        byte[] nameBytes = new byte[nameSize];
        int numRead = Streams.reliableRead(inStream, nameBytes);
        if (numRead != nameSize) {
            throw new InvalidSummaryException();
        }

        String name = new String(nameBytes, "UTF-8");

        // parse the remaining part
        Optional<Integer> optMessageSize = Streams.readInt(inStream);

        if (!optMessageSize.isPresent()) {
            throw new InvalidSummaryException();
        }

        int messageSize = optMessageSize.get();

        ProtoBuf.ProjectSummary.Builder summaryBuilder =
            ProtoBuf.ProjectSummary.newBuilder();
        // The limit stops mergeFrom from reading past the declared message size, even if more
        // bytes follow in the stream.
        summaryBuilder.mergeFrom(ByteStreams.limit(inStream, messageSize));

        ProtoBuf.ProjectSummary summary = summaryBuilder.build();

        // The name in the header and the name in the message must agree. Either both are absent
        // (size 0), or both are present and equal. Any other combination is treated as a corrupt
        // file.
        if ((summary.hasName() && nameSize == 0) ||
            (!summary.hasName() && nameSize > 0) ||
            (summary.hasName() && nameSize > 0 &&
             !summary.getName().equals(name)))
        {
            throw new InvalidSummaryException();
        }

        return Option.some(summary);
    }

    public static void
    write(ProtoBuf.ProjectSummary summary, OutputStream outStream)
	throws IOException
    {
        assert summary != null;
        assert outStream != null;

        // output the project magic bytes and format version
        outStream.write(_magicProject);
        // The header layout is fixed: magic bytes, format version, name size, name bytes, message
        // size, then the message. read() and readName() consume the fields in exactly this order.
        // Ints.toByteArray writes four big-endian bytes, so version 12 becomes 00 00 00 0C.
        outStream.write(Ints.toByteArray(FORMAT_VERSION));

        // always write the name size: 0 if none
        if (summary.hasName()) {
            byte[] name = summary.getName().getBytes(Charset.forName("UTF-8"));
            outStream.write(Ints.toByteArray(name.length));
            outStream.write(name);
        } else {
            outStream.write(Ints.toByteArray(0));
        }

        // now, write out the message
        outStream.write(Ints.toByteArray(summary.getSerializedSize()));
        summary.writeTo(outStream);        
    }
}
