package com.dalbelix.datastructure;

import datalog.ast.ASTNode;
import datalog.ast.SimpleAtom;

/**
 * holds <code>SimpleAtom</code>s in the <code>InsertionDependencyGraph</code>.
 *
 */
public
class InsertionNode extends AbstractNode<InsertionNode> {
  /**
   * the <code>SimpleAtom</code> associated with the current <code>InsertionNode</code>.
   */
  private final SimpleAtom _atom;

  /**
   * construct a new <code>InsertionNode</code>.
   *
   * @param atom to be associated with the current <code>InsertionNode</code>.
   */
  public InsertionNode(SimpleAtom atom) {
    assert atom != null;
    _atom = atom;
  }

  /**
   * retrieve the insertion atom associated with the caller's node
   */
  public SimpleAtom getSimpleAtom() { return _atom; }

  @Override
  public Option<? extends ASTNode<?>> reportingASTNode() {
    // The atom is always present, so error reports can always point at it.
    return Option.<ASTNode<?>>some(_atom);
  }

  /**
   * add a dependency from the current <code>InsertionNode</code> with the argument directing towards the provided
   * insertion node.
   *
   * @param n <code>InsertionNode</code> to direct to.
   */
  public void addDependencyTo(InsertionNode n) {
    assert n != null;

    // The edge runs from this to n and has no flags set; the sort places n before this.
    Edge<InsertionNode> e = new Edge<InsertionNode> (this, n);
    addDependency(e);
  }
}
