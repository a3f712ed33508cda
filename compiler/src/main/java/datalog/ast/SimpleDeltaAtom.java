/*
 * An atom that carries a Delta kind (INSERT, DELETE or UPSERT, among others) on top of SimpleAtom.
 * getName prepends the delta's prefix to the stored name, so every inherited method that reads
 * getName sees the prefixed form; these include equiv, similarAtom, structHash and
 * collectPredicateNames. The delta rewrites return deep copies, because the atom already is a
 * delta. The four-argument constructors leave the delta unset, so setDelta must be called before
 * getName or any delta query is used.
 */
package datalog.ast;

import beaver.Symbol;

import com.dalbelix.compiler.Delta;
import com.dalbelix.compiler.VarDecl;
import com.dalbelix.compiler.predicates.Predicate;

public class SimpleDeltaAtom extends SimpleAtom implements Cloneable, Deltaed {
    public void flushCache() {
        super.flushCache();
    }

    public void flushCollectionCache() {
        super.flushCollectionCache();
    }

    @Override
    public SimpleDeltaAtom clone() throws CloneNotSupportedException {
        // Resets the evaluation flags copied from the source, the same way SimpleAtom.clone does.
        SimpleDeltaAtom node = (SimpleDeltaAtom) super.clone();
        node.in$Circle(false);
        node.is$Final(0);
        return node;
    }

    @Override
    public SimpleDeltaAtom copy() {
        try {
            SimpleDeltaAtom node = clone();
            node.parent = null;
            if (children != null) {
                node.children = (ASTNode[]) children.clone();
            }
            return node;
        }
        catch (CloneNotSupportedException e) {
            throw new Error("Error: clone not supported for " + getClass().getName());
        }
    }

    @Override
    public SimpleDeltaAtom fullCopy() {
        // Deep copy: each non-null child is copied and re-parented under the new tree.
        SimpleDeltaAtom tree = copy();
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
        return that instanceof SimpleDeltaAtom;
    }

    /**
     * The inherited check already compares the prefixed names. Comparing the delta directly also
     * separates kinds whose prefixes might coincide.
     */
    public boolean equiv(Object that) {
        if (that instanceof SimpleDeltaAtom) {
            SimpleDeltaAtom s = (SimpleDeltaAtom)that;
            return super.equiv(s) && getDelta() == s.getDelta();
        } else {
            return false;
        }
    }

  /**
   * Tests if the other atom is a SimpleDeltaAtom with the same delta that is otherwise similar.
   */
  @Override
  public boolean similarAtom(AbstractAtom that, boolean trivial) {
    assert that != null;
    return that instanceof SimpleDeltaAtom && 
      getDelta() == ((SimpleDeltaAtom)that).getDelta() &&
      super.similarAtom(that, trivial);
  }

    /**
     * Stays null until setDelta is called. The only constructor that sets it is the five-argument
     * one.
     */
    private Delta _delta = null;
    /**
     * The three delta-specific checks (entity insert, default value, previous stage) run before
     * the inherited statelog checks.
     */
    public void statelogCheck() {
        checkEntityInsert(this, getDelta());
        checkDeltaDefaultValue(lookupDecl(), getDelta());
        checkDeltaStagePrevious(getDelta(), getStage());
        super.statelogCheck();
    }

    /**
     * Chains to the four-argument constructor, then sets the delta, which is required to be
     * non-null.
     */
    public SimpleDeltaAtom(List<Expr> argList, int keys, boolean oneToOne, String name, Delta delta) {
        this(argList, keys, oneToOne, name);
        setDelta(delta);
    }

    /**
     * Uses a seed and multiplier different from SimpleAtom's, then mixes in the delta's hash. The
     * inherited part already hashes the prefixed name.
     */
    public int structHash() {
        int result = 739;
        result = 569 * result + super.structHash();
        result = 569 * result + getDelta().hashCode();
        return result;
    }

    /**
     * These rewrites only copy the atom: it is already a delta, so no further delta is wrapped
     * around it.
     */
    public Formula rewriteToInsertion() {
        return fullCopy();
    }

    public Formula rewriteBodyToInsertion() {
        return fullCopy();
    }

    public Formula rewriteToDeletion() {
        return fullCopy();
    }

    public Formula rewriteBodyToDeletion() {
        return fullCopy();
    }
    
    public Formula rewriteToDeltaNonDelta() {
        return fullCopy();
    }

    public void setDelta(Delta delta) {
        // Null is rejected only when assertions are enabled.
        assert delta != null;
        this._delta = delta;
    }

    public Delta getDelta() {
        return _delta;
    }

 public SimpleDeltaAtom() {

  }

    public void init$Children() {
    children = new ASTNode[1];
    setChild(new List(), 0);
  }

 public SimpleDeltaAtom(List<Expr> argList, int keys, boolean oneToOne, String name) {
    setChild(argList, 0);
    setKeys(keys);
    setOneToOne(oneToOne);
    setName(name);
  }

 public SimpleDeltaAtom(List<Expr> argList, int keys, boolean oneToOne, Symbol name) {
    setChild(argList, 0);
    setKeys(keys);
    setOneToOne(oneToOne);
    setName(name);
  }

  protected int numChildren() {
    return 1;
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

  @SuppressWarnings({"unchecked", "cast"})    public int getNumArgNoTransform() {
    return getArgListNoTransform().getNumChildNoTransform();
  }

    public Expr getArg(int i) {
    return (Expr)getArgList().getChild(i);
  }

    public void addArg(Expr node) {
    List<Expr> list = (parent == null || state == null) ? getArgListNoTransform() : getArgList();
    list.addChild(node);
  }

  @SuppressWarnings({"unchecked", "cast"})    public void addArgNoTransform(Expr node) {
    List<Expr> list = getArgListNoTransform();
    list.addChild(node);
  }

  @SuppressWarnings({"unchecked", "cast"})    public void setArg(Expr node, int i) {
    List<Expr> list = getArgList();
    list.setChild(node, i);
  }

    public List<Expr> getArgs() {
    return getArgList();
  }

  @SuppressWarnings({"unchecked", "cast"})    public List<Expr> getArgsNoTransform() {
    return getArgListNoTransform();
  }

    public List<Expr> getArgList() {
    List<Expr> list = (List<Expr>)getChild(0);
    list.getNumChild();
    return list;
  }

  @SuppressWarnings({"unchecked", "cast"})    public List<Expr> getArgListNoTransform() {
    return (List<Expr>)getChildNoTransform(0);
  }

    public void setKeys(int value) {
    this.tokenint_Keys = value;
  }

 @Override
    public int getKeys() {
    return tokenint_Keys;
  }

    public void setOneToOne(boolean value) {
    this.tokenboolean_OneToOne = value;
  }

 @Override
    public boolean getOneToOne() {
    return tokenboolean_OneToOne;
  }

    public void setName(String value) {
    this.tokenString_Name = value;
  }

 @Override
    public void setName(Symbol symbol) {
        if (symbol.value != null && !(symbol.value instanceof String))
        throw new UnsupportedOperationException("setName is only valid for String lexemes");
        tokenString_Name = (String)symbol.value;
        Namestart = symbol.getStart();
    Nameend = symbol.getEnd();
    }

    /**
     * Returns the stored name without the delta prefix. An unset name reads as "".
     */
    public String refined__SimpleDeltaAtom_getName() {
    return tokenString_Name != null ? tokenString_Name : "";
  }

    /**
     * Throws if called before the delta is set, because getDelta() is still null then.
     */
    public String getName() {
    return getDelta().prefix() + refined__SimpleDeltaAtom_getName();
  }

 /**
  * True only when the delta creates entities, the declared predicate is a type, and the variable
  * is used as this atom's first argument.
  */
 @Override
    public boolean bindsHeadExistential(VarDecl var) {
      state(); {
      return getDelta().createsEntity() && decl().isType() &&
        var.usesAsVar().contains(getArg(0));
    }
  }

 @Override
    public Delta getDeltaModifier() {
      state(); {
      return getDelta();
    }
  }

 @Override
    public boolean isUpsert() {
      state(); {
      return getDelta().isUpsert();
    }
  }

 @Override
    public boolean isDelete() {
      state(); {
      return getDelta().isDelete();
    }
  }

 @Override
    public boolean isInsert() {
      state(); {
      return getDelta().isInsert();
    }
  }

 @Override
    public boolean hasDelta() {
      state(); {
      return true;
    }
  }

 @Override
    public boolean isDelta() {
      state(); {
      return true;
    }
  }

 @Override
    public boolean isImplicitDelta() {
      state(); {
      return false;
    }
  }

 @Override
    public boolean containsRefmodeBinding(Predicate r, VarDecl var) {
      state(); {
      return deltaContainsRefmodeBinding(this, getDelta(), r, var);
    }
  }

 @Override
    public boolean hasUpsert() {
      state(); {
      return isUpsert();
    }
  }

    /**
     * Every node inside the argument list counts as a delta use. Queries from any other child are
     * passed on to the inherited definition.
     */
    public boolean Define_boolean_isDeltaUse(ASTNode caller, ASTNode child) {
    if (caller == getArgListNoTransform()) {
      caller.getIndexOfChild(child);
      return true;
    }
    else {
      return super.Define_boolean_isDeltaUse(caller, child);
    }
  }

    public ASTNode rewriteTo() {
      return super.rewriteTo();
    }

}
