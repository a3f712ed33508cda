/*
 * Options for the help command, which takes no flags and has no constraints.
 */
package com.dalbelix.compiler.standalone.cliparser;

import com.beust.jcommander.Parameters;

@Parameters(commandDescription="Print usage information.")
public class HelpOptions extends CommandOptions {
	@Override public CliParser.Command asEnum() { return CliParser.Command.HELP; }	
}
