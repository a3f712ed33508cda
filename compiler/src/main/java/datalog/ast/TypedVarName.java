/*
 * Represents a variable node that carries an inferred type, an expected type, a level and an
 * anonymity flag. Constructors take the types from predicates, from inference results, or from an
 * existing VarName. When built from a VarName, the new node also takes that variable's place in
 * its declaration's set of uses. The copy methods layer on one another: clone clears two node
 * flags, copy detaches the node from its parent, and fullCopy also copies the children. Accessors
 * call state() before they read fields.
 */
package datalog.ast;

import beaver.Symbol;

import com.dalbelix.compiler.VarDecl;
import com.dalbelix.compiler.inference.InferenceResult;
import com.dalbelix.compiler.inference.InferenceResults;
import com.dalbelix.compiler.predicates.Predicate;

public
class TypedVarName extends VarName implements Cloneable {
  private InferenceResult _inferredType;
  private InferenceResult _expectedType;

  public void flushCache() {
    super.flushCache();
  }
  public void flushCollectionCache() {
    super.flushCollectionCache();
  }
  public TypedVarName clone() throws CloneNotSupportedException  {
    TypedVarName node = (TypedVarName) super.clone();
    // The copy starts with the in$Circle and is$Final flags cleared instead of inheriting the
    // source node's values.
    node.in$Circle(false);
    node.is$Final(0);
    return node;
  }
  public TypedVarName copy() {
    try {
      TypedVarName node = (TypedVarName) clone();
      // The copy has no parent and its own children array, but the child nodes stay shared until
      // fullCopy replaces them.
      node.parent = null;
      if(children != null) node.children = (ASTNode[]) children.clone();
      return node;
    } catch (CloneNotSupportedException e) {
      throw new Error("Error: clone not supported for " +
        getClass().getName());
    }
  }
  public TypedVarName fullCopy() {
    TypedVarName res = (TypedVarName) copy();
    // Each non-null child is deep-copied into the same index; null slots stay null.
    if(children != null)
      for(int i = 0; i < children.length; i++) {
        ASTNode child = children[i];
        if(child != null) {
          child = child.fullCopy();
          res.setChild(child, i);
        }
      }
    return res;
  }
  public String dumpString() {
    // Either type may be null; the no-arg, String and Symbol constructors leave them null.
    String itype = String.valueOf(_inferredType);
    String etype = String.valueOf(_expectedType);
    return dumpStringCommon() + " [" + getName() + ", fixedType: " + itype + ", expectedType: " + etype + ", level=" + getLevel() + "]";
  }

  @Override
  boolean canEquiv(Object that) {
    // Any VarName may be compared with a TypedVarName.
    return that instanceof VarName;
  }

  @Override
  public boolean equiv(Object that) {
    // Non-VarName arguments are rejected before the superclass comparison runs.
    if(!(that instanceof VarName)) return false;
    return super.equiv(that);
  }

  public
  TypedVarName(String name, Predicate p, int level) {
    this(name, InferenceResults.type(p));
    // Asserts only run when assertions are enabled, so a negative level can otherwise reach
    // setLevel.
    assert level >= 0;
    setLevel(level);
  }
  
  public
  TypedVarName(String name, Predicate p) {
    super(name);
    assert p != null;
    // Both types come from the same predicate, so they start out equal.
    _inferredType = InferenceResults.type(p);
    _expectedType = InferenceResults.type(p);
  }
  
  public
  TypedVarName(String name, InferenceResult ir, int level) {
    this(name, ir);
    assert level >= 0;
    setLevel(level);
  }
  
  public
  TypedVarName(String name, InferenceResult ir) {
    super(name);
    assert ir != null;
    _inferredType = ir;
    _expectedType = ir;
  }
  
  public
  TypedVarName(String name, Predicate inferredPred, Predicate expectedPred, int level) {
    super(name);
    assert inferredPred != null;
    assert expectedPred != null;
    assert level >= 0;
    // The inferred and expected types may differ here, unlike in the single-predicate
    // constructors.
    _inferredType  = InferenceResults.type(inferredPred);
    _expectedType  = InferenceResults.type(expectedPred);
    setLevel(level);
  }
  
  public
  TypedVarName(VarName name) {
    super(name.getName());
    _inferredType = name.inferredType();
    _expectedType = name.expectedType();
    setLevel(name.getLevel());
    // Replace the original variable with this one among the declaration's uses.
    VarDecl decl = name.decl();
    // name.decl() must be non-null; otherwise this throws before any field below is set.
    decl.allUses().remove(name);
    decl.allUses().add(this);
    // Field initializers run before this body, so this assignment overrides the false default set
    // at the declaration below.
    _isAnonymous = name.isAnonymous();
  }

  private boolean _isAnonymous = false;

  public TypedVarName() {
    super();


  }
  public void init$Children() {
  }
/** @apilevel low-level 
 * @ast method 
 */
  public TypedVarName(String p0) {
    setName(p0);
  }
/** @apilevel low-level 
 * @ast method 
 */
  public TypedVarName(Symbol p0) {
    setName(p0);
  }
/** @apilevel low-level 
 */
  protected int numChildren() {
    // This node has no children, which is why init$Children does nothing.
    return 0;
  }
/** @apilevel internal 
 */
  public boolean mayHaveRewrite() {
    return false;
  }
/**
 * @ast method 
 * 
 */
  public void setName(String value) {
    tokenString_Name = value;
  }
/**
 * @ast method 
 * 
 */
  public void setName(Symbol symbol) {
    // A null lexeme is accepted and leaves the name null, which getName reports as "".
    if(symbol.value != null && !(symbol.value instanceof String))
    throw new UnsupportedOperationException("setName is only valid for String lexemes");
    tokenString_Name = (String)symbol.value;
    Namestart = symbol.getStart();
    Nameend = symbol.getEnd();
  }
/**
 * @ast method 
 * 
 */
  public String getName() {
    return tokenString_Name != null ? tokenString_Name : "";
  }
  /**
   * Check if this variable is anonymous.
   */
  public boolean isAnonymous() {
    state();
    return _isAnonymous;
  }
  public InferenceResult expectedType() {
    state();
    return _expectedType;
  }
  public InferenceResult inferredType() {
    state();
    return _inferredType;
  }
  public StringBuilder pp(StringBuilder sb, boolean includeKind) {
    state();
    // includeKind is ignored; anonymous variables print as "_".
    if (isAnonymous()) {
      sb.append("_");
    } else {
      sb.append(getName());
    }
    return sb;
  }
  public boolean fixableVar() {
    state();
    // Variables of this class are never fixable.
    return false;
  }
  public ASTNode rewriteTo() {
    return super.rewriteTo();
  }
}
