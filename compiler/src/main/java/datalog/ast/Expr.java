package datalog.ast;

import com.dalbelix.compiler.Delta;
import com.dalbelix.compiler.ErrorMessages;
import com.dalbelix.compiler.InternalCompilerException;
import com.dalbelix.compiler.LegacySubstitution;
import com.dalbelix.compiler.ProtoBuf;
import com.dalbelix.compiler.Stage;
import com.dalbelix.compiler.Substitution;
import com.dalbelix.compiler.VarDecl;
import com.dalbelix.compiler.inference.InferenceResult;
import com.dalbelix.compiler.inference.InferenceResults;
import com.dalbelix.compiler.inference.IrIntersection;
import com.dalbelix.compiler.predicates.BooleanType;
import com.dalbelix.compiler.predicates.IntType;
import com.dalbelix.compiler.predicates.Predicate;
import com.dalbelix.compiler.predicates.PredicateUtils;
import com.dalbelix.compiler.predicates.StringType;
import com.dalbelix.datastructure.Option;

import java.math.BigInteger;

import scala.collection.GenSet;
import scala.collection.Set;
import scala.collection.Set$;

/**
 * A grammatical expression.
 */
abstract public class Expr extends FormulaOrExpr implements Cloneable {

  @Override
  public void flushCache() {
    // Every cached attribute of this class must be reset here, including the visit markers of the
    // two circular ones. Adding a cached attribute without resetting it leaves stale values after
    // the tree changes.
    super.flushCache();
    isBound_visited = -1;
    isBound_computed = false;
    isBound_initialized = false;
    isHeadExistential_computed = false;
    expectedType_computed = false;
    expectedType_value = null;
    inBindingContext_visited = -1;
    inBindingContext_computed = false;
    inBindingContext_initialized = false;
    isHigherOrder_computed = false;
    isPredicateExpr_computed = false;
    isDeltaUse_computed = false;
    isQuoted_computed = false;
  }
  @Override
  public void flushCollectionCache() {
    super.flushCollectionCache();
  }
  @Override
  @SuppressWarnings({"unchecked", "cast"})
  public Expr clone() throws CloneNotSupportedException {
    // The copy must not reuse cached attribute values, since they depend on the copy's own
    // position in the tree. Every cache is reset here and the circle flags are cleared, so the
    // first query on the copy starts fresh.
    Expr node = (Expr)super.clone();
    node.isBound_visited = -1;
    node.isBound_computed = false;
    node.isBound_initialized = false;
    node.isHeadExistential_computed = false;
    node.expectedType_computed = false;
    node.expectedType_value = null;
    node.inBindingContext_visited = -1;
    node.inBindingContext_computed = false;
    node.inBindingContext_initialized = false;
    node.isHigherOrder_computed = false;
    node.isPredicateExpr_computed = false;
    node.isDeltaUse_computed = false;
    node.isQuoted_computed = false;
    node.in$Circle(false);
    node.is$Final(0);
    return node;
  }

  /**
   * Is this a constant?  (namely a singleton)
   */
  public boolean isConstant() { return false; }

  /**
   * @param e1 The operand added to this expression
   * @param e2 The result of the addition
   * @return The formula implied by this + e1 = e2, if it can be simplified.
   */
  public Option<? extends Formula> intAdd(Expr e1, Expr e2) {
    assert e1 != null;
    assert e2 != null;
    // Adding 0 leaves the value unchanged, so this + 0 = e2 reduces to this = e2 whatever e2 is.
    if (e1 instanceof IntegerConstant) {
      if (((IntegerConstant) e1).integerValue().equals(BigInteger.ZERO)) {
        return Option.<Formula>some(Atom.equality(
          IntType.INSTANCE, this, e2));
      } else if (e2 instanceof IntegerConstant) {
        InferenceResult ir1 = e1.expectedType();
        InferenceResult ir2 = e2.expectedType();

        // Folding needs both constants to have the same integer type, so the result keeps that
        // type. For example, this + 3 = 10 becomes 7 = this.
        if (ir1.isType() && ir1.equals(ir2) &&
            ir1.asType() instanceof IntType) {
          IntType it = (IntType)ir1.asType();
          Option<IntegerConstant> optIC =
              it.binaryArithOp(IntType.BinaryArithOp.SUBTRACT,
                               (IntegerConstant)e2, (IntegerConstant)e1);
          // If the subtraction yields no value, nothing is simplified.
          if (optIC.isSome()) {
            return Option.<Formula>some(Atom.equality(
              IntType.INSTANCE, optIC.unwrap(), this));
          }
        }
      }
    }

    return Option.<Formula>none();
  }

  /**
   * @param e1 The operand subtracted from this expression
   * @param e2 The result of the subtraction
   * @return The formula implied by this - e1 = e2, if it can be simplified.
   */
  public Option<? extends Formula> intSubtract(Expr e1, Expr e2) {
    assert e1 != null;
    assert e2 != null;
    // Subtracting 0 leaves the value unchanged, so this - 0 = e2 reduces to this = e2.
    if (e1 instanceof IntegerConstant) {
      if (((IntegerConstant) e1).integerValue().equals(BigInteger.ZERO)) {
        return Option.<Formula>some(Atom.equality(
          IntType.INSTANCE, this, e2));
      } else if (e2 instanceof IntegerConstant) {
        InferenceResult ir1 = e1.expectedType();
        InferenceResult ir2 = e2.expectedType();

        // Both constants must share one integer type. For example, this - 3 = 4 becomes 7 = this,
        // since 3 + 4 = 7.
        if (ir1.isType() && ir1.equals(ir2) &&
            ir1.asType() instanceof IntType) {
          IntType it = (IntType)ir1.asType();
          Option<IntegerConstant> optIC =
              it.binaryArithOp(IntType.BinaryArithOp.ADD,
                               (IntegerConstant)e1, (IntegerConstant)e2);
          if (optIC.isSome()) {
            return Option.<Formula>some(Atom.equality(
              IntType.INSTANCE, optIC.unwrap(), this));
          }
        }
      }
    } else if (e1.equiv(this)) {
      InferenceResult ir2 = e2.expectedType();

      if (ir2.isType() && (ir2.asType() instanceof IntType)) {
        IntType it = (IntType)ir2.asType();
        IntegerConstant ic = new IntegerConstant(0);
        ic.setFixedType(it);
        return Option.<Formula>some(Atom.equality(
          IntType.INSTANCE, ic, e2));
      }
    }

    return Option.<Formula>none();
  }

  /**
   * @param e1 The operand this expression is multiplied by
   * @param e2 The result of the multiplication
   * @return The formula implied by this * e1 = e2, if it can be simplified.
   */
  public Option<? extends Formula> intMultiply(Expr e1, Expr e2) {
    assert e1 != null;
    assert e2 != null;
    if (e1 instanceof IntegerConstant) {
      IntegerConstant i = (IntegerConstant) e1;
      // Multiplying by 1 leaves the value unchanged, so this * 1 = e2 reduces to this = e2.
      if (i.integerValue().equals(BigInteger.ONE)) {
        return Option.<Formula>some(Atom.equality(
          IntType.INSTANCE, this, e2));
      } else if (i.integerValue().equals(BigInteger.ZERO)) {
        InferenceResult ir1 = e1.expectedType();

        if (ir1.isType() && ir1.asType() instanceof IntType) {
          IntegerConstant ic = new IntegerConstant(0);
          ic.setFixedType(ir1.asType());
          return Option.<Formula>some(Atom.equality(IntType.INSTANCE, ic, e2));
        }
      }
    }
    return Option.<Formula>none();
  }

  /**
   * @param e1 The divisor of this expression
   * @param e2 The result of the division
   * @return The formula implied by this / e1 = e2, if it can be simplified.
   */
  public Option<? extends Formula> intDivide(Expr e1, Expr e2) {
    assert e1 != null;
    assert e2 != null;
    // Only division by 1 is simplified, to this = e2. No other divisor, including 0, is folded.
    if (e1 instanceof IntegerConstant && ((IntegerConstant) e1).integerValue().equals(BigInteger.ONE)) {
      return Option.<Formula>some(Atom.equality(IntType.INSTANCE, this, e2));
    }
    return Option.<Formula>none();
  }

  /**
   * @param e1 The modulus applied to this expression
   * @param e2 The result of the mod
   * @return The formula implied by this % e1 = e2, if it can be simplified.
   */
  public Option<? extends Formula> intMod(Expr e1, Expr e2) {
    assert e1 != null;
    assert e2 != null;
    // Any integer mod 1 is 0, so e2 = 0 regardless of this. The zero takes e1's integer type.
    if (e1 instanceof IntegerConstant && ((IntegerConstant) e1).integerValue().equals(BigInteger.ONE)) {
      InferenceResult ir1 = e1.expectedType();
      if (ir1.isType() && ir1.asType() instanceof IntType) {
        IntegerConstant ic = new IntegerConstant(0);
        ic.setFixedType(ir1.asType());
        return Option.<Formula>some(Atom.equality(IntType.INSTANCE, ic, e2));
      }
    }
    return Option.<Formula>none();
  }

  /**
   * @param e1 The operand combined with this expression by bitAnd
   * @param e2 The result of the bitAnd
   * @return The formula implied by this &amp; e1 = e2, if it can be simplified.
   */
  public Option<? extends Formula> bitAnd(Expr e1, Expr e2) {
    assert e1 != null;
    assert e2 != null;
    // For booleans, x & true is x and x & false is false, so either constant fully decides the
    // result.
    if (e1 instanceof BooleanConstant) {
      Expr left;
      if (((BooleanConstant) e1).booleanValue()) {
        left = this;
      } else {
        left = new BooleanConstant(false);
      }
      return Option.<Formula>some(Atom.equality(BooleanType.INSTANCE, left, e2));
    }
    return Option.<Formula>none();
  }

  /**
   * @param e1 The operand combined with this expression by bitOr
   * @param e2 The result of the bitOr
   * @return The formula implied by this | e1 = e2, if it can be simplified.
   */
  public Option<? extends Formula> bitOr(Expr e1, Expr e2) {
    assert e1 != null;
    assert e2 != null;
    if (e1 instanceof BooleanConstant) {
      // True forces the result to true; false leaves it equal to this.
      if (((BooleanConstant) e1).booleanValue()) {
        return Option.<Formula>some(Atom.equality(BooleanType.INSTANCE, new BooleanConstant(true), e2));
      } else if (!((BooleanConstant) e1).booleanValue()) {
        return Option.<Formula>some(Atom.equality(BooleanType.INSTANCE, this, e2));
      }
    }
    return Option.<Formula>none();
  }

  /**
   * @param e1 The operand combined with this expression by bitXor
   * @param e2 The result of the bitXor
   * @return The formula implied by this ^ e1 = e2, if it can be simplified.
   */
  public Option<? extends Formula> bitXor(Expr e1, Expr e2) {
    assert e1 != null;
    assert e2 != null;
    // Only false is simplified, since x ^ false is x. x ^ true is not folded.
    if (e1 instanceof BooleanConstant && !((BooleanConstant) e1).booleanValue()) {
      return Option.<Formula>some(Atom.equality(BooleanType.INSTANCE, this, e2));
    }
    return Option.<Formula>none();
  }

  /**
   * @param e1 The operand of the bitNot
   * @return The formula implied by equating this expression to ~e1.
   */
  public Option<? extends Formula> bitNot(Expr e1) {
    assert e1 != null;
    // Negating a boolean constant fixes this to the opposite constant.
    if (e1 instanceof BooleanConstant) {
      return Option.<Formula>some(Atom.equality(BooleanType.INSTANCE, new BooleanConstant(!((BooleanConstant) e1).booleanValue()), this));
    }
    return Option.<Formula>none();
  }

  /**
   * @param e1 The other operand of the string length.
   * @return Never a formula by default.
   */
  public Option<? extends Formula> stringLength(Expr e1) {
    assert e1 != null;
    return Option.<Formula>none();
  }

  /**
   * @param e1 The first other operand of the substring.
   * @param e2 The second other operand of the substring.
   * @param e3 The third other operand of the substring.
   * @return Never a formula by default.
   */
  public Option<? extends Formula> stringSubstring(Expr e1, Expr e2, Expr e3) {
    assert e1 != null;
    assert e2 != null;
    assert e3 != null;
    return Option.<Formula>none();
  }

  /**
   * @param e1 The string concatenated with this expression.
   * @param e2 The result of the concatenation.
   * @return The formula implied by equating the concatenation of this expression and e1 to e2,
   *         if it can be simplified.
   */
  public Option<? extends Formula> stringAdd(Expr e1, Expr e2) {
    assert e1 != null;
    assert e2 != null;
    // Concatenating an empty string leaves this unchanged, so this + "" = e2 reduces to this = e2.
    // Any other string is not simplified.
    if (e1 instanceof StringConstant && ((StringConstant) e1).getString().isEmpty()) {
      return Option.<Formula>some(Atom.equality(StringType.INSTANCE, this, e2));
    }
    return Option.<Formula>none();
  }

  /**
   * Collect the candidate expressions of this expression, for
   * use in generating hierarchical definitions.
   * @return Set of candidate expressions for lifting to hierarchical define rules.
   */
  @Override
  @SuppressWarnings({"unchecked", "rawtypes"})
  public Set<Expr> findCandidates() {
    // Only names and constants can be lifted as they are, each as a one-element set. Anything else
    // reports a problem and contributes no candidates.
    if (this instanceof VarName || this instanceof Constant) {
      return (Set<Expr>) ((GenSet) Set$.MODULE$.empty()).$plus(this);
    }
    this.problem(ErrorMessages.HIER_UNSUPPORTED_EXPR);
    return Set$.MODULE$.<Expr>empty();
  }

  public abstract Expr substitute(LegacySubstitution subst);

  /**
   * Expressions that can be renamed must override this; the default always throws.
   */
  public Expr getRenamedPredicate(PredicateName newName) {
    throw new InternalCompilerException(this, "renamePredicate is unsupported for " + getClass().getName());
  }

  @Override
  public void flushExpectedType() {
    // Only the expected type is reset. Other caches stay until a wider flush.
    this.expectedType_computed = false;
    expectedType_value = null;
  }

  public boolean isPredicatePropertyDeclaration() {
    return false;
  }

  /**
   * Only subclasses that can appear in the output produce a term; reaching this default throws.
   */
  public ProtoBuf.Term protoTerm() {
    throw new InternalCompilerException(this, "unexpected expression in compiler output: " + getClass().getName() + ", " + pp());
  }

  @Override
  public void selectiveFlushAttributes() {
    // Only the two circular attributes are reset here. The other caches, such as expectedType, are
    // kept.
    super.selectiveFlushAttributes();

    // inBindingContext()
    this.inBindingContext_visited = -1;
    this.inBindingContext_computed = false;
    this.inBindingContext_initialized = false;

    // isBound()
    this.isBound_visited = -1;
    this.isBound_computed = false;
    this.isBound_initialized = false;
  }

  public void wellFormedHeadCheck() {
  }

  public Stage getExplicitStage() {
    return null;
  }

  public abstract Expr substitute(Substitution subst);

  @Override
  public void typeCheck() {
    InferenceResult expected = expectedType();
    InferenceResult inferred = inferredType();

    // No check is made unless both the expected and the inferred result resolve to a single type.
    if (!expected.isType()) {
      return;
    }
    if (!inferred.isType()) {
      return;
    }

    // Only disjoint types are reported. Overlapping but unequal types pass here and are left to
    // checkContainment.
    if (inferred.disjointFrom(expected)) {
      if (ruleHead()) {
        // No error is reported for rule heads.
      } else {
        this.problem(ErrorMessages.TYPE_ERROR, inferred.asType().toString(),
                     expected.asType().toString());
      }
    }
  }

  public void checkContainment(Option<Predicate> optPred) {
    assert optPred != null;
    // With no predicate given, the check runs against TOP.
    if (optPred.isSome()) {
      checkContainment(InferenceResults.type(optPred.unwrap()));
    } else {
      checkContainment(IrIntersection.TOP);
    }
  }

  /**
   * Each lookup below may fail; in every such case the check is skipped silently rather than
   * reported.
   */
  public void checkContainment(InferenceResult dest) {
    assert dest != null;
    if (!inferredType().isType()) {
      return;
    }

    Option<? extends Predicate> destOpt = PredicateUtils.predicateForType(dest);
    if (destOpt.isNone()) {
      return;
    }

    Option<? extends Predicate> mappedDestOpt = destOpt.unwrap().mappedPredicate();
    if (mappedDestOpt.isNone()) {
      return;
    }
    Predicate mappedDest = mappedDestOpt.unwrap();

    Option<? extends Predicate> mappedInferredOpt;
    // For an entity ref-mode intersection, the type of the conversion predicate's first argument
    // is compared instead of the intersection itself.
    if (inferredType().isEntityRefMode()) {
      Predicate er = inferredType().conversionForRefModeIntersection().unwrap();
      mappedInferredOpt = er.argType(0).unwrap().mappedPredicate();;
    } else {
      mappedInferredOpt = inferredType().asType().mappedPredicate();
    }

    if (mappedInferredOpt.isNone()) {
      return;
    }
    Predicate mappedInferred = mappedInferredOpt.unwrap();

    // aggregate outputs must match the destination type exactly
    if (this instanceof VarName && enclosingClause() instanceof ExternalAggregate) {
      VarName vn = (VarName)this;
      VarDecl decl = vn.decl();

      if (decl.isAggregateOutput()) {
        if (!mappedDest.equals(mappedInferred)) {
          this.problem(ErrorMessages.AGG_TYPE_NOT_EXACT,
                       inferredType().asType().getName(), mappedDest.getName());
        }
      }
    }

    // Elsewhere it is enough that the inferred mapped predicate is a subtype of the destination.
    boolean contains = mappedInferred.isSubtypeOf(mappedDest);

    if (!contains) {
      this.problem(ErrorMessages.TYPE_MISMATCH, pp(), inferredType().asType().toString(), mappedDest.toString());
    }
  }

  @Override
  public void structureCheck() {
    // An aggregate head may only contain expressions that need no lifting, which by default means
    // infix aggregate expressions.
    if (inAggregate() && syntacticRuleHead() && requiresLifting()) {
      this.problem(ErrorMessages.COMPLEX_EXP_IN_AGG_HEAD, pp());
    }
  }

  /**
   * An empty list counts as bound.
   */
  protected static boolean andIsBound(List<? extends Expr> list) {
    for (Expr e : list) {
      if (!e.isBound()) {
        return false;
      }
    }

    return true;
  }

  /**
   * An empty list counts as unbound.
   */
  protected static boolean orIsBound(List<? extends Expr> list) {
    for (Expr e : list) {
      if (e.isBound()) {
        return true;
      }
    }

    return false;
  }

  public String varName() {
    return null;
  }
  public String predicateName() {
    return null;
  }
  public boolean isName() {
    return false;
  }
  /**
   * Throws unless a subclass provides a name; varName and predicateName return null instead.
   */
  public String expandedPredicateName() {
    throw new InternalCompilerException(this,
        "expandedPredicateName is not supported by " + getClass().getName() + ": " + pp());
  }

  @Override
  public void init$Children() {
  }
  /** @apilevel low-level 
   */
  @Override
  protected int numChildren() {
    return 0;
  }
  /** @apilevel internal 
   * @ast method 
   * 
   */
  @Override
  public boolean mayHaveRewrite() {
    return false;
  }
  /** @apilevel internal
   */
  public abstract InferenceResult inferredType();
/** @apilevel internal 
   * @ast method 
   * 
   */
  public boolean isAtomicExpr() {
    ASTNode$State state = state();
    {
        return false;
      }
  }
/** @return whether this expression must be lifted.
   * By default it must, unless it is an infix aggregate expression.
   */
/** @apilevel internal 
   * @ast method 
   * 
   */
  public boolean requiresLifting() {
    // By default every expression must be lifted except an infix aggregate expression, which the
    // parent decides.
    ASTNode$State state = state();
    {
        return !isInfixAggregateExpr();
      }
  }
/** @apilevel internal 
   * @ast method 
   * 
   */
  public boolean isApplication() {
    ASTNode$State state = state();
    {
        return false;
      }
  }
/** @apilevel internal 
   * @ast method 
   */
  public Delta getDeltaModifier() {
    ASTNode$State state = state();
    {
        return null;
      }
  }
/** @apilevel internal 
   * @ast method 
   * 
   */
  public boolean isDelta() {
    ASTNode$State state = state();
    {
        return false;
      }
  }
/** Does this expression have a refmode constraint?
   */
/** @apilevel internal 
   * @ast method 
   * 
   */
  public boolean containsRefmodeBinding(Predicate r, VarDecl var) {
    ASTNode$State state = state();
    {
        return false;
      }
  }
/** @apilevel internal 
   * @ast method 
   * 
   */
  public boolean isHeadExistentialVariable() {
    ASTNode$State state = state();
    {
        return false;
      }
  }
/** True if this looks like a the lhs or rhs of an equality where the
   * other side is an EntityRefMode.
   * @return True if this is a trivial EntityRefMode declaration.
   */
/** @apilevel internal 
   * @ast method 
   * 
   */
  public boolean isDeclarationEqExpr(VarName otherSide) {
    ASTNode$State state = state();
    {
        return false;
      }
  }
/** @apilevel internal
 * @ast method
 * @declcheck
 */
  public boolean isSimpleTypeEqLhs() {
    ASTNode$State state = state();
    {
        return false;
      }
  }
/** @apilevel internal
 * @ast method
 * @declcheck
 */
  public boolean isSimpleTypeEqRhs() {
    ASTNode$State state = state();
    {
        return false;
      }
  }
/** @apilevel internal 
   * @ast method 
   * 
   */
  public boolean hasUpdate() {
    ASTNode$State state = state();
    {
        return false;
      }
  }
/** @apilevel internal 
   * @ast method 
   * 
   */
  public boolean hasUpsert() {
    ASTNode$State state = state();
    {
        return false;
      }
  }
/** @apilevel internal 
   * @ast method 
   * 
   */
  public boolean isAnonymous() {
    ASTNode$State state = state();
    {
        return false;
      }
  }
/** Does this annotation contain a (non-trivial) positive declaration?
   * @return true if this describes a positive predicate
   */
/** @apilevel internal 
   * @ast method 
   * 
   */
  public boolean hasPositiveDeclaration() {
    ASTNode$State state = state();
    {
        // Positive declarations follow isPositive unless a subclass overrides this.
        return isPositive();
      }
  }
/** Determine whether this expression is bound.  This is a circular
   * attribute, computed to a fixed point; the default is false.
   */
/** @apilevel internal 
   * @ast method 
   * 
   */
  @SuppressWarnings({"unchecked", "cast"})
  public boolean isBound() {
    if(isBound_computed) {
      return isBound_value;
    }
    ASTNode$State state = state();
  if(!isBound_initialized) {
    isBound_initialized = true;
    isBound_value = false;
  }
  // Only the outermost circular evaluation drives the loop; nested calls made while IN_CIRCLE is
  // set take the single-step path below. Each pass recomputes the value and repeats while any
  // attribute in the cycle changed, so the result is a fixed point starting from false.
  if(!state.IN_CIRCLE) {
    state.IN_CIRCLE = true;
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    do {
      isBound_visited = state.CIRCLE_INDEX;
      state.CHANGE = false;
      boolean new_isBound_value = isBound_compute();
      if (new_isBound_value!=isBound_value)
        state.CHANGE = true;
      isBound_value = new_isBound_value;
      state.CIRCLE_INDEX++;
    } while (state.CHANGE);
    // The value is cached only if this node is final and no boundary was crossed during
    // evaluation; otherwise a reset pass clears the partial state so a later call starts again
    // from false.
    if(isFinal && num == state().boundariesCrossed) {
      isBound_computed = true;
      state.LAST_CYCLE = true;
      isBound_compute();
      state.LAST_CYCLE = false;
      }
    else {
      state.RESET_CYCLE = true;
      isBound_compute();
      state.RESET_CYCLE = false;
      isBound_computed = false;
      isBound_initialized = false;
      }
    state.IN_CIRCLE = false;
    return isBound_value;
  }
  // Inside a cycle each node is evaluated at most once per CIRCLE_INDEX, which stops endless
  // recursion through the cycle. Any change sets CHANGE so the outer loop runs again.
  if(isBound_visited != state.CIRCLE_INDEX) {
    isBound_visited = state.CIRCLE_INDEX;
            // On the last cycle the value is recomputed once more and marked final; on a reset
            // cycle the partial result is dropped instead.
            if (state.LAST_CYCLE) {
    isBound_computed = true;
    return isBound_compute();
            }else if (state.RESET_CYCLE) {
    isBound_computed = false;
    isBound_initialized = false;
    isBound_visited = -1;
    return isBound_value;
            }
    boolean new_isBound_value = isBound_compute();
    if (new_isBound_value!=isBound_value)
      state.CHANGE = true;
    isBound_value = new_isBound_value;
    return isBound_value;
  }
  return isBound_value;
  }
  /**
   * The base case is always false, so for a plain Expr the loop settles after one pass. Subclasses
   * provide their own rule.
   */
  private boolean isBound_compute() {
    return false;
  }
  protected int isBound_visited = -1;
  protected boolean isBound_computed = false;
  protected boolean isBound_initialized = false;
  protected boolean isBound_value;
/** If this is a conditional, return it.
   * Return null otherwise.
   */
/** @apilevel internal 
   * @ast method 
   * 
   */
  public Conditional conditional() {
    ASTNode$State state = state();
    {
        return null;
      }
  }
/** @apilevel internal 
   * @ast method 
   * 
   */
  public String friendlyPredicateName() {
    ASTNode$State state = state();
    {
        // Defaults to predicateName, so it is null for expressions without a name.
        return predicateName();
      }
  }
/** Is this a head existential variable? */
/** @apilevel internal 
   * @ast method 
   * 
   */
  @SuppressWarnings({"unchecked", "cast"})
  public boolean isHeadExistential() {
    if(isHeadExistential_computed) {
      return isHeadExistential_value;
    }
    ASTNode$State state = state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    isHeadExistential_value = isHeadExistential_compute();
    // The value is cached only if this node is final and no boundary was crossed while computing
    // it; otherwise it is recomputed on every call. The same rule applies to the other cached
    // attributes below.
    if(isFinal && num == state().boundariesCrossed) isHeadExistential_computed = true;
    return isHeadExistential_value;
  }
  private boolean isHeadExistential_compute() {

          return false;

  }
  protected boolean isHeadExistential_computed = false;
  protected boolean isHeadExistential_value;
/** Is this a sequence variable? */
/** @apilevel internal 
   * @ast method 
   * 
   */
  public boolean isSequenceVar() {
    ASTNode$State state = state();
    {
        return false;
      }
  }
/**
 * @return true if this an expression that is offset from another
 * expression by an arithmetic operator
 */
/** @apilevel internal 
   * @ast method 
   * 
   */
  public boolean isInfixAggregateExpr() {
    ASTNode$State state = state();
    // Inherited from the parent and recomputed on every call, since this result is not cached.
    boolean isInfixAggregateExpr_value = getParent().Define_boolean_isInfixAggregateExpr(this, null);
    return isInfixAggregateExpr_value;
  }
/**
 * @return true if this an expression that is a function value in a function def.
 */
/** @apilevel internal 
   * @ast method 
   * 
   */
  public boolean isFunctionDefValue() {
    ASTNode$State state = state();
    boolean isFunctionDefValue_value = getParent().Define_boolean_isFunctionDefValue(this, null);
    return isFunctionDefValue_value;
  }
/**
 * The enclosing aggregate, if any.
 */
/** @apilevel internal 
   * @ast method 
   * 
   */
  public Option<ExternalAggregate> enclosingAggregate() {
    ASTNode$State state = state();
    Option<ExternalAggregate> enclosingAggregate_value = getParent().Define_Option_ExternalAggregate__enclosingAggregate(this, null);
    return enclosingAggregate_value;
  }
/** @apilevel internal 
   * @ast method 
   * 
   */
  public boolean typeConstraintHead() {
    ASTNode$State state = state();
    boolean typeConstraintHead_value = getParent().Define_boolean_typeConstraintHead(this, null);
    return typeConstraintHead_value;
  }
/** The type expected by the enclosing atom.  Useful for constants, wildcards. */
/** @apilevel internal 
   * @ast method 
   * 
   */
  @SuppressWarnings({"unchecked", "cast"})
  public InferenceResult expectedType() {
    if(expectedType_computed) {
      return expectedType_value;
    }
    ASTNode$State state = state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    expectedType_value = getParent().Define_InferenceResult_expectedType(this, null);
    // An uncached result is still returned, but the next call asks the parent again.
    if(isFinal && num == state().boundariesCrossed) expectedType_computed = true;
    return expectedType_value;
  }
  protected boolean expectedType_computed = false;
  protected InferenceResult expectedType_value;
/** @apilevel internal 
   * @ast method 
   * 
   */
  public PredicateReference enclosingPredRef() {
    ASTNode$State state = state();
    PredicateReference enclosingPredRef_value = getParent().Define_PredicateReference_enclosingPredRef(this, null);
    return enclosingPredRef_value;
  }
/** Do name resolution for a variable. */
/** @apilevel internal 
   * @ast method 
   * 
   */
  public Option<VarDecl> lookupVarName(String name, int level) {
    ASTNode$State state = state();
    Option<VarDecl> lookupVarName_String_int_value = getParent().Define_Option_VarDecl__lookupVarName(this, null, name, level);
    return lookupVarName_String_int_value;
  }
/** True if this exp denotes a predicate rather than its value.  Applies only
   * to names and qnames. */
/** @apilevel internal 
   * @ast method 
   * 
   */
  public boolean inPredicatePosition() {
    ASTNode$State state = state();
    boolean inPredicatePosition_value = getParent().Define_boolean_inPredicatePosition(this, null);
    return inPredicatePosition_value;
  }
  /** @apilevel internal 
   * @ast method 
   */
  @Override
  public boolean Define_boolean_inPredicatePosition(ASTNode caller, ASTNode child) {
    // The child's index is looked up but not used. A child of an expression is never in predicate
    // position.
    getIndexOfChild(caller);
    {
      return false;
    }
  }
/** @apilevel internal 
   * @ast method 
   * 
   */
  public Predicate enclosingPredDecl() {
    ASTNode$State state = state();
    Predicate enclosingPredDecl_value = getParent().Define_Predicate_enclosingPredDecl(this, null);
    return enclosingPredDecl_value;
  }
/** @return true if we are nested within a predicate decl. */
/** @apilevel internal 
   * @ast method 
   * 
   */
  public boolean hasEnclosingPredDecl() {
    ASTNode$State state = state();
    boolean hasEnclosingPredDecl_value = getParent().Define_boolean_hasEnclosingPredDecl(this, null);
    return hasEnclosingPredDecl_value;
  }
/** Whether this expression is in a binding context.  This is a circular
   * inherited attribute, computed to a fixed point.
   */
/** @apilevel internal 
   * @ast method 
   * 
   */
  @SuppressWarnings({"unchecked", "cast"})
  public boolean inBindingContext() {
    if(inBindingContext_computed) {
      return inBindingContext_value;
    }
    ASTNode$State state = state();
  if(!inBindingContext_initialized) {
    inBindingContext_initialized = true;
    inBindingContext_value = false;
  }
  // Same fixed-point scheme as isBound, except each step asks the parent for the value instead of
  // computing it locally.
  if(!state.IN_CIRCLE) {
    state.IN_CIRCLE = true;
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    do {
      inBindingContext_visited = state.CIRCLE_INDEX;
      state.CHANGE = false;
      boolean new_inBindingContext_value = getParent().Define_boolean_inBindingContext(this, null);
      if (new_inBindingContext_value!=inBindingContext_value)
        state.CHANGE = true;
      inBindingContext_value = new_inBindingContext_value;
      state.CIRCLE_INDEX++;
    } while (state.CHANGE);
    // The result is cached only when final and no boundary was crossed; otherwise the reset pass
    // lets the parent clear its own partial state as well.
    if(isFinal && num == state().boundariesCrossed) {
      inBindingContext_computed = true;
      state.LAST_CYCLE = true;
      getParent().Define_boolean_inBindingContext(this, null);
      state.LAST_CYCLE = false;
      }
    else {
      state.RESET_CYCLE = true;
      getParent().Define_boolean_inBindingContext(this, null);
      state.RESET_CYCLE = false;
      inBindingContext_computed = false;
      inBindingContext_initialized = false;
      }
    state.IN_CIRCLE = false;
    return inBindingContext_value;
  }
  if(inBindingContext_visited != state.CIRCLE_INDEX) {
    inBindingContext_visited = state.CIRCLE_INDEX;
            if (state.LAST_CYCLE) {
    inBindingContext_computed = true;
    return getParent().Define_boolean_inBindingContext(this, null);
            }else if (state.RESET_CYCLE) {
    inBindingContext_computed = false;
    inBindingContext_initialized = false;
    inBindingContext_visited = -1;
    return inBindingContext_value;
            }
    boolean new_inBindingContext_value = getParent().Define_boolean_inBindingContext(this, null);
    if (new_inBindingContext_value!=inBindingContext_value)
      state.CHANGE = true;
    inBindingContext_value = new_inBindingContext_value;
    return inBindingContext_value;
  }
  return inBindingContext_value;
  }
  protected int inBindingContext_visited = -1;
  protected boolean inBindingContext_computed = false;
  protected boolean inBindingContext_initialized = false;
  protected boolean inBindingContext_value;
/** Whether we are inside an aggregate. */
/** @apilevel internal 
   * @ast method 
   * 
   */
  public boolean inAggregate() {
    ASTNode$State state = state();
    boolean inAggregate_value = getParent().Define_boolean_inAggregate(this, null);
    return inAggregate_value;
  }
  /** @apilevel internal 
   * @ast method 
   */
  @Override
  public boolean Define_boolean_onlyInConjunction(ASTNode caller, ASTNode child) {
    // Children of an expression are never treated as appearing only in a conjunction.
    getIndexOfChild(caller);
    {
      return false;
    }
  }
/** Whether we are in a higher order context. */
/** @apilevel internal 
   * @ast method 
   * 
   */
  @SuppressWarnings({"unchecked", "cast"})
  public boolean isHigherOrder() {
    if(isHigherOrder_computed) {
      return isHigherOrder_value;
    }
    ASTNode$State state = state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    isHigherOrder_value = getParent().Define_boolean_isHigherOrder(this, null);
    if(isFinal && num == state().boundariesCrossed) isHigherOrder_computed = true;
    return isHigherOrder_value;
  }
  protected boolean isHigherOrder_computed = false;
  protected boolean isHigherOrder_value;
/** Whether this is a predicate expression. */
/** @apilevel internal 
   * @ast method 
   * 
   */
  @SuppressWarnings({"unchecked", "cast"})
  public boolean isPredicateExpr() {
    if(isPredicateExpr_computed) {
      return isPredicateExpr_value;
    }
    ASTNode$State state = state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    isPredicateExpr_value = getParent().Define_boolean_isPredicateExpr(this, null);
    if(isFinal && num == state().boundariesCrossed) isPredicateExpr_computed = true;
    return isPredicateExpr_value;
  }
  protected boolean isPredicateExpr_computed = false;
  protected boolean isPredicateExpr_value;
/** True if this expression uses a delta on its referent. */
/** @apilevel internal 
   * @ast method 
   * 
   */
  @SuppressWarnings({"unchecked", "cast"})
  public boolean isDeltaUse() {
    if(isDeltaUse_computed) {
      return isDeltaUse_value;
    }
    ASTNode$State state = state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    isDeltaUse_value = getParent().Define_boolean_isDeltaUse(this, null);
    if(isFinal && num == state().boundariesCrossed) isDeltaUse_computed = true;
    return isDeltaUse_value;
  }
  protected boolean isDeltaUse_computed = false;
  protected boolean isDeltaUse_value;
/** Whether this expression is quoted. */
/** @apilevel internal 
   * @ast method 
   * 
   */
  @SuppressWarnings({"unchecked", "cast"})
  public boolean isQuoted() {
    if(isQuoted_computed) {
      return isQuoted_value;
    }
    ASTNode$State state = state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    isQuoted_value = getParent().Define_boolean_isQuoted(this, null);
    if(isFinal && num == state().boundariesCrossed) isQuoted_computed = true;
    return isQuoted_value;
  }
  protected boolean isQuoted_computed = false;
  protected boolean isQuoted_value;
  /** @apilevel internal 
   * @ast method 
   */
  @Override
  public boolean Define_boolean_predicateDefinition(ASTNode caller, ASTNode child) {
    // Children of an expression never count as a predicate definition.
    getIndexOfChild(caller);
    {
      return false;
    }
  }
/** @apilevel internal 
   * @ast method 
   * @attribute inh
   */
  @Override
  public boolean Define_boolean_hasDeclaredType(ASTNode caller, ASTNode child) {
    // Children of an expression never count as having a declared type.
    getIndexOfChild(caller);
    {
      return false;
    }
  }

  @Override
  public ASTNode rewriteTo() {
    return super.rewriteTo();
  }
}
