package com.dalbelix.datastructure;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * Abstract class for dependency graphs
 */
public abstract class AbstractDependencyGraph<N extends Node<N>>
{
  /**
   * List of strongly connected components in the graph. By default, the list
   * is empty and it is computed by calling computeStronglyConnectedComponents.
   */
  protected List<StronglyConnectedComponent> sccs;

  /**
   * Constructor.
   */
  public AbstractDependencyGraph()
  {
    // Components accumulate across calls, because computeStronglyConnectedComponents never clears
    // this list.
    sccs = new ArrayList<StronglyConnectedComponent>();
  }

  /**
   * Computes strongly connected components of the graph by performing a Tarjan
   * preorder depth-first traversal.
   */
  public void computeStronglyConnectedComponents(Collection<N> nodes)
  {
    Stack<N> stack = new Stack<N>();

    int index = 0;
    for (N n : nodes)
    {
      // Only nodes with index -1 start a traversal. Nodes left over from an earlier run must be
      // reset to -1, or they are skipped. The index keeps counting across roots, so every index is
      // unique.
      if (n.getIndex() == -1) {
        index = tarjan(n, stack, index);
      }
    }

    // This runs only after every node has its composite parent set.
    for (StronglyConnectedComponent scc : sccs)
      scc.populateDependencies();
  }

  protected void addScc(StronglyConnectedComponent scc)
  {
    sccs.add(scc);
  }

  protected int tarjan(N n, Stack<N> stack, int index)
  {
    n.setIndex(index);
    n.setLowlink(index);
    stack.push(n);
    index++;

    for (Edge<N> e : n.dependencies())
    {
      N toNode = e.pointsTo();
      if (toNode.getIndex() == -1)
      {
        index = tarjan(toNode, stack, index);
        if (n.getLowlink() > toNode.getLowlink())
          n.setLowlink(toNode.getLowlink());
      }
      else if (stack.contains(toNode))
      {
        if (toNode.getIndex() < n.getLowlink())
          n.setLowlink(toNode.getIndex());
      }
    }

    // n is the root of a component. The stack is popped down to and including n.
    if (n.getLowlink() == n.getIndex())
    {
      StronglyConnectedComponent scc = new StronglyConnectedComponent();
      while (stack.peek() != n)
      {
        N node = stack.pop();
        scc.addNode(node);
        node.setCompositeParent(scc);
      }
      scc.addNode(n);
      n.setCompositeParent(scc);
      stack.pop();

      addScc(scc);
    }

    // Returns the next unused index for the caller to continue with.
    return index;
  }

  /**
   * Gets strongly connected components of the graph.
   */
  public Collection<StronglyConnectedComponent> getStronglyConnectedComponents()
  {
    return sccs;
  }

  /**
   * Tries each outgoing edge into inputNodes, takes the shortest path back to source and prepends
   * that edge. A self edge gives a one-edge cycle. The result is null if no edge into inputNodes
   * leads back to source. With strict <, the first of several equally short cycles is kept.
   */
  public Path<N> shortestCycle(Collection<N> inputNodes, N source)
  {
    Path<N> path = null;
    for (Object edgeO : source.dependencies())
    {
      Edge edge = (Edge) edgeO;
      if (!inputNodes.contains((N) edge.pointsTo())) continue;

      Path<N> shortest = shortestPath(inputNodes,
          (N) edge.pointsTo(), source);
      if (shortest.edges().size() == 0 && !source.equals(edge.pointsTo())) continue;

      if (path == null || shortest.edges().size() < path.edges().size())
      {
        path = shortest;
        path.add(0, edge);
      }
    }

    return path;
  }

  public Path<N> shortestCycle(Collection<N> inputNodes, N source, N target)
  {
    // When source and target differ, the cycle is the path source to target joined with the path
    // target to source.
    if (!source.equals(target))
    {
      Path<N> sourceToTarget = shortestPath(inputNodes, source, target);
      Path<N> targetToSource = shortestPath(inputNodes, target, source);
      if (sourceToTarget.edges().size() == 0 || targetToSource.edges().size() == 0) return null;
      sourceToTarget.absorb(targetToSource);
      return sourceToTarget;
    }

    Path<N> path = null;

    for (Object edgeO : source.dependencies())
    {
      Edge edge = (Edge) edgeO;
      if (!inputNodes.contains((N) edge.pointsTo())) continue;

      Path<N> shortest = shortestPath(inputNodes,
          (N) edge.pointsTo(), target);
      if (shortest.edges().size() == 0 && !target.equals(edge.pointsTo())) continue;

      if (path == null || shortest.edges().size() < path.edges().size())
      {
        path = shortest;
        path.add(0, edge);
      }
    }

    return path;
  }

  /**
   * Uses Dijkstra's algorithm to find the shortest path in a given Collection
   * of Nodes. The result is a Path containing the edges that specify the
   * path.
   */
  public Path<N> shortestPath(Collection<N> inputNodes,
    N source, N target)
  {
    // Generally we add the Nodes to be considered to this LinkedList.
    Collection<N> nodes = new LinkedList<N>(inputNodes);

    // Lengths from source to each Node
    Map<N, Integer> distToTarget = new LinkedHashMap<N, Integer>();
    // A null distance means the node has not been reached yet.
    for (N node : nodes)
      distToTarget.put(node, null);

    // Map specifying the previous Node in the graph for each Node
    Map<N, N> previous = new LinkedHashMap<N, N>();
    distToTarget.put(source, 0);

    // Repeat until there are no Nodes to be considered anymore
    while (nodes.size() > 0)
    {
      // The minimum is found by a linear scan, so the search is quadratic in the node count. Every
      // edge counts as length 1.
      N smallestDistNode = null;
      int smallestDist = -1;
      for (N node : nodes)
      {
        // Get the distance from the source to this Node
        Integer dist = distToTarget.get(node);

        // If the distance can be reached then check if it's the shortest
        // distance so far
        if (dist != null && (smallestDistNode == null || dist < smallestDist))
        {
          smallestDistNode = node;
          smallestDist = dist;
        }
      }

      // If the Node with the shortest distance is the target we know we've
      // reached the end of our search
      if (smallestDistNode == null || smallestDistNode == target)
        break;

      // Remove the closest Node from the list of Nodes still to consider
      nodes.remove(smallestDistNode);

      // Get the distance to compare this distance against
      int newDist = smallestDist + 1;

      // Update the distances of the closest Node's neighbors if a shorter
      // one was found
      for (Edge<N> edge : smallestDistNode.dependencies())
      {
        N neighbor = edge.pointsTo();

        // Neighbors outside inputNodes may get a distance and a predecessor. They are never
        // picked, because they are not in nodes.
        Integer neighborDist = distToTarget.get(neighbor);
        if (neighborDist == null || newDist < neighborDist)
        {
          distToTarget.put(neighbor, newDist);
          previous.put(neighbor, smallestDistNode);
        }
      }
    }

    // Build the path, working backwards from the target.
    Path<N> path = new Path<N>();
    N prevNode, currNode = target;
    // If target was never reached, it has no predecessor and the path comes back empty. The walk
    // stops at source, because source keeps distance 0 and so never gets a predecessor.
    while ((prevNode = previous.get(currNode)) != null)
    {
      Edge<N> edge = prevNode.edgeTo(currNode);
      // edgeTo returns the first matching edge, so parallel edges always resolve to the same one.
      if (edge == null) throw new RuntimeException("Edge from " + prevNode +
        " to " + currNode + " is null!");
      path.add(0, edge);
      currNode = prevNode;
    }

    return path;
  }

}
