/*
 * JCommander subcommand with no options of its own that prints known binding patterns; it reports
 * itself as PRINT_BINDING_PATTERNS.
 */
package com.dalbelix.compiler.standalone.cliparser;

import com.beust.jcommander.Parameters;

@Parameters(commandDescription = "Prints known binding patterns.")
public class PrintBindingPatternsOptions extends CommandOptions {
    @Override
    public CliParser.Command asEnum() {
        return CliParser.Command.PRINT_BINDING_PATTERNS;
    }
}
