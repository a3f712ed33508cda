/*
 * Represents a cases formula as an AST node with three list children, in order: the case
 * variables, the result variables and the branches. Each branch pairs a guard with a consequence.
 * The DNF checks, update queries, bound-variable and solitary-usage analysis and type checking
 * fold over the branches, while serialization and pretty printing also emit both variable lists.
 * toDNF splits the node into several Cases whose branch consequences are each a single disjunct.
 * Per-variable solitary-use answers are memoized in a map that flushCache and clone reset.
 */
package datalog.ast;

import com.dalbelix.compiler.LegacySubstitution;
import com.dalbelix.compiler.ProtoBuf;
import com.dalbelix.compiler.Substitution;
import com.dalbelix.compiler.VarDecl;
import com.dalbelix.compiler.VariableUsage;
import com.dalbelix.compiler.constraints.StaticConstraint;
import com.dalbelix.compiler.util.FilteredConstraintException;
import com.dalbelix.datastructure.BoundSet;
import com.dalbelix.datastructure.Option;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import scala.collection.Set;

public class Cases extends Formula implements Cloneable {
  /**
   * Clears the memoized solitary-use answers along with the inherited caches, so they are
   * recomputed after the tree changes.
   */
  public void flushCache() {
    super.flushCache();
    hasSolitaryUse_String_values = null;
  }
  public void flushCollectionCache() {
    super.flushCollectionCache();
  }
  /**
   * @apilevel internal
   */
  @SuppressWarnings({"unchecked", "cast"})
  public Cases clone() throws CloneNotSupportedException {
    // The clone starts with no memoized solitary-use answers and with its circular-evaluation and
    // finality flags reset, so it never reuses results computed for the original.
    Cases node = (Cases) super.clone();
    node.hasSolitaryUse_String_values = null;
    node.in$Circle(false);
    node.is$Final(0);
    return node;
  }
  /**
   * @apilevel internal
   */
  @SuppressWarnings({"unchecked", "cast"})
  public Cases copy() {
    // Shallow copy: the result is detached from any parent and gets its own children array, but
    // that array still holds the same child nodes as this one.
    try {
      Cases node = (Cases) clone();
      node.parent = null;
      if (children != null) {
        node.children = (ASTNode[]) children.clone();
      }
      return node;
    } catch (CloneNotSupportedException e) {
    }
    throw new Error("Error: clone not supported for " + getClass().getName());
  }
  /**
   * @apilevel low-level
   */
  @SuppressWarnings({"unchecked", "cast"})
  public Cases fullCopy() {
    // Deep copy built on copy(): each non-null child is itself fully copied and installed with
    // setChild, so no child node is shared with the original.
    Cases tree = (Cases) copy();
    if (children != null) {
      for (int i = 0; i < children.length; ++i) {
        ASTNode child = (ASTNode) children[i];
        if (child != null) {
          child = child.fullCopy();
          tree.setChild(child, i);
        }
      }
    }
    return tree;
  }
  /**
   * @ast method 
   * @apilevel internal
   */
      public       boolean needsDNF () {
    // True as soon as any branch needs DNF; a node with no branches needs none.
    for (Branch b : getBranchs()) {
      if (b.needsDNF())      
  return true;
    }
    return false;
  }
  /**
   * @ast method 
   * @apilevel internal
   */
      public boolean canDNF (boolean quantified) {
    // Every branch must allow DNF for the given quantification; with no branches the answer is
    // true.
    for (Branch b : getBranchs()) {
      if (!b.canDNF(quantified))      
  return false;
    }
    return true;
  }
  /**
   * @ast method 
   * @apilevel internal
   */
      public boolean hasPrimitiveTypes () {
    // Checks the guard and consequence of each branch directly, stopping at the first branch with
    // primitive types.
    for (Branch b : getBranchs()) {
      if (b.getGuard().hasPrimitiveTypes() || b.getConseq().hasPrimitiveTypes())      
  return true;
    }
    return false;
  }
  /**
   * @ast method 
   * @apilevel internal
   */
      boolean canEquiv (Object that) {
    return that instanceof Cases;
  }
  /**
   * @ast method 
   * @apilevel internal
   */
      public boolean equiv (Object that) {
    // Equivalent only to another Cases whose inherited state, case variables, result variables and
    // branches are all equivalent, compared list by list.
    if (that instanceof Cases) {
      Cases c = (Cases) that;
      return super.equiv(c) &&
  this.getCasesVars().equiv(c.getCasesVars()) &&
  this.getResVars().equiv(c.getResVars()) &&
  this.getBranchs().equiv(c.getBranchs());
    }
    return false;
  }
  /**
  * @ast method 
  * @apilevel low-level
  */
    public Set<Expr> findCandidates() {
        return hierarchicalError();
    }
  /**
  * @ast method 
  * @apilevel low-level
  */
    public Cases substitute(LegacySubstitution sub) {
        // Rewrites this node in place: each branch is substituted into a fresh list that replaces
        // the branch list, while the case and result variable lists are kept as they are; the same
        // node is returned.
        List<CaseVarName> oldCvars = getCasesVars();
        List<CaseVarName> newCvars = oldCvars;
        List<CaseVarName> oldRvars = getResVars();
        List<CaseVarName> newRvars = oldRvars;
        List<Branch> oldBranches = getBranchs();
        List<Branch> newBranches = new List<Branch>();
        for (Branch b : oldBranches) {
            newBranches.addChild(b.substitute(sub));
        }
        setBranchList(newBranches);
        return this;
    }
  /**
  * @ast method 
  * @apilevel low-level
  */
    public ProtoBuf.Formula protoFormula(ProtoScope scope) {
        // Throws instead of serializing when the inherited filteredConstraint flag is set.
        if (filteredConstraint) {
            throw new FilteredConstraintException();
        }
        return
            ProtoBuf.Formula.newBuilder()
                .setKind(ProtoBuf.Formula.Kind.CASES2)
                .setCases2(protoCases(scope))
                .build();
    }
  /**
  * @ast method 
  * @apilevel low-level
  */
    public ProtoBuf.Cases2 protoCases(ProtoScope scope) {
        // Serializes case variables, result variables and branches in list order, so the order of
        // each list is kept in the output.
        ProtoBuf.Cases2.Builder cases = ProtoBuf.Cases2.newBuilder();
        for (CaseVarName var : getCasesVars()) {
            cases.addCaseVariables(var.protoFormula(scope));
        }
        for (CaseVarName var : getResVars()) {
            cases.addResultVariables(var.protoFormula(scope));
        }
        for (Branch b : getBranchList()) {
            cases.addBranches(b.protoBranch(scope));
        }
        return cases.build();
    }
  /**
  * @ast method 
  * @apilevel low-level
  */
    public Cases substitute(Substitution sub) {
        // Same in-place scheme as the LegacySubstitution overload: only the branch list is rebuilt
        // and replaced.
        List<CaseVarName> oldCvars = getCasesVars();
        List<CaseVarName> newCvars = oldCvars;
        List<CaseVarName> oldRvars = getResVars();
        List<CaseVarName> newRvars = oldRvars;
        List<Branch> oldBranches = getBranchs();
        List<Branch> newBranches = new List<Branch>();
        for (Branch b : oldBranches) {
            newBranches.addChild(b.substitute(sub));
        }
        setBranchList(newBranches);
        return this;
    }
  /**
  * @ast method 
  * @apilevel low-level
  */
    public void typeCheck() {
        // The outer constraints are computed once for this node and handed, wrapped as present, to
        // every branch, which checks its own in-scope variables against them together with its own
        // inner constraints.
        StaticConstraint<VarDecl> outerTypes = this.varDeclTypes();
        for (Branch b : getBranchList()) {
            StaticConstraint<VarDecl> innerTypes = b.varDeclTypes();
            b.typeCheckVarDecls(b.varsInScope(), Option.<StaticConstraint<VarDecl>>some(outerTypes), innerTypes);
        }
    }
  /**
  * @ast method 
  * @apilevel low-level
  */
    public BoundSet findBoundVars(boolean polarity) {
        // Bound variables come only from the branches that getChildren returns. When the requested
        // polarity matches the node's own, a variable counts as bound only if every branch binds
        // it (intersection); otherwise binding in any branch suffices (union).
        return
            polarity==this.isPositive() ? this.intersectBoundVars(this.getChildren(), polarity)
                                            : this.unionBoundVars(this.getChildren(), polarity);
    }
  /**
  * @ast method 
  * @apilevel low-level
  */
    protected VariableUsage findSolitaryUsage(VarDecl var) {
        // A positive node combines branch usages with or, a negative one with and; the variable
        // lists are not consulted, since getChildren holds only branches.
        return
            this.isPositive() ? this.orSolitaryUsages(this.getChildren(), var)
                                  : this.andSolitaryUsages(this.getChildren(), var);
    }
  /**
  * @ast method 
  * @apilevel low-level
  */
    public java.util.List<ASTNode> getChildren() {
        // Returns a new list holding only the branches, leaving out the case and result variable
        // lists, so the child-walking analyses above see nothing but branches.
        java.util.List<ASTNode> children = new ArrayList<ASTNode>();
        for (ASTNode n : getBranchs()) {
          children.add(n);
        }
        return children;
    }

    public Cases() {
    }

    @Override
    public void init$Children() {
        // Each slot starts as an empty list so the list getters below can cast and use children 0,
        // 1 and 2 without null checks.
        children = new ASTNode[3];
        setChild(new List(), 0);
        setChild(new List(), 1);
        setChild(new List(), 2);
    }

    /**
     * Children sit at fixed positions: case variables at 0, result variables at 1, branches at 2;
     * every getter and setter below depends on this layout.
     */
    public Cases(List<CaseVarName> cvars, List<CaseVarName> rvars, List<Branch> branches) {
        setChild(cvars, 0);
        setChild(rvars, 1);
        setChild(branches, 2);
    }

    @Override
    protected int numChildren() {
        return 3;
    }

    @Override
    public boolean mayHaveRewrite() {
        return false;
    }
    /**
     * Setter for CasesVarList
     * @apilevel high-level
     */
    public void setCasesVarList(List<CaseVarName> list) {
        setChild(list, 0);
    }
    /**
     * @return number of children in CasesVarList
     * @apilevel high-level
     */
    public int getNumCasesVar() {
        return getCasesVarList().getNumChild();
    }
    /**
     * @return number of children in CasesVarList without triggering rewrites
     * @apilevel low-level
     */
    public int getNumCasesVarNoTransform() {
        return getCasesVarListNoTransform().getNumChildNoTransform();
    }
    /**
     * Getter for child in list CasesVarList
     * @apilevel high-level
     */
    public CaseVarName getCasesVar(int i) {
        return (CaseVarName) getCasesVarList().getChild(i);
    }
    /**
     * Add element to CasesVarList
     * @apilevel high-level
     */
    public void addCasesVar(CaseVarName node) {
        // A node with no parent or no state is not attached to a tree, so the list is fetched
        // without triggering rewrites; otherwise the ordinary getter is used.
        List<CaseVarName> list = (parent == null || state == null) ? getCasesVarListNoTransform() : getCasesVarList();
        list.addChild(node);
    }
    /**
     * Add element without flushing tree changes to CasesVarList
     * @apilevel low-level
     */
    public void addCasesVarNoTransform(CaseVarName node) {
        List<CaseVarName> list = getCasesVarListNoTransform();
        list.addChild(node);
    }
    /**
     * Set the child at position <code>i</code> in CasesVarList
     * @apilevel low-level
     */
    public void setCasesVar(CaseVarName node, int i) {
        List<CaseVarName> list = getCasesVarList();
        list.setChild(node, i);
    }
    /** @apilevel internal */
    public List<CaseVarName> getCasesVars() {
        return getCasesVarList();
    }
    /** @apilevel internal */
    public List<CaseVarName> getCasesVarsNoTransform() {
        return getCasesVarListNoTransform();
    }
    /**
     * Getter for CasesVarList list.
     * @return the CasesVarList list
     * @apilevel high-level
     */
    public List<CaseVarName> getCasesVarList() {
        List<CaseVarName> list = (List<CaseVarName>) getChild(0);
        list.getNumChild();
        return list;
    }
    /**
     * Getter for CasesVarList list without triggering rewrites.
     * @return the CasesVarList list
     * @apilevel low-level
     */
    public List<CaseVarName> getCasesVarListNoTransform() {
        return (List<CaseVarName>) getChildNoTransform(0);
    }
    /**
     * Setter for ResVarList
     * @apilevel high-level
     */
    public void setResVarList(List<CaseVarName> list) {
        setChild(list, 1);
    }
    /**
     * @return number of children in ResVarList
     * @apilevel high-level
     */
    public int getNumResVar() {
        return getResVarList().getNumChild();
    }
    /**
     * @return number of children in ResVarList without triggering rewrites
     * @apilevel low-level
     */
    public int getNumResVarNoTransform() {
        return getResVarListNoTransform().getNumChildNoTransform();
    }
    /**
     * Getter for child in list ResVarList
     * @apilevel high-level
     */
    public CaseVarName getResVar(int i) {
        return (CaseVarName) getResVarList().getChild(i);
    }
    /**
     * Add element to ResVarList
     * @apilevel high-level
     */
    public void addResVar(CaseVarName node) {
        // Same attached/detached choice of getter as addCasesVar.
        List<CaseVarName> list = (parent == null || state == null) ? getResVarListNoTransform() : getResVarList();
        list.addChild(node);
    }
    /**
     * Add element without flushing tree changes to ResVarList
     * @apilevel low-level
     */
    public void addResVarNoTransform(CaseVarName node) {
        List<CaseVarName> list = getResVarListNoTransform();
        list.addChild(node);
    }
    /**
     * Set the child at position <code>i</code> in ResVarList
     * @apilevel low-level
     */
    public void setResVar(CaseVarName node, int i) {
        List<CaseVarName> list = getResVarList();
        list.setChild(node, i);
    }
    /** @apilevel internal */
    public List<CaseVarName> getResVars() {
        return getResVarList();
    }
    /** @apilevel internal */
    public List<CaseVarName> getResVarsNoTransform() {
        return getResVarListNoTransform();
    }
    /**
     * Getter for ResVarList list.
     * @return the ResVarList list
     * @apilevel high-level
     */
    public List<CaseVarName> getResVarList() {
        List<CaseVarName> list = (List<CaseVarName>) getChild(1);
        list.getNumChild();
        return list;
    }
    /**
     * Getter for ResVarList list without triggering rewrites.
     * @return the ResVarList list
     * @apilevel low-level
     */
    public List<CaseVarName> getResVarListNoTransform() {
        return (List<CaseVarName>) getChildNoTransform(1);
    }
    /**
     * Setter for BranchList
     * @apilevel high-level
     */
    public void setBranchList(List<Branch> list) {
        setChild(list, 2);
    }
    /**
     * @return number of children in BranchList
     * @apilevel high-level
     */
    public int getNumBranch() {
        return getBranchList().getNumChild();
    }
    /**
     * @return number of children in BranchList without triggering rewrites
     * @apilevel low-level
     */
    public int getNumBranchNoTransform() {
        return getBranchListNoTransform().getNumChildNoTransform();
    }
    /**
     * Getter for child in list BranchList
     * @apilevel high-level
     */
    public Branch getBranch(int i) {
        return (Branch) getBranchList().getChild(i);
    }
    /**
     * Add element to BranchList
     * @apilevel high-level
     */
    public void addBranch(Branch node) {
        // Same attached/detached choice of getter as addCasesVar.
        List<Branch> list = (parent == null || state == null) ? getBranchListNoTransform() : getBranchList();
        list.addChild(node);
    }
    /**
     * Add element without flushing tree changes to BranchList
     * @apilevel low-level
     */
    public void addBranchNoTransform(Branch node) {
        List<Branch> list = getBranchListNoTransform();
        list.addChild(node);
    }
    /**
     * Set the child at position <code>i</code> in BranchList
     * @apilevel low-level
     */
    public void setBranch(Branch node, int i) {
        List<Branch> list = getBranchList();
        list.setChild(node, i);
    }
    /** @apilevel internal */
    public List<Branch> getBranchs() {
        return getBranchList();
    }
    /** @apilevel internal */
    public List<Branch> getBranchsNoTransform() {
        return getBranchListNoTransform();
    }
    /**
     * Getter for BranchList list.
     * @return the BranchList list
     * @apilevel high-level
     */
    public List<Branch> getBranchList() {
        List<Branch> list = (List<Branch>) getChild(2);
        list.getNumChild();
        return list;
    }
    /**
     * Getter for BranchList list without triggering rewrites.
     * @return the BranchList list
     * @apilevel low-level
     */
    public List<Branch> getBranchListNoTransform() {
        return (List<Branch>) getChildNoTransform(2);
    }

    public boolean hasCases() {
        state();
        return true;
    }

    @Override
    public ArrayList<Formula> toDNF(int n) {
        state();
        assert n >= 0;
        // acc starts as one copy of the variable lists with no branches. Each branch then
        // multiplies it: every disjunct of the branch consequence is appended, as a new branch, to
        // a copy of every accumulated Cases. Two branches whose consequences yield 2 and 3
        // disjuncts give 2 × 3 = 6 results of two branches each. No branches give one result with
        // no branches, and a consequence yielding no disjuncts leaves the result empty.
        ArrayList<Cases> acc = new ArrayList<Cases>();
        acc.add(new Cases((List<CaseVarName>)getCasesVars().lbFullCopy(true),
                          (List<CaseVarName>)getResVars().lbFullCopy(true),
                          new List<Branch>()));
        for (Branch b : getBranchs()) {
            Formula g2 = b.getGuard();
            ArrayList<Cases> newAcc = new ArrayList<Cases>();
            // Only the consequence is converted; the guard is copied unchanged into every
            // resulting branch.
            for (Formula c2 : b.getConseq().toDNF(n) ) {
                for (Cases cs : acc) {
                    // Each combination gets its own copy so accumulated Cases are never shared
                    // between results.
                    Cases cs2 = (Cases)cs.lbFullCopy(true);
                    Branch b2 = new Branch((Formula)g2.lbFullCopy(true), (Formula)c2.lbFullCopy(true));
                    // The branch's variable declarations are copied into a scope owned by the new
                    // branch, so the copy does not point at declarations of the original branch.
                    Map<String,VarDecl> newDecls = VarDecl.copyVarDeclsForNewScope(b.getVarDecls(), b2);
                    b2.setVarDecls(newDecls);
                    cs2.addBranch(b2);
                    newAcc.add(cs2);
                }
            }
            acc = newAcc;
        }
        ArrayList<Formula> result = new ArrayList<Formula>();
        result.addAll(acc);
        return result;
    }

    public StringBuilder pp(StringBuilder sb, boolean internal) {
        state();
        sb.append("cases ([ ");
        for (CaseVarName cvar : getCasesVars()) {
            cvar.pp(sb, internal);
            sb.append(" ");
        }
        sb.append(" => ");
        for (CaseVarName cvar : getResVars()) {
            cvar.pp(sb, internal);
            sb.append(" ");
        }
        sb.append(" ]) of ( ");
        for (Branch b : getBranchs()) {
            b.pp(sb, internal);
            sb.append(" else ");
        }
        sb.append("false /*PrettyPrint hack*/");
        sb.append(" )");
        return sb;
    }

    public boolean hasWhereFormulas() {
        state();
        // Walks the branch list without triggering rewrites, unlike hasUpdate and hasUpsert below.
        for (Branch b : getBranchListNoTransform()) {
            if (b.hasWhereFormulas()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasUpdate() {
        state();
        for (Branch b : getBranchs()) {
            if (b.hasUpdate()) return true;
        }
        return false;
    }

    public boolean hasUpsert() {
        state();
        for (Branch b : getBranchs()) {
            if (b.hasUpsert()) return true;
        }
        return false;
    }

    /**
     * Memo table from variable name to the Boolean result of hasSolitaryUse, created lazily; null
     * means nothing is cached yet.
     */
    protected Map hasSolitaryUse_String_values;

    public boolean hasSolitaryUse(String varName) {
        Object _parameters = varName;
        if (hasSolitaryUse_String_values == null) hasSolitaryUse_String_values = new LinkedHashMap(4);
        if (hasSolitaryUse_String_values.containsKey(_parameters)) {
            return ((Boolean)hasSolitaryUse_String_values.get(_parameters)).booleanValue();
        }
        // A result is stored only if this node is final and no evaluation boundary was crossed
        // while computing it; otherwise it is returned but recomputed on the next call.
        ASTNode$State state = state();
        int num = state.boundariesCrossed;
        boolean isFinal = this.is$Final();
        boolean hasSolitaryUse_String_value = computeSolitaryUse(varName);
        if (isFinal && num == state().boundariesCrossed) hasSolitaryUse_String_values.put(_parameters, Boolean.valueOf(hasSolitaryUse_String_value));
        return hasSolitaryUse_String_value;
    }

    private boolean computeSolitaryUse(String var) {
        // A variable that is not a case or result variable is solitary if any branch reports it
        // solitary. A case or result variable is solitary only when no branch uses it: listed as a
        // case variable and used in one branch gives caseUses = 1 and false, used in none gives
        // true. A plain variable used in branches but solitary in none gives false.
        int caseUses = 0;
        boolean isCaseVar = getCasesVars().hasUse(var) || getResVars().hasUse(var);
        for (Branch b : getBranchs()) {
            if (b.hasSolitaryUse(var) && !isCaseVar ) {
                return true;
            }
            if (b.hasUse(var)) caseUses++;
        }
        if (isCaseVar && caseUses == 0) {
            return true;
        }
        return false;
    }

    public Option<Hierarchical> Define_Option_Hierarchical__enclosingHierarchical(ASTNode caller, ASTNode child) {
        // Branches inherit this node's own enclosing hierarchical; requests from other children
        // are passed to the parent.
        if (caller == getBranchListNoTransform()) {
            int index = caller.getIndexOfChild(child);
            return enclosingHierarchical();
        } else { return getParent().Define_Option_Hierarchical__enclosingHierarchical(this, caller); }
    }

    public boolean Define_boolean_childOfCases(ASTNode caller, ASTNode child) {
        // Every node in the branch list is told it is a child of a Cases; other children defer to
        // the parent.
        if (caller == getBranchListNoTransform()) {
            int index = caller.getIndexOfChild(child);
            return true;
        } else { return getParent().Define_boolean_childOfCases(this, caller); }
    }

    @Override
    public boolean Define_boolean_isScopePoint(ASTNode caller, ASTNode child) {
        // Each branch is a scope point; other children fall back to the inherited equation.
        if (caller == getBranchListNoTransform()) {
            int i = caller.getIndexOfChild(child);
            return true;
        } else return super.Define_boolean_isScopePoint(caller, child);
    }

  public ASTNode rewriteTo() {
    return super.rewriteTo();
  }
}
