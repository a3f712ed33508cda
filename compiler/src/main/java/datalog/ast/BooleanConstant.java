/*
 * Holds a boolean literal whose value is read from the lexeme text that Constant stores, and turns
 * it into a BOOL protocol constant. It has no children, so copying, comparison and printing follow
 * Constant with only the class check added.
 */
package datalog.ast;

import beaver.Symbol;

import com.dalbelix.common.protocol.CommonProto;

/**
 * Boolean literal; the lexeme is "true" or "false".
 */
public class BooleanConstant extends Constant implements Cloneable {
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
  public BooleanConstant clone() throws CloneNotSupportedException {
    BooleanConstant node = (BooleanConstant) super.clone();
    // Resetting these flags makes the clone evaluate its attributes afresh instead of trusting
    // state it shares with the original.
    node.in$Circle(false);
    node.is$Final(0);
    return node;
  }
  @Override
  @SuppressWarnings({"unchecked", "cast"})
  public BooleanConstant copy() {
    try {
      BooleanConstant node = clone();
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
  public BooleanConstant fullCopy() {
    BooleanConstant tree = copy();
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
    return that instanceof BooleanConstant;
  }
  public boolean equiv(Object that) {
    // Only another BooleanConstant can be equivalent; the lexemes are compared by Constant.
    if (that instanceof BooleanConstant) {
      return super.equiv(that);
    }
    return false;
  }
  /**
   * Reads the lexeme; anything other than "true" (in any case) is false.
   */
  public boolean booleanValue() {
    // The value is parsed again on each call, so a lexeme like "yes" is false.
    return Boolean.parseBoolean(getString());
  }
  public CommonProto.Constant protoConstant() {
    // The kind and the value sub-message are both set, so a reader of the message can tell the
    // constant type from the kind.
    return CommonProto.Constant.newBuilder()
             .setKind(CommonProto.Constant.Kind.BOOL)
             .setBoolConstant(CommonProto.BoolConstant.newBuilder().setValue(booleanValue()).build())
             .build();
  }
  public BooleanConstant(boolean b) {
    // Calling this() first runs the usual setup; the lexeme is then "true" or "false", which pp
    // prints back unchanged.
    this();
    setString(String.valueOf(b));
  }
  public BooleanConstant() {
    super();
  }
  public void init$Children() {
  }
  public BooleanConstant(String p0) {
    setString(p0);
  }
  public BooleanConstant(Symbol p0) {
    // Constant's setter rejects a symbol whose value is not a String and keeps the start and end
    // positions for diagnostics.
    setString(p0);
  }
  protected int numChildren() {
    return 0;
  }
  public boolean mayHaveRewrite() {
    return false;
  }
  public ASTNode rewriteTo() {
    return super.rewriteTo();
  }
}
