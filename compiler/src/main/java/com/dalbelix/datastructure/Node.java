/*
 * Declares what a dependency-graph node exposes: per-node traversal slots (index, lowlink,
 * discover and finish times, color), its outgoing and self edges, and a link to a composite
 * parent.
 */
package com.dalbelix.datastructure;

import datalog.ast.ASTNode;

import java.util.List;

public interface Node<NODET extends Node<NODET>> {
    /**
     * The three colors track a node from unvisited to in progress to done.
     */
    public static enum Color {
        WHITE,                  // Initial color
        GRAY,                   // Being visited
        BLACK                   // Done
    }
    public void setIndex(int index);
    public int getIndex();
    public void setLowlink(int lowlink);
    public int getLowlink();
    public void setDiscoverTime(int discoverTime);
    public int getDiscoverTime();
    public void setFinishTime(int finishTime);
    public int getFinishTime();
    public void setColor(Color color);
    public Color getColor();
    
    public boolean isSynthetic();
    
    /* Used for error reporting, corrects location info */
    public Option<? extends ASTNode<?>> reportingASTNode();    
    
    public List<Edge<NODET>> dependencies();
    public boolean dependsOn(NODET item);
    
    public List<Edge<NODET>> selfEdges(boolean transitive);
    
    public Edge<NODET> edgeTo(NODET target);
    
    public void setCompositeParent(CompositeNode ast);
    public CompositeNode getCompositeParent();
}
