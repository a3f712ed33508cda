/*
 * Holds the flags of the compileProject command: one positional project file plus clean build,
 * output directory, progress and explain reporting, problem limit, retry and library path
 * settings. findConstraintViolations must pass before getCompileProjectFile is called, because the
 * getter only asserts that exactly one project argument was given.
 */
package com.dalbelix.compiler.standalone.cliparser;

import com.beust.jcommander.Parameter;
import com.beust.jcommander.Parameters;
import com.beust.jcommander.validators.PositiveInteger;
import com.dalbelix.common.jcommander.StringOptionConverter;

import java.util.List;
import java.util.Optional;

@Parameters(commandDescription="Separately compile project.")
public class CompileProjectOptions extends CommandOptions {
	@Override public CliParser.Command asEnum() { return CliParser.Command.COMPILE_PROJECT; }	

    @Parameter(description="<project>")
    private List<String> _compileProjectFileRaw = null;
    
    public String getCompileProjectFile() {
    	assert _compileProjectFileRaw != null;
    	assert _compileProjectFileRaw.size() == 1;
    	return _compileProjectFileRaw.get(0);
    }
    
	@Parameter(names = "-clean", description = "Separately compile all files in project from scratch")
	public boolean cleanBuild = false;

	@Parameter(names = "-outDir", description = "Directory to put compiled binaries", converter=StringOptionConverter.class)
	public Optional<String> outDir = Optional.empty();
    
	@Parameter(names = "-progress", description = "Print the progress of separate compilation.")
	public boolean progress  = false;

	@Parameter(names = "-explain", description = "Print the progress of separate compilation. (Requires -progress.)")
	public boolean explain  = false;
	
	/**
	 * Checked with JCommander's PositiveInteger while parsing, so a bad value fails before
	 * findConstraintViolations runs.
	 */
	@Parameter(names = "-maxProblems", description = "Maximum number of problems to report.", validateWith=PositiveInteger.class)
	public int maxProblems = 100;

	@Parameter(names = "-retry", description = "Retry compilation on PROJECT_INCREMENTAL_FAIL.")
	public boolean retry = false;
	
	@Parameter(names = "-libPath", description = "Use specified path, in addition to $DALBELIX_HOME/BlockResources, to find referenced libraries.", converter=StringOptionConverter.class)
	public Optional<String> libPath = Optional.empty();

	@Override
	Optional<String> findConstraintViolations(MainOptions m) {
		if (_compileProjectFileRaw == null) 
			return Optional.of(
					"compileProject requires precisely one project file argument, "
						+ "but none found.\n"
						+ "  (Try bloxcompiler compileProject foo.project.)"
					);
		if (_compileProjectFileRaw.size() > 1) 
			return Optional.of(
					"compileProject requires precisely one project file argument, "
					+ "but " + _compileProjectFileRaw.size() + " " + _compileProjectFileRaw + " found."
					);
		// -explain alone is rejected, while -explain together with -progress passes.
		if (explain && !progress) return Optional.of("-explain requires -progress.");
		return Optional.empty();
	}

}
