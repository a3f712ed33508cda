package datalog.ast;

import com.google.common.collect.Sets;
import com.dalbelix.compiler.ErrorMessages;
import com.dalbelix.compiler.InternalCompilerException;
import com.dalbelix.compiler.LegacySubstitution;
import com.dalbelix.compiler.Substitution;
import com.dalbelix.compiler.VarDecl;
import com.dalbelix.compiler.constraints.AssumedArgumentTypes;
import com.dalbelix.compiler.constraints.StaticConstraint;
import com.dalbelix.compiler.constraints.StaticConstraintBuilder;
import com.dalbelix.compiler.inference.InferenceResult;
import com.dalbelix.compiler.inference.InferenceResults;
import com.dalbelix.compiler.predicates.Predicate;
import com.dalbelix.compiler.predicates.PredicateVariable;
import com.dalbelix.datastructure.Option;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import scala.collection.GenSet;
import scala.collection.JavaConversions;
import scala.collection.Set$;

/**
 * An expression with an optional variable in slot 0, an optional head in slot 1 and a body in slot
 * 2. The inferredType and rawCandidates attributes are memoized in the fields below.
 */
public class HierarchicalExpr extends Expr implements Cloneable, Hierarchical {
  @Override
  public void flushCache() {
    super.flushCache();
    // Both memoized attributes are reset so that the next access recomputes them.
    inferredType_computed = false;
    inferredType_value = null;
    rawCandidates_computed = false;
    rawCandidates_value = null;
  }
  @Override
  public void flushCollectionCache() {
    super.flushCollectionCache();
  }
  @Override
  @SuppressWarnings({"unchecked", "cast"})
  public HierarchicalExpr clone() throws CloneNotSupportedException {
    HierarchicalExpr node = (HierarchicalExpr) super.clone();
    // A clone must not keep cached values computed for the source node's place in its tree.
    node.inferredType_computed = false;
    node.inferredType_value = null;
    node.rawCandidates_computed = false;
    node.rawCandidates_value = null;
    node.in$Circle(false);
    node.is$Final(0);
    return node;
  }
  @Override
  public HierarchicalExpr copy() {
      try {
          HierarchicalExpr node = clone();
          node.parent = null;
          if(children != null)
              node.children = (ASTNode[]) children.clone();
          return node;
      } catch (CloneNotSupportedException e) {
          throw new Error("Error: clone not supported for " + getClass().getName());
      }
  }
  @Override
  public HierarchicalExpr fullCopy() {
      HierarchicalExpr tree = copy();
      if (children != null) {
          for (int i = 0; i < children.length; ++i) {
              ASTNode child = children[i];
              if (child != null) {
                  child = child.fullCopy();
                  tree.setChild(child, i);
              }
          }
      }
      return tree;
  }
  @Override
  public final Sort sort() { return Sort.EXPRESSION; }
  @Override
  public HierarchicalExpr substitute(LegacySubstitution sub) {
    // This mutates the node in place and returns it. It reads the head without checking hasHead.
    this.setHead(this.getHead().substitute(sub));
    this.setBody(this.getBody().substitute(sub));
    return this;
  }
  @Override
  public int structHash() {
    int result = 311;
    // Mixing in the class keeps subclasses with the same head and body from hashing alike. Int
    // overflow in these products simply wraps.
    result = 397 * result + this.getClass().hashCode(); //make hash different based on class
    result = 397 * result + this.getHead().structHash();
    result = 397 * result + this.getBody().structHash();
    return result;
  }

  @Override
  public HierarchicalExpr substitute(Substitution sub) {
    this.setHead(this.getHead().substitute(sub));
    this.setBody(this.getBody().substitute(sub));
    return this;
  }

  @Override
  public boolean headCheck() {
    // Without a head, only the variable form applies, so there is nothing to check.
    if (!this.hasHead()) {
      // Perfect.
      return true;
    }

    // The check passes as soon as one conjunct is an atom, a function definition or a
    // predicate-invocation equality. The other conjuncts are not inspected.
    for (Formula f : this.getHead().conjunctiveChildren()) {
      if (f instanceof AbstractAtom || f instanceof FunctionDef) {
        return true;
      }

      if (f instanceof Eq) {
        Eq e = (Eq)f;
        if (e.isPredicateInvocation() || e.isPredicateInvocationReverse()) {
          return true;
        }
      }
    }

    // This is reported only when no conjunct qualified.
    problem(ErrorMessages.HIER_HEAD_NOT_ATOM, this.sort().toString());

    // Halt
    return false;

  }

  @Override
  public Option<Map<InferenceResult, Expr>> candidates(AssumedArgumentTypes argTypes) {
    Map<InferenceResult, Expr> candMap = new LinkedHashMap<InferenceResult, Expr>();

    // Odd situations should simply not allow us to invoke this method.
    if (!this.headCheck()) {
      // A failed head check yields an empty map rather than none. The problem has already been
      // reported by headCheck.
      return Option.some((Map<InferenceResult, Expr>)Collections.<InferenceResult, Expr>emptyMap());
    }

    StaticConstraintBuilder consBuilder = new StaticConstraintBuilder();

    // This constraint system will capture all of the constraints pertaining to this
    // hierarchical expression. Notably, it is used to compute the types of the
    // candidates.

    StaticConstraint<VarDecl> constraints;
    if (this.hasHead()) {
      constraints = consBuilder.forFormula(this.getHead(), false).underArgumentTypes(argTypes);
    } else {
      // With no head, the variable is the only candidate, and this cast requires it to be a
      // VarName.
      VarDecl decl = ((VarName)this.getVar()).decl();

      InferenceResult expectedType = this.getVar().expectedType();

      // The only constraint here bounds the variable by its expected type.
      constraints = StaticConstraint.<VarDecl>top().withUpperBound(decl, expectedType);
    }

    // A candidate whose type is not a plain type aborts the whole computation with none, even if
    // earlier candidates were accepted.
    for (Expr e : this.rawCandidates()) {
      InferenceResult ir;

      if (e instanceof Constant) {
        // Using the static constraint builder here ensures that all of the appropriate
        // value types are matched up with integers and so on.
        ir = StaticConstraintBuilder.constantType(((Constant)e));
      } else {
        // We obtain the upper bound for the type of the local variable which
        // this candidate represents.

        ir = constraints.upperBoundFor(((VarName)e).decl());
      }

      // Note: IR might include entity refmodes at this point!

      // Deal with entity refmode candidates by using the type of the entity they refer to.
      if (ir.glb(e.expectedType()).isEntityRefMode()) {
        // For a refmode, the type of the entity it refers to is used instead: argument 0 of the
        // refmode's conversion predicate.
        Predicate er = (Predicate) ir.glb(e.expectedType()).conversionForRefModeIntersection().unwrap();
        ir  = InferenceResults.type((Predicate) er.argType(0).unwrap());
      }

      if (ir.isType()) {
        boolean duplicate = false;
        boolean subtypeAmbig = false;

        // Now let's scan the map to see if there's any issues involved.
        for (Map.Entry<InferenceResult, Expr> entry : candMap.entrySet()) {
          InferenceResult irMap = entry.getKey();

          // Check for duplicates
          if (e.equiv(entry.getValue())) {
            // An equivalent candidate already in the map is dropped without a report. Continuing
            // skips the overlap test for that entry.
            duplicate = true;
            continue;
          }

          // Overlapping types are ambiguous. The scan goes on, so each overlapping entry gets its
          // own report.
          if (!ir.disjointFrom(irMap)) {
            problem(ErrorMessages.HIER_AMBIGUOUS_HEAD_BINDING, sort().toString(), e.pp(), entry.getValue().pp());
            subtypeAmbig = true;

            // Well, unfortunately, we gotta keep going.
          }
        }

        // Having performed our checks, we can now start updating our map.
        if (!duplicate && !subtypeAmbig) {
          // The map is keyed by type. It keeps insertion order, but rawCandidates is a HashSet, so
          // that order follows hash iteration.
          candMap.put(ir, e);
        }
      } else {
        problem(ErrorMessages.HIER_CANDIDATE_NO_TYPE, e.pp());
        return Option.none();
      }
    }

    return Option.some(candMap);
  }

  @Override
  public Formula desugarBody(AssumedArgumentTypes argTypes) {
    // The body must be a conjunction of hierarchical atoms; any other conjunct throws below.
    java.util.List<Formula> children = this.getBody().conjunctiveChildren();

    List<Formula> frms = new List<Formula>();
    // The result wraps frms, so every formula added to frms later ends up in the result.
    Conjunction result = new Conjunction(frms);

    for (Formula f : children) {
      if (f instanceof HierarchicalAtom) {
        HierarchicalAtom ha = (HierarchicalAtom)f;

        Option<HierarchicalAtomResolution> argMapOpt = ha.resolveInsertions(argTypes);
        // An atom whose insertions cannot be resolved is dropped, and nothing is added for it.
        if (argMapOpt.isNone()) {
          // We'll perhaps clean this up in the future, if we ever want
          // to provide better error recovery.
          continue;
        }

        HierarchicalAtomResolution argMap = argMapOpt.unwrap();

        List<Expr> newArgs = new List<Expr>();
        int suppliedArgs = 0;

        // The declaration is unwrapped without checking, so the atom's predicate must already
        // resolve.
        int numExpectedArgs = ((Predicate) ha.lookupDecl().unwrap()).arity().intValue();

        // Inserted positions take copies of the insertions. The remaining positions consume the
        // atom's own arguments in order. Example: arity 3 with an insertion at 0 puts atom
        // arguments 0 and 1 at positions 1 and 2.
        for (int i = 0; i < numExpectedArgs; ++i) {
          Expr insertion = argMap.insertionMap.get(i);
          if (insertion != null) {
            // Let's simply put the arg in there.
            newArgs.addChild((Expr)insertion.fullCopy());
          } else {

            // Alternatively, we must extract the arg from the atom.
            Expr e = ha.getArg(suppliedArgs++);

            // Nested hierarchical expressions are flattened into the enclosing conjunction.
            if (e instanceof HierarchicalExpr) {
              // A nested hierarchical expression contributes one positional argument. Its head and
              // desugared body are appended to this conjunction.
              HierarchicalExpr he = (HierarchicalExpr)e;
              if (he.hasHead()) {
                AbstractAtom headAtom = (AbstractAtom)he.getHead();

                List<Expr> args = headAtom.getArgs();
                if (args.getNumChild() > 0) {
                  // Only the head's first argument is used; a head with no arguments contributes
                  // no positional argument.
                  newArgs.addChild((Expr)args.getChild(0).fullCopy());
                }
                // Hopefully it was an entity type which was pulled from the atom

                if (headAtom.lookupDecl().isSome() && !((Predicate) headAtom.lookupDecl().unwrap()).isEntity()) {
                  problem(ErrorMessages.HIER_EXPR_NOT_ENTITY, headAtom.pp());
                }

                // The head itself also becomes part of the conjunction.
                frms.addChild((Formula)he.getHead().lbFullCopy(false));

              } else if (he.hasVar()) {

                // We need this to uniquely identify the structure within this particular
                // positional argument.
                newArgs.addChild((Expr)he.getVar().fullCopy());
              }

              // The nested body is desugared recursively and added after the head.
              frms.addChild(he.desugarBody(argTypes));

            } else {

              // We have a normal kind of argument!
              newArgs.addChild((Expr)e.fullCopy());

            }
          }
        }

        Option<Integer> optNumExpectedKeys = ha.numExpectedKeys();
        if (optNumExpectedKeys.isNone()) {
          throw new InternalCompilerException(this, "could not determined the expected number of keys for the hierarchical atom " + ha.pp());
        }
        int numExpectedKeys = optNumExpectedKeys.unwrap().intValue();

        AbstractAtom atom = null;

        if (ha instanceof HierarchicalDeltaAtom) {
          // Delta atoms keep their delta in the flat atom. OneToOne is always false here.
          atom = new SimpleDeltaAtom(newArgs, numExpectedKeys, false, ha.predicateName(), ((HierarchicalDeltaAtom)ha).getDelta());
        } else {
          atom = new SimpleAtom(newArgs, numExpectedKeys, false, ha.predicateName());
        }

        // The generated atom reports problems at the source atom's location.
        atom.setLocation(ha);

        frms.addChild((Formula)atom);

      } else {
        throw new InternalCompilerException(this, "unexpected node, " + f.pp() + " (class " + f.getClass().toString() + "), inside of hierarchical " + this.sort().toString());
      }
    }

    return result;
  }

  @Override
  public void registerPredicates(Map<Integer, Map<String, Predicate>> globalMap,
                                 Map<Integer, Map<String, PredicateVariable>> localMap) {
    assert globalMap != null;
    assert localMap != null;

    // Only the head is registered, and it is read without checking hasHead.
    this.getHead().registerPredicates(globalMap, localMap);
  }
  public HierarchicalExpr() {
    super();
  }
  /**
   * Initializes the child array to the correct size.
   * Initializes List and Opt nta children.
   * @apilevel internal
   * @ast method
   */
  @Override
  public void init$Children() {
    // Slot 2, the body, stays null until setBody or a constructor fills it.
    children = new ASTNode[3];
    setChild(new Opt(), 0);
    setChild(new Opt(), 1);
  }
  public HierarchicalExpr(Opt<Name> varOpt, Opt<Formula> headOpt, Formula body) {
    setChild(varOpt, 0);
    setChild(headOpt, 1);
    setChild(body, 2);
  }
  /**
   * @apilevel low-level
   */
  @Override
  protected int numChildren() {
    return 3;
  }
  /**
   * @apilevel internal
   */
  @Override
  public boolean mayHaveRewrite() {
    return false;
  }
  /**
   * Setter for VarOpt
   * @apilevel internal
   */
  public void setVarOpt(Opt<Name> opt) {
    setChild(opt, 0);
  }
  /**
   * @return {@code true} if this optional component has a value
   * @apilevel internal
   */
  @Override
  public boolean hasVar() {
    return getVarOpt().getNumChild() != 0;
  }
  /**
   * Getter for optional component with name Var.
   * @return The Var component.
   * @apilevel high-level
   */
  @Override
  public Name getVar() {
    return (Name) getVarOpt().getChild(0);
  }
  /**
   * Setter for optional component with name Var.
   * @apilevel high-level
   */
  public void setVar(Name node) {
    getVarOpt().setChild(node, 0);
  }
  /**
   * Getter for optional child VarOpt.
   * @apilevel low-level
   */
  public Opt<Name> getVarOpt() {
    return (Opt<Name>) getChild(0);
  }
  /**
   * Getter for optional child VarOpt.
   * <p><em>This method does not invoke AST transformations.</em></p>
   * @apilevel low-level
   */
  public Opt<Name> getVarOptNoTransform() {
    return (Opt<Name>) getChildNoTransform(0);
  }
  /**
   * Setter for HeadOpt
   * @apilevel internal
   */
  public void setHeadOpt(Opt<Formula> opt) {
    setChild(opt, 1);
  }
  /**
   * @return {@code true} if this optional component has a value
   * @apilevel internal
   */
  @Override
  public boolean hasHead() {
    return getHeadOpt().getNumChild() != 0;
  }
  /**
   * Getter for optional component with name Head.
   * @return The Head component.
   * @apilevel high-level
   */
  @Override
  public Formula getHead() {
    return (Formula) getHeadOpt().getChild(0);
  }
  /**
   * Setter for optional component with name Head.
   * @apilevel high-level
   */
  public void setHead(Formula node) {
    getHeadOpt().setChild(node, 0);
  }
  /**
   * Getter for optional child HeadOpt.
   * @apilevel low-level
   */
  public Opt<Formula> getHeadOpt() {
    return (Opt<Formula>) getChild(1);
  }
  /**
   * Getter for optional child HeadOpt.
   * <p><em>This method does not invoke AST transformations.</em></p>
   * @apilevel low-level
   */
  public Opt<Formula> getHeadOptNoTransform() {
    return (Opt<Formula>) getChildNoTransform(1);
  }
  /**
   * Setter for Body
   * @apilevel high-level
   */
  public void setBody(Formula node) {
    setChild(node, 2);
  }
  /**
   * Getter for Body
   * @apilevel high-level
   */
  @Override
  public Formula getBody() {
    return (Formula) getChild(2);
  }
  /**
   * Getter for Body
   * <p><em>This method does not invoke AST transformations.</em></p>
   * @apilevel low-level
   */
  public Formula getBodyNoTransform() {
    return (Formula) getChildNoTransform(2);
  }
  /**
   * @attribute syn
   */
  @Override
  public boolean requiresLifting() {
    state();
    
    return false;
  }
  /**
   * @apilevel internal
   */
  protected boolean inferredType_computed = false;
  /**
   * @apilevel internal
   */
  protected InferenceResult inferredType_value;
  /**
   * @attribute syn
   */
  @Override
  public InferenceResult inferredType() {
    if (inferredType_computed) {
      return inferredType_value;
    }
    ASTNode$State state = state();
    // The value is cached only if the node is final and no boundary was crossed while computing.
    // Otherwise it is recomputed on the next call.
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    inferredType_value = inferredType_compute();
    if (isFinal && num == state().boundariesCrossed) {
      inferredType_computed = true;
    }
    return inferredType_value;
  }
  /**
   * @apilevel internal
   */
  private InferenceResult inferredType_compute() {
        // This is always BOTTOM.
        InferenceResult result = InferenceResults.BOTTOM;
    
    return result;
  }
  /**
   * @attribute syn
   */
  @Override
  public boolean containsRefmodeBinding(Predicate r, VarDecl var) {
    state();
    
    // The head is read without checking hasHead.
    return this.getHead().containsRefmodeBinding(r, var) ||
        this.getBody().containsRefmodeBinding(r, var);
  }
  /**
   * @attribute syn
   */
  @Override
  public StringBuilder pp(StringBuilder sb, boolean preserve) {
    state();
    assert sb != null;
    
    if (this.hasHead()) {
        Formula hd = this.getHead();    
    
        // A head that is not an atom is wrapped in parentheses.
        if (hd instanceof AbstractAtom) {
            hd.pp(sb, preserve);
        } else {
            sb.append(" ( ");
            hd.pp(sb, preserve);
            sb.append(" ) ");
        }
    }
    
    sb.append(" { ");
    
    this.getBody().pp(sb, preserve);
    
    sb.append(" } ");
    
    return sb;
  }
  /**
   * @apilevel internal
   */
  protected boolean rawCandidates_computed = false;
  /**
   * @apilevel internal
   */
  protected Set<Expr> rawCandidates_value;
  /**
   * @attribute syn
   */
  @Override
  public Set<Expr> rawCandidates() {
    if (rawCandidates_computed) {
      return rawCandidates_value;
    }
    ASTNode$State state = state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    rawCandidates_value = rawCandidates_compute();
    if (isFinal && num == state().boundariesCrossed) {
      rawCandidates_computed = true;
    }
    return rawCandidates_value;
  }
  /**
   * @apilevel internal
   */
  private Set<Expr> rawCandidates_compute() {
        scala.collection.Set<Expr> cands;
        if (this.hasHead()) {
            cands = this.getHead().findCandidates();
        } else {
            // With no head, the candidate set is just the variable.
            cands = (scala.collection.Set<Expr>) ((GenSet) Set$.MODULE$.empty()).$plus(this.getVar()); // Set(this.getVar())
        }
    
        return Sets.newHashSet(JavaConversions.asJavaIterable(cands));
  }
  @Override
  public ASTNode rewriteTo() {
    return super.rewriteTo();
  }
  /**
   * @apilevel internal
   */
  @Override
  public boolean Define_boolean_ruleHead(ASTNode caller, ASTNode child) {
    // The body, head and variable all inherit this node's ruleHead value; any other caller is
    // resolved by the parent.
    if (caller == getBodyNoTransform()) {
      return ruleHead();
    }
    if (caller == getHeadOptNoTransform()) {
      return ruleHead();
    }
    if (caller == getVarOptNoTransform()) {
      return ruleHead();
    }
    return getParent().Define_boolean_ruleHead(this, caller);
  }
  /**
   * @apilevel internal
   */
  @Override
  public boolean Define_boolean_inConstraintConclusion(ASTNode caller, ASTNode child) {
    if (caller == getBodyNoTransform()) {
      return inConstraintConclusion();
    }
    if (caller == getHeadOptNoTransform()) {
      return inConstraintConclusion();
    }
    if (caller == getVarOptNoTransform()) {
      return inConstraintConclusion();
    }
    return getParent().Define_boolean_inConstraintConclusion(this, caller);
  }
  /**
   * @apilevel internal
   */
  @Override
  public Option<Hierarchical> Define_Option_Hierarchical__enclosingHierarchical(ASTNode caller, ASTNode child) {
    // Head, body and variable see this node as their enclosing hierarchical; any other caller asks
    // the parent.
    if (caller == getHeadOptNoTransform()) {
      return Option.<Hierarchical>some(this);
    }
    if (caller == getBodyNoTransform()) {
      return Option.<Hierarchical>some(this);
    }
    if (caller == getVarOptNoTransform()) {
      return Option.<Hierarchical>some(this);
    }
    return getParent().Define_Option_Hierarchical__enclosingHierarchical(this, caller);
  }
  /**
   * @apilevel internal
   */
  @Override
  public InferenceResult Define_InferenceResult_expectedType(ASTNode caller, ASTNode child) {
    // Only the variable slot receives this node's expected type; the head and body ask the parent.
    if (caller == getVarOptNoTransform()) {
      InferenceResult result = expectedType();
      return result;
    }
    return getParent().Define_InferenceResult_expectedType(this, caller);
  }
  /**
   * @apilevel internal
   */
  @Override
  public int Define_int_level(ASTNode caller, ASTNode child) {
    // Only the variable slot gets this node's level; other callers ask the parent.
    if (caller == getVarOptNoTransform()) {
      return level();
    }
    return getParent().Define_int_level(this, caller);
  }
}
