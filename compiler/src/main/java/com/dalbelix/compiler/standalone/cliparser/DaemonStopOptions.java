/*
 * Holds the daemonStop command's one flag, a port that stays empty when -port is absent; no
 * constraints are checked beyond the default.
 */
package com.dalbelix.compiler.standalone.cliparser;

import com.beust.jcommander.Parameter;
import com.beust.jcommander.Parameters;
import com.dalbelix.common.jcommander.IntegerOptionConverter;

import java.util.Optional;

@Parameters(commandDescription="Stop a running BloxCompiler server.")
public class DaemonStopOptions extends CommandOptions {
	@Override public CliParser.Command asEnum() { return CliParser.Command.DAEMON_STOP; }	

	@Parameter(names = "-port", description = "Port for the BloxCompiler server.", converter=IntegerOptionConverter.class)
	public Optional<Integer> port = Optional.empty();
}
