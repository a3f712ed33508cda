/*
 * Runs TestDriver in a separate JVM on small logic files and checks its exit code and the text it
 * prints. The run helper starts the child with the current JVM's java binary and class path, in
 * the temporary folder, sending stdout and stderr into one log file, and waits for the exit code.
 * Each test writes a spec file whose leading comment lines state the expected errors, warnings or
 * output, then reads the log back. The first test uses one program twice: with the matching
 * expectation it passes with exit 0, and with an empty header it fails with exit 2.
 */
package com.dalbelix.BloxTestDriver;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs the driver program as a subprocess, since its main ends with System.exit. */
public class TestDriverRun {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private int run(File testFile, File output) throws Exception {
        // The child gets the test JVM's own class path, so it can load TestDriver and everything
        // it depends on.
        Process p = new ProcessBuilder(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"),
                TestDriver.class.getName(), "-testFile", testFile.getPath())
            .directory(tmp.getRoot())
            .redirectErrorStream(true)
            .redirectOutput(output)
            .start();
        // Blocks until the child exits; no timeout is set.
        return p.waitFor();
    }

    @Test
    public void passingAndFailingCase() throws Exception {
        String program = "q(x) -> int(x).\nq(x) <- r(x).\n";
        File expected = tmp.newFile("expected.logic");
        Files.write(expected.toPath(),
            ("// @ExpectedErrors{PREDICATE_UNDECLARED @line{3} @args{r}}\n" + program)
                .getBytes(StandardCharsets.UTF_8));
        File unexpected = tmp.newFile("unexpected.logic");
        Files.write(unexpected.toPath(), ("//\n" + program).getBytes(StandardCharsets.UTF_8));

        File log = tmp.newFile("log");
        Assert.assertEquals(0, run(expected, log));
        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        Assert.assertTrue(text, text.contains("Passed: 1"));

        // The second run writes to the same log file, which the redirect truncates first, so the
        // text read next comes only from this run. Without the expectation, the log lists the
        // error it actually got, with args r and 0.
        Assert.assertEquals(2, run(unexpected, log));
        text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        Assert.assertTrue(text, text.contains("FAILED: " + unexpected.getAbsolutePath()));
        Assert.assertTrue(text, text.contains("PREDICATE_UNDECLARED@line{3}@args{r,0}"));
        Assert.assertTrue(text, text.contains("Failed: 1"));
    }

    @Test
    public void warningsBeforeErrorsAndOutputClause() throws Exception {
        File spec = tmp.newFile("spec.logic");
        Files.write(spec.toPath(),
            ("// @ExpectedWarnings{VARIABLE_SOLITARY @line{5}} @ExpectedErrors{}\n"
             + "// @LB0ContainsClause{Try using '_' instead}\n"
             + "q(x) -> int(x).\np(x) -> int(x).\np(x) <- q(x), q(y).\n")
                .getBytes(StandardCharsets.UTF_8));
        File log = tmp.newFile("log");
        int code = run(spec, log);
        // The log text is the assertion message, so a failure shows the driver's whole output.
        Assert.assertEquals(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8),
                            0, code);
    }
}
