/*
 * Command-line entry point for the compiler: it parses the arguments, first translating deprecated
 * options, and copies the global settings into the static CompilerOptions. It then dispatches on
 * the command. It can compile one file through BloxCompilerService, compile a project through
 * SeparateCompilationDriver, print version, usage, error-code or binding-pattern listings, or
 * start, stop or query a daemon through ServerDriver. Settings made in setCompilerOptions, such as
 * the profile flag, are read again later by the compile paths. main always finishes through exit,
 * which erases CompilerOptions before calling System.exit with 0, 1, the daemon's code, or 75 for
 * a project that ended in REBUILD.
 */
package com.dalbelix.compiler.standalone;

import com.google.protobuf.Message;
import com.dalbelix.common.Either;
import com.dalbelix.common.Tuple2;
import com.dalbelix.common.VersionNumber;
import com.dalbelix.compiler.BloxCompilerService;
import com.dalbelix.compiler.CompilationUtils;
import com.dalbelix.compiler.CompilerOptions;
import com.dalbelix.compiler.EmptyCallBack;
import com.dalbelix.compiler.ErrorMessages;
import com.dalbelix.compiler.InternalCompilerException;
import com.dalbelix.compiler.Problem;
import com.dalbelix.compiler.ProtoBuf;
import com.dalbelix.compiler.ProtoBufConversion;
import com.dalbelix.compiler.ProtoBufPrettyPrinter;
import com.dalbelix.compiler.ProtoBufXML;
import com.dalbelix.compiler.Stage;
import com.dalbelix.compiler.logger.Logger;
import com.dalbelix.compiler.predicates.StandardLibrary;
import com.dalbelix.compiler.server.ServerDriver;
import com.dalbelix.compiler.server.ServerStatus;
import com.dalbelix.compiler.standalone.SeparateCompilationDriver.Status;
import com.dalbelix.compiler.standalone.cliparser.CliParser;
import com.dalbelix.compiler.standalone.cliparser.CommandOptions;
import com.dalbelix.compiler.standalone.cliparser.CompileFileOptions;
import com.dalbelix.compiler.standalone.cliparser.CompileProjectOptions;
import com.dalbelix.compiler.standalone.cliparser.DaemonStartOptions;
import com.dalbelix.compiler.standalone.cliparser.DaemonStatusOptions;
import com.dalbelix.compiler.standalone.cliparser.DaemonStopOptions;
import com.dalbelix.compiler.standalone.cliparser.MainOptions;
import com.dalbelix.compiler.standalone.cliparser.OldOptionConverter;
import com.dalbelix.compiler.util.FileUtils;
import com.dalbelix.datastructure.Option;
import com.dalbelix.datastructure.Pattern;
import com.dalbelix.datastructure.StatsMap;
import com.dalbelix.datastructure.StatsSet;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.TreeSet;

import org.w3c.dom.Document;

public class Main {
    /**
     * With assertions enabled, any construction fails, so the class is used only through its
     * static methods.
     */
    private Main() {
        assert(false);
    }

    /**
     * Return the program to be compiled. It is read from the "file"
     * option if specified, otherwise from standard input.
     * @param cfo the compile-file options.
     * @return the program source.
     */
    protected static String readProgram(CompileFileOptions cfo) throws IOException {
        // When a file option is given, its whole contents are read; otherwise all of standard
        // input is read as the program.
        if (cfo.getFile().isPresent()) {
            File f = new File(cfo.getFile().get());
            return FileUtils.read(f);
        } else {
            return FileUtils.readStdIn();
        }
    }

    /**
     * Builds one Compile request from the options and source text, runs it in-process, prints the
     * result in the chosen format, and returns 0 or 1. For example, if one output container has
     * code ERRORS, the method still prints the result and then returns 1.
     */
    protected static int compileFile(MainOptions mainOpts, CompileFileOptions compileFileOpts, String program){
        VersionNumber version = getEffectiveVersion(mainOpts);
        EmptyCallBack emptyCallBack = EmptyCallBack.newInstance(version);
        BloxCompilerService service =
                new BloxCompilerService(emptyCallBack, Option.none(), version, mainOpts.debug);
        // "stdin" stands in for the name when no file was given, and it feeds both the default
        // block name and the request's file name.
        String fileName = compileFileOpts.getFile().orElse("stdin");

        ProtoBuf.Compile.Builder cmd = ProtoBuf.Compile.newBuilder();
        cmd.setBlockName(CompilationUtils.getDefaultBlockName(new File(fileName)));
        cmd.setInputText(program);
        cmd.setFileName(fileName);
        cmd.setRunStage(Stage.convert(compileFileOpts.stage));
        cmd.setLifetime(ProtoBufConversion.convert(compileFileOpts.lifetime));

        ProtoBuf.Compile pcompile = cmd.build();

        // Compile problems come back inside the result, not as thrown exceptions, so the checks
        // below decide success.
        ProtoBuf.CompileResult result = service.run(pcompile);

        boolean succeeded = true;
        boolean compileSucceeded = true;
        boolean linkSucceeded = false;

        // A result carrying an exception fails without looking at its outputs; otherwise the scan
        // stops at the first container with ERRORS.
        if(!result.hasException()) {
            for(ProtoBuf.CompilationUnitContainer cuc : result.getOutputsList()) {
                if(cuc.getCode() == ProtoBuf.CompilationUnitContainer.Code.ERRORS) {
                    succeeded = false;
                    compileSucceeded = false;
                    break;
                }
            }
        } else {
            succeeded = false;
            compileSucceeded = false;
        }

        Message print = null;
        String rootElement = "compilation-unit";
        // The output format only changes what is printed. A failure to write the serialized file
        // is reported on stderr but does not change the returned exit code.
        switch(compileFileOpts.outputFormat) {
            case XML:
                System.out.println(
                    prettyFormat(ProtoBufXML.convert((Message) result,
                        rootElement),
                        2));
                break;
            case PROTO:
                // With a serialize file, the result is written there in binary protobuf form;
                // without one, the text form goes to stdout.
                if(compileFileOpts.serializeFile.isPresent()) {
                        FileOutputStream fos = null;
                        try {
                            fos = new FileOutputStream(compileFileOpts.serializeFile.get());
                            result.writeTo(fos);
                        } catch (FileNotFoundException fe) {
                            System.err.println("-serialize file not found: " + fe.getMessage());
                        }
                        catch (IOException ioe) {
                            System.err.println("Error in serializing protobuf output to file " +
                                            compileFileOpts.serializeFile.get() + ": " + ioe.getMessage());
                        }
                        finally {
                            // The stream is closed in finally so it is released even when writeTo
                            // failed partway. A failure to close is reported separately.
                            try {
                                if(fos != null) {
                                    fos.close();
                                }
                            }
                            catch (IOException e) {
                                System.err.println("Unable to close " + compileFileOpts.serializeFile.get());
                            }
                        }
                }
               else {
                    System.out.println(result.toString());
               }
               break;
            case LOGIQL:
                printCompileResult(result);
                break;
            default:
                break;
        }

        // The compiler profiling report goes to stderr so it does not mix with the compile output
        // on stdout.
        if(CompilerOptions.profile()) {
            System.err.println(CompilerOptions.getProfiler().report("COMPILER"));

            if(compileFileOpts.link && linkSucceeded) {
                System.err.println(CompilerOptions.getProfiler().report("LINKER"));
            }
        }

        return (succeeded ? 0 : 1);
    }

    private static void printCompileResult(ProtoBuf.CompileResult compileResult) {
        ProtoBufPrettyPrinter printer = new ProtoBufPrettyPrinter();
        if(compileResult != null)
            printer.printCompileResult(compileResult);
        System.out.println(printer.result());
    }

    /**
     * The order matters here. The library path is set globally before the driver is created, and
     * statistics are enabled before parsing. Problems are printed on every path after the driver
     * exists. A driver that failed to build or a failed parse gives FAILURE; otherwise the status
     * from compileProject is returned, which may be REBUILD.
     */
    private static Status
    parseAndCompile(MainOptions mainOpts, CompileProjectOptions compileProjectOptions,
                    VersionNumber version) throws java.io.IOException {
        if (compileProjectOptions.libPath.isPresent()) {
            CompilerOptions.setCommandlineLibPath(compileProjectOptions.libPath.get());
        }

        // The output directory is optional and passed through as an Option. The driver is created
        // for the effective version, not the built-in one.
        SeparateCompilationDriver scd =
                SeparateCompilationDriver.newInstance(compileProjectOptions.getCompileProjectFile(), Option.fromOptional(compileProjectOptions.outDir), version, false);
        Status status;

        // Errors here come from building the driver itself, so parsing is never attempted.
        if(scd.hasErrors()) {
            // unable to create the SeparateCompilationDriver, e.g., cannot read the
            // .project file.
            scd.printProblems();

            return Status.FAILURE;
        }

        scd.setPrintProgress(compileProjectOptions.progress);
        scd.setPrintExplain(compileProjectOptions.explain);
        scd.setMaxProblems(compileProjectOptions.maxProblems);
        scd.setDebug(mainOpts.debug);

        // Enabling the stats before parseProject means both parsing and compiling are counted in
        // the report printed after compileProject.
        if(CompilerOptions.profile()) {
            StatsSet.enableStats();
            StatsMap.enableStats();
        }

        if (compileProjectOptions.cleanBuild) {
            scd.setCleanBuild();
        }

        if(!scd.parseProject()) {
            scd.printProblems();
            return Status.FAILURE;
        }

        status = scd.compileProject();
        if(CompilerOptions.profile()) {
            StatsSet.printStats();
            StatsMap.printStats();
        }

        // Problems are printed for every outcome, including success with warnings, before the
        // status is returned.
        scd.printProblems();
        if(!status.equals(Status.SUCCESS))
            return status;

        return Status.SUCCESS;
    }

    /** Prints out compiler build & version info */
    public static void printVersionInfo() {
        System.out.println("BloxCompiler version "
                + com.dalbelix.compiler.Main.getBuildNumber()
                + " ("
                + com.dalbelix.compiler.Main.getVersion()
                + ")");
        System.out.println("Current bytecode format version: 13");
        System.out.println("Current project summary format version: 12");
    }

    private static void
    setCompilerOptions(MainOptions mainOpts) {
        // Copies the parsed main options into the static CompilerOptions. These settings must be
        // in place before any command runs.
        CompilerOptions.setProfile(mainOpts.profile);
        if(mainOpts.log) {
            // The log switch turns on every logger category at the most detailed level and sends
            // the output to the process's stderr.
            CompilerOptions.setLogging(EnumSet.allOf(Logger.Category.class));
            CompilerOptions.setLogLevel(Logger.Level.DEBUG_DETAIL);
            CompilerOptions.getLogger().initialize(
                    new FileOutputStream(FileDescriptor.err));
        }
        CompilerOptions.setConnectBloxURI(Option.fromOptional(mainOpts.cbServer));
        // Set the logger options.
        CompilerOptions.setLevel1LogLevelOpt(Option.fromOptional(mainOpts.logLevel));
        // The level-1 log file is set only when the option is present, so an earlier setting is
        // left as it is.
        if(mainOpts.logFile.isPresent())
            CompilerOptions.setLevel1LogFile(new File(mainOpts.logFile.get()));
    }

    /**
     * Returns the DalbeLix version if user didn't specify
     * a different version using {@link MainOptions#runtimeVersion}.
     */
    private static VersionNumber
    getEffectiveVersion(MainOptions mainOpts) {
        // A runtime version given on the command line wins; otherwise the version built into the
        // compiler is used.
        VersionNumber lbVersion = com.dalbelix.compiler.Main.getVersion();
        return mainOpts.runtimeVersion.orElse(lbVersion);
    }

    /**
     * Options are erased before System.exit, which is called explicitly so that threads left
     * running cannot keep the JVM alive.
     */
    static void exit(int code) {
        CompilerOptions.erase();

        // This following needs to be made explicit. Some code may start
        // threads that will prevent the JVM from completely shutting down.
        // When we want to exit a JVM with an exit code, we should call exit();
        System.exit(code);
    }

    /**
     * Returns Left with the parsed main and command options, or Right with an error message.
     * Deprecated options are rewritten first, and both the original and the translated command
     * lines are shown on stderr as a warning.
     */
    private static Either<Tuple2<MainOptions,CommandOptions>, String>
    parseCommandLine(String[] argv){
        // Translate deprecated options, if any were given
        Optional<String[]> converted = OldOptionConverter.mungeOptions(argv);
        if(converted.isPresent()) {
            System.err.println("=============== Warning ===============");
            System.err.println("The following compiler options are DEPRECATED, and will be invalid for DalbeLix 4.0: ");
            System.err.println("  " + OldOptionConverter.argsToCommandLine(argv));
            System.err.println("The deprecated options have been translated to the following options: ");
            System.err.println("  " + OldOptionConverter.argsToCommandLine(converted.get()));
        }
        String[] effective_args = converted.orElse(argv);

        Either<Tuple2<MainOptions,CommandOptions>, String> cliParserResult = CliParser.parseOptions(effective_args);
        return cliParserResult;
    }

    public static void main(String[] args) {
        // Compiler initialization and option setup happen before parsing, since parsing and
        // setCompilerOptions write into CompilerOptions.
        com.dalbelix.compiler.Main.init(false);
        CompilerOptions.initialize();

        Either<Tuple2<MainOptions,CommandOptions>, String> cliParserResult = parseCommandLine(args);
        // A Right result is a parse error. exit(1) ends the JVM, so the projLeft calls below are
        // never reached with a Right value.
        if(!cliParserResult.isLeft()) {
            System.err.println(cliParserResult.projRight());
            System.err.println("Run `bloxcompiler help' for usage information.");
            exit(1);
        }
        MainOptions mainOpts = cliParserResult.projLeft().get1();
        CommandOptions cmdOpts = cliParserResult.projLeft().get2();

        // Set the compiler options depending on the MainOptions
        setCompilerOptions(mainOpts);
        getEffectiveVersion(mainOpts);

        int exitCode = 0;
        try {
            // Each case casts cmdOpts to the options class that matches its enum value. Any
            // exception thrown in a case is caught below and turns into exit code 1.
            switch (cmdOpts.asEnum()) {
                case VERSION: {
                    printVersionInfo();
                    break;
                }
                case HELP: {
                    CliParser.printUsage();
                    break;
                }
                case COMPILE_FILE: {
                    String prog = readProgram((CompileFileOptions)cmdOpts);
                    exitCode = compileFile(mainOpts, (CompileFileOptions) cmdOpts, prog);
                    break;
                }
                case COMPILE_PROJECT: {
                    exitCode = doSeparateCompilation(mainOpts, (CompileProjectOptions)cmdOpts);
                    break;
                }
                case PRINT_ERROR_CODES: {
                    printErrorCodes();
                    break;
                }
                case PRINT_BINDING_PATTERNS: {
                    printBindingPatterns(mainOpts);
                    break;
                }
                case DAEMON_START: {
                    DaemonStartOptions dso = (DaemonStartOptions)cmdOpts;
                    new ServerDriver(dso.console,
                                     Option.fromOptional(dso.port), mainOpts.debug).startSynchronous();
                    break;
                }
                case DAEMON_STOP: {
                    // Left carries the server's own exit code; a Right message is printed and
                    // mapped to 1. The status case below follows the same rule.
                    Either<Integer, String> stopRes = stopDaemon(mainOpts, (DaemonStopOptions)cmdOpts);
                    if(stopRes.isLeft()) {
                        exitCode = stopRes.projLeft();
                    }
                    else {
                        System.err.println(stopRes.projRight());
                        exitCode = 1;
                    }
                    break;
                }
                case DAEMON_STATUS: {
                    Either<Integer, String> statusRes = getDaemonStatus(mainOpts, (DaemonStatusOptions)cmdOpts);
                    if(statusRes.isLeft()) {
                        exitCode = statusRes.projLeft();
                    }
                    else {
                        System.err.println(statusRes.projRight());
                        exitCode = 1;
                    }
                    break;
                }
                default:
                    throw new InternalCompilerException("Impossible");
            }
        }
        catch(Exception exc) {
            exc.printStackTrace();
            exitCode = 1;
        }

        exit(exitCode);
    }

    /**
     * Any exception from contacting the server is turned into a Right message so that main can
     * report it and exit with 1.
     */
    protected static Either<Integer, String>
    stopDaemon(MainOptions mainOpts, DaemonStopOptions dStopOpts) {
        try {
            ServerStatus status =
                    new ServerDriver(false, Option.fromOptional(dStopOpts.port), mainOpts.debug).stop();
            return Either.left(status.exitCode());
        }
        catch(Exception e) {
            return Either.right("Error while stopping server: " + e);
        }
    }

    protected static Either<Integer, String>
    getDaemonStatus(MainOptions mainOpts, DaemonStatusOptions dStatOpts) {
        try {
            ServerStatus status =
                    new ServerDriver(false, Option.fromOptional(dStatOpts.port), mainOpts.debug).serverStatus();
            // The human-readable status goes to stdout, while the server's exit code is returned
            // for the process exit.
            System.out.println(status.statusDescription());
            return Either.left(status.exitCode());
        }
        catch(Exception e) {
            return Either.right("Error retrieving server status: " + e);
        }
    }

    /**
     * Compiles the project and maps the final status to an exit code: FAILURE gives 1, REBUILD
     * gives 75, and anything else gives 0.
     */
    private static int
    doSeparateCompilation(MainOptions mainOpts, CompileProjectOptions compileProjectOpts)
            throws java.io.IOException {
        Status status;

        // Target the DalbeLix version unless the runtime version option
        // overrides it.
        VersionNumber version = getEffectiveVersion(mainOpts);

        status = parseAndCompile(mainOpts, compileProjectOpts, version);

        // With the retry option, a REBUILD result is retried exactly once. For example, REBUILD
        // then SUCCESS gives 0, and REBUILD twice gives 75.
        if(compileProjectOpts.retry && status.equals(Status.REBUILD)) {
            System.out.println("Retrying...");
            status = parseAndCompile(mainOpts, compileProjectOpts, version);
        }

        // If profiling, print profiling information.
        if(CompilerOptions.profile()) {
            // The annotation sits on the local declaration, so only this call's deprecation
            // warning is silenced.
            @SuppressWarnings("deprecation")
            String report = CompilerOptions.getProfiler().report("COMPILER");
            System.err.println(report);
        }

        if(status.equals(Status.FAILURE))
            return 1;
        else if(status.equals(Status.REBUILD))
            return 75;
        return 0;
    }

    /**
     * Re-initializes the options and sets the effective version before reading the standard
     * library patterns. Each predicate is printed on one line as "name has p1 p2 ".
     */
    private static void
    printBindingPatterns(MainOptions mainOpts) {
        CompilerOptions.initialize();
        CompilerOptions.setVersion(getEffectiveVersion(mainOpts));
        Map<String,Collection<Pattern>> patterns = StandardLibrary.getBindingPatterns();
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String,Collection<Pattern>> entry : patterns.entrySet()) {
            sb.append(entry.getKey());
            sb.append(" has ");
            for (Pattern pattern : entry.getValue()) {
                sb.append(pattern);
                sb.append(' ');
            }
            sb.append('\n');
        }
        System.out.println(sb.toString());
    }

    private static void
    printErrorCodes() {
        ErrorMessages[] errorMsgs = ErrorMessages.values();
        // Every severity gets an empty set before the loop, so the get in the next loop never
        // returns null for a severity listed in values().
        Map<Problem.Severity, Collection<ErrorMessages>> sevToErrs = new HashMap<>();
        for(Problem.Severity severity : Problem.Severity.values()) {
            // The TreeSet orders each severity's entries by enum constant name, so the listing is
            // alphabetical within each severity.
            sevToErrs.put(severity, new TreeSet<>(new Comparator<ErrorMessages>() {
                @Override
                public int compare(ErrorMessages e1, ErrorMessages e2) {
                    return e1.name().compareTo(e2.name());
                }
            }));
        }
        for(ErrorMessages e : errorMsgs) {
            Collection<ErrorMessages> errs = sevToErrs.get(e.severity());
            errs.add(e);
        }

        for(Problem.Severity severity : Problem.Severity.values()) {
            System.out.println("************************************\n" +
                               "* Severity Level: " + severity.description() + "\n" +
                               "************************************");
            Collection<ErrorMessages> errs = sevToErrs.get(severity);
            for(ErrorMessages e : errs) {
                // Newlines in a message format are escaped so that each error code prints on a
                // single line.
                System.out.println(e +
                                   ", " +
                                   e.getMessageFormat().replace("\n", "\\n"));
            }
            System.out.println();
        }
    }

    //TODO: Extract this method to separate utility class
    public static String prettyFormat(Document dom, int _indent) {
        // Serializes the DOM to a string through an identity Transformer with indenting turned on.
        // Any failure, including an unsupported attribute, is rethrown unchecked.
        assert dom != null;
        assert _indent >= 0;
        try {
            javax.xml.transform.Source xmlInput = new javax.xml.transform.dom.DOMSource(dom);
            java.io.StringWriter stringWriter = new java.io.StringWriter();
            javax.xml.transform.stream.StreamResult xmlOutput =
                new javax.xml.transform.stream.StreamResult(stringWriter);
            javax.xml.transform.TransformerFactory transformerFactory =
                javax.xml.transform.TransformerFactory.newInstance();
            // "indent-number" is a factory attribute that sets the number of spaces per nesting
            // level. For example, 2 indents a child element two spaces deeper than its parent.
            transformerFactory.setAttribute("indent-number", _indent);
            javax.xml.transform.Transformer transformer = transformerFactory.newTransformer();
            transformer.setOutputProperty(javax.xml.transform.OutputKeys.INDENT, "yes");
            transformer.transform(xmlInput, xmlOutput);

            return xmlOutput.getWriter().toString();
        } catch(Exception e) {
            throw new RuntimeException(e);
        }
    }
}
