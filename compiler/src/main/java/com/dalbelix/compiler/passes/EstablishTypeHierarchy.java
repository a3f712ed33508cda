package com.dalbelix.compiler.passes;

import com.dalbelix.compiler.ErrorMessages;
import com.dalbelix.compiler.predicates.Predicate;
import com.dalbelix.compiler.predicates.PredicateVariable;

import datalog.ast.ASTNode;
import datalog.ast.AbstractAtom;
import datalog.ast.Conjunction;
import datalog.ast.Program;
import datalog.ast.TypeConstraint;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * In this compiler pass, we compute the type hierarchy that is implied by the
 * program.
 *
 * To be precise, the goal of this pass is to establish, for every
 * type predicate, a set of predicates that are its <em>supertypes</em>.
 *
 * When building this relation, we perform several checks for non-compliance
 * with Logiql's structural requirements on the declaration of entity types.
 * For instance, we do not allow the user to declare two refmodes for a single
 * entity, nor an entity with more than one direct entity supertype.
 *
 */
public class EstablishTypeHierarchy{
	private Program program;

	public static void exec(Program P) {
		new EstablishTypeHierarchy(P).execImpl();
	}

	public EstablishTypeHierarchy(Program P) {
		program = P;
	}

	/**
	 * report top type declarations of predicates that are explicitly
	 * declared as non-entities
	 */
	private void checkInconsistentLangEntity() {
		for (Predicate pred: program.getAllPredicates()) {
			// Type declarations are looked up per level, so a predicate without a level has none
			// to report on.
			if (pred.getLevel().isNone()) continue;
			int level = pred.getLevel().unwrap();
			// Only predicates that are explicitly marked as non-entities and are not entities get
			// reported.
			if (pred.isEntity() || !pred.isExplicitlyNonEntity()) continue;
			for (TypeConstraint h: program.typeDeclarations(pred, level))
				if (h.topTypeDeclaration())
					h.problem(ErrorMessages.LANGENTITY_INCONSISTENT, pred.getName());
		}
	}

	/**
	 * check for multiple inheritance violations; that is, entity
	 * predicates with &gt; 1 direct entity supertypes
	 */
	private void checkMultipleInheritance() {
		for (Predicate pred: program.getAllPredicates()) {
			if (pred.getLevel().isNone()) continue;
			int level = pred.getLevel().unwrap();
			if (!pred.isEntity()) continue;
			Set<Predicate> directSupers = program.syntacticallyDeclaredSupertypes(pred);
			// This iterates over a copy because removing from directSupers while iterating it
			// would throw ConcurrentModificationException.
			for (Predicate sup: new ArrayList<Predicate>(directSupers))
				if (!sup.isEntity())
					directSupers.remove(sup);
			// Non-entity supertypes have been removed, so zero or one entity supertype is allowed.
			if (directSupers.size() < 2) continue;
			assert !program.typeDeclarations(pred, level).isEmpty();
			for (TypeConstraint decl: program.typeDeclarations(pred, level))
				if (decl.enclosingConstraint().isRealTypeDeclaration())
					decl.problem(ErrorMessages.SUBTYPE_MULTI, pred.getName());
		}
	}

	/**
	 * for predicates with more than one refmode, report the declarations
	 * of every refmode after the first one
	 */
	private void checkMultipleRefmodes() {
		for (Predicate pred: program.getAllPredicates()) {
			if (pred.getRefModes().size() <= 1) continue;
			Predicate firstRefModeConv = null;
			// The first refmode in getRefModes order that has a level is kept; every later one
			// with a level is reported against it.
			for (Predicate refModeConv: pred.getRefModes()) {
				if (refModeConv.getLevel().isNone()) continue;
				if (firstRefModeConv == null) {
					firstRefModeConv = refModeConv;
				} else {
					for (TypeConstraint h: program.typeDeclarations(refModeConv, refModeConv.getLevel().unwrap()))
						h.problem(ErrorMessages.MULTIPLE_REFMODES, pred.getName(), firstRefModeConv.getName());
				}
			}
		}
	}

	/**
	 * check for non-entity predicates that have a predicate declared
	 * with them as the refmode key.
	 */
	private void checkRefmodeEntity() {
		for (Predicate pred: program.getAllPredicates()) {
			if (pred.getLevel().isNone()) continue;
			int level = pred.getLevel().unwrap();
			if (pred.isEntity() || pred.isRefMode())
				continue;
			for (TypeConstraint h: program.typeDeclarations(pred, level)) {
				// Declarations that are not inside a refmode declaration are ignored.
				if (h.enclosingConstraint() == null || !h.enclosingConstraint().refModeDeclaration()) continue;
				// In a refmode declaration the left side is a conjunction whose second formula is
				// the refmode atom; any other shape makes these casts throw.
				AbstractAtom refmodeAtom = (AbstractAtom)((Conjunction)h.enclosingConstraint().getLhs()).getFormula(1);
				if (refmodeAtom.hasDecl())
					h.problem(ErrorMessages.REFMODE_KEY_NOENTITY,
							refmodeAtom.decl().getName(),
							pred.getName());
			}
		}
	}

	/**
	 * Report entity predicates that are used as a type but have no
	 * declaration of their own (neither as a type, an explicit entity nor
	 * a refmode entity).  The error is attached to the first type
	 * declaration using the predicate, or to the program if there is none.
	 */
	private void checkOnlyUsedAsEntity() {
		for (Predicate pred: program.getAllPredicates()) {
			if (pred.getLevel().isNone() || !pred.isEntity() ||
					pred.isDeclaredAsType() ||
					pred.explicitEntityDeclaration() != null ||
					pred.isDeclaredAsRefModeEntity() ||
					!pred.isUsedAsType())
				continue;
			ASTNode<?> errorNode = program;
			Map<Predicate, Collection<AbstractAtom>> map = program.typeDeclarationUses(pred.getLevel().unwrap());
			// Only the first recorded use is taken; with no use the error goes on the program
			// itself.
			if (map.containsKey(pred)) for (ASTNode<?> node: map.get(pred)) {
				errorNode = node; break;
			}
			errorNode.problem(ErrorMessages.ENTITY_ONLY_USED_AS, pred.getName());
		}
	}

	private void execImpl() {
		// Entities are frozen before the checks run, so every type predicate already has its
		// supertypes and argument type set when the checks inspect it.
		freezeEntities();
		checkInconsistentLangEntity();
		checkMultipleInheritance();
		checkRefmodeEntity();
		checkMultipleRefmodes();
		checkOnlyUsedAsEntity();
	}

	/**
	 * The purpose of this method is to tell an entity its inheritance
	 * in order to build up the program's entity hierarchy.
	 */
	private void freezeEntities() {
		for (final Predicate pred: program.getAllPredicates()) {
			// Already frozen predicates are skipped, so running the pass again does not overwrite
			// their supertypes.
			if (pred.isFrozen()) continue;
			if (pred instanceof PredicateVariable) continue;
			if (!pred.isType()) continue;
			scala.collection.Set<Predicate> supers = program.superTypes(pred);
			pred.setSuperTypes(supers);
			// Argument 0 of a type predicate is typed by the predicate itself.
			pred.setArgType(pred, 0);
			pred.setFrozen();
		}
	}
}
