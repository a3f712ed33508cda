/*
 * Represents an atom whose predicate is already bound to a Predicate declaration, together with an
 * optional delta modifier, an optional stage and a negated-inverse flag. The node owns one child,
 * the argument list, plus two token values for the key count and the one-to-one flag.
 * setPredicateDeclaration must run before decl() or anything built on it (getBaseName, dumpString,
 * pp, predicateName, similarAtom, getLocalName) is used, because decl_compute asserts the
 * declaration is non-null. decl() caches its result only once the node is final, and flushCache
 * and clone both reset that cache.
 */
package datalog.ast;

import com.dalbelix.compiler.Delta;
import com.dalbelix.compiler.InternalCompilerException;
import com.dalbelix.compiler.Stage;
import com.dalbelix.compiler.predicates.Predicate;
import com.dalbelix.datastructure.Option;

/**
 * Base class for resolved atoms, i.e. atoms that appear after name resolution
 * (name resolution should give us an idea what predicate is being referred to)
 */
public class ResolvedAtom extends AbstractAtom implements Cloneable {

  /**
   * The predicate declaration associated with this ResolvedAtom
   */
  private Predicate _decl;
  /**
   * If the arg of a resolved atom is modified with a delta (+,-,^), then this
   * is set to that delta. Otherwise it is null and isDelta is false.
   */
  private Delta _delta;
  /**
   * The stage of the predicate in this ResolvedAtom (optional). If there is no
   * stage in this atom then this is null.
   */
  private Stage _stage;
  /**
   * Indicates whether this atom is a negated inverse atom g[] or not
   */
  private boolean _isNegatedInverse;

  /**
   * Besides the inherited caches, this drops the cached declaration, so the next decl() call reads
   * _decl again.
   */
  public void flushCache() {
    super.flushCache();
    decl_computed = false;
    decl_value = null;
  }
  public void flushCollectionCache() {
    super.flushCollectionCache();
  }
  @SuppressWarnings({"cast", "unchecked", "unused"})
  public ResolvedAtom clone() throws CloneNotSupportedException {
    ResolvedAtom node = (ResolvedAtom)super.clone();
    // The clone starts uncached and non-final, so it never reuses a cached declaration flag from
    // this node.
    node.decl_computed = false;
    node.decl_value = null;
    node.in$Circle(false);
    node.is$Final(false);
    return node;
  }
  @SuppressWarnings({"cast", "unchecked", "unused"})
  public ResolvedAtom copy() {
      try {
          ResolvedAtom node = clone();
          // Detaches the copy from the tree and gives it its own children array, but the child
          // nodes in that array are still the same objects until fullCopy replaces them.
          node.parent = null;
          if(this.children != null)
            node.children = (ASTNode[]) this.children.clone();
          return node;
      } catch (CloneNotSupportedException e) {
      }
      // Reached only when clone throws; the checked exception is swallowed and turned into an
      // Error.
      throw new Error("Error: clone not supported for " + getClass().getName());
  }
  @SuppressWarnings({"cast", "unchecked", "unused"})
  public ResolvedAtom fullCopy() {
    ResolvedAtom tree = copy();
    if (this.children != null) {
      for (int i = 0; i < this.children.length; ++i) {
        ASTNode child = this.children[i];
        if(child != null) {
          // Each non-null child is replaced by its own fullCopy, so the returned tree holds no
          // child object of this one; null slots stay null.
          child = child.fullCopy();
          tree.setChild(child, i);
        }
      }
    }
    return tree;
  }

  @Override
  public Option<String> getBaseName()
  {
    // Always returns some: the base name is derived from the bound declaration's full name, never
    // none.
    return Option.some(AbstractAtom.baseName(decl().getName()));
  }

  @Override
  public String dumpString()
  {
    return dumpStringCommon() + " [" + decl().getName() + ", " + getKeys() + ", level=" + getLevel() + "]";
  }

  @Override
  public void renamePredicate(PredicateName newName) {
    // The name shown by this atom is read from the bound declaration, so renaming here always
    // throws.
    throw new InternalCompilerException(this, "renamePredicate renaming is not supported on ResolvedAtom");
  }

  @SuppressWarnings("unchecked")
  @Override
  public boolean similarAtom(AbstractAtom that,
      boolean trivial) {
    assert that != null;
    // Deltas are compared only when this atom has one. Example: this '+' against that with no
    // delta gives false, but this with no delta against that '+' passes this check.
    boolean deltasSame = true;
    if (getDeltaModifier() != null )
      deltasSame = getDeltaModifier() == that.getDeltaModifier();
    // Declarations are matched by name here, whereas equiv requires the very same declaration
    // object.
    return decl().getName().equals(that.decl().getName()) &&
        getStage().equals(that.getStage()) &&
        deltasSame &&
        super.similarAtom(that, trivial);
  }

  /**
   * Sets the predicate declaration of this ResolvedAtom.
   * @param decl : Predicate to set as the predicate declaration
   */
  public void setPredicateDeclaration(Predicate decl) {
    // Null is rejected, which is what lets decl_compute assert a declaration exists once this
    // setter has run.
    assert decl != null;
    _decl = decl;
  }

  @Override
  public boolean isNegatedInverse()
  {
    return _isNegatedInverse;
  }

  public void setIsNegatedInverse(boolean negated)
  {
    _isNegatedInverse = negated;
  }

  @Override
  public Stage getExplicitStage() {
    return _stage;
  }

  public void setStage(Stage stage) {
    assert stage != null;
    _stage = stage;
  }

  public void setDeltaModifier(Delta delta) {
    // Null is rejected, so an atom with no delta is one whose setter was never called, and isDelta
    // then reports false.
    assert delta != null;
    _delta = delta;
  }

  /**
   * @return the local name of this resolved atom (if any) or Option.none
   */
  @Override
  public Option<String> getLocalName()
  {
    // The local name comes from the declaration, not from anything stored on the atom.
    return decl().getLocalName();
  }

  @Override
  public boolean canEquiv(Object that)
  {
    return that instanceof ResolvedAtom;
  }

  @Override
  public boolean equiv(Object that)
  {
    if (that instanceof ResolvedAtom)
    {
      ResolvedAtom other = (ResolvedAtom)that;
      // other.canEquiv(this) lets the other side refuse, keeping the test symmetric; declaration,
      // explicit stage and delta are all compared by identity.
      return other.canEquiv(this) &&
        super.equiv(other) &&
        this.decl() == other.decl() &&
        this.getExplicitStage() == other.getExplicitStage() &&
        this.getDeltaModifier() == other.getDeltaModifier();
    }
    return false;
  }
  @SuppressWarnings({"unchecked", "cast"})
  public ResolvedAtom() {
    super();


  }
  @SuppressWarnings({"unchecked", "cast"})
  public void init$Children() {

    // The single slot holds the argument list and starts as an empty List.
    children = new ASTNode[1];
    setChild(new List(), 0);

  }
  @SuppressWarnings({"unchecked", "cast"})
  public ResolvedAtom(List<Expr> p0, int p1, boolean p2) {
    setChild(p0, 0);
    setKeys(p1);
    setOneToOne(p2);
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
  public int getNumArgNoTransform() {
    return getArgListNoTransform().getNumChildNoTransform();
  }
  public Expr getArg(int i) {
    return (Expr)getArgList().getChild(i);
  }
  public void addArg(Expr node) {
    // While the node has no parent or no state, the argument is added through the no-transform
    // accessor instead of getArgList.
    List<Expr> list = (parent == null || state == null) ? getArgListNoTransform() : getArgList();
    list.addChild(node);
  }
  public void addArgNoTransform(Expr node) {
    List<Expr> list = getArgListNoTransform();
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
  @SuppressWarnings({"unchecked", "cast"})
  public List<Expr> getArgList() {
    List<Expr> list = (List<Expr>)getChild(0);
    // The returned count is discarded; the call is made only for what getNumChild does on the list
    // before it is handed back.
    list.getNumChild();
    return list;
  }
  @SuppressWarnings({"unchecked", "cast"})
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
  @SuppressWarnings({"unchecked", "cast"})
  public StringBuilder pp(StringBuilder sb,boolean verbose){
      state();
      // Prints the delta first, then the predicate's source name, then '@' and the stage when one
      // exists, and leaves the arguments to ppHelper.
      Delta d = getDeltaModifier();
      if (d != null)
        d.pp(sb, verbose);
      Predicate p = decl();
      String pname = p.getSourceName();
      sb.append(pname);
      if (hasStage())
      {
        sb.append("@");
        sb.append(getStage().toString());
      }
      return ppHelper(sb,verbose);
  }
  protected boolean decl_computed = false;
  protected Predicate decl_value;
  /**
   * Cached predicate declaration; the value is only kept once the node is final.
   */
  @SuppressWarnings({"unchecked", "cast"})
  public Predicate decl() {
    // A cached value is returned only after a computation that was allowed to mark itself
    // computed.
    if (decl_computed) {
      return decl_value;
    }
    ASTNode$State state = state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    decl_value = decl_compute();
    // Caching happens only if the node was final before computing and no boundary was crossed
    // meanwhile; otherwise each call reads _decl again.
    if (isFinal && num == state().boundariesCrossed) decl_computed = true;
    return decl_value;
  }
  /**
   * Fails when setPredicateDeclaration was never called on this node.
   */
  private Predicate decl_compute() {  assert _decl != null;

    return _decl; 
  }
  /**
   * <p>Returns the full name of the target predicate, including optional
   * delta (+,-, or ^) and stage (@next, @p ...) declarations.</p>
   */
  @SuppressWarnings({"unchecked", "cast"})
  public String predicateName() {
      state();
      StringBuilder result = new StringBuilder();
  
      // Example: a delta with prefix '+' on predicate p with stage S gives "+p@" followed by S's
      // string form; with neither, just "p".
      if (isDelta())
        result.append(getDeltaModifier().prefix());
      result.append(decl().getName());
      if (hasStage())
      {
        result.append('@');
        result.append(getExplicitStage());
      }
      return result.toString();
  }
  @SuppressWarnings({"unchecked", "cast"})
  public boolean hasStage() {
      state();
      return getExplicitStage() != null;
  }
  @SuppressWarnings({"unchecked", "cast"})
  public boolean isDiff() {
      state();
      // A resolved atom always reports false here.
      return false;
  }
  /**
   * <p>Get the delta modifier attached to this argument (if any).</p>
   */
  @SuppressWarnings({"unchecked", "cast"})
  public Delta getDeltaModifier() {
      state();
      return _delta;
  }
  @SuppressWarnings({"unchecked", "cast"})
  public boolean isDelta() {
      state();
      return getDeltaModifier() != null;
  }
  @SuppressWarnings({"unchecked", "cast"})
  public boolean isUpsert() {
      state();
      // With no delta, isDelta is false and the && stops before getDeltaModifier() is
      // dereferenced; isInsert and isDelete follow the same pattern.
      return isDelta() && getDeltaModifier().isUpsert();
  }
  @SuppressWarnings({"unchecked", "cast"})
  public boolean isInsert() {
      state();
      return isDelta() && getDeltaModifier().isInsert();
  }
  @SuppressWarnings({"unchecked", "cast"})
  public boolean isDelete() {
      state();
      return isDelta() && getDeltaModifier().isDelete();
  }
  public ASTNode rewriteTo() {
    return super.rewriteTo();
  }
}
