package com.dalbelix.datastructure;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 *  Abstract base class that implements the functionality common to all
 *  graph nodes. A graph is a set of Nodes connected together in a structure
 *  defined by the edges.
 */
public abstract class AbstractNode<NODET extends Node<NODET>> implements Node<NODET>
{

  // Outgoing dependency edges, created lazily.
  private ArrayList<Edge<NODET>> dependencyEdges = null;

  /**
   * Containing composite component.
   */
  protected CompositeNode compositeParent = null;

  /**
   * Gets composite component that contains this node.
   */
  public CompositeNode getCompositeParent()
  {
    return compositeParent;
  }

  /**
   * Sets containing composite component.
   */
  public void setCompositeParent(CompositeNode parent)
  {
    // A parent can be replaced through this setter but never set back to null.
    assert parent != null;

    compositeParent = parent;
  }

  /**
   * Discovery time of the node
   */
  int discoverTime = -1;

  /**
   * Finishing time of the node
   */
  int finishTime = -1;

  /**
   * Color associate of this node. Defaults to WHITE.
   */
  private Color _color = Color.WHITE;

  /**
   * Sets the discovery time of this node.
   */
  public void setDiscoverTime(int i)
  {
    discoverTime = i;
  }

  /**
   * Gets the discovery time of this node.
   */
  public int getDiscoverTime()
  {
    return discoverTime;
  }

  /**
   * Sets the finishing time of this node.
   */
  public void setFinishTime(int i)
  {
    finishTime = i;
  }

  /**
   * Gets the finishing time of this node.
   */
  public int getFinishTime()
  {
    return finishTime;
  }

  /**
   * Sets color of this node.
   */
  public void setColor(Color color)
  {
    _color = color;
  }

  /**
   * Gets the color of this node.
   */
  public Color getColor()
  {
    return _color;
  }

  /**
   * Index of the node in Tarjan's Algorithm.
   */
  int index = -1;

  /**
   * Low-link value in Tarjan's Algorithm.
   */
  int lowlink = -1;

  /**
   * Sets index of this node; used in Tarjan's Algorithm.
   */
  public void setIndex(int i)
  {
    index = i;
  }

  /**
   * Gets index of this node; used in Tarjan's Algorithm.
   */
  public int getIndex()
  {
    return index;
  }

  /**
   * Sets lowlink value of this node; used in Tarjan's Algorithm.
   */
  public void setLowlink(int i)
  {
    lowlink = i;
  }

  /**
   * Gets lowlink value of this node; used in Tarjan's Algorithm.
   */
  public int getLowlink()
  {
    return lowlink;
  }

  /**
   * Returns true if this node depends, directly or transitively, on bn
   * (false otherwise).
   */
  @SuppressWarnings("unchecked")
  public boolean dependsOn(NODET bn)
  {
    assert bn != null;

    return dependsOnVisited(bn, Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>()));
  }

  /**
   * Walks the dependencies of this node, skipping nodes already in visited.
   */
  @SuppressWarnings("unchecked")
  private boolean dependsOnVisited(NODET bn, Set<Object> visited)
  {
    if (dependencyEdges == null || !visited.add(this))
      return false;

    for (Edge<NODET> e : dependencyEdges)
    {
      // The target is matched by identity, while edgeTo matches by equals.
      NODET t = e.pointsTo();
      if (t == bn)
        return true;
      if (t instanceof AbstractNode)
      {
        if (((AbstractNode<NODET>) t).dependsOnVisited(bn, visited))
          return true;
      }
      else if (t.dependsOn(bn))
        return true;
    }
    return false;
  }

  /**
   * Returns the edge from this node to other.
   */
  public Edge<NODET> edgeTo(NODET other)
  {
    assert other != null;

    if (dependencyEdges == null)
      return null;

    for (Edge<NODET> edge : dependencyEdges)
    {
      if (edge.pointsTo().equals(other))
        return edge;
    }

    return null;
  }

  /**
   * Strips the :first, :last, :next, :offset suffixes from an entity name.
   */
  protected static String stripOrdered(String s)
  {
    assert s != null;

    // Strips at most one suffix; the numbers are the suffix lengths. For example, "p:first" gives
    // "p", and "p:next:last" gives "p:next".
    if (s.endsWith(":first"))
      return s.substring(0, s.length() - 6);
    else if (s.endsWith(":last") || s.endsWith(":next"))
      return s.substring(0, s.length() - 5);
    else if (s.endsWith(":offset"))
      return s.substring(0, s.length() - 7);
    return s;
  }

  /**
   * Gets the collection of edges that represents the dependencies of this node.
   */
  public ArrayList<Edge<NODET>> dependencies()
  {
    // Returns the internal list, creating it on first use. Callers that add to it change this
    // node's dependencies directly.
    if (dependencyEdges == null)
      dependencyEdges = new ArrayList<Edge<NODET>>(1);
    return dependencyEdges;
  }

  /**
   * Adds a dependency.
   */
  public void addDependency(Edge<NODET> e)
  {
    assert e != null;

    if (dependencyEdges == null)
      dependencyEdges = new ArrayList<Edge<NODET>>(1);
    dependencyEdges.add(e);
  }

  /**
   * Clears all dependencies.
   */
  public void clearDependencies()
  {
    // The self-edge lists are cached on first use and are not refreshed by adding, clearing or
    // removing dependencies.
    if (dependencyEdges != null)
      dependencyEdges.clear();
  }

  /**
   * Removes a set of dependencies.
   */
  public void removeDependencies(Collection<Edge<NODET>> edges)
  {
    if (dependencyEdges != null)
      dependencyEdges.removeAll(edges);
  }

  /**
   * Checks if node has a negated or non-negated (as requested) self edge.
   */
  public boolean hasSelfEdge(boolean negated)
  {
    return !selfEdges(negated).isEmpty();
  }

  /**
   * List of self edges of the node.
   */
  ArrayList<Edge<NODET>> selfEdges = null;

  /**
   * List of negated self edges of the node.
   */
  ArrayList<Edge<NODET>> negatedSelfEdges = null;

  /**
   * Computes self edges of the node.
   */
  @SuppressWarnings("unchecked")
  private void computeSelfEdges()
  {
    selfEdges = new ArrayList<Edge<NODET>>(2);
    if (dependencyEdges != null)
    {
      for (Edge<NODET> e : dependencyEdges)
      {
        // A self edge is one whose target is this exact object. Negated self edges are kept apart
        // from the others.
        if (e.pointsTo() == this && !e.isNegative())
        {
          selfEdges.add(e);
        }
      }
    }
  }

  /**
   * Computes negated self edges of the node.
   */
  @SuppressWarnings("unchecked")
  private void computeNegatedSelfEdges()
  {
    negatedSelfEdges = new ArrayList<Edge<NODET>>(2);
    if (dependencyEdges != null)
    {
      for (Edge<NODET> e : dependencyEdges)
      {
        if (e.pointsTo() == this && e.isNegative())
        {
          negatedSelfEdges.add(e);
        }
      }
    }
  }

  /**
   * Gets non-negated/negated self edges of this node, computing them on
   * first use.
   */
  public List<Edge<NODET>> selfEdges(boolean negated)
  {
    if (negated)
    {
      if (negatedSelfEdges == null)
        computeNegatedSelfEdges();
      return negatedSelfEdges;
    }
    else
    {
      if (selfEdges == null)
        computeSelfEdges();
      return selfEdges;
    }
  }

  /**
   * Checks if node is associated with a synthetic predicate
   */
  public boolean isSynthetic()
  {
    // Returns false by default. Subclasses for synthetic predicates override this.
    return false;
  }

}
