package datalog.ast;

import beaver.Symbol;

import com.dalbelix.common.protocol.CommonProto;

/**
 * String literal. The lexeme holds the text without the surrounding quotes and with escapes
 * already decoded; pp adds the quotes and escapes again.
 */
public class StringConstant extends Constant implements Cloneable {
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
  public StringConstant clone() throws CloneNotSupportedException {
    StringConstant node = (StringConstant) super.clone();
    node.in$Circle(false);
    node.is$Final(0);
    return node;
  }
  @Override
  @SuppressWarnings({"unchecked", "cast"})
  public StringConstant copy() {
    try {
      StringConstant node = clone();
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
  public StringConstant fullCopy() {
    StringConstant tree = copy();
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
    return that instanceof StringConstant;
  }
  public boolean equiv(Object that) {
    if (that instanceof StringConstant) {
      return super.equiv(that);
    }
    return false;
  }
  public CommonProto.Constant protoConstant() {
    return CommonProto.Constant.newBuilder()
             .setKind(CommonProto.Constant.Kind.STRING)
             .setStringConstant(CommonProto.StringConstant.newBuilder().setValue(getString()).build())
             .build();
  }
  /**
   * Prints the text quoted, so that it reads back as the same literal: a quote, a backslash and
   * the line-break and tab characters are written as escapes.
   */
  public StringBuilder pp(StringBuilder sb, boolean verbose) {
    state();
    sb.append('"');
    String s = getString();
    for (int i = 0; i < s.length(); ++i) {
      char c = s.charAt(i);
      switch (c) {
      case '"':  sb.append("\\\""); break;
      case '\\': sb.append("\\\\"); break;
      case '\n': sb.append("\\n"); break;
      case '\t': sb.append("\\t"); break;
      case '\r': sb.append("\\r"); break;
      default:   sb.append(c);
      }
    }
    sb.append('"');
    return sb;
  }
  public StringConstant() {
    super();
  }
  public void init$Children() {
  }
  public StringConstant(String p0) {
    setString(p0);
  }
  public StringConstant(Symbol p0) {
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
