/*
 * Reports type-declaration constraints whose bodies contain conjuncts that can only be checked at
 * run time. checkProgram scans each compilation unit and checks its constraints only when that
 * unit's severity for DYNAMIC_TYPE_CONSTRAINT is present and not NONE. check gathers the offending
 * conjuncts and raises one problem that lists them.
 */
package com.dalbelix.compiler.passes;

import com.google.common.base.Joiner;
import com.dalbelix.compiler.ErrorMessages;
import com.dalbelix.compiler.Problem;
import com.dalbelix.compiler.predicates.Predicate;

import datalog.ast.AbstractAtom;
import datalog.ast.Clause;
import datalog.ast.CompilationUnit;
import datalog.ast.Constraint;
import datalog.ast.Eq;
import datalog.ast.Formula;
import datalog.ast.Program;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public final class DynamicConstraintCheck
{
  //-- Constructor/Destructor ------------------------------
  private DynamicConstraintCheck()
  {
  }
  
  //-- API -------------------------------------------------
  public static void checkProgram(Program p)
  {
    assert p != null;
    
    for (CompilationUnit unit : p.getCompilationUnits())
    {
      Map<ErrorMessages,Problem.Severity> severities = unit.getSeverities();
      
      // A unit with no entry for this message is skipped just like one set to NONE.
      if ( severities.containsKey(ErrorMessages.DYNAMIC_TYPE_CONSTRAINT)
          && (severities.get(ErrorMessages.DYNAMIC_TYPE_CONSTRAINT)
              != Problem.Severity.NONE) )
      {
        for (Clause c : unit.getClauses())
        {
          if (c instanceof Constraint)
            check((Constraint)c);
        }
      }
    }
  }

  public static void check(Constraint c)
  {
    if (c.typeDeclaration())
    {
      List<Formula> dynamic = new LinkedList<Formula>();
      
      for (Formula f : c.getRhs().conjunctiveChildren())
      {
        // Every equality counts as dynamic.
        if (f instanceof Eq)
        {
          dynamic.add(f);
          continue;
        }
        
        if (f instanceof AbstractAtom)
        {
          if (f.contributesToTypeDeclaration())
          {
            AbstractAtom atom = (AbstractAtom)f;
            // Only atoms on type predicates stay static; an atom that contributes but whose
            // predicate is not a type is dynamic.
            Predicate p = atom.decl();
            
            //  only type predicates are checked statically
            if (! p.isType())
              dynamic.add(f);
          }
          else
          {
            dynamic.add(f);
          }

          continue;
        }
        
        // Other formulas are dynamic unless they contribute to the type declaration.
        if (! f.contributesToTypeDeclaration())
          dynamic.add(f);
      }

      if (! dynamic.isEmpty())
      {
        List<String> components = new LinkedList<String>();
        for (Formula f : dynamic)
          components.add(f.pp());
        
        // Components keep body order: with conjuncts T (a type atom), E (an equality) and A (a
        // non-type atom), the message lists the pp text of E and A as "E, A".
        c.problem(ErrorMessages.DYNAMIC_TYPE_CONSTRAINT, Joiner.on(", ").join(components));
      }
    }
  }
}
