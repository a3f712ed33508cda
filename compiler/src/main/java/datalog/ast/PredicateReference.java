/*
 * Contract for a reference to a predicate: declaration lookup, delta and stage modifiers, key
 * count, argument access, predicate variables and problem reporting. PredicateName consults
 * isCompilerPragma on its enclosing reference to pick its lookup level and to decide whether a
 * name literal at level 0 is reported.
 */
package datalog.ast;

import com.dalbelix.compiler.Delta;
import com.dalbelix.compiler.ErrorMessages;
import com.dalbelix.compiler.Problem;
import com.dalbelix.compiler.Stage;
import com.dalbelix.compiler.VarDecl;
import com.dalbelix.compiler.predicates.Predicate;
import com.dalbelix.datastructure.Option;

public interface PredicateReference {
  public boolean isFunctional();

  public boolean hasDecl();

  public Predicate decl();

  public Option<Predicate> lookupDecl();
  
  public Delta getDeltaModifier();

  public boolean isDelta();

  public boolean isImplicitDelta();
  
  public boolean hasStage();
  
  public boolean isDiff();
  
  public Stage getStage();

  public Problem problem(ErrorMessages error, Object... args);

  public String pp();

  public boolean isCompilerPragma();

  public int numKeys();

  public boolean isPredicatePropertyDeclaration();

  public String predicateName();

  public Expr getArg(int index);

  public Option<VarDecl> predicateVarDecl();

  public boolean usesPredicateVariable();
}
