/*
 * Implements a lattice of inferred types: glb meets two results, lub joins them, and both rest on
 * isSubtypeOf, which also defines equals. Simple results (types, entities, numerics, primitives,
 * variables) are combined into IrIntersection sets, IrBottom is a subtype of every result, and
 * IrIntersection.TOP is what a join returns when there is no common supertype. Before being
 * compared, predicates are replaced by their mappedPredicate when one is present, and supertypes
 * come from getSuperPredicates. Variables are resolved only by underAssumptions, which substitutes
 * argument types through InferenceResultSubstitute.
 */
package com.dalbelix.compiler.inference;

import com.dalbelix.common.Tuple2;
import com.dalbelix.compiler.constraints.AssumedArgumentTypes;
import com.dalbelix.compiler.constraints.FrozenArgumentTypesOnly;
import com.dalbelix.compiler.constraints.InsertImplicitConversions;
import com.dalbelix.compiler.predicates.Predicate;
import com.dalbelix.compiler.predicates.PredicateUtils;
import com.dalbelix.compiler.predicates.PredicateVariable;
import com.dalbelix.datastructure.Option;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class InferenceResult {
  /**
   * Flattens x into set: an intersection contributes each of its members and a simple result
   * contributes itself; any other kind, such as IrBottom, adds nothing.
   */
  private static void addSimpleValueSets(List<SimpleInferenceResult> set,
      InferenceResult x) {
    assert set != null;
    assert x != null;
    if (x instanceof IrIntersection) {
      IrIntersection valSInter = (IrIntersection) x;
      set.addAll(valSInter.getSets());
    } else if (x instanceof SimpleInferenceResult) {
      set.add((SimpleInferenceResult) x);
    }
  }

  /**
   * Keeps only the members that x is not a subtype of; for set [A, B] where x is a subtype of A
   * only, the result is [B], and x itself would be dropped too because every result is a subtype
   * of itself.
   */
  private static List<SimpleInferenceResult> removeSupertypesOf(
      List<SimpleInferenceResult> set, SimpleInferenceResult x) {
    assert set != null;
    assert x != null;
    List<SimpleInferenceResult> result = new ArrayList<SimpleInferenceResult>();
    for (SimpleInferenceResult each : set) {
      if (!x.isSubtypeOf(each)) {
        result.add(each);
      }
    }
    return result;
  }

  /**
   * Subclasses must keep hashCode consistent with equals, which compares by mutual subtyping
   * rather than by identity.
   */
  @Override
  public abstract int hashCode();

  /**
   * Provides a visitor pattern over a restricted set of InferenceSets.
   * 
   * @param visitor
   *          A non-null visitor
   */
  public abstract void visit(InferenceResultVisitor visitor);

  /**
   * Two results are equal when each is a subtype of the other, so two IrType objects over the same
   * predicate, or over predicates with the same mappedPredicate, compare equal.
   */
  @Override
  public final boolean equals(Object that) {
    if (that instanceof InferenceResult == false)
      return false;
    InferenceResult thatSet = (InferenceResult) that;
    return this == thatSet
        || (isSubtypeOf(thatSet) && thatSet.isSubtypeOf(this));
  }

  public boolean closed() {
    return true;
  }

  /**
   * This unwraps without a check, so it is only usable where isType holds; inconsistent results
   * yield none.
   */
  public Predicate asType() {
    return asTypeIfPossible().unwrap();
  }

  public Option<Predicate> asTypeIfPossible() {
    if (isInconsistent()) {
      return Option.none();
    } else {
      return PredicateUtils.predicateForType(this);
    }
  }

  /**
   * Returns the predicate to convert to when there is an intersection of more
   * than one ref mode. Otherwise returns none.
   */
  public Option<Predicate> conversionForRefModeIntersection() {
    // refModeIntersection yields a pair, and only its first predicate, the conversion target, is
    // kept.
    Option<Tuple2<Predicate, Predicate>> conversionInfo = InsertImplicitConversions
        .refModeIntersection(this, new FrozenArgumentTypesOnly());
    if (conversionInfo.isNone())
      return Option.none();
    return Option.some(conversionInfo.unwrap().get1());
  }

  /**
   * Two results are disjoint exactly when their meet is inconsistent.
   */
  public boolean disjointFrom(InferenceResult other) {
    assert other != null;
    return glb(other).isInconsistent();
  }

  /**
   * Meet: when one side is already below the other, that side is returned as it is.
   */
  public InferenceResult glb(InferenceResult that) {
    assert that != null;
    if (isSubtypeOf(that))
      return this;
    if (that.isSubtypeOf(this))
      return that;

    // Here neither side is an intersection, and bottom was caught by the subtype checks, so both
    // are simple results and become a two-member intersection.
    if (!(this instanceof IrIntersection) && !(that instanceof IrIntersection)) {
      if (this instanceof IrNumeric && that instanceof IrNumeric
          && this == that)
        return this;
      SimpleInferenceResult thisSimple = (SimpleInferenceResult) this;
      SimpleInferenceResult thatSimple = (SimpleInferenceResult) that;
      return IrIntersection.of(thisSimple, thatSimple);
    }

    // Otherwise the members of both sides are flattened and reduced to the minimal ones: each
    // member first evicts kept members it is a subtype of, then is skipped if a kept member is
    // below it. For members [A, B, A'] with A' below A: [A], then [A, B], then A' evicts A, giving
    // [B, A'].
    List<SimpleInferenceResult> allMembers = new ArrayList<SimpleInferenceResult>();
    addSimpleValueSets(allMembers, this);
    addSimpleValueSets(allMembers, that);
    List<SimpleInferenceResult> newMembers = new ArrayList<SimpleInferenceResult>();

    members: for (SimpleInferenceResult x : allMembers) {
      newMembers = removeSupertypesOf(newMembers, x);
      for (SimpleInferenceResult newMember : newMembers)
        if (newMember.isSubtypeOf(x))
          continue members;
      newMembers.add(x);
    }
    return IrIntersection.of(newMembers);
  }

  /**
   * Casts this to IrIntersection; members for which predicateForType gives nothing are left out of
   * the list.
   */
  public Collection<Predicate> inconsistentTypes() {
    assert isInconsistent();
    Collection<Predicate> result = new ArrayList<Predicate>();
    for (SimpleInferenceResult simp : ((IrIntersection) this).getSets()) {
      if (PredicateUtils.predicateForType(simp).isSome())
        result.add(PredicateUtils.predicateForType(simp).unwrap());
    }
    return result;
  }

  /**
   * Defaults for an ordinary result; subclasses such as IrBottom override the ones that differ.
   */
  public boolean isBottom() {
    return false;
  }

  public boolean isNumeric() {
    return false;
  }

  public boolean isConsistent() {
    return true;
  }

  /**
   * True exactly when a conversion exists for an intersection of ref modes.
   */
  public boolean isEntityRefMode() {
    return conversionForRefModeIntersection().isSome();
  }

  public boolean isInconsistent() {
    return !isConsistent();
  }

  /**
   * The checks run in a fixed order: identity, bottom on either side, the numeric-variable case,
   * the right-side intersection, the left-side intersection, and then same-kind comparisons;
   * mismatched kinds fall through to false.
   */
  public boolean isSubtypeOf(InferenceResult that) {
    assert that != null;
    if (this == that)
      return true;

    if (this instanceof IrBottom)
      return true;
    if (that instanceof IrBottom)
      return false;

    // An IrType over a PredicateVariable marked numeric counts as a subtype of decimal and float,
    // but not of int or int128.
    if (that instanceof IrDecimal || that instanceof IrFloat) {
      if (this instanceof IrType) {
        if (((IrType) this).getPredicate() instanceof PredicateVariable) {
          if (((PredicateVariable) ((IrType) this).getPredicate()).isNumeric()) {
            return true;
          }
        }
      }
    }

    // Being below an intersection means being below every member; because this is tested before
    // the left-side case, two intersections are compared by checking the whole left side against
    // each right member.
    if (that instanceof IrIntersection) {
      IrIntersection thatInter = (IrIntersection) that;
      for (SimpleInferenceResult member : thatInter.getSets())
        if (!isSubtypeOf(member))
          return false;
      return true;
    }

    // An intersection is below a result when any one of its members is.
    if (this instanceof IrIntersection) {
      IrIntersection thisInter = (IrIntersection) this;
      for (SimpleInferenceResult member : thisInter.getSets())
        if (member.isSubtypeOf(that))
          return true;
      return false;
    }

    // Variables match only when they have the same mapped predicate and the same argument index;
    // there is no ordering between different variables.
    if (this instanceof IrVariable && that instanceof IrVariable) {
      IrVariable thisVar = (IrVariable) this;
      IrVariable thatVar = (IrVariable) that;

      Predicate thisP = thisVar.getPredicate();
      Predicate thatP = thatVar.getPredicate();
      if (thisP.mappedPredicate().isSome())
        thisP = thisP.mappedPredicate().unwrap();

      if (thatP.mappedPredicate().isSome())
        thatP = thatP.mappedPredicate().unwrap();

      return thisP.equals(thatP) && thisVar.getIndex() == thatVar.getIndex();
    }

    // Types, and entities below, compare their mapped predicates: they match when they are equal,
    // or when the right one is listed among the left one's super predicates.
    if (this instanceof IrType && that instanceof IrType) {
      IrType thisPred = (IrType) this;
      IrType thatPred = (IrType) that;

      Predicate thisP = thisPred.getPredicate();
      Predicate thatP = thatPred.getPredicate();
      if (thisP.mappedPredicate().isSome())
        thisP = thisP.mappedPredicate().unwrap();
      if (thatP.mappedPredicate().isSome())
        thatP = thatP.mappedPredicate().unwrap();

      if (thisP.equals(thatP))
        return true;

      return thisP.getSuperPredicates().contains(thatP);
    }

    if (this instanceof IrEntity && that instanceof IrEntity) {
      IrEntity thisPred = (IrEntity) this;
      IrEntity thatPred = (IrEntity) that;

      Predicate thisP = thisPred.getPredicate();
      Predicate thatP = thatPred.getPredicate();
      if (thisP.mappedPredicate().isSome())
        thisP = thisP.mappedPredicate().unwrap();
      if (thatP.mappedPredicate().isSome())
        thatP = thatP.mappedPredicate().unwrap();

      if (thisP.equals(thatP))
        return true;

      return thisP.getSuperPredicates().contains(thatP);
    }

    // Numeric results are singletons related only by identity, so int is not a subtype of decimal
    // here.
    if (this instanceof IrNumeric && that instanceof IrNumeric)
      return this == that;

    return false;
  }

  public boolean isTop() {
    return false;
  }

  public boolean isType() {
    return asTypeIfPossible().isSome();
  }

  /**
   * Join, mirroring glb: when one side is already above the other, that side is returned.
   */
  public InferenceResult lub(InferenceResult that) {
    assert that != null;
    if (isSubtypeOf(that))
      return that;
    if (that.isSubtypeOf(this))
      return this;

    if (this instanceof IrIntersection) {
      IrIntersection thisInter = (IrIntersection) this;
      if (thisInter.isInconsistentSafe()) {
        return that;
      }

      // The join distributes over the members: (A∩B) lub C is folded from TOP as (A lub C) glb (B
      // lub C).
      InferenceResult result = IrIntersection.TOP;
      for (InferenceResult member : thisInter.getSets()) {
        result = result.glb(member.lub(that));
      }
      return result;
    }

    if (that instanceof IrIntersection) {
      IrIntersection thatInter = (IrIntersection) that;
      if (thatInter.isInconsistentSafe()) {
        return this;
      }

      InferenceResult result = IrIntersection.TOP;
      for (InferenceResult member : thatInter.getSets()) {
        result = result.glb(member.lub(this));
      }
      return result;
    }

    // Types and entities take the first of the left mapped predicate's super predicates that the
    // right one also lists, so the order of getSuperPredicates decides between candidates; when
    // none is shared, control falls through to TOP.
    if (this instanceof IrType && that instanceof IrType) {
      IrType thisPred = (IrType) this;
      IrType thatPred = (IrType) that;

      Predicate thisP = thisPred.getPredicate();
      Predicate thatP = thatPred.getPredicate();
      if (thisP.mappedPredicate().isSome())
        thisP = thisP.mappedPredicate().unwrap();
      if (thatP.mappedPredicate().isSome())
        thatP = thatP.mappedPredicate().unwrap();

      List<? extends Predicate> thisSupers = thisP.getSuperPredicates();
      List<? extends Predicate> thatSupers = thatP.getSuperPredicates();

      for (Predicate mine : thisSupers) {
        if (thatSupers.contains(mine))
          return new IrType(mine);
      }
    }

    if (this instanceof IrEntity && that instanceof IrEntity) {
      IrEntity thisPred = (IrEntity) this;
      IrEntity thatPred = (IrEntity) that;

      Predicate thisP = thisPred.getPredicate();
      Predicate thatP = thatPred.getPredicate();
      if (thisP.mappedPredicate().isSome())
        thisP = thisP.mappedPredicate().unwrap();
      if (thatP.mappedPredicate().isSome())
        thatP = thatP.mappedPredicate().unwrap();

      List<? extends Predicate> thisSupers = thisP.getSuperPredicates();
      List<? extends Predicate> thatSupers = thatP.getSuperPredicates();

      for (Predicate mine : thisSupers) {
        if (thatSupers.contains(mine))
          return new IrEntity(mine);
      }
    }

    // Distinct numerics have no join below TOP, so int lub decimal gives TOP.
    if (this instanceof IrNumeric && that instanceof IrNumeric)
      return this == that ? this : IrIntersection.TOP;

    return IrIntersection.TOP;
  }

  /**
   * Compares against the result built by type(p), so p must satisfy that method's isType
   * assertion.
   */
  public boolean subsumedBy(Predicate p) {
    assert p != null;
    return isSubtypeOf(InferenceResults.type(p));
  }

  /**
   * Replaces each variable with the assumed argument type for its predicate and index, and an
   * unassumed variable becomes TOP so that it constrains nothing; the mapper rebuilds
   * intersections with glb.
   */
  public InferenceResult underAssumptions(final AssumedArgumentTypes argTypes) {
    assert argTypes != null;

    class ReplaceVariables implements VariableMap {
      @Override
      public InferenceResult get(IrVariable var) {
        Option<InferenceResult> type = argTypes.currentArgType(
            var.getPredicate(), var.getIndex());
        if (type.isSome())
          return type.unwrap();
        return IrIntersection.TOP;
      }
    }

    return new InferenceResultSubstitute(new ReplaceVariables()).map(this);
  }
}
