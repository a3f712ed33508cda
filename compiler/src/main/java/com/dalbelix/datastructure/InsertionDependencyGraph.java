package com.dalbelix.datastructure;

import com.dalbelix.compiler.InternalCompilerException;

import datalog.ast.Expr;
import datalog.ast.SimpleAtom;
import datalog.ast.VarName;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Specialization of a dependency graph for ordering insertions of
 * entities, constructors, and refinement type facts among each other.
 *
 **/
public class InsertionDependencyGraph extends AbstractDependencyGraph<InsertionNode> {

  /**
   * List of all insertion atoms
   */
  private final Collection<InsertionNode> _nodes = new LinkedList<InsertionNode> ();

  /**
   * Mapping from each variable represented by an insertion point to the insertion node which refers to this.
   */
  private final Map<String, InsertionNode> _exprMap = new LinkedHashMap<String, InsertionNode> ();

  // Constructor

  /**
   * Construct a new insertion dependency graph.
   **/
  public InsertionDependencyGraph() {
  }

  /**
   * add an entity predicate (e.x. jury_juror(_)) to the graph.
   *
   * @param atom the entity predicate to be added
   */
  public void addEntity(SimpleAtom atom) {
    assert atom != null;

    InsertionNode iNode = new InsertionNode(atom);

    // First argument should always be a variable
    Expr e = atom.getArg(0);
    if (e instanceof VarName) {
      String name = ((VarName) e).getName();
      // Only the first entity bound to a variable name is kept; later ones with the same name are
      // still added as nodes.
      if (!_exprMap.containsKey(name)) {
        _exprMap.put(name, iNode);
      }
      // Dependencies can only be traced to entities added before the atom that refers to them, so
      // the order of add calls matters.
      _nodes.add(iNode);
    } else {
      // Entities whose first argument is not a variable cannot be looked up by name, so they are
      // rejected.
      throw new InternalCompilerException(atom,
       "found an entity where the argument is not a varname!");
    }
  }

  /**
   * Helper function that, given an insertion node and a reference to a VarName,
   * retrieves the AST node of the insert to which that reference points and
   * adds the needed insert->insert dependency.
   *
   * @param n a Node in which a Var appears
   * @param e the variable which should be traced
   */
  private void addBeforeDependency(InsertionNode n, Expr e) {
    assert n != null; assert e != null;
    if (e instanceof VarName) {
      String name = ((VarName) e).getName();
      // Non-variable arguments and unknown names add no edge.
      if (_exprMap.containsKey(name)) {
        // n depends on the entity for this variable, so the sort places that entity's insert
        // before n.
        n.addDependencyTo(_exprMap.get(name));
      }
    }
  }

  /**
   * Helper function that, given an insertion node and a reference to a VarName,
   * retrieves the AST whose node holds the referenced VarName and adds the
   * needed referenced->new dependency.
   *
   * @param n a Node in which a Var appears
   * @param e the variable which should be traced
   */
  private void addAfterDependency(InsertionNode n, Expr e) {
    assert n != null; assert e != null;
    if (e instanceof VarName) {
      String name = ((VarName) e).getName();
      if (_exprMap.containsKey(name)) {
        // The existing entity now depends on n, so the sort places n before that entity's insert.
        _exprMap.get(name).addDependencyTo(n);
      }
    }
  }

  /**
   * add a constructor predicate (e.x. jury_juror(_, X, Y) -> foo(X), bar(Y).) to the graph.
   *
   * @param atom the constructor predicate to be added
   */
  public void addConstructor(SimpleAtom atom) {
    assert atom != null;

    InsertionNode iNode = new InsertionNode(atom);

    // Constructors must be ordered after their arguments.
    // However, arguments may not all be in the graph yet,
    // so only dependencies on already known variables are kept.
    for (int i = 0; i < atom.getKeys(); i++) {
      Expr e = atom.getArg(i);
      addBeforeDependency(iNode, e);
    }
    // The argument right after the keys is the constructed value, whose entity must follow this
    // constructor.
    Expr e = atom.getArg(atom.getKeys());
    addAfterDependency(iNode, e);

    _nodes.add(iNode);
  }

  /**
   * add a reference-mode predicate (e.x. jury:name(X:Y)) to the graph.
   *
   * @param atom the refmode predicate to be added
   */
  public void addRefmode(SimpleAtom atom) {
    assert atom != null;

    InsertionNode iNode = new InsertionNode(atom);

    // RefModes must be ordered after their first argument.
    // However, the argument may not be in the graph yet,
    // so only a dependency on an already known variable is kept.
    Expr ve = atom.getArg(0);
    addAfterDependency(iNode, ve);

    _nodes.add(iNode);
  }

  /**
   * detect cycles between the insertion nodes.  In particular, in the graph,
   * examine the path between the source insertion node, <code> source </code> and the
   * target insertion node, <code> target </code>.  If there is a path between
   * <code> source </code> and <code> target </code> then requiring <code> source </code>'s insert prior to <code> target
   * </code>'s insert creates a cycle.
   *
   * @param source origin insertion node in the graph
   * @param target target insertion node in the graph
   */
  public Path<InsertionNode> shortestPath(InsertionNode source,
					  InsertionNode target) {
    assert source != null; assert target != null;
    // The search runs over every node added so far, not only over entities.
    return shortestPath(_nodes, source, target);
  }

  /**
   * given that there is no cycle between insertion nodes in the graph, find a valid sort
   * describing the correct order of phases for insertion.
   */
  public List<SimpleAtom> sort() {
    // Throws GraphUtils.SortException if the added dependencies form a cycle.
    List<InsertionNode> ordered = GraphUtils.topologicalSort(_nodes);

    List<SimpleAtom> result = new LinkedList<SimpleAtom>();
    for (InsertionNode iNode : ordered) {
      result.add(iNode.getSimpleAtom());
    }
    return result;
  }
}
