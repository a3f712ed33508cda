/*
 * Moves the side formulas that nested With expressions carry out of atoms, comparisons, binary
 * expressions and applications, so that they sit beside or around the node that used them. apply
 * dispatches on the node kind. Each handler runs every operand through ASTNode.extractWithFormula,
 * which appends to one formula list and one declaration set shared across that node, and then
 * writes the rewritten operands back in place. Atoms and comparisons become a conjunction, wrapped
 * in an Exists when declarations were gathered, while applications and binary expressions become a
 * With. Clauses are not rebuilt; their variable uses are recomputed and unused declarations are
 * removed.
 */
package com.dalbelix.compiler.generic;

import com.dalbelix.compiler.VarDecl;

import datalog.ast.ASTNode;
import datalog.ast.AbstractAtom;
import datalog.ast.Application;
import datalog.ast.Atom;
import datalog.ast.BinaryExpr;
import datalog.ast.Clause;
import datalog.ast.Comparison;
import datalog.ast.Conjunction;
import datalog.ast.Exists;
import datalog.ast.Expr;
import datalog.ast.Formula;
import datalog.ast.List;
import datalog.ast.With;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Extracts formulas embedded in atoms, comparisons, binary expressions and
 * {@link Application}s into the formula portion of {@link Exists} and
 * {@link With} nodes. This is a bottom-up transformation; children of a node
 * are transformed, then the parent is transformed.
 */
public enum WithBottomUpRewrite implements Rewrite
{
  /**
   * The single instance holds no state; each call allocates its own lists, so nothing carries over
   * between nodes.
   */
  INSTANCE;

  @Override
  public ASTNode apply(ASTNode node)
  {
    // Any node of a kind not listed here comes back unchanged, and a Clause comes back as the same
    // object after its bookkeeping.
    if (node instanceof AbstractAtom)
      return applyAtom((AbstractAtom) node);
    else if (node instanceof Comparison)
      return applyComparison((Comparison) node);
    else if (node instanceof BinaryExpr)
      return applyBinaryExpr((BinaryExpr) node);
    else if (node instanceof Application)
      return applyApplication((Application) node);
    else if (node instanceof With)
      return applyWith((With) node);
    else if (node instanceof Clause)
    {
      ((Clause)node).collectVarUses();
      // Uses are recomputed first so that the unused check sees the clause as it is after its
      // children were rewritten.
      node.removeUnusedVarDecls();
    }
    return node;
  }

  public ASTNode applyAtom(AbstractAtom node) {
    // Without hasWith the atom is returned as the same object and no lists are built.
    if(!node.hasWith()) {
      return node;
    }

    // The formulas and declarations of all arguments and the target are collected here, so they
    // land in one conjunction and one scope; LinkedHashSet keeps first-seen order and drops
    // duplicate declarations.
    List<Formula> formulas = new List<Formula>();
    Set<VarDecl> withDecls = new LinkedHashSet<VarDecl>();

    List<Expr> args = new List<Expr>();
    for(Expr e : node.getArgs()) {
      args.add(ASTNode.extractWithFormula(e, formulas, withDecls));
    }
    node.setArgList(args);
    // Only an Atom has a target expression besides its arguments, and it is extracted after them,
    // so its formulas follow the argument formulas.
    if (node instanceof Atom) {
      Expr target = ASTNode.extractWithFormula(((Atom)node).getExpr(), formulas, withDecls);
      ((Atom)node).setExpr(target);
    }
    // formulas.add returns the list itself, so the atom goes last: an atom whose single argument
    // yields formula F becomes the conjunction of F and the atom.
    Conjunction c = (Conjunction) Conjunction.createFromList(formulas.add(node));
    
    // Declarations are rebound to the new Exists scope; with none, the bare conjunction is
    // returned.
    if (!withDecls.isEmpty()) {
      Exists exists = new Exists(c);
      exists.setVarDecls(VarDecl.modifyVarDeclsForNewScope(withDecls, exists));
      return exists;
    }
    return c;
  }
  
  /**
   * An application is an expression rather than a formula, so its extracted formulas go into a
   * With around it instead of a conjunction beside it.
   */
  public ASTNode applyApplication(Application node)
  { 
    if(!node.hasWith()) {
      return node;
    }
    
    List<Formula> formulas = new List<Formula>();
    Set<VarDecl> withDecls = new LinkedHashSet<VarDecl>();

    List<Expr> args = new List<Expr>();
    for(Expr e : node.getArgs()) {
      args.add(ASTNode.extractWithFormula(e, formulas, withDecls));
    }
    node.setArgList(args);
    // The With receives a declaration list even when no declarations were gathered.
    With with = new With(Conjunction.createFromList(formulas), node);
    with.setVarDecls(VarDecl.modifyVarDeclsForNewScope(withDecls, with));
    return with;
  }
  
  public ASTNode applyComparison(Comparison node)
  {
    if(!node.hasWith()) {
      return node;
    }
    
    List<Formula> formulas = new List<Formula>();
    Set<VarDecl> withDecls = new LinkedHashSet<VarDecl>();

    // The left side is extracted before the right, so its formulas come first and the comparison
    // itself comes last in the conjunction.
    Expr lhs = ASTNode.extractWithFormula(node.getLhs(), formulas, withDecls);
    Expr rhs = ASTNode.extractWithFormula(node.getRhs(), formulas, withDecls);
    node.setLhs(lhs);
    node.setRhs(rhs);
    Conjunction conj = (Conjunction) Conjunction.createFromList(formulas.add(node));

    if (!withDecls.isEmpty()) {
      Exists exists = new Exists(conj);
      exists.setVarDecls(VarDecl.modifyVarDeclsForNewScope(withDecls, exists));
      return exists;
    }
    return conj;
  }

  /**
   * Same shape as applyApplication but with two operands; the left operand's formulas precede the
   * right operand's.
   */
  public ASTNode applyBinaryExpr(BinaryExpr node)
  {
    if(!node.hasWith()) {
      return node;
    }

    List<Formula> formulas = new List<Formula>();
    Set<VarDecl> withDecls = new LinkedHashSet<VarDecl>();
    
    Expr lhs = ASTNode.extractWithFormula(node.getLhs(), formulas, withDecls);
    Expr rhs = ASTNode.extractWithFormula(node.getRhs(), formulas, withDecls);
    node.setLhs(lhs);
    node.setRhs(rhs);
    With with = new With(Conjunction.createFromList(formulas), node);
    with.setVarDecls(VarDecl.modifyVarDeclsForNewScope(withDecls, with));
    return with;
  }

  public ASTNode applyWith(With node)
  {
    if(!node.hasWith()) {
      // nothing to do
      return node;
    }
    // get inner expression
    With exprWith = (With)node.getExpr();
    // This is reached only when hasWith holds, and the expression is then cast to With; the inner
    // formula is placed before the outer one in the merged conjunction.
    Expr expr = exprWith.getExpr();
    
    // combine formulas of two with expressions
    Conjunction newFormula = 
      new Conjunction(new List<Formula>().add(exprWith.getFormula()).add(node.getFormula()));
    
    // create new with expression with new formula and original expression
    With newWith = new With(newFormula, expr);
    
    // combine var decls
    Set<VarDecl> varDecls = new LinkedHashSet<VarDecl>();
    // Outer declarations go in first, so on a duplicate the outer one's position is kept; all of
    // them are then rebound to newWith.
    varDecls.addAll(node.getVarDecls());
    varDecls.addAll(exprWith.getVarDecls());
    
    newWith.setVarDecls(VarDecl.modifyVarDeclsForNewScope(varDecls, newWith));
    
    return newWith;
  }
}
