package com.dalbelix.compiler.passes;

import com.dalbelix.compiler.ErrorMessages;
import com.dalbelix.compiler.generic.Walk;

import datalog.ast.ASTNode;
import datalog.ast.AbstractAtom;
import datalog.ast.Application;
import datalog.ast.Program;

/**
 * Walks a program and reports every predicate reference
 * that has no declaration as an error.
 */
public class BindPredicateReferences implements Walk
{
  /**
   * Visits every node top-down and reports undeclared references as it goes.
   */
  public static void exec(Program program)
  {
    program.topdownWalk(new BindPredicateReferences());
  }

  @Override
  public <T extends ASTNode> void apply(ASTNode<T> node)
  {
    // find the predicate references without a declaration;
    // each one is an error.

    if (node instanceof datalog.ast.AbstractAtom)
    {
      AbstractAtom atom = (AbstractAtom)node;

      // An atom with no predicate name is skipped, not reported.
      String predName = atom.predicateName();
      if ( (predName != null) && (!atom.hasDecl()) )
        undeclared(atom, atom.predicateName());
    }
    else if (node instanceof Application)
    {
      Application app = (Application)node;

      // Likewise, an application with no target name is skipped.
      if ( (app.targetName() != null) && (!app.hasDecl()) )
        undeclared(app, app.targetName());
    }
  }

  private void undeclared(ASTNode<?> node, String predName)
  {
      // The message receives ASTNode.baseName of the name and the node's own level.
      node.problem( ErrorMessages.PREDICATE_UNDECLARED
                  , ASTNode.baseName(predName)
                  , node.getLevel()
            );
  }
}
