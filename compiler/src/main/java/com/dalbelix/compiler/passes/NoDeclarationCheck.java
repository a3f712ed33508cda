package com.dalbelix.compiler.passes;

import com.dalbelix.compiler.ErrorMessages;
import com.dalbelix.compiler.Stage;
import com.dalbelix.compiler.predicates.Predicate;
import com.dalbelix.compiler.predicates.TypedPredicate;
import com.dalbelix.compiler.predicates.WorkspacePredicate;
import com.dalbelix.datastructure.Option;

import datalog.ast.ASTNode;
import datalog.ast.Clause;
import datalog.ast.Program;
import datalog.ast.TypeConstraint;

import java.util.Collection;

/** This pass checks if predicates have a declaration; if not, we return a
  * NO_DECLARATION error.  It also reports local predicates of other blocks
  * that are used in this program as PRIVATE_PREDICATE.
  * <p>
  *
  * We consider a predicate as having a declaration if it is
  * <ul>
  *  <li>primitive;</li>
  *  <li>a predicate property;</li>
  *  <li>calculated;</li>
  *  <li>a type;</li>
  *  <li>a workspace or typed predicate; or</li>
  *  <li>a non-predicate-property pragma,</li>
  * </ul>
  * or if the predicate has real type declarations at its level in the program.
  */
public final class NoDeclarationCheck
{
	private NoDeclarationCheck()
	{
	}

	/** returns true if the predicate p has no declaration */
	public static boolean checkPredicate(Predicate p, Program prog)
	{
		assert(p != null);
		assert(prog != null);

		Option<Integer> optLevel = p.getLevel();
		// A predicate without a level is never reported as undeclared.
		if (optLevel.isSome()) {
			int level = optLevel.unwrap();
			return !p.isPrimitive() &&
				!p.isPredicateProperty() &&
				!p.isCalculated() &&
				!p.isType() &&
			       !(p instanceof WorkspacePredicate) &&
			       !(p instanceof TypedPredicate) &&
			       !(Clause.isNonPredPropertyPragma(p.getName())) &&
			       !(prog.hasRealTypeDeclaration(p, level));
		} else
			return false;
	}

	public static void checkProgram(Program prog)
	{
		assert(prog != null);
		for (Predicate p : prog.getAllPredicates()) {
			// This check runs independently of the declaration check below, so one predicate can
			// get both errors.
			if (p.isLocal() && p instanceof WorkspacePredicate) {
				WorkspacePredicate workspacePredicate =
					(WorkspacePredicate)p;
				Option<String> optBlockName =
					workspacePredicate.getDefinitionBlock();
				if (optBlockName.isSome()) {
					String blockName = optBlockName.unwrap();
					// A local predicate used inside its own defining block is not reported.
					if (!prog.getBlockName().equals(blockName)) {
						Collection<TypeConstraint> constraints = prog.predicateUses(p);
						ASTNode<?> reportingNode;
						// The error goes on the first use of the predicate, or on the program when
						// it has no uses.
						if (!constraints.isEmpty())
							reportingNode = (ASTNode<?>) constraints.iterator().next();
						else
							reportingNode = prog;
						reportingNode.problem(
							ErrorMessages.PRIVATE_PREDICATE,
							p.getName(), blockName
						);
					}
				}
			}
			if (checkPredicate(p, prog)) {
				Collection<TypeConstraint> constraints = prog.predicateUses(p);
				ASTNode<?> reportingNode;
				if (!constraints.isEmpty())
					reportingNode = (ASTNode<?>) constraints.iterator().next();
				else
					reportingNode = prog;
				reportingNode.problem(
					ErrorMessages.NO_DECLARATION,
					p.getName()
				);
				// Non-local predicates in the initial stage get a second error on the same node.
				if (!p.isLocal() &&
				    prog.getRunStage() == Stage.INITIAL) {
					reportingNode.problem(
						ErrorMessages
							.NON_LOCAL_PREDICATE_DECLARATION,
						p.getName()
					);
				}
			}
		}
	}
}
