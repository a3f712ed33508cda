package datalog.ast;

import com.dalbelix.compiler.ProtoBuf;

/**
 * A variable listed in the header of a cases expression, as a case (input) or a result variable.
 */
public class CaseVarName extends VarName implements Cloneable {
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
  public CaseVarName clone() throws CloneNotSupportedException {
    CaseVarName node = (CaseVarName) super.clone();
    node.in$Circle(false);
    node.is$Final(0);
    return node;
  }
  @Override
  @SuppressWarnings({"unchecked", "cast"})
  public CaseVarName copy() {
    try {
      CaseVarName node = clone();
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
  public CaseVarName fullCopy() {
    CaseVarName tree = copy();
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
    return that instanceof CaseVarName;
  }
  public boolean equiv(Object that) {
    if (that instanceof CaseVarName) {
      return super.equiv(that);
    }
    return false;
  }
  /**
   * A case variable is written as a plain variable reference. It declares nothing, so the scope
   * is left as it is.
   */
  public ProtoBuf.Variable protoFormula(ProtoScope scope) {
    return protoVariable();
  }
  public CaseVarName() {
    super();
  }
  public void init$Children() {
  }
  public CaseVarName(String p0) {
    setName(p0);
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
