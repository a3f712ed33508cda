package com.dalbelix.compiler.generic;

import com.dalbelix.common.Tuple2;
import com.dalbelix.common.Tuples;
import com.dalbelix.compiler.InternalCompilerException;
import com.dalbelix.compiler.TypedVarDecl;
import com.dalbelix.compiler.VarDecl;
import com.dalbelix.compiler.predicates.Predicate;
import com.dalbelix.datastructure.Option;

import datalog.ast.ASTNode;
import datalog.ast.AbstractAtom;
import datalog.ast.Atom;
import datalog.ast.Branch;
import datalog.ast.CaseVarName;
import datalog.ast.Cases;
import datalog.ast.Conjunction;
import datalog.ast.Constant;
import datalog.ast.Constraint;
import datalog.ast.Exists;
import datalog.ast.Expr;
import datalog.ast.Formula;
import datalog.ast.List;
import datalog.ast.Negation;
import datalog.ast.Rule;
import datalog.ast.Scope;
import datalog.ast.SimpleAtom;
import datalog.ast.TypedVarName;
import datalog.ast.VarName;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Rewrites body and constraint atoms so their arguments are distinct variables. A repeated
 * variable or a constant is replaced by a fresh variable bound through an eq_2 atom in an
 * enclosing conjunction. Rule-head atoms are skipped.
 */
public class HoistWalk implements Walk {

    private HoistWalk() {
    }

    public static HoistWalk newInstance() {
        return new HoistWalk();
    }

    /**
     * Atoms created by hoisting, kept so the walk does not try to hoist their arguments again.
     */
    private final Collection<AbstractAtom> atoms = new LinkedHashSet<AbstractAtom>();

    public <T extends ASTNode> void apply(ASTNode<T> node) {
        assert node != null;
        if (node instanceof AbstractAtom) {
            // is this node one of the newly created atoms? If so, skip it.
            AbstractAtom atom = (AbstractAtom)node;
            if (!atoms.contains(atom) && !atom.ruleHead()) {
                applyAtom(atom);
            }
        }
    }

    private static interface FreeVarAtom {
        SimpleAtom fill(TypedVarName var);
    }

    /**
     * Builds eq_2 over the fresh variable and a copy of expr, typed by the variable's inferred
     * type and placed at expr's level.
     */
    private static FreeVarAtom freeEquality(final Expr expr) {
        assert expr != null;
        return new FreeVarAtom() {
            public SimpleAtom fill(TypedVarName var) {
                assert var != null;
                return Atom.comparison("eq_2",
                                       Option.some(var.inferredType().asType()),
                                       var,
                                       (Expr)expr.lbCopy(),
                                       expr.level());
            }
        };
    }

    // To hoist an expression (variable or complex expression), the following
    // steps are performed:
    // 1) A new variable is generated
    // 2) A new equality atom is generated: the new atom is specified by the
    // callback 'freeVarAtom',
    // which should fill it with either a new variable (if a full expression
    // needs to be hoisted), or a constant
    // 3) The atom is inserted in the conjunction
    // 4) An occurrence of the variable is added to its scope
    // An occurrence of the new variable is returned
    private TypedVarName hoistExpr(Scope scope, Conjunction conj,
                                   Predicate type, FreeVarAtom freeVarAtom) {
        assert scope != null;
        assert conj != null;
        assert type != null;
        assert freeVarAtom != null;

        // 1) A new variable is generated
        String freshName = conj.freshName();
        TypedVarDecl newDecl = new TypedVarDecl(freshName, scope, type);
        TypedVarName newName = new TypedVarName(freshName, type);
        // Separate name nodes are needed: one goes into the new equality atom, the other replaces
        // the argument. Both are registered as uses of the new declaration.
        TypedVarName replacementName = new TypedVarName(freshName, type);
        Collection<VarDecl> decls = new LinkedHashSet<VarDecl>();
        // The declaration set is replaced as a whole. Existing declarations are carried over only
        // when they were already computed.
        if (scope.varDeclsComputed()) {
            decls.addAll(scope.getVarDecls());
        }
        decls.add(newDecl);
        scope.setVarDecls(decls);
        scope.addUse(newDecl, newName);
        scope.addUse(newDecl, replacementName);

        // 2) A new equality atom is generated
        SimpleAtom atom = freeVarAtom.fill(newName);
        atoms.add(atom);

        // 3) The atom is inserted in the conjunction
        conj.addFormula(atom);

        return replacementName;
    }

    // Obtains the innermost conjunction on the traversal line from the given
    // predecessor to the scope, inclusive the predecessor
    private static Conjunction getConjunction(Formula formula) {
        assert formula != null;
        if (formula instanceof Conjunction) {
            return (Conjunction) formula;
        } else if (formula instanceof Exists) {
            return getConjunction(((Exists) formula).getFormula());
        } else if (formula instanceof Branch) {
            // 1) right-hand side of if (hoist at the parent of the if).
            // 2) left and right hand side of case (hoist at the parent of the
            // case.)
            Formula guard = ((Branch) formula).getGuard();
            Conjunction conj = new Conjunction();
            // The guard is swapped in place for a new conjunction containing it, so the hoisted
            // atom sits beside the guard.
            guard.swap(conj);
            conj.addFormula(guard);
            return conj;
        } else if (formula instanceof Negation
                   && formula.constraintConclusion()
                   && formula.getParent() instanceof Constraint) {

            // Get the conjunction inside of the negation instead of
            // the parent of the negation to avoid putting the atom
            // outside of a constraint which would make the constraint
            // invalid.
            return getConjunction(((Negation) formula).getFormula());
        } else {
            Conjunction conj = new Conjunction();
            // Any other formula is swapped in place for a new conjunction containing it.
            formula.swap(conj);
            conj.addFormula(formula);
            return conj;
        }
    }

    // Obtains the innermost scope and innermost conjunction on the traversal
    // line from the given predecessor to the innermost scope, inclusive the
    // predecessor
    private static Tuple2<Scope, Conjunction>
        getScopeConjunction(Formula formula) {

        assert formula != null;
        if (formula instanceof Exists) {
            return Tuples.create((Scope) formula, getConjunction((formula)));
        } else {
            // A formula that is not an Exists is wrapped in place by a new Exists, which becomes
            // the scope of the fresh variable.
            Exists ex = new Exists();
            formula.swap(ex);
            ex.setFormula(formula);
            return Tuples.create(ex, getConjunction(ex));
        }
    }

    /**
     * Adds the new variable to every Cases node from lo up to but excluding hi. hi must be an
     * ancestor of lo, otherwise the loop reaches null and fails.
     */
    private void patchCases(ASTNode lo, ASTNode hi, String newVar) {
        ASTNode parent = lo;
        while (parent != hi) {
            if (parent instanceof Cases) {
                ((Cases) parent).addCasesVar(new CaseVarName(newVar));
            }
            parent = parent.getParent();
        }
    }

    /**
     * Keeps the first occurrence of each variable. Example: p(x, x, 3) becomes p(x, v1, v2) with
     * eq_2(v1, x) and eq_2(v2, 3) added, where v1 and v2 are the fresh names.
     */
    private void applyAtom(AbstractAtom atom) {
        assert atom != null;
        Set<String> seenVariables = new LinkedHashSet<String>();
        List<Expr> args = atom.getArgsNoTransform();

        // iterating over args by position numeric index (instead of using
        // for each loop and getChildNoTransform(i) method instead of
        // iterating over list) because we call args.setChild() ..., which
        // can invalidate the iterator (if one is used)
        for (int i = 0; i < atom.getNumArg(); i++) {
            Expr arg = args.getChildNoTransform(i);
            // The type is read before the argument is replaced, since it becomes the type of the
            // fresh variable.
            Predicate type = arg.inferredType().asType();
            if (arg instanceof VarName) {
                VarName var = (VarName) arg;
                String name = var.getName();
                if (seenVariables.contains(name)) {
                    if (!atom.getProgram().useHackCasesBreakNegation) {
                        // not a new variable, hoist this occurrence
                        Scope scope = var.decl().scope();
                        Conjunction conj;
                        // For a rule-scoped variable the equality goes into the rule body, wrapped
                        // in an Exists when the body is not one.
                        if (scope instanceof Rule) {
                            Rule r = (Rule) scope;
                            Tuple2<Scope, Conjunction> result =
                                    getScopeConjunction(r.getBodyNoTransform());
                            scope = result.get1();
                            conj = result.get2();
                        } else if (scope instanceof Exists) {
                            conj = getConjunction((Exists) scope);
                        } else if (scope instanceof Branch) {
                            conj = getConjunction((Branch) scope);
                        } else {
                            throw new InternalCompilerException(
                                    "Unexpected scope: " + scope.pp(true));
                        }
                        TypedVarName tmpVar =
                                hoistExpr(scope, conj, type, freeEquality(arg));
                        args.setChild(tmpVar, i);
                        patchCases(atom, ((ASTNode)scope),
                                   tmpVar.getName());
                    } else {
                        // Here the atom itself is wrapped in an Exists and a conjunction, so the
                        // equality stays next to the atom and no Cases are patched.
                        Tuple2<Scope, Conjunction> result =
                                getScopeConjunction(atom);
                        Scope scope = result.get1();
                        Conjunction conj = result.get2();

                        TypedVarName tmpVar =
                                hoistExpr(scope, conj, type, freeEquality(arg));
                        args.setChild(tmpVar, i);
                    }
                } else {
                    // a new variable
                    seenVariables.add(name);
                }
            } else if (arg instanceof Constant) {
                FreeVarAtom freeVarAtom = freeEquality(arg);
                if (atom.ruleBody()) {
                    if (!atom.getProgram().useHackCasesBreakNegation) {
                        // constant in rule body, hoist
                        Formula body = atom.enclosingRule().getBodyNoTransform();
                        Tuple2<Scope, Conjunction> result =
                                getScopeConjunction(body);
                        Scope scope = result.get1();
                        Conjunction conj = result.get2();
                        TypedVarName tmpVar =
                                hoistExpr(scope, conj, type, freeVarAtom);
                        args.setChild(tmpVar, i);

                        // The body is read again because getScopeConjunction may have wrapped the
                        // old body in new nodes. The Cases walk must stop at the current body
                        // root.
                        ASTNode body2 = atom.enclosingRule().getBodyNoTransform();
                        patchCases(atom, body2, tmpVar.getName());
                    } else {
                        Tuple2<Scope, Conjunction> result =
                                getScopeConjunction(atom);
                        Scope scope = result.get1();
                        Conjunction conj = result.get2();

                        TypedVarName tmpVar =
                                hoistExpr(scope, conj, type, freeVarAtom);
                        args.setChild(tmpVar, i);
                    }
                } else if (atom.inConstraint()) {
                    // constant in constraint atom, hoist
                    Constraint constr = atom.enclosingConstraint();
                    Scope scope = constr;
                    // In a constraint the equality goes into the right-hand side, with the
                    // constraint as the scope of the fresh variable.
                    Conjunction conj = getConjunction(constr.getRhsNoTransform());
                    args.setChild(hoistExpr(scope, conj, type, freeVarAtom), i);
                } else {
                    // Constants are only hoisted from rule bodies and constraints. Anywhere else
                    // is an internal error.
                    throw new InternalCompilerException(
                            "Unexpected clause: " +
                            atom.enclosingClause().pp(true));
                }
            } else {
                // complex expressions are not expected here
                throw new InternalCompilerException(
                        "Atom contains complex expression: " + atom.pp());
            }
        }
    }
}
