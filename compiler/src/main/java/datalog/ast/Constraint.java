/*
 * Represents one Datalog constraint as an implication node whose child 0 is the left formula
 * (premise) and child 1 the right formula (conclusion). The node rewrites itself into negated
 * normal form, filters redundant checks, type-checks, serializes to protocol buffers and
 * classifies itself as a type, refmode, pure or event declaration through memoized attributes.
 * flushCache, flushCollectionCache and clone reset those caches so they are recomputed against the
 * current tree. The Define_ methods tell descendants which side they sit on, and collection
 * attributes gather predicate references per side through contributors started from this node.
 * protoConstraint throws unless the right side is a Negation, the shape negatedConstraintRewrite
 * emits.
 */
package datalog.ast;

import com.dalbelix.compiler.ErrorMessages;
import com.dalbelix.compiler.InternalCompilerException;
import com.dalbelix.compiler.LegacySubstitution;
import com.dalbelix.compiler.Lifetime;
import com.dalbelix.compiler.ProtoBuf;
import com.dalbelix.compiler.Stage;
import com.dalbelix.compiler.Substitution;
import com.dalbelix.compiler.VarDecl;
import com.dalbelix.compiler.constraints.StaticConstraint;
import com.dalbelix.compiler.predicates.Predicate;
import com.dalbelix.compiler.predicates.WorkspacePredicate;
import com.dalbelix.compiler.util.FilteredConstraintException;
import com.dalbelix.datastructure.Arity;
import com.dalbelix.datastructure.Option;
import com.dalbelix.datastructure.StatsSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class Constraint extends Clause implements Cloneable {
  /**
   * Clears every memoized attribute of this class after the superclass's caches, including the
   * contributor guards, so the next access recomputes each value and collection from the current
   * children.
   */
  public void flushCache() {
    super.flushCache();
    isRealTypeDeclarationForStatelog_computed = false;
    isEventConstraint_computed = false;
    typeDeclaration_computed = false;
    isOnlyDeclaration_computed = false;
    isRealTypeDeclaration_computed = false;
    typesInBody_computed = false;
    typesInBody_value = null;
    Constraint_typeConstrainedPredicates_computed = false;
    Constraint_typeConstrainedPredicates_value = null;
    Constraint_getPredicateReferencesInLhs_computed = false;
    Constraint_getPredicateReferencesInLhs_value = null;
    Constraint_getPredicateReferencesInRhs_computed = false;
    Constraint_getPredicateReferencesInRhs_value = null;
    collect_contributors_Constraint_typeConstrainedPredicates = false;
    collect_contributors_Constraint_getPredicateReferencesInLhs = false;
    collect_contributors_Constraint_getPredicateReferencesInRhs = false;
  }
  /**
   * Clears only the three collection attributes and their contributor guards; boolean attributes
   * such as typeDeclaration stay cached.
   */
  public void flushCollectionCache() {
    super.flushCollectionCache();
    Constraint_typeConstrainedPredicates_computed = false;
    Constraint_typeConstrainedPredicates_value = null;
    Constraint_getPredicateReferencesInLhs_computed = false;
    Constraint_getPredicateReferencesInLhs_value = null;
    Constraint_getPredicateReferencesInRhs_computed = false;
    Constraint_getPredicateReferencesInRhs_value = null;
    collect_contributors_Constraint_typeConstrainedPredicates = false;
    collect_contributors_Constraint_getPredicateReferencesInLhs = false;
    collect_contributors_Constraint_getPredicateReferencesInRhs = false;
  }
  /**
   * super.clone() copies the cached fields as they are, so every flag and value is reset here;
   * otherwise the copy would report attributes computed for the original's position in the tree.
   */
  public Constraint clone() throws CloneNotSupportedException {
    Constraint node = (Constraint)super.clone();
    node.isRealTypeDeclarationForStatelog_computed = false;
    node.isEventConstraint_computed = false;
    node.typeDeclaration_computed = false;
    node.isOnlyDeclaration_computed = false;
    node.isRealTypeDeclaration_computed = false;
    node.typesInBody_computed = false;
    node.typesInBody_value = null;
    node.Constraint_typeConstrainedPredicates_computed = false;
    node.Constraint_typeConstrainedPredicates_value = null;
    node.Constraint_getPredicateReferencesInLhs_computed = false;
    node.Constraint_getPredicateReferencesInLhs_value = null;
    node.Constraint_getPredicateReferencesInRhs_computed = false;
    node.Constraint_getPredicateReferencesInRhs_value = null;
    node.collect_contributors_Constraint_typeConstrainedPredicates = false;
    node.collect_contributors_Constraint_getPredicateReferencesInLhs = false;
    node.collect_contributors_Constraint_getPredicateReferencesInRhs = false;
    node.in$Circle(false);
    node.is$Final(false);
    return node;
  }
  @SuppressWarnings({"unchecked", "cast"})  public Constraint copy() {
      try {
          Constraint node = (Constraint)clone();
          // The copy starts detached, and its children array is a fresh array, but it still holds
          // the same child nodes as the original until fullCopy replaces them.
          node.parent = null;
          if(children != null) {
            node.children = (ASTNode[])children.clone();
            
          }
          return node;
        } catch (CloneNotSupportedException e) {
            throw new Error("Error: clone not supported for " +
                            getClass().getName());
        }
  }
  /**
   * Deep copy: each non-null child is recursively fullCopied and installed with setChild, so the
   * result shares no child nodes with this tree; null slots stay null.
   */
  @SuppressWarnings({"unchecked", "cast"})  public Constraint fullCopy() {
    Constraint tree = (Constraint)copy();
    if (children != null) {
      for (int i = 0; i < children.length; ++i) {
        ASTNode child = (ASTNode)children[i];
        if(child != null) {
          child = child.fullCopy();
          tree.setChild(child, i);
        }
      }
    }
    return tree;
  }
  boolean canEquiv(Object that) {
    return that instanceof Constraint;    
  }
  /**
   * Structural equivalence: the superclass part must match and both sides must match pairwise,
   * left with left and right with right, so swapping the sides breaks equivalence.
   */
  public boolean equiv(Object that) {
    if(that instanceof Constraint) {
      Constraint c = (Constraint)that;
      return super.equiv(c) && 
        getLhs().equiv(c.getLhs()) && getRhs().equiv(c.getRhs());
    } else
      return false;
  }
    
  /**
   * Mutates this node in place: each side is replaced by its substituted result before the
   * superclass applies the substitution to its own state; returns this for chaining.
   */
  public Constraint substitute(final LegacySubstitution sub) {
    setLhs(getLhs().substitute(sub));
    setRhs(getRhs().substitute(sub));
    super.substitute(sub);
    return this;
  }
  
  /**
   * Wraps protoConstraint in a clause of kind CONSTRAINT; a null from protoConstraint (a filtered
   * constraint) is passed on as null, so callers must skip it.
   */
  public ProtoBuf.Clause protoClause() {
    ProtoBuf.Constraint constraint = protoConstraint();
    if (constraint == null) return null;
    return ProtoBuf.Clause.newBuilder()
        .setKind(ProtoBuf.Clause.Kind.CONSTRAINT)
        .setConstraint(constraint)
        .build();
  }

  /**
   * Returns null in two cases: filterConstraints already marked this node filtered, or building
   * the body raised FilteredConstraintException.
   */
  public ProtoBuf.Constraint protoConstraint() {
    if (filteredConstraint) return null;
    try {
      ProtoBuf.Constraint.Builder constraint = ProtoBuf.Constraint.newBuilder();
      final ProtoBuf.ClauseBody.Builder bodyBuilder = ProtoBuf.ClauseBody.newBuilder();

      // bodyScope to track local vars
      ProtoScope bodyScope = new ProtoScope() {
          // Every declaration added to this scope becomes a variable entry on the shared body
          // builder, so clause variables and existential variables end up in one variable list of
          // the body.
          public void add(VarDecl decl) {
            bodyBuilder.addVar(decl.protoVariableDeclaration());
          }
        };

      // Nested negations should already be rewritten
      ASTNode rhs = getRhs();
      // Only the right side is checked; the left side is not serialized at all, so the meaning
      // lives entirely in the negated formula.
      if (!(rhs instanceof Negation)) {
        throw new InternalCompilerException(this, "expected constraint in negated form");
      }

      Negation neg = (Negation)rhs;
      Formula child = neg.getFormula();
      // Clause variables are added first, then existential ones, which fixes their order in the
      // body's variable list.
      for (VarDecl decl : getVarDecls())    // clause variables
        bodyScope.add(decl);
      // Only one outer Exists is peeled; its variables join the body scope and its inner formula
      // becomes the body. A nested Exists below it is handed to protoClauseBody unchanged.
      if (child instanceof Exists) {
        Exists exists = (Exists)child;
        for (VarDecl decl : exists.getVarDecls())  // existentially quantified variables
          bodyScope.add(decl);
        child = exists.getFormula();
      }
      // The body is the formula inside the negation, not the negation itself.
      constraint.setBody(child.protoClauseBody(bodyBuilder, bodyScope));

      constraint.setPosition(protoPosition());

      return constraint.build();
    } catch (FilteredConstraintException exc) {
      return null;
    }
  }

  /**
   * Forces typeDeclaration to be evaluated so its value is cached along with the superclass
   * attributes.
   */
  public void cacheAttributes() {
    super.cacheAttributes();
    typeDeclaration();
  }

  public void statelogCheck() {
    super.statelogCheck();
    pulseRhsCheck();
  }

  /**
   * Reports PULSE_CONSTRAINT when the right side references a declared predicate that is a delta
   * or a pulse, the stage is not initial, and the left side has no such reference. Example: a
   * delta in the conclusion with only plain predicates in the premise, in a non-initial stage, is
   * reported; adding a pulse predicate to the premise makes it valid.
   */
  private void pulseRhsCheck() {
    boolean hasRhsPulse = false;
    for (PredicateReference use: getPredicateReferencesInRhs()) {
      // A reference without a declaration never counts, even if it is a delta; the loop keeps
      // going after a match, but the flag only changes once.
      if (use.hasDecl() && (use.isDelta() || use.decl().isPulse())) {
        hasRhsPulse = true;
      }
    }
    if (!hasRhsPulse) return; // if no pulse
    if (isStageInitial()) return; // if in initial stage

    // valid constraint if head has a pulse or delta predicate
    for (PredicateReference use: getPredicateReferencesInLhs()) {
      if (use.hasDecl() && (use.isDelta() || use.decl().isPulse())) {
        return;
      }
    }

    problem(ErrorMessages.PULSE_CONSTRAINT);
  }
  /**
   * Combines only the two sides, order-sensitively. Example with lhs hash 1 and rhs hash 2:
   * 709*1181 = 837329, plus 1 = 837330; times 1181 = 988886730, plus 2 = 988886732. Larger child
   * hashes wrap around in int arithmetic.
   */
  public int structHash() {
    int result = 709;
    result = 1181 * result + getLhs().structHash();
    result = 1181 * result + getRhs().structHash();
    return result;
  }
  /**
   * Same in-place replacement of both sides as the legacy overload, using the newer substitution
   * type.
   */
  public Constraint substitute(final Substitution sub) {
    setLhs(getLhs().substitute(sub));
    setRhs(getRhs().substitute(sub));
    super.substitute(sub);
    return this;
  }
  
  @Override
  public void typeCheck() {
    super.typeCheck();
    
    // The types implied by the clause's own variable declarations are handed to the right side as
    // outer types, alongside the types the right side derives itself, so both bound each
    // variable's type check.
    StaticConstraint<VarDecl> outerTypes = varDeclTypes();
    StaticConstraint<VarDecl> innerTypes = getRhs().varDeclTypes();
    getRhs().typeCheckVarDecls(
        getRhs().varsInScope(),
        Option.<StaticConstraint<VarDecl>>some(outerTypes),
        innerTypes);
  }

  /**
   * Finds the variable bound to argument position i of predicate p in the head of a real type
   * declaration. Refmode declarations, positions beyond p's arity and heads of other shapes give
   * none.
   */
  Option<VarDecl> varAssertedToArg (Predicate p, int i) {
    assert isRealTypeDeclaration();
    //refmode pattern is handled separately
    if (refModeDeclaration())
      return Option.none();
    // Bounds i by the predicate's arity before any argument is read. Example: for a binary p, i =
    // 2 returns none here.
    if (i >= p.arity().intValue())
      return Option.none();
    //foo(x,y)->...
    if (getLhs() instanceof AbstractAtom) {
      // Head of the form p(x, y): position i is read straight from the atom's arguments; an atom
      // with fewer arguments than i gives none.
      AbstractAtom atom = (AbstractAtom)getLhs();
      if (atom.hasDecl() && atom.decl() == p) {
        //if above is true, argument list has to be saturated, and all arguments have to be VarNames or NamedConstants
        if (i >= atom.getNumArg())
          return Option.none();
        return (Option)Option.some(((VarName)atom.getArg(i)).decl());
      }
    }
    //y=foo(x) or foo(x)=y or y=FOO /* @PRM x= PRIM(FOO,y) */
    if (getLhs() instanceof Eq) {
      Eq equ = (Eq)getLhs();
      Application app = null;
      VarName var = null;
      // The equation may be written either way round; in both cases app is the application of the
      // predicate and var the single variable on the other side.
      if (equ.getLhs() instanceof Application && equ.getRhs() instanceof VarName) {
        app = (Application)equ.getLhs();
        var = (VarName)equ.getRhs();
      } else if (equ.getLhs() instanceof VarName && equ.getRhs() instanceof Application) {
        var = (VarName)equ.getLhs();
        app = (Application)equ.getRhs();
      }
      // Positions below keyArity map to the application's arguments, and the position equal to
      // keyArity is the variable on the other side. Example with keyArity 1, as in y = foo(x): i =
      // 0 gives x's declaration, i = 1 gives y's.
      if (app != null && var != null && app.hasDecl() && app.decl() == p) {
        //if above is true, argument list has to be saturated, and all arguments have to be VarNames or NamedConstants
        if (i < p.keyArity().intValue()) {
          if (i >= app.getNumArg())
            return Option.none();
          return (Option)Option.some(((VarName)app.getArg(i)).decl());
        } else if (i == p.keyArity().intValue())
          return (Option)Option.some(var.decl());
      }
    }
    return Option.none();
  }

  /**
   * Applies only to constraints of the form true -> !(conjunction), with an optional Exists under
   * the negation. It decides whether every non-atom conjunct is made redundant by the atoms of the
   * conjunction, and if so marks the whole constraint filtered so protoConstraint returns null.
   */
  public void filterConstraints()
  {
    if(getLhs() instanceof Conjunction)
    {
      if(((Conjunction) getLhs()).getNumFormula()==0)
      { //this means we have something of the form true -> phi
        //this is filtered in case phi is a dreatened conjunction of lhs predicates
        if (getRhs() instanceof Negation) {
          Negation neg = (Negation)getRhs();
          Formula negated = neg.getFormula();
          if (negated instanceof Exists) {
            negated = ((Exists)negated).getFormula();
          }
          if (negated instanceof Conjunction) {
            Conjunction conjunct = (Conjunction)negated;
            //collecting the atoms in the head
            ArrayList<Formula> heads = new ArrayList<Formula>();
            boolean hasEq = false;
            // Collects every atom of the conjunction into heads; the later loop treats the
            // positions after the first heads.size() entries as the remaining conjuncts.
            for(int i = 0; i < conjunct.getNumFormula(); i++)
            {
              if(conjunct.getFormula(i) instanceof AbstractAtom)
              {
                heads.add(conjunct.getFormula(i));
                // An atom named eq_2 stops the scan, and the return below leaves every filtered
                // flag untouched.
                if ("eq_2".equals(((AbstractAtom)conjunct.getFormula(i)).predicateName())) {
                  hasEq = true;
                  break;
                }
              }
            }
            if (hasEq) return;
            
            // When every conjunct is an atom, there is nothing to filter; this also covers an
            // empty conjunction, where both counts are zero.
            if(heads.size() == conjunct.getNumFormula())
              return; //if all atoms are in head, nothing to do here
          
            boolean allFiltered = true;
            // Example: true -> !(a(x), b(x), !c(x)) gives heads [a(x), b(x)]; !c(x) at index 2 is
            // tested, c(x) is offered a(x) and then b(x), and if either marks it filtered,
            // allFiltered stays true.
            for(int i = heads.size(); i < conjunct.getNumFormula(); i++)
            {//for each other conjunct, check if it is still there in head or if it can be filtered
              Formula f = conjunct.getFormula(i);
              if(f instanceof Negation)
              {
                Formula nf = ((Negation)f).getFormula();
                for(Formula head : heads)
                {
                  // setFilteredBy decides whether the head makes the inner formula redundant;
                  // testing stops at the first head that does.
                  nf.setFilteredBy(head);
                  if(nf.filteredConstraint)
                    break;
                }
                f.filteredConstraint = nf.filteredConstraint;
              }
              // A conjunct that is not a negation counts only if it already carries the filtered
              // flag.
              if (!f.filteredConstraint)
                allFiltered = false;
            }
          
            // The flag is written to the conjunction, both sides and this constraint, false as
            // well as true, so a previous result is overwritten.
            conjunct.filteredConstraint = allFiltered;
            getRhs().filteredConstraint = allFiltered;
            getLhs().filteredConstraint = allFiltered;
            filteredConstraint = allFiltered;
          }
        }
      }
    }
  }

  /**
   * Set by filterConstraints; while true, protoConstraint and protoClause return null for this
   * node.
   */
  protected boolean filteredConstraint = false;

  /**
   * Replaces this constraint by constraints of the form true -> !(disjunct), appended to clauses,
   * one for each disjunct of the DNF of the constraint's negation. Example: a(x) -> b(x) is
   * negated to exists x: a(x), !b(x); when that is a single conjunction, one constraint true ->
   * !(a(x), !b(x)) is produced.
   */
  public void negatedConstraintRewrite (List<Clause> clauses) {
    ASTNode negatedConstraint = null;
    boolean moveClauseDecls = true;
    if(getRhs().isTrue())
    { //if the rhs of the constraint is true, then the negation of the constraint is true-> A /\ !B
      // With a true right side the negation is lhs and not lhs; the second occurrence is a fresh
      // copy because one node cannot have two parents in the tree.
      negatedConstraint = new Exists (new Conjunction (new List().add(getLhs()).
                                                 add(new Negation((Formula)getLhs().
                                                                  lbFullCopy(false)))));
    }
    else if(getLhs().isTrue())
    {
      // With a true left side no Exists is built, so the clause variables are not moved, and a
      // negated right side is unwrapped instead of being negated twice.
      moveClauseDecls = false;
      //if the rhs is a negation, take its formula; otherwise negate the rhs.
      if(getRhs() instanceof Negation)
        negatedConstraint = ((Negation) getRhs()).getFormula();
      else
        negatedConstraint = new Negation(getRhs());
    }
    else {
      negatedConstraint = new Exists (new Conjunction (new List().add(getLhs()).
               add(new Negation(getRhs()))));
    }
  
    // In both Exists branches the clause's variable declarations are moved into the new Exists
    // scope; the cast holds because moveClauseDecls is true only when an Exists was built.
    if(moveClauseDecls) {
      Map<String,VarDecl> varDeclMap = VarDecl.modifyVarDeclsForNewScope(getVarDecls(), (Exists)negatedConstraint);
      ((Exists)negatedConstraint).setVarDecls(varDeclMap);
    }

    //the only reason for the following complex duance is to keep the varDecls of constraint around
    Constraint temp = new Constraint(new Conjunction(),(Formula) negatedConstraint);
    // temp continues this constraint's fresh-name counter, and each output constraint later
    // continues from temp's counter, so names generated during the rewrite keep counting from the
    // original.
    temp._freshNameCounter = _freshNameCounter;
    temp.setLevel(getLevel());
    temp.setVarDecls(Collections.EMPTY_MAP);
    // temp takes this node's place in the tree only for collectVarUses and the DNF conversion; the
    // second swap puts this node back.
    swap(temp);
    temp.collectVarUses();  // do this inside the new constraint so varDecls
                            // not polluted with uses in other constraints
    ArrayList<Formula> constraints = ((Formula)negatedConstraint).toDNF();
    temp.swap(this);
  
    // Detaches the rewritten formula from temp, whose disjuncts are now wrapped in new
    // constraints.
    negatedConstraint.setParent(null);
    for(Formula cons : constraints)
    {
      // Each output constraint has an empty-conjunction premise, keeps this node's level and
      // source location, and rebuilds its variable declarations from its own uses after they are
      // cleared.
      Constraint c = new Constraint(new Conjunction(),new Negation(cons));
      c._freshNameCounter = temp._freshNameCounter;
      c.setLevel(getLevel());
      c.setLocation(this);
      clauses.add(c);  
      c.setVarDecls(Collections.EMPTY_MAP);
      c.collectVarUses();
    }
  }
    
  /**
   * Returns a deep copy with no structural change.
   */
  public Constraint rewriteToInsertion() {
    return fullCopy();
  }

/**
 * Applies the level to the whole new subtree, not just this node.
 */
public Constraint(Formula head, Formula body, int level) {
    this(head, body);
    setLevelRecursive(level);
  }
  public Constraint() {
    super();
  }
  /**
   * Two slots: 0 for the left side, 1 for the right.
   */
  public void init$Children() {
    children = new ASTNode[2];
  }
  public Constraint(Formula lhs, Formula rhs) {
    setChild(lhs, 0);
    setChild(rhs, 1);
  }
  protected int numChildren() {
    return 2;
  }
  public boolean mayHaveRewrite() {
    return false;
  }
  public void setLhs(Formula node) {
    setChild(node, 0);
  }
  public Formula getLhs() {
    return (Formula)getChild(0);
  }
  /**
   * Returns the raw child without the transformation step getChild may run; the Define_ methods
   * compare callers against these to tell which side asks.
   */
  public Formula getLhsNoTransform() {
    return (Formula)getChildNoTransform(0);
  }
  public void setRhs(Formula node) {
    setChild(node, 1);
  }
  public Formula getRhs() {
    return (Formula)getChild(1);
  }
  public Formula getRhsNoTransform() {
    return (Formula)getChildNoTransform(1);
  }

  /**
   * Guard so the contributor pass for this collection runs once per node until a cache flush
   * resets it; the same pattern follows for the left- and right-side reference collections.
   */
  private boolean collect_contributors_Constraint_typeConstrainedPredicates = false;
  protected void collect_contributors_Constraint_typeConstrainedPredicates() {
    if(collect_contributors_Constraint_typeConstrainedPredicates) return;
    super.collect_contributors_Constraint_typeConstrainedPredicates();
    collect_contributors_Constraint_typeConstrainedPredicates = true;
  }

  private boolean collect_contributors_Constraint_getPredicateReferencesInLhs = false;
  protected void collect_contributors_Constraint_getPredicateReferencesInLhs() {
    if(collect_contributors_Constraint_getPredicateReferencesInLhs) return;
    super.collect_contributors_Constraint_getPredicateReferencesInLhs();
    collect_contributors_Constraint_getPredicateReferencesInLhs = true;
  }

  private boolean collect_contributors_Constraint_getPredicateReferencesInRhs = false;
  protected void collect_contributors_Constraint_getPredicateReferencesInRhs() {
    if(collect_contributors_Constraint_getPredicateReferencesInRhs) return;
    super.collect_contributors_Constraint_getPredicateReferencesInRhs();
    collect_contributors_Constraint_getPredicateReferencesInRhs = true;
  }

  /**
   * Verbose output lists the clause variables in a comment, a true left side is omitted, and the
   * arrow gets one extra dash per level. Example: level 2 yields " ---> " before the right side.
   */
  public StringBuilder pp(StringBuilder sb, boolean verbose) {
    state();
    if (verbose && getVarDecls().size() > 0) {
      // Print implicitly universally quantified vars.
      sb.append("/*forall ");
      ppCollection(getVarDecls(), ",", sb, verbose);
      sb.append("*/ ");
    }
    if (!getLhs().isTrue())
      getLhs().pp(sb, verbose);
    sb.append(" ");
    for (int i=getLevel(); i > 0; i--)
      sb.append("-");
    sb.append("-> ");
    getRhs().pp(sb, verbose);
    return sb;
  }

  protected boolean isRealTypeDeclarationForStatelog_computed = false;
  protected boolean isRealTypeDeclarationForStatelog_value;

  /**
   * Memoized: the value is cached only if the node is final and state().boundariesCrossed did not
   * change during the computation; otherwise it is recomputed on the next call. The other cached
   * attributes below follow the same rule.
   */
  public boolean isRealTypeDeclarationForStatelog() {
    if(isRealTypeDeclarationForStatelog_computed)
      return isRealTypeDeclarationForStatelog_value;
    ASTNode$State state = state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    isRealTypeDeclarationForStatelog_value = isRealTypeDeclarationForStatelog_compute();
    if(isFinal && num == state().boundariesCrossed) isRealTypeDeclarationForStatelog_computed = true;
    return isRealTypeDeclarationForStatelog_value;
  }

  /**
   * True only for a type declaration with no implicit deltas on either side and whose right side
   * refers only to declared type predicates; references without a declaration do not block it.
   */
  private boolean isRealTypeDeclarationForStatelog_compute() {
    if(!typeDeclaration())
      return false;

    for (PredicateReference use : getPredicateReferencesInRhs()) {
      // implicit delta loaded from files in the rhs
      if (use.isImplicitDelta())
        return false;
      // in case you have other types in the body
      if (use.hasDecl() && !use.decl().isType())
        return false;
    }

    for (PredicateReference use : getPredicateReferencesInLhs()) {
      // implicit delta loaded from files in the lhs
      if(use.isImplicitDelta())
        return false;
    }

    return true;
  }

  protected boolean isEventConstraint_computed = false;
  protected boolean isEventConstraint_value;

  public boolean isEventConstraint() {
    if(isEventConstraint_computed)
      return isEventConstraint_value;
    ASTNode$State state = state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    isEventConstraint_value = isEventConstraint_compute();
    if(isFinal && num == state().boundariesCrossed) isEventConstraint_computed = true;
    return isEventConstraint_value;
  }

  /**
   * The order of the checks decides the result: nested levels and statelog type declarations are
   * never event constraints, and an explicit delta in the right side rules it out before pulses
   * are considered.
   */
  private boolean isEventConstraint_compute() {
    if(level() > 0)
      return false;
    if(isRealTypeDeclarationForStatelog())
      return false;
    boolean pulsebody = false;
    //if there are deltas in the body that are not delta loaded from extensional changes, it is not an event constraint
    for (PredicateReference use : getPredicateReferencesInRhs()) {
      if(use.hasDecl() && use.decl().isPulse())
        pulsebody=true;
      if (use.isDelta() && !use.isImplicitDelta())
        return false;
    }

    //if there is a pulse predicate in the body and we are in the init stage, it is an event constraint.
    if(isStageInitial() && pulsebody)
      return true;

    // if there is a pulse predicate in the head, then the constraint is event-driven
    for (PredicateReference use : getPredicateReferencesInLhs()) {
      if (use.isDelta() && !use.isImplicitDelta())
        return false;
      if(use.hasDecl() && use.decl().isPulse())
        return true;
    }
    return false;
  }

  protected boolean typeDeclaration_computed = false;
  protected boolean typeDeclaration_value;

  public boolean typeDeclaration() {
    if(typeDeclaration_computed)
      return typeDeclaration_value;
    ASTNode$State state = state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    typeDeclaration_value = typeDeclaration_compute();
    if(isFinal && num == state().boundariesCrossed) typeDeclaration_computed = true;
    return typeDeclaration_value;
  }

  /**
   * Needs a declaration-conjunction premise and a quantified type constraint conclusion; top and
   * refmode forms are accepted first, any other conjunction premise is rejected, and an invocation
   * with a lifted variable argument is rejected.
   */
  private boolean typeDeclaration_compute() {
    Formula lhs = getLhs();
    if (!lhs.isDeclarationConjunction() || !getRhs().isQuantifiedTypeConstraint())
      return false;
    if (topTypeDeclaration())
      return true;
    if (refModeDeclaration())
      return true;
    if (lhs instanceof Conjunction)
      return false;
    if (lhs instanceof Invocation) {
      Invocation inv = (Invocation)lhs;
      for (Expr e : inv.getInvocationArgs()) {
        if (e instanceof VarName) {
          VarName v = (VarName)e;
          if (v.isLiftedVar())
            return false;
        }
      }
    }
    //also weird conditions, needs cleanup
    if (getVarDecls().size() == 0)
      return true;
    // With variables present, every one must appear in the premise or have a declared type, and at
    // least one must have both. Example: person(x) with x typed and used once in the premise gives
    // boundCount 1, so true.
    int boundCount = 0;
    for (VarDecl decl: getVarDecls()) {
      if (decl.constraintPremiseInstances() == 0 && !decl.hasDeclaredType()) {
        return false;
      }
      if (decl.constraintPremiseInstances() > 0 && decl.hasDeclaredType())
        boundCount++;
    }
    if (boundCount == 0)
      return false;
    return true;
  }

  /**
   * Recognizes a head of exactly two atoms with a type-conjunction conclusion and exactly two
   * variables, each used twice: the entity variable with two premise occurrences, the refmode
   * variable with one. Example shape: person(p), person_name(p, n) -> string(n).
   */
  public boolean refModeDeclaration() {
    state();
    if (!(getLhs() instanceof Conjunction && getRhs().isTypeConjunction()))
      return false;
    Conjunction lhs = (Conjunction)getLhs();
    if (lhs.getNumFormula() != 2)
      return false;
    Collection<VarDecl> varDecls = getVarDecls();
    if (varDecls.size() != 2)
      return false;

    VarDecl refmodeVar = null;
    VarDecl entityVar = null;
    for (VarDecl decl : getVarDecls()) {

      if (decl.usesAsVar().size() != 2) {
        return false;
      }

      // If both variables occur twice in the premise, or both once, one of the two slots stays
      // null and the pattern fails.
      if (decl.constraintPremiseInstances() == 2) {
        entityVar = decl;
      }
      if (decl.constraintPremiseInstances() == 1) {
        refmodeVar = decl;
      }
    }
    if (entityVar == null || refmodeVar == null) {
      return false;
    }

    // Only the first use returned for the refmode variable is checked; its grandparent must be a
    // one-to-one atom whose argument 1 is that very use.
    final VarName primitive = refmodeVar.usesAsVar().iterator().next();
    if (! (primitive.getParent().getParent() instanceof AbstractAtom)) {
      return false;
    }
    final AbstractAtom refmode = (AbstractAtom) primitive.getParent().getParent();

    return refmode.isOneToOne() && refmode.getArg(1) == primitive;
  }

  /**
   * True for a single-atom head that is a type conjunction with a true conclusion.
   */
  public boolean topTypeDeclaration() {
    state();
    return getLhs() instanceof AbstractAtom && getLhs().isTypeConjunction() && getRhs().isTrue();
  }

  protected boolean isOnlyDeclaration_computed = false;
  protected boolean isOnlyDeclaration_value;

  public boolean isOnlyDeclaration() {
    if(isOnlyDeclaration_computed)
      return isOnlyDeclaration_value;
    ASTNode$State state = state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    isOnlyDeclaration_value = isOnlyDeclaration_compute();
    if(isFinal && num == state().boundariesCrossed) isOnlyDeclaration_computed = true;
    return isOnlyDeclaration_value;
  }

  /**
   * A type declaration is "pure" if it is either a regular type declaration
   * P(x_1, ..., x_n), x_1 : t_1, ..., x_n : t_n,
   * or a lifetime type declaration:
   * is[\_*]_n(x_1, ..., x_n), x_1 : t_1, ..., x_n : t_n,
   */
  private boolean isOnlyDeclaration_compute() {
    // Applies only in the final stage with database lifetime, to a declared, non-delta,
    // non-workspace, non-entity, non-polymorphic predicate with concrete arities whose keyArity is
    // at least arity minus 1. Example: arity 3 with keyArity 2 passes, keyArity 1 does not.
    if (!typeDeclaration())
      return false;
    Formula lhs = getLhs();

    // Variables are compared structurally through StructWrapper, so a repeated argument such as
    // f(x, x) is caught as a duplicate and returns false.
    Set<StructWrapper<VarName>> vars = StatsSet.wrap("Constraint.isOnlyDeclaration", new LinkedHashSet<StructWrapper<VarName>>());

    if (lhs instanceof Invocation) {
      Invocation inv = (Invocation) lhs;
      if (inv.isDelta())
        return false;
      if (!inv.hasDecl())
        return false;
      Predicate pred = inv.decl();
      if (pred instanceof WorkspacePredicate)
        return false;
      if (getProgram().getRunStage() == Stage.FINAL &&
          getProgram().getLifetime() == Lifetime.DATABASE) {
        if (pred.isEntity())
          return false;
        if (pred.isPolymorphic())
          return false;
        Arity arity = pred.arity();
        Arity keyArity = pred.keyArity();
        if (arity.isConcrete() && keyArity.isConcrete()) {
          if (keyArity.intValue() >= arity.intValue() - 1) {
            // The invocation must be saturated and every argument a distinct, non-lifted variable;
            // any other argument kind returns false.
            if (inv.getInvocationArgs().size() == arity.intValue()) {
              for (Expr e: inv.getInvocationArgs()) {
                if (e instanceof VarName) {
                  VarName v = (VarName)e;
                  if (v.isLiftedVar())
                    return false;
                  StructWrapper<VarName> var = StructWrapper.newInstance((VarName)e);
                  if (vars.contains(var))
                    return false;
                  else
                    vars.add(var);
                } else
                  return false;
              }
              // True only if the conclusion's check succeeds and the argument-variable set is
              // empty afterwards.
              boolean result = getRhs().allRealTypeAssertions(vars);
              return result && vars.isEmpty();
            }
          }
        }
      }
    }
    return false;
  }

  protected boolean isRealTypeDeclaration_computed = false;
  protected boolean isRealTypeDeclaration_value;

  public boolean isRealTypeDeclaration() {
    if(isRealTypeDeclaration_computed)
      return isRealTypeDeclaration_value;
    ASTNode$State state = state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    isRealTypeDeclaration_value = isRealTypeDeclaration_compute();
    if(isFinal && num == state().boundariesCrossed) isRealTypeDeclaration_computed = true;
    return isRealTypeDeclaration_value;
  }

  /**
   * A type declaration with no variables is always real; otherwise its conclusion must contain a
   * real type assertion.
   */
  private boolean isRealTypeDeclaration_compute() {
    if (!typeDeclaration())
      return false;
    if (getVarDecls().size() == 0)
      return true;
    return getRhs().hasRealTypeAssertion();
  }

  protected boolean typesInBody_computed = false;
  protected StaticConstraint<VarDecl> typesInBody_value;

  public StaticConstraint<VarDecl> typesInBody() {
    if(typesInBody_computed)
      return typesInBody_value;
    ASTNode$State state = state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    typesInBody_value = typesInBody_compute();
    if(isFinal && num == state().boundariesCrossed) typesInBody_computed = true;
    return typesInBody_value;
  }

  /**
   * The types come from the left side, the premise, not from the right side.
   */
  private StaticConstraint<VarDecl> typesInBody_compute() {
    return getLhs().varDeclTypes();
  }

  /**
   * The true -> !phi shape that negatedConstraintRewrite produces.
   */
  public boolean isNNFConstraint() {
    state();
    return getLhs().isTrue() && getRhs() instanceof Negation;
  }

  public boolean hasUpdate () {
    state();
    return getLhs().hasUpdate() || getRhs().hasUpdate();
  }

  public boolean hasUpsert () {
    state();
    return getLhs().hasUpsert() || getRhs().hasUpsert();
  }

  /**
   * Like pp without verbosity and without level dashes: the arrow is always " -> ".
   */
  public StringBuilder ppNoLevel(StringBuilder sb) {
    state();
    if (!getLhs().isTrue())
      getLhs().pp(sb, false);
    sb.append(" ");
    sb.append("-> ");
    getRhs().pp(sb, false);
    return sb;
  }

  /**
   * The Define_ methods answer inherited attributes for descendants of this node; the
   * getIndexOfChild result is unused, and ruleHead is false anywhere below a constraint.
   */
  public boolean Define_boolean_ruleHead(ASTNode caller, ASTNode child) {
    getIndexOfChild(caller);
    return false;
  }

  public boolean Define_boolean_syntacticRuleHead(ASTNode caller, ASTNode child) {
    getIndexOfChild(caller);
    return false;
  }

  /**
   * The premise side answers true, the conclusion false; a caller that is neither side defers to
   * this node's parent.
   */
  public boolean Define_boolean_constraintPremise(ASTNode caller, ASTNode child) {
    if(caller == getRhsNoTransform()) { {
        return false;
      }
    }
    else if(caller == getLhsNoTransform()) { {
        return true;
      }
    }
    return getParent().Define_boolean_constraintPremise(this, caller);
  }

  /**
   * The inverse of constraintPremise: true for the right side, false for the left.
   */
  public boolean Define_boolean_inConstraintConclusion(ASTNode caller, ASTNode child) {
    if(caller == getRhsNoTransform()) { {
        return true;
      }
    }
    else if(caller == getLhsNoTransform()) { {
        return false;
      }
    }
    return getParent().Define_boolean_inConstraintConclusion(this, caller);
  }

  /**
   * Everything below a constraint is in a constraint and never in a fact.
   */
  public boolean Define_boolean_inConstraint(ASTNode caller, ASTNode child) {
    getIndexOfChild(caller);
    return true;
  }

  public boolean Define_boolean_inFact(ASTNode caller, ASTNode child) {
    getIndexOfChild(caller);
    return false;
  }

  public Option<Hierarchical> Define_Option_Hierarchical__enclosingHierarchical(ASTNode caller, ASTNode child) {
    getIndexOfChild(caller);
    return Option.<Hierarchical>none();
  }

  /**
   * Both sides see this node as their enclosing clause and parent constraint.
   */
  public Clause Define_Clause_enclosingClause(ASTNode caller, ASTNode child) {
    if(caller == getRhsNoTransform()) { {
        return this;
      }
    }
    else if(caller == getLhsNoTransform()) { {
        return this;
      }
    }
    return super.Define_Clause_enclosingClause(caller, child);
  }

  public Constraint Define_Constraint_enclosingConstraint(ASTNode caller, ASTNode child) {
    getIndexOfChild(caller);
    return this;
  }

  public Constraint Define_Constraint_parentConstraint(ASTNode caller, ASTNode child) {
    if(caller == getRhsNoTransform()) { {
        return this;
      }
    }
    else if(caller == getLhsNoTransform()) { {
        return this;
      }
    }
    return super.Define_Constraint_parentConstraint(caller, child);
  }

  /**
   * Only the right side opens a new variable scope; the left side gets the superclass answer.
   */
  public boolean Define_boolean_isScopePoint(ASTNode caller, ASTNode child) {
    if(caller == getRhsNoTransform()) { {
        return true;
      }
    }
    return super.Define_boolean_isScopePoint(caller, child);
  }

  /**
   * Rewriting a where-form to a conjunction is allowed only on the left side.
   */
  public boolean Define_boolean_rewriteWhereToConjunction(ASTNode caller, ASTNode child) {
    if(caller == getRhsNoTransform()) { {
        return false;
      }
    }
    else if(caller == getLhsNoTransform()) { {
        return true;
      }
    }
    return getParent().Define_boolean_rewriteWhereToConjunction(this, caller);
  }

  public boolean Define_boolean_inConstraintBody(ASTNode caller, ASTNode child) {
    if(caller == getLhsNoTransform()) { {
        return false;
      }
    }
    else if(caller == getRhsNoTransform()) { {
        return true;
      }
    }
    return getParent().Define_boolean_inConstraintBody(this, caller);
  }

  /**
   * Nodes in the left side see this constraint's own typeDeclaration result, and refmode also
   * requires refModeDeclaration.
   */
  public boolean Define_boolean_typeDeclaration(ASTNode caller, ASTNode child) {
    if(caller == getLhsNoTransform()){
      return typeDeclaration();
    }
    return super.Define_boolean_typeDeclaration(caller, child);
  }

  public boolean Define_boolean_refmode(ASTNode caller, ASTNode child) {
    if (caller == getLhsNoTransform()) {
      return typeDeclaration() && refModeDeclaration();
    }
    return super.Define_boolean_refmode(caller, child);
  }

  /**
   * Assumes the left side is a conjunction whose first atom is the entity unless it has two
   * arguments, in which case the second atom is taken. Example: person(p), person_name(p, n) gives
   * person; the reverse order picks person_name(p, n) first, sees two arguments, and returns
   * person. Undeclared atoms give null.
   */
  public Predicate Define_Predicate_entity(ASTNode caller, ASTNode child) {
    if (caller == getLhsNoTransform()) {
      Conjunction lhs = (Conjunction) getLhs();
      AbstractAtom entity = (AbstractAtom)(lhs.getFormula(0));
      if (entity.getNumArg() == 2) {
        entity = (AbstractAtom)(lhs.getFormula(1));
      }
      return entity.hasDecl() ? entity.decl() : null;
    }
    return super.Define_Predicate_entity(caller, child);
  }

  /**
   * The left side is always a type-constraint head; the right side is one only in the true -> !phi
   * form with an empty conjunction premise.
   */
  public boolean Define_boolean_typeConstraintHead(ASTNode caller, ASTNode child) {
    if(caller == getLhsNoTransform()) { {
        return true;
      }
    }
    else if(caller == getRhsNoTransform()) { {
        if (getLhs() instanceof Conjunction && ((Conjunction)getLhs()).getNumFormula()==0 && getRhs() instanceof Negation){
          return true;
        }
        return false;
      }
    }
    return getParent().Define_boolean_typeConstraintHead(this, caller);
  }

  /**
   * For the right side, the clause-level types are combined with the types derived from the right
   * formula itself.
   */
  public StaticConstraint<VarDecl> Define_StaticConstraint_VarDecl__varDeclTypes(ASTNode caller, ASTNode child) {
    if(caller == getRhsNoTransform()) { {
        return this.varDeclTypes().and(
            this.constraintBuilderForVarDeclTypes().forFormula(getRhs(), false));
      }
    }
    return super.Define_StaticConstraint_VarDecl__varDeclTypes(caller, child);
  }

  /**
   * The conclusion is never a positive context.
   */
  public boolean Define_boolean_isPositive(ASTNode caller, ASTNode child) {
    if(caller == getRhsNoTransform()) { {
        return false;
      }
    }
    return super.Define_boolean_isPositive(caller, child);
  }

  public ASTNode rewriteTo() {
    return super.rewriteTo();
  }


  protected boolean Constraint_typeConstrainedPredicates_computed = false;


  protected Set<Predicate> Constraint_typeConstrainedPredicates_value;


  /**
   * Collection attribute: contributors add into the value field, and an empty set is created when
   * none contributed.
   */
  public Set<Predicate> typeConstrainedPredicates() {
    if(Constraint_typeConstrainedPredicates_computed)
      return Constraint_typeConstrainedPredicates_value;
    ASTNode$State state = state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    Constraint_typeConstrainedPredicates_value =typeConstrainedPredicates_compute();
    if(isFinal && num == state().boundariesCrossed) Constraint_typeConstrainedPredicates_computed = true;
  return Constraint_typeConstrainedPredicates_value;
  }


  /**
   * The upward walk starts at this node, which is already a Constraint, so root is always this
   * node.
   */
  private Set<Predicate> typeConstrainedPredicates_compute() {
    ASTNode node = this;
    while(node != null && !(node instanceof Constraint)) {
      node = node.getParent();
    }
    Constraint root = (Constraint) node;
    root.collect_contributors_Constraint_typeConstrainedPredicates();
    if(Constraint_typeConstrainedPredicates_value == null)
      Constraint_typeConstrainedPredicates_value = StatsSet.wrap("Constraint.typeConstrainedPredicates",new LinkedHashSet<Predicate>());

    return Constraint_typeConstrainedPredicates_value;
  }

  protected boolean Constraint_getPredicateReferencesInLhs_computed = false;


  protected Set<PredicateReference> Constraint_getPredicateReferencesInLhs_value;


  public Set<PredicateReference> getPredicateReferencesInLhs() {
    if(Constraint_getPredicateReferencesInLhs_computed)
      return Constraint_getPredicateReferencesInLhs_value;
    ASTNode$State state = state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    Constraint_getPredicateReferencesInLhs_value =getPredicateReferencesInLhs_compute();
    if(isFinal && num == state().boundariesCrossed) Constraint_getPredicateReferencesInLhs_computed = true;
  return Constraint_getPredicateReferencesInLhs_value;
  }


  /**
   * Same collection scheme, for references found in the left side.
   */
  private Set<PredicateReference> getPredicateReferencesInLhs_compute() {
    ASTNode node = this;
    while(node != null && !(node instanceof Constraint)) {
      node = node.getParent();
    }
    Constraint root = (Constraint) node;
    root.collect_contributors_Constraint_getPredicateReferencesInLhs();
    if(Constraint_getPredicateReferencesInLhs_value == null)
      Constraint_getPredicateReferencesInLhs_value = StatsSet.wrap("Constraint.getPredicateReferencesInLhs",new LinkedHashSet<PredicateReference>());

    return Constraint_getPredicateReferencesInLhs_value;
  }

  protected boolean Constraint_getPredicateReferencesInRhs_computed = false;


  protected Set<PredicateReference> Constraint_getPredicateReferencesInRhs_value;


  public Set<PredicateReference> getPredicateReferencesInRhs() {
    if(Constraint_getPredicateReferencesInRhs_computed)
      return Constraint_getPredicateReferencesInRhs_value;
    ASTNode$State state = state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    Constraint_getPredicateReferencesInRhs_value =getPredicateReferencesInRhs_compute();
    if(isFinal && num == state().boundariesCrossed) Constraint_getPredicateReferencesInRhs_computed = true;
  return Constraint_getPredicateReferencesInRhs_value;
  }


  /**
   * Same collection scheme, for references found in the right side.
   */
  private Set<PredicateReference> getPredicateReferencesInRhs_compute() {
    ASTNode node = this;
    while(node != null && !(node instanceof Constraint)) {
      node = node.getParent();
    }
    Constraint root = (Constraint) node;
    root.collect_contributors_Constraint_getPredicateReferencesInRhs();
    if(Constraint_getPredicateReferencesInRhs_value == null)
      Constraint_getPredicateReferencesInRhs_value = StatsSet.wrap("Constraints.getPredicateReferencesInRhs",new LinkedHashSet<PredicateReference>());

    return Constraint_getPredicateReferencesInRhs_value;
  }

   /**
    * A constraint with an update or upsert on either side adds 13 to the program's needsPhase
    * collection, creating that collection first if it is null, before the superclass contributes.
    */
   protected void collect_contributors_CollectionGroup_PHASE_COLLECTION() {
    if (hasUpdate() || hasUpsert()) {
      datalog.ast.Program ref = getProgram();
      if (ref != null) {
        if (ref.Program_needsPhase_value == null) {
          ref.Program_needsPhase_value = new datalog.ast.NeedsPhase();
        }
        ref.Program_needsPhase_value.add(13);
      }
    }
    super.collect_contributors_CollectionGroup_PHASE_COLLECTION();
  }

}
