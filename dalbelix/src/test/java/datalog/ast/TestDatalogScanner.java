/*
 * Checks the scanner through DatalogParser. A declaration and a rule with a line comment, a
 * namespaced negated atom, a decimal and an escaped string should parse without errors and
 * pretty-print back in normal form. A stray character should give an ILLEGAL_CHARACTER parse error
 * at its line and column.
 */
package datalog.ast;

import com.dalbelix.compiler.ErrorMessages;
import com.dalbelix.compiler.Problem;
import com.dalbelix.datastructure.Option;

import java.io.StringReader;

import org.junit.Assert;
import org.junit.Test;

public class TestDatalogScanner {

    private static CompilationUnit parse(String text) throws Exception {
        return new DatalogParser().parse(new StringReader(text), "b", Option.<String>none());
    }

    @Test
    public void parsesDeclarationAndRule() throws Exception {
        CompilationUnit cu = parse("p(x) -> int(x). // c\nq(x) <- p(x), !a:r(x), x > 1.5, s = \"a\\\"b\".\n");
        Assert.assertTrue(cu.getParseErrors().toString(), cu.getParseErrors().isEmpty());
        Assert.assertEquals("p(x) -> int(x).\nq(x)\n  <- p(x), ! (a:r(x)), x > 1.5, s = \"a\\\"b\".\n", cu.pp());
    }

    @Test
    public void illegalCharacterAtLineAndColumn() throws Exception {
        CompilationUnit cu = parse("p(x) -> int(x).\nq(x) -> int(x) # .\n");
        Problem p = cu.getParseErrors().get(0);
        Assert.assertEquals(ErrorMessages.ILLEGAL_CHARACTER, p.errorId());
        Assert.assertEquals(2, p.line());
        Assert.assertEquals(16, p.column());
    }
}
