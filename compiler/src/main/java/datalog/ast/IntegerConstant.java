/*
 * AST leaf for an integer literal whose only data is the literal's text, from which a BigInteger
 * is parsed on demand and cached once the node is final. That value is checked against the
 * precision of the inferred integer type. It folds comparisons with another constant into a true
 * or false formula or a boolean equality. It also simplifies arithmetic relations in which this
 * constant is one operand, giving an equality atom or none. Finally it is serialized as a
 * protocol-buffer constant of kind INT, tagged with the backend form of its inferred type.
 */
package datalog.ast;

import beaver.Symbol;

import com.dalbelix.common.protocol.CommonProto;
import com.dalbelix.compiler.ErrorMessages;
import com.dalbelix.compiler.InternalCompilerException;
import com.dalbelix.compiler.inference.InferenceResult;
import com.dalbelix.compiler.predicates.BooleanType;
import com.dalbelix.compiler.predicates.IntType;
import com.dalbelix.compiler.predicates.NumberType;
import com.dalbelix.datastructure.Option;

import java.math.BigInteger;

public class IntegerConstant extends Constant implements Cloneable {
@SuppressWarnings({"unchecked", "cast", "rawtypes"})
  public void flushCache() {
    super.flushCache();
    // Dropping the cached value makes the next integerValue call reparse the lexeme, so a node
    // whose text changed does not keep a stale number.
    integerValue_computed = false;
    integerValue_value = null;
  }
  @SuppressWarnings({"unchecked", "cast", "rawtypes"})
  public void flushCollectionCache() {
    super.flushCollectionCache();
  }
  @SuppressWarnings({"unchecked", "cast"})
  public IntegerConstant clone() throws CloneNotSupportedException {
    IntegerConstant node = (IntegerConstant) super.clone();
    // The clone starts with no cached value and with non-circular, non-final state, so it computes
    // its value in its own tree instead of inheriting the original's result.
    node.integerValue_computed = false;
    node.integerValue_value = null;
    node.in$Circle(false);
    node.is$Final(0);
    return node;
  }
  @SuppressWarnings({"unchecked", "cast"})
  public IntegerConstant copy() {
      try {
          IntegerConstant node = (IntegerConstant) clone();
          // The copy is detached from the parent and gets its own children array, but the child
          // nodes are shared; fullCopy below replaces each non-null child with a deep copy.
          node.parent = null;
          if(children != null)
            node.children = (ASTNode[]) children.clone();
          return node;
      } catch (CloneNotSupportedException e) {
        throw new Error("Error: clone not supported for " + getClass().getName());
      }
  }
  @SuppressWarnings({"unchecked", "cast"})
  public IntegerConstant fullCopy() {
    IntegerConstant tree = (IntegerConstant) copy();
    if (children != null) {
      for (int i = 0; i < children.length; ++i) {
        ASTNode child = (ASTNode) children[i];
        if(child != null) {
          child = child.fullCopy();
          tree.setChild(child, i);
        }
      }
    }
    return tree;
  }
  public void typeCheck() {
    super.typeCheck();
    InferenceResult inf = inferredType();
    // Only constants whose inferred type resolves to an integer type are range-checked; an
    // unresolved or non-integer type returns without a problem.
    if (!inf.isType() || !inf.asType().isInteger())
      return;
    NumberType t = (NumberType) inf.asType();
    int requiredBits = magnitudeBits();
    // One bit of the precision is reserved for sign, e.g. precision 8 gives 7 bits: 127 and -128
    // (bitLength 7) pass, 128 (bitLength 8) is reported as INT_TOO_BIG.
    int availableBits = t.getPrecision() - 1; // Account for sign bit
    if (requiredBits > availableBits) {
      problem(ErrorMessages.INT_TOO_BIG, getString(), t.toString());
    }
  }
  private static BigInteger _signedMax =
    BigInteger.valueOf(Long.MAX_VALUE);

  /**
   * Long.MAX_VALUE with bit 63 set is 2^64-1, the largest 64-bit unsigned value; with _signedMax
   * it bounds the hex/binary values that get wrapped, and _min is the offset used to wrap them.
   */
  private static BigInteger _unsignedMax =
    BigInteger.valueOf(Long.MAX_VALUE).setBit(63);

  private static BigInteger _min =
    BigInteger.valueOf(Long.MIN_VALUE);

  public boolean isNegative() {
    return integerValue().signum() < 0;
  }

  public int magnitudeBits() {
    // BigInteger.bitLength excludes the sign bit, which is why typeCheck compares it with
    // precision minus one.
    return integerValue().bitLength();
  }
  /**
   * Each of these constructors stores decimal text, so integerValue later parses it back in base
   * 10 and gets the same number.
   */
  public IntegerConstant(int                      i  ) { this(); setString(Integer     .toString(i )); }
  public IntegerConstant(long                     l  ) { this(); setString(Long        .toString(l )); }
  public IntegerConstant(BigInteger               bi ) { this(); setString(bi          .toString()   ); }
  public boolean booleanCompare(String op, IntegerConstant other) {
    assert (other != null);
    assert (op != null);
    // The sign of compareTo is mapped onto the six operator names; any other name throws
    // InternalCompilerException.
    int result = integerValue().compareTo(other.integerValue());
    if ("eq".equals(op)) return result == 0;
    if ("ne".equals(op)) return result != 0;
    if ("le".equals(op)) return result <= 0;
    if ("ge".equals(op)) return result >= 0;
    if ("lt".equals(op)) return result < 0;
    if ("gt".equals(op)) return result > 0;
    throw new InternalCompilerException("Invalid integer comparison operation: " + op);
  }
  public Formula compare(String op, IntegerConstant other) {
    assert (other != null);
    assert (op != null);
    if (booleanCompare(op, other))
      return Formula.getTrue();
    else
      return Formula.getFalse();
  }
  public Formula compare(String op, IntegerConstant other, Expr arg) {
    assert (other != null);
    assert (arg != null);
    assert (op != null);
    BooleanConstant left;
    if (booleanCompare(op, other))
      left = new BooleanConstant("true");
    else
      left = new BooleanConstant("false");
    // The comparison is decided now and its result is equated with arg, e.g. 3 lt 5 with arg x
    // yields the atom true = x.
    return Atom.equality(BooleanType.INSTANCE, left, arg);
  }
  public Option<? extends Formula> intAdd(Expr e1, Expr e2)  {
    assert (e1 != null);
    assert (e2 != null);
    // Adding zero means e1 equals e2, so no types are checked in this case.
    if(integerValue().equals(BigInteger.ZERO)) {
      return Option.some(Atom.<IntType>equality(IntType.INSTANCE, e1, e2));
    }
    if(e1 instanceof IntegerConstant) {
      InferenceResult ir0 = this.expectedType();
      InferenceResult ir1 = e1.expectedType();
      // Both constants must share the same expected IntType; a mismatch or an unresolved type
      // leaves the relation unsimplified.
      if(!(ir0.isType()) || !(ir0.equals(ir1)) || !(ir0.asType() instanceof IntType))
        return Option.none();
      IntType it = (IntType)ir0.asType();
      Option<IntegerConstant> optIC =
        it.binaryArithOp(IntType.BinaryArithOp.ADD, this, (IntegerConstant)e1);
      // When binaryArithOp returns none, no folding happens and the caller gets none.
      if(!optIC.isSome())
        return Option.none();
      return Option.some(Atom.<IntType>equality(IntType.INSTANCE, optIC.unwrap(), e2));
    }
    // The relation this + e1 = e2 is solved for e1 as e2 - this, e.g. this 3 and e2 10 give the
    // atom 7 = e1.
    if(e2 instanceof IntegerConstant) {
      InferenceResult ir0 = this.expectedType();
      InferenceResult ir2 = e2.expectedType();
      if(!(ir0.isType()) || !(ir0.equals(ir2)) || !(ir0.asType() instanceof IntType))
        return Option.none();
      IntType it = (IntType)ir0.asType();
      Option<IntegerConstant> optIc = it.binaryArithOp(IntType.BinaryArithOp.SUBTRACT, (IntegerConstant)e2, this);
      if(!optIc.isSome())
        return Option.none();
      return Option.some(Atom.<IntType>equality(IntType.INSTANCE, optIc.unwrap(), e1));
    }
    return Option.none();
  }
  public Option<? extends Formula> intSubtract(Expr e1, Expr e2)  {
    assert (e1 != null);
    assert (e2 != null);
    if(e1 instanceof IntegerConstant) {
      InferenceResult ir0 = this.expectedType();
      InferenceResult ir1 = e1.expectedType();
      if(!(ir0.isType()) || !(ir0.equals(ir1)) || !(ir0.asType() instanceof IntType))
        return Option.none();
      IntType it = (IntType)ir0.asType();
      Option<IntegerConstant> optIC =
        it.binaryArithOp(IntType.BinaryArithOp.SUBTRACT, this, (IntegerConstant)e1);
      if(!optIC.isSome())
        return Option.none();
      return Option.some(Atom.<IntType>equality(IntType.INSTANCE, optIC.unwrap(), e2));
    } else if(e2 instanceof IntegerConstant) {
    }
    return Option.none();
  }
  public Option<? extends Formula> intMultiply(Expr e1, Expr e2)  {
    assert (e1 != null);
    assert (e2 != null);
    // Multiplying by one means e1 equals e2.
    if(integerValue().equals(BigInteger.ONE)) {
      return Option.some(Atom.<IntType>equality(IntType.INSTANCE, e1, e2));
    }
    // Multiplying by zero gives zero whatever e1 is, so a fresh 0 fixed to this constant's type is
    // equated with e2; e1's type is not consulted here.
    if(integerValue().equals(BigInteger.ZERO)) {
      InferenceResult ir0 = this.expectedType();
      if(!(ir0.isType()) || !(ir0.asType() instanceof IntType))
        return Option.none();
      IntegerConstant ic = new IntegerConstant(0);
      ic.setFixedType(ir0.asType());
      return Option.some(Atom.<IntType>equality(IntType.INSTANCE, ic, e2));
    } else if(e1 instanceof IntegerConstant) {
      InferenceResult ir0 = this.expectedType();
      InferenceResult ir1 = e1.expectedType();
      if(!(ir0.isType()) || !(ir0.equals(ir1)) || !(ir0.asType() instanceof IntType))
        return Option.none();
      IntType it = (IntType)ir0.asType();
      Option<IntegerConstant> optIC =
        it.binaryArithOp(IntType.BinaryArithOp.MULTIPLY, this, (IntegerConstant)e1);
      if(!optIC.isSome())
        return Option.none();
      return Option.some(Atom.<IntType>equality(IntType.INSTANCE, optIC.unwrap(), e2));
    }
    return Option.none();
  }
  public Option<? extends Formula> intDivide(Expr e1, Expr e2)  {
    assert (e1 != null);
    assert (e2 != null);
    if(e1 instanceof IntegerConstant) {
      InferenceResult ir0 = this.expectedType();
      InferenceResult ir1 = e1.expectedType();
      if(!(ir0.isType()) || !(ir0.equals(ir1)) || !(ir0.asType() instanceof IntType))
        return Option.none();
      IntType it = (IntType)ir0.asType();
      Option<IntegerConstant> optIC =
        it.binaryArithOp(IntType.BinaryArithOp.DIVIDE, this, (IntegerConstant)e1);
      if(!optIC.isSome())
        return Option.none();
      return Option.some(Atom.<IntType>equality(IntType.INSTANCE, optIC.unwrap(), e2));
    }
    return Option.none();
  }
  public Option<? extends Formula> intMod(Expr e1, Expr e2)  {
    assert (e1 != null);
    assert (e2 != null);
    if(e1 instanceof IntegerConstant) {
      InferenceResult ir0 = this.expectedType();
      InferenceResult ir1 = e1.expectedType();
      if(!(ir0.isType()) || !(ir0.equals(ir1)) || !(ir0.asType() instanceof IntType))
        return Option.none();
      IntType it = (IntType)ir0.asType();
      Option<IntegerConstant> optIC =
        it.binaryArithOp(IntType.BinaryArithOp.MOD, this, (IntegerConstant)e1);
      if(!optIC.isSome())
        return Option.none();
      return Option.some(Atom.<IntType>equality(IntType.INSTANCE, optIC.unwrap(), e2));
    }
    return Option.none();
  }
  @SuppressWarnings({"unchecked", "cast"})
  boolean canEquiv(Object that){ return that instanceof IntegerConstant; }

  @SuppressWarnings({"unchecked", "cast"})
  public boolean equiv(Object that){ 
    if (that instanceof IntegerConstant) {
      return super.equiv(that);
    }
    return false;
  }
  public CommonProto.Constant protoConstant() {
    BigInteger bi = integerValue();
    return CommonProto.Constant.newBuilder()
             .setKind(CommonProto.Constant.Kind.INT)
             .setIntConstant(protoIntConstant(bi))
             .build();
  }
  public CommonProto.IntConstant protoIntConstant(BigInteger bi) {
    return CommonProto.IntConstant.newBuilder()
             .setValue(bi.longValue())
             .setType(this.inferredType().asType().getTypeForBackend().protoType())
             .build();
  }

  @SuppressWarnings({"unchecked", "cast"})
  public String constantType(){
    return "int_const";
  }
  public IntegerConstant() {
    super();


  }
  /**
   * Initializes the child array to the correct size.
   * @apilevel internal
   */
  public void init$Children() {
  }
  public IntegerConstant(String p0) {
    setString(p0);
  }
  public IntegerConstant(Symbol p0) {
    setString(p0);
  }
  /**
   * @apilevel low-level
   */
  protected int numChildren() {
    return 0;
  }
  /**
   * @apilevel internal
   */
  public boolean mayHaveRewrite() {
    return false;
  }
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
    // Non-String symbol values are rejected; a null value is stored, and getString then reports it
    // as "".
    if (symbol.value != null && !(symbol.value instanceof String))
      throw new UnsupportedOperationException("setString is only valid for String lexemes");
    tokenString_String = (String)symbol.value;
    // The start and end positions are recorded only by this Symbol setter; the String setter
    // leaves them unchanged.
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

  /**
   * Cache flag and value for integerValue, cleared by flushCache and clone.
   */
  protected boolean integerValue_computed = false;

  protected BigInteger integerValue_value;

  @SuppressWarnings({"unchecked", "cast"})
  public BigInteger integerValue() {
    if (integerValue_computed) {
      return integerValue_value;
    }
      ASTNode$State state = state();
      // The boundary count is captured before computing so a crossing made during computation can
      // be detected afterwards.
      int num = state.boundariesCrossed;
      boolean isFinal = this.is$Final();
    integerValue_value = integerValue_compute();

      // The value is cached only when the node is final and no boundary was crossed; otherwise
      // every call recomputes it.
      if (isFinal && num == state().boundariesCrossed) {
        integerValue_computed = true;
      }
    return integerValue_value;
  }

  private BigInteger integerValue_compute() {
    String text = getString();

    // Pick the proper base.
    int base = 10;
    // Only the lowercase prefixes "0x" and "0b" select another base; any other text is parsed as
    // decimal.
    if (text.startsWith("0x")) {
      base = 16;
    } else if (text.startsWith("0b")) {
      base = 2;
    }

    if (base != 10) {
      // Other bases are always hex or binary.
      BigInteger tmp = new BigInteger(text.substring(2), base);
      // Values above Long.MAX_VALUE but within 64 unsigned bits wrap to their signed meaning, e.g.
      // 0xFFFFFFFFFFFFFFFF is 2^64-1; clearing bit 63 gives 2^63-1, and adding Long.MIN_VALUE
      // gives -1.
      if ((tmp.compareTo(_signedMax) > 0) && (tmp.compareTo(_unsignedMax) <= 0)) {
        // Greater than max signed and less than or equal to max unsigned,
        // normalize the value down into the signed integer range.
        tmp = tmp.clearBit(63);
        tmp = tmp.add(_min);
      }
      return tmp;
    }

    // Decimal text is never wrapped, so a decimal value above Long.MAX_VALUE stays large and
    // typeCheck reports it.
    return new BigInteger(text);
  }
  public int intValue() {
        ASTNode$State state = state();
    // Integer.parseInt does no prefix handling, so hex or binary text, or any value outside the
    // int range, throws NumberFormatException.
    return Integer.parseInt(getString());
  }
  /**
   * @apilevel internal
   */
  public ASTNode rewriteTo() {
    return super.rewriteTo();
  }
}
