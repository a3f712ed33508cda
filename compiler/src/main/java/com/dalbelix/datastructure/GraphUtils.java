package com.dalbelix.datastructure;

import com.dalbelix.compiler.InternalCompilerException;

import datalog.ast.ASTNode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class GraphUtils {

  /**
   * Carries the edge that closed a cycle: from is the node being visited, and to is the node still
   * on the DFS stack.
   */
  public static class SortException extends RuntimeException {

    private final Node<?> _from;
    private final Node<?> _to;

    public SortException(Node<?> from, Node<?> to) {
      _from = from;
      _to   = to;
    }

    public Node<?> getFrom() { return _from; }
    public Node<?> getTo()   { return _to; }
  }

  /**
   * Sort a graph into a list ordered by DFS time.  Ties will be broken
   * arbitrarily.
   *
   * @param nodes the nodes to sort
   */
  public static <N extends Node<N>> List<N> topologicalSort(Collection<N> nodes) {
    assert nodes != null;
    return topologicalSort(nodes, nodes);
  }



    /**
   * Sort a graph into a list ordered by DFS time.  Ties will be broken
   * arbitrarily.  Useful when you only want to order a subgraph.
   *
   * @param order the subset of nodes to output
   *
   * @param nodes the subset of nodes used to generate the ordering,
   * i.e., the graph, or null if all.
   */
  public static <N extends Node<N>> List<N> topologicalSort(Collection<N> order, Collection<N> nodes) {
    assert order != null;
    return topologicalSort(order, nodes, 0);
  }



  /**
   * Sort a graph into a list ordered by DFS time.  Ties will be broken
   * arbitrarily.  Useful when you only want to order a subgraph and especially when
   * you want DFS times to be in the a fixed range.
   *
   * @param order the subset of nodes to output
   *
   * @param nodes the subset of nodes used to generate the ordering,
   * i.e., the graph, or null if all.
   */
  public static <N extends Node<N>> List<N> topologicalSort(Collection<N> order, Collection<N> nodes, int startTime) {
    assert order != null;
    assert startTime >= 0;

    // Each visited node uses two ticks. From startTime 0, a single node gets discover 1 and finish
    // 2.
    int currentTime = startTime;

    // Resets colours first, so nodes marked by an earlier sort are visited again.
    for (N n : order) {
      n.setColor(Node.Color.WHITE);
    }

    for (N n : order) {
      if (n.getColor() == Node.Color.WHITE) {
        currentTime = dfsVisit(currentTime, n, nodes);
      }
    }

    ArrayList<N> topSortList = new ArrayList<N> (order);

    // Sorted by ascending finish time. A dependency finishes before the node that reaches it, so
    // dependencies come first.
    Collections.sort(topSortList, (Comparator<N>) NodeDFSComparator.getInstance());

    return topSortList;
  }

  protected static <N extends Node<N>> int dfsVisit(int time, N node, Collection<N> nodes) {
      assert time>=0; assert node != null;

    node.setColor(Node.Color.GRAY);
    int currentTime = time + 1;
    node.setDiscoverTime(currentTime);

    for (Edge<N> e : node.dependencies()) {
        N n = e.pointsTo();
        // A null nodes collection means every edge is followed. Otherwise, edges leaving the
        // subgraph are ignored.
        if (nodes == null || nodes.contains(n)) {
            switch (n.getColor()) {
                case WHITE:
                    currentTime = dfsVisit(currentTime, n, nodes);
                    break;

                // A GRAY target is still on the stack, so the edge closes a cycle. Self-loops are
                // tolerated, and BLACK targets are already done.
                case GRAY:
                  if (n != node) {
                      throw new SortException(node, n);
                  }
            }
        } else {
            continue;
        }
    }

    currentTime++;
    node.setColor(Node.Color.BLACK);
    node.setFinishTime(currentTime);
    return currentTime;
  }
  
  //this method runs in quadratic time
  public static<N extends Node<N>> void verifyTopologicalSort(ArrayList<N> topSortList) {
      int  lsize = topSortList.size();
      for (int i = 0; i < lsize; i++) {
          N current = topSortList.get(i);
          Collection<Edge<N>> deps = current.dependencies();
          for (Edge e : deps) {
            
          N next = (N) e.pointsTo();
          // A dependency missing from the list gives -1 and is never reported.
          int nexti = topSortList.indexOf(next);

          // A dependency placed after its dependent violates the order that topologicalSort
          // produces.
          if (i < nexti) {
             Option<? extends ASTNode<?>> optReportingASTNode = current.reportingASTNode();
             if (optReportingASTNode.isSome()) {
                 throw new InternalCompilerException(optReportingASTNode.unwrap(), "Bad topological sort");
             }
             else {
                 throw new InternalCompilerException("Unknown reportingASTNode");
             }
          }
          }
        }
  }

  final static class NodeDFSComparator<N extends Node<N>> implements Comparator<N>, Serializable {

    private NodeDFSComparator() {}

    private static final NodeDFSComparator<?> INSTANCE = new NodeDFSComparator();

    public static <N extends Node<N>> NodeDFSComparator<N> getInstance() {
      return (NodeDFSComparator<N>) INSTANCE;
    }

    public int compare(N node1, N node2) {
      // Ascending finish time; equal times compare as 0.
      return node1.getFinishTime() - node2.getFinishTime();
    }
  }
}
