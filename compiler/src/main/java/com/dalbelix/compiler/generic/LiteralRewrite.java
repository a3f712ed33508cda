/*
 * Rewrite, run bottom-up over a program by exec, that strips type suffixes from numeric literals.
 * Decimal constants lose a trailing "d", and real constants ending in "f" lose their "f". A real
 * constant without that suffix is kept as is, and under pedantic options it gets a deprecation
 * warning covering its start-to-end source range.
 */
package com.dalbelix.compiler.generic;

import beaver.Symbol;

import com.dalbelix.compiler.CompilerOptions;
import com.dalbelix.compiler.ErrorMessages;
import com.dalbelix.compiler.Problem;

import datalog.ast.ASTNode;
import datalog.ast.DecimalConstant;
import datalog.ast.Program;
import datalog.ast.RealConstant;

public enum LiteralRewrite implements Rewrite {
  INSTANCE;

  public static void exec(Program program) {
    assert program != null;

    program.bottomupRewrite(INSTANCE);
  }

  @Override
  public ASTNode apply(ASTNode node) {
    assert node != null;

    if (node instanceof DecimalConstant) {
      DecimalConstant c = (DecimalConstant) node;
      // The "d$" pattern removes only a final d, so "1.5d" becomes "1.5" and a constant with no
      // suffix is rebuilt unchanged.
      return new DecimalConstant(c.getString().replaceAll("d$", ""));
    }
    if (node instanceof RealConstant) {
      String s = ((RealConstant) node).getString();
      if (s.matches("^.*f$")) {
        // This replaceAll removes every "f" in the string, not only the last one; for "2.0f" the
        // result is "2.0".
        return new RealConstant(s.replaceAll("f", ""));
      } else {
        if (CompilerOptions.pedantic) {
          node.addProblem(node.createProblem(
              Symbol.getLine(node.getStart()),
              Symbol.getColumn(node.getStart()),
              Symbol.getLine(node.getEnd()),
              Symbol.getColumn(node.getEnd()),
              node.getFileName(),
              ErrorMessages.FLOATLIT_DEPRECATED,
              Problem.Severity.WARNING));
        }
        return node;
      }
    }
    return node;
  }
}
