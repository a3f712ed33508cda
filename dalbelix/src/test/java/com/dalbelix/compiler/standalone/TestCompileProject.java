/*
 * Runs Main's compileProject command and the LibTool program in child JVMs in a temporary folder,
 * checking exit codes, output text and the files produced. run builds the command from the current
 * JVM and class path, clears three environment variables so that only the given arguments say
 * where libraries are, and keeps the combined output in out. check reads out, so it must follow
 * the run it checks. file writes sources under the temporary root, creating folders as needed. The
 * tests cover recompiling only changed files, project-file errors with line and column, and
 * finding, duplicating and misspelling libraries.
 */
package com.dalbelix.compiler.standalone;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** compileProject and bloxlibraries, run as subprocesses in a temp dir (both end with System.exit). */
public class TestCompileProject {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String out;

    private int run(Class<?> main, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList(
            new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", System.getProperty("java.class.path"), main.getName()));
        cmd.addAll(Arrays.asList(args));
        File o = tmp.newFile();
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(tmp.getRoot())
            .redirectErrorStream(true).redirectOutput(o);
        // Without these variables the caller's environment cannot add library locations, so each
        // test sees only the -libPath it passes.
        pb.environment().keySet().removeAll(
            Arrays.asList("LB_LIBRARY_PATH", "LB_STANDARD_LIBRARY", "DALBELIX_HOME"));
        // Each run writes to a fresh temporary file, so out holds only this run's output.
        int code = pb.start().waitFor();
        out = new String(Files.readAllBytes(o.toPath()), StandardCharsets.UTF_8);
        return code;
    }

    private void file(String name, String text) throws Exception {
        File f = new File(tmp.getRoot(), name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * out is the message of every assertion, so a failure shows the whole output; each part must
     * appear somewhere in it, in any order.
     */
    private void check(int expectedCode, int code, String... parts) {
        Assert.assertEquals(out, expectedCode, code);
        for (String part : parts) Assert.assertTrue(out, out.contains(part));
    }

    private void compileLibrary() throws Exception {
        // The project is named pricing and lists price.logic as active; its compiled output goes
        // to lib/out, where later tests point -libPath.
        file("lib/lib.project", "pricing, projectname\nprice.logic, active\n");
        file("lib/price.logic", "price[x] = p -> string(x), int(p).\ncheap(x) <- price[x] = p, p < 10.\n");
        check(0, run(Main.class, "compileProject", "lib/lib.project", "-outDir", "lib/out"));
    }

    @Test
    public void compiledThenNothingToDoThenChangedFile() throws Exception {
        file("p.project", "p, projectname\na.logic, active\nb.logic, active\n");
        file("a.logic", "a(x) -> int(x).\n");
        file("b.logic", "b(x) <- a(x).\n");
        // A first build writes one .lbb per logic file and a summary file into the output folder.
        check(0, run(Main.class, "compileProject", "p.project", "-outDir", "out"));
        for (String f : new String[] {"a.lbb", "b.lbb", "LB_SUMMARY.lbp"})
            Assert.assertTrue(f, new File(tmp.getRoot(), "out/" + f).isFile());

        // With nothing changed, a second build with -progress reports that no recompilation is
        // needed.
        check(0, run(Main.class, "compileProject", "p.project", "-outDir", "out", "-progress"),
              "...no recompilation necessary");

        // Only b.logic changes, so a.logic is read back from its compiled block and b.logic is
        // compiled again; the progress lines name the absolute source paths.
        file("b.logic", "b(x) <- a(x), x > 1.\n");
        check(0, run(Main.class, "compileProject", "p.project", "-outDir", "out", "-progress"),
              "reading compiled bytecode block from file " + new File(tmp.getRoot(), "a.logic"),
              "compiling block from file " + new File(tmp.getRoot(), "b.logic"));
    }

    @Test
    public void projectErrorWithLine() throws Exception {
        file("p.project", "p, projectname\na.logic, activ\n");
        check(1, run(Main.class, "compileProject", "p.project"),
              "p.project) : Line 2, Column 7:", "2| a.logic, activ",
              "'activ' is not a valid qualifier", "(Error PROJECT_QUALIFIER)");
        // A line with no file name and the ensureDirExists qualifier needs a dir option, which it
        // lacks.
        file("p.project", "p, projectname\n, ensureDirExists\n");
        check(1, run(Main.class, "compileProject", "p.project"),
              "Required project option 'dir' not found.");
        // The statement in sev.logic has no closing period, so parsing hits end of file; the build
        // fails with exit 1 and no a.lbb appears in the temporary root.
        file("p.project", "p, projectname\nsev.logic, severities\na.logic, active\n");
        file("sev.logic", "lang:compiler:warning:FOO[] = true\n");
        file("a.logic", "a(x) -> int(x).\n");
        check(1, run(Main.class, "compileProject", "p.project"), "unexpected token 'EOF'");
        Assert.assertFalse(new File(tmp.getRoot(), "a.lbb").exists());
    }

    @Test
    public void libraryFound() throws Exception {
        compileLibrary();
        // The app project names pricing as a library, and item.logic uses cheap, which pricing
        // defines.
        file("app/app.project", "app, projectname\npricing, library\nitem.logic, active\n");
        file("app/item.logic", "item(x) -> string(x).\ncheap_item(x) <- item(x), cheap(x).\n");
        check(0, run(Main.class, "compileProject", "app/app.project", "-outDir", "app/out",
                     "-libPath", "lib/out"));
        // --dependencies lists pricing from lib/out, and app from ./app/out, found under the
        // working directory, with pricing as its dependency.
        check(0, run(LibTool.class, "-libPath", "lib/out", "--dependencies"),
              " Library 'pricing'\n   located in lib/out\n",
              " Library 'app'\n   located in ./app/out\n   found under .\n   dependencies: \"pricing\"");
    }

    @Test
    public void sameModuleInTwoLibraries() throws Exception {
        // Both libraries put module m in namespace x, so each defines block x:m.
        for (String lib : new String[] {"liba", "libb"}) {
            file(lib + "/" + lib + ".project", lib + ", projectname\nmods, module, namespace=x\n");
            file(lib + "/mods/m.logic", "block(`m) {\n  export(`{ p(v) -> int(v). })\n} <-- .\n");
            check(0, run(Main.class, "compileProject", lib + "/" + lib + ".project",
                         "-outDir", lib + "/out"));
        }
        file("app/app.project", "app, projectname\nliba, library\nlibb, library\n");
        check(1, run(Main.class, "compileProject", "app/app.project", "-outDir", "app/out",
                     "-libPath", "liba/out:libb/out"),
              "Line 3, Column 1:", "'x:m' already defined in library liba. (Error BLOCK_EXISTS)");
    }

    @Test
    public void libraryMisspelled() throws Exception {
        compileLibrary();
        file("app/app.project", "app, projectname\npricng, library\n");
        // A library name that is not found gets the closest known name as a suggestion.
        check(1, run(Main.class, "compileProject", "app/app.project", "-libPath", "lib/out"),
              "Line 2, Column 1:",
              "The specified library pricng cannot be found, maybe you meant pricing?");
        check(1, run(LibTool.class, "-libPath", "lib/out", "pricng"),
              " Could not find library 'pricng'\n   possible matches: pricing");
        // With -q nothing is printed, but the exit code is still 1.
        check(1, run(LibTool.class, "-libPath", "lib/out", "-q", "pricng"));
        Assert.assertEquals("", out);
        // -libPath with no value after it is a command line parse error.
        check(1, run(LibTool.class, "-libPath"), "Failed to parse command line arguments");
    }
}
