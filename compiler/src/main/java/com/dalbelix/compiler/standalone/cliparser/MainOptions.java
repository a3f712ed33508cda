/*
 * Holds the global flags given before the subcommand: debug, profile and log switches plus an
 * optional runtime version, server URI, log level and log file. Optional fields stay empty unless
 * their flag is given, and converters turn the text into the field's type.
 * findConstraintViolations accepts every combination, so main options never stop parsing.
 */
package com.dalbelix.compiler.standalone.cliparser;

import com.beust.jcommander.Parameter;
import com.dalbelix.common.VersionNumber;
import com.dalbelix.common.jcommander.StringOptionConverter;
import com.dalbelix.common.jcommander.URIOptionConverter;

import java.net.URI;
import java.util.Optional;

public class MainOptions{
	
	/**
	 * CliParser.parseOptions calls this before the command's own check.
	 */
	Optional<String> findConstraintViolations() {
		return Optional.empty();
	}
	
	@Parameter(names = "-debug", description = "Compile with debugging output enabled")
	public boolean debug = false;

	@Parameter(names = "-profile", description = "Profile the compiler invocation.")
	public boolean profile = false;

	@Parameter(names = "-log", description = "Enable logging during compilation.")
	public boolean log = false;

	@Parameter(names = "-runtimeVersion", description = "Set the runtime version to compile against.", converter=VersionNumberOptionConverter.class)
	public Optional<VersionNumber> runtimeVersion = Optional.empty();
	
	@Parameter(names = "-cbServer", description = "ConnectBlox server URI.", converter=URIOptionConverter.class)
	public Optional<URI> cbServer = Optional.empty();

    @Parameter(names = "-logLevel", description = "The log level for level-1 workspace interactions.", converter=StringOptionConverter.class)
    public Optional<String> logLevel = Optional.empty();
    
    @Parameter(names = "-logFile", description = "The log file for storing level-1 workspace logs.", converter=StringOptionConverter.class)
    public Optional<String> logFile = Optional.empty();
}
