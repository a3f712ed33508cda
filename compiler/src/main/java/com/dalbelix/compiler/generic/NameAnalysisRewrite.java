/*
 * Resolves raw parsed names into predicate or variable names and normalizes numeric type names
 * along the way. A parse name becomes a predicate name when backquoted or in predicate position,
 * an anonymous variable when it is "_", and a plain variable otherwise. Staged parse names always
 * become staged predicate names. An Application whose head names uint, int or float collapses to a
 * bare predicate name and reports a deprecation problem. Path rewriting has two overloads: one
 * computes the normalized path and a width flag, and the other reports a problem when that flag is
 * set.
 */
package com.dalbelix.compiler.generic;

import com.dalbelix.common.Tuple2;
import com.dalbelix.compiler.ErrorMessages;
import com.dalbelix.datastructure.Option;

import datalog.ast.ASTNode;
import datalog.ast.AnonymousVarName;
import datalog.ast.Application;
import datalog.ast.Name;
import datalog.ast.ParseName;
import datalog.ast.PredicateName;
import datalog.ast.StagedParseName;
import datalog.ast.StagedPredicateName;
import datalog.ast.VarName;

public enum NameAnalysisRewrite implements Rewrite {

  INSTANCE;

  /**
   * Normalizes numeric type names in a path and reports whether an explicit
   * numeric width was present.
   */
  private static Tuple2<String,Boolean> rewriteNumericPath(String s) {
    assert s != null;
    assert !s.equals("");
    String[] parts = s.split(":");

    // Only multi-segment paths whose first segment is a primitive type name enter here, and every
    // segment except the last is normalized. For example, "uint32:foo" becomes "int:foo" with the
    // width flag true, while "int:foo" stays the same with the flag false.
    if (parts.length > 1 && parts[0].matches("^((uint|int)(|8|16|32|64)|float(|32|64)|decimal|string)$")) {
      StringBuffer acc = new StringBuffer();
      boolean hasNumericWidth = false;
      for (int i = 0; i < parts.length - 1; ++i) {
        hasNumericWidth |=
            parts[i].matches("^((uint|int)(8|16|32|64)|float(32|64))$");
        String segment = parts[i].replaceAll("^(u|)int(|8|16|32|64)$", "int").replaceAll("^float(|32|64)$", "float");
        acc.append(segment).append(":");
      }
      acc.append(parts[parts.length - 1]);
      return new Tuple2(acc.toString(), hasNumericWidth);
    } else if (parts.length == 3 && parts[0].equals("blox") && parts[1].equals("lang")) {
      boolean hasNumericWidth = parts[2].matches("^to(Int|Float)64$");
      return new Tuple2(s.
          replaceAll("toInt64$", "toInt").
          replaceAll("toFloat64$", "toFloat"),
          hasNumericWidth);
    } else {
      return new Tuple2(s, false);
    }
  }

  private static String rewriteNumericPath(String s, ASTNode node) {
    assert s != null;
    assert !s.equals("");
    assert node != null;
    Tuple2<String,Boolean> nameError = rewriteNumericPath(s);
    // The deprecation is reported on the given node, but the normalized name is returned either
    // way.
    if (nameError.get2()) {
      node.problem(ErrorMessages.NUMERIC_PRIMITIVE_PRECISION_DEPRECATED);
    }
    return nameError.get1();
  }

  private Option<String> rewriteNumericType(Application app) {
    assert app != null;
    if (!(app.getExpr() instanceof Name)) {
      return Option.none();
    }

    String base = ((Name) app.getExpr()).getName();
    if (base.equals("uint") || base.equals("int")) {
      return Option.some("int");
    } else if (base.equals("float")) {
      return Option.some("float");
    } else {
      return Option.none();
    }
  }

  @Override
  public ASTNode apply(ASTNode node) {
    if (node instanceof Application) {
      Application app = (Application) node;
      Option<String> optPrimitiveName = rewriteNumericType(app);
      if (optPrimitiveName.isSome()) {
        app.problem(ErrorMessages.NUMERIC_TYPE_PRECISION_DEPRECATED);
        return new PredicateName(optPrimitiveName.unwrap());
      } else {
        return app;
      }
    } else if (node instanceof StagedParseName) {
      StagedParseName spn = (StagedParseName) node;
      String name = spn.getName();
      // A leading backquote is dropped before normalization; the location of the staged parse name
      // is copied to the result.
      if (name.startsWith("`")) {
        name = name.substring(1);
      }
      StagedPredicateName result = new StagedPredicateName(
          rewriteNumericPath(name, node), spn.getStageSuffix());
      result.setLocation(spn);
      return result;
    } else if (node instanceof ParseName) {
      ParseName pn = (ParseName) node;
      String name = pn.getName();
      Name resolved;
      if (name.startsWith("`")) {
        resolved = new PredicateName(rewriteNumericPath(name.substring(1), node));
      } else if (pn.inPredicatePosition()) {
        resolved = new PredicateName(rewriteNumericPath(name, node));
      } else if (name.equals("_")) {
        resolved = new AnonymousVarName(pn.freshName());
      } else {
        resolved = new VarName(name);
      }
      // Location and level are copied from the parse name so the resolved name takes its place in
      // the tree.
      resolved.setLocation(pn);
      resolved.setLevel(pn.getLevel());
      return resolved;
    } else {
      return node;
    }
  }
}
