/*
 * Writes a compiled unit to a bytecode file and exposes its metadata. The public constructor
 * stores the unit, source hash, libraries and level, and picks the legacy or block magic from the
 * unit's legacy flag. It then builds a predicate-info map and writes the file at once, so a
 * constructed object always has its file written. The file holds the magic, format version, level
 * and hash, followed by a length-prefixed summary built by summarize and the length-prefixed unit.
 * getByteCodeFile computes where such a file goes for a given source file, level and variant.
 */
package com.dalbelix.compiler;

import com.google.common.primitives.Ints;
import com.dalbelix.common.VersionNumber;
import com.dalbelix.common.protocol.CommonProto;
import com.dalbelix.compiler.standalone.LibraryToCompile;
import com.dalbelix.compiler.util.FileUtils;
import com.dalbelix.compiler.util.LevelConversions;
import com.dalbelix.datastructure.Option;
import com.dalbelix.datastructure.Strings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;

public class ByteCodeObject {
	
	public final static int FORMAT_VERSION = 13;  // update this if format version changes.
	
	// Block bytecode starts with the 4 bytes below.
    final static byte[] _magicBlock = {13, (byte) -89, (byte) -95, 9};

    // Legacy bytecode start with 4 bytes matching below.
	final static byte[] _magicLegacy = {0, 1, 9, 28};

    protected File _file;  // Dest file to which this bytecode should be written.
	    
	/**
	 * Defaults to the block magic; the full constructor switches to the legacy magic when the unit
	 * is marked legacy.
	 */
	protected byte[] _magicString = _magicBlock;
	 
    /**
     * The File-only constructor leaves this null, and getCompilationUnit asserts that it is set.
     */
    protected ProtoBuf.CompilationUnit _code = null;
    
    protected Collection<LibraryToCompile> _libraries = Collections.emptySet();

    // Hash of the source.
    protected String _hash;

    /**
     * Written as an exact int into the header, stored as a boolean in the summary, and level 0
     * adds no file-name suffix.
     */
    protected int _level;
    
    protected boolean _isLegacy = false;

    // This is for the compilation unit summary written at beginning of comp unit file.
    protected Map<String, CommonProto.PredicateInfo> _predInfoMap;

    // This is for our definitive comp unit data written at end of compilation unit file.
    public ProtoBuf.CompilationUnit getCompilationUnit() {
    	assert _code != null;
    	return _code;
    }

    /**
     * Leaves the unit, hash and predicate map unset, so calling summarize or writeByteCodeFile
     * before those are filled would fail.
     */
    protected ByteCodeObject(File file) {
    	assert file != null;
    	_file = file;
    }
    
    protected String getDisplayName() {
    	assert _file != null;
    	return _file.getName();
    }
    
    public ByteCodeObject(ProtoBuf.CompilationUnit cu,
    		              String hash,
    		              Collection<LibraryToCompile> libraries,
    		              int level,
    		              File fileToWrite,
    		              PredicateInfoTable table) throws IOException {
    			
    	assert cu != null;
    	assert libraries != null;
    	assert level >= 0;
    	assert hash != null;
    	assert fileToWrite != null;
    	
        // I. Set fields
    	_libraries = Collections.unmodifiableCollection(libraries);
        _level = level;
    	_file = fileToWrite;
        _code = cu;
        // The hash must be set before writing because the header includes it; summarize reads the
        // predicate map built next, which is why the file is written last.
        _hash = hash;
        _isLegacy = cu.getLegacy();
        if (_isLegacy) {
        	_magicString = _magicLegacy;
        } else {
        	_magicString = _magicBlock;
        }
        
        // II. Calculate variable fields.
        _predInfoMap = ByteCodeUtils.generatePredInfoMapFromCompUnit(cu, table, level);

        // III. Write out byte code file.
        writeByteCodeFile();
        
    }
    
    public String getSourceHash() {
    	assert _hash != null;
        return _hash;
    }

    public int getLevel() {
        return _level;
     }
    
    public void writeByteCodeFile() throws IOException {
        writeByteCodeFile(_file);
    }

    protected void writeByteCodeFile(File file) throws IOException {
    	assert file != null;
    	FileUtils.createDirectory(file.getParentFile());
    	FileOutputStream outStream = null;
    	try {
    		outStream = new FileOutputStream(file);
    		outStream.write(_magicString);
    		// Ints.toByteArray gives four big-endian bytes, so the header is magic, version and
    		// level; the hash follows as raw UTF-8 bytes with no length before it.
    		outStream.write(Ints.toByteArray(FORMAT_VERSION));
    		outStream.write(Ints.toByteArray(_level));
    		outStream.write(_hash.getBytes("UTF-8"));
    		// The summary and the unit are each preceded by their serialized size as a 4-byte int,
    		// so a reader can skip the summary to reach the unit.
    		ProtoBuf.CompilationUnitSummary summary = summarize();
    		outStream.write(Ints.toByteArray(summary.getSerializedSize()));
    		summary.writeTo(outStream);
    		ProtoBuf.CompilationUnit code = getCompilationUnit();
    		outStream.write(Ints.toByteArray(code.getSerializedSize()));
    		code.writeTo(outStream);
    	} finally {
    	    // outStream stays null if opening fails, so close runs only on a stream that was
    	    // opened; a write error still closes the file.
    	    if (outStream != null) {
    	    	outStream.close();
    	    }
    	}
    }

	public static File getByteCodeFile(File sourceFile, int level, File projectDir,
			File outputDir, Option<String> variantName) {
    	assert sourceFile != null;
    	assert level >= 0;
    	assert projectDir != null;
    	assert outputDir != null;
    	assert variantName != null;
		// The source must sit under the project dir or the output dir; otherwise the target
		// location cannot be derived and an internal error is raised.
		boolean sourceInProjDir = FileUtils.isAncestorOf(projectDir.getAbsolutePath(),
				                                         sourceFile.getAbsolutePath());
		boolean sourceInOutDir = FileUtils.isAncestorOf(outputDir.getAbsolutePath(),
				                                        sourceFile.getAbsolutePath());
    	if (!(sourceInProjDir || sourceInOutDir)) {
    		throw new InternalCompilerException("Paths: projectDir=" + projectDir
    				                            + "; outputDir=" + outputDir
    				                            + "; sourceFile=" + sourceFile + " appear impossible");
    	}

    	String srcFileName = sourceFile.getName();
    	
    	Optional<String> srcFileNameBase = Strings.trimSuffix(srcFileName, ".logic");
    	// A missing or empty stem is rejected, so the name must end in .logic and have something
    	// before it.
    	if (!srcFileNameBase.isPresent() || srcFileNameBase.get().isEmpty()) {
    		throw new InternalCompilerException("Illegal file name: logic files must end with .logic: "
    				                            + srcFileName);
    	}

		String byteCodeFilename = fileNameOf(srcFileNameBase.get(), level, variantName);
		
		return FileUtils.outputFileOf(sourceFile.getAbsoluteFile(),
				                      projectDir.getAbsoluteFile(),
				                      outputDir.getAbsoluteFile(),
                                      byteCodeFilename);
    }
    
    private static String fileNameOf(String rootName, int level, Option<String> variantName) {
    	assert rootName != null;
    	assert level >= 0;
    	assert variantName != null;
    	// Example: stem 'foo', level 2 and variant 'v' give 'v$foo_level2' plus extBlock; level 0
    	// with no variant gives just 'foo' plus extBlock.
    	String variant_prefix = variantName.isSome() ? variantName.unwrap() + "$" : "";
    	String level_suffix = (level > 0) ? "_level" + level : "";
    	return variant_prefix + rootName + level_suffix + CompilerOptions.extBlock;
    }

    protected ProtoBuf.CompilationUnitSummary summarize() {
    	ProtoBuf.CompilationUnitSummary.Builder summaryBuilder =
    		ProtoBuf.CompilationUnitSummary.newBuilder();

    	if (_code.hasBlockName()) {
    		summaryBuilder.setBlockName(_code.getBlockName());
    	}
    	
    	summaryBuilder.setLevel(LevelConversions.levelIntAsBool(getLevel()));
    	summaryBuilder.setRuntimeVersion(getRuntimeVersion().toString());

    	for(CommonProto.PredicateInfo predInfo : _predInfoMap.values()) {
    		summaryBuilder.addInfo(predInfo);
    	}

    	ProtoBuf.CompilationUnit code = getCompilationUnit();

    	// A unit without a sort cannot be summarised, so writing a sortless unit throws.
    	if(!code.hasSort())
    		throw new InternalCompilerException("Separate compilation requires that a CompilationUnit have a sort");
    	
    	summaryBuilder.setSort(code.getSort());

    	for (String derivedPredicate : code.getDerivedPredicateList()) {
    		summaryBuilder.addDerivedPredicate(derivedPredicate);
    	}

    	for (String extensionalPredicate : code.getExtensionalPredicateList()) {
    		summaryBuilder.addExtensionalPredicate(extensionalPredicate);
    	}

    	if (code.hasModuleInfo()) {
    		summaryBuilder.setModuleInfo(code.getModuleInfo());
    	}

    	// Each library is recorded by name, level and hash, in the collection's iteration order.
    	for (LibraryToCompile ltc: _libraries) {
    		ProtoBuf.LibraryInfo.Builder lbuilder = ProtoBuf.LibraryInfo.newBuilder();
    		lbuilder.setName(ltc.getName());
    		lbuilder.setLevel(ltc.level());
    		lbuilder.setSummaryHash(ltc.getHash());
    		summaryBuilder.addLibrary(lbuilder.build());
    	}

    	summaryBuilder.addAllRefPredicates(code.getRefPredicatesList());
    	
    	return summaryBuilder.build();
    }
    
    /**
     * Taken from the global CompilerOptions version, not from anything stored in this object.
     */
    public VersionNumber getRuntimeVersion() {
    	return CompilerOptions.version();
    }

    public String getFileName() {
    	assert _file != null;
    	return _file.getAbsolutePath();
    }

    public Map<String, CommonProto.PredicateInfo> getPredicateInfoMap() {
    	return _predInfoMap;
    }
}
