/*
 * Represents the logical negation of a single child formula. Most queries delegate to that child,
 * and toDNF pushes the negation inward by adding one to the negation count. Protobuf conversion
 * first validates the body, then emits a message whose scope collects the variables declared
 * inside the body. The Define_* methods set the inherited context for the child: it is a scope
 * point, sees this node as its parent negation, and has its polarity flipped. Once the rewrite
 * phase reaches 1, a negated empty conjunction becomes false and a negated empty disjunction
 * becomes true.
 */
package datalog.ast;

import com.dalbelix.compiler.InternalCompilerException;
import com.dalbelix.compiler.LegacySubstitution;
import com.dalbelix.compiler.ProtoBuf;
import com.dalbelix.compiler.Substitution;
import com.dalbelix.compiler.VarDecl;
import com.dalbelix.compiler.VarDeclMap;
import com.dalbelix.compiler.constraints.StaticConstraint;
import com.dalbelix.compiler.predicates.Predicate;
import com.dalbelix.compiler.util.FilteredConstraintException;
import com.dalbelix.datastructure.Option;
import com.dalbelix.datastructure.Pattern;

import java.util.ArrayList;
import java.util.Collection;

import scala.collection.Set;

public class Negation extends Formula implements Cloneable {
  @Override
  public void flushCache() {
    super.flushCache();
  }
  @Override
  public void flushCollectionCache() {
    super.flushCollectionCache();
  }
  @Override
  public Negation clone() throws CloneNotSupportedException {
    Negation node = (Negation) super.clone();
    node.in$Circle(false);
    node.is$Final(0);
    return node;
  }
  @Override
  public Negation copy() {
      try {
          Negation node = (Negation) clone();
          node.parent = null;
          if(children != null)
            node.children = (ASTNode[]) children.clone();
          return node;
      } catch (CloneNotSupportedException e) {
          throw new Error("Error: clone not supported for " + getClass().getName());
      }
  }
  @Override
  public Negation fullCopy() {
    Negation tree = copy();
    if(children != null) {
      for(int i = 0; i < children.length; i++) {
        ASTNode child = children[i];
        if(child != null) {
          child = child.fullCopy();
          tree.setChild(child, i);
        }
      }
    }
    return tree;
  }

public boolean needsDNF()
    {
	return getFormula().needsDNF();
    }

  public boolean canDNF(boolean quantified)
	{
	    return getFormula().canDNF(quantified);
	}

  public boolean hasPrimitiveTypes()
	{
	    return getFormula().hasPrimitiveTypes();
	}

	boolean canEquiv(Object that) {
	    return that instanceof Negation;
	}
	public boolean equiv(Object that) {
	    if(!(that instanceof Negation))
			return false;
		Negation n = (Negation)that;
		return super.equiv(n) && getFormula().equiv(n.getFormula());
	}

  @Override
	public Set<Expr> findCandidates() {
        return hierarchicalError();
	}

    /**
     * Substitute with a legacy Substitution
     * @param sub the legacy substitution
     * @return this negation
     */
  @Override
    public Negation substitute(LegacySubstitution sub) {
    	// Replaces the child in place and returns this same node, so any holder of the negation
    	// sees the substituted body.
    	setFormula(getFormula().substitute(sub));
        return this;
    }

    /**
     * Eliminate redundant atoms under this formula.
     * @return true if anything was removed, else false
     */
  @Override
    public boolean elimRedundantAtoms(boolean trivial) {
      return getFormula().elimRedundantAtoms(trivial);
    }

    @Override
    public ProtoBuf.Formula protoFormula(final ProtoScope s) {
        // all positive formulas must be safe, so the only risk is a key
        // precondition that is universally quantified.
		Formula body = getFormulaNoTransform();
		VarDeclMap existentials;
        // Only a top-level Exists contributes quantified variables; any other body gives an empty
        // map, so the key check below never fires for it.
        if (body instanceof Exists)
            existentials = ((Exists)body).localVarDeclMap();
        else
        	existentials = VarDeclMap.createMap();
		
        // Each conjunct must be an atom, a nested negation or an empty disjunction; anything else
        // is an internal error.
        for (Formula f : body.conjunctiveChildren()) {
			if (f instanceof AbstractAtom) {
                AbstractAtom atom = (AbstractAtom)f;
                List<Expr> args = atom.getArgsNoTransform();
                Predicate pred = atom.decl();
                // Only argument positions below the predicate's arity are checked.
                for (int i = 0; i < pred.arity().intValue(); i++) {
                    Expr e = args.getChildNoTransform(i);
                    if (e instanceof VarName) {
                        VarName v = (VarName)e;
                        if (existentials.containsKey(v.getName())) {
                            boolean existentialKey;
                            
                            // Built-in and polymorphic predicates decide from binding patterns:
                            // the position counts as a key if the modes returned for position i
                            // include FINITE. Other predicates treat the first keyArity positions
                            // as keys; for example, keyArity 1 with arity 2 makes only argument 0
                            // a key.
                            if(pred.isBuiltInPredicate() || pred.isPolymorphic()) {
                                Collection<Pattern> patterns = pred.bindingPatterns();
                                java.util.Set<Pattern.Mode> modes = Pattern.get(patterns, i);
                                existentialKey = modes.contains(Pattern.Mode.FINITE);
                            } else {
                                existentialKey = i < pred.keyArity().intValue();
                            }
                            if (existentialKey) {
                                // The whole program is pretty-printed to standard error before the
                                // exception is thrown.
                                System.err.println("Program: " +
                                        getProgram().pp(true));
                                throw new InternalCompilerException(
                                        v,
                                        "Existentially quantified key " +
                                        "variable '" + v.pp() + "' within " +
                                        "negated atom '" + atom.pp() + "'.");
                            }
                        }
                    }
                }
            } else if (!(f instanceof Negation) && !f.emptyDisjunction()) {
                System.err.println("Program: " + getProgram().pp(true));
                throw new InternalCompilerException(
                        f,
                        "Invalid formula '" + f.pp() + "' within negation.");            
            }
        }
    	// Runs after the structural checks, so an invalid body still raises
    	// InternalCompilerException first; the flag on either this node or its child aborts
    	// conversion.
    	if (filteredConstraint || getFormula().filteredConstraint) {
    		throw new FilteredConstraintException();
    	}
        return ProtoBuf.Formula.newBuilder()
            .setKind(ProtoBuf.Formula.Kind.NEGATION)
            .setNegation(protoNegation(s))
            .build();
    }
    
    public ProtoBuf.Negation protoNegation(final ProtoScope innerScope)
    {
        ProtoBuf.Negation.Builder neg = ProtoBuf.Negation.newBuilder();
        // The anonymous scope captures the builder, so every declaration the body reports through
        // add becomes a variable of this negation message.
        ProtoScope newScope = new ProtoScope() {
                @Override
                public void add(VarDecl decl)
                {
                    neg.addVar(decl.protoVariableDeclaration());
                }
            };
        // The message is built only after the child formula has finished registering its variables
        // through newScope.
        neg.setFormula(getFormula().protoFormula(newScope));
	return neg.build();
    }

	public int structHash() {
		// With class hash c and child hash f, the value is 1063*(1063*349 + c) + f = 394359181 +
		// 1063c + f, wrapping on int overflow.
		int result = 349;
		result = 1063*result + this.getClass().hashCode();
		result = 1063*result + getFormula().structHash();
		return result;
	}

	public Negation substitute(Substitution sub) {
		setFormula(getFormula().substitute(sub));
		return this;
	}

	public void typeCheck() {
		// Outer types come from this node's context. Inner types come from the child, whose
		// context is supplied by the varDeclTypes Define method below and so already includes the
		// outer constraints.
		StaticConstraint<VarDecl> outerTypes = varDeclTypes();
		StaticConstraint<VarDecl> innerTypes = getFormula().varDeclTypes();
		getFormula().typeCheckVarDecls(
				getFormula().varsInScope(), Option.some(outerTypes),
				innerTypes);
	}

    /**
     * Insertion and deletion rewriting stop at a negation. Only rewriteToDeltaNonDelta descends
     * into the body, and it returns a new Negation instead of modifying this one.
     */
    public Formula rewriteToInsertion()
	{
	    return this;
	}

    public Formula rewriteToDeletion()
	{
	    return this;
	}

    public Formula rewriteToDeltaNonDelta()
	{
	    Formula f = getFormulaNoTransform().rewriteToDeltaNonDelta();
	    return new Negation(f);
	}

	public Negation() {
	}
	public void init$Children() {
		children = new ASTNode[1];
  }

public Negation(Formula formula)
	    {
		setChild(formula, 0);
  }
  protected int numChildren() {
		return 1;
	}
  public boolean mayHaveRewrite() {
		return true;
	}

	public void setFormula(Formula formula) {
		setChild(formula, 0);
	}

	public Formula getFormula() {
		return (Formula) getChild(0);
	}

	public Formula getFormulaNoTransform() {
		return (Formula) getChildNoTransform(0);
	}
	public boolean hasCases() {
		state();
    return getFormulaNoTransform().hasCases();
  }

public ArrayList<Formula> toDNF(int negationCount)
    {
        state();
	assert(negationCount >= 0);
	// Each negation adds one to the count; for example, a Ne under one negation becomes Eq, and
	// under two it stays Ne.
	return getFormula().toDNF(1 + negationCount);
    }
 @SuppressWarnings({"unchecked", "cast"})     public StringBuilder pp(StringBuilder sb, boolean verbose) {
    ASTNode$State state = state();
    sb.append("! (");
    getFormula().pp(sb, verbose);
    sb.append(")");
    return sb;
  }
	public boolean hasWhereFormulas() {
		state();
    return getFormulaNoTransform().hasWhereFormulas();
  }
	public boolean hasDelta() {
		state();
    // Returns false whatever the body contains, unlike hasUpdate and hasUpsert, which ask the
    // body.
    return false;
  }

public boolean hasLiftedDelta()
    {
        state();
	return false;
    }
  public boolean hasUpdate() {
		state();
    return getFormula().hasUpdate();
  }
  public boolean hasUpsert() {
		state();
    return getFormula().hasUpsert();
  }
  public Option<Hierarchical> Define_Option_Hierarchical__enclosingHierarchical(ASTNode caller, ASTNode child) {
    // The body sees the same enclosing hierarchical as this node; other callers are forwarded
    // upward with this node as the new caller.
    if (caller == getFormulaNoTransform()) {
      return enclosingHierarchical();
    }
    else {      return getParent().Define_Option_Hierarchical__enclosingHierarchical(this, caller);
    }
  }
  public boolean Define_boolean_childOfNegation(ASTNode caller, ASTNode child) {
    // Answers true for any child that asks.
    int childIndex = this.getIndexOfChild(caller);
    return true;
  }
  public Negation Define_Negation_parentNegation(ASTNode caller, ASTNode child) {
    if (caller == getFormulaNoTransform()) {
      return this;
    }
    else {      return super.Define_Negation_parentNegation(caller, child);
    }
  }
  public boolean Define_boolean_isScopePoint(ASTNode caller, ASTNode child) {
    // The negated body opens a new variable scope.
    if (caller == getFormulaNoTransform()) {
      return true;
    }
    else {      return super.Define_boolean_isScopePoint(caller, child);
    }
  }
  public boolean Define_boolean_rewriteWhereToConjunction(ASTNode caller, ASTNode child) {
    // Where-to-conjunction rewriting is switched off inside the negated body.
    if (caller == getFormulaNoTransform()) {
      return false;
    }
    else {      return getParent().Define_boolean_rewriteWhereToConjunction(this, caller);
    }
  }
  public boolean Define_boolean_inConstraintBody(ASTNode caller, ASTNode child) {
    // The body of a negation is never treated as part of a constraint body, even when the negation
    // itself is.
    if (caller == getFormulaNoTransform()) {
      return false;
    }
    else {      return getParent().Define_boolean_inConstraintBody(this, caller);
    }
  }
  public boolean Define_boolean_typeConstraintHead(ASTNode caller, ASTNode child) {
    if (caller == getFormulaNoTransform()) {
      // Stays true for the body only if this node is itself in a type constraint head and sits
      // directly under a Constraint.
      return typeConstraintHead() && getParent() instanceof Constraint;
    }
    else {      return getParent().Define_boolean_typeConstraintHead(this, caller);
    }
  }
  public StaticConstraint<VarDecl> Define_StaticConstraint_VarDecl__varDeclTypes(ASTNode caller, ASTNode child) {
    if (caller == getFormulaNoTransform()) {
      // Builds constraints from the child formula itself and ANDs them with this node's own
      // context constraints.
      return constraintBuilderForVarDeclTypes().forFormula(
				  getFormula(), false).and(varDeclTypes());
    }
    else {      return super.Define_StaticConstraint_VarDecl__varDeclTypes(caller, child);
    }
  }
  public boolean Define_boolean_isPositive(ASTNode caller, ASTNode child) {
    if (caller == getFormulaNoTransform()) {
      // Flips polarity, so the body of a negation in a positive position is negative, and a double
      // negation returns to positive.
      return !isPositive();
    }
    else {      return getParent().Define_boolean_isPositive(this, caller);
    }
  }
  public ASTNode rewriteTo() {
    // Both rules apply only from rewrite phase 1 onward, and the empty-conjunction check runs
    // first. duringSimplify is raised around each rule and lowered afterward, so the counter is
    // back to its prior value once the rule returns.
    if(state().rewritePhase >= 1 && (getFormula().emptyConjunction())) {
        state().duringSimplify++;
        ASTNode result = rewriteRule0();
        state().duringSimplify--;
        return result;
      }
    if(state().rewritePhase >= 1 && getFormula().emptyDisjunction()) {
        state().duringSimplify++;
        ASTNode result = rewriteRule1();
        state().duringSimplify--;
        return result;
      }
    return super.rewriteTo();
  }

    // Remove negations on a constant atom
    // !true => false
    private Formula rewriteRule0()
	{
	    return Formula.getFalse(); 
	}

    // !false => true
    private Formula rewriteRule1()
	{
	    return Formula.getTrue();
	}
}
