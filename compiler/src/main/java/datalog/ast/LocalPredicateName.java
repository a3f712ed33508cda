/*
 * Predicate-name AST leaf that adds a LocalName lexeme next to the Name lexeme. The local name
 * takes part in structural equivalence and hashing. It has no children and does no rewriting, and
 * asking it for a renamed predicate throws InternalCompilerException.
 */
package datalog.ast;

import beaver.Symbol;

import com.dalbelix.compiler.InternalCompilerException;

public class LocalPredicateName extends PredicateName implements Cloneable {
@SuppressWarnings({"unchecked", "cast", "rawtypes"})
  public void flushCache() {
    super.flushCache();
  }
  @SuppressWarnings({"unchecked", "cast", "rawtypes"})
  public void flushCollectionCache() {
    super.flushCollectionCache();
  }
  @SuppressWarnings({"unchecked", "cast"})
  public LocalPredicateName clone() throws CloneNotSupportedException {
    LocalPredicateName node = (LocalPredicateName) super.clone();
    // The clone is reset to non-circular, non-final state, so attributes are evaluated afresh in
    // whichever tree it joins.
    node.in$Circle(false);
    node.is$Final(0);
    return node;
  }
  @SuppressWarnings({"unchecked", "cast"})
  public LocalPredicateName copy() {
      try {
          LocalPredicateName node = (LocalPredicateName) clone();
          // The copy has no parent; since numChildren is 0, fullCopy has no children to deep-copy.
          node.parent = null;
          if(children != null)
            node.children = (ASTNode[]) children.clone();
          return node;
      } catch (CloneNotSupportedException e) {
        throw new Error("Error: clone not supported for " + getClass().getName());
      }
  }
  @SuppressWarnings({"unchecked", "cast"})
  public LocalPredicateName fullCopy() {
    LocalPredicateName tree = (LocalPredicateName) copy();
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
  boolean canEquiv(Object that){ return that instanceof LocalPredicateName; }

  @SuppressWarnings({"unchecked", "cast"})
  public boolean equiv(Object that){ 
    if (that instanceof LocalPredicateName) {
      LocalPredicateName n = (LocalPredicateName) that;
      // Both the inherited equivalence and equal local names are required; because getLocalName
      // maps null to "", a null local name and an empty one compare as equal.
      return super.equiv(n) && getLocalName().equals(n.getLocalName());
    }
    return false;
  }

  @SuppressWarnings({"unchecked", "cast"})
  public LocalPredicateName getRenamedPredicate(PredicateName newName){
    { throw new InternalCompilerException(this, "renamePredicate is unsupported for " +
          getClass().getName()); }
  }

  @SuppressWarnings({"unchecked", "cast"})
  public int structHash(){
    { int result = 29;
      // Seed 29 and multiplier 37 fold in the inherited hash and then the local name's hash, so
      // nodes that equiv accepts also hash alike.
      result = 37 * result + super.structHash();
      result = 37 * result + getLocalName().hashCode();
      return result;
    }
  }
  public LocalPredicateName() {
    super();


  }
  /**
   * Initializes the child array to the correct size.
   * @apilevel internal
   */
  public void init$Children() {
  }
  public LocalPredicateName(String p0, String p1) {
    setName(p0);
    setLocalName(p1);
  }
  public LocalPredicateName(Symbol p0, Symbol p1) {
    setName(p0);
    setLocalName(p1);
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
    // Non-String symbol values are rejected, while a null value is stored and later read back as
    // "" by getName.
    if (symbol.value != null && !(symbol.value instanceof String))
      throw new UnsupportedOperationException("setName is only valid for String lexemes");
    tokenString_Name = (String)symbol.value;
    // The Name start and end positions are set only here, not by the String overload.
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
    // A null symbol value is allowed and surfaces as "" through getLocalName.
    tokenString_LocalName = (String)symbol.value;
    LocalNamestart = symbol.getStart();
    LocalNameend = symbol.getEnd();
  }

  /**
   * Getter for lexeme LocalName
   * @apilevel high-level
   */
  public String getLocalName() {
    return tokenString_LocalName != null ? tokenString_LocalName : "";
  }

  /**
   * The LocalName lexeme and its source positions; the positions keep their defaults unless the
   * Symbol setter was used.
   */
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
