/*
 * Translates Datalog clauses, formulas and expressions into StaticConstraint values over variable
 * declarations. These values record upper type bounds, equalities, comparability and arithmetic
 * relations. Entry points such as forClause, forRule and forFormula walk the syntax tree
 * recursively. Conjunctions and guards are combined with and, while disjunctions and case branches
 * are combined with or. Atoms, equalities and comparisons are lowered through updateForEquality,
 * updateForArithmetic and updateForPredicateArg. Any non-variable subexpression is named by a
 * fresh ConstraintVarDecl, which is then marked existential so it stays out of the result, and
 * predicate argument types come from the AssumedArgumentTypes given at construction, with
 * predicate type variables as the fallback.
 */
package com.dalbelix.compiler.constraints;

import com.dalbelix.compiler.CompilerOptions;
import com.dalbelix.compiler.InternalCompilerException;
import com.dalbelix.compiler.VarDecl;
import com.dalbelix.compiler.inference.InferenceResult;
import com.dalbelix.compiler.inference.InferenceResults;
import com.dalbelix.compiler.inference.IrBottom;
import com.dalbelix.compiler.inference.IrDecimal;
import com.dalbelix.compiler.inference.IrEntity;
import com.dalbelix.compiler.inference.IrFloat;
import com.dalbelix.compiler.inference.IrInt;
import com.dalbelix.compiler.inference.IrNumeric;
import com.dalbelix.compiler.inference.IrPrimitive;
import com.dalbelix.compiler.inference.IrVariable;
import com.dalbelix.compiler.moreblox.BuiltInPredicates;
import com.dalbelix.compiler.predicates.Predicate;
import com.dalbelix.datastructure.AggregateParser;
import com.dalbelix.datastructure.Option;

import datalog.ast.ASTNode;
import datalog.ast.AbstractAtom;
import datalog.ast.Application;
import datalog.ast.BinaryExpr;
import datalog.ast.BooleanConstant;
import datalog.ast.Branch;
import datalog.ast.Cases;
import datalog.ast.Clause;
import datalog.ast.CodeExpr;
import datalog.ast.Comparison;
import datalog.ast.Conditional;
import datalog.ast.Conjunction;
import datalog.ast.Constant;
import datalog.ast.Constraint;
import datalog.ast.DateTimeConstant;
import datalog.ast.DecimalConstant;
import datalog.ast.Disjunction;
import datalog.ast.Divide;
import datalog.ast.Eq;
import datalog.ast.Exists;
import datalog.ast.Expr;
import datalog.ast.ExternalAggregate;
import datalog.ast.Formula;
import datalog.ast.HierarchicalExpr;
import datalog.ast.HierarchicalFrm;
import datalog.ast.InfixAggregate;
import datalog.ast.IntegerConstant;
import datalog.ast.Minus;
import datalog.ast.Multiply;
import datalog.ast.Ne;
import datalog.ast.Negation;
import datalog.ast.OrderedComparison;
import datalog.ast.Orelse;
import datalog.ast.Plus;
import datalog.ast.PredicateName;
import datalog.ast.PredicateReference;
import datalog.ast.RealConstant;
import datalog.ast.Rule;
import datalog.ast.StagedExpr;
import datalog.ast.StringConstant;
import datalog.ast.TypedVarName;
import datalog.ast.VarName;
import datalog.ast.Where;
import datalog.ast.With;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

import scala.collection.GenSet;
import scala.collection.Set;
import scala.collection.Set$;

/** Builds a StaticConstraint for a given program element. */
public class StaticConstraintBuilder {
  /**
   * Returns the elements from startIndex inclusive up to endIndex exclusive, with java.util.List
   * subList semantics; for example, an atom with three arguments split with (0, 2) yields its
   * first two arguments, leaving the last as the result.
   */
  private static List<Expr> getListRange(datalog.ast.List<Expr> exprs,
      int startIndex, int endIndex) {
    return exprs.toList().subList(startIndex, endIndex);
  }

  /**
   * Decides by the predicate's plain name only. It is true for the float-only names checked first
   * and for the ten names below, which are the same ten that updateForArithmetic treats as
   * polymorphic.
   */
  public static boolean isArithmeticPredicate(Predicate pred) {
    assert pred != null;
    if (isFloatArithmeticPredicate(pred))
      return true;

    // Initialize the arithmeticPredicateNames set.
    if (arithmeticPredicateNames == null) {
      // The set is built lazily on the first call and cached in a static field. Scala's $plus
      // returns a new set rather than changing this one, so the field is reassigned after each
      // name is added.
      arithmeticPredicateNames = Set$.MODULE$.empty();
      for (String name : Arrays.asList("add", "subtract", "multiply", "divide",
                                       "cond", "abs", "ceil", "floor", "round", "roundHalfUp")) {
        arithmeticPredicateNames = (Set<String>)((GenSet<String>)arithmeticPredicateNames).$plus(name);
      }
    }

    // Return true if the predicate's name is in the arithmeticPredicateNames
    // set.
    return arithmeticPredicateNames.contains(pred.getName());
  }

  /**
   * Name test for arithmetic predicates whose results are at least float. updateForArithmetic uses
   * it to raise the minimum type of the result from bottom to float.
   */
  public static boolean isFloatArithmeticPredicate(Predicate pred) {
    assert pred != null;

    // Initialize the floatArithmeticPredicateNames set.
    if (floatArithmeticPredicateNames == null) {
      floatArithmeticPredicateNames = Set$.MODULE$.empty();
      for (String name : Arrays.asList("pow", "log", "log10", "exp", "sqrt",
                                       "tan", "cos", "sin")) {
        floatArithmeticPredicateNames = (Set<String>)((GenSet<String>)floatArithmeticPredicateNames).$plus(name);
      }
    }

    // Return true if the predicate's name is in the floatArithmeticPredicateNames
    // set.
    return floatArithmeticPredicateNames.contains(pred.getName());
  }

  /**
   * Linear scan that returns the declaration of the first variable with the given name that has
   * one; same-named occurrences with a null declaration are skipped, and none is returned when
   * nothing matches.
   */
  private static Option<VarDecl> findVar(datalog.ast.List<VarName> vars,
                                         String name) {
    assert vars != null;
    assert name != null;

    for (VarName var : vars) {
      if (var.getName().equals(name) && var.decl() != null)
        return (Option<VarDecl>)Option.some(var.decl());
    }

    return Option.none();
  }

  // A short-hand, to save people from keeping the method
  // parameterization straight.
  private static StaticConstraint<VarDecl> top() {
    // The unconstrained value, which acts as the identity for and. Builders start from it and add
    // bounds on top.
    return StaticConstraint.<VarDecl>top();
  }

  /**
   * Maps each literal kind to its primitive inference result; for example, 2.5 as a RealConstant
   * gives float and "a" gives string. A Constant subclass not listed here is treated as an
   * internal error.
   */
  public static InferenceResult constantType(Constant constant) {
    assert constant != null;

    if (constant instanceof BooleanConstant)
      return IrPrimitive.BOOLEAN;
    else if (constant instanceof StringConstant)
      return IrPrimitive.STRING;
    else if (constant instanceof DateTimeConstant)
      return IrPrimitive.DATETIME;
    else if (constant instanceof RealConstant)
      return IrFloat.INSTANCE;
    else if (constant instanceof DecimalConstant)
      return IrDecimal.INSTANCE;
    else if (constant instanceof IntegerConstant) {
      IntegerConstant intc = (IntegerConstant)constant;

      int requiredBits = intc.magnitudeBits();
      if (intc.isNegative())
        ++requiredBits;

      int resultBits = 8;
      while (resultBits < requiredBits)
        resultBits *= 2;

      if (resultBits > 64)
        resultBits = 64;

      return IrInt.INSTANCE;
    }

    throw new InternalCompilerException("Unexpected kind of constant: " + constant);
  }

  /**
   * Supplies the currently assumed type of each predicate argument position. It is consulted in
   * updateForPredicateArg before falling back to a type variable.
   */
  private final AssumedArgumentTypes argTypes;

  /**
   * When cleared, a predicate argument with no assumed type makes updateForPredicateArg throw
   * instead of producing an IrVariable.
   */
  private boolean allowVariables = true;

  public StaticConstraintBuilder(AssumedArgumentTypes argTypes) {
    assert argTypes != null;

    this.argTypes = argTypes;
  }

  public StaticConstraintBuilder() {
    // With no explicit source, argument types come from FrozenArgumentTypesOnly.
    this(new FrozenArgumentTypesOnly());
  }

  /**
   * Adds type constraints for an external aggregate's result and dimension variables on top of the
   * body constraint. For each operation's result variable, the operation kind picks the bound.
   * concat gives string and and/or give boolean. count keeps a numeric head bound or else int.
   * min/max and total/multiply equate the output with its single input, and any other operation
   * relates the output and its sources arithmetically.
   */
  private StaticConstraint<VarDecl> forAggregateVariables(
      ExternalAggregate agg, StaticConstraint<VarDecl> body) {
    assert agg != null;
    assert body != null;

    // Head constraints are computed once here; they are used by count and by the fallback when the
    // aggregate is not recognised.
    StaticConstraint<VarDecl> headTypes = forFormula(agg.getHead(), false);

    agg.extractOpVars();
    AggregateParser aggInfo = agg.getAggregateParser();
    if (!aggInfo.knownAggregate()) {
      // The aggregate is not well-formed, so only combine the body and
      // head constraints.
      return body.and(headTypes);
    }

    // Accumulates constraints starting from the body; each recognised result variable adds its
    // bound to this value in turn.
    StaticConstraint<VarDecl> match = body;

    // Find agg vars.
    for (int op = 0; op < aggInfo.numOperations(); ++op) {
      // Labels the loop over result names, so continue outer1 skips only the current result, for
      // example one whose variable isn't among the op variables, and moves to the next name.
      outer1:
      for (String outputVarName : aggInfo.results(op)) {
        Option<VarDecl> outputVarOpt =
          findVar(agg.getOpVars(), outputVarName);
        if (outputVarOpt.isNone())
          continue outer1;
        VarDecl outputVar = outputVarOpt.unwrap();

        if (aggInfo.hasOperationResult("concat", outputVar.getName())) {
          match = match.withUpperBound(outputVar, IrPrimitive.STRING);

        } else if (aggInfo.hasOperationResult("and", outputVar.getName()) ||
                   aggInfo.hasOperationResult("or", outputVar.getName())) {
          match = match.withUpperBound(outputVar, IrPrimitive.BOOLEAN);

        } else if (aggInfo.hasOperationResult("count", outputVar.getName())) {
          // If the head already bounds the count result by a numeric type, for instance float,
          // that bound is kept; otherwise count results default to int.
          if (headTypes.upperBoundFor(outputVar) instanceof IrNumeric)
            match =
              match.withUpperBound(outputVar, headTypes.upperBoundFor(outputVar));
          else
            match =
              match.withUpperBound(outputVar, IrInt.INSTANCE);

        } else if (aggInfo.hasOperationResult("min", outputVar.getName()) ||
                   aggInfo.hasOperationResult("max", outputVar.getName())) {
          java.util.Set<String> inputVarNames =
            aggInfo.sourceVariables(outputVar.getName());
          // Only a min or max with exactly one source variable is typed; with zero or several
          // sources the result is left unconstrained.
          if (inputVarNames.size() != 1)
            continue outer1;

          Option<VarDecl> inputVar =
            findVar(agg.getOpVars(),
                    inputVarNames.iterator().next());
          if (inputVar.isNone())
            continue outer1;

          // Input is the same as the output.
          match = match.withEquality(outputVar, inputVar.unwrap());

          // If the input is not known to be numeric yet, the output may be
          // any of the types min and max accept.
          InferenceResult currentBound =
            match.upperBoundFor(inputVar.unwrap());
          // Each alternative copies the current constraint and adds one upper bound on the output.
          // Combining them with or lets any one of them hold. For example, an input that is still
          // only bounded by top yields one branch per accepted type.
          if (!currentBound.isNumeric()) {
            StaticConstraint<VarDecl> m1 =
              match.withUpperBound(outputVar, IrInt.INSTANCE);
            StaticConstraint<VarDecl> m2 =
              match.withUpperBound(outputVar, IrFloat.INSTANCE);
            StaticConstraint<VarDecl> m3 =
              match.withUpperBound(outputVar, IrDecimal.INSTANCE);
            StaticConstraint<VarDecl> m4 =
              match.withUpperBound(outputVar, IrPrimitive.STRING);
            StaticConstraint<VarDecl> m5 =
              match.withUpperBound(outputVar, IrPrimitive.DATETIME);
            StaticConstraint<VarDecl> m6 =
              match.withUpperBound(outputVar, IrPrimitive.BOOLEAN);
            StaticConstraint<VarDecl> m7 =
              match.withUpperBound(outputVar, IrDecimal.INSTANCE);
            match = m1.or(m2).or(m3).or(m4).or(m5).or(m6).or(m7);
          }

        } else if (aggInfo.hasOperationResult("total", outputVar.getName()) ||
                   aggInfo.hasOperationResult("multiply", outputVar.getName())) {
          // Same single-source rule as min/max: unless the result has exactly one source variable,
          // it is skipped.
          java.util.Set<String> inputVarNames =
            aggInfo.sourceVariables(outputVar.getName());
          if (inputVarNames.size() != 1)
            continue outer1;

          Option<VarDecl> inputVar =
            findVar(agg.getOpVars(),
                    inputVarNames.iterator().next());
          if (inputVar.isNone())
            continue outer1;

          // Input is the same as the output.
          match = match.withEquality(outputVar, inputVar.unwrap());

          // If the input is not known to be numeric yet, the output may be
          // any of the numeric types.
          InferenceResult currentBound =
            match.upperBoundFor(inputVar.unwrap());
          // For totals and products only the three numeric types are offered as alternatives,
          // again as a disjunction of copies of the current constraint.
          if (!currentBound.isNumeric()) {
            StaticConstraint<VarDecl> m1 =
              match.withUpperBound(outputVar, IrInt.INSTANCE);
            StaticConstraint<VarDecl> m2 =
              match.withUpperBound(outputVar, IrFloat.INSTANCE);
            StaticConstraint<VarDecl> m3 =
              match.withUpperBound(outputVar, IrDecimal.INSTANCE);
            match = m1.or(m2).or(m3);
          }

        } else {
          // Any other operation relates the output, placed first, and all its source variables
          // through one arithmetic constraint. If any source name can't be resolved, that result
          // is skipped entirely.
          List<VarDecl> arithVars = new ArrayList<VarDecl>();
          arithVars.add(outputVar);

          for (String sourceVarName : aggInfo.sourceVariables(outputVar.getName())) {
            Option<VarDecl> optSource = findVar(agg.getOpVars(), sourceVarName);
            if (optSource.isNone())
              continue outer1;
            arithVars.add(optSource.unwrap());
          }

          // Bottom as the minimum type means no literal forces the relation to a wider numeric
          // type.
          InferenceResult min = IrBottom.INSTANCE;
          match = match.withArithConstraint(arithVars, min);
        }
      }
    }

    // Bound dimension variables by their types in the head and body.
    StaticConstraint<VarDecl> forHead = null;
    // forHead joins the constraint built so far with the head and body formulas. It is built on
    // the first dimension variable found and reused for the rest, so the formulas are walked at
    // most once.
    for (int op = 0; op < aggInfo.numOperations(); ++op) {
      for (String dimVarName : aggInfo.dimensions(op)) {
        Option<VarDecl> dimVar = findVar(agg.getOpVars(), dimVarName);
        if (dimVar.isSome()) {
          if (forHead == null)
            forHead =
              match.and(forFormula(agg.getHead(), false))
              .and(forFormula(agg.getBody(), false));
          // Each dimension variable receives the upper bound it has in that joined constraint, so
          // a dimension typed int in the head is bounded by int here.
          match = match.withUpperBound(dimVar.unwrap(), forHead.upperBoundFor(dimVar.unwrap()));
        }
      }
    }

    return match;
  }

  /**
   * This cannot be undone on this builder, and every later lookup that would need a type variable
   * throws.
   */
  public void disallowVariables() {
    allowVariables = false;
  }

  /**
   * Dispatches on the clause kind. Anything that is not a rule or a constraint is asserted to be
   * an infix aggregate; if it is not, the cast fails.
   */
  public StaticConstraint<VarDecl> forClause(Clause clause) {
    assert clause != null;

    if (clause instanceof Rule) {
      StaticConstraint<VarDecl> result = forRule((Rule)clause);
      return result;

    } else if (clause instanceof Constraint) {
      return forConstraint((Constraint)clause);

    } else {
      assert clause instanceof InfixAggregate;
      return forInfixAggregate((InfixAggregate)clause);
    }
  }

  /**
   * Types the left side. The right side contributes only when it is a negation, in which case the
   * negated formula is typed too; any other right-hand shape adds nothing here.
   */
  public StaticConstraint<VarDecl> forConstraint(Constraint constraint) {
    assert constraint != null;

    StaticConstraint<VarDecl> result = forFormula(constraint.getLhs(), false);

    if (constraint.getRhs() instanceof Negation) {
      Negation negation = (Negation)constraint.getRhs();
      StaticConstraint<VarDecl> negMatch =
        forFormula(negation.getFormula(), false);
      result = result.and(negMatch);
    }

    return result;
  }

  /**
   * inHead is true only while walking a rule head, and it limits which head variables receive
   * bounds. Where conditions, with and conditional formulas are always typed with inHead false.
   */
  public StaticConstraint<VarDecl> forFormula(Formula formula,
                                              boolean inHead) {
    assert formula != null;

    // An empty conjunction yields top, since top is the identity for and.
    if (formula instanceof Conjunction) {
      StaticConstraint<VarDecl> match = top();
      for (Formula conj : ((Conjunction)formula).getFormulaList()) {
        StaticConstraint<VarDecl> conjMatch = forFormula(conj, inHead);
        match = match.and(conjMatch);

      }
      return match;

    } else if (formula instanceof Where) {
      Where where = (Where)formula;
      return
        forFormula(where.getFormula(), inHead).
        and(forFormula(where.getCondition(), false));

    } else if (formula instanceof Disjunction) {
      // match stays null until the first disjunct, so the result is the or of exactly the
      // disjuncts given, with no extra top alternative to weaken it.
      StaticConstraint<VarDecl> match = null;
      for (Formula disj : ((Disjunction)formula).getFormulaList()) {
        if (match == null) {
          match = forFormula(disj, inHead);

        } else {
          StaticConstraint<VarDecl> disjMatch = forFormula(disj, inHead);
          match = match.or(disjMatch);
        }
      }
      if (match == null)
        match = top();

      return match;

    } else if (formula instanceof Cases) {
      Cases cbody = (Cases)formula;

      // Branches are combined with or, with the first branch seeding the result, in the same way
      // as disjunctions.
      StaticConstraint<VarDecl> match = null;
      for (Branch b : cbody.getBranchList()) {
        if (match == null)
          match = forFormula(b, inHead);
        else
          match = match.or(forFormula(b, inHead));
      }

      return match;

    } else if (formula instanceof Branch) {
      // Within a branch, the guard and the consequent must both hold, so their constraints are
      // combined with and.
      Branch branch = (Branch)formula;
      StaticConstraint<VarDecl> guardMatch =
        forFormula(branch.getGuard(), inHead);
      StaticConstraint<VarDecl> conseqMatch =
        forFormula(branch.getConseq(), inHead);
      return guardMatch.and(conseqMatch);

    } else if (formula instanceof Exists) {
      Exists exists = (Exists)formula;
      // The declarations are collected into an insertion-ordered set so the quantified variables
      // are hidden from the body constraint in declaration order.
      java.util.Set<VarDecl> vds = new LinkedHashSet<VarDecl>();
      vds.addAll(exists.getVarDecls());

      StaticConstraint<VarDecl> body =
        forFormula(exists.getFormula(), inHead);
      StaticConstraint<VarDecl> result = body.withExistentials(vds);
      return result;

    } else if (formula instanceof AbstractAtom) {
      AbstractAtom atom = (AbstractAtom)formula;

      // An atom whose predicate declaration can't be resolved adds no constraint.
      Option<Predicate> predOpt = atom.lookupDecl();
      if (predOpt.isNone())
        return top();

      Predicate pred = predOpt.unwrap();

      // A two-argument eq_2 atom is handled as a plain equality between its arguments.
      if (pred.getName().equals("eq_2")) {
        assert atom.getNumArg() == 2;
        return updateForEquality(top(),
                                 atom.getArg(0), atom.getArg(1),
                                 inHead);
      }

      int numArgs = atom.getNumArg();

      // For arithmetic atoms the last argument is the result and the others are operands; for
      // example, add(x, y, z) relates z to x and y.
      if (isArithmeticPredicate(pred)) {
        StaticConstraint<VarDecl> match = top();

        // With fewer than two arguments there is no operand-result pair to relate, so the atom
        // adds nothing.
        if (numArgs < 2)
          return match;

        Expr lastArg = atom.getArg(numArgs - 1);
        List<Expr> firstArgs =
          getListRange(atom.getArgList(), 0, numArgs - 1);

        // A variable result is used directly, and an undeclared one adds nothing. Any other result
        // expression, for example the constant 3, is equated with a fresh variable that then takes
        // its place in the arithmetic relation.
        if (lastArg instanceof VarName) {
          VarDecl decl = ((VarName)lastArg).decl();
          if (decl == null)
            return match;
          return updateForArithmetic(match, pred, decl, firstArgs, inHead);
        } else {
          // The result is bound to a fresh variable, which is made
          // existential once the arithmetic constraint is added.
          String tmpVarName = ASTNode.globalFreshName();
          ConstraintVarDecl tmpVar =
            new ConstraintVarDecl(tmpVarName);
          match = updateForEquality(match, tmpVar, lastArg, false, inHead);
          match = updateForArithmetic(match, pred, tmpVar, firstArgs, inHead);
          return match.withExistential(tmpVar);
        }

      } else {
        // An ordinary predicate atom.
        StaticConstraint<VarDecl> match = top();
        // The delta flag is passed down because head existentials in delta atoms are bounded
        // differently in updateForPredicateArg.
        boolean inDelta = formula.isDelta();

        // Each argument position is typed independently against the predicate's type for position
        // i.
        for (int i = 0; i < numArgs; ++i) {
          match =
            updateForPredicateArg(match, pred,
                                  i, atom.getArg(i), inHead, inDelta);
        }

        return match;
      }

    } else if (formula instanceof Eq) {
      Expr left = ((Eq)formula).getLhs();
      Expr right = ((Eq)formula).getRhs();

      return updateForEquality(top(), left, right, inHead);

    } else if (formula instanceof Negation) {
      // A negation nested inside a formula adds no constraint here; forConstraint types a negated
      // right side on its own.
      return top();

    } else if (formula instanceof Ne ||
               formula instanceof OrderedComparison) {
      // Both sides are made comparable. A non-variable side, as in x < y + 1, is first equated
      // with a fresh variable that is compared with x and then made existential.
      Comparison comparison = (Comparison)formula;

      StaticConstraint<VarDecl> match = top();

      Expr left = comparison.getLhs();
      Expr right = comparison.getRhs();
      VarDecl leftDecl, rightDecl;

      // Only the fresh variables made for non-variable sides are collected, so declared variables
      // stay visible in the result.
      Collection<VarDecl> exDecls = new LinkedHashSet<VarDecl>();

      if (left instanceof VarName) {
        leftDecl = ((VarName)left).decl();
      } else {
        leftDecl = new ConstraintVarDecl(ASTNode.globalFreshName());
        match = updateForEquality(match, leftDecl, left, false, inHead);
        exDecls.add(leftDecl);
      }

      if (right instanceof VarName) {
        rightDecl = ((VarName)right).decl();
      } else {
        rightDecl = new ConstraintVarDecl(ASTNode.globalFreshName());
        match = updateForEquality(match, rightDecl, right, false, inHead);
        exDecls.add(rightDecl);
      }

      match = match.withComparableConstraint(leftDecl, rightDecl);
      match = match.withExistentials(exDecls);

      return match;

    } else if (formula instanceof HierarchicalFrm) {
      // No types for them yet.
      return top();

    } else {
      throw new InternalCompilerException("Unexpected formula type: " + formula);
    }
  }

  /**
   * Only a typed variable, which carries an explicit type, adds a bound; every other expression
   * yields top.
   */
  public StaticConstraint<VarDecl> forExpr(Expr exp) {
    assert exp != null;

    StaticConstraint<VarDecl> match = StaticConstraint.<VarDecl>top();
    if (exp instanceof TypedVarName) {
      TypedVarName tvn = (TypedVarName)exp;
      match = match.withUpperBound(tvn.decl(), tvn.inferredType());
    }

    return match;
  }

  public StaticConstraint<VarDecl> forInfixAggregate(InfixAggregate agg) {
    assert agg != null;

    // Just create a temp var to get match on the rhs and make the whole
    // thing an existential.
    VarDecl tmpvar =
      new ConstraintVarDecl(ASTNode.globalFreshName());
    // Only the right side is typed, and inHead is false, so its variables receive ordinary bounds.
    StaticConstraint<VarDecl> match =
      updateForEquality(StaticConstraint.<VarDecl>top(),
                        tmpvar, agg.getRhs(), false, false);
    return match.withExistential(tmpvar);
  }

  /**
   * The body is typed first, then the head with inHead set, and the two are combined with and.
   */
  public StaticConstraint<VarDecl> forRule(Rule rule) {
    assert rule != null;

    StaticConstraint<VarDecl> bodyMatch = forRuleBody(rule);
    StaticConstraint<VarDecl> headMatch = forFormula(rule.getHead(), true);
    StaticConstraint<VarDecl> result = bodyMatch.and(headMatch);
    return result;
  }

  public StaticConstraint<VarDecl> forRuleBody(Rule rule) {
    assert rule != null;

    // The token returned by enter is handed back to exit at the end; no path in between returns
    // early.
    Object token =
      CompilerOptions.getProfiler().enter("StaticConstraintBuilder.forRuleBody");
    StaticConstraint<VarDecl> result = forFormula(rule.getBody(), false);

    // For external aggregates, the body constraint is extended with the aggregate's result and
    // dimension variables.
    if (rule instanceof ExternalAggregate) {
      ExternalAggregate agg = (ExternalAggregate)rule;
      result = forAggregateVariables(agg, result);
    }

    // Only for a view whose head predicate is frozen, add upper bounds
    // taken from the head.
    if (rule.isViewRule()) {
      // Only the first predicate reference in the head is checked for a frozen declaration.
      if (((PredicateReference)rule.getPredicateReferencesInHead().iterator().next()).decl().isFrozen()) {
        // Pick out the closed primitive upper bounds used in the head and
        // add them as upper bounds to the result.
        StaticConstraint<VarDecl> match = forFormula(rule.getHead(), false);

        for (VarDecl vd : match.allVariablesBound()) {
          InferenceResult ir = match.upperBoundFor(vd);
          // Only closed primitive bounds are copied into the body constraint, for example a head
          // argument typed int; entity and open bounds are left out.
          if (ir.closed()) {
            if (ir.isType() && ir.asType().isPrimitive())
              result = result.withUpperBound(vd, ir);
          }
        }
      }
    }

    CompilerOptions.getProfiler().exit(token);
    return result;
  }

  /**
   * Sets isPoly when the name is one of the ten polymorphic arithmetic operators, then delegates
   * to the general overload with the predicate wrapped in an Option.
   */
  public StaticConstraint<VarDecl> updateForArithmetic(
      StaticConstraint<VarDecl> match,
      Predicate pred, VarDecl var, List<Expr> args, boolean inHead) {

    if (pred.getName().equals("cond")) {
      // The first argument of "cond" is the condition, which is not
      // part of the arithmetic constraint.
      args.remove(0); // so remove it
    }

    // Figure out if we believe that this predicate is polymorphic over
    // output types.
    String n = pred.getName();
    boolean isPoly = false;
    for (String s : Arrays.asList("add", "subtract", "multiply",
                                  "divide", "cond", "abs", "ceil", "floor",
                                  "round", "roundHalfUp")) {
      if (n.equals(s)) {
        isPoly = true;
        break;
      }
    }

    return updateForArithmetic(match, (Option<Predicate>)Option.some(pred), var,
                               args, inHead, isPoly);
  }

  /**
   * Builds one arithmetic constraint over var and every operand. Variables join it directly,
   * constants only widen the minimum type through lub, and other expressions are named by fresh
   * variables that become existential. If an operand variable has no declaration, the constraint
   * built so far is returned without the arithmetic relation.
   */
  public StaticConstraint<VarDecl> updateForArithmetic(
      StaticConstraint<VarDecl> match,
      Option<Predicate> pred, VarDecl var, List<Expr> args, boolean inHead,
      boolean isPoly) {

    assert match != null;
    assert pred != null;
    assert var != null;
    assert args != null;

    InferenceResult minConstant = IrBottom.INSTANCE;

    // Float-only predicates start the minimum at float, so the result of sqrt(x) is at least float
    // even with no constant operands.
    if (pred.isSome() && isFloatArithmeticPredicate(pred.unwrap()))
      minConstant = IrFloat.INSTANCE;

    // Operand variables get top as their bound, which records them in the constraint without
    // restricting their type.
    InferenceResult upperBound =
      InferenceResults.TOP;
    List<VarDecl> vars = new ArrayList<VarDecl>();
    List<VarDecl> exVars = new ArrayList<VarDecl>();

    vars.add(var);
    for (Expr arg : args) {
      if (arg instanceof VarName) {
        VarDecl decl = ((VarName)arg).decl();
        if (decl == null)
          return match;
        vars.add(decl);
        match = match.withUpperBound(decl, upperBound);

      } else if (arg instanceof Constant) {
        // For example, in add(x, 1.5, z) the minimum moves from bottom to float through lub with
        // the real constant's type.
        minConstant = minConstant.lub(constantType((Constant)arg));

      } else {
        String tempVarName = ASTNode.globalFreshName();
        VarDecl tempVar =
          new ConstraintVarDecl(tempVarName);

        // The fresh variable is equated with the operand outside head-existential mode, so a
        // nested sum such as (a + b) becomes its own arithmetic relation.
        match = updateForEquality(match, tempVar, arg, false, inHead);

        vars.add(tempVar);
        exVars.add(tempVar);
        match = match.withUpperBound(tempVar, upperBound);
      }
    }

    // vars lists the result first, followed by the operands in argument order.
    match = match.withArithConstraint(vars, minConstant);

    return match.withExistentials(exVars);
  }

  /**
   * Constrains the declaration left to agree with the type of right, recursing through wrapper
   * expressions. In a head where neither side is a head existential, variable equalities and
   * non-application expressions add nothing. Expression kinds not handled here reach the final
   * throw, including binary expressions other than the five arithmetic ones.
   */
  public StaticConstraint<VarDecl> updateForEquality(
      StaticConstraint<VarDecl> match, VarDecl left, Expr right,
      boolean leftIsHeadExistential, boolean inHead) {
    assert match != null;
    assert left != null;
    assert right != null;

    if (right instanceof Application) {
      Application application = (Application)right;

      Option<Predicate> predOpt = application.lookupDecl();
      if (predOpt.isNone())
        return match;

      Predicate pred = predOpt.unwrap();
      // Every argument of the application is treated as a key, and left is typed as the next
      // position; for f[a, b] = v, a and b take positions 0 and 1 and v takes position 2.
      int numKeys = application.getNumArg();

      if (isArithmeticPredicate(pred)) {
        if (application.getNumArg() == 0)
          return match;

        List<Expr> args =
          getListRange(application.getArgs(),
                       0, application.getNumArg());

        return updateForArithmetic(match, pred, left, args, inHead);

      } else if (pred.getName().equals("eq_2") &&
                 application.getNumArg() == 1) {
        return updateForEquality(match, left, application.getArg(0),
                                 leftIsHeadExistential, inHead);

      } else {
        boolean inDelta = application.isDelta();
        for (int i = 0; i < application.getNumArg() && i < numKeys;
            ++i) {
          match =
            updateForPredicateArg(match, pred,
                                  i, application.getArg(i),
                                  inHead, inDelta);
        }
        match = updateForPredicateArg(match, pred, numKeys,
                                      left, leftIsHeadExistential, inHead, inDelta);

        return match;
      }
    } else if (right instanceof VarName) {
      VarDecl rightDecl = ((VarName)right).decl();
      // A variable on the right is skipped when it has no declaration, or when inside a head
      // neither side is a head existential.
      if (rightDecl == null ||
          (inHead && !leftIsHeadExistential &&
           !right.isHeadExistential()))
        return match;

      match = match.withEquality(left, rightDecl);
      return match;

    } else if (inHead && !leftIsHeadExistential) {
      return match;

    } else if (right instanceof Constant) {
      return match.withUpperBound(left, constantType((Constant)right));

    } else if (right instanceof BinaryExpr) {
      BinaryExpr bin = (BinaryExpr)right;

      if (bin instanceof Plus ||
          bin instanceof Minus ||
          bin instanceof Multiply ||
          bin instanceof Divide ||
          bin instanceof Orelse) {
        // x = a + b becomes an arithmetic constraint with no named predicate; isPoly is set only
        // for plus and minus.
        return updateForArithmetic(match, Option.<Predicate>none(), left,
                                   Arrays.asList(bin.getLhs(), bin.getRhs()), inHead,
                                   bin instanceof Plus || bin instanceof Minus);
      }

    } else if (right instanceof With) {
      With with = (With)right;

      // The attached formula is typed outside head mode and combined with match before the inner
      // expression is equated with left.
      match = match.and(forFormula(with.getFormula(), false));
      return updateForEquality(match, left, with.getExpr(),
                               leftIsHeadExistential, inHead);

    } else if (right instanceof Conditional) {
      Conditional cond = (Conditional)right;
      match = match.and(forFormula(cond.getCondition(), false));
      return updateForEquality(match, left, cond.getExpr(),
                               leftIsHeadExistential, inHead);

    } else if (right instanceof PredicateName) {
      PredicateName predName = (PredicateName)right;
      // A predicate name used as a value takes the type inferred for that name.
      return match.withUpperBound(left, predName.inferredType());

    } else if (right instanceof StagedExpr) {
      return updateForEquality(match, left, ((StagedExpr)right).getExpr(),
                               leftIsHeadExistential, inHead);

    } else if (right instanceof HierarchicalExpr) {
      return match;

    } else if (right instanceof CodeExpr) {
      // Code expressions are bounded by the entity type of the built-in clause-set predicate.
      return match.withUpperBound(left,
          new IrEntity(BuiltInPredicates.CLAUSE_SET));
    }

    throw new InternalCompilerException("Unexpected node type: " + right);
  }

  /**
   * Orients the equality so that a variable becomes the declaration side, preferring a variable on
   * the right. Otherwise the left expression is named by a fresh variable, both sides are equated
   * to it, and the fresh variable is made existential.
   */
  public StaticConstraint<VarDecl> updateForEquality(
      StaticConstraint<VarDecl> match, Expr left, Expr right,
      boolean inHead) {
    assert match != null;
    assert left != null;
    assert right != null;

    if (right instanceof VarName) {
      return updateForEquality(match, ((VarName)right).decl(), left,
                               right.isHeadExistential(), inHead);

    } else if (left instanceof VarName) {
      return updateForEquality(match, ((VarName)left).decl(), right,
                               left.isHeadExistential(), inHead);

    } else if (inHead && left instanceof Application) {
      // For a head application on the left, the application is typed with the caller's inHead,
      // while the right side is typed with inHead false so its variables receive ordinary bounds.
      VarDecl vd = new ConstraintVarDecl(ASTNode.globalFreshName());
      match = updateForEquality(match, vd, left, false, inHead);
      match = updateForEquality(match, vd, right, false, false);
      return match.withExistential(vd);

    } else {
      String leftVarName = ASTNode.globalFreshName();
      VarDecl leftVar =
        new ConstraintVarDecl(leftVarName);

      match = updateForEquality(match, leftVar, left, false, inHead);
      match = updateForEquality(match, leftVar, right, false, inHead);
      return match.withExistential(leftVar);
    }
  }

  /**
   * Combines what the argument expression itself says with the bound for its position. A
   * non-variable argument, as in p(x + 1), is named by a fresh existential equated with the
   * expression outside head mode, and that variable receives the positional bound.
   */
  public StaticConstraint<VarDecl> updateForPredicateArg(
      StaticConstraint<VarDecl> match, Predicate pred,
      int i, Expr arg, boolean inHead, boolean inDelta) {
    assert match != null;
    assert pred != null;
    assert i >= 0;
    assert arg != null;

    // Anything we can learn from the argument itself.
    match = match.and(forExpr(arg));

    if (arg instanceof VarName) {
      VarName var = (VarName)arg;
      if (var.decl() == null)
        return match;

      VarDecl varDecl = var.decl();
      // Whether the variable is a head existential is read from its declaration, not from this
      // occurrence.
      return updateForPredicateArg(match, pred, i, varDecl,
        varDecl.isHeadExistential(), inHead, inDelta);

    } else {
      // Factor out the expression so we can handle non var args.
      // Creating a temp var to get match on the rhs and make
      // the whole thing an existential.
      VarDecl tmpvar =
        new ConstraintVarDecl(ASTNode.globalFreshName());
      match = updateForEquality(match, tmpvar, arg, false, false);
      match = updateForPredicateArg(match, pred,
                                    i, tmpvar,
                                    false, inHead, inDelta);
      return match.withExistential(tmpvar);
    }
  }

  /**
   * Chooses the upper bound for a variable at argument position i. Entity predicates give their
   * own entity type. In a head of a non-refmode predicate, top is used for ordinary variables, and
   * also for head existentials in a delta atom that are not used exactly once. Otherwise the
   * assumed argument type is used, or, for a non-existential variable, a fresh type variable.
   */
  public StaticConstraint<VarDecl> updateForPredicateArg(
      StaticConstraint<VarDecl> match, Predicate pred, int i,
      VarDecl varDecl, boolean varIsHeadExistential, boolean inHead,
      boolean inDelta) {
    assert match != null;
    assert pred != null;
    assert varDecl != null;
    assert i >= 0;

    final boolean print = false;

    if (print) {
      System.err.println(" ******************** updateForPredicateArg: "
          + match + ", " + pred + ", " + i + ", " + varDecl + ", "
          + varIsHeadExistential + " , " + inHead + ", " + inDelta);
    }

    InferenceResult ub;
    if (pred.isEntity()) {
      if (print) {
        System.err.println(" ****************************** 1");
      }
      ub = new IrEntity(pred);

    } else if (inHead &&
        (!varIsHeadExistential ||
            (inDelta && varDecl.usesAsVar().size() != 1) )
        && !pred.isRefMode()) {
      if (print) {
        System.err.println(" ****************************** 4");
      }
      // We can create in head existentials, like p(x) -> q(y), but we don't
      // want to add an upperbound to y for no reason
      ub = InferenceResults.TOP;

    } else {
      // The assumed type for this predicate and position takes priority over creating a type
      // variable.
      if (argTypes.currentArgType(pred, i).isSome()) {
        if (print) {
          System.err.println(" ****************************** 2");
        }
        ub =
          (InferenceResult)argTypes.currentArgType(pred, i).unwrap();
        if (print) {
          System.err.println(" ******* Using " + ub + " for argument " + i);
        }
      } else {
        if (allowVariables) {
          if (print) {
            System.err.println(" ****************************** 3");
          }
          // If the variable decl is head existential, then bounding
          // doesn't help.
          ub =
              varIsHeadExistential ?
                  InferenceResults.TOP :
                  new IrVariable(pred, i);

        } else {
          throw new InternalCompilerException("Should not have needed to create a TVariable here");
        }
      }
    }

    if (print) {
      System.err.println(" ********************** ub: " + ub);
    }

    // Top bounds are skipped, so variables with no real bound don't gain a vacuous entry in the
    // constraint.
    if (ub.isTop()) {
      // Nothing to update.
    } else {
      match =
        match.withUpperBound(varDecl, ub);
    }

    if (print) {
      System.err.println(" ******************** match: " + match);
    }

    return match;
  }

  /**
   * Lazily built name caches shared by all builders; they stay null until the first call to the
   * matching predicate test.
   */
  private static Set<String> arithmeticPredicateNames = null;
  private static Set<String> floatArithmeticPredicateNames = null;
}
