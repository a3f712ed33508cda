package datalog.ast;

import beaver.Symbol;

import com.dalbelix.compiler.InternalCompilerException;

/**
 * Staged predicate name with a local name. The StageSuffix is its only child, in slot 0.
 */
public class LocalStagedPredicateName extends StagedPredicateName implements Cloneable {
@SuppressWarnings({"unchecked", "cast", "rawtypes"})
  public void flushCache() {
    super.flushCache();
  }
  @SuppressWarnings({"unchecked", "cast", "rawtypes"})
  public void flushCollectionCache() {
    super.flushCollectionCache();
  }
  @SuppressWarnings({"unchecked", "cast"})
  public LocalStagedPredicateName clone() throws CloneNotSupportedException {
    LocalStagedPredicateName node = (LocalStagedPredicateName) super.clone();
    // Evaluation state is reset, so the clone starts without inherited circular or final markers.
    node.in$Circle(false);
    node.is$Final(0);
    return node;
  }
  @SuppressWarnings({"unchecked", "cast"})
  public LocalStagedPredicateName copy() {
      try {
          LocalStagedPredicateName node = (LocalStagedPredicateName) clone();
          node.parent = null;
          if(children != null)
            node.children = (ASTNode[]) children.clone();
          return node;
      } catch (CloneNotSupportedException e) {
        throw new Error("Error: clone not supported for " + getClass().getName());
      }
  }
  @SuppressWarnings({"unchecked", "cast"})
  public LocalStagedPredicateName fullCopy() {
    LocalStagedPredicateName tree = (LocalStagedPredicateName) copy();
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
  @SuppressWarnings({"unchecked", "cast"})
  boolean canEquiv(Object that){ return that instanceof LocalStagedPredicateName; }

  @SuppressWarnings({"unchecked", "cast"})
  public boolean equiv(Object that){ 
    if (that instanceof LocalStagedPredicateName) {
      LocalStagedPredicateName n = (LocalStagedPredicateName) that;
      // Equivalent only when the inherited checks pass and the local names match exactly.
      return super.equiv(n) && getLocalName().equals(n.getLocalName());
    }
    return false;
  }

  /**
   * Renaming is not supported, so this always throws, whatever the argument.
   */
  @SuppressWarnings({"unchecked", "cast"})
  public LocalStagedPredicateName getRenamedPredicate(PredicateName newName){
    { throw new InternalCompilerException(this, "renamePredicate is unsupported for " +
          getClass().getName()); }
  }

  @SuppressWarnings({"unchecked", "cast"})
  public int structHash(){
    { int result = 41;
      // Combines the inherited hash with the local-name hash, so names that equiv treats as equal
      // hash alike.
      result = 59 * result + super.structHash();
      result = 59 * result + getLocalName().hashCode();
      return result;
    }
  }
  public LocalStagedPredicateName() {
    super();


  }
  /**
   * Initializes the child array to the correct size.
   * @apilevel internal
   */
  public void init$Children() {
    // One slot for the StageSuffix, matching numChildren.
    children = new ASTNode[1];
  }
  public LocalStagedPredicateName(String p0, StageSuffix p1, String p2) {
    setName(p0);
    // The suffix must go in slot 0, the slot that getStageSuffix reads.
    setChild(p1, 0);
    setLocalName(p2);
  }
  public LocalStagedPredicateName(Symbol p0, StageSuffix p1, Symbol p2) {
    setName(p0);
    setChild(p1, 0);
    setLocalName(p2);
  }
  /**
   * @apilevel low-level
   */
  protected int numChildren() {
    return 1;
  }
  /**
   * @apilevel internal
   */
  public boolean mayHaveRewrite() {
    return false;
  }
  /**
   * Setter for lexeme Name
   * @apilevel high-level
   */
  public void setName(String value) {
    tokenString_Name = value;
  }
  /**
   * Setter for lexeme Name
   * @apilevel internal
   */
  public void setName(Symbol symbol) {
    // A null symbol value is allowed and later reads as an empty string. Start and end positions
    // are kept.
    if (symbol.value != null && !(symbol.value instanceof String))
      throw new UnsupportedOperationException("setName is only valid for String lexemes");
    tokenString_Name = (String)symbol.value;
    Namestart = symbol.getStart();
    Nameend = symbol.getEnd();
  }

  /**
   * Getter for lexeme Name
   * @apilevel high-level
   */
  public String getName() {
    return tokenString_Name != null ? tokenString_Name : "";
  }
  /**
   * Replaces the StageSuffix child.
   * @param node The new node to replace the StageSuffix child.
   * @apilevel high-level
   */
  public void setStageSuffix(StageSuffix node) {
    setChild(node, 0);
  }
  /**
   * Retrieves the StageSuffix child.
   * @return The current node used as the StageSuffix child.
   * @apilevel high-level
   */
  public StageSuffix getStageSuffix() {
    // May apply rewrites to the child. Use getStageSuffixNoTransform to read the slot as stored.
    return (StageSuffix) getChild(0);
  }
  /**
   * Retrieves the StageSuffix child.
   * <p><em>This method does not invoke AST transformations.</em></p>
   * @return The current node used as the StageSuffix child.
   * @apilevel low-level
   */
  public StageSuffix getStageSuffixNoTransform() {
    return (StageSuffix) getChildNoTransform(0);
  }
  /**
   * Setter for lexeme LocalName
   * @apilevel high-level
   */
  public void setLocalName(String value) {
    tokenString_LocalName = value;
  }
  /**
   * Setter for lexeme LocalName
   * @apilevel internal
   */
  public void setLocalName(Symbol symbol) {
    if (symbol.value != null && !(symbol.value instanceof String))
      throw new UnsupportedOperationException("setLocalName is only valid for String lexemes");
    tokenString_LocalName = (String)symbol.value;
    LocalNamestart = symbol.getStart();
    LocalNameend = symbol.getEnd();
  }

  /**
   * Getter for lexeme LocalName
   * @apilevel high-level
   */
  public String getLocalName() {
    // Never returns null, so equiv and structHash can use the result directly.
    return tokenString_LocalName != null ? tokenString_LocalName : "";
  }

  protected String tokenString_LocalName;
  public int LocalNamestart;
  public int LocalNameend;
  /**
   * @apilevel internal
   */
  public ASTNode rewriteTo() {
    return super.rewriteTo();
  }
}
