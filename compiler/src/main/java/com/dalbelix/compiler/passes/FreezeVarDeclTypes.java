package com.dalbelix.compiler.passes;

import com.dalbelix.compiler.VarDecl;
import com.dalbelix.compiler.generic.Walk;

import datalog.ast.ASTNode;
import datalog.ast.Program;
import datalog.ast.Scope;

/**
 * This pass freezes the type of all variable declarations in the program. This
 * makes sure that the types of the variables are in fact fixed after calling
 * this pass. See {@link VarDeclFactory#startRequiringTypes()} for more details.
 */
public class FreezeVarDeclTypes implements Walk
{
	public static void exec(Program program)
	{
		program.bottomupWalk(new FreezeVarDeclTypes());
		// The factory starts requiring types only after every existing declaration has had its
		// type fixed.
		program.getVarDeclFactory().startRequiringTypes();
	}

	private FreezeVarDeclTypes() {}

	public <T extends ASTNode> void apply(ASTNode<T> node)
	{
		// Only scopes hold variable declarations; other nodes are passed over.
		if (node instanceof Scope) {
			Scope scope = (Scope)node;
			for (VarDecl var: scope.getVarDecls())
				var.fixType();
		}
	}
}
