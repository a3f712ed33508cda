/*
 * String property "physical:fileMode". An unquoted declaration is allowed only while the program
 * runs in the INITIAL stage; in any other stage it is reported as FILE_PREDICATE_INACTIVE.
 */
package com.dalbelix.compiler.properties;

import com.dalbelix.compiler.ErrorMessages;
import com.dalbelix.compiler.Stage;
import com.dalbelix.compiler.predicates.Predicate;

import datalog.ast.Program;
import datalog.ast.Rule;

public class FileModePredicateProperty
  extends StringPredicateProperty {
  
  public FileModePredicateProperty() {
    super("physical:fileMode");
  }
  
  @Override
  public void checkApplicable(Rule clause, Predicate p) {
    assert clause != null;
    assert p != null;

    // Quoted clauses skip the stage check entirely.
    if (!clause.isQuoted()) {
      Program prog = clause.getProgram();
      if (prog.getRunStage() != Stage.INITIAL) {
        clause.problem(ErrorMessages.FILE_PREDICATE_INACTIVE);
      }
    }
  }
}
