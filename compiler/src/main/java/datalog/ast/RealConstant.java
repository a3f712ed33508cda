package datalog.ast;

import com.dalbelix.common.protocol.CommonProto;

/**
 * Floating-point literal. The lexeme may carry a leading "-" and, until LiteralRewrite strips it, a
 * trailing "f".
 */
public class RealConstant extends Constant implements Cloneable {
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
  public RealConstant clone() throws CloneNotSupportedException {
    RealConstant node = (RealConstant) super.clone();
    node.in$Circle(false);
    node.is$Final(0);
    return node;
  }
  @Override
  @SuppressWarnings({"unchecked", "cast"})
  public RealConstant copy() {
    try {
      RealConstant node = clone();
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
  public RealConstant fullCopy() {
    RealConstant tree = copy();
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
    return that instanceof RealConstant;
  }
  public boolean equiv(Object that) {
    if (that instanceof RealConstant) {
      return super.equiv(that);
    }
    return false;
  }
  /**
   * The value is passed on as its text; the type is the inferred (or fixed) concrete type.
   */
  public CommonProto.Constant protoConstant() {
    return CommonProto.Constant.newBuilder()
             .setKind(CommonProto.Constant.Kind.FLOAT)
             .setFloatConstant(CommonProto.FloatConstant.newBuilder()
                      .setValue(getString())
                      .setType(this.inferredType().asType().getTypeForBackend().protoType())
                      .build())
             .build();
  }
  public RealConstant() {
    super();
  }
  public void init$Children() {
  }
  public RealConstant(String p0) {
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
