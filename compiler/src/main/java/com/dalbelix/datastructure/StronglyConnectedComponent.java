/*
 * Groups graph nodes into one composite node. Members are appended with addNode, and dependencies
 * between components are derived from the edges of their members. createDependencyTo adds a single
 * edge to another composite, and that edge is explicit only if some member has a non-implicit edge
 * to a target member. edges() collects the edges that stay within the component, while
 * reportingASTNode and isSynthetic summarise the members.
 */
package com.dalbelix.datastructure;

import datalog.ast.ASTNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

public class StronglyConnectedComponent extends CompositeNode implements Node {

  /**
   * Allocated lazily, with capacity one, by the first addNode or memberNodes call.
   */
  private ArrayList<Node> nodes = null;

  @Override
  public List<Node> memberNodes() {
    if (nodes == null) {
      this.nodes = new ArrayList<Node>(1);
    }
    return nodes;
  }

  @Override
  protected void createDependencyTo(CompositeNode target, boolean isNegative) {
    // Starts implicit and flips at the first non-implicit edge from any member to any target
    // member, which exits all loops. If every such edge is implicit, or none exists, the new edge
    // stays implicit.
    boolean implicit = true;
    List<Node> nodes = memberNodes();
    List<? extends Node> targetNodes = target.memberNodes();
    int nodesSize = nodes.size();
    int targetNodesSize = targetNodes.size();
    outerloop:
    for (int i = 0; i < nodesSize; i++) {
      Node node = nodes.get(i);
      List<Edge> dependencies = node.dependencies();
      int dependenciesSize = dependencies.size();
      for (int j = 0; j < dependenciesSize; j++) {
        Edge<Node> edge = dependencies.get(j);
        Node pointsTo = edge.pointsTo();
        for (int k = 0; k < targetNodesSize; k++) {
          Node targetNode = targetNodes.get(k);

          if (pointsTo.equals(targetNode) && !edge.isImplicit()) {
            implicit = false;
            break;
          }
        }
        if (!implicit) {
          break outerloop;
        }
      }
    }
    Edge<CompositeNode> edge = new Edge<CompositeNode>(this, target, isNegative,
        implicit);
    addDependency(edge);
  }

  void addNode(Node n) {
    if (nodes == null) {
      this.nodes = new ArrayList<Node>(1);
    }
    this.nodes.add(n);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    for (Node n : nodes) {
      sb.append(n.toString() + "\n");
    }
    return sb.toString();
  }

  boolean contains(Node n) {
    return nodes.contains(n);
  }

  @Override
  public Option<? extends ASTNode<?>> reportingASTNode() {
    for(Node node : nodes) {
      if(node.isSynthetic()) {
        continue;
      } else {
        return node.reportingASTNode();
      }
    }
    return Option.none();
  }

  public int size() {
    return nodes.size();
  }

  public Collection<Edge<Node>> edges() {
    // Keeps only edges whose target is also a member, in member order and then dependency order;
    // each membership check scans the member list.
    Vector<Edge<Node>> edges = new Vector<Edge<Node>>();
    for(Node n : nodes) {
      for(Object edgeObj : n.dependencies()) {
        Edge<Node> e = (Edge<Node>)edgeObj;
        if(contains(e.pointsTo()))
          edges.add(e);
      }
    }
    return edges;
  }

  @Override
  public boolean isSynthetic() {
    for(Node n : nodes) {
      if(!n.isSynthetic()) {
        return false;
      }
    }
    return true;
  }
}
