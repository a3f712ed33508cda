/*
 * Base for subcommand options: the constraint check passes by default, and each subclass names its
 * command.
 */
package com.dalbelix.compiler.standalone.cliparser;

import java.util.Optional;

public abstract class CommandOptions {
	Optional<String> findConstraintViolations(MainOptions mainOpts) { return Optional.empty(); }
	public abstract CliParser.Command asEnum();
}
