/*
 * JCommander subcommand with no options that prints version information; it reports itself as
 * VERSION.
 */
package com.dalbelix.compiler.standalone.cliparser;

import com.beust.jcommander.Parameters;

@Parameters(commandDescription = "Print version information for bloxcompiler.")
public class VersionOptions extends CommandOptions {
    @Override
    public CliParser.Command asEnum() {
        return CliParser.Command.VERSION;
    }
}
