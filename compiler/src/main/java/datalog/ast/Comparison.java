/*
 * A comparison node with two operand children, the left (child 0) and the right (child 1), whose
 * concrete subclasses supply the predicate name and the operator text. It answers the binding,
 * polarity and type queries that its operands and enclosing formulas ask of it. It also desugars
 * itself into a SimpleAtom that calls the named predicate, and from rewrite phase 8 on `rewriteTo`
 * swaps the node for that atom. Derived values such as the declaration, its lookup, the stage and
 * the polymorphic type are cached in paired `_computed`/`_value` fields, which `clone`,
 * `flushCache` and `selectiveFlushAttributes` must reset. The binding patterns are found by a
 * circular fixpoint that starts from an empty list.
 */
package datalog.ast;

import com.dalbelix.compiler.InternalCompilerException;
import com.dalbelix.compiler.LegacySubstitution;
import com.dalbelix.compiler.ProtoBuf;
import com.dalbelix.compiler.Stage;
import com.dalbelix.compiler.Substitution;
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
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;

import scala.collection.Set;

public abstract class Comparison
	extends Formula
	implements Cloneable, Invocation {
    // Return null to pick up the default stage.
	public Stage getExplicitStage() {
		return null;
	}
	
	/**
	 * Seeds with 1171 and folds in the concrete class, then the left operand, then the right, each
	 * time multiplying by 521. Swapped operands therefore usually hash differently, and so do
	 * equal operands under a different operator subclass.
	 */
	public int structHash() {
	    int result = 1171;
	    result = 521 * result + getClass().hashCode();
	    result = 521 * result + getLhs().structHash();
	    result = 521 * result + getRhs().structHash();
	    return result;
	}

    /**
     * `super.clone` copies every cached attribute field along with the node, so each cache is
     * cleared here to make the copy recompute them in its own position. The visited marker goes
     * back to -1, which matches no circle index.
     */
    public Comparison clone() throws CloneNotSupportedException {
        Comparison result = (Comparison)super.clone();
        result.polymorphicType_computed = false;
        result.polymorphicType_value = null;
        result.name_computed = false;
        result.name_value = null;
        result.lookupDecl_computed = false;
        result.lookupDecl_value = null;
        result.getStage_computed = false;
        result.getStage_value = null;
        result.decl_computed = false;
        result.decl_value = null;
        result.hasDecl_computed = false;
        result.bindingEnumerationPattern_visited = -1;
        result.bindingEnumerationPattern_computed = false;
        result.bindingEnumerationPattern_initialized = false;
        result.bindingEnumerationPattern_value = null;
        result.in$Circle(false);
        result.is$Final(0);
        return result;
    }

    /**
     * Rewrites this node in place, left operand first, and returns this node rather than a new
     * comparison.
     */
    public Comparison substitute(final Substitution sub) {
        setLhs(getLhs().substitute(sub));
        setRhs(getRhs().substitute(sub));
        return this;
    }
    
    
    /**
     * Only indices 0 and 1 name an operand through `declArg`, so any other index counts as
     * unbound. `findBindingPattern` uses this to test a pattern's bound positions.
     */
    public boolean declArgIsBound(int arg) {
		Option<Expr> darg = declArg(arg);
		if(darg.isSome())
			return darg.unwrap().isBound();
		else
			return false;
	}

	/**
	 * The predicate name that `name`, `lookupDecl` and `desugar` all build on.
	 */
	abstract String comparisonName();

    public SimpleAtom desugar() {
    	// Reads the right operand's expected type without triggering a rewrite. Through
    	// `Define_InferenceResult_expectedType`, that type is whatever the left operand is
    	// expected to be.
    	InferenceResult infres = getRhsNoTransform().expectedType();
		Option<Predicate> optType;
		if(infres.isType()) {
			optType = Option.<Predicate>some(infres.asType());
		} else {
			optType = Option.<Predicate>none();
		}
		// When inference produced no concrete type, the atom is built with no type, and the
		// predicate name alone drives its lookup.
		Formula atom = Atom.comparison(comparisonName(), optType, getLhs(),
									   getRhs(), getLevel());
		return (SimpleAtom) atom;
	}

    /**
     * Takes the type from the first of `t1` and `t2` that is a type. Only a primitive type changes
     * the name: a primitive type printed as "[x]" gives "x:eq_2". With no type, or a non-primitive
     * one, the name stays "eq_2".
     */
    public static SimpleAtom makeEquality(Expr e1, InferenceResult t1, Expr e2, InferenceResult t2) {
    	String name = "eq_2";
    	Option<InferenceResult> optIr = Option.<InferenceResult>none();
    	if(t1.isType()) {
    		optIr = Option.<InferenceResult>some(t1);
    	} else if(t2.isType()) {
    		optIr = Option.<InferenceResult>some(t2);
    	}
    	if(optIr.isSome() && optIr.unwrap().asType().isPrimitive()) {
    		// Primitive types use an equality predicate prefixed by the type name without brackets
    		Predicate type = optIr.unwrap().asType();
    		String prefix = type.getName().replace("[", "").replace("]", "");
    		name = prefix + ":" + name;
    	}
    	return new SimpleAtom(new List().add(e1).add(e2), 1, true, name);
    }

    /**
     * True when either operand reports a non-null conditional.
     */
    public boolean hasConditional() {
    	return ((getLhs().conditional() != null)
    			|| (getRhs().conditional() != null));
    }
    
    /**
     * Checks only the two direct operands, not anything nested inside them.
     */
    public boolean hasWith() {
    	return ((getLhs() instanceof With) || (getRhs() instanceof With));
    }
    
    /**
     * A comparison never asks for DNF conversion and always allows it.
     */
    public boolean needsDNF() { return false; }
    public boolean canDNF(boolean full) { return true; }
    boolean canEquiv(Object that) {
        return that instanceof Comparison;
    }

    /**
     * Operands are compared position by position, so the operands of `a op b` must match the other
     * comparison's in the same order.
     */
    public boolean equiv(final Object that) {
    	if(that instanceof Comparison) {
    		Comparison c = (Comparison) that; 
    		return (super.equiv(c)
    				&& getLhs().equiv(c.getLhs())
    				&& getRhs().equiv(c.getRhs()));
    	} else {
    		return false;
    	}
    }

    public Set<Expr> findCandidates() { return hierarchicalError(); }

    /**
     * Works the same way as the `Substitution` overload: in place, left then right, returning this
     * node.
     */
    public Comparison substitute(final LegacySubstitution sub) {
        setLhs(getLhs().substitute(sub));
        setRhs(getRhs().substitute(sub));
        return this;
    }

    public ProtoBuf.Formula protoFormula(ProtoScope scope) {
        // The atom is built first and handed to `swap` before serializing, so the output comes
        // from SimpleAtom's encoding, not from this node.
        SimpleAtom f = desugar();
        swap(f);
        return f.protoFormula(scope);
    }

    public boolean isCompilerPragma() {
    	return false;
    }

    public boolean mayProject() {
    	// Projection is ruled out at once for rule heads, for declarations that are not finite and
    	// for positive occurrences.
    	if(ruleHead() || !decl().isFinite() || isPositive()) {
    		return false;
    	} else {
    		Option<Scope> optScope = enclosingScope();
    		if(optScope.isSome()) {
	    		Scope scope = optScope.unwrap();
	    		// Inside a negated existential whose body is a conjunction of two or more
	    		// formulas, a variable declared by that existential and used more than once links
	    		// this comparison to a sibling conjunct, so projecting is refused.
	    		if(scope instanceof Exists) {
	    			Exists ex = (Exists) scope;
	    			if(ex.getFormula() instanceof Conjunction
	    					&& !ex.isPositive()) {
	    				Conjunction conj = (Conjunction) ex.getFormula();
	    				if(conj.getNumFormula() > 1) {
	    					for(Expr arg : getInvocationArgList()) {
	    						if(arg instanceof VarName) {
	    							VarDecl decl = ((VarName) arg).decl();
	    							if(decl.scope() == scope
	    									&& decl.usesAsVar().size() > 1) {
	    								return false;
	    							}
	    						}
	    					}
	    				}
	    			}
    			}
    		}
    		// In a constraint conclusion, one argument is enough to allow projection: a constant,
    		// or a variable with no positive use in a constraint premise. If every argument is a
    		// variable bound that way, the answer is false.
    		if(constraintConclusion()) {
    			for(Expr arg : getInvocationArgList()) {
    				if(arg instanceof Constant) {
    					return true;
    				}
    				if(arg instanceof VarName) {
    					boolean hasLHSBound = false;
    					VarDecl decl = ((VarName)arg).decl();
    					for(VarName use : ((VarName)arg).decl().usesAsVar()) {
    						if(use.constraintPremise() && use.isPositive()) {
    							hasLHSBound = true;
    							break;
    						}
    					}
    					if(!hasLHSBound) {
    						return true;
    					}
    				}   					
    			}
    			return false;
    		}
    		// Outside constraint conclusions, every remaining case allows projection.
    		return true;
    	}
    }
    
    /**
     * The comparison adds no delta of its own; only its operands can.
     */
    public boolean hasDelta() {
    	state();
    	return getLhs().hasDelta() || getRhs().hasDelta();
    }
    
    @Override
    public boolean isDiff() {
    	state();
    	return false;
    }

    /**
     * Always false, even though `getStage` still resolves a stage for this node.
     */
    public boolean hasStage() {
    	state();
    	return false;
    }
    
    public boolean isBindingRefmodeApp(Predicate r, VarDecl var) {
    	return false;
    }
    
    abstract public String opString();

    /**
     * Writes `lhs op rhs` with single spaces into the caller's builder and returns that builder.
     * For example, an `opString` of "<" prints `x < y`.
     */
    public StringBuilder pp(StringBuilder sb, boolean typeAnnotations) {
    	state();
       getLhs().pp(sb, typeAnnotations);
       sb.append(" ");
       sb.append(opString());
       sb.append(" ");
       getRhs().pp(sb, typeAnnotations);
       return sb;
    }

    
    /**
     * True only when both operands are AtomicExpr, so any compound operand makes it false.
     */
    public boolean isSimpleTypeConstraint() {
    	state();
    	return getLhs() instanceof AtomicExpr && getRhs() instanceof AtomicExpr; 
    }
    
	public boolean hasUpdate() {
		state();
		return getLhs().hasUpdate() || getRhs().hasUpdate();
	}
	
	public boolean hasUpsert() {
		state();
		return getLhs().hasUpsert() || getRhs().hasUpsert();
	}
	
	public boolean hasLiftedDelta() {
		state();
		return getLhs().hasLiftedDelta() || getRhs().hasLiftedDelta();
	}
	
	/**
	 * A result that is not a type gives TOP. For a primitive type, it looks up the type's
	 * namespaced variant of the declaration at this level, for example "ns:name". If that exists,
	 * argument `i` takes the variant's expected type; otherwise, and for non-primitive types,
	 * `polyT` is returned unchanged.
	 */
	public InferenceResult _computePolymorphicArgType(int i,
            Polymorphic decl,
            InferenceResult polyT) {
    	assert i >= 0;
    	assert decl != null;
    	assert polyT != null;
    	
    	InferenceResult result;
    	if(!polyT.isType()) {
    		result = InferenceResults.TOP;
    	} else if(polyT.asType().isPrimitive()) {
    		String tailoredName = 
	    		StandardLibrary.typeNamespace(polyT.asType().getName())
	    		+ ":"
	    		+ decl.getName();
    		Option<Predicate> optDecl = lookupPredicate(tailoredName, getLevel());
    		if(optDecl.isSome()) {
    			Predicate tailoredDecl = optDecl.unwrap();
    			InferenceResult t = getProgram().expectedArgType(tailoredDecl, i);
    			result = t;
    		} else {
    			result = polyT;
    		}
    	} else {
    		result = polyT;
    	}
    	return result;
    }

	/**
	 * A comparison has no head expression, only its two arguments.
	 */
	public Option<Expr> getInvocationHead() {
		return Option.none();
	}
	
    /**
     * Without a declaration, nothing binds. A constructor binds through its last argument, so a
     * constructor of arity 2 gives true for arg 1. A refmode binds through arg 0, and so does a
     * type predicate when `bindingDelta` is set.
     */
    public boolean bindsHeadExistential(int arg, boolean bindingDelta) {
    	if(!hasDecl()) {
    		return false;
    	}
    	Predicate p = decl();
    	if(p.isConstructor() && arg == p.arity().intValue() - 1) {
    		return true;
    	}
    	if(p.isRefMode() && (arg == 0)) {
    		return true;
    	}
    	if(arg == 0 && bindingDelta && p.isType()) {
    		return true;
    	}
    	return false;
    }
    
    /**
     * A null name throws, and the message includes the dumped tree. Otherwise the lookup uses
     * `baseName` of the name at the given level.
     */
    public Option<Predicate> declForName(String name, int level) {
    	if (name == null) {
    	    throw new InternalCompilerException("declForName invoked on null name: " +
    	                                        dumpTree());
    	}
    	return lookupPredicate(baseName(name), level);
    }

    /**
     * A missing declaration or a non-concrete arity counts as a binding context. An index outside
     * 0..1 does not.
     */
    public boolean argInBindingContext(int arg) {
    	if(!hasDecl()) {
    		return true;
    	}
    	Arity arity = decl().arity();
    	if(!arity.isConcrete()) {
    		return true;
    	}
    	Option<Expr> optArgExpr = declArg(arg);
    	if(optArgExpr.isNone()) {
    		return false;
    	}
    	Expr argExpr = optArgExpr.unwrap();
    	// In a head, `&&` binds tighter than `||`: a view declaration alone is enough. Otherwise
    	// the variable needs no body use and must bind a head existential. Head arguments that are
    	// not variables never count.
    	if(ruleHead()) {
    		if(argExpr instanceof VarName) {
    			return !((VarName) argExpr).decl().hasBodyUse() && bindsHeadExistential(arg)
    					|| decl().isView();
    		}
    		return false;
    	}
    	// In a body, the argument counts only when its declaration's polarity matches this
    	// comparison's, and at least one viable pattern long enough to cover it leaves it unbound.
    	if(isPositive() == argExpr.hasPositiveDeclaration()) {
    		Collection<Pattern> viablePatterns = bindingEnumerationPattern();
    		for(Pattern p : viablePatterns) {
    			if(arg < p.arity() && !p.bound(arg)) {
    				return true;
    			}
    		}
    		return false;
    	}
    	return false;
    }

    /**
     * A non-empty earlier result is returned as it is, so once the fixpoint finds viable patterns
     * they never change. Otherwise it prefers the all-finite pattern if the choices include it.
     */
    public Collection<Pattern> findBindingPattern(Predicate pred,
    		Collection<Pattern> choices,
    		Collection<Pattern> previousViable) {
    	Collection<Pattern> result = previousViable;
    	if(result.isEmpty()) {
    		// Prefer the all-finite pattern when the predicate offers it
    		if(pred.arity().isConcrete()) {
    			Pattern p = Pattern.allFinite(pred.arity().intValue());
    			if(choices.contains(p)) {
    				return Collections.singleton(p);
    			}
    		}
    		Collection<Pattern> viable = new ArrayList<Pattern>();
    		// Failing that, a pattern is kept only if every one of its bound positions has a bound
    		// operand. For example, a pattern bound only at 0 needs the left operand bound, and a
    		// pattern with no bound positions is always kept.
    		for(Pattern p : choices) {
    			boolean isBoundPattern = true;
    			for(Integer i : p.boundSet()) {
    				isBoundPattern &= declArgIsBound(i);
    				if(!isBoundPattern) {
    					break;
    				}
    			}
    			if(isBoundPattern) {
    				viable.add(p);
    			}
    		}
    		return viable;
    	}
    	return result;
    }
    
    
    public Comparison() {
    }

    /**
     * `p0` becomes the left operand (child 0) and `p1` the right (child 1), matching the getters
     * below.
     */
    public Comparison(Expr p0, Expr p1) {
        setChild(p0, 0);
        setChild(p1, 1);
    }

    /** @apilevel internal */
    protected int numChildren() {
        return 2;
    }
    /** @apilevel internal */
    public boolean mayHaveRewrite() {
        return true;
    }
    /**
     * Setter for Lhs
     * @apilevel high-level
     */
    public void setLhs(Expr node) {
        setChild(node, 0);
    }
    /**
     * Getter for Lhs
     * @apilevel high-level
     */
    public Expr getLhs() {
        return (Expr) getChild(0);
    }
    /**
     * Retrieves the child without triggering rewrite
     * @apilevel internal
     */
    public Expr getLhsNoTransform() {
        return (Expr) getChildNoTransform(0);
    }
    /**
     * Setter for Rhs
     * @apilevel high-level
     */
    public void setRhs(Expr node) {
        setChild(node, 1);
    }
    /**
     * Getter for Rhs
     * @apilevel high-level
     */
    public Expr getRhs() {
        return (Expr) getChild(1);
    }
    /**
     * Retrieves the child without triggering rewrite
     * @apilevel internal
     */
    public Expr getRhsNoTransform() {
        return (Expr) getChildNoTransform(1);
    }
	/**
	 * Returns a new LinkedList of [left, right] on each call, so changing the list never changes
	 * the node.
	 */
	public java.util.List<Expr> getInvocationArgs() {
		state();
		return getInvocationArgList();
	}
	public java.util.List<Expr> getInvocationArgList() {
		state();
		java.util.List<Expr> l = new LinkedList<Expr>();
		l.add(getLhs());
		l.add(getRhs());
		return l;
	}
	public Option<Expr> declArg(int arg) {
		state();
		switch(arg) {
		case 0:
			return Option.<Expr>some(getLhs());
		case 1:
			return Option.<Expr>some(getRhs());
		default:
			return Option.<Expr>none();
		}
	}
	/**
	 * Passes `bindingDelta` as false, so the type-predicate case of the two-argument overload
	 * never applies here.
	 */
	public boolean bindsHeadExistential(int arg) {
		state();
		return bindsHeadExistential(arg, false);
	}
	/**
	 * @attribute inh
	 * @apilevel internal
	 */
	public boolean Define_boolean_ruleHead(ASTNode caller, ASTNode child) {
		if (caller == getRhsNoTransform()) {
			return ruleHead() && !getRhs().requiresLifting();
		}
		else if (caller == getLhsNoTransform()) {
			return ruleHead() && !getLhs().requiresLifting();
		}
		else { return getParent().Define_boolean_ruleHead(this, caller); }
	}
	/**
	 * @attribute inh
	 * @apilevel internal
	 */
	public boolean Define_boolean_syntacticRuleHead(ASTNode caller, ASTNode child) {
		if (caller == getRhsNoTransform()) {
			return syntacticRuleHead();
		}
		else if (caller == getLhsNoTransform()) {
			return syntacticRuleHead();
		}
		else { return getParent().Define_boolean_syntacticRuleHead(this, caller); }
	}
	/**
	 * @attribute inh
	 * @apilevel internal
	 */
	public boolean Define_boolean_inConstraintConclusion(ASTNode caller, ASTNode child) {
		if (caller == getRhsNoTransform()) {
			return inConstraintConclusion() && !getRhs().requiresLifting();
		}
		else if (caller == getLhsNoTransform()) {
			return inConstraintConclusion() && !getLhs().requiresLifting();
		}
		else { return getParent().Define_boolean_inConstraintConclusion(this, caller); }
	}
	/**
	 * @attribute inh
	 * @apilevel internal
	 */
	public InferenceResult Define_InferenceResult_expectedType(ASTNode caller, ASTNode child) {
		if (caller == getRhsNoTransform()) {
			return getLhs().expectedType();
		}
		else if (caller == getLhsNoTransform()) {
			return _computePolymorphicType(Arrays.<Expr>asList(getLhs(), getRhs()), Option.<Polymorphic>some((Polymorphic) decl()));
		}
		else { return getParent().Define_InferenceResult_expectedType(this, caller); }
	}
	/**
	 * @attribute inh
	 * @apilevel internal
	 */
	public boolean Define_boolean_isPositive(ASTNode caller, ASTNode child) {
		if (caller == getRhsNoTransform()) {
			return isPositive() || getRhs().requiresLifting();
		}
		else if (caller == getLhsNoTransform()) {
			return isPositive() || getLhs().requiresLifting();
		}
		else { return getParent().Define_boolean_isPositive(this, caller); }
	}
	/**
	 * @attribute inh
	 * @apilevel internal
	 */
	public boolean Define_boolean_inBindingContext(ASTNode caller, ASTNode child) {
		if (caller == getRhsNoTransform()) {
			return argInBindingContext(1);
		}
		else if (caller == getLhsNoTransform()) {
			return argInBindingContext(0);
		}
		else { return getParent().Define_boolean_inBindingContext(this, caller); }
	}
	/**
	 * @attribute inh
	 * @apilevel internal
	 */
	public boolean Define_boolean_insideSignature(ASTNode caller, ASTNode child) {
		if (caller == getRhsNoTransform()) {
			return false;
		}
		else if (caller == getLhsNoTransform()) {
			return false;
		}
		else { return getParent().Define_boolean_insideSignature(this, caller); }
	}
	/**
	 * @attribute syn
	 * @apilevel internal
	 */
	protected boolean polymorphicType_computed = false;
	/**
	 * @apilevel low-level
	 */
	protected InferenceResult polymorphicType_value;
	/**
	 * @apilevel internal
	 */
	private InferenceResult polymorphicType_compute() {
		InferenceResult result = _computePolymorphicType(Arrays.<Expr>asList(getLhs(), getRhs()), Option.<Polymorphic>some((Polymorphic) decl()));
		return result;
	}
	/**
	 * @attribute syn
	 * @apilevel internal
	 */
	public InferenceResult polymorphicType() {
		if(polymorphicType_computed) {
			return polymorphicType_value;
		}
		ASTNode$State state = state();
		int num = state.boundariesCrossed;
		boolean isFinal = this.is$Final();
		polymorphicType_value = polymorphicType_compute();
		if(isFinal && num == state().boundariesCrossed) polymorphicType_computed = true;
		return polymorphicType_value;
	}
	/**
	 * @attribute syn
	 * @apilevel internal
	 */
	protected boolean name_computed = false;
	/**
	 * @apilevel low-level
	 */
	protected Option<String> name_value;
	/**
	 * @apilevel internal
	 */
	private Option<String> name_compute() {
		return Option.<String>some(comparisonName());
	}
	/**
	 * @attribute syn
	 * @apilevel internal
	 */
	public Option<String> name() {
		if(name_computed) {
			return name_value;
		}
		ASTNode$State state = state();
		int num = state.boundariesCrossed;
		boolean isFinal = this.is$Final();
		name_value = name_compute();
		if(isFinal && num == state().boundariesCrossed) name_computed = true;
		return name_value;
	}
	/**
	 * @attribute syn
	 * @apilevel internal
	 */
	protected boolean lookupDecl_computed = false;
	/**
	 * @apilevel low-level
	 */
	protected Option<Predicate> lookupDecl_value;
	/**
	 * @apilevel internal
	 */
	private Option<Predicate> lookupDecl_compute() {
		return declForName(comparisonName(), level());
	}
	/**
	 * @attribute syn
	 * @apilevel internal
	 */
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
	/**
	 * @attribute syn
	 * @apilevel internal
	 */
	protected boolean getStage_computed = false;
	/**
	 * @apilevel low-level
	 */
	protected Stage getStage_value;
	/**
	 * @apilevel internal
	 */
	private Stage getStage_compute() {
        Stage explicit = getExplicitStage();
        if (explicit == null) {
            return getProgram().getRunStage();
        } else {
            return explicit;
        }
    }
	/**
	 * @attribute syn
	 * @apilevel internal
	 */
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
	/**
	 * @attribute syn
	 * @apilevel internal
	 */
	protected boolean decl_computed = false;
	/**
	 * @apilevel low-level
	 */
	protected Predicate decl_value;
	/**
	 * @apilevel internal
	 */
	private Predicate decl_compute() {
		Option<Predicate> result = lookupDecl();
		if(result.isNone()) {
			throw new IllegalArgumentException("No decl found for "
					+ pp() + " in " + enclosingClause().pp());
		}
		return result.unwrap();
	}
	/**
	 * @attribute syn
	 * @apilevel internal
	 */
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
	 * @attribute syn
	 * @apilevel internal
	 */
	protected boolean hasDecl_computed = false;
	/**
	 * @apilevel low-level
	 */
	protected boolean hasDecl_value;
	/**
	 * @apilevel internal
	 */
	private boolean hasDecl_compute() {
		return lookupDecl().isSome();
	}
	/**
	 * @attribute syn
	 * @apilevel internal
	 */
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
	/**
	 * @attribute syn
	 * @apilevel internal
	 */
	protected int bindingEnumerationPattern_visited = -1;
	/**
	 * @attribute syn
	 * @apilevel internal
	 */
	protected boolean bindingEnumerationPattern_computed = false;
	/**
	 * @attribute syn
	 * @apilevel internal
	 */
	protected boolean bindingEnumerationPattern_initialized = false;
	/**
	 * @apilevel low-level
	 */
	protected Collection<Pattern> bindingEnumerationPattern_value;
	/**
	 * @apilevel internal
	 */
	private Collection<Pattern> bindingEnumerationPattern_compute() {
		Predicate pred = decl();
		if(pred.isPolymorphic()) {
			InferenceResult polyResult = polymorphicType();
			if(polyResult.isType()) {
				Option<Predicate> optPred =
					Program.instantiatedPredicate(pred,
							polyResult.asType(),
							getLevel());
				if(optPred.isSome()) {
					pred = optPred.unwrap();
				}
			}
		}
		Collection<Pattern> viablePatterns =
			findBindingPattern(pred,
					pred.bindingPatterns(),
					bindingEnumerationPattern());
		return viablePatterns;
	}
	/**
	 * @attribute syn
	 * @apilevel internal
	 */
	public Collection<Pattern> bindingEnumerationPattern() {
		if(bindingEnumerationPattern_computed) {
			return bindingEnumerationPattern_value;
		}
		ASTNode$State state = state();
		if(!bindingEnumerationPattern_initialized) {
			bindingEnumerationPattern_initialized = true;
			bindingEnumerationPattern_value = new ArrayList<Pattern>();
		}
		if (!state.IN_CIRCLE) {
			state.IN_CIRCLE = true;
			int num = state.boundariesCrossed;
			boolean isFinal = this.is$Final();
			do {
				bindingEnumerationPattern_visited = state.CIRCLE_INDEX;
				state.CHANGE = false;
				{
					Collection<Pattern> new_bindingEnumerationPattern_value = (Collection<Pattern>) bindingEnumerationPattern_compute();
					if ((new_bindingEnumerationPattern_value==null && bindingEnumerationPattern_value!=null) || (new_bindingEnumerationPattern_value!=null && !new_bindingEnumerationPattern_value.equals(bindingEnumerationPattern_value))) state.CHANGE = true;
					bindingEnumerationPattern_value = new_bindingEnumerationPattern_value;
				}
				state.CIRCLE_INDEX++;
			} while (state.CHANGE);
			// After convergence, one more pass runs either under `LAST_CYCLE` to fix the values of
			// nested circular attributes, or under `RESET_CYCLE` to clear them and this
			// attribute's flags when the result cannot be cached.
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
		// When the call is nested inside another circle, it evaluates at most once per circle
		// index, and a changed value sets `CHANGE` so the outer loop runs again.
		if (bindingEnumerationPattern_visited != state.CIRCLE_INDEX) {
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
			Collection<Pattern> new_bindingEnumerationPattern_value = (Collection<Pattern>) bindingEnumerationPattern_compute();
			if ((new_bindingEnumerationPattern_value==null && bindingEnumerationPattern_value!=null) || (new_bindingEnumerationPattern_value!=null && !new_bindingEnumerationPattern_value.equals(bindingEnumerationPattern_value))) state.CHANGE = true;
			bindingEnumerationPattern_value = new_bindingEnumerationPattern_value;
			return bindingEnumerationPattern_value;
		}
		return bindingEnumerationPattern_value;
	}
	/** @apilevel internal */
	public void flushCache() {
		super.flushCache();
		polymorphicType_computed = false;
		polymorphicType_value = null;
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
	/** @apilevel internal */
	public void flushCollectionCache() {
		super.flushCollectionCache();
	}
	/** @apilevel internal */
	public void selectiveFlushAttributes() {
		super.selectiveFlushAttributes();
		decl_computed = false;
		decl_value = null;
		bindingEnumerationPattern_visited = -1;
		bindingEnumerationPattern_computed = false;
		bindingEnumerationPattern_initialized = false;
		bindingEnumerationPattern_value = null;
	}
	/** @apilevel internal */
	public void init$Children() {
        children = new ASTNode[2];
    }
	/** @apilevel internal */
	public ASTNode rewriteTo() {
		// From rewrite phase 8 on, comparisons are replaced by their desugared atoms
		if(state().rewritePhase >= 8 && !isLangCompilerOptions() && !isCompilerPragma()) {
			state().duringTranslateFOL++;
			ASTNode result = rewriteRule0();
			state().duringTranslateFOL--;
			return result;
		}
		return super.rewriteTo();
	}
	private SimpleAtom rewriteRule0() {
		return desugar();
	}
}
