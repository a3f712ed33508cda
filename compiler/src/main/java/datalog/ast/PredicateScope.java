/*
 * Contract for AST nodes that open a predicate name scope, holding a map from name to Predicate
 * for each level. Lookup, registration and removal work per level, with overloads that omit the
 * level. initializeScopePredicates fills the scope from a Program up to a given depth.
 */
package datalog.ast;

import com.dalbelix.compiler.constraints.AssumedArgumentTypes;
import com.dalbelix.compiler.predicates.Predicate;
import com.dalbelix.datastructure.Option;

import java.util.Map;

/**
 * An AST node that starts a new predicate name scope.
 */
public interface PredicateScope {

  Option<Predicate> lookupPredicate(String name, int level);

  Option<Predicate> lookupPredicate(String name, int level, boolean parentsLast);

  Program getProgram();

  int getLevel();

  Map<Integer, Map<String, Predicate>> getAllPredicateMaps();

  Map<String, Predicate> getPredicateMap(int level);

  boolean isPredicateRegistered(String name, int level);

  Option<Predicate> getPredicate(String name, int level);

  void registerPredicate(Predicate pred, int level);

  void registerPredicate(Predicate pred);

  void unregisterPredicate(Predicate pred);

  void unregisterPredicate(Predicate pred, int level);

  void initializeScopePredicates(Program program, int predicateDepth);

  void freezePredicateTypes(AssumedArgumentTypes assumedTypes);
}
