package com.dalbelix.compiler.constraints;

import com.dalbelix.compiler.inference.InferenceResult;
import com.dalbelix.compiler.inference.InferenceResultMapper;
import com.dalbelix.compiler.inference.InferenceResults;
import com.dalbelix.compiler.inference.IrIntersection;
import com.dalbelix.compiler.inference.IrNumeric;
import com.dalbelix.compiler.inference.IrVariable;
import com.dalbelix.compiler.inference.SimpleInferenceResult;
import com.dalbelix.compiler.predicates.StringType;
import com.dalbelix.datastructure.StatsSet;

import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;

import scala.Option;
import scala.Tuple2;
import scala.collection.GenMap;
import scala.collection.GenSet;
import scala.collection.JavaConversions;
import scala.collection.Map;
import scala.collection.Set;
import scala.collection.Set$;
import scala.collection.immutable.TreeMap$;
import scala.math.Ordering$;

/**
 * Class which represents a conjunction of constraints over variables:
 *    <ul>
 *    <li>equalities between variables, kept as a map from each variable to a
 *        more canonical equivalent variable;
 *    <li>upper bounds on the types of (canonical) variables;
 *    <li>arithmetic constraints ({@link ArithConstraint});
 *    <li>comparable constraints between two variables
 *        ({@link ComparableConstraint}).
 *    </ul>
 * Every instance is canonicalized on construction: the constraints refer to
 * the most canonical variables, upper bounds of non-canonical variables are
 * moved to their canonical variables, and upper bounds implied by the
 * arithmetic and comparable constraints are added until nothing changes.
 *
 * @param <Decl> A class that represents a variable-declaration in a
 *               constraint.
 */
public class SimpleStaticConstraint<Decl extends AbstractVarDecl<Decl>> {

  /**
   * The fields are not final because canonicalize and mostCanon replace them. The maps and sets
   * are persistent values that several instances can share.
   */
  private Set<ArithConstraint<Decl>> arithConstraints; 
  private Set<ComparableConstraint<Decl>> comparableConstraints;

  /**
   * Map from variable to the most canonical equivalent variable; if the
   * variable does not occur in the map then no variable is equvalent to
   * it (and so it is canonical). This map is not transitively closed; i.e.
   * the following map: (a,b),(b,c) is valid. However, the return value of
   * mostCanon will be consistent with a map where we have (a,b),(b,c),(a,c)
   */
  private Map<Decl,Decl> canonicalVar;

  /**
   * Upper bounds of the types of variables.
   */
  private Map<Decl,InferenceResult> upperBounds;

  /**
   * Constructor which initializes all fields manually
   */
  private SimpleStaticConstraint(Map<Decl,InferenceResult> upperBounds,
                                 Map<Decl,Decl> canonicalVar,
                                 Set<ArithConstraint<Decl>> arithConstraints,
                                 Set<ComparableConstraint<Decl>>
                                  comparableConstraints) {

    assert upperBounds != null;
    assert canonicalVar != null;
    assert arithConstraints != null;
    assert comparableConstraints != null;
    this.upperBounds = upperBounds;
    this.canonicalVar = canonicalVar;
    this.arithConstraints = arithConstraints;
    this.comparableConstraints = comparableConstraints;

    // Every instance, including each one returned by a with* method, goes through canonicalize
    // before anyone can read it.
    canonicalize();
  }

  /**
   * Function which returns the top constraint (i.e. the constraint that asserts
   * nothing at all).
   */
  @SuppressWarnings("unchecked")
  static <Decl extends AbstractVarDecl<Decl>> SimpleStaticConstraint<Decl>
  top() {
    // Both maps are ordered by DeclComparator, so toString and every iteration over them follow
    // that order.
    Comparator<Decl> comp = DeclComparator.getInstance();

    return new SimpleStaticConstraint<Decl>(
      TreeMap$.MODULE$.empty(Ordering$.MODULE$.comparatorToOrdering(comp)),
      TreeMap$.MODULE$.empty(Ordering$.MODULE$.comparatorToOrdering(comp)), 
      Set$.MODULE$.empty(), Set$.MODULE$.empty());
  }

  @SuppressWarnings("unchecked")
  public String toString() {
    // The empty constraint prints as "T". Otherwise the parts print as equalities, bounds,
    // arithmetic constraints, then comparable constraints, separated by commas.
    if (canonicalVar.size() == 0 && upperBounds.size() == 0 &&
        arithConstraints.size() == 0 && comparableConstraints.size() == 0) {
      return "T"; // top
    }

    StringBuffer buf = new StringBuffer();
    buf.append("(");

    boolean first = true;
    for (Tuple2<Decl,Decl> entry : JavaConversions.asJavaCollection(canonicalVar)) {
      if (first) {
        first = false;
      } else {
        buf.append(", ");
      }
      buf.append(entry._1.getName() + "=" + entry._2.getName());
    }
    for (Tuple2<Decl,InferenceResult> entry : JavaConversions.asJavaCollection(upperBounds)) {
      Decl x = entry._1;
      InferenceResult type = entry._2;
      if (first) {
        first = false;
      } else {
        buf.append(", ");
      }
      buf.append(x.getName() + "<=" + type);
    }
    for (ArithConstraint<Decl> x : JavaConversions.asJavaCollection(arithConstraints)) {
      if (first) {
        first = false;
      } else {
        buf.append(", ");
      }
      buf.append(x);
    }
    for (ComparableConstraint<Decl> x : JavaConversions.asJavaCollection(comparableConstraints)) {
      if (first) {
        first = false;
      } else {
        buf.append(", ");
      }
      buf.append(x);
    }

    buf.append(")");
    return buf.toString();
  }

  /**
   * Function that canonicalizes {@code canonicalVar},
   * {@code arithConstraints}, and {@code comparableConstraints} with respect
   * to the most canonical variable, moves upper bounds to canonical
   * variables and adds the upper bounds implied by the arithmetic and
   * comparable constraints. This is invoked by the constructor as soon as
   * it has assigned values for all fields.
   */
  @SuppressWarnings("unchecked")
  private void canonicalize() {
    // canonicalize canonicalVar
    for (Decl decl : JavaConversions.asJavaCollection(canonicalVar.keySet())) {
      // Each call rewrites this key to map directly to its final representative. After
      // construction every value in canonicalVar is therefore canonical, which the bound-moving
      // step below and withExistentials rely on. The loop walks the key set taken before any
      // rewrite; the maps are replaced, never changed in place.
      mostCanon(decl);
    }

    // Canonicalize arithmetic constraints
    Set<ArithConstraint<Decl>> newArithConstraints = arithConstraints;
    for (ArithConstraint<Decl> cons :
            JavaConversions.asJavaCollection(arithConstraints)) {

      ArithConstraint<Decl> canon = canonicalize(cons);
      if (!canon.equals(cons)) {
        newArithConstraints=(Set<ArithConstraint<Decl>>)((GenSet<ArithConstraint<Decl>>)newArithConstraints).$minus(cons).$plus(canon);
      }
    }
    this.arithConstraints = newArithConstraints;

    // Canonicalize comparable constraints
    Set<ComparableConstraint<Decl>> newComparableConstraints =
      comparableConstraints;
    for (ComparableConstraint<Decl> comp : 
            JavaConversions.asJavaCollection(comparableConstraints)) {

      ComparableConstraint<Decl> canon = canonicalize(comp);
      if (!comp.equals(canon)) {
        newComparableConstraints = (Set<ComparableConstraint<Decl>>)
          ((GenSet<ComparableConstraint<Decl>>)newComparableConstraints).$minus(comp).$plus(canon);
      }
    }
    comparableConstraints =  newComparableConstraints;

    // now, for every variable that is not canonical, make sure that the
    // canonical version of the variable has the appropriate upper bound
    for (Tuple2<Decl,Decl> entry : JavaConversions.asJavaCollection(canonicalVar)) {
      // The bound of a non-canonical variable is met (glb) with its representative's bound and
      // then removed. Only canonical variables keep bounds, and upperBoundFor finds them through
      // mostCanon.
      Decl var = entry._1;
      Decl canonVar = mostCanon(var);
      if (!var.equals(canonVar) && upperBounds.contains(var)) {
        // set upper bound on canonical var to be this upper bound for var
        // glb with existing upper bound
        InferenceResult upperBound = upperBounds.apply(var).glb(upperBoundFor(canonVar));
        upperBounds = upperBounds.$plus(new Tuple2<Decl, InferenceResult>(canonVar, upperBound));

        // delete upper bound for non-canonical var
        upperBounds = (Map<Decl,InferenceResult>)((GenMap<Decl,InferenceResult>)upperBounds).$minus(var);
      }
    }

    // add any upper bounds directly implied by the arithmetic constraints
    // also, we can assume that all vars in stored constraints are canon
    for (ArithConstraint<Decl> cons : JavaConversions.asJavaCollection(arithConstraints)) {
      // a numeric constant bounds all variables of the constraint; a string
      // constant, or a variable bounded by string, bounds them by string
      InferenceResult irString = InferenceResults.type(StringType.INSTANCE);
      // With TOP, the glb below leaves each bound as it is. Either a numeric or string constant,
      // or some variable already bounded exactly by string, replaces TOP. The new bound is always
      // met with the old one, so this step only narrows.
      InferenceResult max = InferenceResults.TOP;
      if(cons.getConstant() instanceof IrNumeric)
        max = cons.getConstant();

      else if(!cons.getConstant().equals(irString)) {
        // For a constant that is neither numeric nor string, any variable already bounded exactly
        // by string bounds every variable of the constraint by string.
        for (Decl var : cons.getVars()) {
          Decl canonVar = mostCanon(var);
          Option<InferenceResult> optOld = upperBounds.get(canonVar);
          if (optOld.isDefined() && optOld.get().equals(irString)) {
            max = irString;
            break;
          }
        }
      }
      else
        max = irString;
      for (Decl var : cons.getVars()) {
        Decl canonVar = mostCanon(var);
        Option<InferenceResult> optOld = upperBounds.get(canonVar);
        InferenceResult old;
        if (optOld.isEmpty()) {
          old = InferenceResults.TOP;
        } else {
          old = optOld.get();
        }
        upperBounds = upperBounds.$plus(new Tuple2<Decl, InferenceResult>(canonVar, old.glb(max)));
      }
    }

    // repeat analysis until no progress on upper bounds from ArithConstraints 
    // or ComparableConstraints
    boolean changed;
    // changed is set only when a bound strictly narrows, either through the isSubtypeOf test or
    // the inequality of the glb. A pass that finds nothing new ends the loop. Each rule can narrow
    // a bound that an earlier rule already used, which is why a single pass is not enough.
    do {
      changed = false;
      // upper bounds from arithmetic constraints
      for (ArithConstraint<Decl> cons : JavaConversions.asJavaCollection(arithConstraints)) {
        // var1 keys upperBounds directly without mostCanon, because the stored arithmetic
        // constraints were rewritten to canonical variables above.
        for (Decl var1 : cons.getVars()) {
          // A variable listed in getDuplicateVars never gets a bound from this rule.
          if (cons.getDuplicateVars().contains(var1)) {
            continue;
          }
          // compute maximum values from the other constraint variables
          // and the constant
          InferenceResult lubOthers= cons.getConstant();
          for (Decl var2 : cons.getVars()) {
            if (!var2.equals(var1)) {
              InferenceResult var2Bound = upperBoundFor(var2);
              lubOthers = lubOthers.lub(numericSupertype(var2Bound));
            }
          }

          // A bound is taken only if it contains no type variables, fits under var1's current
          // bound, and is strictly smaller than it. For constraint variables {x, y} with a numeric
          // constant c, x gets lub(c, numeric part of y's bound) when that is narrower than x's
          // bound.
          if (noVariables(lubOthers) && lubOthers.isSubtypeOf(upperBoundFor
                      (var1)) && !upperBoundFor(var1).isSubtypeOf(lubOthers)) {
            upperBounds = upperBounds.$plus(new Tuple2<Decl, InferenceResult>(var1, lubOthers));
            changed = true;
          }
        }
      }

      // upper bounds from comparable constraints: a numeric bound on one
      // side also bounds the other side
      for (ComparableConstraint<Decl> comp : JavaConversions.asJavaCollection(comparableConstraints)) {
        InferenceResult oldLeft = upperBoundFor(comp.getLeft());
        InferenceResult oldRight = upperBoundFor(comp.getRight());

        // Only numeric bounds cross a comparable constraint. A non-numeric bound on one side never
        // narrows the other side.
        if (oldLeft instanceof IrNumeric) {
          InferenceResult newRight = oldRight.glb(oldLeft);
          if (!newRight.equals(oldRight)) {
            upperBounds = upperBounds.$plus(new Tuple2<Decl, InferenceResult>(comp.getRight(), newRight));
            changed = true;
          }
        }
        if (oldRight instanceof IrNumeric) {
          InferenceResult newLeft = oldLeft.glb(oldRight);
          if (!newLeft.equals(oldLeft)) {
            upperBounds = upperBounds.$plus(new Tuple2<Decl, InferenceResult>(comp.getLeft() , newLeft));
            changed=true;
          }
        }
      }
    } while (changed);
  }



  /**
   * Method to canonicalize a comparable constraints with respect to the most
   * canonical variables. This means that the constraint vars in the
   * constraint must be mapped to their most canonical representative var.
   *
   * @param comp The comparable constraint that is to be canonicalized.
   */
  private ComparableConstraint<Decl>
  canonicalize(ComparableConstraint<Decl> comp) {
    assert comp != null;
    return new ComparableConstraint<Decl>(mostCanon(comp.getLeft()),
                                          mostCanon(comp.getRight()));
  }


  /**
   * Method to canonicalize the variables of an arithmetic constraint with
   * respect to the most canonical variables.
   *
   * @param cons The arithmetic constraint that is to be canonicalized.
   */
  private ArithConstraint<Decl> canonicalize(ArithConstraint<Decl> cons) {
    assert cons != null;
    for (Decl var : cons.getVars()) {
      Decl conVar = mostCanon(var);
      // Both sides are compared as instances because the result of mostCanon is either var itself
      // or a stored representative.
      if (var != conVar) { // use == since we know it's the same instance
        cons = cons.subs(var, conVar);
      }
    }
    return cons;
  }

  /**
   * Method to determine if the arithmetic constraint {@code arith} is entailed
   * by the arithmetic constraints of this class. This is used in
   * {@code this.entails(SimpleStaticConstraint<Decl>)} to determine if an
   * arithmetic constraint from the tested constraint is entailed by the main
   * constraint.
   * @param arith Test for entailmenet.
   * @return Result of entailment test.
   */
  private boolean entails(ArithConstraint<Decl> arith) {
    assert arith != null;
    // Each candidate is tested against single own constraints one by one. Two own constraints that
    // only imply arith together do not count.
    for (ArithConstraint<Decl> mine : JavaConversions.asJavaCollection(arithConstraints)) {
      if (mine.entails(arith)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Method to determine if the comparable constraint {@code comp} is entailed
   * by the comparable constraints of this class. This is used in
   * {@code this.entails(SimpleStaticConstraint<Decl>)} to determine if a
   * comparable constraint from the tested constraint is entailed by the main
   * constraint.
   * @param comp Test for entailmenet.
   * @return Result of entailment test.
   */
  private boolean entails(ComparableConstraint<Decl> comp) {
    assert comp != null;
    if (comparableConstraints.contains(canonicalize(comp))) {
      return true;
    }
    // A comparable constraint between two variables in the same equivalence class counts as
    // entailed, even if it was never asserted.
    if (eq(mostCanon(comp.getLeft()), mostCanon(comp.getRight()))) {
      return true;
    }
    return false;
  }

  private boolean eq(Decl x, Decl y) {
    assert x != null;
    assert y != null;
    return DeclComparator.<Decl>getInstance().compare(x, y) == 0;
  }

  private boolean lt(Decl x, Decl y) {
    assert x != null;
    assert y != null;
    return DeclComparator.<Decl>getInstance().compare(x, y) <= 0;
  }

  /**
   * Function to compute the most canonical variable equivalent to {@code var}.
   *
   * @param var Variable whose most canonical equivalent variable must be
   *            calculated.
   * @returns The most canonical equivalent variable to var given
                {@code this.canonicalVar}.
   */
  private Decl mostCanon(Decl var) {
    // Besides looking up, this replaces canonicalVar with a map where var points straight at its
    // final representative, so a later lookup takes one step. The equivalence classes stay the
    // same. Even query methods such as upperBoundFor, assertsEqualityBetween and entails therefore
    // rewrite this field, and entails also rewrites it on {@code that}.
    assert var != null;
    Option<Decl> optCanon = canonicalVar.get(var);
    if (optCanon.isEmpty()) {
      return var;
    }

    Decl canon = optCanon.get();
    canon = mostCanon(canon);

    // remember the result to shorten later lookups
    canonicalVar =
      canonicalVar.$plus(new Tuple2<Decl,Decl>(var, canon));

    return canon;
  }

  /**
   * Method to assert a comparable constraint (i.e. a constraint of the form
   * {@code comp.left < comp.right}.
   *
   * @param comp Comparable constraint which is being added to the local
     embedded constraint.
   */
  private SimpleStaticConstraint<Decl>
  withComparableConstraint(ComparableConstraint<Decl> comp) {
    assert comp != null;
    // Adding a constraint already in the set changes nothing.
    Set<ComparableConstraint<Decl>> newComparableConstraints =  (Set<ComparableConstraint<Decl>>)((GenSet<ComparableConstraint<Decl>>)comparableConstraints).$plus(comp);

    return new SimpleStaticConstraint<Decl>(upperBounds,
                                            canonicalVar,
                                            arithConstraints,
                                            newComparableConstraints);
  }

  /**
   * Method which returns the set of all variables for which this constraint
   * asserts an equality, an upper bound or participation in an arithmetic
   * constraint.
   *
   * @return The set of variables for which assertions are being made by this
             constraint.
   */
  public java.util.Set<Decl> allVariablesBound() {
    // Insertion order is kept. Variables that occur only as equality targets or only in comparable
    // constraints are not included.
    java.util.Set<Decl> vars = StatsSet.wrap("SimpleStaticConstraint.allVariablesBound", new LinkedHashSet<Decl>());
    for (Decl decl : JavaConversions.asJavaCollection(canonicalVar.keySet())) {
      vars.add(decl);
    }
    for (Decl decl : JavaConversions.asJavaCollection(upperBounds.keySet())) {
      vars.add(decl);
    }
    for (ArithConstraint<Decl> arith : JavaConversions.asJavaCollection(arithConstraints)) {
      vars.addAll(arith.getVars());
    }

    return vars;
  }

  /**
   * Method which determines if this constraint asserts the condition that
   * {@code x} is equivalent to {@code y}.
   *
   * @param x The first variable.
   * @param y The second variable.
   * @return If this constraint asserts that {@code x} is equivalent to
             {@code y}.
   */
  public boolean assertsEqualityBetween(Decl x, Decl y) {
    assert x != null;
    assert y != null;
    return mostCanon(x).equals(mostCanon(y));
  }

  /**
   * Method which determines if this constraint entails {@code that}.
   *
   * @param that The constraint tested for entailment.
   * @return entails
   */
  public boolean entails(SimpleStaticConstraint<Decl> that) {
    assert that != null;

    // 1) canonical substitution
    for (Decl x : that.allVariablesBound()) {
      // test equality of x to its canonical variable
      if (!assertsEqualityBetween(x, that.mostCanon(x)))
        return false;

      // test for type containment
      if (!upperBoundFor(x).isSubtypeOf(that.upperBoundFor(x)))
        return false;
    }

    // 2) arithmetic constraints assertion
    for (ArithConstraint<Decl> arith : JavaConversions.asJavaCollection(that.arithConstraints)) {
      if (!entails(arith)) {
        return false;
      }
    }

    // 3) comparable constraints
    for (ComparableConstraint<Decl> comp : JavaConversions.asJavaCollection(that.comparableConstraints)) {
      if (!entails(comp)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Method which generates a instance of this embedded constraint which
   * asserts the concatenation of the two embedded constraints represented by
   * {@code this} and {@code that}.
   *
   * @param that Object to join with.
   * @return A join of the embedded constraint currently represented by this,
   *         and this specified by {@code that}.
   */
  @SuppressWarnings("unchecked")
  public SimpleStaticConstraint<Decl> intersect(SimpleStaticConstraint<Decl> that) {
    assert that != null;
    SimpleStaticConstraint<Decl> newSet = this;

    // add all the canonical assertions
    for (Tuple2<Decl,Decl> entry : JavaConversions.asJavaCollection(that.canonicalVar)) {
      // Every step builds and canonicalizes a new instance; neither this nor {@code that} is
      // replaced. withUpperBound meets each bound with the existing one, so shared variables get
      // the glb of both.
      newSet = newSet.withEquality(entry._1, entry._2);
    }
    // add all bound assertions
    for (Tuple2<Decl, InferenceResult> entry : JavaConversions.asJavaCollection(that.upperBounds)) {
      newSet = newSet.withUpperBound(entry._1, entry._2);
    }
    // add all arithConstraints
    for (ArithConstraint<Decl> cons : JavaConversions.asJavaCollection(that.arithConstraints)) {
      newSet = newSet.withArithConstraint(cons);
    }
    // add all the comparableConstraints
    for (ComparableConstraint<Decl> comp : JavaConversions.asJavaCollection(that.comparableConstraints)) {
      newSet = newSet.withComparableConstraint(comp);
    }
    return newSet;
  }

  /**
   * Method used to instantiate an assumption on the types of the variables
   * upper bounds occuring in this constraint with those that are assumed.
   *
   * <p>Algorithm:
   *    <ol>
   *    <li>Equate all variables with canonical equivalents to their current
   *        canonical equivalent.
   *    <li>Add the upper bounds and arithmetic constraints under the assumed
   *        argument types.
   *    </ol>
   *
   * @param argTypes The assumption on types of the parameters of the declared
   *        signature of the applied predicates in this constraint.
   * @return The resulting constraint after the instantiation of types
   *         specified by {@code argTypes}.
   */
  @SuppressWarnings("unchecked")
  public SimpleStaticConstraint<Decl>
  underArgumentTypes(AssumedArgumentTypes argTypes) {
    assert argTypes != null;
    SimpleStaticConstraint<Decl> res = (SimpleStaticConstraint<Decl>) top();

    // add equality assertion for all variables that are bound to something
    // in the class
    for (Decl var : JavaConversions.asJavaCollection(canonicalVar.keySet())) {
      // Every key is equated directly to its representative; since withEquality picks the smaller
      // variable, the classes come out the same as in this instance.
      res = res.withEquality(var, mostCanon(var));
    }
    // add the upper bounds under the assumed types
    for (Tuple2<Decl, InferenceResult> entry : JavaConversions.asJavaCollection(upperBounds)) {
      // Bounds and arithmetic constraints are rewritten under argTypes. The equalities are copied
      // as they are.
      res = res.withUpperBound(entry._1, entry._2.underAssumptions(argTypes));
    }

    // add the arithConstraints under the assumed types
    for (ArithConstraint<Decl> arith : JavaConversions.asJavaCollection(arithConstraints)) {
      res = res.withArithConstraint(arith.underAssumptions(argTypes));
    }

    // comparableConstraints are not carried over
    return res;
  }

  /**
   * Method used to hide a set of variables from the constraint.
   *
   * <p>Implementation:
   *      <ol>
   *      <li>Variables that occur in arithmetic or comparable constraints
   *          are not hidden; those constraints are kept.
   *      <li>Equalities that refer to a hidden variable are dropped; if the
   *          key is not hidden but the value is, the upper bound of the
   *          value is added to the bound of the key.
   *      <li>Upper bounds of hidden variables that are not head
   *          existentials are removed.
   *      </ol>
   *
   * @param exVars Variables to hide.
   * @return The resulting constraint.
   */
  public SimpleStaticConstraint<Decl>
  withExistentials(Collection<Decl> exVars) {

    assert exVars != null;

    // Hiding nothing returns this instance unchanged, without rebuilding or canonicalizing.
    if (exVars.isEmpty()) {
      return this;
    }

    // The set is copied so that removing still-referenced variables leaves the caller's exExVars
    // collection untouched.
    Collection<Decl> vars =
      StatsSet.wrap("SimpleStaticConstraint.withExistentials", new LinkedHashSet<Decl>(exVars));

    // variables referenced by arithmetic constraints stay visible
    for (ArithConstraint<Decl> arith:JavaConversions.asJavaCollection(arithConstraints)) {
      for (Decl d : arith.getVars()) {
        vars.remove(d);
      }
    }

    // variables referenced by comparable constraints stay visible
    for (ComparableConstraint<Decl> comp :
           JavaConversions.asJavaCollection(comparableConstraints)) {
      vars.remove(comp.getLeft());
      vars.remove(comp.getRight());
    }

    // keep only the equalities between visible variables; an equality to a
    // hidden variable becomes an upper bound on the visible one
    Map<Decl,Decl> newCanonicalVar = TreeMap$.MODULE$.empty(Ordering$.MODULE$.comparatorToOrdering(DeclComparator.<Decl>getInstance()));
    Map<Decl,InferenceResult> newUpperBounds = upperBounds;
    Set<ArithConstraint<Decl>> newArithConstraints = arithConstraints;
    Set<ComparableConstraint<Decl>> newComparableConstraints =
      comparableConstraints;

    for (Tuple2<Decl,Decl> entry : JavaConversions.asJavaCollection(canonicalVar)) {

      Decl key = entry._1;
      Decl val = entry._2;

      // Here val is canonical, so it alone carries the class's bound. An equality whose key is
      // hidden is dropped; the key had no bound of its own.
      if (!vars.contains(key) && !vars.contains(val)) {
        // add all the non hidden vars to the new constraint
        newCanonicalVar = newCanonicalVar.$plus(new Tuple2<Decl,Decl>(key, val));
      } else if (!vars.contains(key) && vars.contains(val)) {
        // add the bound of the hidden variable to the bound of the key,
        // e.g. from x=y, y <= int(?) we get x <= int(?)
        InferenceResult currentBound = upperBoundFor(key);
        // After construction the key becomes canonical in its own class, so it keeps val's bound
        // under its own name.
        newUpperBounds = newUpperBounds.$plus(new Tuple2<Decl,InferenceResult>(key,
                    currentBound.glb(upperBoundFor(val))));
      }
    }

    // remove the upper bounds of hidden vars except for head existentials
    for (Decl d : vars) {
      // The set vars already excludes variables of arithmetic and comparable constraints, so their
      // bounds stay. Head existentials keep their bounds even when hidden.
      if (!d.isHeadExistential() && newUpperBounds.contains(d)) {
        newUpperBounds = (Map<Decl,InferenceResult>)((GenMap<Decl,InferenceResult>)newUpperBounds).$minus(d);
      }
    }

    // return new constraint
    SimpleStaticConstraint<Decl> result =
      new SimpleStaticConstraint<Decl>(newUpperBounds,
                                       newCanonicalVar,
                                       newArithConstraints,
                                       newComparableConstraints);
    return result;
  }

  /**
   * Method to obtain an upper bound for {@code var} in {@code upperBounds}.
   * If an upper bound has not been defined for {@code var}, the top element
   * (with respect to type encoding) is returned instead.
   *
   * @param var The variable whose least upper bound is requested.
   * @return The least upper bound for {@code var} if it is defined, the
   *         top element otherwise.
   */
  public InferenceResult upperBoundFor(Decl var) {
    assert var != null;
    // The lookup goes through the representative because only canonical variables carry bounds.
    Option<InferenceResult> optRes = upperBounds.get(mostCanon(var));
    if (optRes.isDefined()) {
      return optRes.get();
    } else {
      return IrIntersection.TOP;
    }
  }

  /**
   * Method which asserts a arithmetic constraint.
   *
   * @param cons Arithmetic constraint which is being added to the local
     embedded constraint.
   */
  public SimpleStaticConstraint<Decl>
  withArithConstraint(ArithConstraint<Decl> cons) {
    assert cons != null;
    Set<ArithConstraint<Decl>> newArithConstraints = (Set<ArithConstraint<Decl>>)((GenSet<ArithConstraint<Decl>>)arithConstraints).$plus(cons);

    return new SimpleStaticConstraint<Decl>(upperBounds,
                                            canonicalVar,
                                            newArithConstraints,
                                            comparableConstraints);
  }

  /**
   * Method which is a wrapper for
   * {@code withComparableConstraint(new ComparableConstraint<Decl>(left, right))}.
   *
   * @param left Left comparable constraint variable.
   * @param right Right comparable constraint variable.
   * @return Constraint asserting comparable relationship between left and
             right variables.
   */
  public SimpleStaticConstraint<Decl>
  withComparableConstraint(Decl left, Decl right) {
    assert left != null;
    assert right != null;
    return withComparableConstraint(new ComparableConstraint<Decl>(left, right));
  }

  /**
   * Method which asserts that the declarations {@code x} and {@code y} are
   * equal in the current constraint.
   *
   * @param x Variable whose equality must be assserted with {@code y}.
   * @param y Variable whose equality must be assserted with {@code x}.
   * @return Class which makes the assertion that {@code x} and {@code y}
             are equivalent in the returned constraint.
   */
  public SimpleStaticConstraint<Decl>
  withEquality(Decl x, Decl y) {
    assert x != null;
    assert y != null;

    // work with the canonical variables of both
    x = mostCanon(x);
    y = mostCanon(y);

    if (eq(x, y)) {
      return this;
    }

    // order the variables based on lt
    if (lt(y, x)) {
      Decl z = x;
      x = y;
      y = z;
    }

    // put in newCanonicalVar the mapping from y to x
    return new SimpleStaticConstraint<Decl>(upperBounds,
                                            canonicalVar.$plus(new Tuple2<Decl,Decl>(y, x)),
                                            arithConstraints,
                                            comparableConstraints);
    // this ensures that y gets substituted to x when mostCanon is applied
  }

  /**
   * Method which makes the assertion that {@code var} is less than or equal
   * to {@code bound} with respect to the InferenceResult types encoding
   * the upperBound and {@code bound}.
   *
   * @param var The variable to bound; its canonical variable gets the bound.
   * @param bound The new upper bound, combined with the existing one.
   */
  public SimpleStaticConstraint<Decl>
  withUpperBound(Decl var, InferenceResult bound) {
    assert var != null;
    assert bound != null;

    // The bound goes to the representative, and the glb with the existing bound (TOP if none)
    // means a new bound can only narrow. For example, an existing int bound met with TOP stays
    // int.
    var = mostCanon(var);

    Map<Decl,InferenceResult> newUpperBounds = upperBounds;
    Option<InferenceResult> optRes = newUpperBounds.get(var);
    InferenceResult res;
    if (optRes.isDefined()) {
      res = optRes.get();
    } else {
      res = InferenceResults.TOP;
    }

    newUpperBounds = (Map<Decl, InferenceResult>) (newUpperBounds.$plus(new Tuple2(var, bound.glb(res))));
    return new SimpleStaticConstraint<Decl>(newUpperBounds,
                                            canonicalVar,
                                            arithConstraints,
                                            comparableConstraints);
  }

  /**
   * Method to return the numeric part of a type, if it has one.
   * This is used in arithmetic constraints.
   *
   * @param type Type for which a numeric type is being sought for.
   * @return Type which is numeric or {@code type}.
   **/
  private static InferenceResult numericSupertype(InferenceResult type) {
    assert type != null;
    // For an intersection, the first numeric member found is returned; a type with no numeric part
    // is returned unchanged.
    if (type instanceof IrNumeric) {
      return type;
    }
    if(type instanceof IrIntersection) {
      // now, try to find one the variants that are numeric
      for (SimpleInferenceResult simp :
                ((IrIntersection) type).getSets()) {
        if (simp instanceof IrNumeric) {
          return simp;
        }
      }
    }
    return type;
  }

  /**
   * Method in place to determine if the {@code type} contains any variables.
   * The implementation scans the type with an {@link InferenceResultMapper}.
   */
  private static boolean noVariables(InferenceResult type) {
    assert type != null;
    // The result is held in an array because the local class can only capture an effectively final
    // variable. Calling super.map lets the scan reach nested types.
    final boolean[] res = {true};

    class Scan extends InferenceResultMapper {
      @Override
      public InferenceResult map(InferenceResult type) {
        if (type instanceof IrVariable) {
          res[0] = false;
        }
        return super.map(type);
      }
    }

    // perform scan of types
    new Scan().map(type);

    return res[0];
  }
}
