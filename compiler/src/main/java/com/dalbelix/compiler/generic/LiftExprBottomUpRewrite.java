package com.dalbelix.compiler.generic;

import com.dalbelix.compiler.CompilerOptions;
import com.dalbelix.compiler.VarDecl;
import com.dalbelix.compiler.predicates.Predicate;

import datalog.ast.ASTNode;
import datalog.ast.Application;
import datalog.ast.Constant;
import datalog.ast.Eq;
import datalog.ast.Expr;
import datalog.ast.Formula;
import datalog.ast.FormulaOrExpr;
import datalog.ast.FunctionDef;
import datalog.ast.Name;
import datalog.ast.Scope;
import datalog.ast.TypedVarName;

/**
 * Transform that lifts certain expressions such as function values to equality
 * formulas in conditions. Should be applied bottom-up.
 */
public enum LiftExprBottomUpRewrite implements Rewrite {
  INSTANCE;

  // >>>> Rewrite Interface

  @Override
  public ASTNode<?> apply(ASTNode<?> node) {
    assert node != null;
    if (node instanceof FunctionDef) {
      return applyFunctionDef((FunctionDef) node);
    } else if (node instanceof Constant) {
      return applyConstant((Constant) node);
    } else if (node instanceof Application) {
      return applyApplication((Application) node);
    } else {
      return node;
    }
  }

  // <<<< END Rewrite Interface

  /**
   * Helper method to return a transformed node that lifts an expression out of
   * it's context. Creates a CondOrWithCallable node and applies it.
   */
  private static Expr liftExpression(FormulaOrExpr context,
      Formula condition, final String name, final Predicate inferredType,
      final Predicate expectedType, int level) {
    assert context != null;
    assert condition != null;
    assert name != null && name.length() > 0;
    assert inferredType != null;
    assert expectedType != null;
    assert level >= 0;

    // The callable sets the var decls of the scope it is given to a single declaration of the
    // fresh name, typed by inferredType.
    CondOrWithCallable callable = new CondOrWithCallable(context, condition,
        new TypedVarName(name, inferredType, expectedType, level)) {
      @Override
      protected <T extends ASTNode & Scope> T applyImpl(T c) {
        c.setVarDecls(
            VarDecl.createTypedVarDecls(name, inferredType, c));
        return c;
      }
    };
    return callable.apply();
  }


  /**
   * If this Constant should be lifted to a variable inside a formula, do the
   * transform.
   */
  private static FormulaOrExpr applyConstant(Constant node) {
    assert node != null;
    // Only unquoted constants in rule heads are lifted, and only when constant lifting is enabled.
    // Every other constant is returned unchanged.
    if (node.ruleHead() && CompilerOptions.doConstantLifting()
        && !node.isQuoted()) {

      String result = node.freshName();
      Predicate inferredType = node.inferredType().asType();
      Predicate expectedType = node.expectedType().asType();
      int level = node.level();
      // For example, a head constant c becomes a fresh variable v, with the condition v = c added
      // through liftExpression.
      return liftExpression(node,
          new Eq(new TypedVarName(result, inferredType, expectedType, level),
              node), result, inferredType, expectedType, level);
    } else {
      return node;
    }
  }

  /**
   * If this Application should be lifted to an atom inside a formula, do the
   * transform
   */
  private static FormulaOrExpr applyApplication(Application node) {
    assert node != null;
    // Both types must already be resolved types, because asType is called on each below. Quoted
    // applications and function-def values are left alone.
    if (node.requiresLifting() && !node.isQuoted()
        && !node.isFunctionDefValue()
        && node.inferredType().isType() && node.expectedType().isType()) {

      String name = node.freshName();
      Predicate inferredType = node.inferredType().asType();
      Predicate expectedType = node.expectedType().asType();;
      int level = node.level();
      // The application becomes an atom whose value is the fresh variable, and that atom is the
      // lifted condition.
      return liftExpression(node,
          node.toAtom(new TypedVarName(name, inferredType, inferredType, level)),
          name, inferredType,
          expectedType, level);
    } else {
      return node;
    }
  }

  /**
   * If this FunctionDef should be lifted to an atom inside a formula, do the
   * transform.
   */
  private static FormulaOrExpr applyFunctionDef(FunctionDef node) {
    assert node != null;
    // Both types of the value must be resolved types before asType is called. Quoted definitions
    // are returned unchanged.
    if (node.getValue().inferredType().isType() && !node.isQuoted()
      && node.getValue().expectedType().isType()) {

      int level = node.level();
      String fresh = node.freshName();
      Expr val = node.getValue();
      Predicate infType = val.inferredType().asType();
      Predicate expType = val.expectedType().asType();
      // A variable value is rebuilt at this node's level, with the inferred type used as both its
      // inferred and expected type.
      if (val instanceof TypedVarName) {
        // We actually want the value.
        val = new TypedVarName(((Name) val).getName(), infType, infType, level);
      }

      // The condition equates the value with the fresh variable. The application is then turned
      // into an atom whose value is the lifted expression.
      Formula condition = new Eq(val, new TypedVarName(fresh, infType,
        infType, level));
      return node.getApplication().toAtom(
        liftExpression(node, condition, fresh, infType, expType, level));
    } else {
      return node;
    }
  }

}
