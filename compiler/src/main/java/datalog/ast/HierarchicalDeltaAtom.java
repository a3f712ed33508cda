package datalog.ast;

import com.dalbelix.compiler.Delta;
import com.dalbelix.compiler.VarDecl;
import com.dalbelix.compiler.predicates.Predicate;

/**
 * A hierarchical atom that carries a delta modifier. The delta takes part in equivalence, in the
 * structural hash and in printing, and every delta query reads it.
 */
public class HierarchicalDeltaAtom extends HierarchicalAtom implements Cloneable, Deltaed {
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
  public HierarchicalDeltaAtom clone() throws CloneNotSupportedException {
    HierarchicalDeltaAtom node = (HierarchicalDeltaAtom) super.clone();
    // Clearing the circle flag and the final marker makes the clone evaluate attributes afresh
    // instead of reusing the source node's evaluation state.
    node.in$Circle(false);
    node.is$Final(0);
    return node;
  }
  @Override
  public HierarchicalDeltaAtom copy() {
      try {
          HierarchicalDeltaAtom node = clone();
          // The copy is detached from any parent. Only the child array is cloned, so children stay
          // shared with the source until fullCopy replaces them.
          node.parent = null;
          if(children != null)
              node.children = (ASTNode[]) children.clone();
          return node;
      } catch (CloneNotSupportedException e) {
          throw new Error("Error: clone not supported for " + getClass().getName());
      }
  }
  @Override
  public HierarchicalDeltaAtom fullCopy() {
      HierarchicalDeltaAtom tree = copy();
      if (children != null) {
          for (int i = 0; i < children.length; ++i) {
              ASTNode child = children[i];
              if (child != null) {
                  // Each non-null child is deep-copied and reattached by index. Null slots stay
                  // null.
                  child = child.fullCopy();
                  tree.setChild(child, i);
              }
          }
      }
      return tree;
  }
  @Override
  boolean canEquiv(Object that) { return that instanceof HierarchicalDeltaAtom; }
  @Override
  public boolean equiv(Object that) {
    if (that instanceof HierarchicalDeltaAtom) {
      HierarchicalDeltaAtom hda = (HierarchicalDeltaAtom) that;
      // The delta is compared with ==, by identity. Two atoms whose deltas are equal but distinct
      // objects are therefore not equivalent.
      return super.equiv(hda) && getDelta() == hda.getDelta();
    }
    else
    {
      return false;
    }
  }
  private Delta _delta = null;
  public HierarchicalDeltaAtom(List<Expr> args,
                               int keys,
                               boolean oneToOne,
                               Expr expr,
                               Delta delta) {
    // The four-argument constructor does not set the delta, so it must be set here before the node
    // is used.
    this(args, keys, oneToOne, expr);
    setDelta(delta);
  }
  @Override
  public void statelogCheck() {
    // The delta-specific checks run before the inherited checks.
    checkEntityInsert(this, this.getDelta());
    checkDeltaDefaultValue(this.lookupDecl(), this.getDelta());
    checkDeltaStagePrevious(this.getDelta(), this.getStage());
    super.statelogCheck();
  }
  @Override
  public int structHash() {
    int result = 557;
    result = 167 * result + super.structHash();
    // This throws if no delta was ever set, for example after the no-argument constructor.
    result = 167 * result + this.getDelta().hashCode();
    return result;
  }
  /**
   * Sets the delta modifier.
   *
   * @param delta The new delta modifier; must not be null.
   */
  @Override
  public void setDelta(Delta delta) {
    // This is only checked when assertions are enabled. Otherwise a null is stored and later fails
    // in structHash, pp and the isUpsert, isDelete and isInsert queries.
    assert(delta != null);
    this._delta = delta;
  }
  @Override
  public Delta getDelta() {
    return this._delta;
  }
  /**
   * This leaves the delta null; setDelta must be called before any delta query.
   */
  public HierarchicalDeltaAtom() {
    super();
  }
  /**
   * Initializes the child array to the correct size.
   * Initializes List and Opt nta children.
   * @apilevel internal
   * @ast method
   */
  @Override
  public void init$Children() {
    // Slot 0 holds the argument list and slot 1 the expression. Slot 1 stays null until setExpr or
    // a constructor fills it.
    children = new ASTNode[2];
    setChild(new List<Expr>(), 0);
  }
  public HierarchicalDeltaAtom(List<Expr> argList, int keys, boolean oneToOne, Expr expr) {
    setChild(argList, 0);
    setKeys(keys);
    setOneToOne(oneToOne);
    setChild(expr, 1);
  }
  /**
   * @apilevel low-level
   */
  @Override
  protected int numChildren() {
    return 2;
  }
  /**
   * @apilevel internal
   */
  @Override
  public boolean mayHaveRewrite() {
    return false;
  }
  /**
   * Setter for ArgList
   * @apilevel high-level
   */
  @Override
  public void setArgList(List<Expr> list) {
    setChild(list, 0);
  }
  /**
   * @return number of children in ArgList
   * @apilevel high-level
   */
  @Override
  public int getNumArg() {
    return getArgList().getNumChild();
  }
  /**
   * @return number of children in ArgList
   * This method does not invoke AST transformations
   * @apilevel low-level
   */
  @Override
  public int getNumArgNoTransform() {
    return getArgListNoTransform().getNumChildNoTransform();
  }
  /**
   * Retrieves the element at index {@code i} in ArgList.
   * @param i Index of the element to return.
   * @return The element at position {@code i}
   * @apilevel high-level
   */
  @Override
  public Expr getArg(int i) {
    return (Expr) getArgList().getChild(i);
  }
  /**
   * Append an element to ArgList
   * @apilevel high-level
   */
  @Override
  public void addArg(Expr node) {
    // A detached node (no parent or no state) is read without transformations.
    List<Expr> list = (parent == null || state == null) ? getArgListNoTransform() : getArgList();
    list.addChild(node);
  }
  /** @apilevel low-level 
   */
  @Override
  public void addArgNoTransform(Expr node) {
    List<Expr> list = getArgListNoTransform();
    list.addChild(node);
  }
  /**
   * Set the {@code i}th element of the ArgList list.
   * @apilevel low-level
   */
  @Override
  public void setArg(Expr node, int i) {
    List<Expr> list = getArgList();
    list.setChild(node, i);
  }
  /**
   * Getter for ArgList
   * @apilevel high-level
   */
  @Override
  public List<Expr> getArgs() {
    return getArgList();
  }
  /**
   * Getter for ArgList
   * @apilevel high-level
   */
  @Override
  public List<Expr> getArgsNoTransform() {
    return getArgListNoTransform();
  }
  /**
   * Retrieves the ArgList list.
   * @return The node representing the ArgList list.
   * @apilevel high-level
   */
  @Override
  public List<Expr> getArgList() {
    List<Expr> list = (List<Expr>) getChild(0);
    // The count is discarded; the call is made only for its effect on the list.
    list.getNumChild();
    return list;
  }
  /**
   * Retrieves the ArgList list.
   * <p><em>This method does not invoke AST transformations.</em></p>
   * @return The node representing the ArgList list.
   * @apilevel low-level
   */
  @Override
  public List<Expr> getArgListNoTransform() {
    return (List<Expr>) getChildNoTransform(0);
  }
  /**
   * Setter for Keys
   * @apilevel high-level
   */
  @Override
  public void setKeys(int value) {
    tokenint_Keys = value;
  }
  /**
   * Getter for Keys
   * @apilevel high-level
   */
  @Override
  public int getKeys() {
    return tokenint_Keys;
  }
  /**
   * Setter for OneToOne
   * @apilevel high-level
   */
  @Override
  public void setOneToOne(boolean value) {
    tokenboolean_OneToOne = value;
  }
  /**
   * Getter for OneToOne
   * @apilevel high-level
   */
  @Override
  public boolean getOneToOne() {
    return tokenboolean_OneToOne;
  }
  /**
   * Setter for Expr
   * @apilevel high-level
   */
  @Override
  public void setExpr(Expr node) {
    setChild(node, 1);
  }
  /**
   * Getter for Expr
   * @apilevel high-level
   */
  @Override
  public Expr getExpr() {
    return (Expr) getChild(1);
  }
  /**
   * Getter for Expr
   * <p><em>This method does not invoke AST transformations.</em></p>
   * @apilevel low-level
   */
  @Override
  public Expr getExprNoTransform() {
    return (Expr) getChildNoTransform(1);
  }
  /**
   * @attribute syn
   */
  @Override
  public StringBuilder pp(StringBuilder sb, boolean preserve) {
    state();
    assert sb != null;
    // The delta modifier is printed before the atom itself.
    this.getDelta().pp(sb, preserve);
    return super.pp(sb, preserve);
  }
  /**
   * @attribute syn
   */
  @Override
  public Delta getDeltaModifier() {
    state();
    
    return this.getDelta();
  }
  /**
   * @attribute syn
   */
  @Override
  public boolean isUpsert() {
    state();
    
    return this.getDelta().isUpsert();
  }
  /**
   * @attribute syn
   */
  @Override
  public boolean isDelete() {
    state();
    
    return this.getDelta().isDelete();
  }
  /**
   * @attribute syn
   */
  @Override
  public boolean isInsert() {
    state();
    
    return this.getDelta().isInsert();
  }
  /**
   * @attribute syn
   */
  @Override
  public boolean hasDelta() {
    state();
    
    // A delta atom always has an explicit delta, never an implicit one.
    return true;
  }
  /**
   * @attribute syn
   */
  @Override
  public boolean isDelta() {
    state();
    
    return true;
  }
  /**
   * @attribute syn
   */
  @Override
  public boolean isImplicitDelta() {
    state();
    
    return false;
  }
  /**
   * @attribute syn
   */
  @Override
  public boolean containsRefmodeBinding(Predicate r,
                                        VarDecl var) {
    state();
    
    // The delta is checked first. The first match in the delta or in any argument ends the search.
    if (deltaContainsRefmodeBinding(this, this.getDelta(), r, var)) {
        return true;
    }
    
    for (Expr e : this.getArgs()) {
        if (e.containsRefmodeBinding(r, var)) {
            return true;
        }
    }
    
    return false;
  }
  @Override
  public ASTNode rewriteTo() {
    return super.rewriteTo();
  }
}
