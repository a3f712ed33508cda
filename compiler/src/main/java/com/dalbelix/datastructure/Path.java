/*
 * Holds an ordered list of edges forming a path through a graph of Node objects. reportingASTNode
 * scans the edges in order and returns the reporting AST node of the first non-synthetic source
 * node that has one, or none.
 */
package com.dalbelix.datastructure;

import datalog.ast.ASTNode;

import java.util.ArrayList;
import java.util.List;

public class Path<NODET extends Node<NODET>> {

    List<Edge<NODET>> edges = new ArrayList<Edge<NODET>>();

    public Path()
    {

    }

    public void add(Edge<NODET> edge)
    {
        edges.add(edge);
    }

    public void add(int index, Edge edge)
    {
        edges.add(index, edge);
    }

    public List<Edge<NODET>> edges()
    {
        return edges;
    }


    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        for(Edge<NODET> e: edges)
        {
            sb.append(e.toString()+"\n");
        }
        return sb.toString();
    }

    public void absorb(Path<NODET> p)
    {
        // Appends the other path's edges after this path's own, keeping their order.
        edges.addAll(p.edges());
    }

    public Option<? extends ASTNode<?>> reportingASTNode()
    {
        for(Edge<NODET> edge: edges)
        {
            NODET node = edge.comeFrom();
            // Synthetic nodes are skipped so the node reported comes from a non-synthetic source.
            if(node.isSynthetic())
            {
                continue;
            }

            Option<? extends ASTNode<?>> rnode = node.reportingASTNode();
            if(rnode.isSome())
            {
                return rnode;
            }
        }
        return Option.<ASTNode<?>>none();
    }
}
