/*
 * Translates a deprecated command line made only of flags into the newer argument list, which has
 * a command word. mungeOptions parses argv with JCommander into a fresh OldOptions. getNewArgs
 * then builds the list in a fixed order: global options, one command word, that command's options,
 * and finally the file or project path. getCommand chooses the command from the major flags that
 * are set, and throws when none or several apply. Any exception from parsing or from translation
 * makes mungeOptions return an empty Optional, while an empty argv maps straight to daemonStart.
 */
package com.dalbelix.compiler.standalone.cliparser;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.Parameter;
import com.dalbelix.common.jcommander.StringOptionConverter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

public class OldOptionConverter {

    /** Converts arrays of string arguments to a string C-like command line
     * 
     * @precondition args is non-null
     */
    public static String argsToCommandLine(String[] args) {
        // Asserts run only when enabled; without them a null args fails in the loop with a
        // NullPointerException.
        assert(args != null);
        // Each argument is added after a single space, with no quoting; for example {"-file", "a
        // b"} gives "bloxcompiler -file a b".
        String commandLine = "bloxcompiler";

        for(String s : args) {
            commandLine += " " + s;
        }
        return commandLine;
    }

    /**
     * Flag form: opt is added alone, and only when val is true.
     */
    private static void addOption(List<String> lst, String opt, boolean val) {
        if (val) { lst.add(opt); }
    }

    /**
     * Adds both tokens in order when val is true; used for a flag with a fixed value, such as
     * "-outputFormat proto".
     */
    private static void addOption(List<String> lst, String optFst,
                                  String optSnd, boolean val) {
        if (val) { lst.add(optFst); lst.add(optSnd); }
    }

    /**
     * Adds opt followed by the value when one is present; an empty Optional adds nothing.
     */
    private static void addOption(List<String> lst, String opt,
                                  Optional<String> val) {
        if (val.isPresent()) { lst.add(opt); lst.add(val.get().toString()); }
    }

    /**
     * JCommander fills these fields from the old flags; the getters below only read them after
     * parsing.
     */
    static class OldOptions {

        List<String> getNewMainOpts() {
            List<String> lst = new ArrayList<String>();
            addOption(lst, "-debug", debug);
            addOption(lst, "-profile", profile);
            addOption(lst, "-log", log);
            addOption(lst, "-runtimeVersion", runtimeVersion);
            addOption(lst, "-cbServer", cbServer);
            addOption(lst, "-logLevel", logLevel);
            addOption(lst, "-logFile", logFile);
            return lst;
        }

        /**
         * Collects every command the set flags imply. For example, -file x gives compileFile
         * alone, while -file x -compileProject p gives two entries and so the default branch.
         */
        String getCommand() throws Exception {
            List<String> lst = new ArrayList<String>();
            addOption(lst, "compileFile", stdin || file.isPresent());
            addOption(lst, "compileProject", compileProject.isPresent());
            // -shutdown or -status suppresses daemonStart, so "-daemon -shutdown" yields
            // daemonStop alone instead of two commands.
            addOption(lst, "daemonStart", (daemon || server)
                                            && !shutdown && !status);
            addOption(lst, "daemonStop", shutdown);
            addOption(lst, "daemonStatus", status);
            addOption(lst, "help", usage);
            addOption(lst, "printErrorCodes", errorCodes);
            switch(lst.size()) {
            case 0:
                throw new Exception("No old-style commands found");
            case 1:
                return lst.get(0);
            default:
                // The ellipses frame the conflicting command words, so the message reads like
                // "bloxcompiler ... compileFile compileProject ...".
                lst.add(0, "...");
                lst.add("...");

                System.err.println("Inconsistant depricated commands found; " +
                                   "cannot translate to a new command invocation.");
                System.err.println("Naive translation would give: " +
                                   argsToCommandLine(lst.toArray(new String[0])));
                throw new Exception("Multiple old-style commands found");
            }
        }

        /**
         * Options that follow the command word; some are renamed, for example -query becomes
         * -execute.
         */
        List<String> getCommandOpts() {
            List<String> lst = new ArrayList<String>();
            addOption(lst, "-stdin", stdin);
            // -outputFormat is a compileFile option. When both -proto and -xml are given, two
            // -outputFormat pairs are emitted.
            addOption(lst, "-outputFormat", "proto", proto);
            addOption(lst, "-outputFormat", "xml", xml);
            addOption(lst, "-console", console);
            addOption(lst, "-port", port);
            addOption(lst, "-link", link);
            addOption(lst, "-execute", query);
            addOption(lst, "-serialize", serializeFile);
            addOption(lst, "-clean", cleanBuild);
            addOption(lst, "-outDir", outDir);
            addOption(lst, "-progress", progress);
            // -explain emits "-explain -progress"; if -progress was also given, getNewArgs removes
            // the duplicate.
            addOption(lst, "-explain",  "-progress", explain);
            addOption(lst, "-maxProblems", maxProblems);
            addOption(lst, "-retry", retry);
            addOption(lst, "-libPath", libPath);
            return lst;
        }

        /**
         * Positional arguments come last, file first and then project. The placeholder is passed
         * only when the Optional is empty, and addOption then drops it because the flag is false.
         */
        List<String> getMainArgs() {
            List<String> lst = new ArrayList<String>();
            String imp = "IMPOSSIBLE: this string should never be seen.";
            addOption(lst, file.orElse(imp),  file.isPresent());
            addOption(lst, compileProject.orElse(imp),
                           compileProject.isPresent());
            return lst;
        }

        /**
         * The order of these steps fixes the token order in the result. An exception from
         * getCommand propagates up to mungeOptions.
         */
        String[] getNewArgs() throws Exception {

            List<String> opts = getNewMainOpts();
            opts.add(getCommand());
            opts.addAll(getCommandOpts());
            opts.addAll(getMainArgs());

            // "-progress -explain" translates to "-progress -progress"
            while(Collections.frequency(opts, "-progress") > 1) {
                opts.remove("-progress");
            }
            return opts.toArray(new String[0]);
        }

        /* Major commands */
        @Parameter(names = "-stdin") boolean stdin          = false;
        @Parameter(names = "-server") boolean server        = false;
        @Parameter(names = "-shutdown") boolean shutdown    = false;
        @Parameter(names = "-status") boolean status        = false;
        @Parameter(names = "-compileProject", converter = StringOptionConverter.class)
        Optional<String> compileProject                     = Optional.empty();
        @Parameter(names = "-file", converter = StringOptionConverter.class)
        Optional<String> file                               = Optional.empty();
        @Parameter(names = {"-usage", "-h", "-help", "--help"})
        boolean usage                                       = false;
        @Parameter(names = "-errorCodes") boolean errorCodes= false;

        /* Modified before update */
        @Parameter(names = "-debug")   boolean debug        = false;
        @Parameter(names = "-profile") boolean profile      = false;
        @Parameter(names = "-log")     boolean log          = false;
        /**
         * -daemon is never forwarded as an option; it only selects daemonStart in getCommand.
         */
        @Parameter(names = "-daemon")  boolean daemon       = false;
        @Parameter(names = "-runtimeVersion", converter = StringOptionConverter.class)
        Optional<String> runtimeVersion                     = Optional.empty();
        @Parameter(names = "-cbServer", converter = StringOptionConverter.class)
        Optional<String> cbServer                           = Optional.empty();
        @Parameter(names = "-logLevel", converter = StringOptionConverter.class)
        Optional<String> logLevel                           = Optional.empty();
        @Parameter(names = "-logFile", converter = StringOptionConverter.class)
        Optional<String> logFile                            = Optional.empty();
        @Parameter(names = "-proto")   boolean proto        = false;
        @Parameter(names = "-xml")     boolean xml          = false;

        /* Nothing changes */
        @Parameter(names = "-port", converter = StringOptionConverter.class)
        Optional<String> port                               = Optional.empty();
        @Parameter(names = "-console") boolean console      = false;
        @Parameter(names = "-link")    boolean link         = false;
        @Parameter(names = "-query")   boolean query        = false;
        @Parameter(names = "-block")   boolean block        = false;
        @Parameter(names = "-serialize", converter = StringOptionConverter.class)
        Optional<String> serializeFile                      = Optional.empty();
        @Parameter(names = "-clean")   boolean cleanBuild   = false;
        @Parameter(names = "-outDir", converter = StringOptionConverter.class)
        Optional<String> outDir                             = Optional.empty();
        @Parameter(names = "-progress") boolean progress    = false;
        @Parameter(names = "-explain") boolean explain      = false;
        @Parameter(names = "-maxProblems", converter = StringOptionConverter.class)
        Optional<String> maxProblems                        = Optional.empty();
        @Parameter(names = "-retry")   boolean retry        = false;
        @Parameter(names = "-libPath", converter = StringOptionConverter.class)
        Optional<String> libPath                            = Optional.empty();

    }

    /** Translates old-style (deprecated) argv explicit command arguments to new
     * command arguments.
     *
     * @returns If argv is translatable, the new-style arguments are returned.
     * Otherwise, an empty optional is returned.
     *
     * @precondition argv is non-null
     */
    public static Optional<String[]> mungeOptions(String[] argv) {
        assert(argv != null);
        // With no arguments at all, the daemon is started and JCommander is not run.
        if(argv.length == 0) { return Optional.of(new String[]{"daemonStart"}); }

        // A new parser and options object is made for each call, so no parse state carries over
        // between calls.
        JCommander jc = new JCommander();
        OldOptions opts = new OldOptions();
        jc.addObject(opts);

        try {
            // Parse errors, such as an unknown flag, and translation errors from getNewArgs both
            // reach the catch below.
            jc.parse(argv);
            return Optional.of(opts.getNewArgs());
        } catch(Exception e) {
            // Only an empty Optional is returned, without the cause; the multiple-command case has
            // already printed its own message to stderr.
            return Optional.empty();
        }
    }
}
