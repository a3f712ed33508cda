/*
 * Abstract syntax node for a rule or constraint that acts as a closed scope. It owns the variable
 * declarations of its level in _varDeclMap, maps each declaration to its uses in _varDecl2UsesMap,
 * and registers predicates by level and name in _predicateMaps. Most queries are memoized
 * attributes whose cache fields are reset by flushCache, flushCollectionCache,
 * selectiveFlushAttributes, flushViews and clone, and the binding and declared-type queries are
 * fixed-point attributes. computeScopeAndVarDecls sets a clause up in order: refresh implicit
 * existentials, build the declaration map, then collect variable uses. Later passes such as
 * statelogCheck, typeCheck and checkVarDeclAndUses read that state, and static helpers build atoms
 * and declaration rules.
 */
package datalog.ast;

import com.dalbelix.common.Tuple2;
import com.dalbelix.common.Tuples;
import com.dalbelix.compiler.CompilerOptions;
import com.dalbelix.compiler.DerivationType;
import com.dalbelix.compiler.ErrorMessages;
import com.dalbelix.compiler.InternalCompilerException;
import com.dalbelix.compiler.LegacySubstitution;
import com.dalbelix.compiler.Lifetime;
import com.dalbelix.compiler.LogicSort;
import com.dalbelix.compiler.Problem;
import com.dalbelix.compiler.ProtoBuf;
import com.dalbelix.compiler.Stage;
import com.dalbelix.compiler.Substitution;
import com.dalbelix.compiler.VarDecl;
import com.dalbelix.compiler.VarDeclMap;
import com.dalbelix.compiler.VariableUsage;
import com.dalbelix.compiler.constraints.AssumedArgumentTypes;
import com.dalbelix.compiler.constraints.StaticConstraint;
import com.dalbelix.compiler.generic.CollectVarUses;
import com.dalbelix.compiler.generic.PredName2VarNameBottomUpRewrite;
import com.dalbelix.compiler.generic.RewriteGroups;
import com.dalbelix.compiler.predicates.ConcretePredicate;
import com.dalbelix.compiler.predicates.IntType;
import com.dalbelix.compiler.predicates.Predicate;
import com.dalbelix.compiler.predicates.PredicateVariable;
import com.dalbelix.compiler.predicates.StringType;
import com.dalbelix.compiler.predicates.WorkspacePredicate;
import com.dalbelix.datastructure.AdaptiveMap;
import com.dalbelix.datastructure.AdaptiveSet;
import com.dalbelix.datastructure.BoundSet;
import com.dalbelix.datastructure.Option;
import com.dalbelix.datastructure.SetAccumulator;
import com.dalbelix.datastructure.StatsMap;
import com.dalbelix.datastructure.StatsSet;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Realizing a closed scope.
 */
public abstract class Clause extends Syntax implements Cloneable, Scope, PredicateScope {

  /**
   * Drops every memoized attribute of this clause, including the fixed-point state of boundVars
   * and the per-argument maps of severity, hasDeclaredType and isBound, so the next query
   * recomputes from the current tree. The collected head and body reference sets are cleared
   * together with their contributor flags, so they are gathered again on the next query instead of
   * coming back empty.
   */
  public void flushCache()
  {
    super.flushCache();
    isCompilerOption_computed = false;
    isCompilerPragma_computed = false;
    singleHeadAtomName_computed = false;
    singleHeadAtomName_value = null;
    isPredicatePropertyDeclaration_computed = false;
    predicatePropertyName_computed = false;
    predicatePropertyName_value = null;
    headTypeConstraint_computed = false;
    headTypeConstraint_value = null;
    predicatePropertyPredicateExpr_computed = false;
    predicatePropertyPredicateExpr_value = null;
    predicatePropertyPredicateName_computed = false;
    predicatePropertyPredicateName_value = null;
    predicatePropertyConstantValue_computed = false;
    predicatePropertyConstantValue_value = null;
    predicatePropertyBooleanValue_computed = false;
    predicatePropertyBooleanValue_value = null;
    predicatePropertyStringValue_computed = false;
    predicatePropertyStringValue_value = null;
    predicatePropertyIntegerValue_computed = false;
    predicatePropertyIntegerValue_value = null;
    freeVarNames_computed = false;
    freeVarNames_value = null;
    freeVarOccs_computed = false;
    freeVarOccs_value = null;
    implicitlyQuantifiedNames_computed = false;
    implicitlyQuantifiedNames_value = null;
    isEventConstraint_computed = false;
    isEventRule_computed = false;
    isViewRule_computed = false;
    isSeverityDeclaration_computed = false;
    isSeverityDeclaration_value = null;
    severity_ErrorMessages_values = null;
    hasDeclaredType_VarDecl_values = null;
    isBound_VarDecl_values = null;
    boundVars_visited = -1;
    boundVars_computed = false;
    boundVars_initialized = false;
    boundVars_value = null;
    ruleHead_computed = false;
    isQuoted_computed = false;
    varsInScope_computed = false;
    varsInScope_value = null;
    Clause_getPredicateReferencesInHead_computed = false;
    Clause_getPredicateReferencesInHead_value = null;
    Clause_getPredicateReferencesInBody_computed = false;
    Clause_getPredicateReferencesInBody_value = null;
    Clause_headExistentials_computed = false;
    Clause_headExistentials_value = null;
    collect_contributors_Clause_getPredicateReferencesInHead = false;
    collect_contributors_Clause_getPredicateReferencesInBody = false;
  }
  /**
   * Resets only the collection attributes: the head and body predicate reference sets, head
   * existentials and the flags marking contributions as gathered. Value and flag are cleared
   * together because a set flag makes the contributor step return at once, and the compute method
   * would then install an empty set instead of regathering.
   */
  public void flushCollectionCache()
  {
    super.flushCollectionCache();
    Clause_getPredicateReferencesInHead_computed = false;
    Clause_getPredicateReferencesInHead_value = null;
    Clause_getPredicateReferencesInBody_computed = false;
    Clause_getPredicateReferencesInBody_value = null;
    Clause_headExistentials_computed = false;
    Clause_headExistentials_value = null;
    collect_contributors_Clause_getPredicateReferencesInHead = false;
    collect_contributors_Clause_getPredicateReferencesInBody = false;
  }
  /**
   * Supports cloning of nodes.
   */
  public Clause clone() throws CloneNotSupportedException {
    // The copy starts with every cache cleared, so it computes each attribute against its own
    // position in the tree instead of reusing values memoized on the original; its
    // circular-evaluation flag and final marker are reset as well.
    Clause node = (Clause) super.clone();
    node.isCompilerOption_computed = false;
    node.isCompilerPragma_computed = false;
    node.singleHeadAtomName_computed = false;
    node.singleHeadAtomName_value = null;
    node.isPredicatePropertyDeclaration_computed = false;
    node.predicatePropertyName_computed = false;
    node.predicatePropertyName_value = null;
    node.headTypeConstraint_computed = false;
    node.headTypeConstraint_value = null;
    node.predicatePropertyPredicateExpr_computed = false;
    node.predicatePropertyPredicateExpr_value = null;
    node.predicatePropertyPredicateName_computed = false;
    node.predicatePropertyPredicateName_value = null;
    node.predicatePropertyConstantValue_computed = false;
    node.predicatePropertyConstantValue_value = null;
    node.predicatePropertyBooleanValue_computed = false;
    node.predicatePropertyBooleanValue_value = null;
    node.predicatePropertyStringValue_computed = false;
    node.predicatePropertyStringValue_value = null;
    node.predicatePropertyIntegerValue_computed = false;
    node.predicatePropertyIntegerValue_value = null;
    node.freeVarNames_computed = false;
    node.freeVarNames_value = null;
    node.freeVarOccs_computed = false;
    node.freeVarOccs_value = null;
    node.implicitlyQuantifiedNames_computed = false;
    node.implicitlyQuantifiedNames_value = null;
    node.isEventConstraint_computed = false;
    node.isEventRule_computed = false;
    node.isViewRule_computed = false;
    node.isSeverityDeclaration_computed = false;
    node.isSeverityDeclaration_value = null;
    node.severity_ErrorMessages_values = null;
    node.hasDeclaredType_VarDecl_values = null;
    node.isBound_VarDecl_values = null;
    node.boundVars_visited = -1;
    node.boundVars_computed = false;
    node.boundVars_initialized = false;
    node.boundVars_value = null;
    node.ruleHead_computed = false;
    node.isQuoted_computed = false;
    node.varsInScope_computed = false;
    node.varsInScope_value = null;
    node.Clause_getPredicateReferencesInHead_computed = false;
    node.Clause_getPredicateReferencesInHead_value = null;
    node.Clause_getPredicateReferencesInBody_computed = false;
    node.Clause_getPredicateReferencesInBody_value = null;
    node.Clause_headExistentials_computed = false;
    node.Clause_headExistentials_value = null;
    node.collect_contributors_Clause_getPredicateReferencesInHead = false;
    node.collect_contributors_Clause_getPredicateReferencesInBody = false;
    node.in$Circle(false);
    node.is$Final(0);
    return node;
  }
  public static final boolean isNonPredPropertyPragma(String name) {
    // Every test in this chain returns false for null. isCompileTimeOnlyPragma matches any name
    // with the lang:compiler prefix, so the exact lang:compiler:* tests in the chain are covered
    // by it; the chain reaches beyond that prefix only through the lang:block:predicateLifetime
    // prefix and the two optimization: names. For example lang:compiler:maxUses counts even though
    // isMaxUsesOption is not called here.
    return isOptimizationOption(name)
      || isLangBlockPredicateLifetime(name)
      || isDisjunctionSwitch(name)
      || isDisjunctionRewriteName(name)
      || isCompileTimeOnlyPragma(name)
      || isRecursionCheckOption(name)
      || isDNFOption(name)
      || isMoreBloxCompilerOption(name)
      || isLevelOption(name)
      || isHackCasesBreakNegationOption(name);
  }
  public static final boolean isCompileTimeOnlyPragma(String name) {
    return isLangCompilerOptions(name);
  }
  public static final boolean isLangCompilerOptions(String name) {
    // A prefix match, so lang:compiler itself and every lang:compiler:... name qualify; null is
    // rejected before startsWith is called, which would otherwise throw.
    return name != null && name.startsWith("lang:compiler");
  }
  public static final boolean isLangBlockPredicateLifetime(String name) {
    return name != null && name.startsWith("lang:block:predicateLifetime");
  }
  public static final boolean isMoreBloxCompilerOption(String name) {
    // The exact-name tests call equals on the literal, which returns false for null, so none of
    // them needs its own null check.
    return "lang:compiler:MoReBlox".equals(name);
  }
  public static final boolean isLevelOption(String name) {
    return "lang:compiler:Level".equals(name);
  }
  public static final boolean isRecursionCheckOption(String name) {
    return "lang:compiler:RecursionCheck".equals(name);
  }
  public static final boolean isMaxUsesOption(String name) {
    return "lang:compiler:maxUses".equals(name);
  }
  public static final boolean isDNFOption(String name) {
    return "lang:compiler:DNF".equals(name);
  }
  public static final boolean isOptimizationOption(String name) {
    return "lang:compiler:optimization".equals(name);
  }
  public static final boolean isHackCasesBreakNegationOption(String name) {
    return "lang:compiler:HackCasesBreakNegation".equals(name);
  }
  public static final boolean isDisjunctionSwitch(String name) {
    return "optimization:noDisjunction".equals(name);
  }
  public static final boolean isDisjunctionRewriteName(String name) {
    return "optimization:disjunctionRewrite".equals(name);
  }
  public void dumpTree(StringBuilder b, String indent) {
    // Prints the inherited dump, then this clause's declarations, or a notice when neither
    // computeVarDecls nor setVarDecls has run, because getVarDecls would throw in that state;
    // finally one line per predicate registered at any level.
    super.dumpTree(b, indent);
    if (!varDeclsComputed()) {
      b.append(indent + "   VarDecls has not been computed on this scope\n");
    } else {
      dumpVarDecls(b, getVarDecls(), indent);
      b.append("\n");
    }
    for (Predicate pred : getAllPredicates()) {
      b.append(indent + "  Predicate: " + pred + " (" + pred.getClass() + ")\n");
    }
  }
  boolean canEquiv(Object that) {
    // Only another Clause can be compared for equivalence with a clause.
    return that instanceof Clause;
  }
  public boolean equiv(Object that) {
    // The decision itself is the inherited comparison; this override only rejects objects that are
    // not clauses before it runs.
    if (that instanceof Clause) {
      Clause c = (Clause) that;
      return super.equiv(that);
    }
    return false;
  }
  /**
   * Like equiv, but additionally requires both clauses to declare the same variable names.
   */
  public boolean equivWithVar(Object that) {
    // Precondition: both clauses have computed declarations, since both maps are read directly;
    // the cast is sound because equiv accepts only clauses. Only names are compared, not types or
    // uses: equal sizes plus every local name present in the other map make the name sets equal.
    // Example: {x, y} against {y, x} passes, while {x, y} against {x, z} fails when y is not
    // found.
    if (!equiv(that)) {
      return false;
    }
    VarDeclMap thisVarDecls = _varDeclMap;
    VarDeclMap thatVarDecls = ((Clause) that)._varDeclMap;
    if (thisVarDecls.size() != thatVarDecls.size()) {
      return false;
    }
    for (String thisVarName : thisVarDecls.keySet()) {
      if (!thatVarDecls.containsKey(thisVarName)) {
        return false;
      }
    }
    return true;
  }
  /**
   * @apilevel internal
   */
  protected boolean isCompilerOption_computed = false;
  /**
   * @apilevel internal
   */
  protected boolean isCompilerOption_value;
  /**
   * @apilevel internal
   */
  public boolean isCompilerOption() {
    // Memoization scheme shared by the attribute accessors of this class: the value is computed on
    // each call until it can be kept, and it is kept only when the node is final and the
    // boundariesCrossed counter is unchanged by the computation. Otherwise the result is still
    // returned but computed again next time. At this level the computation answers false.
    if(isCompilerOption_computed) {
      return isCompilerOption_value;
    }
    ASTNode$State state = state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    isCompilerOption_value = isCompilerOption_compute();
    if(isFinal && num == state().boundariesCrossed) {
      isCompilerOption_computed = true;
    }
    return isCompilerOption_value;
  }
  /**
   * @apilevel internal
   */
  private boolean isCompilerOption_compute() {  return false;  }
  /**
   * @apilevel internal
   */
  public void recordCompilerOption() {}
  /**
   * @apilevel internal
   */
  protected boolean isCompilerPragma_computed = false;
  /**
   * @apilevel internal
   */
  protected boolean isCompilerPragma_value;
/**
   * @apilevel internal
   */
  public boolean isCompilerPragma() {
    // Cached in the same way as isCompilerOption; the computation answers false for a plain
    // clause.
    if(isCompilerPragma_computed) {
      return isCompilerPragma_value;
    }
    ASTNode$State state = state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    isCompilerPragma_value = isCompilerPragma_compute();
    if(isFinal && num == state().boundariesCrossed) {
      isCompilerPragma_computed = true;
    }
    return isCompilerPragma_value;
  }
  /**
   * @apilevel internal
   */
  private boolean isCompilerPragma_compute() {  return false;  }
  /**
   * @apilevel internal
   */
  public void toDNF(List<Clause> list) {
    // A clause with no disjunctive form of its own contributes itself as its only disjunct; the
    // list must not be null.
    assert list != null;
    // default implementation
    list.add(this);
  }
  /**
   * @apilevel internal
   */
  public boolean isLangCompilerOptions() {
    ASTNode$State state = state();
    // Unlike the static test of the same name, this instance query answers false at this level
    // without reading the head name.
    return false;
  }
  /**
   * @apilevel internal
   */
  public boolean isLangBlockPredicateLifetime() {
    ASTNode$State state = state();
    // These instance queries apply the static name tests to the memoized singleHeadAtomName(), so
    // between flushes they all share one computation of the head name.
    return isLangBlockPredicateLifetime(singleHeadAtomName());
  }
  /**
   * @apilevel internal
   */
  public boolean isRecursionCheckOption() {
    ASTNode$State state = state();
    return isRecursionCheckOption(singleHeadAtomName());
  }
  /**
   * @apilevel internal
   */
  public boolean isDNFOption() {
    ASTNode$State state = state();
    return isDNFOption(singleHeadAtomName());
  }
  /**
   * @apilevel internal
   */
  public boolean isMaxUsesOption() {
    ASTNode$State state = state();
    return isMaxUsesOption(singleHeadAtomName());
  }
  /**
   * @apilevel internal
   */
  public boolean isMoreBloxCompilerOption() {
    ASTNode$State state = state();
    return isMoreBloxCompilerOption(singleHeadAtomName());
  }
  /**
   * @apilevel internal
   */
  public boolean isLevelOption() {
    ASTNode$State state = state();
    return isLevelOption(singleHeadAtomName());
  }
  /**
   * @apilevel internal
   */
  public boolean isOptimizationOption() {
    ASTNode$State state = state();
    return isOptimizationOption(singleHeadAtomName());
  }
  /**
   * @apilevel internal
   */
  public boolean isHackCasesBreakNegationOption() {
    ASTNode$State state = state();
    return isHackCasesBreakNegationOption(singleHeadAtomName());
  }
  /**
   * @apilevel internal
   */
  public boolean isDisjunctionSwitch() {
    ASTNode$State state = state();
    return isDisjunctionSwitch(singleHeadAtomName());
  }
  /**
   * @apilevel internal
   */
  public boolean isDisjunctionRewriteName() {
    ASTNode$State state = state();
    return isDisjunctionRewriteName(singleHeadAtomName());
  }
  /**
   * @apilevel internal
   */
  protected boolean singleHeadAtomName_computed = false;
  /**
   * @apilevel internal
   */
  protected String singleHeadAtomName_value;
/**
   * @apilevel internal
   */
  public String singleHeadAtomName() {
    // Memoized like the other attributes; flushCache and clone set the value back to null, and the
    // next call recomputes it.
    if(singleHeadAtomName_computed) {
      return singleHeadAtomName_value;
    }
    ASTNode$State state = state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    singleHeadAtomName_value = singleHeadAtomName_compute();
    if(isFinal && num == state().boundariesCrossed) {
      singleHeadAtomName_computed = true;
    }
    return singleHeadAtomName_value;
  }
  /**
   * @apilevel internal
   */
  private String singleHeadAtomName_compute() {  return "";  }
  /**
   * @apilevel internal
   */
  public boolean isLangOneToOne() {
    // One-to-one and ordering queries both answer false for a plain clause.
    ASTNode$State state = state();
    return false;
  }
  /**
   * @apilevel internal
   */
  public boolean isLangOrdering() {
    ASTNode$State state = state();
    return false;
  }
  /**
   * @apilevel internal
   */
  protected boolean isPredicatePropertyDeclaration_computed = false;
  /**
   * @apilevel internal
   */
  protected boolean isPredicatePropertyDeclaration_value;
/**
   * @apilevel internal
   */
  public boolean isPredicatePropertyDeclaration() {
    // False at this level, and the predicateProperty accessors that follow likewise yield null or
    // none, so a plain clause declares no predicate property.
    if(isPredicatePropertyDeclaration_computed) {
      return isPredicatePropertyDeclaration_value;
    }
    ASTNode$State state = state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    isPredicatePropertyDeclaration_value = isPredicatePropertyDeclaration_compute();
    if(isFinal && num == state().boundariesCrossed) {
      isPredicatePropertyDeclaration_computed = true;
    }
    return isPredicatePropertyDeclaration_value;
  }
  /**
   * @apilevel internal
   */
  private boolean isPredicatePropertyDeclaration_compute() {  return false;  }
  /**
   * @apilevel internal
   */
  protected boolean predicatePropertyName_computed = false;
  /**
   * @apilevel internal
   */
  protected String predicatePropertyName_value;
/**
   * @apilevel internal
   */
  public String predicatePropertyName() {
    // The property name defaults to null, while the other property accessors use Option.none(), so
    // a caller must test this one for null rather than for none.
    if(predicatePropertyName_computed) {
      return predicatePropertyName_value;
    }
    ASTNode$State state = state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    predicatePropertyName_value = predicatePropertyName_compute();
    if(isFinal && num == state().boundariesCrossed) {
      predicatePropertyName_computed = true;
    }
    return predicatePropertyName_value;
  }
  /**
   * @apilevel internal
   */
  private String predicatePropertyName_compute() {  return null;  }
  /**
   * @apilevel internal
   */
  protected boolean headTypeConstraint_computed = false;
  /**
   * @apilevel internal
   */
  protected Option<TypeConstraint> headTypeConstraint_value;
/**
   * @apilevel internal
   */
  public Option<TypeConstraint> headTypeConstraint() {
    // No type constraint is attached to the head at this level, so the cached value is
    // Option.none() once computed.
    if(headTypeConstraint_computed) {
      return headTypeConstraint_value;
    }
    ASTNode$State state = state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    headTypeConstraint_value = headTypeConstraint_compute();
    if(isFinal && num == state().boundariesCrossed) {
      headTypeConstraint_computed = true;
    }
    return headTypeConstraint_value;
  }
  /**
   * @apilevel internal
   */
  private Option<TypeConstraint> headTypeConstraint_compute() {  return Option.none();  }
  /**
   * @apilevel internal
   */
  protected boolean predicatePropertyPredicateExpr_computed = false;
  /**
   * @apilevel internal
   */
  protected Option<Expr> predicatePropertyPredicateExpr_value;
/**
   * @apilevel internal
   */
  public Option<Expr> predicatePropertyPredicateExpr() {
    // The property target and value accessors from here on share the caching scheme of
    // isCompilerOption and default to Option.none(); all of their cache fields are among those
    // reset by flushCache and clone.
    if(predicatePropertyPredicateExpr_computed) {
      return predicatePropertyPredicateExpr_value;
    }
    ASTNode$State state = state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    predicatePropertyPredicateExpr_value = predicatePropertyPredicateExpr_compute();
    if(isFinal && num == state().boundariesCrossed) {
      predicatePropertyPredicateExpr_computed = true;
    }
    return predicatePropertyPredicateExpr_value;
  }
  /**
   * @apilevel internal
   */
  private Option<Expr> predicatePropertyPredicateExpr_compute() {  return Option.none();  }
  /**
   * @apilevel internal
   */
  protected boolean predicatePropertyPredicateName_computed = false;
  /**
   * @apilevel internal
   */
  protected Option<String> predicatePropertyPredicateName_value;
/**
   * @apilevel internal
   */
  public Option<String> predicatePropertyPredicateName() {
    if(predicatePropertyPredicateName_computed) {
      return predicatePropertyPredicateName_value;
    }
    ASTNode$State state = state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    predicatePropertyPredicateName_value = predicatePropertyPredicateName_compute();
    if(isFinal && num == state().boundariesCrossed) {
      predicatePropertyPredicateName_computed = true;
    }
    return predicatePropertyPredicateName_value;
  }
  /**
   * @apilevel internal
   */
  private Option<String> predicatePropertyPredicateName_compute() {  return Option.none();  }
  /**
   * @apilevel internal
   */
  protected boolean predicatePropertyConstantValue_computed = false;
  /**
   * @apilevel internal
   */
  protected Option<Constant> predicatePropertyConstantValue_value;
/**
   * @apilevel internal
   */
  public Option<Constant> predicatePropertyConstantValue() {
    if(predicatePropertyConstantValue_computed) {
      return predicatePropertyConstantValue_value;
    }
    ASTNode$State state = state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    predicatePropertyConstantValue_value = predicatePropertyConstantValue_compute();
    if(isFinal && num == state().boundariesCrossed) {
      predicatePropertyConstantValue_computed = true;
    }
    return predicatePropertyConstantValue_value;
  }
  /**
   * @apilevel internal
   */
  private Option<Constant> predicatePropertyConstantValue_compute() {  return Option.none();  }
  /**
   * @apilevel internal
   */
  protected boolean predicatePropertyBooleanValue_computed = false;
  /**
   * @apilevel internal
   */
  protected Option<Boolean> predicatePropertyBooleanValue_value;
/**
   * @apilevel internal
   */
  public Option<Boolean> predicatePropertyBooleanValue() {
    if(predicatePropertyBooleanValue_computed) {
      return predicatePropertyBooleanValue_value;
    }
    ASTNode$State state = state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    predicatePropertyBooleanValue_value = predicatePropertyBooleanValue_compute();
    if(isFinal && num == state().boundariesCrossed) {
      predicatePropertyBooleanValue_computed = true;
    }
    return predicatePropertyBooleanValue_value;
  }
  /**
   * @apilevel internal
   */
  private Option<Boolean> predicatePropertyBooleanValue_compute() {  return Option.none();  }
  /**
   * @apilevel internal
   */
  protected boolean predicatePropertyStringValue_computed = false;
  /**
   * @apilevel internal
   */
  protected Option<String> predicatePropertyStringValue_value;
/**
   * @apilevel internal
   */
  public Option<String> predicatePropertyStringValue() {
    if(predicatePropertyStringValue_computed) {
      return predicatePropertyStringValue_value;
    }
    ASTNode$State state = state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    predicatePropertyStringValue_value = predicatePropertyStringValue_compute();
    if(isFinal && num == state().boundariesCrossed) {
      predicatePropertyStringValue_computed = true;
    }
    return predicatePropertyStringValue_value;
  }
  /**
   * @apilevel internal
   */
  private Option<String> predicatePropertyStringValue_compute() {  return Option.none();  }
  /**
   * @apilevel internal
   */
  protected boolean predicatePropertyIntegerValue_computed = false;
  /**
   * @apilevel internal
   */
  protected Option<BigInteger> predicatePropertyIntegerValue_value;
/**
   * @apilevel internal
   */
  public Option<BigInteger> predicatePropertyIntegerValue() {
    if(predicatePropertyIntegerValue_computed) {
      return predicatePropertyIntegerValue_value;
    }
    ASTNode$State state = state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    predicatePropertyIntegerValue_value = predicatePropertyIntegerValue_compute();
    if(isFinal && num == state().boundariesCrossed) {
      predicatePropertyIntegerValue_computed = true;
    }
    return predicatePropertyIntegerValue_value;
  }
  /**
   * @apilevel internal
   */
  private Option<BigInteger> predicatePropertyIntegerValue_compute() {  return Option.none();  }
  /**
   * Counter used to generate fresh names within this clause.
   */
  int _freshNameCounter = 0;
  /**
   * @apilevel internal
   */
  public int Define_int_freshNameCounter(ASTNode caller, ASTNode child){
    // Children read the current counter without advancing it, so the value equals the number of
    // fresh names this clause has handed out so far.
    int index = this.getIndexOfChild(caller);
    return _freshNameCounter;
  }
  /**
   * @apilevel internal
   */
  public String Define_String_freshShortName(ASTNode caller, ASTNode child){
    int index = this.getIndexOfChild(caller);
    // Each request consumes one counter value, so names from one clause never repeat a count: the
    // first call uses 0, the next 1. The counter belongs to the clause and is touched neither by
    // flushCache nor by the resets in clone.
    return nameFromCount("__", _freshNameCounter++);
  }
  /**
   * @apilevel internal
   */
  public String Define_String_freshName(ASTNode caller, ASTNode child){
    int index = this.getIndexOfChild(caller);
    // Draws from the same counter and prefix as freshShortName, so mixing requests for both kinds
    // still yields no repeated count.
    return nameFromCount("__", _freshNameCounter++);
  }
  /**
   * @apilevel internal
   */
  protected boolean freeVarNames_computed = false;
  /**
   * @apilevel internal
   */
  protected Set<String> freeVarNames_value;
/**
   * @apilevel internal
   */
  public Set<String> freeVarNames() {
    // The set is the key set of freeVarOccs(), so it is backed by that map and built by the same
    // single traversal.
    if(freeVarNames_computed) {
      return freeVarNames_value;
    }
    ASTNode$State state = state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    freeVarNames_value = freeVarNames_compute();
    if(isFinal && num == state().boundariesCrossed) {
      freeVarNames_computed = true;
    }
    return freeVarNames_value;
  }
  /**
   * @apilevel internal
   */
  private Set<String> freeVarNames_compute() {  return freeVarOccs().keySet();  }
  /**
   * @apilevel internal
   */
  protected boolean freeVarOccs_computed = false;
  /**
   * @apilevel internal
   */
  protected Map<String, Integer> freeVarOccs_value;
/**
   * @apilevel internal
   */
  public Map<String, Integer> freeVarOccs() {
    if(freeVarOccs_computed) {
      return freeVarOccs_value;
    }
    ASTNode$State state = state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    freeVarOccs_value = freeVarOccs_compute();
    if(isFinal && num == state().boundariesCrossed) {
      freeVarOccs_computed = true;
    }
    return freeVarOccs_value;
  }
  /**
   * @apilevel internal
   */
  private Map<String, Integer> freeVarOccs_compute() {
        // Free variable names are counted by walking the clause with _accumulateFreeVarOccs into a
        // fresh map from name to number of occurrences.
        Map<String, Integer> result = StatsMap.wrap("freeVarOccs", AdaptiveMap.<String, Integer>create());
        _accumulateFreeVarOccs(result);
        return result;
  }
  /**
   * @apilevel internal
   */
  protected boolean implicitlyQuantifiedNames_computed = false;
  /**
   * @apilevel internal
   */
  protected Set<String> implicitlyQuantifiedNames_value;
/**
   * @apilevel internal
   */
  public Set<String> implicitlyQuantifiedNames() {
    if(implicitlyQuantifiedNames_computed) {
      return implicitlyQuantifiedNames_value;
    }
    ASTNode$State state = state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    implicitlyQuantifiedNames_value = implicitlyQuantifiedNames_compute();
    if(isFinal && num == state().boundariesCrossed) {
      implicitlyQuantifiedNames_computed = true;
    }
    return implicitlyQuantifiedNames_value;
  }
  /**
   * @apilevel internal
   */
  private Set<String> implicitlyQuantifiedNames_compute() {
        // Gathers, through _unquantifiedVarNamesBelow at this clause's level, the names the clause
        // quantifies implicitly; the LinkedHashSet keeps them in first-seen order for
        // computeVarDecls, which builds the declaration map from them.
        Set<String> below = new LinkedHashSet<String>();
        _unquantifiedVarNamesBelow(below, level());
        return below;
  }
  /**
   * @apilevel internal
   */
  protected boolean isEventConstraint_computed = false;
  /**
   * @apilevel internal
   */
  protected boolean isEventConstraint_value;
/**
   * @apilevel internal
   */
  public boolean isEventConstraint() {
    // False at this level; isGuardedByDelta, which statelogCheck reads for delta rules, is
    // likewise false.
    if(isEventConstraint_computed) {
      return isEventConstraint_value;
    }
    ASTNode$State state = state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    isEventConstraint_value = isEventConstraint_compute();
    if(isFinal && num == state().boundariesCrossed) {
      isEventConstraint_computed = true;
    }
    return isEventConstraint_value;
  }
  /**
   * @apilevel internal
   */
  private boolean isEventConstraint_compute() {  return false;  }
  /**
   * @apilevel internal
   */
  public boolean isGuardedByDelta() {  return false;  }
  /**
   * @apilevel internal
   */
  protected boolean isEventRule_computed = false;
  /**
   * @apilevel internal
   */
  protected boolean isEventRule_value;
/**
   * @apilevel internal
   */
  public boolean isEventRule() {
    if(isEventRule_computed) {
      return isEventRule_value;
    }
    ASTNode$State state = state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    isEventRule_value = isEventRule_compute();
    if(isFinal && num == state().boundariesCrossed) {
      isEventRule_computed = true;
    }
    return isEventRule_value;
  }
  /**
   * @apilevel internal
   */
  private boolean isEventRule_compute() {
              // Constraints are never event rules; any other clause is one exactly when the
              // program runs in Stage.INITIAL, so a rule compiled at Stage.FINAL answers false.
              // The result is cached, so a later change of stage is seen only after a flush.
              if (this instanceof Constraint) return false;
              if (getProgram().getRunStage() == Stage.INITIAL) return true;
              return false;
  }
  /**
   * @apilevel internal
   */
  public boolean isDeltaRule() {
    // False at this level, so statelogCheck treats a plain clause as a non-delta rule.
    ASTNode$State state = state();
    return false;
  }
  /**
   * @apilevel internal
   */
  protected boolean isViewRule_computed = false;
  /**
   * @apilevel internal
   */
  protected boolean isViewRule_value;
/**
   * @apilevel internal
   */
  public boolean isViewRule() {
    // Cached like the other attributes; a plain clause is not a view rule.
    if(isViewRule_computed) {
      return isViewRule_value;
    }
    ASTNode$State state = state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    isViewRule_value = isViewRule_compute();
    if(isFinal && num == state().boundariesCrossed) {
      isViewRule_computed = true;
    }
    return isViewRule_value;
  }
  /**
   * @apilevel internal
   */
  private boolean isViewRule_compute() {  return false;  }
  /**
   * @apilevel internal
   */
  public boolean isAggregate() {
    ASTNode$State state = state();
    return false;
  }
  /**
   * @apilevel internal
   */
  public boolean isNNFConstraint() {
    ASTNode$State state = state();
    return false;
  }
  /**
   * @apilevel internal
   */
  protected boolean isSeverityDeclaration_computed = false;
  /**
   * @apilevel internal
   */
  protected ErrorMessages isSeverityDeclaration_value;
/**
   * @apilevel internal
   */
  public ErrorMessages isSeverityDeclaration() {
    // Returns null, not an ErrorMessages value, when no severity is declared; that null is cached
    // like any other result until a flush.
    if(isSeverityDeclaration_computed) {
      return isSeverityDeclaration_value;
    }
    ASTNode$State state = state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    isSeverityDeclaration_value = isSeverityDeclaration_compute();
    if(isFinal && num == state().boundariesCrossed) {
      isSeverityDeclaration_computed = true;
    }
    return isSeverityDeclaration_value;
  }
  /**
   * @apilevel internal
   */
  private ErrorMessages isSeverityDeclaration_compute() {  return null;  }
  /**
   * @apilevel internal
   */
  protected java.util.Map severity_ErrorMessages_values;
  /**
   * @apilevel internal
   */
  public Problem.Severity severity(ErrorMessages errorCode) {
    Object _parameters = errorCode;
    // Results are memoized per error code in a map created on first use. containsKey is tested
    // rather than a null result, so the null severity computed here is cached too and not
    // recomputed.
    if(severity_ErrorMessages_values == null) severity_ErrorMessages_values = new java.util.LinkedHashMap(4);
    if(severity_ErrorMessages_values.containsKey(_parameters)) {
      return (Problem.Severity) severity_ErrorMessages_values.get(_parameters);
    }
    ASTNode$State state = state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    Problem.Severity severity_ErrorMessages_value = severity_compute(errorCode);
    if(isFinal && num == state().boundariesCrossed) {
      severity_ErrorMessages_values.put(_parameters, severity_ErrorMessages_value);
    }
    return severity_ErrorMessages_value;
  }
  /**
   * @apilevel internal
   */
  private Problem.Severity severity_compute(ErrorMessages errorCode) {  return null;  }
  /**
   * @apilevel internal
   */
  public boolean isUnknownAggregate() {
    ASTNode$State state = state();
    return false;
  }
  /**
   * @apilevel internal
   */
  public int level() {
    ASTNode$State state = state();
    // The level is the stored getLevel(); children obtain the same value through Define_int_level.
    return getLevel();
  }
  /**
   * @apilevel internal
   */
  protected java.util.Map hasDeclaredType_VarDecl_values;
/**
   * @apilevel internal
   */
  public boolean hasDeclaredType(VarDecl decl) {
    Object _parameters = decl;
		// Fixed-point attribute kept per declaration. A first visit stores a CircularValue whose
		// approximation starts at false; a map entry that is not a CircularValue is a finished
		// result. The outermost call, made while no circle is running, reruns
		// hasDeclaredType_compute until a round sets no CHANGE, advancing CIRCLE_INDEX each round;
		// nested calls made during that loop report their changes through CHANGE.
		if(hasDeclaredType_VarDecl_values == null) hasDeclaredType_VarDecl_values = new java.util.LinkedHashMap(4);
		ASTNode$State.CircularValue _value;
		if ( hasDeclaredType_VarDecl_values.containsKey(_parameters)) {
			Object _v = hasDeclaredType_VarDecl_values.get(_parameters);
			if (!(_v instanceof ASTNode$State.CircularValue))
				return (Boolean) _v;
			_value = (ASTNode$State.CircularValue) _v;
		} else {
			_value = new ASTNode$State.CircularValue();
			hasDeclaredType_VarDecl_values.put(_parameters, _value);
			_value.value = false;
		}
		ASTNode$State state = state();
    if (!state.IN_CIRCLE) {
      state.IN_CIRCLE = true;
		int num = state.boundariesCrossed;
		boolean isFinal = this.is$Final();
		boolean new_hasDeclaredType_VarDecl_value;
		
      do {
    _value.visited = new Integer(state.CIRCLE_INDEX);
    state.CHANGE= false;
		new_hasDeclaredType_VarDecl_value = hasDeclaredType_compute(decl);
		if ((new_hasDeclaredType_VarDecl_value!=((Boolean)_value.value).booleanValue())) {
		  state.CHANGE= true;
		  _value.value= new_hasDeclaredType_VarDecl_value;
		}
    state.CIRCLE_INDEX++;
	  } while (state.CHANGE);
      // With a final node and no crossed boundary, the result is stored and one more pass runs
      // under LAST_CYCLE so nested values are stored too; otherwise the entry is removed and a
      // RESET_CYCLE pass makes nested entries drop their partial values, so no provisional value
      // survives the circle.
      if(isFinal && num == state().boundariesCrossed) {
      hasDeclaredType_VarDecl_values.put(_parameters, new_hasDeclaredType_VarDecl_value);
      state.LAST_CYCLE = true;
		  hasDeclaredType_compute(decl);
      state.LAST_CYCLE = false;
		}
		
		else {
      hasDeclaredType_VarDecl_values.remove(_parameters);
      state.RESET_CYCLE = true;
		  hasDeclaredType_compute(decl);
      state.RESET_CYCLE = false;
		}
		state.IN_CIRCLE = false;
		return new_hasDeclaredType_VarDecl_value;
	}
	// A nested call inside a running circle recomputes at most once per CIRCLE_INDEX round; a
	// repeated call in the same round gets the current approximation.
	if(!new Integer(state.CIRCLE_INDEX).equals(_value.visited)) {
		_value.visited = new Integer(state.CIRCLE_INDEX);
		boolean new_hasDeclaredType_VarDecl_value = hasDeclaredType_compute(decl);
		if (state.LAST_CYCLE) {
			hasDeclaredType_VarDecl_values.put(_parameters, new_hasDeclaredType_VarDecl_value);
		}
		if(state.RESET_CYCLE) hasDeclaredType_VarDecl_values.remove(_parameters);
		else if((new_hasDeclaredType_VarDecl_value!=((Boolean)_value.value).booleanValue())) {
		  state.CHANGE= true;
		  _value.value= new_hasDeclaredType_VarDecl_value;
		}
		return new_hasDeclaredType_VarDecl_value;
	}
    return ((Boolean)_value.value).booleanValue();
  }
  /**
   * @apilevel internal
   */
  private boolean hasDeclaredType_compute(VarDecl decl) {
		// A declaration counts as typed as soon as any one of its variable uses carries a declared
		// type; a declaration with no uses gives false.
		for(VarName use: decl.usesAsVar())
			if (use.hasDeclaredType()) return true;
		return false;
	}
  /**
   * @apilevel internal
   */
  public Collection<Predicate> getAllPredicates() {
    ASTNode$State state = state();
    // A predicate registered without a level sits in every level's map, so the union goes through
    // a set and each predicate appears once, in registration order.
    Collection<Predicate> predicates = StatsSet.wrap("Scope.getAllPredicates", new LinkedHashSet<Predicate>());
    for (Map<String, Predicate> map : _predicateMaps.values()) {
      predicates.addAll(map.values());
    }
    return predicates;
  }
  /**
   * @apilevel internal
   */
  public Option<VarDecl> Define_Option_VarDecl__lookupVarName(ASTNode caller, ASTNode child, String name, int level){
    int index = this.getIndexOfChild(caller);
    // Resolves a name asked for at a given level. At this clause's level the local map is
    // searched, and on a miss a quoted clause retries at the parent one level higher. A requested
    // level above this clause's goes straight to the parent; a lower level, or a miss in an
    // unquoted clause, yields none. Example: a quoted level-0 clause lacking x asks its parent for
    // x at level 1. localVarDeclMap throws if declarations are not yet computed.
    assert name != null;
        assert level >= 0;
        boolean print = false;
        if(print) System.out.println("lookupVarName " + name + " @" + level + " in " + pp() + " @" + level());
        if (level() == level) {
            // Same level
            VarDecl d = localVarDeclMap().get(name);
            if (d != null) return Option.some(d);
            if (isQuoted()) return lookupVarName(name, level+1);
        } else if (level() < level) {
            // Goes up!
            return lookupVarName(name, level);
        }
        // Nothing found
        return Option.none();
    }
  /**
   * @apilevel internal
   */
  public boolean Define_boolean_inRule(ASTNode caller, ASTNode child){
    int index = this.getIndexOfChild(caller);
    // These defaults are what a clause answers for its children: not in a rule, an aggregate or a
    // constraint, not higher order, and positive and only in a conjunction.
    return false;
  }
  /**
   * @apilevel internal
   */
  protected java.util.Map isBound_VarDecl_values;
/**
   * @apilevel internal
   */
  public boolean isBound(VarDecl decl) {
    Object _parameters = decl;
		// Same fixed-point scheme as hasDeclaredType, starting from false; the computation reads
		// boundVars(), which is circular as well, so both can settle within one circle.
		if(isBound_VarDecl_values == null) isBound_VarDecl_values = new java.util.LinkedHashMap(4);
		ASTNode$State.CircularValue _value;
		if ( isBound_VarDecl_values.containsKey(_parameters)) {
			Object _v = isBound_VarDecl_values.get(_parameters);
			if (!(_v instanceof ASTNode$State.CircularValue))
				return (Boolean) _v;
			_value = (ASTNode$State.CircularValue) _v;
		} else {
			_value = new ASTNode$State.CircularValue();
			isBound_VarDecl_values.put(_parameters, _value);
			_value.value = false;
		}
		ASTNode$State state = state();
    if (!state.IN_CIRCLE) {
      state.IN_CIRCLE = true;
		int num = state.boundariesCrossed;
		boolean isFinal = this.is$Final();
		boolean new_isBound_VarDecl_value;
		
      do {
    _value.visited = new Integer(state.CIRCLE_INDEX);
    state.CHANGE= false;
		new_isBound_VarDecl_value = isBound_compute(decl);
		if ((new_isBound_VarDecl_value!=((Boolean)_value.value).booleanValue())) {
		  state.CHANGE= true;
		  _value.value= new_isBound_VarDecl_value;
		}
    state.CIRCLE_INDEX++;
	  } while (state.CHANGE);
      if(isFinal && num == state().boundariesCrossed) {
      isBound_VarDecl_values.put(_parameters, new_isBound_VarDecl_value);
      state.LAST_CYCLE = true;
		  isBound_compute(decl);
      state.LAST_CYCLE = false;
		}
		
		else {
      isBound_VarDecl_values.remove(_parameters);
      state.RESET_CYCLE = true;
		  isBound_compute(decl);
      state.RESET_CYCLE = false;
		}
		state.IN_CIRCLE = false;
		return new_isBound_VarDecl_value;
	}
	if(!new Integer(state.CIRCLE_INDEX).equals(_value.visited)) {
		_value.visited = new Integer(state.CIRCLE_INDEX);
		boolean new_isBound_VarDecl_value = isBound_compute(decl);
		if (state.LAST_CYCLE) {
			isBound_VarDecl_values.put(_parameters, new_isBound_VarDecl_value);
		}
		if(state.RESET_CYCLE) isBound_VarDecl_values.remove(_parameters);
		else if((new_isBound_VarDecl_value!=((Boolean)_value.value).booleanValue())) {
		  state.CHANGE= true;
		  _value.value= new_isBound_VarDecl_value;
		}
		return new_isBound_VarDecl_value;
	}
    return ((Boolean)_value.value).booleanValue();
  }
  /**
   * @apilevel internal
   */
  private boolean isBound_compute(VarDecl decl) {  return boundVars().contains(decl);  }
  /**
   * @apilevel internal
   */
  public boolean Define_boolean_onlyInConjunction(ASTNode caller, ASTNode child){
    int index = this.getIndexOfChild(caller);
    return true;
  }
  /**
   * @apilevel internal
   */
  public boolean Define_boolean_isPositive(ASTNode caller, ASTNode child){
    int index = this.getIndexOfChild(caller);
    return true;
  }
  /**
   * @apilevel internal
   */
  public boolean Define_boolean_inAggregate(ASTNode caller, ASTNode child){
    int index = this.getIndexOfChild(caller);
    return false;
  }
  /**
   * @apilevel internal
   */
  public boolean Define_boolean_isHigherOrder(ASTNode caller, ASTNode child){
    int index = this.getIndexOfChild(caller);
    return false;
  }
  /**
   * @apilevel internal
   */
  protected int boundVars_visited = -1;
  /**
   * @apilevel internal
   */
  protected boolean boundVars_computed = false;
  /**
   * @apilevel internal
   */
  protected boolean boundVars_initialized = false;
  /**
   * @apilevel internal
   */
  protected Set<VarDecl> boundVars_value;
/**
   * @apilevel internal
   */
  public Set<VarDecl> boundVars() {
    // Circular attribute whose approximation starts at the empty set. The outermost call reruns
    // boundVars_compute until two rounds give equal sets, and boundVars_visited records the round
    // so a nested call computes at most once per round. After convergence the value is marked
    // computed under LAST_CYCLE when the node is final and no boundary was crossed; otherwise a
    // RESET_CYCLE pass clears the flags so the next call starts again from the empty set.
    if(boundVars_computed) {
      return boundVars_value;
    }
    ASTNode$State state = state();
    if(!boundVars_initialized) {
      boundVars_initialized = true;
      boundVars_value = Collections.<VarDecl>emptySet();
    }
    if (!state.IN_CIRCLE) {
      state.IN_CIRCLE = true;
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    do {
      boundVars_visited = state.CIRCLE_INDEX;
      state.CHANGE = false;
      Set<VarDecl> new_boundVars_value = boundVars_compute();
      if ((new_boundVars_value == null && boundVars_value != null) || (new_boundVars_value != null && !new_boundVars_value.equals(boundVars_value))) {
        state.CHANGE = true;
      }
      boundVars_value = new_boundVars_value;
      state.CIRCLE_INDEX++;
    } while (state.CHANGE);
    if(isFinal && num == state().boundariesCrossed) {
      boundVars_computed = true;
      state.LAST_CYCLE = true;
      boundVars_compute();
      state.LAST_CYCLE = false;
    }
    else {
      state.RESET_CYCLE = true;
      boundVars_compute();
      state.RESET_CYCLE = false;
      boundVars_computed = false;
      boundVars_initialized = false;
    }
    state.IN_CIRCLE = false;
    return boundVars_value;
    }
    // Nested call in a new round: under LAST_CYCLE the value is marked computed, under RESET_CYCLE
    // the flags are cleared and the old value returned, and otherwise one more round is computed,
    // with any difference setting CHANGE so the outer loop runs again.
    if(boundVars_visited != state.CIRCLE_INDEX) {
      boundVars_visited = state.CIRCLE_INDEX;
      if (state.LAST_CYCLE) {
        boundVars_computed = true;
        return boundVars_compute();
      }
      if (state.RESET_CYCLE) {
        boundVars_computed = false;
        boundVars_initialized = false;
        boundVars_visited = -1;
        return boundVars_value;
      }
      Set<VarDecl> new_boundVars_value = boundVars_compute();
      if ((new_boundVars_value == null && boundVars_value != null) || (new_boundVars_value != null && !new_boundVars_value.equals(boundVars_value))) {
        state.CHANGE = true;
      }
      boundVars_value = new_boundVars_value;
      return boundVars_value;
    }
    return boundVars_value;
  }
  /**
   * @apilevel internal
   */
  private Set<VarDecl> boundVars_compute() {
		// Keeps this clause's declarations that the bound-variable analysis marks as always bound,
		// with the polarity taken from the first declaration in map order. Example: declarations
		// {x, y} and alwaysBound {x, z} give {x}; z is dropped because it is not declared here.
		// With no declarations the empty set is returned without running the analysis.
		Collection<VarDecl> vars = getVarDecls();
		if (vars.size() == 0)
			return Collections.emptySet();
		boolean polarity = vars.iterator().next().isPositive();
		BoundSet bset = unionBoundVars(this, polarity);
		Set<VarDecl> allBound = bset.alwaysBound();
		Set<VarDecl> result = SetAccumulator.<VarDecl>make(allBound).intersect(vars).asSet();
		return result;
	}
  /**
   * @apilevel internal
   */
  public boolean hasSolitaryUsage(VarDecl var) {
        ASTNode$State state = state();
        // True only when findSolitaryUsage classifies the variable as exactly
        // VariableUsage.SOLITARY; every other classification gives false.
        return findSolitaryUsage(var).equals(VariableUsage.SOLITARY);
    }
  /**
   * @apilevel internal
   */
  protected boolean ruleHead_computed = false;
  /**
   * @apilevel internal
   */
  protected boolean ruleHead_value;
  /**
   * @apilevel internal
   */
  public boolean ruleHead() {
    if(ruleHead_computed) {
      return ruleHead_value;
    }
    ASTNode$State state = state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    // Asked of the parent, with the answer cached under the same conditions as the other
    // attributes.
    ruleHead_value = getParent().Define_boolean_ruleHead(this, null);
    if(isFinal && num == state().boundariesCrossed) {
      ruleHead_computed = true;
    }
    return ruleHead_value;
  }
  /**
   * @apilevel internal
   */
  public Clause enclosingClause() {
    ASTNode$State state = state();
    // Not memoized: each call asks the parent, so the answer follows tree changes without a flush.
    Clause enclosingClause_value = getParent().Define_Clause_enclosingClause(this, null);
    return enclosingClause_value;
  }
  /**
   * @apilevel internal
   */
  public Clause enclosingClause(int level) {
    ASTNode$State state = state();
    // Clause ancestors answer with themselves once their level equals the argument, see
    // Define_Clause_enclosingClause below.
    Clause enclosingClause_int_value = getParent().Define_Clause_enclosingClause(this, null, level);
    return enclosingClause_int_value;
  }
  /**
   * @apilevel internal
   */
  public Option<VarDecl> lookupVarName(String name, int level) {
    ASTNode$State state = state();
    // The search starts at the parent, so this clause's own declarations are not consulted;
    // Define_Option_VarDecl__lookupVarName handles names asked from inside the clause.
    Option<VarDecl> result = getParent().Define_Option_VarDecl__lookupVarName(this, null, name, level);
    return result;
  }
  /**
   * @apilevel internal
   */
  protected boolean isQuoted_computed = false;
  /**
   * @apilevel internal
   */
  protected boolean isQuoted_value;
  /**
   * @apilevel internal
   */
  public boolean isQuoted() {
    if(isQuoted_computed) {
      return isQuoted_value;
    }
    ASTNode$State state = state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    // Decided by the parent and memoized; being quoted changes how lookupVarName and findPredicate
    // treat a miss, and collectImplicitScopePoints leaves nested clauses to their own refresh.
    isQuoted_value = getParent().Define_boolean_isQuoted(this, null);
    if(isFinal && num == state().boundariesCrossed) {
      isQuoted_computed = true;
    }
    return isQuoted_value;
  }
  /**
   * @apilevel internal
   */
  public boolean Define_boolean_hasDeclaredType(ASTNode caller, ASTNode child){
    int index = this.getIndexOfChild(caller);
    // Children directly under a plain clause are answered false for declared-type, refmode and
    // type-declaration context, and null or none for the entity, enclosing formula, constraint,
    // aggregate and rule queries below.
    return false;
  }
  /**
   * @apilevel internal
   */
  public boolean Define_boolean_refmode(ASTNode caller, ASTNode child){
    int index = this.getIndexOfChild(caller);
    return false;
  }
  /**
   * @apilevel internal
   */
  public boolean Define_boolean_typeDeclaration(ASTNode caller, ASTNode child){
    int index = this.getIndexOfChild(caller);
    return false;
  }
  /**
   * The variable types that the whole clause imposes (its body and head for a rule, its lhs for a
   * constraint): the types of the clause's own variables. Its children see them too.
   */
  public StaticConstraint<VarDecl> varDeclTypes() {
    // Built by constraintBuilderForVarDeclTypes for this clause and not memoized here, so each
    // call builds it anew.
    return constraintBuilderForVarDeclTypes().forClause(this);
  }
  public StaticConstraint<VarDecl> Define_StaticConstraint_VarDecl__varDeclTypes(ASTNode caller, ASTNode child) {
    int index = this.getIndexOfChild(caller);
    // Descendants asking for variable types receive the constraint of the whole clause, so a
    // nested formula sees the types of this clause's variables as well.
    return varDeclTypes();
  }
  /**
   * @apilevel internal
   */
  public Predicate Define_Predicate_entity(ASTNode caller, ASTNode child){
    int index = this.getIndexOfChild(caller);
    return null;
  }
  /**
   * @apilevel internal
   */
  public Formula Define_Formula_enclosingFormula(ASTNode caller, ASTNode child){
    int index = this.getIndexOfChild(caller);
    return null;
  }
  /**
   * @apilevel internal
   */
  public Constraint Define_Constraint_enclosingConstraint(ASTNode caller, ASTNode child){
    int index = this.getIndexOfChild(caller);
    return null;
  }
  /**
   * @apilevel internal
   */
  public Option<ExternalAggregate> Define_Option_ExternalAggregate__enclosingAggregate(ASTNode caller, ASTNode child){
    int index = this.getIndexOfChild(caller);
    return Option.none();
  }
  /**
   * @apilevel internal
   */
  public Rule Define_Rule_enclosingRule(ASTNode caller, ASTNode child){
    int index = this.getIndexOfChild(caller);
    return null;
  }
  /**
   * @apilevel internal
   */
  public boolean Define_boolean_childOfCases(ASTNode caller, ASTNode child){
    // Formulas directly under a clause are told they are not inside cases, a negation or a
    // disjunction, and not part of a predicate definition.
    int index = this.getIndexOfChild(caller);
    return false;
  }
  /**
   * @apilevel internal
   */
  public boolean Define_boolean_childOfNegation(ASTNode caller, ASTNode child){
    int index = this.getIndexOfChild(caller);
    return false;
  }
  /**
   * @apilevel internal
   */
  public boolean Define_boolean_childOfDisjunction(ASTNode caller, ASTNode child){
    int index = this.getIndexOfChild(caller);
    return false;
  }
  /**
   * @apilevel internal
   */
  public boolean Define_boolean_predicateDefinition(ASTNode caller, ASTNode child){
    int index = this.getIndexOfChild(caller);
    return false;
  }
  /**
   * @apilevel internal
   */
  protected Collection<VarDecl> varsInScope_value;
/**
   * @apilevel internal
   */
  protected boolean varsInScope_computed = false;
  /**
   * @apilevel internal
   */
  public Collection<VarDecl> varsInScope() {
    if(varsInScope_computed) {
      return varsInScope_value;
    }
    ASTNode$State state = state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    // Outer variables come from the parent and are memoized; they exclude this clause's own
    // declarations, which are added only for its children.
    varsInScope_value = getParent().Define_Collection_VarDecl__varsInScope(this, null);
    if(isFinal && num == state().boundariesCrossed) {
      varsInScope_computed = true;
    }
    return varsInScope_value;
  }
  /**
   * @apilevel internal
   */
  public Collection<VarDecl> Define_Collection_VarDecl__varsInScope(ASTNode caller, ASTNode child){
    int index = this.getIndexOfChild(caller);
    // Copying into a new set keeps the cached outer collection unchanged when this clause's
    // declarations are added; a child sees the outer variables followed by these. getVarDecls
    // throws if declarations are not computed yet.
    Collection<VarDecl> decls = StatsSet.wrap("Scope.varsInScope", new LinkedHashSet<VarDecl>(varsInScope()));
    decls.addAll(getVarDecls());
    return decls;
  }
  /**
   * @apilevel internal
   */
  public abstract StaticConstraint<VarDecl> typesInBody();
  /**
   * @apilevel internal
   */
  public void collectVarUses() {
        // Gathers uses for every level from this clause's level down to 0 into one map, then keeps
        // only the entries for this clause's own declarations. Example: at level 1, uses are
        // collected at level 1 and then at level 0. Declarations must exist first, because
        // mapVarDeclToUses reads localVarDeclMap, which throws otherwise.
        Map<VarDecl, Collection<VarName>> map = StatsMap.wrap("collectVarUses", new LinkedHashMap<VarDecl, Collection<VarName>>());
        for (int level=getLevel(); level>=0; level--) {
            collect(CollectVarUses.INSTANCE, map, level);
        }
        mapVarDeclToUses(map);
    }
  /**
   * @apilevel internal
   */
  public abstract ProtoBuf.Clause protoClause();
  /**
   * @apilevel internal
   */
  public static void splitVarDeclHelper(Collection<VarDecl> decls,
                                          ProtoScope clause,
                                          ProtoScope head,
                                          ProtoScope body) {
        // Partitions typed declarations by where they are used: head and body go to clause, head
        // only to head, body only to body. Untyped declarations and those used in neither head nor
        // body are added nowhere. Example: x used on both sides goes to clause, y used only in the
        // body goes to body.
        for (VarDecl decl : decls) {
            if (!decl.type().isType())
                continue;
            boolean bodyUse = decl.hasBodyUse();
            boolean headUse = decl.hasHeadUse();
            if (bodyUse && headUse)
                clause.add(decl);
            else if (headUse)
                head.add(decl);
            else if (bodyUse)
                body.add(decl);
        }
    }
  /**
   * @apilevel internal
   */
  public int Define_int_level(ASTNode caller, ASTNode child){
    int index = this.getIndexOfChild(caller);
    // Children asking for their level get this clause's level.
    return level();
  }
  /**
   * @apilevel internal
   */
  public Clause Define_Clause_enclosingClause(ASTNode caller, ASTNode child, int level){
    int index = this.getIndexOfChild(caller);
    // Answers with this clause when its level equals the requested one, otherwise asks further up.
    // Example: a level-0 clause nested in a level-1 clause, asked for level 1, returns the outer
    // clause.
    if (level() == level) {
      return this;
    }
    return enclosingClause(level);
  }
  /**
   * @apilevel internal
   */
  public void selectiveFlushAttributes() {
    // Resets only the variable attributes: free names and counts, implicitly quantified names and
    // the boundVars fixed-point state, with visited back at -1 and not initialized; other caches
    // stay in place.
    super.selectiveFlushAttributes();
    freeVarNames_computed = false;
    freeVarNames_value = null;
    freeVarOccs_computed = false;
    freeVarOccs_value = null;
    implicitlyQuantifiedNames_computed = false;
    implicitlyQuantifiedNames_value = null;
    boundVars_visited = -1;
    boundVars_computed = false;
    boundVars_initialized = false;
    boundVars_value = null;
  }
  /**
   * @apilevel internal
   */
  public void cacheAttributes() {
        // Besides the inherited caching, each declaration caches its own attributes, and above
        // level 0 each declaration whose name is also registered as a predicate one level down has
        // that predicate cached in the program.
        super.cacheAttributes();
    for(VarDecl vd: getVarDecls())
      vd.cacheAttributes();
    if (getLevel() > 0) {
      for(VarDecl vd: getVarDecls()) {
        Option<Predicate> optPred = getPredicate(vd.getName(), getLevel()-1);
        if (optPred.isSome()) { 
          Program prog = getProgram();
          prog.cachePredicate(optPred.unwrap());
        }
      }
    }
  }
  /**
   * Returns the printed value argument of a retraction that is neither a
   * constant-free solitary variable, if any.
   */
  private static Option<String> validRetract(PredicateReference use, Predicate useDecl) {
        // For an atom the arguments are its own; for an application they are those of the
        // enclosing Eq, and an application outside an Eq yields none. Positions from keyArity up
        // to arity, bounded by the argument count, are scanned; a non-variable or a variable whose
        // declaration is not solitary becomes the result, the last such position winning. Example:
        // keyArity 1, arity 2 and arguments (k, 3) return the printed form of 3.
        assert use != null;
        assert useDecl != null;
        Option<String> valArg = Option.none();
        java.util.List<Expr> argList = null;
        if (use instanceof AbstractAtom) {
            argList = ((Invocation) use).getInvocationArgs();
        } else if (use instanceof Application) {
            Application app = (Application) use;
            if (app.getParent() instanceof Eq) {
                argList = ((Invocation) app.getParent()).getInvocationArgs();
            }
        }
        if (argList != null) {
            if (useDecl.isRefMode()) {
              // Collections.reverse works in place on argList; for a refmode atom (e, s) becomes
              // (s, e), so with keyArity 1 the scan reads e.
              Collections.reverse(argList);
            }
            for (int i=useDecl.keyArity().intValue(); i<useDecl.arity().intValue() && i<argList.size(); i++) {
              Expr arg = argList.get(i);
              if (!(arg instanceof VarName)) {
                  valArg = Option.some(arg.pp());
              } else {
                  VarName varArg = (VarName) arg;
                  if (!varArg.decl().isSolitary()) {
                      valArg = Option.some(varArg.pp());
                  }
              }
            }
          }
        return valArg;
  }
  /**
   * @apilevel internal
   */
  public void statelogCheck() {
    // Checks stage, delta and pulse rules for every resolved predicate reference in the body and
    // then the head, reporting each violation on the reference through problem(). Incremental
    // means the program runs at Stage.FINAL, and the logic sort, when present, selects the
    // block-kind checks.
    super.statelogCheck();
    // Constraints are not checked here.
    if (this instanceof Constraint) return;
    
    // Statelog
    boolean isDeltaRule = isDeltaRule();
    Program prog = getProgram();
    Stage runStage = prog.getRunStage();
    Option<LogicSort> optSort = prog.getLogicSort();
    boolean isIncremental = runStage == Stage.FINAL;
    boolean isEventRule = isEventRule();
    boolean isDeltaOrEventRule = isDeltaRule() || isEventRule();
    
    // In the final stage a delta rule that isGuardedByDelta does not confirm gets DELTA_UNGUARDED.
    if (isIncremental && isDeltaRule && !isGuardedByDelta()) {
      problem(ErrorMessages.DELTA_UNGUARDED);
    }
    
    for (PredicateReference use : getPredicateReferencesInBody()) {
      // References without a resolved declaration are skipped, since every check below reads
      // properties of useDecl.
      if (!use.hasDecl()) continue;
      Predicate useDecl = use.decl();
      // Non-builtin stages are rejected in active blocks.
      if (!use.getStage().builtin() && optSort.isSome() &&
        optSort.unwrap() == LogicSort.ACTIVE) {
          use.problem(ErrorMessages.FOREIGN_FINAL, useDecl.getName(), use.getStage().name());
      }
      // Ordinary rules in the final stage may not read stages, diffs, pulses or deltas; the
      // else-if chain reports only the first of these that applies, while a non-deterministic
      // built-in is reported independently of it.
      if (!isDeltaRule && isIncremental) {
        if (use.hasStage())
          use.problem(ErrorMessages.INCR_STAGE);
        else if (use.isDiff())
          use.problem(ErrorMessages.INCR_DIFF);
        else if (useDecl.isPulse())
          use.problem(ErrorMessages.INCR_PULSE, useDecl.getName());
        else if (use.isDelta() && !useDecl.isPulse())
          use.problem(ErrorMessages.INCR_DELTA, baseName(use.predicateName()));
        if (useDecl.isNonDeterministicBuiltIn()) {
          use.problem(ErrorMessages.INCR_NONDET, use.decl().getName());
        }
      }
      // An upsert is refused for constructors first and refmodes second, so a predicate that is
      // both gets only CONSTRUCTOR_UPSERT.
      if (use.isDelta() && use.getDeltaModifier().isUpsert()) {
        if (useDecl.isConstructor()) {
          use.problem(ErrorMessages.CONSTRUCTOR_UPSERT);
        } else if (useDecl.isRefMode()) {
          use.problem(ErrorMessages.REFMODE_UPSERT);
        } 
      }
      // A delete on a functional reference or predicate may hold only solitary variables in value
      // positions; validRetract returns the offending argument, which is reported with the
      // predicate's display name.
      if ((use.isFunctional() || useDecl.isFunctional()) && use.isDelta() && use.getDeltaModifier().isDelete()){
        Option<String> valArg = validRetract(use, useDecl);
        if (valArg.isSome()) {
          use.problem(ErrorMessages.BODY_RETRACTION_VALUE, valArg.unwrap(), useDecl.displayName());
        }
      }
      // In inactive and execute blocks a body delta on a derived-and-stored predicate is refused.
      if (optSort.isSome() &&
          (optSort.unwrap() == LogicSort.INACTIVE || optSort.unwrap() == LogicSort.EXECUTE)
          && use.isDelta()
          && useDecl.getDerivationType() == DerivationType.DERIVED_AND_STORED) {
        use.problem(ErrorMessages.STAGE_INITIAL_IDB_DELTA, useDecl.displayName());
      }
      // An upsert needs a functional reference or a functional predicate; when neither is
      // functional, NON_FUNCTIONAL_UPDATE is reported.
      if (!use.isFunctional() && !useDecl.isFunctional()
          && use.isDelta() && use.getDeltaModifier().isUpsert()) {
        use.problem(ErrorMessages.NON_FUNCTIONAL_UPDATE, useDecl.getName());
      }
      // Reading a pulse predicate without delta is allowed only in event rules or when
      // isStageInitial holds, that is in the INITIAL stage or with transaction predicate lifetime.
      if (useDecl.isPulse() && !use.isDelta() && !isEventRule && !isStageInitial()) {
        use.problem(ErrorMessages.DELTA_PULSE_BODY, useDecl.getName());
      }
      // A view may be read with delta only when it is a pulse, and never with a stage.
      if (useDecl.isView() && use.isDelta() && !useDecl.isPulse()) {
        use.problem(ErrorMessages.DERONLY_DELTA, useDecl.getName());
      }
      if (useDecl.isView() && use.hasStage()) {
        use.problem(ErrorMessages.DERONLY_STAGE, useDecl.getName());
      }
      // Calculated predicates that are not auto-numbered cannot be read with delta, and can be
      // read with a stage only when they are ordered.
      if (useDecl.isCalculated() && use.isDelta() && !useDecl.isAutoNumbered()) {
        use.problem(ErrorMessages.CALCULATED_DELTA, useDecl.getName());
      }
      if (useDecl.isCalculated() && use.hasStage() && !useDecl.isAutoNumbered() && !useDecl.isOrderedPredicate()) {
        use.problem(ErrorMessages.CALCULATED_STAGE, useDecl.getName());
      }
    }
    
    // Head checks: a non-delta head on an extensional predicate gives EDB_RULE, and the upsert and
    // functional checks match those made for the body.
    for (PredicateReference use : getPredicateReferencesInHead()) {
      if (!use.hasDecl()) continue;
      Predicate useDecl = use.decl();
      if (!use.isDelta() && useDecl.getDerivationType() == DerivationType.EXTENSIONAL) {
        use.problem(ErrorMessages.EDB_RULE, useDecl.getName());
      }
      if (use.isDelta() && use.getDeltaModifier().isUpsert()) {
        if (useDecl.isConstructor()) {
          use.problem(ErrorMessages.CONSTRUCTOR_UPSERT);
        } else if (useDecl.isRefMode()) {
          use.problem(ErrorMessages.REFMODE_UPSERT);
        }
      }
      if (!use.isFunctional() && !useDecl.isFunctional()
          && use.isDelta() && use.getDeltaModifier().isUpsert()) {
        use.problem(ErrorMessages.NON_FUNCTIONAL_UPDATE, useDecl.getName());
      }
      // A pulse head without delta outside an event rule is reported as DERONLY_PULSE for views
      // and as DELTA_PULSE_HEAD otherwise.
      if (useDecl.isPulse() && !use.isDelta() && !isEventRule) {
        if (useDecl.isView())
          use.problem(ErrorMessages.DERONLY_PULSE, useDecl.getName());
        else
          use.problem(ErrorMessages.DELTA_PULSE_HEAD, useDecl.getName());
      }
      // Auto-numbered predicates may never appear in a head, and calculated ones only when
      // auto-numbered, so an auto-numbered calculated head gets AUTONUMBERED_HEAD alone from this
      // group.
      if (useDecl.isAutoNumbered()) {
        use.problem(ErrorMessages.AUTONUMBERED_HEAD, useDecl.getName());
      }
      if (useDecl.isCalculated() && !use.decl().isAutoNumbered()) {
        use.problem(ErrorMessages.CALC_HEAD, useDecl.getName());
      }
      if (useDecl.isCalculated() && use.isDelta() && !useDecl.isAutoNumbered()) {
        use.problem(ErrorMessages.CALCULATED_DELTA, useDecl.getName());
      }
      if (useDecl.isCalculated() && use.hasStage() && !useDecl.isAutoNumbered() && !use.decl().isOrderedPredicate()) {
        use.problem(ErrorMessages.CALCULATED_STAGE, useDecl.getName());
      }
      if (useDecl.isView() && use.hasStage()) {
        use.problem(ErrorMessages.DERONLY_STAGE, useDecl.getName());
      }
      // Delta heads: after-fixpoint blocks may not update a non-pulse workspace predicate with
      // database lifetime, functional deletes must pass validRetract, and views accept delta heads
      // only in event rules.
      if (use.isDelta()) {
        if (optSort.isSome() && (optSort.unwrap() == LogicSort.INACTIVE_AFTER_FIXPOINT
            || optSort.unwrap() == LogicSort.EXECUTE_AFTER_FIXPOINT)
                             && useDecl instanceof WorkspacePredicate
                             && !useDecl.isPulse()
                             && useDecl.getDeclarationLifetime() == Lifetime.DATABASE) {
          use.problem(ErrorMessages.AFTER_FIXPOINT_UPDATE, useDecl.getName());
        }
        if ((use.isFunctional() || useDecl.isFunctional()) && use.getDeltaModifier().isDelete()) {
          Option<String> valArg = validRetract(use, useDecl);
          if (valArg.isSome()) {
            use.problem(ErrorMessages.VALUE_RETRACTION, valArg.unwrap(), useDecl.displayName());
          }
        }
        if (useDecl.isView()) {
          if (!isEventRule)
            use.problem(ErrorMessages.DERONLY_PULSE, useDecl.getName());
        } else if (useDecl.isDefinitelyIntensional()) {
          if (useDecl.isEntity()) {
            use.problem(ErrorMessages.ENTITY_DERIVED_INSERT, useDecl.getName());
          }
          if (runStage == Stage.FINAL) {
            use.problem(ErrorMessages.IDB_DELTA, useDecl.getName());
          } else if (runStage == Stage.INITIAL && useDecl.isLocal()) {
            use.problem(ErrorMessages.IDB_DELTA, useDecl.getName());
          }
        }
      }
    }
  }
  /**
   * @apilevel internal
   */
  protected boolean isStageInitial() {
    // True in the INITIAL run stage or when the block's predicate lifetime is TRANSACTION;
    // statelogCheck reads it to allow non-delta pulse reads in the body.
    return getProgram().getRunStage() == Stage.INITIAL
        || getProgram().getLangBlockPredicateLifetime() == Lifetime.TRANSACTION;
  }
  /**
   * Recomputes variable uses and drops unused variable declarations; no
   * names are actually substituted.
   *
   * @param sub A substitution.
   * @return this clause.
   */
  public Clause substitute(Substitution sub) {
        // Try without performing substitution
        collectVarUses();
        // collectVarUses runs first so that removeUnusedVarDecls judges declarations by current
        // uses rather than by a use map from before the tree changed.
        removeUnusedVarDecls();
        return this;
    }
  /**
   * @apilevel internal
   */
  public Clause substitute(LegacySubstitution sub) {
        // Returns the clause unchanged without recomputing uses, unlike the Substitution overload.
        return this;
    }
  /**
   * Does nothing for a plain clause.
   */
  public void reorderHeadAtoms() {}
  /**
   * Argument types assumed for this clause's predicates; null until setPredTypesOverride is
   * called.
   */
  private AssumedArgumentTypes predTypesOverride = null;
  /**
   * Declarations of this clause's level by name; null until computeVarDecls or a setVarDecls call,
   * and getVarDecls, localVarDeclMap, addVarDecl and removeVarDecl throw while it is null.
   */
  VarDeclMap _varDeclMap;
  public AssumedArgumentTypes getPredTypesOverride() { return predTypesOverride; }
  /**
   * Flushes after setting so that no attribute memoized before the override is reused.
   */
  public void setPredTypesOverride(AssumedArgumentTypes predTypes) {
    predTypesOverride = predTypes;
    flushAttributes();
  }
  /**
   * Clear existing "flattened" results. Must be called when clause body
   * is replaced by new clauses.
   */
  public void flushViews() {
    // The head and body references are reset before delegating.
    Clause_getPredicateReferencesInHead_computed = false;
    // Each value is cleared together with its contributor flag; clearing only the value would make
    // the next query install an empty set instead of gathering again.
    Clause_getPredicateReferencesInHead_value = null;
    collect_contributors_Clause_getPredicateReferencesInHead = false;
    Clause_getPredicateReferencesInBody_computed = false;
    Clause_getPredicateReferencesInBody_value = null;
    collect_contributors_Clause_getPredicateReferencesInBody = false;
    super.flushViews();
  }
  /**
   * @apilevel internal
   */
  private boolean collect_contributors_Clause_getPredicateReferencesInHead = false;

 /**
   * @apilevel internal
   */
  public Set<PredicateReference> getPredicateReferencesInHead() {
      if (Clause_getPredicateReferencesInHead_computed) {
        return Clause_getPredicateReferencesInHead_value;
      }
      ASTNode$State state = state();
      int num = state.boundariesCrossed;
      boolean isFinal = this.is$Final();
      Clause_getPredicateReferencesInHead_value = getPredicateReferencesInHead_compute();
      if(isFinal && num == state().boundariesCrossed) {
        Clause_getPredicateReferencesInHead_computed = true;
      }
      return Clause_getPredicateReferencesInHead_value;
    }
  
  /**
   * The walk starts at this clause, which is a Clause, so the loop stops at once and this clause
   * gathers its own contributions. The contributor step fills the value field; if it leaves it
   * null an empty set is installed, so callers never get null.
   */
  private Set<PredicateReference> getPredicateReferencesInHead_compute() {
        // Need to find the root that owns the contributions, wherever it is.
        ASTNode node = this;
        while (node.getParent() != null && !(node instanceof Clause)) {
          node = node.getParent();
        }
        Clause root = (Clause) node;
        root.collect_contributors_Clause_getPredicateReferencesInHead();
        if (Clause_getPredicateReferencesInHead_value == null) {
          Clause_getPredicateReferencesInHead_value = StatsSet.wrap("Clause.getPredicateReferencesInHead", new LinkedHashSet<PredicateReference>());
        }
        return Clause_getPredicateReferencesInHead_value;
      }
  /**
   * @apilevel internal
   */
  protected void collect_contributors_Clause_getPredicateReferencesInHead() {
    // Contributions are gathered once per flush: the flag set after the inherited walk makes later
    // calls return at once until a flush clears it.
    if(collect_contributors_Clause_getPredicateReferencesInHead) return;
    super.collect_contributors_Clause_getPredicateReferencesInHead();
    collect_contributors_Clause_getPredicateReferencesInHead = true;
  }
  /**
   * @apilevel internal
   */
  private boolean collect_contributors_Clause_getPredicateReferencesInBody = false;

 /**
   * @apilevel internal
   */
  public Set<PredicateReference> getPredicateReferencesInBody() {
      if (Clause_getPredicateReferencesInBody_computed) {
        return Clause_getPredicateReferencesInBody_value;
      }
      ASTNode$State state = state();
      int num = state.boundariesCrossed;
      boolean isFinal = this.is$Final();
      Clause_getPredicateReferencesInBody_value = getPredicateReferencesInBody_compute();
      if(isFinal && num == state().boundariesCrossed) {
        Clause_getPredicateReferencesInBody_computed = true;
      }
      return Clause_getPredicateReferencesInBody_value;
    }
  
  /**
   * Mirror of the head computation for body references, with its own value field and contributor
   * flag.
   */
  private Set<PredicateReference> getPredicateReferencesInBody_compute() {
        // Need to find the root that owns the contributions, wherever it is.
        ASTNode node = this;
        while (node.getParent() != null && !(node instanceof Clause)) {
          node = node.getParent();
        }
        Clause root = (Clause) node;
        root.collect_contributors_Clause_getPredicateReferencesInBody();
        if (Clause_getPredicateReferencesInBody_value == null) {
          Clause_getPredicateReferencesInBody_value = StatsSet.wrap("Clause.getPredicateReferencesInBody", new LinkedHashSet<PredicateReference>());
        }
        return Clause_getPredicateReferencesInBody_value;
      }
  /**
   * @apilevel internal
   */
  protected void collect_contributors_Clause_getPredicateReferencesInBody() {
    if(collect_contributors_Clause_getPredicateReferencesInBody) return;
    super.collect_contributors_Clause_getPredicateReferencesInBody();
    collect_contributors_Clause_getPredicateReferencesInBody = true;
  }
  public void flushAttributes() {
    super.flushAttributes();
  }
  /**
   * Works out implicit existential quantification again from the current tree: every scope point
   * of this clause that implicitly quantifies names, and is not already the formula of an Exists,
   * is wrapped in a new Exists, which declares those names when the declarations are computed.
   * Branches declare their names themselves, and quoted clauses are left to their own refresh.
   */
  public void refreshImplicitExistentials() {
    // The implicitly quantified names are cached, so they are dropped first.
    flushAttributes();
    // Points are collected before any rewriting so the walk never visits the new Exists nodes. For
    // each point the swap puts the Exists in f's position first, then f becomes its formula, and
    // the Exists takes f's level.
    java.util.List<Formula> points = new ArrayList<Formula>();
    collectImplicitScopePoints(this, points);
    for (Formula f : points) {
      Exists exists = new Exists();
      exists.setLevel(f.getLevel());
      f.swap(exists);
      exists.setFormula(f);
    }
    // The second flush is needed only when the tree changed, so that names cached before the new
    // Exists nodes were inserted are not reused.
    if (!points.isEmpty()) {
      flushAttributes();
    }
  }
  private void collectImplicitScopePoints(ASTNode node, java.util.List<Formula> points) {
    // Walks children without triggering transformations. Nested clauses are skipped entirely;
    // branches and formulas directly under an Exists are not collected but are still descended
    // into; a formula qualifies when it is a scope point with at least one implicitly quantified
    // name. Example: after one refresh a point sits directly under its Exists and is skipped, so
    // repeated refreshes do not stack Exists nodes.
    for (int i = 0; i < node.getNumChildNoTransform(); i++) {
      ASTNode child = node.getChildNoTransform(i);
      if (child == null || child instanceof Clause) {
        continue;
      }
      if (child instanceof Formula && !(child instanceof Branch) && !(node instanceof Exists)) {
        Formula f = (Formula) child;
        if (f.isScopePoint() && !f.implicitlyQuantifiedNames().isEmpty()) {
          points.add(f);
        }
      }
      collectImplicitScopePoints(child, points);
    }
  }
  /**
   * Refreshes the implicit existential quantification, then recomputes the
   * variable declarations and uses of this clause before recursing down.
   */
  public void computeScopeAndVarDecls() {
    // Order matters: existentials are refreshed before computeVarDecls so the declared names
    // reflect the new Exists nodes, and declarations exist before collectVarUses, whose
    // mapVarDeclToUses reads localVarDeclMap and would throw otherwise; inner scopes are handled
    // last.
    refreshImplicitExistentials();
    
    // recompute var decls
    Object token = CompilerOptions.getProfiler().enter("computeVarDecls");
    // Each profiler enter is paired with an exit through the returned token.
    computeVarDecls();
    CompilerOptions.getProfiler().exit(token);

    // normalize helper structures prior to typechecking
    RewriteGroups.normalizeHelperStructures(this);

    // transform predicate names back to variable names
    bottomupRewrite(PredName2VarNameBottomUpRewrite.INSTANCE);

    // compute var uses
    collectVarUses();
    
    // recurse down
    super.computeScopeAndVarDecls();
  }
  /**
   * Builds a fresh declaration map with the program's factory from the implicitly quantified
   * names, replacing any previous map, before the inherited step runs.
   */
  public void computeVarDecls() {
    Set<String> names = implicitlyQuantifiedNames();
    _varDeclMap = getProgram().getVarDeclFactory().createMap(names, this);
    super.computeVarDecls();
  }
  /**
   * @apilevel internal
   */
  public void fixTypesForVariables() {
        // Uses are gathered again after types are fixed so the use map matches the variables as
        // they now stand.
        super.fixTypesForVariables();
        collectVarUses();
    }
  /**
   * @apilevel internal
   */
  public Clause clauseOrEnclosingClause() {
    // A clause is its own enclosing clause; findPredicate passes this clause when it creates a
    // predicate variable.
    return this;
  }
  /**
   * @apilevel internal
   */
  public void filterConstraints() {
  }
  /**
   * @apilevel internal
   */
  public void negatedConstraintRewrite(List<Clause> clauses) {
        // A plain clause is kept as it is by adding it to the result list.
        clauses.addChild(this);
    }
  /**
   * @apilevel internal
   */
  public boolean hasFreeVarName(String name) {
    // Reads the memoized free names, so after a tree change it is current only once a flush has
    // dropped the cache.
    return freeVarNames().contains(name);
  }
  /**
   * @apilevel internal
   */
  public Clause lbFullCopy(boolean makeNewVars) {
        // With makeNewVars the copy gets declarations from VarDecl.copyVarDeclsForNewScope,
        // otherwise from VarDecl.modifyVarDeclsForNewScope; either way uses are then collected on
        // the copy so its use map refers to its own variable nodes.
        Clause newClause = (Clause) super.lbFullCopy(makeNewVars);
        if (makeNewVars) {
            // copy var decls
            Map<String, VarDecl> newDeclMap = VarDecl.copyVarDeclsForNewScope(getVarDecls(), newClause);
            newClause.setVarDecls(newDeclMap);
        }
        else {
            // reuse var decls for the new scope
            Map<String, VarDecl> newDeclMap = VarDecl.modifyVarDeclsForNewScope(getVarDecls(), newClause);
            newClause.setVarDecls(newDeclMap);
        }
        newClause.collectVarUses();
        return newClause;
    }
  /**
   * Uses of each declaration of this clause; mapVarDeclToUses replaces it wholesale and addUse
   * creates a declaration's collection on its first use.
   */
  Map<VarDecl, Collection<VarName>> _varDecl2UsesMap = AdaptiveMap.create();
  /**
   * @apilevel internal
   */
  public void typeCheck() {
    // Type checks the bound declarations against the constraint of the whole clause, with no outer
    // type given.
    StaticConstraint<VarDecl> innerTypes = varDeclTypes();
        typeCheckVarDecls(boundVars(), Option.none(), innerTypes);
    }
  /**
   * @apilevel internal
   */
  public Option<VarDecl> findVarDecl(String name, int level) {
        // At this clause's level the declarations are scanned by name, and a miss moves to the
        // parent at the same level; a higher requested level also goes to the parent, and a lower
        // one yields none. Unlike the lookup answered for children, a miss here always goes up,
        // quoted or not.
        assert name != null;
        assert level >= 0;
        // Search this scope
        if (level() == level) {
            // Same level
            for (VarDecl d : getVarDecls())
                if (d.getName().equals(name))
                    return Option.some(d);
                // Goes up!
                return lookupVarName(name, level);
        } else if (level() < level) {
            // Goes up!
            return lookupVarName(name, level);
        }
        // Nothing found
        return Option.none();
    }
  /**
   * @apilevel internal
   */
  void _unquantifiedVarNamesInChild(Set<String> accum, int level) {
        // Collect variables for this scope, but none of the children of
        // this scope (which may be anything outside an atomic formula 
        // --- including exists!)
        super._unquantifiedVarNamesInChild(accum, level);
        // Names this clause quantifies implicitly are removed from what the inherited step
        // collected, since this clause declares them itself.
        accum.removeAll(implicitlyQuantifiedNames());
    }
  /**
   * @apilevel internal
   */
  public boolean Define_boolean_inConstraint(ASTNode caller, ASTNode child){
    int index = this.getIndexOfChild(caller);
    return false;
  }
  /**
   * @apilevel internal
   */
  public Option<Predicate> Define_Option_Predicate__lookupPredicate(ASTNode caller, ASTNode child, String name, int level){
    int index = this.getIndexOfChild(caller);
    assert name != null;
        assert level >= 0;
        // Lookups from children create predicate variables on demand; the overload with a create
        // flag lets the caller turn that off.
        return lookupPredicate(name, level, true);
    }
  /**
   * @apilevel internal
   */
  public Option<Predicate> Define_Option_Predicate__lookupPredicate(ASTNode caller, ASTNode child, String name, int level, boolean create){
    int index = this.getIndexOfChild(caller);
    assert name != null;
        assert level >= 0;
        return lookupPredicate(name, level, create);
    }
  /**
   * @apilevel internal
   */
  public boolean Define_boolean_predicateRegistered(ASTNode caller, ASTNode child, String name, int level){
    int index = this.getIndexOfChild(caller);
    // True when this clause holds the name at that level or the enclosing answer reports it, so a
    // registration anywhere up the chain counts.
    return isPredicateRegistered(name, level) || predicateRegistered(name, level);
  }
  /**
   * @apilevel internal
   */
  public ASTNode rewriteTo() {
    return super.rewriteTo();
  }
  /**
   * @apilevel internal
   */
  public int maxLevel() {
        // A clause reports its own level as its maximum.
        int level = getLevel();
        return level;
    }
  /**
   * @apilevel internal
   */
  public ASTNode getNode(){
    return this;
  }
  /**
   * @apilevel internal
   */
  public Set<VarDecl> headExistentials() {
      // Cached under the same conditions as the other attributes; the compute method below fills
      // the set.
      if (Clause_headExistentials_computed) {
        return Clause_headExistentials_value;
      }
      ASTNode$State state = state();
      int num = state.boundariesCrossed;
      boolean isFinal = this.is$Final();
      Clause_headExistentials_value = headExistentials_compute();
      if(isFinal && num == state().boundariesCrossed) {
        Clause_headExistentials_computed = true;
      }
      return Clause_headExistentials_value;
    }
  /**
   * @apilevel internal
   */
  private Set<VarDecl> headExistentials_compute() {
        // Need to find the root that owns the contributions, wherever it is.
        ASTNode node = this;
        // Head existentials are gathered for the whole program, so the walk climbs to the nearest
        // Program ancestor and triggers its collection; this clause's set is filled by that pass
        // or becomes empty.
        while (node.getParent() != null && !(node instanceof Program)) {
          node = node.getParent();
        }
        Program root = (Program) node;
        root.collect_contributors_CollectionGroup_HEAD_EXISTENTIALS();
        if (Clause_headExistentials_value == null) {
          Clause_headExistentials_value = StatsSet.wrap("Clause.headExistentials", new LinkedHashSet<VarDecl>());
        }
        return Clause_headExistentials_value;
      }
  /**
   * @apilevel internal
   */
  public Scope checkNoOtherVarDeclByName(String name,  Scope thisScope) {
    // Returns a scope other than thisScope that also declares the name, or null. This clause is
    // skipped when it is thisScope, and counts as a conflict only when it and thisScope are not at
    // the same level under a disjunction; a clause without computed declarations cannot conflict.
    // Example: two branches of one disjunction may both declare x.
    if (this == thisScope) return super.checkNoOtherVarDeclByName(name, thisScope);
        if (_varDeclMap == null) return null;
        for (VarDecl decl : _varDeclMap.values()) {
                if (decl.getName().equals(name)) {
                        if (!ASTNode.sameLevelUnderDisjunction(this, thisScope))
                                return this;
                }
        }
        return super.checkNoOtherVarDeclByName(name, thisScope);
    }
  /**
   * @apilevel internal
   */
  protected boolean Clause_getPredicateReferencesInHead_computed = false;
  /**
   * @apilevel internal
   */
  protected Set<PredicateReference> Clause_getPredicateReferencesInHead_value;
/**
   * @apilevel internal
   */
  protected boolean Clause_getPredicateReferencesInBody_computed = false;
  /**
   * @apilevel internal
   */
  protected Set<PredicateReference> Clause_getPredicateReferencesInBody_value;
/**
   * @apilevel internal
   */
  protected boolean Clause_headExistentials_computed = false;
  /**
   * @apilevel internal
   */
  protected Set<VarDecl> Clause_headExistentials_value;

  public boolean checkVarDeclAndUses() {
    // Consistency check that prints each violation to standard error and returns false, but
    // continues so that all violations are reported. The per-declaration checks run only when both
    // maps exist: the declaration's scope is this clause, it has a use entry, each use finds this
    // clause as its enclosing clause at the declaration's level, and no other scope declares the
    // same name.
    boolean b = super.checkVarDeclAndUses();
    if (_varDeclMap == null) {
      b = false;
      System.err.println("_varDeclMap null in clause: " + this);
      System.err.println(pp());
    }
    if (_varDecl2UsesMap == null) {
      b = false;
      System.err.println("_varDecl2UsesMap null in clause: " + this);
      System.err.println(pp());
    }
    if (b) {
      for (VarDecl decl : _varDeclMap.values()) {
        if (decl.scope() != this) {
          b = false;
          System.err.println("VarDecl " + decl.dumpString() + " has scope: " + decl.scope()
              + ", which is different from this clause: " + this);
        }
        if (!_varDecl2UsesMap.containsKey(decl)) {
          b = false;
          System.err.println("VarDecl " + decl.dumpString() + " does not have uses!");
        } else {
          Collection<VarName> uses = decl.allUses();
          for (VarName use : uses) {
            Clause clause = use.enclosingClause(decl.level());
            if (clause != this) {
              b = false;
              System.err.println("VarDecl " + decl.dumpString() + " has a use " + use
                  + " with enclosing clause " + clause
                  + ", however it is expected to have the scope of " + this);
            }
          }
        }
        Scope conflictScope = checkNoOtherVarDeclByName(decl.getName(), this);
        if (conflictScope != null) {
          b = false;
          System.err.println("VarDecl  " + decl.dumpString() + " is doubly declared in another scope:\n"
              + conflictScope.dumpTree());
        }
      }
    }
    return b;
  }

  /**
   * After dropping unused declarations, also removes from the level below the predicates whose
   * names match any declaration in removed, including entries added by the inherited step.
   */
  public void removeUnusedVarDecls(Collection<VarDecl> removed) {
    removeUnusedVarDeclsHelp(removed);
    if (_predicateMaps.containsKey(getLevel() - 1)) {
      Map<String, Predicate> map = _predicateMaps.get(getLevel() - 1);
      for (VarDecl decl : removed) {
        map.remove(decl.getName());
      }
    }
  }

  /**
   * Registered predicates keyed by level and then by name, in insertion order; a predicate
   * registered without a level is stored under every level up to the program's maxLevel.
   */
  private Map<Integer, Map<String, Predicate>> _predicateMaps = StatsMap.wrap("Clause._predicateMaps",
      new LinkedHashMap<Integer, Map<String, Predicate>>());

  public Collection<Predicate> getExistentialPredicates() {
    // A plain clause has no existential predicates; the shared immutable empty list is returned.
    return Collections.EMPTY_LIST;
  }

  /**
   * Same reset as the reference part of flushViews, without the inherited flush.
   */
  public void flushPredicateReferences() {
    Clause_getPredicateReferencesInHead_computed = false;
    Clause_getPredicateReferencesInHead_value = null;
    Clause_getPredicateReferencesInBody_computed = false;
    Clause_getPredicateReferencesInBody_value = null;
    collect_contributors_Clause_getPredicateReferencesInHead = false;
    collect_contributors_Clause_getPredicateReferencesInBody = false;
  }

  public void checkSolitaryVariables() {
    // Each declaration checks itself with this clause as context.
    for (VarDecl var : getVarDecls()) {
      var.checkSolitary(this);
    }
  }

  public void variableBindingCheck() {
    // The profiler section is entered and exited around the whole loop through one token.
    Object token0 = CompilerOptions.getProfiler().enter("Clause.variableBindingCheck");
    for (VarDecl var : getVarDecls()) {
      var.checkUsage();
    }
    CompilerOptions.getProfiler().exit(token0);
  }

  public static TypedVarName typedVarName(Predicate type, String name) {
    // A type with a known level fixes the variable's level; otherwise the level is left to the
    // TypedVarName default.
    Option<Integer> optLevel = type.getLevel();
    if (optLevel.isSome()) {
      return new TypedVarName(name, type, optLevel.unwrap().intValue());
    }
    return new TypedVarName(name, type);
  }

  public static AbstractAtom entityAtom(Predicate type, String varName) {
    // Unary atom naming the type predicate over one typed variable, with key arity 1 and the flag
    // false.
    return new SimpleAtom(new List().add(typedVarName(type, varName)), 1, false, type.getName());
  }

  /**
   * Builds the conjunction of entity atoms for all supertypes of the given type.
   */
  public static Formula supertypeAtoms(Predicate type, String varName) {
    // The top type needs no membership atoms, so true is returned. Otherwise each supertype atom
    // is inserted at position 0, so the list runs from the outermost supertype down to the direct
    // one. Example: C under B under A gives A(x), B(x) in a conjunction; with only B above C the
    // single atom B(x) is returned; a non-top type with no direct supertype gives a conjunction
    // over an empty list.
    if (type.isTopType()) {
      return Formula.getTrue();
    }
    List<Formula> formList = new List<Formula>();
    Option<Predicate> optSuperType = type.getDirectSupertype();
    while (optSuperType.isSome()) {
      Predicate superType = optSuperType.unwrap();
      formList.insertChild(entityAtom(superType, varName), 0);
      optSuperType = superType.getDirectSupertype();
    }
    if (formList.getNumChild() == 1) {
      return formList.getChild(0);
    }
    return new Conjunction(formList);
  }

  public static AbstractAtom refmodeAtom(Predicate refmode, Expr entityExpr, Expr valueExpr) {
    return refmodeAtom(refmode.getName(), entityExpr, valueExpr);
  }

  public static AbstractAtom refmodeAtom(String refmodeName, Expr entityExpr, Expr valueExpr) {
    // Refmode atoms are binary, entity first and value second, with key arity 1 and the flag true;
    // the other builders here pass false.
    return new SimpleAtom(new List().add(entityExpr).add(valueExpr), 1, true, refmodeName);
  }

  public static AbstractAtom unaryFunctionAtom(Predicate functionType, Predicate keyType, String keyName,
      Predicate valueType, String valueName) {
    return unaryFunctionAtom(functionType.getName(), typedVarName(keyType, keyName),
        typedVarName(valueType, valueName));
  }

  public static AbstractAtom unaryFunctionAtom(String predicateName, Predicate keyType, String keyName,
      Predicate valueType, String valueName) {
    return unaryFunctionAtom(predicateName, typedVarName(keyType, keyName), typedVarName(valueType, valueName));
  }

  public static AbstractAtom unaryFunctionAtom(Predicate functionType, Expr keyExpr, Expr valueExpr) {
    return unaryFunctionAtom(functionType.getName(), keyExpr, valueExpr);
  }

  public static AbstractAtom unaryFunctionAtom(String functionName, Expr keyExpr, Expr valueExpr) {
    // Binary atom over key and value with key arity 1; the overloads above only build typed
    // variable names or read the predicate's name before calling this one.
    return new SimpleAtom(new List().add(keyExpr).add(valueExpr), 1, false, functionName);
  }

  public static AbstractAtom binaryFunctionAtom(Predicate functionType, Predicate keyType1, String keyName1,
      Predicate keyType2, String keyName2, Predicate valueType, String valueName) {
    // Ternary atom with two keys and one value, hence key arity 2.
    return new SimpleAtom(new List().add(typedVarName(keyType1, keyName1)).add(typedVarName(keyType2, keyName2))
        .add(typedVarName(valueType, valueName)), 2, false, functionType.getName());
  }

  public static AbstractAtom binaryFunctionAtom(Predicate functionType, Expr keyExpr1, Expr keyExpr2, Expr valueExpr) {
    return new SimpleAtom(new List().add(keyExpr1).add(keyExpr2).add(valueExpr), 2, false, functionType.getName());
  }

  public static AbstractAtom atom(String predicateName, Expr[] keys, Expr value) {
    // General builder: the keys in order, then the value if it is not null, with key arity equal
    // to the number of keys. Example: keys (a, b) and value v give p(a, b, v) with key arity 2; a
    // null value gives p(a, b), still with key arity 2.
    List<Expr> args = new List<Expr>();
    for (Expr key : keys) {
      args.addChild(key);
    }
    if (value != null) {
      args.addChild(value);
    }
    return new SimpleAtom(args, keys.length, false, predicateName);
  }

  public Clause rewriteToInsertion() {
    // Not supported by a plain clause: every call throws, naming the runtime class.
    throw new InternalCompilerException(this, "rewriteToInsertion() is not supported for " + getClass().getName());
  }

  public static Rule makeExtensionalDeclaration(Predicate pred, String declaredName) {
    // Builds the rule lang:derivationType(declaredName, "Extensional") with a true body.
    Formula head = new SimpleAtom(new List().add(new PredicateName(declaredName))
        .add(new StringConstant("Extensional")), 1, false, "lang:derivationType");
    Rule rule = new Rule(head, Formula.getTrue());
    return rule;
  }

  public static Clause makeAutoNumberedDeclaration(Predicate pred, String declaredName) {
    // Each of these property helpers records the predicate's current flag as a boolean constant;
    // for a pulse predicate, makePulseDeclaration yields lang:isPulse(declaredName, true) with a
    // true body.
    return makePropertyDeclaration(makePropertyAtom(declaredName, "lang:isAutoNumbered",
        new BooleanConstant(String.valueOf(pred.isAutoNumbered()))));
  }

  public static Clause makePulseDeclaration(Predicate pred, String declaredName) {
    return makePropertyDeclaration(makePropertyAtom(declaredName, "lang:isPulse",
        new BooleanConstant(String.valueOf(pred.isPulse()))));
  }

  public static Clause makeConstructorDeclaration(Predicate pred, String declaredName) {
    return makePropertyDeclaration(makePropertyAtom(declaredName, "lang:isConstructor",
        new BooleanConstant(String.valueOf(pred.isConstructor()))));
  }

  public static Clause makeEntityDeclaration(Predicate pred, String declaredName) {
    return makePropertyDeclaration(makePropertyAtom(declaredName, "lang:isEntity",
        new BooleanConstant(String.valueOf(pred.isEntity()))));
  }

  public static Clause makePropertyDeclaration(Formula head) {
    // A property declaration is a rule with the given head and a true body.
    return new Rule(head, Formula.getTrue());
  }

  public static SimpleAtom makePropertyAtom(String predName, String propertyName, Expr value) {
    // The property predicate applied to the predicate's name and the value, with key arity 1.
    return new SimpleAtom(new List().add(new PredicateName(predName)).add(value), 1, false, propertyName);
  }

  boolean overrideRewriteWithEq = false;

  /**
   * Builds an existential formula that constructs a unique name string for the
   * value of the given skolem function.
   */
  protected Exists nameConstructionFormula(java.util.List<Predicate> uniVarTypes, String skofunName,
      Predicate valType, String valRefmode) {
    // The body chains valRefmode(v, vnum) for the number, int:string:convert from vnum to refstr,
    // generated_unique for unique, one string:add from skofunName and unique to str1, a second
    // from str1 and refstr to str, and finally skofunName(u0..un-1, v) tying v to the universal
    // variables. Example: two universal types give u0 and u1 and key arity 2 for that last atom.
    Predicate intNType = IntType.INSTANCE;
    Predicate stringType = StringType.INSTANCE;
    Set<Tuple2<String, Predicate>> bodyVars = StatsSet.wrap("nameConstructionFormula",
        new LinkedHashSet<Tuple2<String, Predicate>>());
    Conjunction body = new Conjunction();
    body.addFormula(new SimpleAtom(new List().add(new TypedVarName("v", valType, getLevel()))
        .add(new TypedVarName("vnum", intNType, getLevel())), 1, true, valRefmode));
    bodyVars.add(Tuples.create("vnum", IntType.INSTANCE));
    body.addFormula(new SimpleAtom(new List().add(new TypedVarName("vnum", intNType, getLevel()))
        .add(new TypedVarName("refstr", stringType, getLevel())), 1, false, "int:string:convert"));
    bodyVars.add(Tuples.create("refstr", StringType.INSTANCE));
    body.addFormula(new SimpleAtom(new List().add(new TypedVarName("unique", stringType, getLevel())), 0, false,
        "generated_unique"));
    bodyVars.add(Tuples.create("unique", StringType.INSTANCE));
    body.addFormula(new SimpleAtom(new List().add(new StringConstant(skofunName))
        .add(new TypedVarName("unique", stringType, getLevel()))
        .add(new TypedVarName("str1", stringType, getLevel())), 2, false, "string:add"));
    bodyVars.add(Tuples.create("str1", StringType.INSTANCE));
    body.addFormula(new SimpleAtom(new List().add(new TypedVarName("str1", stringType, getLevel()))
        .add(new TypedVarName("refstr", stringType, getLevel()))
        .add(new TypedVarName("str", stringType, getLevel())), 2, false, "string:add"));
    // bodyVars lists what the Exists declares: vnum, refstr, unique, str1 and each u_i; v and str
    // are not in it, so this Exists does not declare them.
    List<Expr> funvars = new List<Expr>();
    for (int i = 0; i < uniVarTypes.size(); i++) {
      funvars.add(new TypedVarName("u" + i, uniVarTypes.get(i), getLevel()));
      bodyVars.add(Tuples.create("u" + i, uniVarTypes.get(i)));
    }
    funvars.add(new TypedVarName("v", valType, getLevel()));
    body.addFormula(new SimpleAtom(funvars, uniVarTypes.size(), false, skofunName));
    Exists bodyExists = new Exists(body);
    bodyExists.setVarDecls(VarDecl.createDefinitelyTypedVarDecls(bodyVars, bodyExists));
    return bodyExists;
  }

  public List<Expr> varDecls2VarNames(java.util.List<VarDecl> varDecls) {
    List<Expr> list = new List<Expr>();
    for (VarDecl vd : varDecls) {
      // One typed variable name per declaration, in list order, with no level set.
      list.add(new TypedVarName(vd.getName(), vd.type()));
    }
    return list;
  }

  public java.util.List<Predicate> varDecls2BackendTypes(java.util.List<VarDecl> varDecls) {
    ArrayList<Predicate> list = new ArrayList<Predicate>();
    // Maps each declaration to its type's backend type in order; the first untyped declaration
    // aborts with an InternalCompilerException naming the block.
    for (VarDecl vd : varDecls) {
      if (vd.hasType()) {
        list.add(vd.type().asType().getTypeForBackend());
        continue;
      }
      throw new InternalCompilerException("Could not obtain a type for " + vd + " in "
          + getProgram().getBlockName());
    }
    return list;
  }

  public void cacheExistentialAttributes() {
    // Forces headExistentials to be computed right after the inherited caching.
    super.cacheExistentialAttributes();
    headExistentials();
  }

  /**
   * Finds a predicate registered on this scope; for lower levels a predicate
   * variable is created on demand when a matching variable is declared.
   */
  public Option<Predicate> findPredicate(String name, int level, boolean create) {
    // Looks in this scope's maps first. With create set and on a miss, an unquoted clause above
    // level 0 asked for a lower level looks up a declaration of that name; if it sits exactly one
    // level above the requested level, the predicate is taken from the declaration's scope or
    // created there as a PredicateVariable. Example: a level-1 clause asked for p at level 0, with
    // p declared at level 1, registers a PredicateVariable for p.
    assert name != null;
    assert level >= 0;
    Option<Predicate> optPred = getPredicate(name, level);
    if (create && optPred.isNone() && !isQuoted() && getLevel() > 0 && level < getLevel()) {
      Option<VarDecl> varDeclOpt = findPredicateVariable(name);
      if (varDeclOpt.isSome()) {
        VarDecl varDecl = varDeclOpt.unwrap();
        if (varDecl.level() == level + 1) {
          optPred = varDecl.scope().getPredicate(name, level);
          if (optPred.isNone()) {
            Clause clause = clauseOrEnclosingClause();
            PredicateVariable pv = PredicateVariable.newInstance(name, varDecl, clause);
            varDecl.scope().registerPredicate(pv);
            optPred = Option.some(pv);
          }
        }
      }
    }
    return optPred;
  }

  public Option<VarDecl> findPredicateVariable(String name) {
    // Local declarations are checked first; a name not declared here is left to the inherited
    // search.
    VarDeclMap map = localVarDeclMap();
    if (map.containsKey(name)) {
      return Option.some(map.get(name));
    }
    return super.findPredicateVariable(name);
  }

  public void setVarDecls(Map<String, VarDecl> decls) {
    // All three forms replace the whole map; the Map form reads only the values, so its keys play
    // no part.
    VarDecl[] declArray = new VarDecl[decls.size()];
    declArray = decls.values().toArray(declArray);
    _varDeclMap = VarDeclMap.createMap(declArray);
  }

  public void setVarDecls(Collection<VarDecl> decls) {
    VarDecl[] declArray = new VarDecl[decls.size()];
    declArray = decls.toArray(declArray);
    _varDeclMap = VarDeclMap.createMap(declArray);
  }

  public void setVarDecls(VarDeclMap declMap) {
    _varDeclMap = declMap;
  }

  public void addVarDecl(VarDecl decl) {
    // Declarations must be computed, and names are unique per clause: adding a second x throws
    // instead of replacing the first.
    if (_varDeclMap == null) {
      throw new InternalCompilerException("Cannot invoke addVarDecl on Scope when VarDecl's have not been computed");
    }
    if (_varDeclMap.containsKey(decl.getName())) {
      throw new InternalCompilerException("Scope already contains VarDecl with name " + decl.getName());
    }
    _varDeclMap.add(decl);
  }

  public void removeVarDecl(VarDecl decl) {
    // Requires computed declarations; the declaration's entry in the use map is left untouched.
    if (_varDeclMap == null) {
      throw new InternalCompilerException("Cannot invoke removeVarDecl on Scope when VarDecl's have not been computed");
    }
    _varDeclMap.remove(decl);
  }

  /**
   * True after computeVarDecls or any setVarDecls call; dumpTree checks it to avoid the accessors
   * that throw.
   */
  public boolean varDeclsComputed() {
    return _varDeclMap != null;
  }

  public VarDeclMap localVarDeclMap() {
    // Returns the live map itself, so changes made through it change this clause.
    if (!varDeclsComputed()) {
      throw new InternalCompilerException("Cannot invoke localVarDeclMap when VarDecl's has not been computed on scope "
          + pp());
    }
    return _varDeclMap;
  }

  public Collection<VarDecl> getVarDecls() {
    // Returns the map's values and throws while declarations are not computed.
    if (_varDeclMap == null) {
      throw new InternalCompilerException(this, "VarDecl's has not been computed on this scope: " + pp());
    }
    return _varDeclMap.values();
  }

  public Collection<VarName> getVarUses(VarDecl decl) {
    // Returns what the use map holds for the declaration, reflecting the last collectVarUses,
    // addUse or removeUse.
    return _varDecl2UsesMap.get(decl);
  }

  public void removeUse(VarDecl decl, VarName use) {
    // Both the declaration's entry and the use must exist, otherwise an InternalCompilerException
    // is thrown; removing the last use leaves an empty collection, not a missing entry.
    if (!_varDecl2UsesMap.containsKey(decl)) {
      throw new InternalCompilerException(this, "VarDecl has no uses computed on this scope: " + pp());
    }
    Collection<VarName> uses = _varDecl2UsesMap.get(decl);
    if (!uses.contains(use)) {
      throw new InternalCompilerException(this, "VarDecl " + decl + " has no use " + use);
    }
    uses.remove(use);
  }

  public void addUse(VarDecl decl, VarName use) {
    assert decl != null;
    assert use != null;
    assert _varDecl2UsesMap != null;
    // A declaration's use collection is created on its first use, so callers need not prepare it.
    if (!_varDecl2UsesMap.containsKey(decl)) {
      _varDecl2UsesMap.put(decl, AdaptiveSet.<VarName>create());
    }
    Collection<VarName> uses = _varDecl2UsesMap.get(decl);
    uses.add(use);
  }

  public void removeUnusedVarDeclsHelp(Collection<VarDecl> removed) {
    // After the inherited removal, keeps declarations that still have uses and reports the others
    // through removed; the survivors replace the map in their previous order.
    super.removeUnusedVarDecls(removed);
    ArrayList<VarDecl> usedDecls = new ArrayList<VarDecl>();
    for (VarDecl decl : getVarDecls()) {
      if (decl.hasUses()) {
        usedDecls.add(decl);
        continue;
      }
      removed.add(decl);
    }
    setVarDecls(usedDecls);
  }

  /**
   * Keeps only the uses of declarations that belong to this scope.
   */
  public void mapVarDeclToUses(Map<VarDecl, Collection<VarName>> map) {
    // The collected map may hold declarations from several levels and scopes; an entry is kept
    // only when the local declaration of that name is the very same object. Example: an outer x
    // and this clause's x share a name, but only the entry for this clause's object survives.
    _varDecl2UsesMap = StatsMap.wrap("ASTNode.mapVarDeclsToUses", new LinkedHashMap<VarDecl, Collection<VarName>>());
    for (Map.Entry<VarDecl, Collection<VarName>> entry : map.entrySet()) {
      VarDecl decl = entry.getKey();
      VarDecl decl2 = localVarDeclMap().get(decl.getName());
      if (decl == decl2) {
        _varDecl2UsesMap.put(decl, entry.getValue());
      }
    }
    super.mapVarDeclToUses(map);
  }

  public Option<VarDecl> topdownSearchVarDecl(String var) {
    // Searches this clause's declarations by name before the inherited search.
    for (VarDecl d : getVarDecls()) {
      if (d.getName().equals(var)) {
        return Option.some(d);
      }
    }
    return super.topdownSearchVarDecl(var);
  }

  public void clearPredicates() {
    // Drops every registration at every level by replacing the map.
    _predicateMaps = StatsMap.wrap("Scope._predicateMaps", new LinkedHashMap<Integer, Map<String, Predicate>>());
  }

  public void registerPredicates() {
    // Builds an empty global and local map for each level from 0 to maxLevel, so the recursive
    // registration can index any level directly.
    Map<Integer, Map<String, Predicate>> globalMap = StatsMap.wrap("Scope.registerPredicates.global",
        new LinkedHashMap<Integer, Map<String, Predicate>>());
    Map<Integer, Map<String, PredicateVariable>> localMap = StatsMap.wrap("Scope.registerPredicates.local",
        new LinkedHashMap<Integer, Map<String, PredicateVariable>>());
    Program prog = getProgram();
    int maxLevel = prog.maxLevel();
    for (int level = 0; level <= maxLevel; level++) {
      globalMap.put(level, StatsMap.wrap("Scope.registerPredicates.global.entry", new LinkedHashMap<String, Predicate>()));
      localMap.put(level, StatsMap.wrap("Scope.registerPredicates.local.entry", new LinkedHashMap<String, PredicateVariable>()));
    }
    registerPredicates(globalMap, localMap);
  }

  /**
   * Registers on this scope the predicate variables declared one level above
   * by this scope, removing them from the local map.
   */
  public void registerPredicates(Map<Integer, Map<String, Predicate>> globalMap,
      Map<Integer, Map<String, PredicateVariable>> localMap) {
    assert globalMap != null;
    assert localMap != null;
    // After the inherited registration, claims from the local maps every predicate variable whose
    // level is one below this clause's and whose scope is this clause; the iterator's remove drops
    // each claimed entry during the walk so later scopes do not see it again.
    super.registerPredicates(globalMap, localMap);
    for (Map<String, PredicateVariable> map : localMap.values()) {
      Set<Map.Entry<String, PredicateVariable>> entries = map.entrySet();
      Iterator<Map.Entry<String, PredicateVariable>> it = entries.iterator();
      while (it.hasNext()) {
        Map.Entry<String, PredicateVariable> entry = it.next();
        PredicateVariable pv = entry.getValue();
        if (pv.getLevel().isSome() && pv.getLevel().unwrap().intValue() + 1 == getLevel()
            && pv.scope() == this) {
          registerPredicate(pv);
          it.remove();
        }
      }
    }
  }

  public BoundSet findBoundVars(boolean polarity) {
    // This clause's own declarations are subtracted from all three sets, so callers above see only
    // variables declared outside it; a clause with no declarations passes the inherited set
    // through unchanged.
    BoundSet s = super.findBoundVars(polarity);
    Collection<VarDecl> vars = getVarDecls();
    if (vars.size() > 0) {
      SetAccumulator<VarDecl> bound = SetAccumulator.make(s.bound()).subtract(vars);
      SetAccumulator<VarDecl> alwaysBound = SetAccumulator.make(s.alwaysBound()).subtract(vars);
      SetAccumulator<VarDecl> unbound = SetAccumulator.make(s.unbound()).subtract(vars);
      s = new BoundSet(bound.asSet(), alwaysBound.asSet(), unbound.asSet());
    }
    return s;
  }

  public Option<Predicate> lookupPredicate(String name, int level) {
    // Creation of predicate variables is on by default.
    return lookupPredicate(name, level, true);
  }

  public Option<Predicate> lookupPredicate(String name, int level, boolean create) {
    assert name != null;
    assert level >= 0;
    // A miss here continues in the enclosing predicate scope, if there is one, with the same level
    // and create flag; at the outermost scope none is returned.
    Option<Predicate> optPred = findPredicate(name, level, create);
    if (optPred.isNone()) {
      Option<PredicateScope> optScope = enclosingPredicateScope();
      if (optScope.isSome()) {
        optPred = optScope.unwrap().lookupPredicate(name, level, create);
      }
    }
    return optPred;
  }

  public Map<Integer, Map<String, Predicate>> getAllPredicateMaps() {
    // Read-only views: the inner maps are views of the live level maps and so show later
    // registrations at existing levels, while the outer map is a new copy that does not gain
    // levels added later.
    Map<Integer, Map<String, Predicate>> maps = StatsMap.wrap("PredicateScope.getAllPredicateMaps",
        new LinkedHashMap<Integer, Map<String, Predicate>>());
    for (Map.Entry<Integer, Map<String, Predicate>> entry : _predicateMaps.entrySet()) {
      maps.put(entry.getKey(), Collections.unmodifiableMap(entry.getValue()));
    }
    return Collections.unmodifiableMap(maps);
  }

  public Map<String, Predicate> getPredicateMap(int level) {
    // A read-only view for a level with registrations, or an empty map otherwise.
    assert level >= 0;
    if (_predicateMaps.containsKey(level)) {
      return Collections.unmodifiableMap(_predicateMaps.get(level));
    }
    return Collections.emptyMap();
  }

  public boolean isPredicateRegistered(String name, int level) {
    // The name must be non-empty; only this scope's own maps are searched.
    assert name != null;
    assert name.length() > 0;
    assert level >= 0;
    if (_predicateMaps.containsKey(level)) {
      Map<String, Predicate> map = _predicateMaps.get(level);
      if (map.containsKey(name)) {
        return true;
      }
    }
    return false;
  }

  public Option<Predicate> getPredicate(String name, int level) {
    assert name != null;
    assert level >= 0;
    // Reads through getPredicateMap, so an unknown level simply yields none.
    Map<String, Predicate> map = getPredicateMap(level);
    if (map.containsKey(name)) {
      return Option.some(map.get(name));
    }
    return Option.none();
  }

  public void registerPredicate(Predicate p, int level) {
    assert p != null;
    assert level >= 0;
    // Registering the same object twice changes nothing, but a different predicate with the same
    // name at the same level throws. A concrete predicate also takes its display name from the
    // program's map when the name is listed there.
    ASTNode node = this;
    assert !(p instanceof PredicateVariable) || !(node instanceof Program) && !(node instanceof CompilationUnit);
    String name = p.getName();
    if (_predicateMaps.containsKey(level)) {
      Map<String, Predicate> map = _predicateMaps.get(level);
      if (map.containsKey(name)) {
        if (map.get(name) != p) {
          throw new InternalCompilerException(this,
              "A predicate with the name \"" + name + "\" (" + map.get(name).getClass() + ":"
              + System.identityHashCode(map.get(name)) + ") has already been registered at level " + level
              + " on " + this + " (" + System.identityHashCode(this) + ")!");
        }
      } else {
        map.put(name, p);
      }
    } else {
      Map<String, Predicate> map = StatsMap.wrap("PredicateScope.registerPredicate", new LinkedHashMap<String, Predicate>());
      map.put(name, p);
      _predicateMaps.put(level, map);
    }
    if (p instanceof ConcretePredicate) {
      Program prog = getProgram();
      if (prog.getPredicateDisplayNameMap().containsKey(p.getName())) {
        String displayName = (String) prog.getPredicateDisplayNameMap().get(p.getName());
        ((ConcretePredicate) p).setDisplayName(displayName);
      }
    }
  }

  public void registerPredicate(Predicate p) {
    assert p != null;
    Option<Integer> optLevel = p.getLevel();
    // A predicate with no level is registered at every level from 0 to the program's maxLevel;
    // with maxLevel 1 it goes into both level maps.
    if (optLevel.isSome()) {
      int level = optLevel.unwrap().intValue();
      assert level >= 0;
      registerPredicate(p, level);
    } else {
      int maxLevel = getProgram().maxLevel();
      for (int level = 0; level <= maxLevel; level++) {
        registerPredicate(p, level);
      }
    }
  }

  public void unregisterPredicate(Predicate p) {
    assert p != null;
    Option<Integer> optLevel = p.getLevel();
    // Mirrors registerPredicate: a predicate without a level is removed from every level up to
    // maxLevel.
    if (optLevel.isSome()) {
      int level = optLevel.unwrap().intValue();
      assert level >= 0;
      unregisterPredicate(p, level);
    } else {
      int maxLevel = getProgram().maxLevel();
      for (int level = 0; level <= maxLevel; level++) {
        unregisterPredicate(p, level);
      }
    }
  }

  public void unregisterPredicate(Predicate p, int level) {
    // Removal is by name, so whichever predicate holds that name at the level is dropped; a level
    // with no map is ignored.
    if (_predicateMaps.containsKey(level)) {
      Map<String, Predicate> map = _predicateMaps.get(level);
      map.remove(p.getName());
    }
  }

  public void initializeScopePredicates(Program prog, int maxLevel) {
    // Three profiled steps: set each predicate's refmodes from the program's map level by level,
    // copy all registered predicates into one set so a predicate registered at several levels is
    // initialized once, then initialize each.
    Object token0 = CompilerOptions.getProfiler().enter("determineRefModes");
    for (int level = 0; level <= maxLevel; level++) {
      Map<Predicate, Collection<Predicate>> refModeMap = prog.getRefModeMap(level);
      for (Map.Entry<Predicate, Collection<Predicate>> entry : refModeMap.entrySet()) {
        entry.getKey().setRefModes(entry.getValue());
      }
    }
    CompilerOptions.getProfiler().exit(token0);
    Object token1 = CompilerOptions.getProfiler().enter("mapCopy");
    Collection<Predicate> preds = StatsSet.wrap("PredicateScope.initializeScopePredicates", new LinkedHashSet<Predicate>());
    for (Map<String, Predicate> map : _predicateMaps.values()) {
      preds.addAll(map.values());
    }
    CompilerOptions.getProfiler().exit(token1);
    Object token2 = CompilerOptions.getProfiler().enter("initializeScopePredicates");
    for (Predicate p : preds) {
      prog.initializePredicate(p);
    }
    CompilerOptions.getProfiler().exit(token2);
  }

  public void freezePredicateTypes(AssumedArgumentTypes argTypes) {
    // Iterates the level maps directly, so a predicate registered at several levels is frozen once
    // per level.
    Object token0 = CompilerOptions.getProfiler().enter("PredicateScope.freezePredicateTypes");
    for (Map<String, Predicate> map : _predicateMaps.values()) {
      for (Predicate p : map.values()) {
        getProgram().freezePredicateTypes(p, argTypes);
      }
    }
    CompilerOptions.getProfiler().exit(token0);
  }

  /**
   * @apilevel internal
   */
  public void init$Children() {}
  /**
   * @apilevel internal
   */
  protected int numChildren() {
    // A plain clause reports no children of its own, and mayHaveRewrite reports no rewrite.
    return 0;
  }
  /**
   * @apilevel internal
   */
  public boolean mayHaveRewrite() {
    return false;
  }
}
