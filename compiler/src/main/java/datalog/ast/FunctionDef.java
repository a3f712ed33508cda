package datalog.ast;

import com.dalbelix.compiler.ErrorMessages;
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
import com.dalbelix.compiler.predicates.PredicateBound;
import com.dalbelix.compiler.predicates.StandardLibrary;
import com.dalbelix.compiler.properties.PredicateProperties;
import com.dalbelix.compiler.properties.PredicateProperty;
import com.dalbelix.datastructure.Arity;
import com.dalbelix.datastructure.Option;
import com.dalbelix.datastructure.Pattern;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Map;

import scala.collection.GenSet;
import scala.collection.GenSet$;
import scala.collection.Set;
import scala.collection.Set$;

public class FunctionDef extends Formula implements Cloneable, TypeConstraint, Invocation {

  /**
   * Resets every attribute cache declared in this class after the superclass flush, so each
   * attribute is recomputed on its next call; bindingEnumerationPattern_visited returns to -1 so
   * the circular evaluation treats this node as unvisited. A new cached attribute has to be reset
   * here and in clone as well.
   */
  public void flushCache() {
    super.flushCache();
    isPredicatePropertyDeclaration_computed = false;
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

  public void flushCollectionCache() {
    super.flushCollectionCache();
  }

  /**
   * super.clone copies the cache fields along with everything else, so they are cleared here;
   * otherwise the copy would report a decl or patterns computed for the original node. The copy is
   * also taken out of any circular evaluation and its final marker is reset to 0.
   */
  public FunctionDef clone() throws CloneNotSupportedException {
    FunctionDef node = (FunctionDef) super.clone();
    node.isPredicatePropertyDeclaration_computed = false;
    node.polymorphicType_computed = false;
    node.polymorphicType_value = null;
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

  /**
   * Detaches the copy from its parent and clones the children array, so setChild on the copy does
   * not write into the original's array; the child nodes themselves are still shared until
   * fullCopy replaces them.
   */
  public FunctionDef copy() {
    try {
      FunctionDef node = (FunctionDef) clone();
      node.parent = null;
      if (children != null) {
        node.children = (ASTNode[]) children.clone();
      }
      return node;
    } catch (CloneNotSupportedException e) {
    }
    throw new Error("Error: clone not supported for " + getClass().getName());
  }

  /**
   * Builds a deep copy by replacing each non-null child of the shallow copy with that child's own
   * fullCopy; null slots stay null.
   */
  public FunctionDef fullCopy() {
    FunctionDef tree = copy();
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
    return that instanceof FunctionDef;
  }

  /**
   * Structural equality: the superclass check must hold and both the application and the value
   * must be equiv pairwise; any object that is not a FunctionDef gives false.
   */
  public boolean equiv(Object that) {
    if (that instanceof FunctionDef) {
      FunctionDef f = (FunctionDef) that;
      return super.equiv(f) &&
        getApplication().equiv(f.getApplication()) && getValue().equiv(f.getValue());
    }
    return false;
  }

  /**
   * Checks a function definition is in the rule head, not the body.
   */
  public void nameCheck() {
    // ruleHead is an inherited attribute; a function definition found anywhere else is reported
    // with its pretty-printed form.
    if (!ruleHead()) {
      problem(ErrorMessages.FUNCTION_DEF_IN_BODY, pp());
    }
  }

  /**
   * Returns the candidate expressions of all invocation arguments.
   */
  @SuppressWarnings("unchecked")
  public Set<Expr> findCandidates() {
    // Folds the candidates of every invocation argument, including the value (the last element of
    // getInvocationArgList), into one Scala set with ++; with no arguments the empty set is
    // returned.
    Set<Expr> cands = Set$.MODULE$.empty();
    for (Expr e : getInvocationArgs()) {
      cands = (Set) ((GenSet) cands).$plus$plus(e.findCandidates(), GenSet$.MODULE$.canBuildFrom());
    }
    return cands;
  }

  /**
   * Mutates this node in place, replacing both children with their substituted forms, and returns
   * this rather than a copy.
   */
  public FunctionDef substitute(LegacySubstitution sub) {
    setApplication(getApplication().substitute(sub));
    setValue(getValue().substitute(sub));
    return this;
  }

  /**
   * Throws on every call, so a FunctionDef must not remain in a tree that is being written out as
   * protobuf formulas.
   */
  public ProtoBuf.Formula protoFormula(ProtoScope scope) {
    throw new InternalCompilerException(this, "unexpected construct in result of compilation: " +
                             dumpTree());
  }

  /**
   * Drops only decl and the binding patterns; name, lookupDecl, hasDecl, stage and polymorphicType
   * keep their cached values.
   */
  public void selectiveFlushAttributes() {
    super.selectiveFlushAttributes();
    decl_computed = false;
    decl_value = null;

    bindingEnumerationPattern_visited = -1;
    bindingEnumerationPattern_computed = false;
    bindingEnumerationPattern_initialized = false;
    bindingEnumerationPattern_value = null;
  }

  public void wellFormedHeadCheck() {
  }

  public Stage getExplicitStage() {
    return getApplication().getExplicitStage();
  }

  /**
   * Starts from 661 and folds in the class hash, the application hash and the value hash with
   * multiplier 499; int overflow simply wraps. Trees that are equiv through both children
   * therefore hash alike on the parts hashed here.
   */
  public int structHash() {
    int result = 661;
    result = 499 * result + this.getClass().hashCode();
    result = 499 * result + getApplication().structHash();
    result = 499 * result + getValue().structHash();
    return result;
  }

  /**
   * Same in-place substitution as the LegacySubstitution overload.
   */
  public FunctionDef substitute(Substitution sub) {
    setApplication(getApplication().substitute(sub));
    setValue(getValue().substitute(sub));
    return this;
  }

  /**
   * Checked only in the head; expectedType for the value comes from
   * Define_InferenceResult_expectedType, so it is the predicate's value type, or TOP while the
   * predicate is unresolved.
   */
  public void typeCheck() {
    if (ruleHead()) {
      getValue().checkContainment(getValue().expectedType());
    }
  }

  public void collectRuleConstraints(Map<Predicate, Collection<TypeConstraint>> collection, int level) {
    assert(collection != null);
    assert(level >= 0);

    // Constraints are collected one level at a time; a node at any other level contributes
    // nothing.
    if (level() != level) { return; }

    // An unresolved predicate in the head is skipped, since calling decl() on it would throw.
    if (ruleHead() && hasDecl()) {
      contribute(decl(), this, collection);
    }
  }

  /**
   * Positions 0..n-1 are the application's arguments, position n is the value and anything higher
   * is TOP. With two application arguments, i = 0 and 1 read those arguments, i = 2 reads the
   * value and i = 3 gives TOP.
   */
  public InferenceResult inferredArgType(int i) {
    assert(i >= 0);

    if (i >= getApplication().getNumArg() + 1) {
      return InferenceResults.TOP;
    }
    Expr arg = i == getApplication().getNumArg() ?
      getValue() : getApplication().getArg(i);

    return arg.inferredType();
  }

  /**
   * Tests whether the declaration argument at position {@code arg} is bound.
   */
  public boolean declArgIsBound(int arg) {
    // decl() throws if the predicate is unresolved. A non-concrete arity, or a position outside
    // the arity (declArg gives none), counts as not bound.
    Arity arity = decl().arity();
    if (!arity.isConcrete()) {
      return false;
    }
    Option<Expr> darg = declArg(arg);
    if (darg.isSome()) {
      return darg.unwrap().isBound();
    } else {
      return false;
    }
  }

  public String predicateName() {
    return getApplication().predicateName();
  }

  public boolean isBindingRefmodeApp(Predicate r, VarDecl var) {
    return false;
  }

  /**
   * Only body occurrences of finite predicates in non-positive context are candidates; every other
   * case returns false.
   */
  public boolean mayProject() {
    if (!ruleHead() && decl().isFinite() && !isPositive()) {
      // Not projectable if an argument variable of the enclosing negated
      // existential conjunction is used more than once.
      Option<Scope> optScope = enclosingScope();
      if (optScope.isSome()) {
        Scope scope = optScope.unwrap();

        if (scope instanceof Exists) {
          Exists ex = (Exists)scope;
          if (ex.getFormula() instanceof Conjunction &&
              !ex.isPositive()) {
            Conjunction conj = (Conjunction)ex.getFormula();
            if (conj.getNumFormula() > 1) {
              // The loop includes the value, because getInvocationArgList appends it. A variable
              // declared by this same negated Exists and used as a variable more than once blocks
              // projection.
              for (Expr arg : getInvocationArgList()) {
                if (arg instanceof VarName) {
                  VarName varName = (VarName)arg;
                  VarDecl decl = varName.decl();
                  if (decl.scope() == scope &&
                      decl.usesAsVar().size() > 1) {
                    return false;
                  }
                }
              }
            }
          }
        }
      }

      // In constraint conclusions, projectable if some argument is a constant
      // or a variable without a positive use in the constraint premise.
      if (constraintConclusion()) {
        // Returns true on the first constant, or on the first variable with no positive use in the
        // constraint premise; if every argument is a premise-bound variable, or there are no
        // arguments, the result is false.
        for (Expr arg : getInvocationArgList()) {
          if (arg instanceof Constant) {
            return true;
          } else if (arg instanceof VarName) {
            boolean hasLHSBound = false;
            VarName varName = (VarName)arg;
            varName.decl();
            for (VarName use : varName.decl().usesAsVar()) {
              if (use.constraintPremise() && use.isPositive()) {
                hasLHSBound = true;
                break;
              }
            }
            if (!hasLHSBound) {
              return true;
            }
          }
        }
        return false;
      } else {
        return true;
      }
    } else {
      return false;
    }
  }

  /**
   * Compute the polymorphic argument type of {@code decl} for the
   * position {@code i} using the polymorphic type {@code polyT}. Note: this
   * method only applies a specialization step if {@code polyT} is a
   * primitive type. Otherwise, TOP or the unmodified {@code polyT} is returned.
   */
  public InferenceResult _computePolymorphicArgType(int i, Polymorphic decl, InferenceResult polyT) {
    // Only primitive types are specialised. For a polymorphic predicate named p and a primitive
    // type T, the predicate typeNamespace(T) + ":" + p is looked up at this node's level, and its
    // expected type at position i is used. A non-type gives TOP, and a non-primitive type or a
    // failed lookup returns polyT unchanged.
    assert(i >= 0);
    assert(decl != null);
    assert(polyT != null);

    InferenceResult result;
    if (!polyT.isType()) {
      result = InferenceResults.TOP;
    } else if (polyT.asType().isPrimitive()) {
      // We tailor based on the primitive types of the argument;
      String tailoredName = StandardLibrary.typeNamespace(polyT.asType().getName()) + ":" + decl.getName();
      Option<Predicate> optDecl = lookupPredicate(tailoredName, getLevel());
      if (optDecl.isSome()) {
        Predicate tailoredDecl = optDecl.unwrap();
        result = getProgram().expectedArgType(tailoredDecl, i);
      } else {
        // When no such type is provided, we use the
        // inferred type directly.
        result = polyT;
      }
    } else {
      result = polyT;
    }
    return result;
  }

  public Option<Predicate> declForName(String name, int level) {
    // Fails fast on null, because baseName is applied to the name before the lookup.
    if (name == null) {
      throw new InternalCompilerException("declForName invoked on null name: " + this.dumpTree());
    }
    return lookupPredicate(baseName(name), level);
  }

  public boolean argInBindingContext(int arg) {

    // With an unresolved predicate or a non-concrete arity the argument is treated as binding; a
    // position outside the arity is not binding.
    if (!hasDecl()) return true;
    Arity arity = decl().arity();
    if (!arity.isConcrete()) { return true; }

    Option<Expr> optArgExpr = declArg(arg);
    if (optArgExpr.isNone()) {
      return false;
    }
    Expr argExpr = optArgExpr.unwrap();

    // In the rule head,
    if (ruleHead()) {
      // only variable arguments can be bindings in the head.
      if (argExpr instanceof VarName) {
        // && binds tighter than ||, so for a view predicate every variable argument in the head is
        // binding. Otherwise a variable is binding only when it has no body use and this position
        // binds a head existential.
        return !((VarName) argExpr).decl().hasBodyUse() && bindsHeadExistential(arg) || decl().isView();
      } else {
        return false;
      }
    }

    // In the body, the argument is binding if some viable pattern leaves it free.
    if (isPositive() == argExpr.hasPositiveDeclaration()) {
      Collection<Pattern> viablePatterns = bindingEnumerationPattern();
      for (Pattern p : viablePatterns) {
        if (arg < p.arity() && !p.bound(arg)) {
          return true;
        }
      }
      return false;
    }

    return false;
  }

  public Option<Expr> getInvocationHead() {
    return Option.none();
  }

  /**
   * An unresolved predicate binds nothing.
   */
  public boolean bindsHeadExistential(int arg, boolean bindingDelta) {
    if (!hasDecl()) {
      return false;
    }
    Predicate p = decl();
    // If it's a constructor predicate, and the value is a binding instance
    // return true.
    if (p.isConstructor() && arg == p.arity().intValue() - 1) {
      return true;
    }
      // If it's a refmode binding, return true.
      if (p.isRefMode() && arg == 0) {
        return true;
      }
      // Position 0 of a type predicate binds only when the caller asks for the delta case; the
      // one-argument overload passes false.
      if (arg == 0 && bindingDelta && p.isType()) {
        return true;
      }
    return false;
  }

  /**
   * Returns the patterns that can be used to enumerate the predicate.
   *
   * @param previousViable The return value of the previous cycle, used to correctly handle
   *   recursive cycles.
   */
  public Collection<Pattern> findBindingPattern(Predicate pred, Collection<Pattern> choices,
                                                 Collection<Pattern> previousViable) {
    // A non-empty previous result is returned unchanged, which makes the second fixpoint pass
    // reproduce the first and stops the loop in bindingEnumerationPattern.
    Collection<Pattern> result = previousViable;

    if (result.isEmpty()) {
      // If the pattern with every position finite is among the choices it wins alone; e.g. for
      // arity 2 allFinite(2) is tried before any filtering.
      if (pred.arity().isConcrete()) {
        Pattern p = Pattern.allFinite(pred.arity().intValue());
        if (choices.contains(p)) {
          return Collections.singleton(p);
        }
      }
      Collection<Pattern> viable = new ArrayList<Pattern>();
      // Otherwise keeps each pattern whose bound positions are all bound at this call site; a
      // pattern with an empty bound set is always kept. If none qualify the empty list is returned
      // and the next pass recomputes it.
      for (Pattern p : choices) {
        boolean isBoundPattern = true;
        for (Integer i : p.boundSet()) {
          isBoundPattern &= declArgIsBound(i);
          if (!isBoundPattern){
            break;
          }
        }
        if (isBoundPattern) {
          viable.add(p);
        }
      }
      return viable;
    }
    return result;
  }

  public FunctionDef() {
  }

  public void init$Children() {
    // Slot 0 holds the application and slot 1 the value, matching the accessors below.
    children = new ASTNode[2];
  }

  public  FunctionDef(Application p0, Expr p1) {
    setChild(p0, 0);
    setChild(p1, 1);
  }

  protected int numChildren() {
    return 2;
  }

  public boolean mayHaveRewrite() {
    return false;
  }

  @SuppressWarnings({"unchecked", "cast"})
  public void setApplication(Application node) {
    setChild(node, 0);
  }

  @SuppressWarnings({"unchecked", "cast"})
  public Application getApplication() {
    // The NoTransform accessors read the raw child slot; the Define_* methods compare callers
    // against those so that the lookup does not go through getChild.
    return (Application)getChild(0);
  }

  public Application getApplicationNoTransform() {
    return (Application)getChildNoTransform(0);
  }

  @SuppressWarnings({"unchecked", "cast"})
  public void setValue(Expr node) {
    setChild(node, 1);
  }

  @SuppressWarnings({"unchecked", "cast"})
  public Expr getValue() {
    return (Expr)getChild(1);
  }

  public Expr getValueNoTransform() {
    return (Expr)getChildNoTransform(1);
  }

	protected boolean isPredicatePropertyDeclaration_computed = false;
	protected boolean isPredicatePropertyDeclaration_value;
	/**
	 * Memoised only if the node is final and no boundary was crossed during the computation;
	 * otherwise the value is recomputed on each call. The other cached attributes below follow the
	 * same pattern.
	 */
	public boolean isPredicatePropertyDeclaration() {
		if(isPredicatePropertyDeclaration_computed) {
			return isPredicatePropertyDeclaration_value;
		}
		ASTNode$State state = state();
	    int num = state.boundariesCrossed;
	    boolean isFinal = this.is$Final();
		isPredicatePropertyDeclaration_value = isPredicatePropertyDeclaration_compute();
		if(isFinal && num == state().boundariesCrossed) {
			isPredicatePropertyDeclaration_computed = true;
		}
		return isPredicatePropertyDeclaration_value;
	}
	private boolean isPredicatePropertyDeclaration_compute() {
	    // True when any registered predicate property recognises this predicate name as its own
	    // declaration.
	    String predName = predicateName();
	    for (PredicateProperty<?> prop : PredicateProperties.getAll()) {
	      if (prop.isDeclaration(predName)) {
	        return true;
	      }
	    }
	    return false;
  }

/**
 * Appends "application = value" to the given builder and returns that same builder.
 */
public StringBuilder pp(StringBuilder sb, boolean verbose) {
ASTNode$State state = state();
    getApplication().pp(sb, verbose);
    sb.append(" = ");
    getValue().pp(sb, verbose);
return sb;
}

/**
 * A delta on either side counts here, whereas isDelta, isImplicitDelta and isDiff consult only the
 * application.
 */
public boolean hasDelta() {
ASTNode$State state = state();
    return getApplication().hasDelta() || getValue().hasDelta();
}

public boolean hasLiftedDelta() {
ASTNode$State state = state();
    return getApplication().hasLiftedDelta() || getValue().hasLiftedDelta();
}

public boolean isDelta() {
ASTNode$State state = state();
    return getApplication().isDelta();
}

public boolean isImplicitDelta() {
ASTNode$State state = state();
    return getApplication().isImplicitDelta();
}

public boolean isDiff() {
ASTNode$State state = state();
    return getApplication().isDiff();
}

public boolean hasStage() {
ASTNode$State state = state();
    return getApplication().hasStage();
}

public boolean containsRefmodeBinding(Predicate r, VarDecl var) {
ASTNode$State state = state();
    return getApplication().isBindingRefmodeApp(r, var);
}

public boolean typeDeclaration() {
ASTNode$State state = state();
    return false;
}

public boolean topTypeDeclaration() {
ASTNode$State state = state();
    return false;
}

	protected boolean polymorphicType_computed = false;
	protected InferenceResult polymorphicType_value;
	public InferenceResult polymorphicType() {
		if(polymorphicType_computed) {
			return polymorphicType_value;
		}
		ASTNode$State state = state();
	    int num = state.boundariesCrossed;
	    boolean isFinal = this.is$Final();
		polymorphicType_value = polymorphicType_compute();
		if(isFinal && num == state().boundariesCrossed) {
			polymorphicType_computed = true;
		}
		return polymorphicType_value;
	}
	private InferenceResult polymorphicType_compute() {
		// The cast fails for a predicate that is not Polymorphic;
		// bindingEnumerationPattern_compute checks isPolymorphic before calling.
		Polymorphic poly = (Polymorphic)decl();
    LinkedList<Expr> args = new LinkedList<Expr>();
    Application app = getApplication();
    Arity keys = poly.keyArity();
    int numArgs = app.getNumArg();
    // Only applies when the key arity equals the number of application arguments; any mismatch, or
    // a non-concrete key arity, yields TOP.
    if (keys.isConcrete() && keys.intValue() == numArgs) {
      for (int argIndex = 0; argIndex < numArgs; ++argIndex) {
        // Only positions whose bound is not fixed feed the signature. With key arity 2, position 0
        // fixed and position 1 and the value free, the list becomes [arg 1, value].
        PredicateBound bound = poly.getPredicateBound(argIndex);
        if (!bound.isFixed()) {
          args.add(app.getArg(argIndex));
        }
      }
      // Add value to the list of expressions to be computed in the signature.
      PredicateBound valueBound = poly.getPredicateBound(keys.intValue());
      if (!valueBound.isFixed()) {
        args.add(getValue());
      }
    
      InferenceResult result = _computePolymorphicType(args, Option.some((Polymorphic)poly));
      return result;
    } else {
      return InferenceResults.TOP;
    }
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
		if(isFinal && num == state().boundariesCrossed) {
			name_computed = true;
		}
		return name_value;
	}
	private Option<String> name_compute() {
      // none when the application has no predicate name; otherwise the name reduced by baseName.
      String name = predicateName();
      if (name != null) {
        return Option.some(baseName(name));
      } else {
        return Option.none();
      }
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
		if(isFinal && num == state().boundariesCrossed) {
			lookupDecl_computed = true;
		}
		return lookupDecl_value;
	}
	private Option<Predicate> lookupDecl_compute() {
      return getApplication().lookupDecl();
  }

public java.util.List<Expr> getInvocationArgList() {
ASTNode$State state = state();
    // The value is appended after the application's arguments, so it is always the final element,
    // matching declArg and inferredArgType.
    java.util.List<Expr> l = getApplication().getInvocationArgList();
    l.add(getValue());
    return l;
}

public Option<Expr> declArg(int arg) {
ASTNode$State state = state();
    Arity arity = decl().arity();
    if (!arity.isConcrete()) {
      return Option.none();
    }
    // With arity 3, arg 2 is the value, args 0 and 1 come from the application, and arg 3 or more
    // gives none.
    int arityVal = arity.intValue();
    if (arg < arityVal) {
      return arg == arityVal - 1 ? Option.some(getValue()) : getApplication().declArg(arg);
    } else {
      return Option.none();
    }
}

public boolean bindsHeadExistential(int arg) {
ASTNode$State state = state();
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
		if(isFinal && num == state().boundariesCrossed) {
			getStage_computed = true;
		}
		return getStage_value;
	}
	private Stage getStage_compute() {
      // An explicit stage on the application takes precedence; otherwise the program's run stage
      // applies.
      Stage explicit = getExplicitStage();
      if (explicit == null) {
        return getProgram().getRunStage();
      } else {
        return explicit;
      }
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
		if(isFinal && num == state().boundariesCrossed) {
			decl_computed = true;
		}
		return decl_value;
	}
	private Predicate decl_compute() {
      Option<Predicate> result = lookupDecl();
      // Throws IllegalArgumentException naming this node and its clause, and nothing is cached in
      // that case; hasDecl is the non-throwing check.
      if (result.isNone()) {
        throw new IllegalArgumentException("No decl found for " + pp() +
                                           " in " + enclosingClause().pp());
      } else {
        return result.unwrap();
      }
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
		if(isFinal && num == state().boundariesCrossed) {
			hasDecl_computed = true;
		}
		return hasDecl_value;
	}
	private boolean hasDecl_compute() {
      return lookupDecl().isSome();
  }

public java.util.List<Expr> getInvocationArgs() {
ASTNode$State state = state();
    return getInvocationArgList();
}

	protected int bindingEnumerationPattern_visited = -1;
	protected boolean bindingEnumerationPattern_computed = false;
	protected boolean bindingEnumerationPattern_initialized = false;
	/**
	 * Circular attribute: it starts as an empty list and is iterated to a fixpoint, because its
	 * computation reads its own current value.
	 */
	protected Collection<Pattern> bindingEnumerationPattern_value;
	public Collection<Pattern> bindingEnumerationPattern() {
		if(bindingEnumerationPattern_computed) {
			return bindingEnumerationPattern_value;
		}
		ASTNode$State state = state();
		if(!bindingEnumerationPattern_initialized) {
			bindingEnumerationPattern_initialized = true;
			bindingEnumerationPattern_value = new java.util.ArrayList<Pattern>();
		}
		// The outermost call drives the loop. Each pass bumps CIRCLE_INDEX and repeats while any
		// participating attribute reports a change; the nested read inside compute sees the value
		// from the previous pass.
		if(!state.IN_CIRCLE) {
			state.IN_CIRCLE = true;
			int num = state.boundariesCrossed;
			boolean isFinal = this.is$Final();
			do{
				bindingEnumerationPattern_visited = state.CIRCLE_INDEX;
				state.CHANGE = false;
				Collection<Pattern> new_bindingEnumerationPattern_value = bindingEnumerationPattern_compute();
				if((new_bindingEnumerationPattern_value == null && bindingEnumerationPattern_value != null) || 
				    (new_bindingEnumerationPattern_value != null && !new_bindingEnumerationPattern_value.equals(bindingEnumerationPattern_value))) {
					state.CHANGE = true;
				}
				bindingEnumerationPattern_value = new_bindingEnumerationPattern_value;
				state.CIRCLE_INDEX++;
			}while(state.CHANGE);
			// After convergence, a final node with no boundary crossed is cached, and one
			// LAST_CYCLE pass lets the other attributes in the cycle cache too. Otherwise a
			// RESET_CYCLE pass clears them so the next call starts from the empty list.
			if(isFinal && num == state().boundariesCrossed) {
				bindingEnumerationPattern_computed = true;
				state.LAST_CYCLE = true;
				bindingEnumerationPattern_compute();
				state.LAST_CYCLE = false;
			}
			else {
				state.RESET_CYCLE = true;
				bindingEnumerationPattern_compute();
				state.RESET_CYCLE = false;
				bindingEnumerationPattern_computed = false;
				bindingEnumerationPattern_initialized = false;
			}
			state.IN_CIRCLE = false;
			return bindingEnumerationPattern_value;
		}
		// A nested call in a new pass recomputes once and flags CHANGE if the result differs;
		// within the same pass it returns the current value without recomputing.
		if(bindingEnumerationPattern_visited != state.CIRCLE_INDEX) {
			bindingEnumerationPattern_visited = state.CIRCLE_INDEX;
			if(state.LAST_CYCLE) {
				bindingEnumerationPattern_computed = true;
				return bindingEnumerationPattern_compute();
			}
			if(state.RESET_CYCLE) {
				bindingEnumerationPattern_computed = false;
				bindingEnumerationPattern_initialized = false;
				bindingEnumerationPattern_visited = -1;
				return bindingEnumerationPattern_value;
			}
			Collection<Pattern> new_bindingEnumerationPattern_value = bindingEnumerationPattern_compute();
			if((new_bindingEnumerationPattern_value == null && bindingEnumerationPattern_value != null) || 
			    (new_bindingEnumerationPattern_value != null && !new_bindingEnumerationPattern_value.equals(bindingEnumerationPattern_value))) {
				state.CHANGE = true;
			}
			bindingEnumerationPattern_value = new_bindingEnumerationPattern_value;
			return bindingEnumerationPattern_value;
		}
		return bindingEnumerationPattern_value;
	}
	private Collection<Pattern> bindingEnumerationPattern_compute() {
      Predicate pred = decl();
      // For a polymorphic predicate with a concrete inferred type, the instantiated predicate at
      // this level is used when one exists, so its binding patterns apply instead of the generic
      // ones.
      if (pred.isPolymorphic()) {
        InferenceResult polyResult = polymorphicType();
        if (polyResult.isType()) {
          Option<Predicate> optPred = Program.instantiatedPredicate(pred, polyResult.asType(), getLevel());
          if (optPred.isSome()) {
            pred = optPred.unwrap();
          }
        }
      }
      // The recursive bindingEnumerationPattern() call returns the current fixpoint value, which
      // becomes previousViable.
      Collection<Pattern> viablePatterns = findBindingPattern(pred, pred.bindingPatterns(),
                                                              bindingEnumerationPattern());

      return viablePatterns;
  }

public boolean Define_boolean_ruleHead(ASTNode caller, ASTNode child) {
		// The value is never part of the rule head, even though the application inherits the
		// enclosing answer.
		if (caller == getValueNoTransform()) {
			return false;
		}
		return getParent().Define_boolean_ruleHead(this, caller);
	}

public boolean Define_boolean_syntacticRuleHead(ASTNode caller, ASTNode child) {
		// The value takes this node's own syntacticRuleHead; the application asks the parent.
		if (caller == getValueNoTransform()) {
			return syntacticRuleHead();
		}
		return getParent().Define_boolean_syntacticRuleHead(this, caller);
	}

public boolean Define_boolean_inConstraintConclusion(ASTNode caller, ASTNode child) {
		// Neither this node nor the application answers for the value; the value is never in a
		// constraint conclusion.
		if (caller == getValueNoTransform()) {
			return false;
		}
		return getParent().Define_boolean_inConstraintConclusion(this, caller);
	}

public boolean Define_boolean_hasValueExpr(ASTNode caller, ASTNode child) {
		// Tells the application that it has a value expression, which the next method supplies as
		// this node's value.
		if (caller == getApplicationNoTransform()) {
			return true;
		} else
		return super.Define_boolean_hasValueExpr(caller, child);
	}

public Option<Expr> Define_Option_Expr__valueExpr(ASTNode caller, ASTNode child) {
		if (caller == getApplicationNoTransform()) {
			return Option.some(getValue());  
		} else
		return super.Define_Option_Expr__valueExpr(caller, child);
	}

public boolean Define_boolean_isFunctionDefValue(ASTNode caller, ASTNode child) {
		// Marks the value child so that it can tell it is the right-hand side of a function
		// definition.
		if (caller == getValueNoTransform()) {
			return true;
		} else
		return super.Define_boolean_isFunctionDefValue(caller, child);
	}

public InferenceResult Define_InferenceResult_expectedType(ASTNode caller, ASTNode child) {
		if (caller == getValueNoTransform()) {
			// The value of a FunctionDef must have the predicate's value type, or TOP if the
			// predicate has not yet been resolved.
			{
				Option<Predicate> decl = lookupDecl();
        return decl.isSome() ? getProgram().valueType(decl.unwrap()) : InferenceResults.TOP;
			}
		}
		else if (caller == getApplicationNoTransform()) {
			// The application also gets the predicate's value type, or TOP if the
			// predicate has not yet been resolved.
			{
				Option<Predicate> decl = lookupDecl();
        return decl.isSome() ? getProgram().valueType(decl.unwrap()) :
               InferenceResults.TOP;
			}
		}
		else {
			return getParent().Define_InferenceResult_expectedType(this, caller);
		}
	}

public boolean Define_boolean_inBindingContext(ASTNode caller, ASTNode child) {
		// The value's binding context is that of the last declared position; arity is asserted
		// concrete here, while argInBindingContext itself treats a non-concrete arity as binding.
		if (caller == getValueNoTransform()) {
			if (hasDecl()) {
          Arity arity = decl().arity();
          assert arity.isConcrete();
        
          return argInBindingContext(arity.intValue() - 1);
        } else {
          return true;
        }
		} else
		if (caller == getApplicationNoTransform()) {
			{
          // the arguments are in a binding context if the value is bound
						return getValue().isBound();
        }
		}
		else {
			return getParent().Define_boolean_inBindingContext(this, caller);
		}
	}

public boolean Define_boolean_isDeltaUse(ASTNode caller, ASTNode child) {
		// The value counts as a delta use only when the application is a DeltaApplication.
		if (caller == getValueNoTransform()) {
			return getApplication() instanceof DeltaApplication;
		} else
		return super.Define_boolean_isDeltaUse(caller, child);
	}

public boolean Define_boolean_insideSignature(ASTNode caller, ASTNode child) {
		// The value is never inside a signature; the application inherits the parent's answer.
		if (caller == getValueNoTransform()) {
			return false;
		}
		return getParent().Define_boolean_insideSignature(this, caller);
	}

  public ASTNode rewriteTo() {
    return super.rewriteTo();
  }
}
