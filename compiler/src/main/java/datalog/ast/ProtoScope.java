/*
 * Minimal scope that only accepts variable declarations through add.
 */
package datalog.ast;

import com.dalbelix.compiler.VarDecl;

interface ProtoScope {
  void add(final VarDecl decl);
}
