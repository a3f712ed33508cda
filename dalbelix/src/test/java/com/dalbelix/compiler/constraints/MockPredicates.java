/*
 * Factory methods for unary and n-ary test predicates; the entity variant types its single
 * argument as itself, marks it as a type and freezes it, and an overload also sets a single
 * supertype.
 */
package com.dalbelix.compiler.constraints;

import com.dalbelix.compiler.predicates.ConcretePredicate;
import com.dalbelix.compiler.predicates.Predicate;

import scala.collection.immutable.Set;

public class MockPredicates {

    /**
     * Creates an entity predicate whose only supertype is superEntity.
     */
    public static Predicate mockPredicate(String name, Predicate superEntity) {
        // Supertypes are set after the entity has been frozen by the boolean overload.
        Predicate p = mockPredicate(name, true);
        p.setSuperTypes(new Set.Set1<Predicate>(superEntity));
        return p;
    }

    public static Predicate mockPredicate(String name, int arity) {
        // The arity value is passed for both integer parameters, with false and 0 as fixed
        // remaining arguments.
        return ConcretePredicate.newInstance(name, arity, arity, false, 0);
    }

    public static Predicate mockPredicate(String name, boolean isEntity) {
        // Without the entity flag the unary predicate is returned untyped and unfrozen.
        Predicate p = ConcretePredicate.newInstance(name, 1, 1, false, 0);
        if (isEntity) {
            p.setArgType(p, 0);
            p.setIsDeclaredAsType();
            p.setIsUsedAsType();
            p.setFrozen();
        }
        return p;
    }
}
