/*
 * Builds a JCommander parser with the global MainOptions and one options object per subcommand,
 * then parses a command line into the main options paired with the chosen command's options.
 * parseOptions creates fresh option objects, registers them through the same initJCommander that
 * printUsage uses, parses, and fetches the object bound to the parsed command. It then checks the
 * constraints of the main options before those of the command. Any error comes back as the right
 * side of the Either, and success as the left side.
 */
package com.dalbelix.compiler.standalone.cliparser;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.ParameterException;
import com.dalbelix.common.Either;
import com.dalbelix.common.Tuple2;
import com.dalbelix.common.Tuples;
import com.dalbelix.common.jcommander.JCommanders;
import com.dalbelix.compiler.InternalCompilerException;

import java.util.Optional;

public class CliParser
{
	/**
	 * Fresh, unbound option objects are enough here because this parser is only used to print
	 * usage.
	 */
	private static JCommander initJCommander()
	{
		return initJCommander(
			new MainOptions(),			
			new CompileFileOptions(),
			new CompileProjectOptions(),
			new DaemonStartOptions(),
			new DaemonStatusOptions(),
			new DaemonStopOptions(),
			new HelpOptions(),
			new PrintErrorCodesOptions(),
			new PrintBindingPatternsOptions(),			
			new VersionOptions());
	}
	
	private static JCommander initJCommander(
        MainOptions mainOpts,
		CompileFileOptions compileFileOpts,
		CompileProjectOptions compileProjectOpts,
		DaemonStartOptions daemonStartOpts,
		DaemonStatusOptions daemonStatusOpts,
		DaemonStopOptions daemonStopOpts,
		HelpOptions helpOpts,		
		PrintErrorCodesOptions printErrorCodesOpts,
		PrintBindingPatternsOptions printBindingPatternsOpts,		
		VersionOptions versionOpts)
	{
	    // The main options are the top-level object; each addCommand binds a subcommand name to
	    // the object that receives its flags, so these names are what users type.
	    JCommander jc = new JCommander(mainOpts);
	    jc.setProgramName("bloxcompiler");
        jc.addCommand("version", versionOpts);
        jc.addCommand("compileFile", compileFileOpts);
        jc.addCommand("compileProject", compileProjectOpts);
        jc.addCommand("daemonStart", daemonStartOpts);
        jc.addCommand("daemonStatus", daemonStatusOpts);
        jc.addCommand("daemonStop", daemonStopOpts);		
        jc.addCommand("printErrorCodes", printErrorCodesOpts);
        jc.addCommand("printBindingPatterns", printBindingPatternsOpts);
        jc.addCommand("help", helpOpts);
		return jc;
	}

	/**
	 * The constants mirror the registered subcommands, and each options class reports its own
	 * through asEnum.
	 */
	public static enum Command {
		COMPILE_FILE,
		COMPILE_PROJECT,
        DAEMON_START,
        DAEMON_STATUS,
        DAEMON_STOP,   		
        HELP,
        PRINT_ERROR_CODES,
        PRINT_BINDING_PATTERNS,		
        VERSION
	}
	
	/**
	 * Parses the command line into the main options paired with the options of the given command.
	 * If no command is given, parsing fails or a constraint is violated, an error message is
	 * returned instead.
	 * 
	 * @param args
	 */
	public static Either<Tuple2<MainOptions, CommandOptions>, String> parseOptions(String[] args)
	{		
        MainOptions mainOpts = new MainOptions();
		DaemonStartOptions daemonStartOpts = new DaemonStartOptions();
		DaemonStatusOptions daemonStatusOpts = new DaemonStatusOptions();
		DaemonStopOptions daemonStopOpts = new DaemonStopOptions();
		CompileFileOptions compileFileOpts = new CompileFileOptions();	
		CompileProjectOptions compileProjectOpts = new CompileProjectOptions();
        HelpOptions helpOpts = new HelpOptions();   
        PrintErrorCodesOptions printErrorCodesOpts = new PrintErrorCodesOptions();
        PrintBindingPatternsOptions printBindingPatternsOpts = new PrintBindingPatternsOptions();        
		VersionOptions versionOpts = new VersionOptions();

        JCommander jc = initJCommander(
            mainOpts,
			compileFileOpts,
			compileProjectOpts,
            daemonStartOpts,
            daemonStatusOpts,
            daemonStopOpts,
            helpOpts,
            printErrorCodesOpts,
            printBindingPatternsOpts,
            versionOpts);
		
		try {
			jc.parse(args);
			// With only main flags on the line, no command is parsed and getParsedCommand is null;
			// this is returned as an error message.
			if(jc.getParsedCommand() == null){
				return Either.right("No command found.");
			}
		} catch (ParameterException e) {
			return Either.right(e.getMessage());
		} 

		CommandOptions cmdOpts = null;
		try {
			// The first object registered under the parsed name is the instance JCommander filled;
			// the cast expects a CommandOptions, and any failure here becomes an
			// InternalCompilerException instead of an error message.
			cmdOpts = (CommandOptions) jc.getCommands().get(jc.getParsedCommand()).getObjects().get(0);
			assert cmdOpts != null;
		} catch(Throwable e) {
			throw new InternalCompilerException("Impossible: " + e.getMessage());
		}
        
        // Main option violations are reported before command ones, and only the first message
        // found is returned.
        Optional<String> mainViolations = mainOpts.findConstraintViolations();
        if (mainViolations.isPresent()) return Either.right(mainViolations.get());
        
		// The command's check receives the main options so that its rules can depend on the global
		// flags.
		Optional<String> cmdViolations = cmdOpts.findConstraintViolations(mainOpts);
		if (cmdViolations.isPresent()) return Either.right(cmdViolations.get());
		
		return Either.left(Tuples.create(mainOpts, cmdOpts));
    }

	public static void printUsage(){
		JCommanders.printUsage(initJCommander());
	}
}
