/*
 * Locatable use of a predicate, exposing its declaration, key count, declared arguments by index
 * and surrounding context.
 */
package datalog.ast;

import com.dalbelix.common.Region;
import com.dalbelix.compiler.predicates.Predicate;
import com.dalbelix.datastructure.Option;

public interface PredicateUse extends Locatable {
  Predicate decl();

  boolean hasDecl();

  boolean isFunctional();

  String getBlockName();

  Region findBestParentRegion();

  int getKeys();

  Option<Expr> declArg(int i);
  
  ASTNode getFullContext();
}
