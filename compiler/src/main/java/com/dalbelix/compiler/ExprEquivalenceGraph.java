/*
 * Records pairwise equivalences between expressions as a graph, so that groups of mutually
 * equivalent expressions can be found as strongly connected components. Each distinct expression
 * gets one ExprNode through a map keyed by structural equality. Every equivalence adds an edge in
 * each direction. Callers add all equivalences first, then call
 * computeStronglyConnectedComponents, which hands the nodes to the superclass in first-seen order.
 */
package com.dalbelix.compiler;

import com.dalbelix.datastructure.AbstractDependencyGraph;
import com.dalbelix.datastructure.Edge;

import datalog.ast.Constant;
import datalog.ast.Expr;
import datalog.ast.StructWrapper;

import java.util.LinkedHashMap;
import java.util.Map;

public class ExprEquivalenceGraph extends AbstractDependencyGraph {


	/**
	 * Map key that treats expressions as equal when equiv holds; two constants must also share
	 * their fixed type, so equiv constants of different types stay separate nodes.
	 */
	private static class Wrapper extends StructWrapper<Expr> {

		protected Wrapper(Expr node) {
			super(node);
		}
		
		public static Wrapper newInstance(Expr node) {
			return new Wrapper(node);
		}
		
		@Override
		public boolean equals(Object o) {
			if (!(o instanceof Wrapper))
				return false;
			Wrapper that = (Wrapper) o;
			Expr thisExpr = getNode();
			Expr thatExpr = that.getNode();
			boolean result = thisExpr.equiv(thatExpr);
			if (thisExpr instanceof Constant && thatExpr instanceof Constant) {
				result &= ((Constant)thisExpr).getFixedType().equals(((Constant)thatExpr).getFixedType());
			}
			return result;
		}

		@Override
		public int hashCode() {
			Expr e = getNode();
			int hash = e.structHash();
			// XORs in the fixed type's hash so constants stay consistent with equals.
			if (e instanceof Constant) {
				hash ^= ((Constant)e).getFixedType().hashCode();
			}
			return hash;
		}
	}
	
	Map<Wrapper, ExprNode> _expr2Node = new LinkedHashMap<Wrapper, ExprNode>();

	@Override
	public String toString() {
		return pp();
	}
	
	public void addEquivalence(Expr e1, Expr e2) {
		assert e1 != null;
		assert e2 != null;
		ExprNode e1Node = getExprNode(e1);
		ExprNode e2Node = getExprNode(e2);
		// Edges go both ways so the two nodes always end up in the same strongly connected
		// component.
		Edge<ExprNode> edge1 = new Edge<ExprNode>(e1Node, e2Node); 
		e1Node.addDependency(edge1);
		Edge<ExprNode> edge2 = new Edge<ExprNode>(e2Node, e1Node); 
		e2Node.addDependency(edge2);
	}
	
	protected ExprNode getExprNode(Expr e) {
		assert e != null;
		// A fresh wrapper is built for each lookup; the first expression seen for a structure is
		// the one kept in the node.
		Wrapper exprWrapper = Wrapper.newInstance(e);
		if (_expr2Node.containsKey(exprWrapper)) {
			return _expr2Node.get(exprWrapper);
		} else {
			ExprNode eNode = new ExprNode(e);
			_expr2Node.put(exprWrapper, eNode);
			return eNode;
		}
	}

	public void computeStronglyConnectedComponents() {
		super.computeStronglyConnectedComponents(_expr2Node.values());
	}
	
	public String pp() {
		StringBuilder sb = new StringBuilder();
		for (ExprNode exprNode : _expr2Node.values()) {
			Expr expr = exprNode.getExpr();
			sb.append(expr.pp());
			sb.append("\n");
			for (Edge<ExprNode> depEdge : exprNode.dependencies()) {
				sb.append("  -> ");
				sb.append(depEdge.pointsTo().pp());
				sb.append("\n");
			}
		}
		return sb.toString();
	}
}
