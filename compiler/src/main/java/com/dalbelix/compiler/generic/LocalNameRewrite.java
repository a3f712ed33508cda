/*
 * Turns predicate names that begin with an underscore into local names. The new full name is the
 * node's local name prefix, a colon and the name, and the bare name is passed along too; staged
 * names also keep their stage suffix. All other names pass through unchanged.
 */
package com.dalbelix.compiler.generic;

import datalog.ast.ASTNode;
import datalog.ast.LocalPredicateName;
import datalog.ast.LocalStagedPredicateName;
import datalog.ast.PredicateName;
import datalog.ast.StagedPredicateName;

public enum LocalNameRewrite implements Rewrite {
  INSTANCE;

  @Override
  public ASTNode apply(ASTNode node) {
    if (node instanceof StagedPredicateName) {
      StagedPredicateName spredName = (StagedPredicateName)node;
      String name = spredName.getName();
      if (name.startsWith("_")) {
        // For name "_tmp" with local prefix "p", the full local name becomes "p:_tmp".
        return new LocalStagedPredicateName(
            spredName.getLocalNamePrefix() + ":" + name,
            spredName.getStageSuffix(),
            name);
      }
    } else if (node instanceof PredicateName) {
      PredicateName predName = (PredicateName)node;
      String name = predName.getName();
      if (name.startsWith("_")) {
        return new LocalPredicateName(
            predName.getLocalNamePrefix() + ":" + name, name);
      }
    }
    return node;
  }

}
