package com.dalbelix.compiler.constraints;

import com.dalbelix.compiler.inference.InferenceResult;
import com.dalbelix.compiler.inference.InferenceResults;
import com.dalbelix.compiler.predicates.Predicate;
import com.dalbelix.datastructure.Option;

import datalog.ast.Program;

/**
 * {@link AssumedArgumentTypes} for types and for predicates declared as
 * types.  A type is assumed to be itself; a predicate declared as a type
 * is assumed to be the intersection of its syntactically declared entity
 * supertypes.
 */
public class EntityAndDeclaredEntities implements AssumedArgumentTypes
{
  private Program prog;

  public EntityAndDeclaredEntities(Program prog)
  {
    assert prog != null;
    this.prog = prog;
  }

  public Option<InferenceResult> currentArgType(Predicate pred, int whichArg)
  {
    assert pred != null;
    assert whichArg >= 0;

    // whichArg is not used here; every argument of a predicate gets the same type.
    if (pred.isType())
      return Option.some(InferenceResults.type(pred));

    if (pred.isDeclaredAsType()) {
      // Starting from TOP means that with no entity supertypes the result is TOP. Each entity
      // supertype narrows it, for example glb(type A, type B).
      InferenceResult result = InferenceResults.TOP;

      for (Predicate sup : prog.syntacticallyDeclaredSupertypes(pred))
        if (sup.isEntity())
          result = result.glb(InferenceResults.type(sup));

      return Option.some(result);
    }

    return Option.none();
  }
}
