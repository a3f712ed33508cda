/*
 * Tests the command line by starting Main in a separate JVM on the test's classpath, with a fresh
 * temporary folder as working directory. Each test feeds text to its standard input and then
 * checks the exit code and the captured output or error text. run stores the output and error in
 * fields. Java evaluates the arguments of check from left to right, so an out or err passed after
 * the run call already holds that run's text. The tests cover the informational commands,
 * compiling a file or stdin in each output format, errors with positions, option checks and
 * deprecated option translation.
 */
package com.dalbelix.compiler.standalone;

import com.dalbelix.compiler.ProtoBuf;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs the command line as a subprocess, since its main ends with System.exit. */
public class TestMain {

    /**
     * TemporaryFolder gives each test a new directory and deletes it afterwards, so files written
     * by one test never reach another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Output and error text of the latest run; each run overwrites both.
     */
    private String out;
    private String err;

    private int run(String stdin, String... args) throws Exception {
        // The child uses the java binary of the running JVM and the same class path, so it loads
        // the classes under test.
        List<String> cmd = new ArrayList<>(Arrays.asList(
            new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", System.getProperty("java.class.path"), Main.class.getName()));
        cmd.addAll(Arrays.asList(args));
        // Output and error go to files instead of pipes, so nothing has to read them while the
        // child runs and waitFor cannot wait on a full pipe.
        File o = tmp.newFile(), e = tmp.newFile();
        Process p = new ProcessBuilder(cmd).directory(tmp.getRoot())
            .redirectOutput(o).redirectError(e).start();
        // Closing the stream ends the child's input, which a -stdin compile needs in order to
        // finish reading; an empty string still closes it.
        try (OutputStream in = p.getOutputStream()) {
            in.write(stdin.getBytes(StandardCharsets.UTF_8));
        }
        int code = p.waitFor();
        // The files are read only after waitFor, once the child has exited and written everything.
        out = new String(Files.readAllBytes(o.toPath()), StandardCharsets.UTF_8);
        err = new String(Files.readAllBytes(e.toPath()), StandardCharsets.UTF_8);
        return code;
    }

    /**
     * Writes into the child's working directory and returns the bare name, which the child
     * resolves against that directory.
     */
    private String file(String name, String text) throws Exception {
        Files.write(new File(tmp.getRoot(), name).toPath(), text.getBytes(StandardCharsets.UTF_8));
        return name;
    }

    private void check(int expectedCode, int code, String text, String... parts) {
        // The combined output and error text is the failure message, so a wrong exit code shows
        // what the command printed.
        Assert.assertEquals(out + err, expectedCode, code);
        // Each part is a plain substring test on the chosen text, so the order of the parts is not
        // checked.
        for (String part : parts) Assert.assertTrue(text, text.contains(part));
    }

    @Test
    public void version() throws Exception {
        check(0, run("", "version"), out, "BloxCompiler version 4.0.0 (4.0)");
    }

    @Test
    public void help() throws Exception {
        check(0, run("", "help"), out, "Usage: bloxcompiler", "version", "compileFile",
              "compileProject", "daemonStart", "daemonStatus", "daemonStop", "printErrorCodes",
              "printBindingPatterns", "-outputFormat", "-serialize", "-stage", "-lifetime");
    }

    @Test
    public void printErrorCodes() throws Exception {
        check(0, run("", "printErrorCodes"), out, "* Severity Level: Error",
              "* Severity Level: Warning", "ILLEGAL_CHARACTER, illegal character ''{0}''");
    }

    @Test
    public void printBindingPatterns() throws Exception {
        check(0, run("", "printBindingPatterns"), out,
              "int:add has [BOUND, BOUND, UNIQUE] [BOUND, UNIQUE, BOUND] [UNIQUE, BOUND, BOUND]");
    }

    @Test
    public void compileFileLogiql() throws Exception {
        check(0, run("", "compileFile", file("ok.logic", "p(x) -> int(x).\n")), out,
              "// ok (active)", "// Predicate p(int[64]) (owned)");
    }

    @Test
    public void casesWithDisjunctiveBranchGivesOneRulePerDisjunct() throws Exception {
        check(0, run("p(x) -> int(x). r(x) -> int(x). s(x) -> int(x).\n"
                     + "q(x) <- s(x), cases (x => ) ( x = 1 => (p(x) ; r(x)) else r(x)).\n",
                     "compileFile", "-stdin"), out,
              "int:eq_2[x]=__0 =>\n      p(x)", "int:eq_2[x]=__0 =>\n      r(x)");
    }

    @Test
    public void compileStdin() throws Exception {
        check(0, run("p(x) -> int(x).\n", "compileFile", "-stdin"), out, "// stdin (active)");
    }

    @Test
    public void compileFileXml() throws Exception {
        check(0, run("p(x) -> int(x).\n", "compileFile", "-stdin", "-outputFormat", "xml"), out,
              "<compilation-unit>", "<block-name>stdin</block-name>", "<name>p</name>");
    }

    @Test
    public void compileFileProtoText() throws Exception {
        check(0, run("_p(x) -> int(x).\n", "compileFile", "-stdin", "-outputFormat", "proto",
                     "-stage", "initial", "-lifetime", "TRANSACTION"), out,
              "code: SUCCESS", "builtin: INITIAL", "lifetime: TRANSACTION", "name: \"stdin:_p\"");
    }

    @Test
    public void compileFileProtoSerialized() throws Exception {
        // No parts are given, so only the exit code is checked here; the serialized result is read
        // back from out.bin in the temporary folder.
        check(0, run("p(x) -> int(x).\n", "compileFile", "-stdin", "-outputFormat", "proto",
                     "-serialize", "out.bin"), out);
        try (FileInputStream in = new FileInputStream(new File(tmp.getRoot(), "out.bin"))) {
            ProtoBuf.CompileResult result = ProtoBuf.CompileResult.parseFrom(in);
            Assert.assertEquals(ProtoBuf.CompilationUnitContainer.Code.SUCCESS,
                                result.getOutputs(0).getCode());
        }
    }

    @Test
    public void typeErrorWithPosition() throws Exception {
        // An exit code of 1 is expected when the compiled text has an error.
        check(1, run("", "compileFile", file("t.logic", "p(x) -> int(x).\np(\"a\").\n")), out,
              "File t.logic (Block t) : Line 2, Columns 3-5:",
              "(Error TYPE_MISMATCH)");
    }

    @Test
    public void syntaxErrorWithPosition() throws Exception {
        check(1, run("p(x) -> int(x)\nq(x) -> p(x).\n", "compileFile", "-stdin"), out,
              "Block stdin: Line 2, Column 1: unexpected token 'q' (Error UNEXPECTED_TOKEN)");
    }

    @Test
    public void compileFileNeedsFileOrStdin() throws Exception {
        // Option errors go to standard error, so err is the text checked here.
        check(1, run("", "compileFile"), err, "Exactly one of -stdin and or a file is required.");
    }

    @Test
    public void serializeNeedsProto() throws Exception {
        check(1, run("", "compileFile", "-stdin", "-serialize", "out.bin"), err,
              "Option -serialize requires -outputFormat proto.");
    }

    @Test
    public void deprecatedOptionsTranslated() throws Exception {
        // The old -file and -proto flags must still compile, while the deprecation notice naming
        // the equivalent new command goes to standard error.
        check(0, run("", "-file", file("ok.logic", "p(x) -> int(x).\n"), "-proto"), out,
              "code: SUCCESS");
        Assert.assertTrue(err, err.contains("DEPRECATED")
            && err.contains("bloxcompiler compileFile -outputFormat proto ok.logic"));
    }
}
