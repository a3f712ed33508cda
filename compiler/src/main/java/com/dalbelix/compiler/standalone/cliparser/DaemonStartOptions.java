/*
 * Holds the daemonStart command's flags: a port, empty unless -port is given, and a console
 * switch. No constraints are checked beyond the CommandOptions default, which accepts every value.
 */
package com.dalbelix.compiler.standalone.cliparser;

import com.beust.jcommander.Parameter;
import com.beust.jcommander.Parameters;
import com.dalbelix.common.jcommander.IntegerOptionConverter;

import java.util.Optional;

@Parameters(commandDescription="Start the BloxCompiler server.")
public class DaemonStartOptions extends CommandOptions {
	@Override public CliParser.Command asEnum() { return CliParser.Command.DAEMON_START; }	

	@Parameter(names = "-port", description = "Port for the BloxCompiler server.", converter=IntegerOptionConverter.class)
	public Optional<Integer> port = Optional.empty();
	
	@Parameter(names = "-console", description = "Attach an interactive console.  (For debugging only.)")
	public boolean console = false;
}
