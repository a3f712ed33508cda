/*
 * Base for leaf expressions identified by a string name, with no child nodes and, when built from
 * a token, the token's start and end source positions. The inferred type is cached. inferredType
 * computes it and marks it stored only when the node is final and no boundaries were crossed
 * during the computation. flushCache, flushInferredType and clone each reset that cache.
 * Equivalence needs the parent class check plus equal names, and structHash mixes the runtime
 * class with the name.
 */
package datalog.ast;

import beaver.Symbol;

import com.dalbelix.compiler.InternalCompilerException;
import com.dalbelix.compiler.LegacySubstitution;
import com.dalbelix.compiler.Substitution;
import com.dalbelix.compiler.VarDecl;
import com.dalbelix.compiler.inference.InferenceResult;
import com.dalbelix.compiler.inference.InferenceResults;
import com.dalbelix.datastructure.Option;

public abstract class Name extends AtomicExpr implements Cloneable {
  @Override
  public void flushCache() {
    super.flushCache();
    inferredType_computed = false;
    inferredType_value = null;
  }
  @Override
  public void flushCollectionCache() {
    super.flushCollectionCache();
  }
  @Override
  public Name clone() throws CloneNotSupportedException {
    Name node = (Name) super.clone();
    node.inferredType_computed = false;
    node.inferredType_value = null;
    node.in$Circle(false);
    node.is$Final(0);
    return node;
  }

public String dumpString() { return dumpStringCommon() + " [" + getName() + ", level=" + getLevel() + "]"; }
  boolean canEquiv(Object that) {
    return that instanceof Name;
  }
  public boolean equiv(Object that) {
    if (!(that instanceof Name))
      return false;
    Name n = (Name) that;
    // Both sides go through getName, so an unset name compares as the empty string.
    return super.equiv(n) && getName().equals(n.getName());
  }

/**
* No-op for Name
* 
* @return this
*/
  public Expr substitute(LegacySubstitution sub) {
      return this;
  }
  public boolean hasBodyUse()
  {
	  	// Resolves the declaration by name and scope level; a missing declaration raises an
	  	// internal error instead of returning false.
	  	Option<VarDecl> optVD = lookupVarName(this.getName(), this.getLevel());
		if (optVD.isSome())
			return optVD.unwrap().hasBodyUse();
		else
			throw new InternalCompilerException("Couldn't find VarDecl for "+getName());    
  }

public void flushInferredType() {
    inferredType_computed = false;
    inferredType_value = null;
  }

  public int structHash() {
		// Folds each part in as 43*result + part, so with class hash c and name hash n the value
		// is 43*(43*61 + c) + n = 112789 + 43c + n, wrapping on int overflow.
		int result = 61;
		result = 43*result + this.getClass().hashCode();
		result = 43*result + getName().hashCode();
		return result;
	}

	public Expr substitute(Substitution sub) {
		return this;
	}

  protected boolean isNameLiteral() {
    return false;
  }

  public boolean isName() {
    return true;
  }

/**
 * Constructor.
 */
  public Name() {
    super();
  }

  public void init$Children() {
  }

  public Name(String name) {
    setName(name);
  }

  public Name(Symbol symbol) {
    setName(symbol);
  }

  protected int numChildren() {
    return 0;
  }

  public boolean mayHaveRewrite() {
    return false;
  }
  /**
   * @apilevel low-level
   */
  protected String tokenString_Name;

/**
 * Sets the name
 * 
 * @param value name as a <code>String</code>
 * 
 * @apilevel high-level
 */
  public void setName(String value) {
    tokenString_Name = value;
  }

  public void setName(Symbol symbol) {
      // Non-string lexemes are rejected; a null value is accepted and leaves the name null, which
      // getName then reports as empty.
      if (symbol.value != null && !(symbol.value instanceof String))
    throw new UnsupportedOperationException("setName is only valid for String lexemes");
    tokenString_Name = (String)symbol.value;
    
    // Only this overload records the source span; setName(String) leaves Namestart and Nameend
    // untouched.
    Namestart = symbol.getStart();
    Nameend = symbol.getEnd();
  }
  public int Namestart;
  public int Nameend;
  /**
   * Retrieves the name
   * 
   * @return name as a <code>String</code>
   * 
   * @apilevel high-level
   */
public String getName() {
    // A null name reads as the empty string, so callers such as equiv and structHash always
    // receive a non-null string.
    return tokenString_Name != null ? tokenString_Name : "";
  }

  /**
   * Returns true if the name is a synthetic varname, e.g. _0, _1, etc.
   */
  public boolean isSynthetic() { state(); return false;}
  protected boolean inferredType_computed = false;
  protected InferenceResult inferredType_value;
 @SuppressWarnings({"unchecked", "cast"})     public InferenceResult inferredType() {
    if(inferredType_computed) {
      return inferredType_value;
    }
    ASTNode$State state = state();
    // Snapshot of the boundary counter; if it changes during the computation, the result is
    // returned but not cached, and it is recomputed on the next call.
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    inferredType_value = inferredType_compute();
    // Caching needs both conditions; a non-final node recomputes every time.
    if(isFinal && num == state().boundariesCrossed) {
      inferredType_computed = true;
    }
    return inferredType_value;
  }
  private InferenceResult inferredType_compute() {  return InferenceResults.TOP; }
 @SuppressWarnings({"unchecked", "cast"})     public boolean predicateDefinition() {
    ASTNode$State state = state();
    // The answer is supplied by the parent's Define method, so the surrounding context decides
    // whether this name defines a predicate.
    boolean predicateDefinition_value = getParent().Define_boolean_predicateDefinition(this, null);
    return predicateDefinition_value;
  }
 @SuppressWarnings({"unchecked", "cast"})     public boolean inPredicatePosition() {
    ASTNode$State state = state();
    // As with predicateDefinition, the parent node decides, and nothing is cached.
    boolean inPredicatePosition_value = getParent().Define_boolean_inPredicatePosition(this, null);
    return inPredicatePosition_value;
  }

public ASTNode rewriteTo() {
    return super.rewriteTo();
  }
}
