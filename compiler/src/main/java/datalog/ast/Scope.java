/*
 * Declares what a scope in the syntax tree offers to name resolution and checking: predicate
 * lookup by name with arity or logic level, lookup, registration and removal of variable
 * declarations, tracking of each declaration's uses, and queries on which variables are bound.
 * Implementations also expose the scope's level, its enclosing clause, its ASTNode, and a test for
 * being enclosed by another scope. Only signatures are given, so search order, what counts as
 * bound and how outer scopes are consulted are all left to each implementer.
 */
package datalog.ast;

import com.dalbelix.compiler.VarDecl;
import com.dalbelix.compiler.VarDeclMap;
import com.dalbelix.compiler.predicates.Predicate;
import com.dalbelix.compiler.predicates.PredicateVariable;
import com.dalbelix.datastructure.BoundSet;
import com.dalbelix.datastructure.Option;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public interface Scope extends PredicateScope {
    /** Get current level */
    public int level();
    public String pp();
    public String pp(boolean verbose);
    Option<VarDecl> lookupVarName(java.lang.String name,
                                     int level);
    boolean isQuoted();
    Clause enclosingClause();
    Clause clauseOrEnclosingClause();
    @Override
    public Program getProgram();
    @Override
    Option<Predicate> lookupPredicate(java.lang.String name, int arity);
    public boolean ruleHead();
    public String dumpTree();
    public boolean enclosedBy(Scope other);
    public boolean childOfDisjunction();
    ASTNode getNode();
    Scope checkNoOtherVarDeclByName(String varName, Scope scope);
    void typeCheck();
    Option<Predicate> findPredicate(java.lang.String name, int logicLevel, boolean outerScopes);
    Option<VarDecl> findPredicateVariable(String name);
    /**
     * The three overloads take the same declarations as a name-keyed map, a plain collection or a
     * VarDeclMap.
     */
    void setVarDecls(Map<String, VarDecl> varDecls);
    void setVarDecls(Collection<VarDecl> varDecls);
    void setVarDecls(VarDeclMap varDecls);
    void addVarDecl(VarDecl varDecl);
    void removeVarDecl(VarDecl varDecl);
    boolean varDeclsComputed();
    VarDeclMap localVarDeclMap();
    Collection<VarDecl> getVarDecls();
    Collection<VarName> getVarUses(VarDecl varDecl);
    /**
     * Paired with addUse; between them they maintain the uses that getVarUses returns for a
     * declaration and that mapVarDeclToUses writes into the caller's map.
     */
    void removeUse(VarDecl varDecl, VarName varName);
    void addUse(VarDecl varDecl, VarName varName);
    void removeUnusedVarDeclsHelp(Collection<VarDecl> varDecls);
    void removeUnusedVarDecls(Collection<VarDecl> liveVars);
    void mapVarDeclToUses(Map<VarDecl, Collection<VarName>> varDeclToUses);
    Option<VarDecl> topdownSearchVarDecl(String name);
    Option<VarDecl> findVarDecl(java.lang.String name, int logicLevel);
    void clearPredicates();
    void registerPredicates();
    /**
     * The registration maps are supplied by the caller, keyed first by an integer and then by
     * name, one for predicates and one for predicate variables.
     */
    void registerPredicates(
        Map<Integer, Map<String, Predicate>> registeredPreds,
        Map<Integer, Map<String, PredicateVariable>> registeredPredVars);
    BoundSet findBoundVars(boolean forRange);
    boolean hasDeclaredType(VarDecl varDecl);
    Collection<Predicate> getAllPredicates();
    boolean isBound(VarDecl varDecl);
    Set<VarDecl> boundVars();
    boolean hasSolitaryUsage(VarDecl varDecl);
    Collection<VarDecl> varsInScope();
}
