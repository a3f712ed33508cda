/*
 * Loads a compiled byte code file in two stages. The static readByteCodeFile parses the header
 * eagerly: magic, format version, level, a 32-byte hash, the summary size and the summary message.
 * While doing so it accumulates the byte offset of the code size field. getCompilationUnit later
 * reopens the file, skips to that offset, parses the compilation unit and caches it. displayHeader
 * walks the same layout independently and renders each field as text for diagnostics. Writing is
 * refused.
 */
package com.dalbelix.compiler;

import com.google.common.base.Charsets;
import com.google.common.io.ByteStreams;
import com.google.common.primitives.Ints;
import com.dalbelix.common.Streams;
import com.dalbelix.common.VersionNumber;
import com.dalbelix.datastructure.Option;
import com.dalbelix.datastructure.Strings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Optional;

public class ReadByteCodeObject extends ByteCodeObject {
    private ProtoBuf.CompilationUnitSummary _summary;

    /**
     * Byte offset of the code size field, built up as 4 (magic) + 4 (version) + 4 (level) + 32
     * (hash) + 4 (summary size) + the summary length. For example, a 100-byte summary gives 148.
     */
    private int _codeOffset = 0;

    /**
     * The runtime version that produced this file.
     */
    private VersionNumber _version;

    /**
     * Hash length in bytes, shared by the parser and by displayHeader so both read the same
     * layout.
     */
    private static final int hashSize = 32;

    private ReadByteCodeObject(File file) {
        super(file);
    }

    @Override
    protected ProtoBuf.CompilationUnitSummary summarize() {
        return _summary;
    }

    /**
     * Reads the byte code file, if it is a valid LogiQL byte code file.
     *
     * @param file the file to read
     * @return an object with the contents of the bytecode file, if available
     * @throws IOException
     */
    public static Option<ReadByteCodeObject> readByteCodeFile(File file)
        throws IOException {

        assert file != null;
        // The stream is closed in finally whether parsing succeeds or not, and close failures are
        // swallowed. A failure to open the file still propagates as an IOException.
        FileInputStream ins = null;

        try {
            ins = new FileInputStream(file);
            ReadByteCodeObject rbco = new ReadByteCodeObject(file);
            if (rbco.readByteCodeFile(ins)) {
                return Option.some(rbco);
            }
        } finally {
            try {
                if (ins != null) {
                    ins.close();
                }
            } catch (IOException ex) {
                // swallow any exception on close
            }
        }

        return Option.none();
    }

    /**
     * Builds a human-readable description of the header, stopping and returning what it has at the
     * first short field or at an unknown magic value. The integer fields are decoded big-endian by
     * Ints.fromByteArray.
     */
    public static String displayHeader(File file) throws IOException {
        assert file != null;
        StringBuilder sb = new StringBuilder();

        try (InputStream ins = new FileInputStream(file)) {
            byte[] magicBytes = new byte[4];

            int magicRead = Streams.reliableRead(ins, magicBytes);
            if (magicRead < 4) {
                sb.append("Unable to read full magic bytes field."+
                          "  Only read " + magicRead +
                          " bytes instead of 4");
                return sb.toString();
            }

            boolean fail = false;
            if (Arrays.equals(magicBytes, _magicLegacy)) {
                sb.append("Legacy byte code file ");
            }
            else if (Arrays.equals(magicBytes, _magicBlock)) {
                sb.append("Module byte code file");
            }
            else {
                sb.append("Unknown file format ");
                fail = true;
            }
            sb.append(" -- magic bytes ");
            for (byte b : magicBytes) {
                // Each magic byte is shown as two upper-case hex digits, e.g. 0x0A.
                sb.append(String.format("0x%02X ", b));
            }

            if (fail) {
                return sb.toString();
            }

            sb.append('\n');

            byte[] versionBytes = new byte[4];
            int versionRead = Streams.reliableRead(ins, versionBytes);
            if (versionRead < 4) {
                sb.append("Unable to read full version field. "
                          + "Only read " + versionRead + " bytes instead of 4");
                return sb.toString();
            }

            int formatVersion = Ints.fromByteArray(versionBytes);
            sb.append("Version ");
            sb.append(formatVersion);
            sb.append('\n');

            byte[] levelBytes = new byte[4];
            int levelRead = Streams.reliableRead(ins, levelBytes);
            if (levelRead < 4) {
                sb.append("Unable to read full level field. "
                          + "Only read " + levelRead + " bytes instead of 4");
                return sb.toString();
            }

            int level = Ints.fromByteArray(levelBytes);
            sb.append("Level ");
            sb.append(level);
            sb.append('\n');

            byte[] hash = new byte[hashSize];
            int numRead = Streams.reliableRead(ins, hash);
            if (numRead != hashSize) {
                sb.append("Failed reading hash.");
                return sb.toString();
            }

            sb.append("Hash ");
            // The hash is shown as hex here, while the parser keeps it as a UTF-8-decoded string.
            sb.append(Strings.hexFromBytes(hash));
            sb.append('\n');

            byte[] summaryBytes = new byte[4];
            int summaryRead = Streams.reliableRead(ins, summaryBytes);
            if (summaryRead < 4) {
                sb.append("Unable to read full summary size field. "
                          + "Only read " + summaryRead + " bytes instead of 4");
                return sb.toString();
            }
            int summarySize = Ints.fromByteArray(summaryBytes);
            sb.append("Summary size ");
            sb.append(summarySize);
            sb.append('\n');

            // A short skip is reported but does not end the description; the code size read that
            // follows still runs.
            long skipped = ins.skip(summarySize);
            if (skipped < summarySize) {
                sb.append("Summary incomplete, only ");
                sb.append(skipped);
                sb.append(" bytes long");
            }

            byte[] codeBytes = new byte[4];
            int codeRead = Streams.reliableRead(ins, codeBytes);
            if (codeRead < 4) {
                sb.append("Unable to read full code size field. "
                          + "Only read " + codeRead + " bytes instead of 4");
                return sb.toString();
            }
            int codeSize = Ints.fromByteArray(codeBytes);
            sb.append("Code size ");
            sb.append(codeSize);
            sb.append('\n');

            return sb.toString();
        }
    }

    /**
     * Returns false on any short read, a format version other than 13, a summary without a
     * parseable runtime version, or any exception. On success the summary, version, level, hash
     * and predicate map are filled in.
     */
    private boolean readByteCodeFile(InputStream ins) {
        assert ins != null;

        try {
            // Read magic number
            byte[] magicBytes = new byte[4];
            // readMagic, called next, terminates the process on an unrecognized magic value
            // instead of returning to this method.
            int magicRead = Streams.reliableRead(ins, magicBytes);
            if (magicRead < 4) {
                return false;
            }
            _magicString = readMagic(magicBytes);

            // Each field adds its width to _codeOffset right after being read, so the offset
            // always matches the bytes consumed.
            _codeOffset += 4;

            // Read format version
            Optional<Integer> optFormatVersion = Streams.readInt(ins);
            if (!optFormatVersion.isPresent()) {
                return false;
            }
            int formatVersion = optFormatVersion.get().intValue();
            _codeOffset += 4;

            // Only format version 13 is accepted; any other value fails the load.
            if (formatVersion != 13) {
                return false;
            }

            // Read level
            Optional<Integer> optLevel = Streams.readInt(ins);
            if (!optLevel.isPresent()) {
                return false;
            }

            _level = optLevel.get().intValue();
            _codeOffset += 4;

            // Read hash
            byte[] hash = new byte[hashSize];
            // Fewer than 32 bytes means a truncated file, so the load fails.
            int numRead = Streams.reliableRead(ins, hash);
            if (numRead != hashSize) {
                return false;
            }

            _hash = new String(hash, Charsets.UTF_8);
            _codeOffset += hashSize;

            Optional<Integer> optSummarySize = Streams.readInt(ins);

            if (!optSummarySize.isPresent()) {
                return false;
            }
            int summarySize = optSummarySize.get().intValue();
            _codeOffset += 4;

            // Read summary
            ProtoBuf.CompilationUnitSummary.Builder summaryBuilder =
                ProtoBuf.CompilationUnitSummary.newBuilder();
            // The offset is advanced by the declared summary size, and limit() caps the parse at
            // exactly that many bytes, so the protobuf parser cannot read into the code section
            // that follows.
            _codeOffset += summarySize;
            summaryBuilder.mergeFrom(ByteStreams.limit(ins, summarySize));
            _summary = summaryBuilder.build();

            // The summary must carry the runtime version; otherwise the
            // file is not usable.
            if (!_summary.hasRuntimeVersion()) {
                // The summary is stored before this check, but a false return means the static
                // factory discards the object anyway.
                return false;
            }

            // A runtime version string that VersionNumber cannot parse also fails the load.
            Optional<VersionNumber> optVersion =
                VersionNumber.newInstance(_summary.getRuntimeVersion());
            if (!optVersion.isPresent()) {
                return false;
            }
            _version = optVersion.get();

            // The predicate information map is derived from the summary alone; the compilation
            // unit is not needed for it.
            _predInfoMap =
                ByteCodeUtils.generatePredInfoMapFromSummary(_summary);
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    @Override
    public VersionNumber getRuntimeVersion() {
        return _version;
    }

    @Override
    public ProtoBuf.CompilationUnit getCompilationUnit() {
        // Loads lazily, reading the file only while _code is null. After a successful load later
        // calls return the cached message; after a failed one the next call tries again.
        if (_code == null) {
            // We need to read the ProtoBuf message
            FileInputStream ins = null;

            try {
                ins = new FileInputStream(_file);
                // A short skip means the file is shorter than the header read earlier claimed.
                if (ins.skip(_codeOffset) < _codeOffset) {
                    throw new InternalCompilerException("Invalid bytecode file!");
                }

                Optional<Integer> optCodeSize = Streams.readInt(ins);
                if (!optCodeSize.isPresent()) {
                    throw new InternalCompilerException(
                        "Could not read the code size from bytecode file "+_file);
                }

                int codeSize = optCodeSize.get().intValue();

                // Read ProtoBuf
                ProtoBuf.CompilationUnit.Builder compUnitBuilder =
                    ProtoBuf.CompilationUnit.newBuilder();
                // limit() restricts parsing to the declared code size rather than the rest of the
                // stream.
                compUnitBuilder.mergeFrom(ByteStreams.limit(ins, codeSize));
                _code = compUnitBuilder.build();
            } catch (IOException ioe) {
                // I/O failures, including protobuf parse errors (which are IOExceptions), surface
                // as an unchecked compiler exception naming the file.
                throw new InternalCompilerException(
                    "Could not read the CompilationUnit message " +
                    "from bytecode file "+_file);
            } finally {
                try {
                    if (ins != null) {
                        ins.close();
                    }
                } catch (IOException ex) {
                    // swallow any exception on close
                }
            }
        }

        return _code;
    }

    /**
     * Returns the matching shared constant rather than the input array, and records in _isLegacy
     * which of the two formats the file uses.
     */
    private byte[] readMagic(byte[] bytes) throws IOException {
        assert bytes != null;

        if (Arrays.equals(bytes, _magicLegacy)) {
            _isLegacy = true;
            return _magicLegacy;
        } else if (Arrays.equals(bytes, _magicBlock)) {
            _isLegacy = false;
            return _magicBlock;
        } else {
            System.err.println("File " + getDisplayName() + " is not a LogiQL binary bytecode file format");
            System.exit(1);
        }

        return null;
    }

    @Override
    public void writeByteCodeFile() throws IOException {
        throw new InternalCompilerException("Cannot write a ReadByteCodeObject!");
    }

    public ProtoBuf.CompilationUnitSummary getCompilationUnitSummary() {
        return _summary;
    }
}
