/*
 * Wraps one variable or constant expression as a dependency-graph node and offers that expression
 * as the AST node for reporting problems.
 */
package com.dalbelix.compiler;

import com.dalbelix.datastructure.AbstractNode;
import com.dalbelix.datastructure.Node;
import com.dalbelix.datastructure.Option;

import datalog.ast.ASTNode;
import datalog.ast.Constant;
import datalog.ast.Expr;
import datalog.ast.StructWrapper;
import datalog.ast.VarName;

public class ExprNode 
     extends AbstractNode<ExprNode> 
  implements Node<ExprNode> {
		
	StructWrapper<Expr> _expr;
	
	public ExprNode(Expr expr) {
		// Only variables and constants may become nodes; with assertions on, any other expression
		// fails here.
		assert (expr instanceof VarName) || (expr instanceof Constant);
		_expr = StructWrapper.newInstance(expr);
	}
	
	public Expr getExpr() {
		return _expr.getNode();
	}

	@Override
	public Option<? extends ASTNode<?>> reportingASTNode() {
		return Option.some(_expr.getNode());
	}

	public String pp() {
		return _expr.getNode().pp();
	}

}
