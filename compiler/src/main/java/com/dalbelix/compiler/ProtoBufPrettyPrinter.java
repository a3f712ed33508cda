package com.dalbelix.compiler;

import com.google.common.base.Strings;
import com.dalbelix.common.protocol.CommonProto;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;

/**
 * A class to convert protocol buffers for compiler input and output data
 * into readable LogiQL-like source code.
 */
public class ProtoBufPrettyPrinter {
  /**
   * Prefix written before atoms, empty conjunctions and variable declarations. printRule and
   * printCases2 save and restore it around nested output. printClauseBody overwrites it with three
   * spaces and then sets it back to "".
   */
  private String _indent = "";
  /**
   * Receives all output; nothing clears it, so each print call appends after earlier ones.
   */
  private final StringBuilder _result = new StringBuilder();

  /**
   * Returns the text printed so far without resetting the buffer, so later calls extend the same
   * text.
   */
  public String result() {
    return _result.toString();
  }

  // ------------------------------------------------
  // - module
  // ------------------------------------------------

  public void printCompileResult(ProtoBuf.CompileResult r) {
    printLine("*************** Compilation Outcome: ***************");
    // The exception and output sections are independent; a result that has both prints both, with
    // the exception first.
    if (r.hasException()) {
      printLine();
      printLine("=============== Internal Exception ===============");
      printExceptionContainer(r.getException());
    } 
    if (r.getOutputsCount() > 0) {
      printLine();
      printLine("=============== Output ===============");
      for (ProtoBuf.CompilationUnitContainer cuc : r.getOutputsList()) {
        printCompilationUnitContainer(cuc);
      }
    }
  }

  /**
   * Either part may be absent, and a container with neither prints nothing.
   */
  public void printCompilationUnitContainer(ProtoBuf.CompilationUnitContainer cuc) {
    if (cuc.hasCompUnit()) {
      printLine();
      printCompilationUnit(cuc.getCompUnit());
    }
    if (cuc.hasProblems()) {
      printLine();
      printCompilationProblems(cuc.getProblems());
    }
  }

  /**
   * Warnings are always printed before errors, and each problem is surrounded by blank lines.
   */
  public void printCompilationProblems(CommonProto.CompilationProblems problems) {
    if (problems.getWarningCount() > 0) {
      printLine();
      printLine("=============== Warnings ===============");
      for (CommonProto.Problem p : problems.getWarningList()) {
        printLine();
        printProblem(p);
        printLine();
      }
    }
    if (problems.getErrorCount() > 0) {
      printLine();
      printLine("=============== Errors ===============");
      for (CommonProto.Problem p : problems.getErrorList()) {
        printLine();
        printProblem(p);
        printLine();
      }
    }
  }

  /**
   * The header reads "// name (sort)"; lowerCaseName turns an enum value such as A_B into "a b".
   */
  public void printCompilationUnit(ProtoBuf.CompilationUnit cu) {
    startCommentLine(cu.getName(), " (", lowerCaseName(cu.getSort()));
    printLine(")");
    if (cu.getPredicateCount() > 0) {
      printLine();
      printCommentLine("Declared predicates:");
      for (ProtoBuf.PredicateDeclaration pred : cu.getPredicateList()) {
        printPredicateDeclaration(pred);
      }
    }
    if (cu.getClauseCount() > 0) {
      printLine();
      printCommentLine("Clauses:");
      for (ProtoBuf.Clause c : cu.getClauseList()) {
        printClause(c);
      }
    }
    if (cu.getViewCount() > 0) {
      printLine();
      printCommentLine("Views:");
      for (ProtoBuf.View c : cu.getViewList()) {
        printView(c);
      }
    }
  }

  public void printPredicateDeclaration(ProtoBuf.PredicateDeclaration decl) {
    startCommentLine(titleCaseName(decl.getKind()), " ", decl.getName());

    // Function types:
    //
    // - print parameters
    // - unless value arity is 0, print ";"
    //
    // Predicate types:
    //
    // - if value arity is 0, print "("
    // - print parameters
    // - if value arity is 0, print ")"
    //
    // - otherwise also print ";" after key arity parameters
    //
    // cases:
    //
    // - value arity is 0
    //   - along with key arity, print as if predicate type (with "(" ")")
    // - key arity + 1 = number of arguments
    //   - just print as function (without ";")
    // - otherwise
    //   - let the user guess what it is (print ";")

    boolean consistentArgs =
      decl.hasKeyArity() && decl.hasValueArity() &&
      decl.getKeyArity() + decl.getValueArity() ==
      decl.getArgumentTypeCount();

    // A signature is printed on the header line only when key arity and value arity are both set
    // and add up to the argument count, e.g. key 2, value 1 and 3 types. Otherwise the raw types
    // and arities are listed as comment lines further down.
    if (consistentArgs) {
      // Exactly one value argument gives the functional form, e.g. key arity 2 with 3 types prints
      // "[T1, T2]=T3", and key arity 0 with 1 type prints "[]=T1".
      if (decl.getKeyArity() + 1 == decl.getArgumentTypeCount()) {
        print("[");
        for (int i = 0; i < decl.getKeyArity(); i++) {
          if (i > 0) {
            print(", ");
          }
          printType(decl.getArgumentType(i));
        }
        print("]=");
        printType(decl.getArgumentType(decl.getArgumentTypeCount() - 1));
      } else {
        // Value arity 0 or above 1 gives the relational form: key 1 and value 2 prints "(A; B,
        // C)", key 2 and value 0 prints "(A, B)", and key 0 and value 2 prints "(; A, B)".
        print("(");
        for (int i = 0; i < decl.getArgumentTypeCount(); i++) {
          if (i == decl.getKeyArity() && consistentArgs) {
            print("; ");
          } else if (i > 0) {
            print(", ");
          }

          printType(decl.getArgumentType(i));
        }
        print(")");
      }
    }

    // Closes the "//" line that startCommentLine opened, adding ownership and one-to-one flags.
    print(" (");
    if (decl.getOneToOne()) {
      print("one-to-one, ");
    }
    print(decl.getOwn() ? "owned" : "not owned");
    printLine(")");

    // Raw argument types and arities are shown only when no signature could be printed above.
    if (!consistentArgs) {
      if (decl.getArgumentTypeCount() > 0) {
        startCommentLine("  Argument types: ");
        boolean first = true;
        for (CommonProto.Type t : decl.getArgumentTypeList()) {
          if (!first) {
            print(", ");
          }
          first = false;
          printType(t);
        }
        printLine();
      }

      if (decl.hasKeyArity()) {
        printCommentLine("  Key arity: ", decl.getKeyArity());
      }

      if (decl.hasValueArity()) {
        printCommentLine("  Value arity: ", decl.getValueArity());
      }
    }

    // Each optional attribute is printed only when it is set, one comment line each, in this fixed
    // order.
    if (decl.hasLocalName()) {
      printCommentLine("  Local name: " + decl.getLocalName());
    }

    if (decl.hasPulse()) {
      printCommentLine("  Pulse: " + decl.getPulse());
    }

    if (decl.hasSuper()) {
      printCommentLine("  Super: ", decl.getSuper());
    }

    if (decl.hasRefmode()) {
      printCommentLine("  Refmode: ", decl.getRefmode());
    }

    if (decl.hasOrdered()) {
      printCommentLine("  Ordered: ", decl.getOrdered());
    }
    
    if (decl.hasConstructor()) {
      printCommentLine("  Constructor: ", decl.getConstructor());
    }
    
    if (decl.hasAutoNumbered()) {
      printCommentLine("  Auto-Numbered: ", decl.getAutoNumbered());
    }

    if (decl.hasSealed()) {
      printCommentLine("  Sealed: ", decl.getSealed());
    }

    if (decl.hasDerivationType()) {
      printCommentLine("  Derivation type: ", lowerCaseName(decl.getDerivationType()));
    }

    // The default value goes through printConstant, so it uses the same literal syntax as
    // constants inside rules.
    if (decl.hasDefaultValue()) {
      startCommentLine("  Default value: ");
      printConstant(decl.getDefaultValue());
      printLine();
    }

    if (decl.hasFilePath()) {
      printCommentLine("  File path: ", decl.getFilePath());
    }
    if (decl.hasDelimiter()) {
      printCommentLine("  Delimiter: ", decl.getDelimiter());
    }
    if (decl.hasHasColumnNames()) {
      printCommentLine("  Has column names: ", decl.getHasColumnNames());
    }
    if (decl.hasDelimColumnNames()) {
      printCommentLine("  Delim column names: ", decl.getDelimColumnNames());
    }
    if (decl.hasLevel()) {
      printCommentLine("  Level: ", decl.getLevel());
    }
  }

  public void printClause(ProtoBuf.Clause c) {
    // Clause kinds other than these three print nothing.
    switch(c.getKind()) {
    case RULE: printRule(c.getRule());
      break;
    case P2P: printP2PMapping(c.getP2P());
      break;
    case CONSTRAINT: printConstraint(c.getConstraint());
      break;
    }
  }

  public void printView(ProtoBuf.View v) {
    // A view prints a blank line, then its predicate name as a comment, then each of its rules in
    // order.
    printLine("");
    printCommentLine("  Predicate: " + v.getPredicateName());
    for (ProtoBuf.Rule r : v.getRuleList()) {
      printRule(r);
    }
  }

  // ------------------------------------------------
  // - rules and constraints
  // ------------------------------------------------

  public void printRule(ProtoBuf.Rule r) {
    // Rule-level variable declarations go into an inline comment ahead of the head; the head and
    // the arrow then take one line, and the body starts on the next.
    if (r.getVarCount() > 0) {
      printVariableDeclarations(r.getVarList());
      print("  ");
    }
    printLine();
    printClauseHead(r.getHead());
    print("  <-  ");
    printLine();
    // The saved indent is restored at the end. printClauseBody sets its own three-space indent and
    // clears it afterwards, so this restore is what brings back the caller's value.
    String oldIndent = _indent;
    _indent = _indent + "   ";
    printClauseBody(r.getBody());
    print(".");
    // The position becomes a trailing "//" comment without a source quote (quote is false), so it
    // ends in ": ".
    if (r.hasPosition()) {
      print("  ");
      startCommentLine();
      printPosition(r.getPosition(), false);
    }
    // Two newlines leave a blank line between consecutive rules.
    printLine();
    printLine();
    _indent = oldIndent;
  }

  public void printConstraint(ProtoBuf.Constraint c) {
    // A constraint is printed as a rule whose head is the literal false, so the whole body reads
    // as forbidden.
    print("false  <-  ");
    printClauseBody(c.getBody());
    print(".");
    if (c.hasPosition()) {
      print("  ");
      startCommentLine();
      printPosition(c.getPosition(), false);
    }
    printLine();
  }

  public void printP2PMapping(ProtoBuf.P2PMapping m) {
    // The head is followed by library<<argument>> and then the body, all starting on the head's
    // line.
    if (m.getVarCount() > 0) {
      printVariableDeclarations(m.getVarList());
      print("  ");
    }
    printClauseHead(m.getHead());
    print("  <-  ", m.getLibrary(), "<<", m.getArgument(), ">> ");
    printClauseBody(m.getBody());
    print(".");
    if (m.hasPosition()) {
      print("  ");
      startCommentLine();
      printPosition(m.getPosition(), false);
    }
    printLine();
  }

  public void printClauseHead(ProtoBuf.ClauseHead h) {
    // Parentheses wrap the head only when it declares its own variables, which keeps the inline
    // declaration comment inside them.
    boolean parens = h.getVarCount() > 0;

    if (parens) {
      print("(");
    }

    if (h.getVarCount() > 0) {
      printVariableDeclarations(h.getVarList());
      print("  ");
    }

    boolean first = true;
    // Head atoms are joined by ", ", and each atom writes the current _indent before itself.
    for (ProtoBuf.HeadAtom ha : h.getHeadAtomList()) {
      if (!first) {
        print(", ");
      }
      first = false;
      printAtom(ha.getAtom());
    }
    
    if (parens) {
      print(")");
    }
  }

  public void printClauseBody(ProtoBuf.ClauseBody b) {
    // Body variable declarations take their own line at the caller's indent, before the formula.
    if (b.getVarCount() > 0) {
      print(_indent);
      printVariableDeclarations(b.getVarList());
      printLine();
    }
    
    // A fixed three-space indent is used for the formula and then set to "" rather than restored,
    // so callers that need their indent back must save it themselves.
    _indent = "   ";
    printFormula(b.getFormula());
    _indent = "";
  }

  public void printFormula(ProtoBuf.Formula f) {
    // Unlike printClause and printTerm, which skip unknown kinds, an unknown formula kind raises
    // InternalCompilerException.
    switch (f.getKind()) {
    case ATOM: printAtom(f.getAtom());
      break;
    case NEGATION: printNegation(f.getNegation());
      break;
    case CONJUNCTION: printConjunction(f.getConjunction());
      break;
    case DISJUNCTION: printDisjunction(f.getDisjunction());
      break;
    case CASES2: printCases2(f.getCases2());
      break;
    default:
      throw new InternalCompilerException(
              "unexpected protobuf formula in printFormula: " + f.getKind());
    }
  }

  // ------------------------------------------------
  // - formula
  // ------------------------------------------------

  public void printStage(ProtoBuf.Stage stage) {
    // Writes a stage suffix such as "@previous"; a non-builtin stage prints its name as is, and an
    // unrecognised builtin prints only "@".
    print("@");
    if (stage.hasBuiltin()) {
      switch (stage.getBuiltin()) {
      case FINAL:
        print("final");
        break;
      case INITIAL:
        print("initial");
        break;
      case PREVIOUS:
        print("previous");
        break;
      }
    } else {
      print(stage.getNamed());
    }
  }
  
  public void printAtom(ProtoBuf.Atom a) {
    // A diff atom prints the predicate name twice with optional stages around a backslash, e.g.
    // "(p@initial\p@final)", and takes no delta prefix.
    print(_indent);
    if (a.hasDiff()) {
      ProtoBuf.DiffPred diffPred = a.getDiff();
      
      print("(");
      print(a.getPredicateName());
      if (diffPred.hasLeft()) {
        printStage(diffPred.getLeft());
      }
      
      print("\\");
      
      print(a.getPredicateName());
      if (diffPred.hasRight()) {
        printStage(diffPred.getRight());
      }
      print(")");
    } else {
      if (a.hasDelta()) {
        // Delta prefixes are "+" for insert, "-" for delete and "^" for upsert.
        switch (a.getDelta()) {
        case DELTA_INSERT:
          print("+");
          break;
        case DELTA_DELETE:
          print("-");
          break;
        case DELTA_UPSERT:
          print("^");
          break;
        }
      }
      print(a.getPredicateName());
      if (a.hasStage()) {
        printStage(a.getStage());
      }
    }
    
    // Exactly one value argument gives the functional form "p[k1,k2]=v"; arguments are separated
    // by "," without a space.
    if (a.getValueArgumentList().size() == 1) {
      print("[");
      
      String prefix = "";
      for (ProtoBuf.Term t : a.getKeyArgumentList()) {
        print(prefix);
        prefix = ",";
        printTerm(t);
      }
      print("]=");
      printTerm(a.getValueArgumentList().iterator().next());
    } else {
      print("(");
      
      String prefix = "";
      for (ProtoBuf.Term t : a.getKeyArgumentList()) {
        print(prefix);
        prefix = ",";
        printTerm(t);
      }

      // Otherwise the relational form "p(k1,k2;v1,v2)" is used, with ":" in place of ";" when
      // one-to-one. With no value arguments no separator is printed, and with no key arguments the
      // list starts with the separator, e.g. "p(;v)".
      prefix = ";";
      if (a.hasOneToOne() && a.getOneToOne()) {
        print(":");
        prefix = "";
      }

      for (ProtoBuf.Term t : a.getValueArgumentList()) {
        print(prefix);
        prefix = ",";
        printTerm(t);
      }
      print(")");
    }
  }

  public void printNegation(ProtoBuf.Negation n) {
    // Parentheses are needed when the negation declares variables or wraps a non-atom, e.g.
    // "!p(x)" but "!(a, b)".
    boolean parens =
      n.getVarCount() > 0 ||
      !n.getFormula().getKind().equals(ProtoBuf.Formula.Kind.ATOM);
    
    print("!");
    if (parens) {
      print("(");
    }

    if (n.getVarCount() > 0) {
      printVariableDeclarations(n.getVarList());
      print("  ");
    }

    printFormula(n.getFormula());

    if (parens) {
      print(")");
    }
  }

  public void printConjunction(ProtoBuf.Conjunction c) {
    // An empty conjunction prints "true". Otherwise the conjuncts are joined by "," plus a
    // newline, so each starts on its own line with the indent its atom writes.
    if (c.getFormulaCount() == 0) {
      print(_indent);
      print("true");
    } else {
      boolean first = true;
      for (ProtoBuf.Formula f : c.getFormulaList()) {
        if (!first) {
          print(", ");
          printLine();
        }
        first = false;

        // Atoms, negations and cases are printed bare inside a conjunction, while nested
        // conjunctions and disjunctions are wrapped in parentheses.
        boolean parens = (!f.getKind().equals(ProtoBuf.Formula.Kind.ATOM) &&
                          !f.getKind().equals(ProtoBuf.Formula.Kind.NEGATION) &&
                          !f.getKind().equals(ProtoBuf.Formula.Kind.CASES2));

        if (parens) {
          print("(");
        }

        printFormula(f);
        
        if (parens) {
          print(")");
        }
      }
    }
  }

  public void printDisjunction(ProtoBuf.Disjunction d) {
    // An empty disjunction prints "false". Disjuncts are joined by " | ", and only disjunctions
    // and cases nested inside one get parentheses.
    if (d.getFormulaCount() == 0) {
      print("false");
    } else {
      boolean first = true;
      for (ProtoBuf.Formula f : d.getFormulaList()) {
        if (!first) {
          print(" | ");
        }
        first = false;

        boolean parens = (!f.getKind().equals(ProtoBuf.Formula.Kind.ATOM) &&
                          !f.getKind().equals(ProtoBuf.Formula.Kind.NEGATION) &&
                          !f.getKind().equals(ProtoBuf.Formula.Kind.CONJUNCTION));

        if (parens) {
          print("(");
        }

        printFormula(f);
        
        if (parens) {
          print(")");
        }
      }
    }
  }

  private void printVariableList(List<ProtoBuf.Variable> vars) {    
    // Prints the names separated by ", "; an empty list prints nothing.
    int count = vars.size();
    for (int i = 0; i < count; i++) {
      printVariable(vars.get(i));
      if (count > 1 && i < count - 1) {
        print(", ");
      }
    }
  }

  public void printCases2(ProtoBuf.Cases2 c) {
    // Branches are printed at the widened indent, and the old indent is used for the "cases"
    // header and the "else" lines. The indent is restored at the end.
    String oldIndent = _indent;
    _indent = _indent + "   ";
    
    print(oldIndent);
    print("cases (");
    printVariableList(c.getCaseVariablesList());
    print(" => ");
    printVariableList(c.getResultVariablesList());
    print(") ( ");
    printLine();

    int count = c.getBranchesCount();
    // The closing ")" is written only by the last loop iteration, so at least one branch is
    // expected; the check runs only when assertions are enabled.
    assert count > 0;

    for (int i = 0; i < count; i++) {
      ProtoBuf.CaseBranch b = c.getBranches(i);
      // Branch-local variable declarations take their own line ahead of the guard.
      if (b.getVarCount() > 0) {
        print(_indent);
        printVariableDeclarations(b.getVarList());
        printLine();
      }

      printFormula(b.getGuard());
      print(" =>");
      printLine();
      printFormula(b.getConsequence());
      printLine();

      print(oldIndent);
      // Branches are separated by " else " lines at the outer indent, and the final branch closes
      // the block with ")".
      if (i < count - 1) {
        print(" else ");
        printLine();
      } else {
        print(")");
      }
    }

    _indent = oldIndent;
  }

  // ------------------------------------------------
  // - terms
  // ------------------------------------------------

  public void printTerm(ProtoBuf.Term t) {
    // Term kinds other than constant and variable print nothing.
    switch (t.getKind()) {
    case CONSTANT: printConstant(t.getConstant());
      break;
    case VARIABLE: printVariable(t.getVariable());
      break;
    }
  }

  public void printConstant(CommonProto.ConstantOrBuilder c) {
    // An unmatched kind prints nothing; the assert only fires when assertions are enabled.
    switch (c.getKind()) {
    case BOOL: printBoolConstant(c.getBoolConstant());
      break;
    case INT: printIntConstant(c.getIntConstant());
      break;
    case UINT: printUIntConstant(c.getUintConstant());
      break;
    case FLOAT: printFloatConstant(c.getFloatConstant());
      break;
    case DECIMAL: printDecimalConstant(c.getDecimalConstant());
      break;
    case STRING: printStringConstant(c.getStringConstant());
      break;
    case DATETIME: printDateTimeConstant(c.getDateTimeConstant());
      break;
    default:
      assert (false);
      break;
    }
  }

  public void printBoolConstant(CommonProto.BoolConstantOrBuilder c) {
    print(c.getValue());
  }

  public void printIntConstant(CommonProto.IntConstantOrBuilder c) {
    print(c.getValue());
  }

  /**
   * The unsigned value is held in a signed long, so a negative value has its top bit set and gets
   * 2^64 added, e.g. -1 prints 18446744073709551615.
   */
  public void printUIntConstant(CommonProto.UnsignedIntConstantOrBuilder c) {
    assert c != null;
    BigInteger bi = BigInteger.valueOf(c.getValue());
    if (bi.signum() < 0) {
      bi = bi.add(BigInteger.ONE.shiftLeft(64));
    }
    print(bi.toString());
  }

  public void printFloatConstant(CommonProto.FloatConstantOrBuilder c) {
    print(c.getValue());
  }

  public void printDecimalConstant(CommonProto.DecimalConstantOrBuilder c) {
    print(c.getValue());
  }

  public void printStringConstant(CommonProto.StringConstantOrBuilder c) {
    // The value is wrapped in double quotes exactly as stored.
    print("\"" + c.getValue() + "\"");
  }

  public void printDateTimeConstant(CommonProto.DateTimeConstantOrBuilder c) {
    // Datetime literals are wrapped in "#" delimiters.
    print("#", c.getValue(), "#");
  }

  public void printVariable(ProtoBuf.Variable v) {
    print(v.getName());
  }

  public void printVariableDeclaration(ProtoBuf.VariableDeclaration decl) {
    // Printed as "name::type".
    print(decl.getName(), "::");
    printType(decl.getType());
  }

  private void printVariableDeclarations(Iterable<? extends ProtoBuf.VariableDeclaration> decls) {
    startInlineComment();

    boolean first = true;
    for (ProtoBuf.VariableDeclaration decl : decls) {
      if (!first) {
        print(",");
      }
      first = false;

      printVariableDeclaration(decl);
    }

    endInlineComment();
  }

  // ------------------------------------------------
  // - types
  // ------------------------------------------------

  public void printType(CommonProto.TypeOrBuilder t) {
    // Type kinds other than primitive and unary predicate print nothing.
    switch (t.getKind()) {
    case PRIMITIVE: printPrimitiveType(t.getPrimitive());
      break;
    case UNARY: printUnaryPredicateType(t.getUnary());
      break;
    }
  }

  public void printPrimitiveType(CommonProto.PrimitiveTypeOrBuilder t) {
    assert t != null;

    // The primitive kind is printed lowercased, with capacity in brackets when set, e.g. capacity
    // 8 prints "kind[8]".
    print(lowerCaseName(t.getKind()));

    if (t.hasCapacity()) {
      print("[", t.getCapacity(), "]");
    }
  }

  public void printUnaryPredicateType(CommonProto.UnaryPredicateTypeOrBuilder t) {
    assert t != null;
    // A unary predicate type prints just its predicate name.
    print(t.getName());
  }

  // ------------------------------------------------
  // - problems
  // ------------------------------------------------

  private void tryUnderline(long start, long length) {
    // Values beyond int range skip the underline quietly instead of overflowing the cast.
    if (start > Integer.MAX_VALUE || length > Integer.MAX_VALUE) {
      return;
    } else {
      underline((int)start, (int) length);
    }
  }

  private void underline(int start, int length) {
    // Writes a line of start spaces followed by length carets, e.g. start 5 and length 3 gives "
    // ^^^".
    assert start >= 0;
    assert length >= 0;
    printLine(Strings.repeat(" ", start)
            + Strings.repeat("^", length));
  }

  public void printPosition(CommonProto.PositionOrBuilder p, boolean quote) {
    assert p != null;

    // Lines and columns are 1-based; the header prints ranges only when the end is greater than
    // the start.
    long startLine   = p.getStartLine();
    long endLine     = p.getEndLine();
    long startColumn = p.getStartColumn();
    long endColumn   = p.getEndColumn();

    if (p.hasFileName()) {
      print("File ", p.getFileName(), " (");
      print("Block ",  p.getBlockName(), ") : ");
    } else {
      print("Block ",  p.getBlockName(), ": ");
    }

    // When endLine is not after startLine (including an endLine of 0), only "Line start" is
    // printed.
    if (startLine < endLine) {
      print("Lines ", startLine, "-", endLine, ", ");
    } else {
      print("Line ", startLine, ", ");
    }

    if (startColumn < endColumn) {
      print("Columns ", startColumn, "-", endColumn);
    } else {
      print("Column ", startColumn);
    }

    // quote columns for files only
    if (!quote || !p.hasFileName() || startColumn == 0) {
      // Every early exit ends with ": " so the caller's message follows on the same line.
      print(": ");
      return;
    }

    print(":\n\n");

    BufferedReader br = null;
    try {
      br = new BufferedReader(new FileReader(new File(p.getFileName())));

      int digits;

      // An endLine of 0 is treated as a single-line span.
      if (endLine == 0) {
        endLine = startLine;
      }

      digits = Long.toString(endLine).length();

      for (int line = 1; line <= endLine; ++line) {
        String lineText = br.readLine();
        if (lineText == null) {
          break;
        }
        if (line >= startLine) {
          StringBuilder sb = new StringBuilder();
          Formatter formatter = new Formatter(sb);

          formatter.format("%" + digits + "d| ", line);
          String prefix = sb.toString();

          printLine(prefix + lineText);

          // Columns are inclusive. Example: start and end on the same line, columns 5 to 8, prefix
          // "12| " of length 4 gives start 4+5-1=8 and length 4.
          if (startColumn < endColumn) {
            long start;
            long length;

            if (line == startLine && line == endLine) {
              start = prefix.length() + startColumn - 1;
              length = endColumn - startColumn + 1;
            } else if (line == startLine) {
              start = prefix.length() + startColumn - 1;
              length = lineText.length() - startColumn + 1;
            } else if (line == endLine) {
              start = prefix.length();
              length = endColumn;
            } else {
              start = prefix.length();
              length = lineText.length();
            }

            tryUnderline(start, length);
          } else {
            // A single-column or empty range gets one caret under startColumn.
            tryUnderline(prefix.length() + startColumn - 1, 1);
          }
        }
      }
      // The quoted block is followed by an extra newline, and the caller's message then starts on
      // a fresh line.
      print("\n");
    } catch (FileNotFoundException e) {
      // A missing or unreadable file ends the header with ": " as in the unquoted case; any lines
      // already quoted remain in the output.
      print(": ");
      return;
    } catch (IOException e) {
      print(": ");
      return;
    } finally {
      // The reader is closed on every path, and a failure while closing is ignored.
      if (br != null) {
        try {
          br.close();
        } catch (IOException e) {
          // ignored
        }
      }
    }
  }

  public void printProblem(CommonProto.ProblemOrBuilder p) {
    assert p != null;

    // Prints the quoted position, then the message, then "(Error CODE)" or "(Warning CODE)"; any
    // other severity leaves only the optional code in the parentheses.
    printPosition(p.getPosition(), true);
    print(p.getMsg());
    print(" (");

    switch (p.getSeverityCode()) {
    case SEV_ERROR: print("Error");
      break;

    case SEV_WARNING: print("Warning");
      break;
    }

    if (p.hasCode()) {
      print(" ", p.getCode());
    }

    print(")");
  }

  public void printExceptionContainer(ProtoBuf.ExceptionContainer e) {
    // Exception kinds other than these two print nothing.
    switch (e.getKind()) {
    case UNSPECIFIC: printUnspecificException(e.getUnspecific());
      break;
    case TRANSACTION: printTransactionException(e.getTransaction());
      break;
    }
  }

  public void printUnspecificException(ProtoBuf.UnspecificException e) {
    print(e.getMsg());
  }

  public void printTransactionException(ProtoBuf.TransactionException e) {
    print(e.getMsg());
    // Appends whether the transaction was aborted automatically, e.g. "msg (Did auto-abort)".
    print(" (", (e.getAutoAborted() ? "Did" : "Did not")," auto-abort)");
  }

  // ------------------------------------------------
  // - Utility Stuff
  // ------------------------------------------------

  private void print(Object... strings) {
    // StringBuilder.append(Object) uses String.valueOf, so a null argument prints "null" and
    // numbers print in decimal.
    for (Object s : strings) {
      _result.append(s);
    }
  }

  private void printLine(Object... strings) {
    // With no arguments this writes only a newline, which is how blank lines are made.
    print(strings);
    _result.append('\n');
  }

  private void printCommentLine(Object... strings) {
    // Writes a complete "//" line. startCommentLine below leaves the line open so that later print
    // calls can extend it.
    _result.append("// ");
    printLine(strings);
  }

  private void startCommentLine(Object... strings) {
    _result.append("// ");
    print(strings);
  }

  private void startInlineComment(Object... strings) {
    _result.append("/* ");
    print(strings);
  }

  private void endInlineComment(Object... strings) {
    print(strings);
    _result.append(" */");
  }

  private static String lowerCaseName(Enum<?> e) {
    assert e != null;
    // Example: an enum value A_B becomes "a b".
    return e.toString().replace("_", " ").toLowerCase(Locale.US);
  }

  private static String titleCaseName(Enum<?> e) {
    assert e != null;
    // Each underscore-separated word keeps its first character and lowercases the rest, e.g.
    // FOO_BAR becomes "Foo Bar". An empty word from a double underscore adds only a space.
    String[] words = e.toString().split("_");
    StringBuilder result = new StringBuilder();
    boolean first = true;

    for (String word : words) {
      if (!first) {
        result.append(' ');
      }
      first = false;

      if (word.length() > 0) {
        result.append(word.charAt(0));
        result.append(word.substring(1).toLowerCase(Locale.US));
      }
    }

    return result.toString();
  }
}
