package datalog.ast;

import com.dalbelix.compiler.ErrorMessages;
import com.dalbelix.compiler.Problem;
import com.dalbelix.compiler.inference.InferenceResult;

/**
 * A formula that states argument types of a predicate: an atom or a function definition in a
 * constraint or a rule.
 */
public interface TypeConstraint {
  Constraint enclosingConstraint();

  Clause enclosingClause();

  CompilationUnit declarationCompilationUnit();

  InferenceResult inferredArgType(int i);

  boolean isDelta();

  boolean topTypeDeclaration();

  boolean typeDeclaration();

  Problem problem(ErrorMessages error, Object... args);
}
