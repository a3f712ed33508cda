package com.dalbelix.datastructure;

import datalog.ast.ASTNode;
import datalog.ast.Module;
import datalog.ast.Program;

import java.util.Map;

/**
 * Node for a module dependency graph.
 */
public
class ModuleNode extends AbstractNode<ModuleNode> {
  private final Program        _program;
  private final Module _module;

  /**
   * Constructor.
   */
  public ModuleNode(Program program) {
    assert program != null;

    _program = program;
    Option<Module> optMod = _program.getModule();
    // Every module node requires a program that declares a module.
    if(optMod.isNone()) {
      throw new RuntimeException();
    }
    _module = optMod.unwrap();
  }

  public Option<? extends ASTNode<?>> reportingASTNode() {
    return Option.<ASTNode<?>>some(_program);
  }

  public String getQualifiedName() {
    return _module.getQualifiedName();
  }

  /**
   * Connect this module node to all of its dependencies in the global
   * collection.
   *
   * @param map a mapping from the qualified name of a module to the
   * ModuleNode contained in the global module dependency graph
   */
  public void addDependencies(Map<String, ModuleNode> map) {
    assert map != null;
    // Dependency names without a node in map are skipped.
    for (String qualifiedName : _module.getDependencies().keySet()) {
      if (map.containsKey(qualifiedName)) {
        ModuleNode cNode = map.get(qualifiedName);

        // This node depends on cNode, so topologicalSort places cNode first.
        Edge<ModuleNode> e1 = new Edge<ModuleNode>(this, cNode);
        addDependency(e1);

        Edge<ModuleNode> e2 = new Edge<ModuleNode>(cNode, this);
      }
    }
  }

  public Program getProgram() { return _program; }
}
