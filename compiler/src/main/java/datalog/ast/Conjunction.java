/*
 * Represents a conjunction of formulas in the Datalog syntax tree. The conjuncts are held in a
 * single List child at index 0. Most queries fold over the conjuncts and answer true if any
 * conjunct does, or only if every conjunct does. The rewrite methods build fresh Conjunction or
 * Disjunction nodes from each conjunct's result. rewriteTo simplifies the tree: it unwraps
 * one-element conjunctions, splices a conjunction into an enclosing conjunction's list, and drops
 * empty child conjunctions, raising state().duringSimplify around each step. elimRedundantAtoms
 * and reorderAtoms work on the atoms among the conjuncts, and the proto methods serialise the
 * flattened conjuncts into ProtoBuf messages.
 */
package datalog.ast;

import com.dalbelix.common.Tuple2;
import com.dalbelix.common.Tuples;
import com.dalbelix.compiler.CompilerOptions;
import com.dalbelix.compiler.ErrorMessages;
import com.dalbelix.compiler.ProtoBuf;
import com.dalbelix.compiler.VarDecl;
import com.dalbelix.compiler.VariableUsage;
import com.dalbelix.compiler.predicates.Predicate;
import com.dalbelix.compiler.util.FilteredConstraintException;
import com.dalbelix.datastructure.BoundSet;
import com.dalbelix.datastructure.Edge;
import com.dalbelix.datastructure.GraphUtils;
import com.dalbelix.datastructure.InsertionDependencyGraph;
import com.dalbelix.datastructure.InsertionNode;
import com.dalbelix.datastructure.Option;
import com.dalbelix.datastructure.StatsSet;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Iterator;
import java.util.LinkedHashSet;

import scala.collection.GenSet;
import scala.collection.GenSet$;
import scala.collection.JavaConversions;
import scala.collection.Set;
import scala.collection.Set$;

/**
 * The only child slot (numChildren returns 1) holds the formula list; init$Children installs an
 * empty List there, and the List-taking constructor installs the given one.
 */
public class Conjunction extends CompositeFormula implements Cloneable {

  public void flushCache() {
    super.flushCache();
  }

  public void flushCollectionCache() {
    super.flushCollectionCache();
  }

  @SuppressWarnings({"unchecked", "cast"})
  public Conjunction clone() throws CloneNotSupportedException {
    // The shallow copy starts with in$Circle false and is$Final 0 instead of the source's values;
    // at this point it still shares the source's parent and children array.
    Conjunction node = (Conjunction) super.clone();
    node.in$Circle(false);
    node.is$Final(0);
    return node;
  }

  @SuppressWarnings({"unchecked", "cast"})
  public Conjunction copy() {
    try {
      Conjunction node = (Conjunction) clone();
      // The copy is detached, and its children array is cloned so later setChild calls on the copy
      // leave the source's array untouched; the child nodes themselves are still shared until
      // fullCopy replaces them.
      node.parent = null;
      if (children != null) {
        node.children = (ASTNode[]) children.clone();
      }
      return node;
    } catch (CloneNotSupportedException e) {
    }
    // Reached only when clone throws, because the catch block swallows the exception and falls
    // through.
    throw new Error("Error: clone not supported for " + getClass().getName());
  }

  @SuppressWarnings({"unchecked", "cast"})
  /**
   * Create a deep copy of the AST subtree at this node.
   * The copy is dangling, i.e. has no parent.
   * @return dangling copy of the subtree at this node
   */
  public Conjunction fullCopy() {
    Conjunction tree = copy();
    // Each non-null child is replaced by its own recursive fullCopy; null slots stay null in the
    // copy.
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

  /**
   * True as soon as any conjunct needs DNF; an empty conjunction gives false.
   */
  public boolean needsDNF() {
    for (Formula f : getFormulas())
      if (f.needsDNF())
        return true;

    return false;
  }

  public boolean canDNF(boolean quantified) {
    // A quantified, non-positive conjunction of two or more formulas is rejected outright;
    // otherwise every conjunct must itself allow DNF under the same quantified flag.
    if (getNumFormula() > 1 && quantified && !isPositive())
      return false;

    for (Formula f : getFormulas())
      if (!f.canDNF(quantified))
        return false;

    return true;
  }

  public boolean hasPrimitiveTypes() {
    for (Formula f : getFormulas())
      if (f.hasPrimitiveTypes())
        return true;

    return false;
  }

  boolean canEquiv(Object that) {
    return that instanceof Conjunction;
  }

  public boolean equiv(Object that) {
    // Only another Conjunction can match; the structural comparison is then left to the
    // superclass.
    if (that instanceof Conjunction)
      return super.equiv(that);
    else
      return false;
  }

  public void reorderAtoms() {
    // All top-type insertion atoms are added as entities in a first pass, so every entity is in
    // the graph before the second pass adds constructor and refmode insertions.
    InsertionDependencyGraph graph = new InsertionDependencyGraph();

    for (Formula f : conjunctiveChildren()) {
      if (f instanceof SimpleAtom) {
        SimpleAtom sa = (SimpleAtom) f;
        if (sa.isTopTypeInsertion()) {
          graph.addEntity(sa);
        }
      }
    }

    for (Formula f : conjunctiveChildren()) {
      if (f instanceof SimpleAtom) {
        SimpleAtom sa = (SimpleAtom) f;
        if (sa.isConstructorInsertion()) {
          graph.addConstructor(sa);
        } else if (sa.isRefmodeInsertion()) {
          graph.addRefmode(sa);
        }
      }
    }

    try {
      graph.sort();
    } catch (GraphUtils.SortException e) {
      InsertionNode fromNode = (InsertionNode) e.getFrom();
      InsertionNode toNode = (InsertionNode) e.getTo();

      StringBuilder sb = new StringBuilder();
      sb.append("Insertion ");
      sb.append(fromNode.getSimpleAtom().pp());
      sb.append(" must come before ");
      sb.append(toNode.getSimpleAtom().pp());
      sb.append(" but,\n");
      for (Edge<InsertionNode> edge:
             graph.shortestPath(toNode, fromNode).edges()) {
        sb.append("  " + edge.comeFrom().getSimpleAtom().pp());
        sb.append(" must come before ");
        sb.append(edge.pointsTo().getSimpleAtom().pp() + "\n");
      }

      problem(ErrorMessages.UNABLE_TO_ORDER_HEAD, sb.toString());
    }


  }
  
  @SuppressWarnings({"unchecked", "cast"})
  public Where removeFirstWhere() {
    // This node has exactly one child, the formula list, so the loop asks that list for its first
    // Where and stops at the first non-null answer.
    int whereIndex = -1;
    Where found = null;
    for (int i = 0; i < getNumChildNoTransform(); ++i) {
      Where where = getChildNoTransform(i).removeFirstWhere();
      if (where != null) {
        whereIndex = i;
        found = where;
        break;
      }
    }

    if (whereIndex > -1) {
      // The child slot is removed only when the child itself is the Where found; otherwise the
      // Where came from deeper inside and this node's children are left as they are.
      if (getChildNoTransform(whereIndex) == found)
        removeChild(whereIndex);

      return found;
    } else {
      return null;
    }
  }

  public Set<Expr> findCandidates() {
    // Builds the union of every conjunct's candidate set with the Scala GenSet ++ operation; an
    // empty conjunction yields the empty set.
    Set<Expr> cands = Set$.MODULE$.empty();
    for(Formula f : getFormulas()) {
      cands = (Set) ((GenSet) cands).$plus$plus(f.findCandidates(), GenSet$.MODULE$.canBuildFrom());
    }
    return cands;
  }

  public boolean elimRedundantAtoms(boolean trivial) {
    @SuppressWarnings({"unchecked", "cast"})
    Object token = CompilerOptions.getProfiler().enter("Conjunction.elimRedundantAtoms");

    // eqs gathers equations produced when similar atoms are merged, atms keeps each surviving atom
    // with its original index, and bs marks the indices of formulas to drop.
    Set<Eq> eqs = Set$.MODULE$.empty();
    List<Formula> frms = getFormulas();
    List<Formula> nfrms = new List<Formula>();
    java.util.Set<Tuple2<AbstractAtom, Integer>> atms = StatsSet.wrap("Conjunction.elimRedundantAtoms", new LinkedHashSet<Tuple2<AbstractAtom, Integer>>());
    BitSet bs = new BitSet(frms.getNumChildNoTransform());
    boolean changed = false;

    for (int i = 0; i < frms.getNumChildNoTransform(); i++) {
      Formula f = frms.getChild(i);

      if (f instanceof AbstractAtom) {
        AbstractAtom atm1 = (AbstractAtom) f;

        // Could probably use an indexed data structure?
        Iterator<Tuple2<AbstractAtom, Integer>> it = atms.iterator();
        while (it.hasNext()) {
          Tuple2<AbstractAtom, Integer> tmp = it.next();
          AbstractAtom atm2 = tmp.get1();
          int j = tmp.get2();

          // A later atom similar to an earlier one is dropped only if equating their values needs
          // no equations, or if this is a rule body, where those equations are kept in eqs
          // instead.
          if (atm1.similarAtom(atm2, trivial)) {
            Set<Eq> equations = atm2.equateValues(atm1);

            if (equations.size() == 0 || ruleBody()) {
              eqs = (Set) ((GenSet) eqs).$plus$plus(equations, GenSet$.MODULE$.canBuildFrom());
              bs.set(i);
              break;
            }
          }

          // Trivial mode drops only similar atoms and never runs the implication checks below.
          if (trivial)
            continue;

          // When atm2 has exactly one key and one argument and atm1 implies it, the earlier atm2
          // is dropped. For example, with atms holding (p(x), 0) and q(x,y) at index 2 implying
          // p(x), index 0 is marked and removed from atms. The else-branch is the mirror case and
          // drops atm1 itself.
          if (atm1.getKeys() >= 1 && atm1.getArgs().getNumChildNoTransform() >= 1 &&
              atm2.getKeys() == 1 && atm2.getArgs().getNumChildNoTransform() == 1) {
            if (atm1.impliesAtom(atm2)) {
              it.remove();
              bs.set(j);
              break;
            }
          } else if (atm2.getKeys() >= 1 && atm2.getArgs().getNumChildNoTransform() >= 1 &&
              atm1.getKeys() == 1 && atm1.getArgs().getNumChildNoTransform() == 1) {
            if (atm2.impliesAtom(atm1)) {
              bs.set(i);
              break;
            }
          }
        }

        // Only atoms that were not dropped become candidates for comparison with later conjuncts.
        if (!bs.get(i)) {
          atms.add(Tuples.create(atm1, i));
        }
      } else {
        // Non-atom conjuncts are simplified recursively in place and never dropped here.
        changed |= f.elimRedundantAtoms(trivial);
      }
    }

    changed |= !bs.isEmpty();
    // The new, still empty list is installed first; the kept formulas are then copied out of the
    // old list frms with lbFullCopy(false) rather than moved.
    setFormulaList(nfrms);

    for (int i = 0; i < frms.getNumChildNoTransform(); i++) {
      if (!bs.get(i)) {
        Formula copied = (Formula) (frms.getChildNoTransform(i)).lbFullCopy(false);
        nfrms.addChild(copied);
      }
    }

    if (!trivial) {
      // Each equation is appended at the end: it is first placed in the new slot and then replaced
      // there by its desugared form. In trivial mode no equations are appended.
      for (Eq e: JavaConversions.asJavaCollection(eqs)) {
        int i = nfrms.getNumChildNoTransform();
        nfrms.setChild(e, i);
        nfrms.setChild(e.desugar(), i);
      }
    }

    CompilerOptions.getProfiler().exit(token);

    return changed;
  }

  /**
   * Flattens nested conjunctions by asking each conjunct for its own conjunctive children, reading
   * the list through the NoTransform accessors.
   */
  public java.util.List<Formula> conjunctiveChildren() {
    java.util.List<Formula> children = new java.util.ArrayList<Formula>();

    List<Formula> frms = getFormulaListNoTransform();
    
    for (int i = 0; i < frms.getNumChildNoTransform(); ++i) {
      children.addAll(frms.getChildNoTransform(i).conjunctiveChildren());
    }

    return children;
  }
  
  public void collectAbstractAtoms(ArrayList<AbstractAtom> list) {
    for (Formula f : getFormulas())
      f.collectAbstractAtoms(list);
  }

  /**
   * Each conjunct adds its part to the same head builder in list order.
   */
  public void protoClauseHeadHelper(ProtoBuf.ClauseHead.Builder head) {
    for (Formula f : getFormulaList())
      f.protoClauseHeadHelper(head);
  }

  public ProtoBuf.Formula protoFormula(ProtoScope scope) {
    // setFilteredBy sets filteredConstraint only when every conjunct ended up filtered; such a
    // conjunction cannot be serialised.
    if (filteredConstraint)
      throw new FilteredConstraintException();
    
    return ProtoBuf.Formula.newBuilder()
      .setKind(ProtoBuf.Formula.Kind.CONJUNCTION)
      .setConjunction(protoConjunction(scope))
      .build();
  }

  public ProtoBuf.Conjunction protoConjunction(ProtoScope scope) {
    final ProtoBuf.Conjunction.Builder conj = ProtoBuf.Conjunction.newBuilder();

    // The context serialises each formula it receives. Nested conjunctions hand their own
    // conjuncts to it through protoConjuncts, so the resulting message is flat.
    FormulaContext ctx = new FormulaContext() {
        public void add(Formula f) {
          conj.addFormula(f.protoFormula(scope));
        }
      };

    for (Formula f : getFormulaList())
      f.protoConjuncts(scope, ctx);

    return conj.build();
  }

  /**
   * Adds this conjunction's conjuncts to the enclosing context instead of producing a nested
   * conjunction message.
   */
  public void protoConjuncts(ProtoScope scope, FormulaContext ctx) {
    for (Formula f : getFormulaList())
      f.protoConjuncts(scope, ctx);
  }

  public void wellFormedHeadCheck() {
    for (Formula f : getFormulas())
      f.wellFormedHeadCheck();
  }
  
  public boolean allRealTypeAssertions(java.util.Set<StructWrapper<VarName>> vars) {
    // True only if every conjunct is an AbstractAtom that really contributes to a type declaration
    // for vars; an empty conjunction gives true, and the empty if-branch simply continues the
    // loop.
    assert(vars != null);

    for (int i = 0; i < getNumFormula(); i++) {
      if  (getFormula(i) instanceof AbstractAtom 
            && getFormula(i).reallyContributesToTypeDeclaration(vars)) {
      } else {
        return false;
      }
    }

    return true;
  }
  
  public void setFilteredBy(Formula f) {
    // Passes f to every conjunct first, then marks this conjunction filtered only if all conjuncts
    // were; an empty conjunction becomes filtered.
    boolean allFiltered = true;
    for (Formula c : getFormulas()) {
      c.setFilteredBy(f);
      if (!c.filteredConstraint) {
        allFiltered = false;
      }
    }
    filteredConstraint = allFiltered;
  }
  
  public boolean impliesAtom(AbstractAtom a) {
    // Implies a if any single conjunct implies it.
    for (Formula c : getFormulas()) {
      if (c.impliesAtom(a))
        return true;
    }
    return false;
  }

  // Returns the predicate with the largest number of supertypes from the body.
  public Predicate getExistingType(VarDecl v) {
    Predicate maxp = null;
    int maxct = 0;
    List<Formula> currentFormulas = getFormulaList();
    int fsize = currentFormulas.getNumChild();
    for (int i = 0; i < fsize; i++) {
      Formula f = currentFormulas.getChild(i);
      Predicate p = f.getExistingType(v);
      if (p != null) {
        int ct = p.superTypes().size();
        // The strict > keeps the earliest of tied predicates, and a predicate with zero supertypes
        // is never chosen. For example, supertype counts 2, 3, 3 select the second conjunct's
        // predicate.
        if (ct > maxct) {
          maxct = ct;
          maxp = p;
        }
      }
    }

    return maxp;
  }
  
  public Option<java.util.Set<Predicate>> superTypesIfSubtypeDeclarationRhs(VarDecl constraintVar) {
    // The result is Some only if every conjunct is an AbstractAtom that returns Some, and it is
    // the ordered union of their sets; an empty conjunction gives Some of an empty set.
    java.util.Set<Predicate> result = StatsSet.wrap("superTypesIfSubtypeDeclarationRhs", new LinkedHashSet<Predicate>());

    for (Formula frm : getFormulaList()) {
      if (frm instanceof AbstractAtom) {
        Option<java.util.Set<Predicate>> forFormula =
          frm.superTypesIfSubtypeDeclarationRhs(constraintVar);
        if (forFormula.isNone()) {
          return Option.none();
        }
        result.addAll(forFormula.unwrap());
      } else {
        return Option.none();
      }
    }

    return Option.some(result);
  }

  public BoundSet findBoundVars(boolean polarity) {
    // When the requested polarity matches this node's positivity, the variables bound by any
    // conjunct count (union); otherwise only variables bound by every conjunct count
    // (intersection).
    return polarity == isPositive() ?
        unionBoundVars(getFormulas(), polarity) :
        intersectBoundVars(getFormulas(), polarity);
  }

  protected VariableUsage findSolitaryUsage(VarDecl var) {
    // A positive conjunction combines the conjuncts' usages of var as an and, a non-positive one
    // as an or.
    return isPositive() ?
        andSolitaryUsages(getFormulas(), var) :
        orSolitaryUsages(getFormulas(), var);
  }

  public static Formula createFromList(List<Formula> list) {
    // A one-element list yields its single formula unwrapped; any other size, including zero, is
    // wrapped in a new Conjunction.
    if (list.getNumChildNoTransform() == 1) {
      Formula f = list.getChildNoTransform(0);
      return f;
    } else {
      Conjunction c = new Conjunction(list);
      return c;
    }
  }

  public Formula conjunctWith(Formula f){
    // Mutates this conjunction and returns it, rather than building a new node.
    addFormula(f);
    return this;

  }
  public Formula rewriteToInsertion(){
      // Builds a new conjunction holding each conjunct's insertion rewrite, in the original order.
      Conjunction conj = new Conjunction();
      List<Formula> flist = this.getFormulasNoTransform();
      for(int i = 0; i < flist.getNumChildNoTransform(); i++){
        Formula f = flist.getChildNoTransform(i);
        conj.addFormulaNoTransform(f.rewriteToInsertion());
      }
      return conj;
  }

  public Formula rewriteBodyToInsertion(){
    // For n conjuncts, builds a disjunction of n conjunctions: the i-th holds conjunct i rewritten
    // first, followed by full copies of the others. For example, A, B, C gives (A', B, C) ; (B',
    // A, C) ; (C', A, B), and zero conjuncts give an empty disjunction.
    Disjunction result = new Disjunction();
    for(int i=0; i < getNumFormula(); i++){
      Conjunction conj = new Conjunction();
      Formula incrForm = getFormula(i).rewriteToInsertion();
      conj.addFormulaNoTransform(incrForm);
      for(int j=0; j < getNumFormula(); j++){
        if(i!=j){
          conj.addFormulaNoTransform((Formula) getFormula(j).fullCopy());
        }
      }
      result.addFormulaNoTransform(conj);
    }
    return result;
  }

  public Formula rewriteToDeletion(){
    Conjunction conj = new Conjunction();
    List<Formula> flist = this.getFormulasNoTransform();
    for(int i = 0; i < flist.getNumChildNoTransform(); i++){
      Formula f = flist.getChildNoTransform(i);
      conj.addFormulaNoTransform(f.rewriteToDeletion());
    }
    return conj;
  }

  public Formula rewriteBodyToDeletion(){
    // Same layout as rewriteBodyToInsertion, with each disjunct led by one conjunct's deletion
    // rewrite.
    Disjunction result = new Disjunction();
    for(int i=0; i < getNumFormula(); i++){
      Conjunction conj = new Conjunction();
      Formula incrForm = getFormula(i).rewriteToDeletion();
      conj.addFormulaNoTransform(incrForm);
      for(int j=0; j < getNumFormula(); j++){
        if(i!=j){
          conj.addFormulaNoTransform((Formula) getFormula(j).fullCopy());
        }
      }
      result.addFormulaNoTransform(conj);
    }
    return result;
  }
  

  public Formula rewriteToDeltaNonDelta(){
    // Builds a new conjunction of each conjunct's delta/non-delta rewrite, in the original order.
    Conjunction conj = new Conjunction();
    List<Formula> flist = this.getFormulasNoTransform();
    for(int i = 0; i < flist.getNumChildNoTransform(); i++){
      Formula f = flist.getChildNoTransform(i);
      conj.addFormulaNoTransform(f.rewriteToDeltaNonDelta());
    }
    return conj;

  }

  /**
   * @return the disjuncts of a disjunctive normal form of this conjunction
   *
   * @param negationCount -- number of negations this conjunction is under;
   *                          only its parity matters
   */
  public ArrayList<Formula> toDNF(int negationCount) {
    state();
    assert negationCount >= 0;

    ArrayList<Formula> result = new ArrayList<Formula>();
    // An empty conjunction is true, and under an odd number of negations it turns into false; for
    // example, negationCount 1 yields a single false disjunct.
    if (getNumFormula() == 0) {
      if (negationCount % 2 == 0)
        result.add(Formula.getTrue());
      else
        result.add(Formula.getFalse());

      return result;
    }

    // andDNF folds each conjunct's DNF into result, with a flag telling it whether the negation
    // parity is odd.
    for (Formula f : getFormulas())
      andDNF(result, negationCount % 2 != 0, f.toDNF(negationCount));

    return result;
  }

  /** @return whether any conjunct binds the existential variable <code>var</code> in the head
   * @param var -- variable  in existential declaration
   */
  public boolean bindsHeadExistential(VarDecl var) {
    state();
    for (Formula f : getFormulas()) {
      if (f.bindsHeadExistential(var))
        return true;
    }

    return false;
  }

  /** @return <code>sb</code> with the pretty printed version of this conjunction
   *          appended, taking into account the <code>verbose</code> flag
   */
  public StringBuilder pp(StringBuilder sb, boolean verbose) {
    state();
    // Parentheses are added only under a Negation with more than one conjunct, so a lone negated
    // conjunct prints without them.
    if (getParent() instanceof Negation && getNumFormula() > 1) {
      sb.append("(");
      getFormulaList().pp(", ", sb, verbose);
      sb.append(")");
    } else
      getFormulaList().pp(", ", sb, verbose);

    return sb;
  }

  /**
   * @return copy of this conjunction minus where conditions in <code>conditions</code>
   * @attribute removeWhereConditions(List<Formula>)
   */
  public Formula removeWhereConditions(List<Formula> conditions) {
    state();
    // Builds a new conjunction from each conjunct's result rather than editing this one.
    List<Formula> conjuncts = new List<Formula>();
    for (Formula f : getFormulas())
      conjuncts.add(f.removeWhereConditions(conditions));

    return new Conjunction(conjuncts);
  }

  /**
   * @return <code>this</code> has a child with no formulas
   * @attribute emptyChild()
   */
  public boolean emptyChild() {
    state();
    // Unlike emptyConjunction, this checks whether any conjunct is itself an empty conjunction;
    // that case triggers rewriteRule2.
    for (int i = 0; i < getNumFormula(); i++)
      if (getFormula(i).emptyConjunction())
        return true;

    return false;
  }

  /**
   * @return whether this contains no formulas
   * @attribute emptyConjunction()
   */
  public boolean emptyConjunction() {
    state();
    return getNumFormula() == 0;
  }

  /**
   * @attribute hasDelta()
   */
  public boolean hasDelta() {
    state();
    boolean delta = false;
    for (Formula f : this.getFormulaListNoTransform())
      delta |= f.hasDelta();
    return delta;
  }

  /**
   * @attribute hasLiftedDelta()
   */
  public boolean hasLiftedDelta() {
    state();
    boolean delta = false;
    for (Formula f : this.getFormulaListNoTransform())
      delta |= f.hasLiftedDelta();
    return delta;
  }

  /**
   * @return whether this contains a binding to <code>var</code> with either
   * </code>X = foo</code> or <code>X = _</code>
   * @attribute containsConstructorBinding(VarDecl)
   */
  public boolean containsConstructorBinding(VarDecl var) {
    state();
    for (Formula f : getFormulas())
      if (f.containsConstructorBinding(var))
        return true;

    return false;
  }

  /**
   * @return whether <code>this</code> contains an equation binding to <code>var</code>
   *         using a refmode predicate
   * @attribute containsRefmodeBinding(Predicate,VarDecl)
   */
  public boolean containsRefmodeBinding(Predicate r, VarDecl var) {
    state();
    for (Formula f : getFormulas())
      if (f.containsRefmodeBinding(r, var))
        return true;

    return false;
  }

  /**
   * @return whether <code>this</code> contains only declarations
   *         such that the entire formula is a declaration conjunction.
   * @attribute isDeclarationConjunction()
   */
  public boolean isDeclarationConjunction() {
    state();
    for (int i = 0; i < getNumFormula(); i++) {
      if (!getFormula(i).isDeclarationConjunction())
        return false;
    }

    // An empty conjunction is not a declaration conjunction, whereas isSimpleTypeConstraint and
    // isTypeConjunction give true when empty.
    return getNumFormula() > 0;
  }

  /**
   * @return whether every formula of <code>this</code> is a simple type constraint
   * @attribute isSimpleTypeConstraint()
   */
  public boolean isSimpleTypeConstraint() {
    state();
    for (int i = 0; i < getNumFormula(); i++) {
      if (!getFormula(i).isSimpleTypeConstraint())
        return false;
    }

    return true;
  }

  /**
   * @return whether <code>this</code> contains only type
   *         assertions.
   * @attribute isTypeConjunction()
   */
  public boolean isTypeConjunction() {
    state();
    for (int i = 0; i < getNumFormula(); i++) {
      if (!getFormula(i).isTypeConjunction())
        return false;
    }

    return true;
  }

  /**
   * @return whether <code>this</code> contains a real type assertion
   * @attribute hasRealTypeAssertion()
   */
  public boolean hasRealTypeAssertion() {
    state();
    // One conjunct that is an AbstractAtom contributing to a type declaration is enough, unlike
    // allRealTypeAssertions, which needs every conjunct.
    for (int i = 0; i < getNumFormula(); i++) {
       if ((getFormula(i) instanceof AbstractAtom)
           && getFormula(i).contributesToTypeDeclaration()) {
     return true;
       }
    }
    return false;
  }

  /**
   * @return whether this contains no formulas
   * @attribute isTrue()
   */
  public boolean isTrue() {
    state();
    return getNumFormula() == 0;
  }

// boolean Formula.onlyInConjunction();
  /**
   * @return whether <code>this</code> is not nested inside any disjunction or negation.
   * @attribute eq Formula.onlyInConjunction() = false self
   */
  public boolean Define_boolean_onlyInConjunction(ASTNode caller, ASTNode child) {
    // Conjuncts inside the formula list get this node's own onlyInConjunction answer; queries from
    // any other child are passed to the superclass.
    if (caller == getFormulaListNoTransform()) {
      caller.getIndexOfChild(child);
      return onlyInConjunction();
    } else {
      return super.Define_boolean_onlyInConjunction(caller, child);
    }
  }

// ASTNode ASTNode.rewriteTo();
  public ASTNode rewriteTo() {
    // A conjunction with a single conjunct is replaced by that conjunct
    if (state().rewritePhase >= 1 && getNumFormula() == 1) {
      state().duringSimplify++;
      ASTNode result = rewriteRule0();
      state().duringSimplify--;
      return result;
    }
    // If our parent is a conjunction, then we take our conjuncts
    if (getParent().getParent() instanceof Conjunction
     && ((Conjunction)getParent().getParent()).getFormulaListNoTransform() == getParent()
     && state().rewritePhase >= 1 && getNumFormula() > 0) {
      state().duringSimplify++;
      List list = (List)getParent();
      int i = list.getIndexOfChild(this);
      List newList = rewriteConjunction_getFormula();
      // Conjuncts 1 onward are inserted right after this node's position, and conjunct 0 is
      // returned to take this node's place. For example, the parent list [A, this, B] with this =
      // (x, y, z) becomes [A, x, y, z, B].
      for (int j = 1; j < newList.getNumChildNoTransform(); j++) {
        list.insertChild(newList.getChildNoTransform(j), ++i);
      }
      state().duringSimplify--;
      return newList.getChildNoTransform(0);
    }
    // Remove all conjuncts which are trivially true
    if (emptyChild()) {
      state().duringSimplify++;
      ASTNode result = rewriteRule2();
      state().duringSimplify--;
      return result;
    } else {
      return super.rewriteTo();
    }
  }

// Formula Conjunction.rewriteRule0()
  private Formula rewriteRule0() {
    Formula f = getFormula(0);
    (f).setParent(null);
    return f;
  }

// List Conjunction.rewriteConjunction_getFormula()
  private List rewriteConjunction_getFormula() {
    return getFormulaList();
  }

// Conjunction Conjunction.rewriteRule2()
  private Conjunction rewriteRule2() {
    // Keeps only conjuncts that are not empty conjunctions, and copies this node's level onto the
    // new conjunction.
    List<Formula> children = new List<Formula>();
    for (int i = 0; i < getNumFormula(); i++) {
      if (!getFormula(i).emptyConjunction()) {
        children.add(getFormula(i));
      }
    }
    Conjunction conj = new Conjunction(children);
    conj.setLevel(getLevel());
    return conj;
  }
  public Conjunction() {
    super();
  }
  public void init$Children() {
    children = new ASTNode[1];
    setChild(new List(), 0);
  }
  public Conjunction(List<Formula> p0) {
    setChild(p0, 0);
  }
  protected int numChildren() {
    return 1;
  }
  public boolean mayHaveRewrite() {
    return true;
  }
  public void setFormulaList(List<Formula> list) {
    setChild(list, 0);
  }
  public int getNumFormula() {
    return getFormulaList().getNumChild();
  }
  public int getNumFormulaNoTransform() {
    return getFormulaListNoTransform().getNumChildNoTransform();
  }
  public Formula getFormula(int i) {
    return (Formula)getFormulaList().getChild(i);
  }
  public void addFormula(Formula node) {
    // A node that has no parent or no state reads its list through the NoTransform accessor; an
    // attached node uses the transforming getter.
    List<Formula> list = (parent == null || state == null) ? getFormulaListNoTransform() : getFormulaList();
    list.addChild(node);
  }
  public void addFormulaNoTransform(Formula node) {
    List<Formula> list = getFormulaListNoTransform();
    list.addChild(node);
  }
  public void setFormula(Formula node, int i) {
    List<Formula> list = getFormulaList();
    list.setChild(node, i);
  }
  public List<Formula> getFormulas() {
    return getFormulaList();
  }
  public List<Formula> getFormulasNoTransform() {
    return getFormulaListNoTransform();
  }
  public List<Formula> getFormulaList() {
    List<Formula> list = (List<Formula>)getChild(0);
    list.getNumChild();
    return list;
  }
  public List<Formula> getFormulaListNoTransform() {
    return (List<Formula>)getChildNoTransform(0);
  }
}
