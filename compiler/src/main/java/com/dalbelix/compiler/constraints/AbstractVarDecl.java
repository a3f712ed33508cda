package com.dalbelix.compiler.constraints;

/**
 * This interface defines the operations that {@link ConstraintSystem}s
 * support on their variable declarations.
 *
 * @param <Decl> The type of variable declarations for which the constraint
 * system is defined.
 */
public interface AbstractVarDecl<Decl extends AbstractVarDecl<Decl>>
{
  /**
   * @return the (global) name of this value.
   */
  String getName();

  /**
   * @return <code>true</code> if this variable only occurs in the
   * head of some clause.
   */
  boolean isHeadExistential();
}
