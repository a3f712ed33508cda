/*
 * Pins down the string-level behaviour of the FileUtils path helpers normalizePath, isAncestorOf
 * and getRelativePath by comparing fixed inputs with literal expected strings. Two cases check
 * that relative input raises IllegalArgumentException.
 */
package com.dalbelix.compiler;

import com.dalbelix.compiler.util.FileUtils;

import org.junit.Test;

import static org.junit.Assert.*;

public class TestPath {
    @Test
    public void testNormalize() {
        // A leading run of .. has nothing above it to cancel against, so it is kept as is.
        assertEquals("../../../foo.txt",
                       FileUtils.normalizePath("../../../foo.txt"));
        // Trace: in ../bar/.. the bar cancels, leaving ../ then ../foo.txt, hence ../../foo.txt;
        // in the next case the . segment is simply dropped.
        assertEquals("../../foo.txt",
                       FileUtils.normalizePath("../bar/../../foo.txt"));
        assertEquals("../../../foo.txt",
                       FileUtils.normalizePath(".././../../foo.txt"));
        assertEquals("../foo.txt",
                       FileUtils.normalizePath("../bar/../baz/../foo.txt"));
    }

    @Test
    public void test_isAncestorOf() {
        // A path counts as its own ancestor.
        assertTrue(FileUtils.isAncestorOf("/a", "/a"));
        assertTrue(FileUtils.isAncestorOf("/a", "/a/b/c/d"));
        // A relative ancestor argument must raise IllegalArgumentException; the flag records that
        // the catch was reached.
        boolean thrown = false;
        try {
            FileUtils.isAncestorOf("a", "/a");
        } catch (IllegalArgumentException e) {
            thrown = true;
        }
        assertTrue(thrown);
    }

    @Test
    public void testRelative() {
        // Arguments are target then base; a trailing slash on the base, as in the paired case
        // below, does not change the result.
        assertEquals("../dude.txt",
                       FileUtils.getRelativePath("/home/foo/dude.txt",
                                                   "/home/foo/bar",
                                                   true));
        assertEquals("../dude.txt",
                       FileUtils.getRelativePath("/home/foo/dude.txt",
                                                   "/home/foo/bar/",
                                                   true));
        // A target directly inside the base gets a ./ prefix when the flag is true.
        assertEquals("./dude.txt",
                       FileUtils.getRelativePath("/home/foo/bar/dude.txt",
                                                   "/home/foo/bar",
                                                   true));
        assertEquals("./dude.txt",
                       FileUtils.getRelativePath("/home/foo/bar/dude.txt",
                                                   "/home/foo/bar/",
                                                   true));
        // .. in the target is resolved before comparing: /home/foo/bar/../dude.txt is
        // /home/foo/dude.txt, one level above bar.
        assertEquals("../dude.txt",
                       FileUtils.getRelativePath("/home/foo/bar/../dude.txt",
                                                   "/home/foo/bar",
                                                   true));
        assertEquals("../dude.txt",
                       FileUtils.getRelativePath("/home/foo/bar/../dude.txt",
                                                   "/home/foo/bar/",
                                                   true));
        // When the target is the base's parent the answer is ../ with a trailing slash, whatever
        // slashes the inputs end with, as the next three cases repeat.
        assertEquals("../",
                       FileUtils.getRelativePath("/home/foo",
                                                   "/home/foo/bar",
                                                   true));
        assertEquals("../",
                       FileUtils.getRelativePath("/home/foo/",
                                                   "/home/foo/bar",
                                                   true));
        assertEquals("../",
                       FileUtils.getRelativePath("/home/foo",
                                                   "/home/foo/bar/",
                                                   true));
        assertEquals("../",
                       FileUtils.getRelativePath("/home/foo/",
                                                   "/home/foo/bar/",
                                                   true));
        assertEquals("./baz",
                       FileUtils.getRelativePath("/home/foo/bar/baz",
                                                   "/home/foo/bar",
                                                   true));
        // A trailing slash on the target is dropped from the result, giving ./baz in all four
        // slash combinations.
        assertEquals("./baz",
                       FileUtils.getRelativePath("/home/foo/bar/baz/",
                                                   "/home/foo/bar",
                                                   true));
        assertEquals("./baz",
                       FileUtils.getRelativePath("/home/foo/bar/baz",
                                                   "/home/foo/bar/",
                                                   true));
        assertEquals("./baz",
                       FileUtils.getRelativePath("/home/foo/bar/baz/",
                                                   "/home/foo/bar/",
                                                   true));
        assertEquals("./baz/dude.txt",
                       FileUtils.getRelativePath("/home/foo/bar/baz/dude.txt",
                                                   "/home/foo/bar",
                                                   true));
        assertEquals("./baz/dude.txt",
                       FileUtils.getRelativePath("/home/foo/bar/baz/dude.txt",
                                                   "/home/foo/bar/",
                                                   true));
        // The doubled slash in the target is collapsed, so the result matches the single-slash
        // case.
        assertEquals("./baz/dude.txt",
                       FileUtils.getRelativePath("/home/foo/bar//baz/dude.txt",
                                                   "/home/foo/bar",
                                                   true));
        assertEquals("./home/foo/bar/dude.txt",
                       FileUtils.getRelativePath("/home/foo/bar/dude.txt","/", true));
        // With the flag false, the same target seen from the root loses its ./ prefix.
        assertEquals("home/foo/bar/dude.txt",
                       FileUtils.getRelativePath("/home/foo/bar/dude.txt","/", false));
        // Sibling trees: from /a, /b/b.txt needs one step up and then a step down into b.
        assertEquals("../b/b.txt",
                       FileUtils.getRelativePath("/b/b.txt","/a", true));

        assertEquals("../b/c",
                       FileUtils.getRelativePath("/b/c/","/a", true));

        // Identical paths give . rather than an empty string, with the flag true here and false in
        // the case below.
        assertEquals(".",
                       FileUtils.getRelativePath("/","/", true));

        // The root seen from /a is one step up, written ../.
        assertEquals("../",
                       FileUtils.getRelativePath("/","/a", true));

        assertEquals("./c.txt",
                       FileUtils.getRelativePath("/c.txt","/", true));


        assertEquals(".",
                       FileUtils.getRelativePath("/a","/a", false));


        // Relative paths on both sides must make getRelativePath throw IllegalArgumentException,
        // so the enclosing assertEquals is never reached and only the flag is checked.
        boolean caughtException = false;
        try{
          assertEquals("",
                         FileUtils.getRelativePath("x","y", false));
        } catch (IllegalArgumentException e) {
          caughtException = true;
        };
        assertTrue(caughtException);
    }
}
