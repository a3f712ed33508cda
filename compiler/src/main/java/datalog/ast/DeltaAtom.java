/*
 * DeltaAtom is an atom node that carries a Delta alongside its argument list (child 0), its
 * predicate expression (child 1), and two tokens: a key count and a one-to-one flag. The delta
 * lives in a private field set through setDelta. Printing, the insert/delete/upsert tests, the
 * predicate name and the checks all consult that field. Equivalence, similarity and structural
 * hashing add the delta to the superclass comparison. The three rewrite methods hand back a deep
 * copy unchanged. Attribute methods call state() first, and the Define_ methods supply inherited
 * attributes to the argument list and expression children.
 */
package datalog.ast;

import com.dalbelix.compiler.Delta;
import com.dalbelix.compiler.VarDecl;
import com.dalbelix.compiler.predicates.Predicate;

/**
 * Represents an atom with a delta.
 * @ast node
 */
public class DeltaAtom extends Atom implements Cloneable, Deltaed {

  /** @apilevel internal */
  public void flushCache() {
    super.flushCache();
  }

  /** @apilevel internal */
  public void flushCollectionCache() {
    super.flushCollectionCache();
  }

  /** @apilevel internal */
  @SuppressWarnings({"unchecked", "cast"})
  @Override
  public DeltaAtom clone() throws CloneNotSupportedException {
    DeltaAtom node = (DeltaAtom) super.clone();
    // The clone starts outside any circular evaluation and is not marked final, so attribute
    // results it computes are not treated as settled.
    node.in$Circle(false);
    node.is$Final(0);
    return node;
  }

  /** @apilevel internal */
  @SuppressWarnings({"unchecked", "cast"})
  public DeltaAtom copy() {
    try {
      DeltaAtom node = clone();
      // The copy is detached from any parent. It gets its own children array, but the array clone
      // is shallow, so both nodes share the same child nodes until fullCopy replaces them.
      node.parent = null;
      if (children != null) {
        node.children = (ASTNode[]) children.clone();
      }

      return node;
    } catch (CloneNotSupportedException e) {
      throw new Error("Error: clone not supported for " + getClass().getName());
    }
  }

  /** @apilevel internal */
  @SuppressWarnings({"unchecked", "cast"})
  public DeltaAtom fullCopy() {
    DeltaAtom tree = copy();
    if (children != null) {
      // Each non-null child is replaced by its own deep copy, recursively; null slots stay null in
      // the copy.
      for (int i = 0; i < children.length; i++) {
        ASTNode child = children[i];
        if (child != null) {
          child = child.fullCopy();
          tree.setChild(child, i);
        }
      }
    }
    return tree;
  }

  /** @apilevel internal */
  boolean canEquiv(Object that) {
    return that instanceof DeltaAtom;
  }

  /** @apilevel internal */
  public boolean equiv(Object that) {
  boolean result = false;
    if (that instanceof DeltaAtom) {
      DeltaAtom s = (DeltaAtom) that;

      // Deltas are compared by reference, so two atoms whose Delta objects are distinct instances
      // are not equivalent even if those objects are otherwise equal.
      result = super.equiv(s) && getDelta() == s.getDelta();
    } else {
      result = false;
    }

    return result;
}

  /** The delta associated with the atom. */
  private Delta _delta = null;

  /**
   * Return true if <code>that</code> is a <code>DeltaAtom</code> with
   * the same delta as this one and is otherwise similar to it.
   *
   * @param that the atom to be compared; must not be <code>null</code>.
   * @param trivial If true, only consider trivial differences in ordering.
   * @return true if <code>that</code> is a similar <code>DeltaAtom</code>
   * with the same delta; else false.
   */
  public boolean similarAtom(AbstractAtom that, boolean trivial) {
    assert that != null;
    // The instanceof test comes first and short-circuits, which keeps the cast safe; the
    // superclass similarity runs only after the deltas match by reference.
    return that instanceof DeltaAtom &&
           this.getDelta() == ((DeltaAtom)that).getDelta() &&
           super.similarAtom(that, trivial);
  }

  public DeltaAtom(List<Expr> args, int keys, boolean oneToOne, Expr expr,
                   Delta delta) {
    // The generated constructor installs the arguments, tokens and expression; the delta is set
    // afterwards and must be non-null, as setDelta asserts.
    this(args, keys, oneToOne, expr);
    this.setDelta(delta);
  }

  /** {@inheritDoc} */
  public void statelogCheck() {
    // The entity-insert, default-value and stage checks run in this order, each using this atom's
    // delta, before the superclass checks.
    checkEntityInsert(this, this.getDelta());
    checkDeltaDefaultValue(lookupDecl(), this.getDelta());
    checkDeltaStagePrevious(this.getDelta(), this.getStage());
    super.statelogCheck();
  }

  /** @inheritDoc */
  public int structHash() {
    // With seed 809 and multiplier 991, a superclass hash of 0 and a delta hash of 0 give 991 *
    // 809 = 801719. Larger values wrap silently in int arithmetic. Equal delta references always
    // yield equal delta hashes, so this stays consistent with equiv.
    int result = 809;
    result = 991 * result + super.structHash();
    result = 991 * result + getDelta().hashCode();
    return result;
  }

  /** @inheritDoc */
  public Formula rewriteToInsertion() {
    // The atom already carries its delta, so insertion, deletion and delta/non-delta rewriting
    // each return a detached deep copy of it unchanged.
    return this.fullCopy();
  }

  /** @inheritDoc */
  public Formula rewriteToDeletion() {
    return this.fullCopy();
  }

  /** @inheritDoc */
  public Formula rewriteToDeltaNonDelta() {
    return this.fullCopy();
  }

  /**
   * Set the <code>Delta</code> of the atom.
   *
   * @param delta the new <code>Delta</code> of the atom.
   */
  public void setDelta(Delta delta) {
    assert delta != null;
    this._delta = delta;
  }

  /**
   * Return the <code>Delta</code> of this atom.
   *
   * @return the <code>Delta</code> of this atom.
   */
  public Delta getDelta() {
    return this._delta;
  }

        public DeltaAtom() {
        }

        public void init$Children() {
                // Two child slots: slot 0 starts as an empty argument list, and slot 1 (the
                // expression) stays null until set.
                children = new ASTNode[2];
                setChild(new List(), 0);
        }

        public DeltaAtom(
            List<Expr> p0,
            int p1, boolean p2,
            Expr p3        ) {
                // The arguments go in slot 0 and the expression in slot 1; the key count and
                // one-to-one flag are plain tokens, not children.
                setChild(p0, 0);
                setKeys(p1);
                setOneToOne(p2);
                setChild(p3, 1);
        }

        protected int numChildren() {
                return 2;
        }

        public boolean mayHaveRewrite() {
                return false;
        }

        public void setArgList(List<Expr> list) {
                setChild(list, 0);
        }

        public int getNumArg() {
                return getArgList().getNumChild();
        }

        public int getNumArgNoTransform() {
                return getArgListNoTransform().getNumChildNoTransform();
        }

        public Expr getArg(int i) {
                return (Expr)getArgList().getChild(i);
        }

        public void addArg(Expr node) {
                // The transforming getter is used only when the node is attached and has
                // evaluation state; a detached node reads its list directly.
                List<Expr> list = (this.parent != null && state != null) ? this.getArgList() : this.getArgListNoTransform();
                list.addChild(node);
        }

        public void addArgNoTransform(Expr node) {
            List<Expr> list = this.getArgListNoTransform();
            list.addChild(node);
        }

        public void setArg(Expr node, int i) {
                List<Expr> list = getArgList();
                list.setChild(node, i);
        }

        public List<Expr> getArgs() {
                return getArgList();
        }

        public List<Expr> getArgsNoTransform() {
                return getArgListNoTransform();
        }

        public List<Expr> getArgList() {
                List<Expr> list = (List<Expr>)getChild(0);
                list.getNumChild();
                return list;
        }

        public List<Expr> getArgListNoTransform() {
                return (List<Expr>)getChildNoTransform(0);
        }

        public void setKeys(int value) {
                tokenint_Keys = value;
        }

        public int getKeys() {
                return tokenint_Keys;
        }

        public void setOneToOne(boolean value) {
                tokenboolean_OneToOne = value;
        }

        public boolean getOneToOne() {
                return tokenboolean_OneToOne;
        }

        public void setExpr(Expr node) {
                setChild(node, 1);
        }

        public Expr getExpr() {
                return (Expr)getChild(1);
        }

        public Expr getExprNoTransform() {
                return (Expr)getChildNoTransform(1);
        }
  public boolean bindsHeadExistential(VarDecl var) {
    // All three conditions must hold. Argument 0 is read only when the delta creates an entity and
    // the declaration is a type, so in that case the atom needs at least one argument.
    state();
    return this.getDelta().createsEntity() &&
           this.decl().isType() &&
           var.usesAsVar().contains(getArg(0));
  }
  public StringBuilder pp(StringBuilder sb, boolean delta) {
    // Output order is delta marker, then predicate expression, then whatever ppHelper appends.
    state();
    this.getDelta().pp(sb, delta);
    getExpr().pp(sb, delta);
    return ppHelper(sb, delta);
  }
  public Delta getDeltaModifier() {
    state();
    return this.getDelta();
  }
  public boolean isUpsert() {
    state();
    return this.getDelta().isUpsert();
  }
  public boolean isDelete() {
    state();
    return this.getDelta().isDelete();
  }
  public boolean isInsert() {
    state();
    return this.getDelta().isInsert();
  }
  public String predicateName() {
    state();
    // The delta prefix is prepended to the superclass name, while baseName returns that name
    // without the prefix.
    return this.getDelta().prefix() + super.predicateName();
  }
  public String baseName() {
    state();
    return super.predicateName();
  }
  public boolean hasDelta() {
    state();
    return true;
  }
  public boolean isDelta() {
    state();
    return true;
  }
  public boolean isImplicitDelta() {
    state();
    return false;
  }
  public boolean containsRefmodeBinding(Predicate r, VarDecl var) {
    state();
    return deltaContainsRefmodeBinding(this, this.getDelta(), r, var);
  }
  public boolean hasUpsert() {
    state();
    return isUpsert();
  }
  public String friendlyPredicateName() {
    state();
    // The friendly name comes straight from the expression child and carries no delta prefix.
    return getExpr().friendlyPredicateName();
  }
  public PredicateReference Define_PredicateReference_enclosingPredRef(ASTNode caller, ASTNode child) {
    // Only the expression child sees this atom as its enclosing predicate reference; every other
    // caller defers to the superclass.
    if (caller == getExprNoTransform()) {
      return this;
    }
    else {
      return super.Define_PredicateReference_enclosingPredRef(caller, child);
    }
  }
  public boolean Define_boolean_isHigherOrder(ASTNode caller, ASTNode child) {
    if (caller == getExprNoTransform()) {
      // For the expression child, higher-order status is whether that expression itself reports
      // being a predicate expression.
      return getExpr().isPredicateExpr();
    }
    else {
      return super.Define_boolean_isHigherOrder(caller, child);
    }
  }
  public boolean Define_boolean_isPredicateExpr(ASTNode caller, ASTNode child) {
    // Argument-list children are checked first and are never predicate expressions. The expression
    // child is one unless it is a plain name.
    if (caller == getArgListNoTransform()) {
      caller.getIndexOfChild(child);
      return false;
    }
    else {
      if (caller == getExprNoTransform()) {
        return !getExpr().isName();
      }
    }
    return super.Define_boolean_isPredicateExpr(caller, child);
  }
  public boolean Define_boolean_isDeltaUse(ASTNode caller, ASTNode child) {
    // Every child of the argument list, at any index, counts as a delta use.
    if (caller == getArgListNoTransform()) {
      caller.getIndexOfChild(child);
      return true;
    }
    else {
      return super.Define_boolean_isDeltaUse(caller, child);
    }
  }
  /**
   * The node declares no rewrite, so rewriting defers entirely to the superclass.
   */
  public ASTNode rewriteTo() {
    return super.rewriteTo();
  }
}
