/*
 * Base for expressions that invoke a predicate by functor name. It resolves that name to a
 * predicate declaration, decides which argument positions are bound or in a binding context, and
 * chooses the binding patterns under which the predicate can be enumerated. name, lookupDecl,
 * decl, hasDecl and getStage are computed lazily and cached. bindingEnumerationPattern is a
 * circular attribute iterated to a fixpoint, and argInBindingContext reads it for body
 * occurrences. Subclasses supply functorName, getInvocationArgList and declArg, which the lookup
 * and binding checks depend on.
 */
package datalog.ast;

import com.dalbelix.compiler.InternalCompilerException;
import com.dalbelix.compiler.Stage;
import com.dalbelix.compiler.VarDecl;
import com.dalbelix.compiler.inference.InferenceResult;
import com.dalbelix.compiler.inference.InferenceResults;
import com.dalbelix.compiler.predicates.Polymorphic;
import com.dalbelix.compiler.predicates.Predicate;
import com.dalbelix.compiler.predicates.StandardLibrary;
import com.dalbelix.datastructure.Arity;
import com.dalbelix.datastructure.Option;
import com.dalbelix.datastructure.Pattern;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public abstract class OperatorExpr extends Expr implements Cloneable, Invocation {
  @Override
  public void flushCache() {
    // Resets the cache of every attribute of this class so the next access recomputes it. visited
    // goes back to -1 so the circular attribute is not taken as already evaluated at the current
    // circle index.
    super.flushCache();
    name_computed = false;
    name_value = null;
    lookupDecl_computed = false;
    lookupDecl_value = null;
    getStage_computed = false;
    getStage_value = null;
    decl_computed = false;
    decl_value = null;
    hasDecl_computed = false;
    bindingEnumerationPattern_visited = -1;
    bindingEnumerationPattern_computed = false;
    bindingEnumerationPattern_initialized = false;
    bindingEnumerationPattern_value = null;
  }
  @Override
  public void flushCollectionCache() {
    super.flushCollectionCache();
  }
  @Override
  public OperatorExpr clone() throws CloneNotSupportedException {
    // Object.clone copies the cache fields too, so each is reset here; otherwise the copy would
    // return attributes computed for the original node's position in the tree.
    OperatorExpr node = (OperatorExpr) super.clone();
    node.name_computed = false;
    node.name_value = null;
    node.lookupDecl_computed = false;
    node.lookupDecl_value = null;
    node.getStage_computed = false;
    node.getStage_value = null;
    node.decl_computed = false;
    node.decl_value = null;
    node.hasDecl_computed = false;
    node.bindingEnumerationPattern_visited = -1;
    node.bindingEnumerationPattern_computed = false;
    node.bindingEnumerationPattern_initialized = false;
    node.bindingEnumerationPattern_value = null;
    node.in$Circle(false);
    node.is$Final(0);
    return node;
  }
  @Override
  public void selectiveFlushAttributes() {
    // Unlike flushCache, this keeps name, lookupDecl, getStage and hasDecl cached and drops only
    // decl and the binding patterns.
    super.selectiveFlushAttributes();
    decl_computed = false;
    decl_value = null;
    bindingEnumerationPattern_visited = -1;
    bindingEnumerationPattern_computed = false;
    bindingEnumerationPattern_initialized = false;
    bindingEnumerationPattern_value = null;
  }
  /**
   * With no explicit stage, getStage_compute falls back to the program's run stage.
   */
  public Stage getExplicitStage() {
    return null;
  }
  /**
   * Depends only on the runtime class: 19 * 521 plus the class hash, so two nodes of the same
   * class get the same value here whatever their children.
   */
  public int structHash() {
    int result = 521;
    result = 19 * result + getClass().hashCode();
    return result;
  }
  /**
   * Requires a concrete arity (asserted). The last position counts as bound exactly when this
   * invocation is in a binding context; for example, with arity 3, arg 2 returns
   * inBindingContext(). Other positions defer to the mapped argument's isBound, and a position
   * with no argument expression is unbound.
   */
  public boolean declArgIsBound(int arg) {
    Arity arity = decl().arity();
    assert arity.isConcrete();
    if (arg == arity.intValue()-1)
          return inBindingContext();

    Option<Expr> darg = declArg(arg);
    if (darg.isSome())   return darg.unwrap().isBound();
    else return false;
  }
  public boolean mayProject() {
  	// Rule heads, predicates that are not finite, and positive occurrences are never projected.
  	if (ruleHead() || !decl().isFinite() || isPositive())
  		return false;
  	
  	// Inside a negated existential whose body conjoins more than one formula, an argument variable
  	// declared by that existential and used more than once links this atom to the others, so
  	// projection is refused.
  	Option<Scope> optScope = enclosingScope();
  	if (optScope.isSome()) {
  		Scope scope = optScope.unwrap();
  		if (scope instanceof Exists) {
  			Exists ex = (Exists)scope;
  			if (ex.getFormula() instanceof Conjunction && !ex.isPositive()) {
  				Conjunction conj = (Conjunction)ex.getFormula();
  				if (conj.getNumFormula() > 1) {
  					for (Expr arg : getInvocationArgList()) {
  						if (arg instanceof VarName) {
  							VarDecl decl = ((VarName)arg).decl();
  							if (decl.scope() == scope && decl.usesAsVar().size() > 1)
  								return false;
  						}
  					}
  				}
  			}
  		}
  	}
  	
  	// In a constraint conclusion, projection is allowed as soon as one argument is a constant, or
  	// is a variable with no positive use in a constraint premise. It is refused when no argument
  	// qualifies. Outside constraint conclusions the answer is true.
  	if (constraintConclusion()) {
  		for (Expr arg : getInvocationArgList()) {
  			if (arg instanceof Constant)   return true;
  			if (arg instanceof VarName) {
  				boolean hasLHSBound = false;
  				VarDecl decl = ((VarName)arg).decl();
  				for (VarName use : ((VarName)arg).decl().usesAsVar())
  					if (use.constraintPremise() && use.isPositive()) {
  						hasLHSBound = true;
  						break;
  					}
  				if (!hasLHSBound)   return true;
  			}
  		}
  		return false;
  	}
  	else
  		return true;
  }
  public boolean isBindingRefmodeApp(Predicate r, VarDecl var) {
    return false;
  }
  /**
   * A non-type polyT widens to TOP. For a primitive type, the name
   * typeNamespace(typeName):declName is looked up at this level. If that tailored predicate
   * exists, its expected type for argument i is used; otherwise polyT is returned, as it is for
   * non-primitive types.
   */
  public InferenceResult _computePolymorphicArgType(int i, Polymorphic decl, InferenceResult polyT) {
    assert i >= 0;
    assert decl != null;
    assert polyT != null;

    InferenceResult result;
    if (!polyT.isType())
      result = InferenceResults.TOP;
    else if (polyT.asType().isPrimitive())
    {
      String tailoredName = StandardLibrary.typeNamespace(polyT.asType().getName()) + ":" + decl.getName();
      Option<Predicate> optDecl = lookupPredicate(tailoredName, getLevel());
      if (optDecl.isSome())
      {
	Predicate tailoredDecl = optDecl.unwrap();
	result = getProgram().expectedArgType(tailoredDecl, i);
      }
      else
        result = polyT;
    }
    else
      result = polyT;
    return result;
  }
  /**
   * Resolves through the base name of the functor. A null name is an internal error, and its
   * message carries the tree dump.
   */
  public Option<Predicate> declForName(String name, int level) {
    if (name==null)
      throw new InternalCompilerException("declForName invoked on null name: " + dumpTree());
    return lookupPredicate(baseName(name), level);
  }
  public boolean argInBindingContext(int arg) {
    // Without a declaration, or with a non-concrete arity, the answer is conservatively true. A
    // position with no argument expression is false.
    if (!hasDecl()) return true;
    Arity arity = decl().arity();
    if (!arity.isConcrete()) return true;

    Option<Expr> optArgExpr = declArg(arg);
    if (optArgExpr.isNone()) return false;
    
    Expr argExpr = optArgExpr.unwrap();
    // In a rule head, a variable argument is in binding context when it has no body use and fills
    // an existential position, or whenever the predicate is a view. Non-variable head arguments
    // never are.
    if (ruleHead()) {
      if (argExpr instanceof VarName)
      	return (!((VarName)argExpr).decl().hasBodyUse() && bindsHeadExistential(arg))
      		|| decl().isView();
      else
      	return false;
    }
    else {
	// In a body, the argument's polarity must match the invocation's. Then the argument is in
	// binding context if some viable pattern leaves that position unbound; a pattern whose arity
	// does not reach arg is skipped.
	if (isPositive() != argExpr.hasPositiveDeclaration())
	    return false;

	Collection<Pattern> viablePatterns = bindingEnumerationPattern();
	for (Pattern p : viablePatterns) {
	    if (arg < p.arity() && ! p.bound(arg))
		return true;
	}
	return false;
    }
  }
  public Option<Expr> getInvocationHead() {
    return Option.none();
  }
  /**
   * True for the last position of a constructor, for position 0 of a refmode, or, when
   * bindingDelta is set, for position 0 of a type predicate. False without a declaration.
   */
  public boolean bindsHeadExistential(int arg, boolean bindingDelta) {
    if (!hasDecl()) return false;
    Predicate p = decl();

    if (p.isConstructor() && arg == p.arity().intValue()-1) return true;
    if (p.isRefMode() && arg == 0) return true;
    if (arg == 0 && bindingDelta && p.isType()) return true;
    return false;
  }
  /**
   * Step function of the fixpoint. A non-empty previousViable is returned unchanged, so the first
   * non-empty result is final. From an empty start, the all-finite pattern of a concrete arity is
   * chosen alone if it is among the choices. Otherwise each choice is kept when every position in
   * its bound set is bound here; a choice with an empty bound set is always kept.
   */
  public Collection<Pattern> findBindingPattern(Predicate pred, Collection<Pattern> choices, Collection<Pattern> previousViable) {
    Collection<Pattern> result = previousViable;
    if (result.isEmpty()) {
      if (pred.arity().isConcrete()) {
        Pattern p = Pattern.allFinite(pred.arity().intValue());
        if (choices.contains(p))
          return Collections.singleton(p);
      }

      Collection<Pattern> viable = new ArrayList<Pattern>();
      for (Pattern p : choices) {
        boolean isBoundPattern = true;
        for (Integer i : p.boundSet()) {
          // Stops at the first unbound position, so later positions are not queried.
          isBoundPattern &= declArgIsBound(i);
          if (!isBoundPattern) break;
        }
        if (isBoundPattern)
          viable.add(p);
      }
      return viable;
    }
    return result;
  }
  public boolean mayHaveRewrite() { return false; }
  public void init$Children() {
  }
  protected int numChildren() {
    return 0;
  }
  public abstract String functorName();
  public abstract java.util.List<Expr> getInvocationArgList();
  public abstract Option<Expr> declArg(int arg);
  public boolean requiresLifting()  {
    state();
	// Lifting is needed only when the context gives no value expression and the node is not an
	// infix aggregate.
	return !hasValueExpr() && !isInfixAggregateExpr();
  }
  public boolean isDiff()  {
    state();
    return false;
  }
  public boolean hasStage()  {
    state();
    return false;
  }
  protected boolean name_computed = false;
  protected Option<String> name_value;
  public Option<String> name() {
    if(name_computed) {
      return name_value;
    }
    ASTNode$State state = state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    name_value = name_compute();
    // The value is stored on every call but marked computed only if the node is final and no
    // boundary was crossed meanwhile, so values seen during tree transformation are recomputed
    // later; lookupDecl, getStage, decl and hasDecl follow the same rule.
    if(isFinal && num == state().boundariesCrossed) name_computed = true;
    return name_value;
  }
  private Option<String> name_compute()  {
  	return Option.some(functorName());
  }
  protected boolean lookupDecl_computed = false;
  protected Option<Predicate> lookupDecl_value;
  public Option<Predicate> lookupDecl() {
    if(lookupDecl_computed) {
      return lookupDecl_value;
    }
    ASTNode$State state = state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    lookupDecl_value = lookupDecl_compute();
    if(isFinal && num == state().boundariesCrossed) lookupDecl_computed = true;
    return lookupDecl_value;
  }
  private Option<Predicate> lookupDecl_compute()  {
  	return declForName(functorName(), level());
  }
  /**
   * This form always passes bindingDelta false, so a type predicate never binds position 0 through
   * it.
   */
  public boolean bindsHeadExistential(int arg)  {
    state();
    return bindsHeadExistential(arg, false);
  }
  protected boolean getStage_computed = false;
  protected Stage getStage_value;
  public Stage getStage() {
    if(getStage_computed) {
      return getStage_value;
    }
    ASTNode$State state = state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    getStage_value = getStage_compute();
    if(isFinal && num == state().boundariesCrossed) getStage_computed = true;
    return getStage_value;
  }
  private Stage getStage_compute()  {
      Stage explicit = getExplicitStage();
      if (explicit == null)
  		return getProgram().getRunStage();
      else
  		return explicit;
  }
  protected boolean decl_computed = false;
  protected Predicate decl_value;
  public Predicate decl() {
    if(decl_computed) {
      return decl_value;
    }
    ASTNode$State state = state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    decl_value = decl_compute();
    if(isFinal && num == state().boundariesCrossed) decl_computed = true;
    return decl_value;
  }
  /**
   * Unlike hasDecl, a failed lookup here throws IllegalArgumentException naming the invocation and
   * its clause. argInBindingContext and bindsHeadExistential check hasDecl first to avoid this.
   */
  private Predicate decl_compute()  {
	Option<Predicate> result = lookupDecl();
	if (result.isNone())
		throw new IllegalArgumentException("No decl found for "+pp()+" in "+enclosingClause().pp());
	return result.unwrap();
  }
  protected boolean hasDecl_computed = false;
  protected boolean hasDecl_value;
  public boolean hasDecl() {
    if(hasDecl_computed) {
      return hasDecl_value;
    }
    ASTNode$State state = state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    hasDecl_value = hasDecl_compute();
    if(isFinal && num == state().boundariesCrossed) hasDecl_computed = true;
    return hasDecl_value;
  }
  private boolean hasDecl_compute()  {
		return lookupDecl().isSome();
	}
  public java.util.List<Expr> getInvocationArgs()  {
    state();
    return getInvocationArgList();
  }
  /**
   * visited holds the circle index of the last evaluation, with -1 meaning none. initialized
   * records that the empty starting list has been set.
   */
  protected int bindingEnumerationPattern_visited = -1;
  protected boolean bindingEnumerationPattern_computed = false;
  protected boolean bindingEnumerationPattern_initialized = false;
  protected Collection<Pattern> bindingEnumerationPattern_value;
  // circular attribute: iterated to a fixpoint starting from an empty collection
  public Collection<Pattern> bindingEnumerationPattern() {
    if(bindingEnumerationPattern_computed) {
      return bindingEnumerationPattern_value;
    }
    ASTNode$State state = state();
    if (!bindingEnumerationPattern_initialized) {
      bindingEnumerationPattern_initialized = true;
      bindingEnumerationPattern_value = new ArrayList<Pattern>();
    }
    // The first caller outside a circle drives the loop, recomputing until an iteration leaves
    // CHANGE false, that is, until the new collection equals the previous one.
    if(!state.IN_CIRCLE) {
      state.IN_CIRCLE = true;
      int num = state.boundariesCrossed;
      boolean isFinal = this.is$Final();
      do{
      	bindingEnumerationPattern_visited = state.CIRCLE_INDEX;
      	state.CHANGE = false;
        Collection<Pattern> new_bindingEnumerationPattern_value = bindingEnumerationPattern_compute();
        if ((new_bindingEnumerationPattern_value == null && bindingEnumerationPattern_value != null) || 
        		(new_bindingEnumerationPattern_value != null && !new_bindingEnumerationPattern_value.equals(bindingEnumerationPattern_value))) {
        	state.CHANGE = true;
        }
        bindingEnumerationPattern_value = new_bindingEnumerationPattern_value;
        state.CIRCLE_INDEX++;
      } while(state.CHANGE);
      // When the result may be cached, one more LAST_CYCLE evaluation lets attributes reentered
      // during the loop mark themselves computed. Otherwise a RESET_CYCLE pass clears them, and
      // this attribute is uncached so the next access restarts from an empty list.
      if(isFinal && num == state().boundariesCrossed) {
        bindingEnumerationPattern_computed = true;
        state.LAST_CYCLE = true;
        bindingEnumerationPattern_compute();
      	state.LAST_CYCLE = false;
      } else {
    	state.RESET_CYCLE = true;
    	bindingEnumerationPattern_compute();
    	state.RESET_CYCLE = false;
      	bindingEnumerationPattern_computed = false;
      	bindingEnumerationPattern_initialized = false;
      }
      state.IN_CIRCLE = false;
      return bindingEnumerationPattern_value;
    }
    // Reentered while a circle is running: evaluate at most once per circle index, and signal a
    // changed value through CHANGE so the driver loops again. A repeat visit at the same index
    // returns the current approximation.
    if(bindingEnumerationPattern_visited != state.CIRCLE_INDEX) {
      bindingEnumerationPattern_visited = state.CIRCLE_INDEX;
      if (state.LAST_CYCLE) {
      	bindingEnumerationPattern_computed = true;
      	return bindingEnumerationPattern_compute();
      }
      if (state.RESET_CYCLE) {
      	bindingEnumerationPattern_computed = false;
      	bindingEnumerationPattern_initialized = false;
      	bindingEnumerationPattern_visited = -1;
      	return bindingEnumerationPattern_value;
      }
      Collection<Pattern> new_bindingEnumerationPattern_value = bindingEnumerationPattern_compute();
      if ((new_bindingEnumerationPattern_value == null && bindingEnumerationPattern_value != null) || 
      		(new_bindingEnumerationPattern_value != null && !new_bindingEnumerationPattern_value.equals(bindingEnumerationPattern_value))) {
      	state.CHANGE = true;
      }
      bindingEnumerationPattern_value = new_bindingEnumerationPattern_value;
      return bindingEnumerationPattern_value;
    }
    return bindingEnumerationPattern_value;
  }
  /**
   * A polymorphic predicate is first instantiated at the inferred type when one is known. Trace:
   * the first pass hands the empty list to findBindingPattern and gets the viable patterns. The
   * second pass gets that same list back unchanged, so CHANGE stays false and the loop ends after
   * two iterations.
   */
  private Collection<Pattern> bindingEnumerationPattern_compute()  {
  	Predicate pred = decl();
  	if (pred.isPolymorphic()) {
  		InferenceResult polyResult = polymorphicType();
  		if (polyResult.isType()) {
  			Option<Predicate> optPred = Program.instantiatedPredicate(pred, polyResult.asType(), getLevel());
  			if (optPred.isSome())
  				pred = optPred.unwrap();
  		}
  	}
  	Collection<Pattern> viablePatterns = findBindingPattern(pred, pred.bindingPatterns(), bindingEnumerationPattern());
  	return viablePatterns;
  }
  public boolean hasValueExpr() {
    state();
    // Inherited value, answered by the parent's Define method for this child; valueExpr works the
    // same way.
    boolean hasValueExpr_value =  getParent().Define_boolean_hasValueExpr(this, null);
    return hasValueExpr_value;
  }
  public Option<Expr> valueExpr() {
    state();
    Option<Expr> valueExpr_value =  getParent().Define_Option_Expr__valueExpr(this, null);
    return valueExpr_value;
  }
  public ASTNode rewriteTo() {
    return super.rewriteTo();
  }
}
