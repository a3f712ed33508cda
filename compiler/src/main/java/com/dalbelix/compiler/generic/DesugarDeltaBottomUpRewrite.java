/*
 * Rewrites delta atoms bottom-up and then finishes each rule or constraint using per-clause state
 * held in fields. An upsert delta atom becomes an insert unless it sits in a rule head and is
 * functional. When a Rule is reached and its state is current, pending atoms are conjoined to its
 * body. Any head-existential declarations for variables those atoms use are moved to the rule, and
 * the head Exists is dropped once it is empty. Rules and constraints then get a typed declaration
 * for each pending retraction variable, are normalized with NormalizeQuantifierBottomUpRewrite,
 * have their variable uses recollected, and clear the state.
 */
package com.dalbelix.compiler.generic;

import com.dalbelix.common.Tuple2;
import com.dalbelix.compiler.Delta;
import com.dalbelix.compiler.InternalCompilerException;
import com.dalbelix.compiler.TypedVarDecl;
import com.dalbelix.compiler.VarDecl;
import com.dalbelix.compiler.predicates.Predicate;
import com.dalbelix.datastructure.Option;

import datalog.ast.ASTNode;
import datalog.ast.AbstractAtom;
import datalog.ast.Clause;
import datalog.ast.Conjunction;
import datalog.ast.Constraint;
import datalog.ast.DeltaAtom;
import datalog.ast.Exists;
import datalog.ast.Expr;
import datalog.ast.Formula;
import datalog.ast.List;
import datalog.ast.Rule;
import datalog.ast.SimpleDeltaAtom;
import datalog.ast.VarName;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Set;

/**
 * Fields hold mutable per-clause state; resetCurrClause empties it after each rule or constraint.
 */
public class DesugarDeltaBottomUpRewrite implements Rewrite {

    /**
     * This is the clause that the pending atoms and retraction variables belong to; null means
     * nothing is pending.
     */
    private Clause _currClause = null;
    /**
     * Atoms waiting to be conjoined to the body of the current rule.
     */
    private Collection<AbstractAtom> _bodyPrevAtoms = new LinkedList<AbstractAtom>();
    /**
     * Name and predicate pairs, each to be declared as a typed variable on the current clause. The
     * set drops repeated pairs and keeps insertion order.
     */
    private Set<Tuple2<String, Predicate>> _retractionVars =
        new LinkedHashSet<Tuple2<String, Predicate>>();

    /**
     * Returns an immutable empty list when no clause is current. It throws when asked about a
     * different rule, so pending atoms cannot be attached to the wrong rule.
     */
    private Collection<AbstractAtom> getBodyPrevAtoms(Rule rule) {
        if (_currClause == null)
            return Collections.EMPTY_LIST;
        
        if (_currClause == rule) {
            return _bodyPrevAtoms;
        }
        else {
            throw new InternalCompilerException("DesugarDeltaBottomUpRewrite: attempting to get bodyPredAtom of a rule "+
                                            "different than current rule being rewritten!");
        }
    }
    
    /**
     * This follows the same rule as getBodyPrevAtoms: empty when no clause is current, and an
     * exception for any other clause.
     */
    private Set<Tuple2<String, Predicate>> getRetractionVars(Clause clause) {
        if (_currClause == null)
            return Collections.EMPTY_SET;
        
        if (_currClause == clause) {
            return _retractionVars;
        }
        else {
            throw new InternalCompilerException("DesugarDeltaBottomUpRewrite: attempting to get retractionVar of a rule "+
                                            "different than current rule being rewritten!");
        }
    }

    /**
     * This must run after each clause; otherwise the next clause would find a mismatched
     * _currClause and throw.
     */
    private void resetCurrClause() {
        _currClause = null;
        _bodyPrevAtoms.clear();
        _retractionVars.clear();
    }

    public ASTNode apply(ASTNode node) {
        if (node instanceof DeltaAtom)
            return applyToDeltaAtom((DeltaAtom)node);
        else if (node instanceof SimpleDeltaAtom)
            return applyToSimpleDeltaAtom((SimpleDeltaAtom)node);
        else if (node instanceof Rule)
            return applyToRule((Rule)node);
        else if (node instanceof Constraint)
            return applyToConstraint((Constraint)node);
        else return node;
    }
    
    public Constraint applyToConstraint(Constraint node) {
        Set<Tuple2<String, Predicate>> retractionVars =
            getRetractionVars(node);
        for (Tuple2<String, Predicate> var : retractionVars) {
            VarDecl decl =
                new TypedVarDecl(var.get1(), node, var.get2());
            node.addVarDecl(decl);
        }
        node.bottomupRewrite(NormalizeQuantifierBottomUpRewrite.INSTANCE);
        node.collectVarUses();
        resetCurrClause();
        return node;
    }
    
    public Rule applyToRule(Rule node) {
        // add previous deltaAtoms as body atoms
        Collection<AbstractAtom> bodyPrevs = getBodyPrevAtoms(node);
        if (bodyPrevs.size() > 0) {
            Formula ruleBody = node.getBody();
            // The original body comes first, followed by each pending atom in collection order.
            // The conjunction replaces the body only after the loop.
            Conjunction conj = new Conjunction();
            conj.addFormula(ruleBody);
            for (AbstractAtom atom : bodyPrevs) {
                conj.addFormula(atom);
                // The head is re-read on every pass because an earlier atom may already have
                // replaced the Exists with its inner formula.
                Formula ruleHead = node.getHead();
                if (ruleHead instanceof Exists) {
                    Exists headExists = (Exists)ruleHead;
                    Collection<VarDecl> headDecls = headExists.getVarDecls();
                    Option<VarDecl> optArgDecl;
                    VarDecl argDecl;
                    List<Expr> args = atom.getArgListNoTransform();
                    for (int i=0; i < args.getNumChildNoTransform(); i++) {
                        Expr argExpr = args.getChildNoTransform(i);
                        if (argExpr instanceof VarName) {
                            VarName arg = ((VarName)argExpr);
                            // Looks up the declaration visible by name at the head's level. It is
                            // moved only if it belongs to this Exists's own declarations, not to
                            // an enclosing scope.
                            optArgDecl = headExists.findVarDecl(arg.getName(), headExists.level());
                            if (optArgDecl.isSome()) {
                                argDecl = optArgDecl.unwrap();
                                if (headDecls.contains(argDecl)) {
                                    // move headexist vardecls to rule body
                                    headDecls.remove(argDecl);
                                    // Rescoping to the rule lets the variable shared with the
                                    // appended body atom be declared at rule level.
                                    argDecl.setScope(node);
                                    node.addVarDecl(argDecl);
                                }
                            }
                        }
                    }
                    // Example: head exists(x,y): p(x,y) with appended q(x) keeps exists(y). If
                    // q(x,y) is appended instead, both variables move and the head becomes p(x,y).
                    if (headDecls.isEmpty()) {
                        // if the headexistDecls is empty then no need for the headExist
                        ruleHead = ((Exists) ruleHead).getFormula();
                        node.setHead(ruleHead);
                    }
                }
            }
            node.setBody(conj);
        }
        // push retractionVar decl to the rule
        Set<Tuple2<String, Predicate>> retractionVars =
            getRetractionVars(node);
        for (Tuple2<String, Predicate> var : retractionVars) {
            VarDecl decl = new TypedVarDecl(var.get1(), node, var.get2());
            node.addVarDecl(decl);
        }
        // Normalization and use collection run after all declarations are added. The reset comes
        // last because the getters above need _currClause.
        node.bottomupRewrite(NormalizeQuantifierBottomUpRewrite.INSTANCE);
        node.collectVarUses();
        resetCurrClause();
        return node;
    }
    
    public ASTNode applyToDeltaAtom(DeltaAtom node) {
        if (node.isUpsert()) {
            // This reduces to not-in-head or not-functional. A functional rule-head upsert keeps
            // its delta, and non-upsert atoms are left unchanged.
            if (!node.ruleHead() || (node.ruleHead() && !node.isFunctional())) {
                node.setDelta(Delta.INSERT);
            }
        }
        return node;
    }
    
    /**
     * Uses the same upsert rule as applyToDeltaAtom; both branches return the same node.
     */
    public Formula applyToSimpleDeltaAtom(SimpleDeltaAtom node) {
        if (node.isUpsert()) {
            if (!node.ruleHead() || (node.ruleHead() && !node.isFunctional()))
                node.setDelta(Delta.INSERT);

            return node;
       }
       else
           return node;
    }
}
