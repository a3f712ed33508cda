package datalog.ast;

import com.dalbelix.compiler.InternalCompilerException;
import com.dalbelix.compiler.Stage;
import com.dalbelix.datastructure.Option;

/**
 * Predicate name with an explicit stage, as in "p@prev". The StageSuffix is its only child, in
 * slot 0. The predicate name it reports carries the stage ("p@prev"); getName is the bare name.
 */
public class StagedPredicateName extends PredicateName implements Cloneable {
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
  public StagedPredicateName clone() throws CloneNotSupportedException {
    StagedPredicateName node = (StagedPredicateName) super.clone();
    node.in$Circle(false);
    node.is$Final(0);
    return node;
  }
  @Override
  @SuppressWarnings({"unchecked", "cast"})
  public StagedPredicateName copy() {
    try {
      StagedPredicateName node = clone();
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
  public StagedPredicateName fullCopy() {
    StagedPredicateName tree = copy();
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
    return that instanceof StagedPredicateName;
  }
  public boolean equiv(Object that) {
    if (that instanceof StagedPredicateName) {
      StagedPredicateName n = (StagedPredicateName) that;
      return super.equiv(n) && getStageSuffix().equiv(n.getStageSuffix());
    }
    return false;
  }
  public int structHash() {
    int result = 113;
    result = 83 * result + super.structHash();
    result = 83 * result + getStageSuffix().structHash();
    return result;
  }
  /**
   * The renamed predicate keeps this name's stage.
   */
  public PredicateName getRenamedPredicate(PredicateName newName) {
    return new StagedPredicateName(newName.getName(), getStageSuffix().fullCopy());
  }
  public String predicateName() {
    return getName() + "@" + getStageSuffix().getName();
  }
  /**
   * The stage named by the suffix; a name that is not a built-in stage is a named stage.
   */
  public Stage getExplicitStage() {
    String suffix = getStageSuffix().getName();
    Option<Stage> optStage = Stage.fromString(suffix);
    if (optStage.isNone())
      throw new InternalCompilerException(this, "expected a stage suffix after @, found '" + suffix + "'");
    return optStage.unwrap();
  }
  public StringBuilder pp(StringBuilder sb, boolean verbose) {
    super.pp(sb, verbose);
    getStageSuffix().pp(sb, verbose);
    return sb;
  }
  public StagedPredicateName() {
    super();
  }
  public void init$Children() {
    // One slot for the StageSuffix, matching numChildren.
    children = new ASTNode[1];
  }
  public StagedPredicateName(String p0, StageSuffix p1) {
    setName(p0);
    setChild(p1, 0);
  }
  protected int numChildren() {
    return 1;
  }
  public boolean mayHaveRewrite() {
    return false;
  }
  public void setStageSuffix(StageSuffix node) {
    setChild(node, 0);
  }
  public StageSuffix getStageSuffix() {
    return (StageSuffix) getChild(0);
  }
  public StageSuffix getStageSuffixNoTransform() {
    return (StageSuffix) getChildNoTransform(0);
  }
  public ASTNode rewriteTo() {
    return super.rewriteTo();
  }
}
