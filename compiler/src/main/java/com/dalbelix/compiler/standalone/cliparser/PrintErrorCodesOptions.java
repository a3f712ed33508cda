/*
 * JCommander subcommand with no options of its own that prints error codes; it reports itself as
 * PRINT_ERROR_CODES.
 */
package com.dalbelix.compiler.standalone.cliparser;

import com.beust.jcommander.Parameters;

@Parameters(commandDescription = "Print error codes.")
public class PrintErrorCodesOptions extends CommandOptions {
    @Override
    public CliParser.Command asEnum() {
        return CliParser.Command.PRINT_ERROR_CODES;
    }
}
