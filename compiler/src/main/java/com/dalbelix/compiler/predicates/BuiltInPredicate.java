/*
 * Represents a built-in workspace predicate. It is always calculated and never has an ordered base
 * predicate; a name suffix alone decides whether it counts as ordered.
 */
package com.dalbelix.compiler.predicates;

import com.dalbelix.common.protocol.CommonProto;

public class BuiltInPredicate extends WorkspacePredicate {
  
  public BuiltInPredicate(
      CommonProto.PredicateInfo info,
      int level) {
    super(info, level);
    // Primitive type names are excluded because those are represented by their own type classes.
    assert !StandardLibrary.primitiveTypes().containsKey(info.getQualifiedName()) : 
      "Tried creating a BuiltInPredicate for PrimitiveType " + info.getQualifiedName();
  }
  
  /**
   * For example, "int:range:next" counts as ordered, while "datetime:offset" is excluded although
   * it ends with ":offset".
   */
  @Override
  public boolean isOrderedPredicate() {
    // returns true if the predicate ends with ":first", ":last", ":next" or
    // ":offset"
    return getName().endsWith(":first") ||
           getName().endsWith(":last") ||
           (getName().endsWith(":offset") && !"datetime:offset".equals(getName())) ||
           getName().endsWith(":next");
  }

  @Override
  public void setOrderedBasePredicate(Predicate p) {
    // do nothing in this case
  }

  @Override
  public boolean isCalculated() {
    return true;
  }
  
  @Override
  public boolean isBuiltInPredicate() {
    return true;
  }
}
