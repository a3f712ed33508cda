package datalog.ast;

import beaver.Symbol;

import com.dalbelix.common.protocol.CommonProto;
import com.dalbelix.compiler.LegacySubstitution;
import com.dalbelix.compiler.ProtoBuf;
import com.dalbelix.compiler.Substitution;
import com.dalbelix.compiler.constraints.StaticConstraintBuilder;
import com.dalbelix.compiler.inference.InferenceResult;
import com.dalbelix.compiler.inference.InferenceResults;
import com.dalbelix.compiler.predicates.Predicate;
import com.dalbelix.datastructure.Option;

/**
 * A literal value. The lexeme text is kept as the String token; each subclass reads its value from
 * that text. A fixed type, once set, overrides the type the literal would otherwise get.
 */
public abstract class Constant extends AtomicExpr implements Cloneable {
  @Override
  public void flushCache() {
    super.flushCache();
    inferredType_computed = false;
    inferredType_value = null;
  }
  @Override
  public void flushCollectionCache() {
    super.flushCollectionCache();
  }
  @Override
  @SuppressWarnings({"unchecked", "cast"})
  public Constant clone() throws CloneNotSupportedException {
    // The cached type is dropped; the fixed type and the lexeme are kept, so the clone infers the
    // same type again.
    Constant node = (Constant) super.clone();
    node.inferredType_computed = false;
    node.inferredType_value = null;
    node.in$Circle(false);
    node.is$Final(0);
    return node;
  }
  boolean canEquiv(Object that) {
    return that instanceof Constant;
  }
  /**
   * Two constants are equivalent when their lexemes match. The fixed type is not compared here;
   * callers that care compare getFixedType separately.
   */
  public boolean equiv(Object that) {
    if (!(that instanceof Constant))
      return false;
    Constant c = (Constant) that;
    return super.equiv(c) && getString().equals(c.getString());
  }
  /**
   * Consistent with equiv: the class and the lexeme.
   */
  public int structHash() {
    int result = 71;
    result = 47 * result + this.getClass().hashCode();
    result = 47 * result + getString().hashCode();
    return result;
  }
  public boolean isConstant() {
    return true;
  }
  /**
   * A constant has no variables, so substitution leaves it as it is.
   */
  public Expr substitute(LegacySubstitution sub) {
    return this;
  }
  public Expr substitute(Substitution sub) {
    return this;
  }
  public abstract CommonProto.Constant protoConstant();

  public ProtoBuf.Term protoTerm() {
    return ProtoBuf.Term.newBuilder().setKind(ProtoBuf.Term.Kind.CONSTANT).setConstant(protoConstant()).build();
  }
  public StringBuilder pp(StringBuilder sb, boolean verbose) {
    state();
    sb.append(getString());
    return sb;
  }

  /** The type fixed for this literal, or null while none is fixed. */
  private Predicate _fixedType = null;

  public Option<Predicate> getFixedType() {
    return Option.wrap(_fixedType);
  }
  public void setFixedType(Predicate p) {
    assert p != null;
    _fixedType = p;
    // The inferred type depends on the fixed type.
    inferredType_computed = false;
    inferredType_value = null;
  }

  /**
   * A constant is always bound.
   */
  public boolean isBound() {
    state();
    return true;
  }

  public Constant() {
    super();
  }
  public void init$Children() {
  }
  protected int numChildren() {
    return 0;
  }
  public boolean mayHaveRewrite() {
    return false;
  }
  /**
   * @apilevel low-level
   */
  protected String tokenString_String;
  public int Stringstart;
  public int Stringend;
  /**
   * Setter for lexeme String
   * @apilevel high-level
   */
  public void setString(String value) {
    tokenString_String = value;
  }
  /**
   * Setter for lexeme Symbol
   * @apilevel internal
   */
  public void setString(Symbol symbol) {
    // A null value is allowed and reads back as "". Start and end are kept for diagnostics.
    if (symbol.value != null && !(symbol.value instanceof String))
      throw new UnsupportedOperationException("setString is only valid for String lexemes");
    tokenString_String = (String)symbol.value;
    Stringstart = symbol.getStart();
    Stringend = symbol.getEnd();
  }
  /**
   * Getter for lexeme String
   * @apilevel high-level
   */
  public String getString() {
    return tokenString_String != null ? tokenString_String : "";
  }

  protected boolean inferredType_computed = false;
  protected InferenceResult inferredType_value;

  /**
   * Cached only when the node is final and no boundary was crossed during the computation.
   */
  @SuppressWarnings({"unchecked", "cast"})
  public InferenceResult inferredType() {
    if (inferredType_computed) {
      return inferredType_value;
    }
    ASTNode$State state = state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    inferredType_value = inferredType_compute();
    if (isFinal && num == state().boundariesCrossed) {
      inferredType_computed = true;
    }
    return inferredType_value;
  }
  /**
   * A fixed type wins; otherwise the literal gets the type of its kind (int, float, decimal,
   * string, boolean or datetime).
   */
  private InferenceResult inferredType_compute() {
    if (_fixedType != null)
      return InferenceResults.type(_fixedType);
    return StaticConstraintBuilder.constantType(this);
  }
  public ASTNode rewriteTo() {
    return super.rewriteTo();
  }
}
