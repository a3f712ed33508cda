/*
 * A VarDecl subclass built from a bare name, used by constraint code.
 */
package com.dalbelix.compiler.constraints;

import com.dalbelix.compiler.VarDecl;

public class ConstraintVarDecl extends VarDecl
{
  public ConstraintVarDecl(String name)
  {
    super(name);
  }
}
