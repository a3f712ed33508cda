/*
 * Represents a conjunction of simple inference results, where an empty member list means Top. The
 * `of` factories build one from two, three or a list of members. When the new intersection is in
 * entity refmode, `of` narrows it by a glb with the type of the refmode predicate's second
 * argument, or returns TOP if that predicate lacks a concrete arity of at least two. isConsistent
 * applies member rules and then folds lub, and it throws on IrVariable members, which
 * isInconsistentSafe checks for first.
 */
package com.dalbelix.compiler.inference;

import com.dalbelix.compiler.InternalCompilerException;
import com.dalbelix.compiler.predicates.Predicate;
import com.dalbelix.datastructure.Arity;

import java.util.ArrayList;
import java.util.List;

public class IrIntersection extends InferenceResult
{
  /**
   * Shared Top: an empty member list, so isTop is true and toString gives "Top".
   */
  public static final IrIntersection TOP = new IrIntersection(new ArrayList<SimpleInferenceResult>(0));

  public static IrIntersection of(SimpleInferenceResult set0,
                                  SimpleInferenceResult set1)
  {
    assert set0 != null;
    assert set1 != null;

    ArrayList<SimpleInferenceResult> sets = new ArrayList<SimpleInferenceResult>(2);
    sets.add(set0);
    sets.add(set1);
    
    return of(sets);
  }

  public static IrIntersection of(SimpleInferenceResult type0,
                                  SimpleInferenceResult type1,
                                  SimpleInferenceResult type2)
  {
    assert type0 != null;
    assert type1 != null;
    assert type2 != null;

    ArrayList<SimpleInferenceResult> simpleTypes = new ArrayList<SimpleInferenceResult>(2);
    simpleTypes.add(type0);
    simpleTypes.add(type1);
    simpleTypes.add(type2);
    
    return of(simpleTypes);
  }
  
  public static IrIntersection of(List<? extends SimpleInferenceResult> simpleTypes)
  {
    assert simpleTypes != null;
    // A one-member list is rejected; an empty list yields a Top intersection that is a new object,
    // not the TOP constant.
    assert simpleTypes.size() != 1;
    
    IrIntersection result = new IrIntersection(simpleTypes);
    
    if (result.isEntityRefMode()) {
      //  intersect with the refmode's type; without a usable refmode
      //  the result is Top.
      Predicate p = (Predicate) result.conversionForRefModeIntersection().unwrap();
      // The refmode predicate needs a concrete arity of at least two so that argType(1), its
      // second argument, exists; otherwise the result is TOP.
      Arity arity = p.arity();
      if (! arity.isConcrete())
        return TOP;

      if (arity.intValue() < 2)
        return TOP;

      //  glb with ref mode
      Predicate refModeType = (Predicate) p.argType(1).unwrap();
      // The cast requires glb to return an IrIntersection here.
      result = (IrIntersection) result.glb(InferenceResults.type(refModeType));
    }
    
    return result;
  }
  
  private IrIntersection(List<? extends SimpleInferenceResult> simpleTypes)
  {
    this.simpleTypes = simpleTypes;
  }
  
  @Override
  public int hashCode()
  {
    // Order-sensitive: no members gives 17, and one member with hash h gives 17*31 + h + 17 = 544
    // + h.
    int code = 17;
    
    for (SimpleInferenceResult simp : simpleTypes)
      code = code * 31 + simp.hashCode() + 17;
    
    return code;
  }
  
  @Override
  public boolean closed()
  {
    // True only when every member is closed; an empty intersection is closed, and any IrVariable
    // member makes it not closed.
    for (SimpleInferenceResult simp : simpleTypes)
    {
      if (! simp.closed())
        return false;
    }
    
    return true;
  }
  
  @Override
  public boolean isConsistent()
  {
    if (isTop())
      return true;

    //  sanity checking
    for (SimpleInferenceResult simp : simpleTypes)
    {
      // Callers that may still hold variables can use isInconsistentSafe, which tests hasVariables
      // first.
      if (simp instanceof IrVariable)
        throw new InternalCompilerException("Should not call isConsistent on a type with variables: " + this);
    }

    //  1. At most one numeric is allowed
    boolean foundNumeric = false;
    for (SimpleInferenceResult simp : simpleTypes) {
      if (simp instanceof IrNumeric) {
        // A second numeric member makes the result false.
        if (foundNumeric)
          return false;
        foundNumeric = true;
      }
    }
    //  2. No numeric and prim're allowed
    for (SimpleInferenceResult simp : simpleTypes) {
      if (simp instanceof IrNumeric)
        return false;
    }
    for (SimpleInferenceResult simp : simpleTypes) {
      if (simp instanceof IrPrimitive)
        return false;
    }

    //  3. All prims must be the same or Bottom
    //  CAN'T HAPPEN

    //  4. If only non-concrete predicates,
    //     the lub of them is not Bottom
    InferenceResult lub = IrBottom.INSTANCE;
    // Folds lub starting from Bottom; the assert states every member left is an IrEntity or
    // IrType, and the result is consistent only if the fold stays one of those two kinds.
    for (SimpleInferenceResult simp : simpleTypes)
    {
      assert (simp instanceof IrEntity) || (simp instanceof IrType); 
      lub = lub.lub(simp);
    }
    //  the lub should be a non-Bot PredicateType which subsumes all other predicate types
    return (lub instanceof IrEntity) || (lub instanceof IrType); 
  }

  private boolean hasVariables()
  {
    for (SimpleInferenceResult simp : simpleTypes)
    {
      if (simp instanceof IrVariable)
        return true;
    }
    
    return false;
  }
  
  public boolean isInconsistentSafe()
  {
    // The && short-circuits, so isInconsistent is evaluated only when no member is an IrVariable.
    return ! hasVariables() && isInconsistent();
  }

  @Override
  public boolean isTop()
  {
    return simpleTypes.isEmpty();
  }
  
  @Override
  public String toString()
  {
    if (simpleTypes.isEmpty())
      return "Top";

    StringBuffer buf = new StringBuffer();

    for (InferenceResult set : simpleTypes)
    {
      // Members are joined by /\, so two members a and b print as a/\b.
      if (buf.length() > 0)
        buf.append("/\\");
      
      buf.append(set);
    }
    
    return buf.toString();
  }

  @Override
  public void visit(InferenceResultVisitor visitor)
  {
    assert visitor != null;

    visitor.visit(this);
  }

  public List<? extends SimpleInferenceResult> getSets()
  {
    // Returns the list handed to the constructor itself, not a copy.
    return simpleTypes;
  }
  
  private final List<? extends SimpleInferenceResult> simpleTypes;
}
