/*
 * Eq is an equality formula with two child expressions, the left side in slot 0 and the right side
 * in slot 1. It has three shapes: a forward predicate invocation (the left side is an Invocation
 * and the right side is its value), a reverse invocation written `y = f[x]` (the right side is an
 * Invocation and the left side is atomic), and a plain comparison. Most queries test the forward
 * shape first, then the reverse shape. They forward to the invocation side and treat the other
 * side as the trailing value argument. Memoized attributes keep a value plus a computed flag,
 * which flushCache and clone reset. The Define_* methods answer inherited queries according to
 * which child asks. During the first rewrite phase, some rule-head equalities become a
 * FunctionDef.
 */
package datalog.ast;

import com.dalbelix.compiler.Delta;
import com.dalbelix.compiler.ErrorMessages;
import com.dalbelix.compiler.VarDecl;
import com.dalbelix.compiler.inference.InferenceResult;
import com.dalbelix.compiler.inference.InferenceResults;
import com.dalbelix.compiler.predicates.Polymorphic;
import com.dalbelix.compiler.predicates.Predicate;
import com.dalbelix.compiler.properties.PredicateProperties;
import com.dalbelix.compiler.properties.PredicateProperty;
import com.dalbelix.datastructure.Arity;
import com.dalbelix.datastructure.Option;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;

import scala.collection.GenSet$;
import scala.collection.Set;
import scala.collection.Set$;

/** @ast class */
public class Eq extends Comparison implements Cloneable {
  @Override
  public void flushCache() {
    // Clears the computed flag of every memoized attribute so the next call recomputes it. The
    // Option-valued caches are also set to null. The boolean value field is left as is because its
    // flag already guards it.
    super.flushCache();
    isPredicatePropertyDeclaration_computed = false;
    name_computed = false;
    name_value = null;
    lookupDecl_computed = false;
    lookupDecl_value = null;
  }
  @Override
  public void flushCollectionCache() {
    super.flushCollectionCache();
  }
  @Override
  @SuppressWarnings({"unchecked", "cast"})
  public Eq clone() throws CloneNotSupportedException {
    // super.clone copies fields shallowly, so the clone would otherwise reuse this node's cached
    // attribute values. Resetting the flags makes the clone compute them afresh.
    Eq node = (Eq)super.clone();
    node.isPredicatePropertyDeclaration_computed = false;
    node.name_computed = false;
    node.name_value = null;
    node.lookupDecl_computed = false;
    node.lookupDecl_value = null;
    node.in$Circle(false);
    node.is$Final(0);
    return node;
  }
  @Override
  @SuppressWarnings({"unchecked", "cast"})
  public Eq copy() {
    try {
      // The copy is shallow: it is detached from any parent, and the children array is cloned so
      // that setChild on the copy does not write into this node's array. The child nodes
      // themselves are still shared. A CloneNotSupportedException is swallowed here and turned
      // into the Error below.
      Eq node = (Eq) clone();
      node.parent = null;
      if(children != null) node.children = (ASTNode[]) children.clone();
      return node;
    } catch (CloneNotSupportedException e) {
    }
    throw new Error("Error: clone not supported for " + getClass().getName());
  }
  @Override
  public Eq fullCopy() {
    // Makes a deep copy by recursively fullCopying each non-null child and installing it with
    // setChild. This overwrites the shared entries that copy() left in the cloned array.
    Eq tree = copy();
    if (children != null) {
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
  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isCompilerPragma() {
    if (isPredicateInvocation() && getLhs() instanceof Application)
      return ((Application) getLhs()).isCompilerPragma();
    return false;
  }
  /**
   * {@inheritDoc}
   */
  @Override
  boolean canEquiv(Object that) { 
    return that instanceof Eq;
  }
  /**
   * {@inheritDoc}
   */
  @Override
  public boolean equiv(Object that) {
    if (that instanceof Eq)
      return super.equiv(that);
    return false;
  }
  /**
   * {@inheritDoc}
   */
  @Override
  public Set<Expr> findCandidates() {
    // Candidates exist only for the two invocation shapes; any other shape reports a hierarchical
    // error. The result is the union of each invocation argument's candidates, starting from an
    // empty Scala set. With no arguments the set stays empty. The casts let the Java code call
    // Scala's ++ with the GenSet builder.
    if (!isPredicateInvocation() && !isPredicateInvocationReverse())
      return hierarchicalError();
    Set<Expr> cands = Set$.MODULE$.empty();
    for (Expr e : getInvocationArgs())
      cands = (Set<Expr>)((scala.collection.GenSet) cands).$plus$plus(e.findCandidates(),
                                          GenSet$.MODULE$.canBuildFrom());
    return cands;
  }

  @Override
  public boolean isEquality() {
    return true;
  }

  @Override
  public Expr getEqualityLhs() {
    // If the left side is a one-argument Application whose declared name builtInEqualityName
    // accepts, the equality's real left operand is that single argument. The child is read without
    // triggering rewrites.
    Expr lhs = getLhsNoTransform();
    if (lhs instanceof Application) {
      Application app = (Application) lhs;
      if (builtInEqualityName(app.decl().getName()) && app.getArgsNoTransform().getNumChildNoTransform() == 1)
        return app.getArg(0);
    }
    return lhs;
  }

  @Override
  public Expr getEqualityRhs() {
    // Mirrors getEqualityLhs for the right side.
    Expr rhs = getRhsNoTransform();
    if (rhs instanceof Application) {
      Application app = (Application) rhs;
      if (builtInEqualityName(app.decl().getName()) && app.getArgsNoTransform().getNumChildNoTransform() == 1)
        return app.getArg(0);
    }
    return rhs;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void wellFormedHeadCheck() {
    // A plain equality in a rule head is legal only when its left side is an Application and its
    // right side is not atomic. That is exactly the shape rewriteTo turns into a FunctionDef. The
    // invocation shapes are exempt from this check.
    if (!isPredicateInvocation() && !isPredicateInvocationReverse()) {
      if (!(getLhs() instanceof Application) || getRhs() instanceof AtomicExpr) {
        problem(ErrorMessages.ILLEGAL_HEAD_ELEMENT, pp());
      }
    }
  }
  /**
   * {@inheritDoc}
   */
  @Override
  public void typeCheck() {
    super.typeCheck();
    // Head-only checks. In the forward form the value must fit the expected type, a constructor's
    // value must be a head-existential variable, and a refmode's first argument (its key) must be
    // one. The reverse form applies the same two declaration checks with the sides swapped, but
    // has no containment check.
    if (ruleHead()) {
      if (isPredicateInvocation()) {
        getRhs().checkContainment(getRhs().expectedType());
        if (getLhs() instanceof Application) {
          Application lhs = (Application) getLhs();
          if (lhs.hasDecl()) {
            Predicate lhsDecl = lhs.decl();
            if (lhsDecl.isConstructor() &&
                !getRhs().isHeadExistentialVariable()) {
              problem(ErrorMessages.CONSTRUCTOR_VALUE_NONEXISTENTIAL, lhsDecl.toString());
            } else if (lhsDecl.isRefMode() && !lhs.getArg(0).isHeadExistentialVariable()) {
              problem(ErrorMessages.REFMODE_KEY_NONEXISTENTIAL, lhsDecl.toString());
            }
          }
        }
      } else if (isPredicateInvocationReverse()) {
        if (getRhs() instanceof Application) {
          Application rhs = (Application) getRhs();
          if (rhs.hasDecl()) {
            Predicate rhsDecl = rhs.decl();
            if (rhsDecl.isConstructor() &&
                !getLhs().isHeadExistentialVariable()) {
              problem(ErrorMessages.CONSTRUCTOR_VALUE_NONEXISTENTIAL, rhsDecl.toString());
            } else if (rhsDecl.isRefMode() && !rhs.getArg(0).isHeadExistentialVariable()) {
              problem(ErrorMessages.REFMODE_KEY_NONEXISTENTIAL, rhsDecl.toString());
            }
          }
        }
      }
    }
  }
  /**
   * {@inheritDoc}
   */
  @Override
  public boolean contributesToTypeDeclaration() {
    // Only an equality between two variable names feeds type declarations.
    return getLhs() instanceof VarName && getRhs() instanceof VarName;
  }
  /**
   * {@inheritDoc}
   */
  @Override
  public Option<Expr> getInvocationHead() {
    // The shape tests guarantee the Invocation casts hold. A plain comparison has no invocation
    // head.
    if (isPredicateInvocation())
      return ((Invocation) getLhs()).getInvocationHead();
    else if (isPredicateInvocationReverse())
      return ((Invocation) getRhs()).getInvocationHead();
    return Option.none();
  }
  /**
   * {@inheritDoc}
   */
  @Override
  String comparisonName() {
    // The same "eq_2" name is special-cased in Define_boolean_hasDeclaredType below.
    return "eq_2";
  }
  /**
   * {@inheritDoc}
   */
  @Override
  public void nameCheck() {
    // For a negated equality, every side that is an Application is name-checked as an atom, with
    // the opposite side as its value. When both sides are Applications, both are checked.
    if (!isPositive()) {
      if (getLhs() instanceof Application)
        AbstractAtom.nameCheckNegateHelper(
            new ApplicationAtom(this, (Application) getLhs(), getRhs()));
      if (getRhs() instanceof Application)
        AbstractAtom.nameCheckNegateHelper(
            new ApplicationAtom(this, (Application) getRhs(), getLhs()));
    }
  }
  public Eq() {
    super();
  }
  /**
   * Initializes the child array to the correct size.
   * @apilevel internal
   */
  public void init$Children() {
    // One slot for each side, indexed 0 (left) and 1 (right).
    children = new ASTNode[2];
  }
  public Eq(Expr p0, Expr p1) {
    setChild(p0, 0);
    setChild(p1, 1);
  }
  /**
   * @apilevel low-level
   */
  protected int numChildren() {
    return 2;
  }
  /**
   * @apilevel internal
   */
  public boolean mayHaveRewrite() {
    // Always true; rewriteTo decides whether a rewrite actually applies.
    return true;
  }
  /**
   * Setter for lhs
   * @apilevel high-level
   */
  public void setLhs(Expr node) {
    setChild(node, 0);
  }
  /**
   * Getter for lhs
   * @apilevel high-level
   */
  public Expr getLhs() {
    // Goes through getChild, which may apply rewrites, unlike getLhsNoTransform.
    return (Expr) getChild(0);
  }
  /**
   * Retrieves the lhs child.
   * The {@code lhs} child is a syntactic child of this node.
   * @apilevel low-level
   */
  public Expr getLhsNoTransform() {
    return (Expr) getChildNoTransform(0);
  }
  /**
   * Setter for rhs
   * @apilevel high-level
   */
  public void setRhs(Expr node) {
    setChild(node, 1);
  }
  /**
   * Getter for rhs
   * @apilevel high-level
   */
  public Expr getRhs() {
    return (Expr) getChild(1);
  }
  /**
   * Retrieves the rhs child.
   * The {@code rhs} child is a syntactic child of this node.
   * @apilevel low-level
   */
  public Expr getRhsNoTransform() {
    return (Expr) getChildNoTransform(1);
  }
  /**
   * {@inheritDoc}
   */
  @Override
  public String singleHeadAtomName() {
    // Only a left-side Application names a head atom, with its name reduced by baseName. The
    // reverse form and a name-less application both give "".
    state();
    Expr lhs = getLhs();
    if (lhs instanceof Application) {
      Application app = (Application) lhs;
      String name = app.getExpr().predicateName();
      return name != null ? baseName(name) : "";
    }
    return "";
  }
  /**
   * {@inheritDoc}
   */
  @Override
  public ArrayList<Formula> toDNF(int negationCount) {
    // Negation parity decides the result. An even count keeps this equality; an odd count turns it
    // into an Ne over the same two sides. For example, negationCount 3 yields [lhs != rhs].
    state();
    assert negationCount >= 0;
    ArrayList<Formula> result = new ArrayList<Formula>(1);
    if (negationCount % 2 == 0)
      result.add(this);
    else
      result.add(new Ne(getLhs(), getRhs()));
    return result;
  }
  /**
   * @return true if the equality is actually a predicate invocation
   * plus a trailing return value 
   */
  public boolean isPredicateInvocation() {
    state();
    // Any Invocation on the left counts, whatever the right side is. Because callers test this
    // first, an equality with Invocations on both sides is treated as forward.
    return getLhs() instanceof Invocation;
  }
  public boolean isPredicateInvocationReverse() {
    state();
    // The reverse shape also requires an atomic left side, so `f[x] = g[y]` is never reverse.
    return getRhs() instanceof Invocation && getLhs().isAtomicExpr();
  }
  /**
   * {@inheritDoc}
   */
  @Override
  public boolean hasAssignment() {
    state();
    return getLhs().isApplication();
  }
  /**
   * @attribute syn
   */
  protected boolean isPredicatePropertyDeclaration_computed = false;

  /**
   * @attribute syn
   */
  protected boolean isPredicatePropertyDeclaration_value;

  /**
   * A predicate property declaration is given as a predicate
   * invocation, which is otherwise identical to a predicate
   * declaration
   * @attribute syn
   */

  public boolean isPredicatePropertyDeclaration() {
    // The value is computed on every call but cached only when the node is final and
    // state().boundariesCrossed did not change during the computation. Otherwise the next call
    // computes it again. name and lookupDecl follow the same pattern.
    if (isPredicatePropertyDeclaration_computed) {
      return isPredicatePropertyDeclaration_value;
    }
    ASTNode$State state = state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    isPredicatePropertyDeclaration_value = isPredicatePropertyDeclaration_compute();
    if (isFinal && num == state().boundariesCrossed) {
      isPredicatePropertyDeclaration_computed = true;
    }
    return isPredicatePropertyDeclaration_value;
  }

  /**
   * @apilevel internal
   */
  private boolean isPredicatePropertyDeclaration_compute() {
    // Takes the predicate name from whichever side is the invocation Application. The equality is
    // a property declaration if any registered PredicateProperty recognizes that name. A null
    // name, or any other shape, gives false.
    String predName = null;
      if (isPredicateInvocation() && getLhs() instanceof Application) {
          Application lhs = (Application) getLhs();
          predName = lhs.predicateName();
      // `y = f[x]` syntax
      } else if (isPredicateInvocationReverse() && getRhs() instanceof Application) {
          Application rhs = (Application) getRhs();
          predName = rhs.predicateName();
      } else {
          return false;
      }

      if (predName != null) {
          for (PredicateProperty<?> prop : PredicateProperties.getAll()) {
                if (prop.isDeclaration(predName)) {
                  return true;
                }
          }
      }
      return false;
  }
  /**
   * {@inheritDoc}
   */
  @Override
  public String opString() {
    state();
    return "=";
  }
  /**
   * {@inheritDoc}
   */
  @Override
  public Delta getDeltaModifier() {
    state();
    // The invocation side carries the delta modifier; a plain comparison falls back to the
    // inherited one.
    if (isPredicateInvocation())
    	return ((Invocation) getLhs()).getDeltaModifier();
    else if (isPredicateInvocationReverse())
        return ((Invocation) getRhs()).getDeltaModifier();
    return super.getDeltaModifier();
  }
  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isDiff() {
    state();
    // An equality is never a diff.
    return false;
  }
  /**
   * {@inheritDoc}
   */
  @Override
  public boolean hasStage() {
    state();
    // True only when the invocation side, in either shape, has a stage.
    return (isPredicateInvocation() && ((Invocation) getLhs()).hasStage()) ||
    		(isPredicateInvocationReverse() && ((Invocation) getRhs()).hasStage());
  }
  /**
   * {@inheritDoc}
   */
  @Override
  public boolean containsConstructorBinding(VarDecl var) {
    // True only when the invocation side is an Application of a declared constructor and the value
    // side is a VarName declared by var. For example, with constructor C, `C[a] = v` binds v but
    // not a.
    state();
    Application constructorApp = null;
    Expr lastArg = null;
    if (isPredicateInvocation() && getLhs() instanceof Application) {
      constructorApp = (Application) getLhs();
      lastArg = getRhs();
    } else if (isPredicateInvocationReverse() && getRhs() instanceof Application) {
      constructorApp = (Application) getRhs();
      lastArg = getLhs();
    }
    if (constructorApp == null) return false;
    if (constructorApp.hasDecl() &&
        constructorApp.decl().isConstructor() &&
        lastArg instanceof VarName)
      if (((VarName) lastArg).decl().equals(var))
        return true;
    return false;
  }
  @Override
  public boolean containsRefmodeBinding(Predicate pred, VarDecl var) {
    state();
    if (isPredicateInvocation()) {
      return ((Invocation) getLhs()).isBindingRefmodeApp(pred, var);
    } else if (isPredicateInvocationReverse()) {
      return ((Invocation) getRhs()).isBindingRefmodeApp(pred, var);
    } else {
      return false;
    }
  }
  @Override
  public boolean isDeclarationConjunction() {
    state();
    // Accepts either orientation: the variable may stand on the right or on the left.
    return (getRhs() instanceof VarName
            && getLhs().isDeclarationEqExpr((VarName) getRhs())) ||
           (getLhs() instanceof VarName
            && getRhs().isDeclarationEqExpr((VarName) getLhs()));
  }
  @Override
  public boolean isSimpleTypeConstraint() {
    // The invocation side must pass its own simple-type test and the value side must be atomic.
    // Plain comparisons use the inherited rule.
    state();
    if (isPredicateInvocation())
      return (getLhs().isSimpleTypeEqLhs() &&
              getRhs() instanceof AtomicExpr);
    else if (isPredicateInvocationReverse())
      return (getRhs().isSimpleTypeEqRhs() &&
              getLhs() instanceof AtomicExpr);
    else
      return super.isSimpleTypeConstraint();
  }
  /**
   * @attribute syn
   */
  protected boolean name_computed = false;

  /**
   * @attribute syn
   */
  protected Option<String> name_value;

  /**
   * @return the name, if this invocation is on a named predicate
   * @attribute syn
   */

  public Option<String> name() {
    if (name_computed) {
      return name_value;
    }
    ASTNode$State state = state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    name_value = name_compute();
    if (isFinal && num == state().boundariesCrossed) {
      name_computed = true;
    }
    return name_value;
  }

  /**
   * @apilevel internal
   */
  private Option<String> name_compute() {
  	// The invocation side supplies the name; a plain comparison has none.
  	if (isPredicateInvocation()) {
  		return ((Invocation) getLhs()).name();
  	} else if (isPredicateInvocationReverse()) {
  		return ((Invocation) getRhs()).name();
  	} else {
  		return Option.none();
  	}
  }
  /**
   * Gets the declaration of the specified invocation.
   * @returns the optional predicate
   * @attribute syn
   */
  protected boolean lookupDecl_computed = false;

  /**
   * Gets the declaration of the specified invocation.
   * @returns the optional predicate
   * @attribute syn
   */
  protected Option<Predicate> lookupDecl_value;

  /**
   * Gets the declaration of the specified invocation.
   * @returns the optional predicate
   * @attribute syn
   */

  public Option<Predicate> lookupDecl() {
    if (lookupDecl_computed) {
      return lookupDecl_value;
    }
    ASTNode$State state = state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    lookupDecl_value = lookupDecl_compute();
    if (isFinal && num == state().boundariesCrossed) {
      lookupDecl_computed = true;
    }
    return lookupDecl_value;
  }

  /**
   * @apilevel internal
   */
  private Option<Predicate> lookupDecl_compute() {
      // Plain comparisons fall back to the inherited lookup rather than returning none.
      if (isPredicateInvocation()) {
        return ((Invocation) getLhs()).lookupDecl();
      } else if (isPredicateInvocationReverse()) {
        return ((Invocation)getRhs()).lookupDecl();
      }

      return super.lookupDecl();
  }
  /**
   * {@inheritDoc}
   */
  @Override
  public java.util.List<Expr> getInvocationArgList() {
    // For an invocation, the value side is appended after the invocation's own arguments, so it is
    // last. A plain comparison yields a fresh list [lhs, rhs].
    state();
    if (isPredicateInvocation()) {
      java.util.List<Expr> l = ((Invocation) getLhs()).getInvocationArgList();
      l.add(getRhs());
      return l;
    } else if (isPredicateInvocationReverse()) {
      java.util.List<Expr> l = ((Invocation)getRhs()).getInvocationArgList();
      l.add(getLhs());
      return l;
    } else {
      java.util.List<Expr> l = new LinkedList<Expr>();
      l.add(getLhs());
      l.add(getRhs());
      return l;
    }
  }
  /**
   * {@inheritDoc}
   */
  @Override
  public Option<Expr> declArg(int arg) {
    // Maps a declared argument position to an expression. With arity n, position n-1 is the value
    // side and lower positions go to the invocation. For example, with arity 3, arg 2 is the
    // value, args 0 and 1 are delegated, and arg 3 gives none. A non-concrete arity also gives
    // none.
    state();
    if (isPredicateInvocation() || isPredicateInvocationReverse()) {
      Arity arity = decl().arity();
      if (!arity.isConcrete()) return Option.none();
      int arityVal = arity.intValue();
      if (arg < arityVal) {
        if (isPredicateInvocation())
          return (arg == arityVal - 1 ? Option.some(getRhs()) :
                  ((Invocation) getLhs()).declArg(arg));
        else
          return (arg == arityVal - 1 ? Option.some(getLhs()) :
                  ((Invocation) getRhs()).declArg(arg));

      }
      return Option.none();
    } else {
      return super.declArg(arg);
    }
  }
  /**
   * Only the invocation side has a value expression: the left side in the forward form, the right
   * side in the reverse form.
   */
  public boolean Define_boolean_hasValueExpr(ASTNode _caller, ASTNode _child) {
    if (_caller == getRhsNoTransform()) {
      return isPredicateInvocationReverse();
    } else if (_caller == getLhsNoTransform()) {
      return isPredicateInvocation();
    } else {
      return super.Define_boolean_hasValueExpr(_caller, _child);
    }
  }
  /**
   * The value expression handed to the invocation side is always the opposite child.
   */
  public Option<Expr> Define_Option_Expr__valueExpr(ASTNode _caller, ASTNode _child) {
    if (_caller == getRhsNoTransform()) {
      return isPredicateInvocationReverse() ? Option.some(getLhs())
                                      : Option.<Expr>none();
    } else if (_caller == getLhsNoTransform()) {
      return isPredicateInvocation() ? Option.some(getRhs())
                                      : Option.<Expr>none();
    } else {
      return super.Define_Option_Expr__valueExpr(_caller, _child);
    }
  }
  /**
   * For the right child in the forward form, the type counts as declared only for an "eq_2"
   * application whose first argument is a variable, and then it follows that variable's
   * declaration. In other shapes, a PredicateName or a variable with a declared type on the other
   * side decides. The left child is handled symmetrically.
   */
  public boolean Define_boolean_hasDeclaredType(ASTNode _caller, ASTNode _child) {
    if (_caller == getRhsNoTransform()) {
      if (isPredicateInvocation() && getLhs() instanceof Application) {
        Application lhsApp = (Application) getLhs();
        String predName = lhsApp.predicateName();
        // we need to handle the special-casing of "eq_2", which we
        // must defer to the type of the variable in the first argument
        if (predName != null && predName.equals("eq_2") &&
            (lhsApp.getArg(0) instanceof VarName)) {
          return ((VarName) lhsApp.getArg(0)).decl().hasDeclaredType();
        } else {
          return false;
        }
      } else {
        if (getLhs() instanceof PredicateName) return true;
        return (getLhs() instanceof VarName && 
                ((VarName) getLhs()).decl().hasDeclaredType());
      }
    } else if (_caller == getLhsNoTransform()) {
      if (isPredicateInvocationReverse() && getRhs() instanceof Application) {
        Application rhsApp = (Application) getRhs();
        String predName = rhsApp.predicateName();
        // see above
        if (predName != null && predName.equals("eq_2") &&
            (rhsApp.getArg(0) instanceof VarName)) {
          return ((VarName) rhsApp.getArg(0)).decl().hasDeclaredType();
        } else {
          return false;
        }
      } else {
        if (getRhs() instanceof PredicateName) return true;
        return (getRhs() instanceof VarName && 
                ((VarName) getRhs()).decl().hasDeclaredType());
      }
    } else {
      return super.Define_boolean_hasDeclaredType(_caller, _child);
    }
  }
  /**
   * The right child expects whatever the left child expects. For the left child, a plain
   * comparison derives a polymorphic type from both sides. In the invocation shapes, an unknown
   * declaration gives TOP and a default-value application gives its inferred type. A polymorphic
   * declaration gives the argument type at position keyArity, for example position 2 when there
   * are two keys. Any other declaration gives the program's value type for the predicate.
   */
  public InferenceResult Define_InferenceResult_expectedType(ASTNode _caller, ASTNode _child) {
    if (_caller == getRhsNoTransform()) {
      return getLhs().expectedType();
    } else if (_caller == getLhsNoTransform()) {
      if (!isPredicateInvocation() && !isPredicateInvocationReverse()) {
        Expr lhs = getLhs();
        Expr rhs = getRhs();
        return _computePolymorphicType(Arrays.asList(lhs, rhs),
                                       Option.some((Polymorphic) decl()));
      } else {
        Option<Predicate> decl = lookupDecl();
        if (decl.isNone()) {
          return InferenceResults.TOP;
        } else if (isPredicateInvocation()) {
          if (getLhs() instanceof Application &&
              ((Application) getLhs()).isDefaultValueApp()) {
            return getLhs().inferredType();
          } else if (decl.unwrap().isPolymorphic()) {
            Expr lhs = getLhs();
            if (lhs instanceof Application) {
              return (((Application) lhs).polymorphicArgType
                        (decl.unwrap().keyArity().intValue()));
            } else {
              return _computePolymorphicType(Arrays.asList(lhs, getRhs()),
                                             Option.some((Polymorphic) decl.unwrap()));
            }
          } else {
            return getProgram().valueType(decl.unwrap());
          }
        } else {
          if (getRhs() instanceof Application &&
              ((Application) getRhs()).isDefaultValueApp()) {
            return getRhs().inferredType();
          } else if (decl.unwrap().isPolymorphic()) {
            Expr rhs = getRhs();
            if (rhs instanceof Application) {
              return (((Application) getRhs()).polymorphicArgType
                        (decl.unwrap().keyArity().intValue()));
            } else {
              return _computePolymorphicType(Arrays.asList(getRhs(), getLhs()),
                                             Option.some((Polymorphic) decl.unwrap()));
            }
          } else {
            return getProgram().valueType(decl.unwrap());
          }
        }
      }
    } else {
      return super.Define_InferenceResult_expectedType(_caller, _child);
    }
  }
  /**
   * Both children see this equality as their enclosing invocation; queries from elsewhere go up to
   * the parent.
   */
  public Invocation Define_Invocation_enclosingInvocation(ASTNode _caller, ASTNode _child) {
    if (_caller == getRhsNoTransform()) {
      return this;
    } else if (_caller == getLhsNoTransform()) {
      return this;
    } else {
      return getParent().Define_Invocation_enclosingInvocation(this, _caller);
    }
  }
  /**
   * Only the value side gets the invocation's declaration. The invocation side itself, and both
   * children of a plain comparison, get null.
   */
  public Predicate Define_Predicate_enclosingPredDecl(ASTNode _caller, ASTNode _child) {
    if (_caller == getRhsNoTransform()) {
      if (isPredicateInvocation())
        return ((Invocation) getLhs()).decl();
      else
        return null;
    } else if (_caller == getLhsNoTransform()) {
      if (isPredicateInvocationReverse())
        return ((Invocation) getRhs()).decl();
      else
        return null;
    } else {
      return getParent().Define_Predicate_enclosingPredDecl(this, _caller);
    }
  }
  /**
   * Answers for hasDecl() in the same cases where enclosingPredDecl returns a declaration, and
   * false wherever that returns null.
   */
  public boolean Define_boolean_hasEnclosingPredDecl(ASTNode _caller, ASTNode _child) {
    if (_caller == getRhsNoTransform()) {
      if (isPredicateInvocation())
        return ((Invocation) getLhs()).hasDecl();
      else
        return false;
    } else if (_caller == getLhsNoTransform()) {
      if (isPredicateInvocationReverse())
        return ((Invocation) getRhs()).hasDecl();
      else
        return false;
    } else {
      return getParent().Define_boolean_hasEnclosingPredDecl(this, _caller);
    }
  }
  /**
   * In the forward form, the value side follows the binding context of the last declared position,
   * arity-1. For example, arity 3 checks position 2, and no declaration or arity 0 gives true. In
   * the reverse form, the invocation side is in binding context exactly when the left side is
   * bound. A plain comparison uses positions 0 and 1.
   */
  public boolean Define_boolean_inBindingContext(ASTNode _caller, ASTNode _child) {
    if (_caller == getRhsNoTransform()) {
      if (isPredicateInvocation()) {
        int arity = hasDecl() ? decl().arity().intValue() : 0;
        if (arity < 1) return true;
        return argInBindingContext(arity - 1);
      } else if (isPredicateInvocationReverse()) {
        return getLhs().isBound();
      } else {
        return argInBindingContext(1);
      }
    } else if (_caller == getLhsNoTransform()) {
      if (isPredicateInvocation()) {
        return getRhs().isBound();
      } else if (isPredicateInvocationReverse()) {
        int arity = hasDecl() ? decl().arity().intValue() : 0;
        if (arity < 1) return true;
        return argInBindingContext(arity - 1);
      } else {
        return argInBindingContext(0);
      }
    } else {
      return super.Define_boolean_inBindingContext(_caller, _child);
    }
  }
  /**
   * The value side counts as a delta use only when the invocation side is a DeltaApplication.
   */
  public boolean Define_boolean_isDeltaUse(ASTNode _caller, ASTNode _child) {
    if (_caller == getLhsNoTransform()) {
      return isPredicateInvocationReverse() && getRhs() instanceof DeltaApplication;
    } else   if (_caller == getRhsNoTransform()) {
      return isPredicateInvocation() && getLhs() instanceof DeltaApplication;
    } else {
      return super.Define_boolean_isDeltaUse(_caller, _child);
    }
  }
   
  @SuppressWarnings({"unchecked", "cast"})
  public ASTNode rewriteTo() {
    // Applies only in rewrite phase 1, inside a rule head, and not in the forward form. The right
    // side must be non-atomic and the left side an Application. duringRules is raised around the
    // rewrite and lowered once it returns.
    if (inExactRewritePhase(1) && ruleHead() && !isPredicateInvocation() && !(getRhs() instanceof AtomicExpr)) {
      if (getLhs() instanceof Application) {
        {
          state().duringRules++;
          ASTNode result = rewriteRule0();
          state().duringRules--;
          return result;
        }
      }
    }
    return super.rewriteTo();
  }
  @SuppressWarnings({"unchecked", "cast"})
  private FunctionDef rewriteRule0() {
                // The left Application becomes the function signature and the right side becomes
                // its body.
                return new FunctionDef((Application) getLhs(), getRhs());
            }
}
