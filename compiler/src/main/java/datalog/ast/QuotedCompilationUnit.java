package datalog.ast;

import com.dalbelix.compiler.LegacySubstitution;
import com.dalbelix.compiler.Substitution;
import com.dalbelix.compiler.predicates.Predicate;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The clauses quoted by a code expression (`{ ... }). Its clause list is child 0. Everything
 * below it is quoted, and lookups by level reach through it to the clauses around the quote.
 */
public class QuotedCompilationUnit extends CompilationUnit implements Cloneable {
  @Override
  public void flushCache() {
    super.flushCache();
  }
  @Override
  public void flushCollectionCache() {
    super.flushCollectionCache();
  }
  @Override
  @SuppressWarnings({"unchecked", "cast"})
  public QuotedCompilationUnit clone() throws CloneNotSupportedException {
    QuotedCompilationUnit node = (QuotedCompilationUnit) super.clone();
    node.in$Circle(false);
    node.is$Final(0);
    return node;
  }
  @Override
  @SuppressWarnings({"unchecked", "cast"})
  public QuotedCompilationUnit copy() {
    try {
      QuotedCompilationUnit node = clone();
      // The copy is detached and gets its own children array; the children stay shared until
      // fullCopy replaces them.
      node.parent = null;
      if (children != null)
        node.children = (ASTNode[]) children.clone();
      return node;
    } catch (CloneNotSupportedException e) {
      throw new Error("Error: clone not supported for " + getClass().getName());
    }
  }
  @Override
  @SuppressWarnings({"unchecked", "cast"})
  public QuotedCompilationUnit fullCopy() {
    QuotedCompilationUnit tree = copy();
    if (children != null) {
      for (int i = 0; i < children.length; ++i) {
        ASTNode child = (ASTNode) children[i];
        if (child != null) {
          child = child.fullCopy();
          tree.setChild(child, i);
        }
      }
    }
    return tree;
  }
  boolean canEquiv(Object that) {
    return that instanceof QuotedCompilationUnit;
  }
  public boolean equiv(Object that) {
    if (that instanceof QuotedCompilationUnit) {
      return super.equiv(that);
    }
    return false;
  }
  /**
   * Rewrites the clauses in place and returns this unit.
   */
  public QuotedCompilationUnit substitute(LegacySubstitution sub) {
    super.substitute(sub);
    return this;
  }
  public QuotedCompilationUnit substitute(Substitution sub) {
    super.substitute(sub);
    return this;
  }
  /**
   * The real type declarations of p among this unit's own clauses: constraints that are real type
   * declarations and reference p, with a declaration, in their lhs. The program-wide map skips
   * quoted units, so they are asked one by one.
   */
  public Collection<Constraint> realTypeDeclarations(Predicate p) {
    Collection<Constraint> decls = new ArrayList<Constraint>();
    for (int ci = 0; ci < getNumClause(); ci++) {
      Clause clause = getClause(ci);
      if (clause instanceof Constraint) {
        Constraint constraint = (Constraint) clause;
        if (constraint.isRealTypeDeclaration()) {
          for (PredicateReference pref : constraint.getPredicateReferencesInLhs()) {
            if (pref.hasDecl() && pref.decl().equals(p)) {
              decls.add(constraint);
              break;
            }
          }
        }
      }
    }
    return decls;
  }
  public QuotedCompilationUnit() {
    super();
  }
  public void init$Children() {
    children = new ASTNode[1];
    setChild(new List(), 0);
  }
  public QuotedCompilationUnit(List<Clause> p0) {
    setChild(p0, 0);
  }
  protected int numChildren() {
    return 1;
  }
  public boolean mayHaveRewrite() {
    return false;
  }
  /**
   * Every clause of the unit is quoted.
   */
  public boolean Define_boolean_isQuoted(ASTNode caller, ASTNode child) {
    getIndexOfChild(caller);
    return true;
  }
  /**
   * A clause at another level than the quoted ones is one of the clauses around the quote, so
   * the question goes on to the parent instead of stopping at this unit.
   */
  public Clause Define_Clause_enclosingClause(ASTNode caller, ASTNode child, int level) {
    getIndexOfChild(caller);
    return enclosingClause(level);
  }
  public ASTNode rewriteTo() {
    return super.rewriteTo();
  }
}
