package datalog.ast;

import com.dalbelix.common.protocol.CommonProto;

/**
 * Decimal literal. The lexeme may carry a leading "-" and, until LiteralRewrite strips it, a
 * trailing "d".
 */
public class DecimalConstant extends Constant implements Cloneable {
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
  public DecimalConstant clone() throws CloneNotSupportedException {
    DecimalConstant node = (DecimalConstant) super.clone();
    node.in$Circle(false);
    node.is$Final(0);
    return node;
  }
  @Override
  @SuppressWarnings({"unchecked", "cast"})
  public DecimalConstant copy() {
    try {
      DecimalConstant node = clone();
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
  public DecimalConstant fullCopy() {
    DecimalConstant tree = copy();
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
    return that instanceof DecimalConstant;
  }
  public boolean equiv(Object that) {
    if (that instanceof DecimalConstant) {
      return super.equiv(that);
    }
    return false;
  }
  /**
   * The value is passed on as its text; the type is the inferred (or fixed) concrete type.
   */
  public CommonProto.Constant protoConstant() {
    return CommonProto.Constant.newBuilder()
             .setKind(CommonProto.Constant.Kind.DECIMAL)
             .setDecimalConstant(CommonProto.DecimalConstant.newBuilder()
                      .setValue(getString())
                      .setType(this.inferredType().asType().getTypeForBackend().protoType())
                      .build())
             .build();
  }
  public DecimalConstant() {
    super();
  }
  public void init$Children() {
  }
  public DecimalConstant(String p0) {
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
