package datalog.ast;

import com.dalbelix.compiler.CompilerOptions;
import com.dalbelix.compiler.Delta;
import com.dalbelix.compiler.ErrorMessages;
import com.dalbelix.compiler.InternalCompilerException;
import com.dalbelix.compiler.LegacySubstitution;
import com.dalbelix.compiler.Lifetime;
import com.dalbelix.compiler.Problem;
import com.dalbelix.compiler.ProtoBuf;
import com.dalbelix.compiler.Stage;
import com.dalbelix.compiler.Substitution;
import com.dalbelix.compiler.VarDecl;
import com.dalbelix.compiler.constraints.StaticConstraint;
import com.dalbelix.compiler.generic.ApplySubstitutionBottomUpRewrite;
import com.dalbelix.compiler.generic.CollectEqualityBottomUpWalk;
import com.dalbelix.compiler.generic.NormalizeQuantifierBottomUpRewrite;
import com.dalbelix.compiler.generic.RewriteGroups;
import com.dalbelix.compiler.inference.InferenceResult;
import com.dalbelix.compiler.moreblox.BuiltInPredicates;
import com.dalbelix.compiler.predicates.DefinedPredicateVariable;
import com.dalbelix.compiler.predicates.IntType;
import com.dalbelix.compiler.predicates.Predicate;
import com.dalbelix.compiler.predicates.StandardLibrary;
import com.dalbelix.compiler.predicates.TypedSyntheticPredicate;
import com.dalbelix.compiler.predicates.WorkspacePredicate;
import com.dalbelix.compiler.properties.DefaultValuePredicateProperty;
import com.dalbelix.compiler.properties.PredicateProperties;
import com.dalbelix.compiler.properties.PredicateProperty;
import com.dalbelix.datastructure.Arity;
import com.dalbelix.datastructure.Option;
import com.dalbelix.datastructure.StatsMap;
import com.dalbelix.datastructure.StatsSet;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import scala.collection.JavaConversions;
import scala.collection.Set;

/**
 * A rule is a clause defined as a head atom and some body.
 * When the body is true, it is interpreted as a predicate definition,
 * otherwise it is an implication.
 *
 */
public class Rule extends Clause implements Cloneable {
  /**
   * Clears every memoized attribute declared in this class after the superclass clears its own.
   * Only the flags matter for boolean attributes, so their values are left as they are.
   * Object-valued results are nulled so they can be collected. A new cached attribute added to
   * this class must also be reset here, or it keeps answering from the tree shape it saw before a
   * rewrite. The test-and-set guards such as skolemsCreated are not memos and are not touched.
   */
  public void flushCache()  {
    super.flushCache();
    isCompilerOption_computed = false;
    isCompilerPragma_computed = false;
    singleHeadAtomName_computed = false;
    singleHeadAtomName_value = null;
    existentialsInHead_computed = false;
    getIDBPredicates_computed = false;
    getIDBPredicates_value = null;
    getPredicatePropertyDeclaration_computed = false;
    getPredicatePropertyDeclaration_value = null;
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
    isEventRule_computed = false;
    typesInBody_computed = false;
    typesInBody_value = null;
    isViewRule_computed = false;
    getViewPredicate_computed = false;
    getViewPredicate_value = null;
    isSeverityDeclaration_computed = false;
    isSeverityDeclaration_value = null;
     severity_ErrorMessages_values = null;
    skolemArgVarDecls_computed = false;
    skolemArgVarDecls_value = null;
    needsExistentialEqs_computed = false;
  }
  /**
   * Rule declares no collection attributes of its own, so only the inherited collection caches are
   * cleared.
   */
  public void flushCollectionCache() {
    super.flushCollectionCache();
  }
  /**
   * Object cloning copies every cached field, so each memo is reset here and the clone recomputes
   * its attributes against its own position in the tree. The circle and finality markers are also
   * reset so attribute evaluation on the clone starts out non-final. Fields not listed, such as
   * the auto-retraction and linear-recursion flags and the one-shot guards, keep whatever
   * super.clone() copied.
   */
  public Rule clone() throws CloneNotSupportedException {
    Rule node = (Rule)super.clone();
    node.isCompilerOption_computed = false;
    node.isCompilerPragma_computed = false;
    node.singleHeadAtomName_computed = false;
    node.singleHeadAtomName_value = null;
    node.existentialsInHead_computed = false;
    node.getIDBPredicates_computed = false;
    node.getIDBPredicates_value = null;
    node.getPredicatePropertyDeclaration_computed = false;
    node.getPredicatePropertyDeclaration_value = null;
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
    node.isEventRule_computed = false;
    node.typesInBody_computed = false;
    node.typesInBody_value = null;
    node.isViewRule_computed = false;
    node.getViewPredicate_computed = false;
    node.getViewPredicate_value = null;
    node.isSeverityDeclaration_computed = false;
    node.isSeverityDeclaration_value = null;
     node.severity_ErrorMessages_values = null;
    node.skolemArgVarDecls_computed = false;
    node.skolemArgVarDecls_value = null;
    node.needsExistentialEqs_computed = false;
    node.in$Circle(false);
    node.is$Final(0);
    return node;
  }
  /**
   * Makes a detached shallow copy: the parent link is cleared and the children array is
   * duplicated, so setChild on the copy cannot change the source's array, while the child nodes
   * themselves are still shared with the source.
   */
  public Rule copy() {
    try {
      Rule node = clone();
      node.parent = null;
      if(children != null)
        node.children = (ASTNode[]) children.clone();
      return node;
    } catch (CloneNotSupportedException e) {
      // Rule implements Cloneable, so reaching this branch means the class hierarchy is broken; it
      // is turned into an unchecked Error instead of being declared by every caller.
      throw new Error("Error: clone not supported for " + getClass().getName());
    }
  }
  /**
   * Deep copy built on copy(): each non-null child of the detached copy is replaced by that
   * child's own fullCopy, so no node of the result is shared with this rule.
   */
  public Rule fullCopy() {
    Rule res = (Rule) copy();
    if (children != null) {
      for (int i = 0; i < children.length; ++i) {
        ASTNode child = children[i];
        if (child != null) {
          child = child.fullCopy();
          res.setChild(child, i);
        }
      }
    }
    return res;
  }








  //
  // Compiler directives
  //



  @Override
  public void recordCompilerOption() {
    // Each option test below is a separate if, not an else-if chain, so a head that matched
    // several tests would be handled by each of them. Every option expects an Eq head whose right
    // side is a literal of one specific kind. Any other shape is reported as
    // ILL_FORMED_COMPILER_OPTION on this rule, and nothing is recorded for that option.
    Formula head = getHead();
    if (isLangBlockPredicateLifetime()) {
      if (head instanceof Eq) {
        Eq equals = (Eq)head;
        Expr rhs = equals.getRhs();
        if (rhs instanceof StringConstant) {
          StringConstant value = (StringConstant)rhs;
          String str = value.getString();
          // fromSourceString returns none for text it does not recognise. That text is echoed in
          // LIFETIME_UNKNOWN, and the compilation unit keeps its previous lifetime.
          Option<Lifetime> optLifetime = Lifetime.fromSourceString(str);
          if(optLifetime.isNone()) {
            problem(ErrorMessages.LIFETIME_UNKNOWN, str);
          } else {
            // The lifetime goes onto the compilation unit that declares this rule, not onto the
            // program, so it affects only that unit.
            declarationCompilationUnit().setLangBlockPredicateLifetime(optLifetime.unwrap());
          }
        } else {
          problem(ErrorMessages.ILL_FORMED_COMPILER_OPTION);
        }
      } else {
        problem(ErrorMessages.ILL_FORMED_COMPILER_OPTION);
      }
    }
    if (isMoreBloxCompilerOption()) {
      if (head instanceof Eq) {
        Eq equals = (Eq)head;
        Expr rhs = equals.getRhs();
        if (rhs instanceof BooleanConstant) {
          BooleanConstant boolc = (BooleanConstant)rhs;
          // Boolean.valueOf maps "true" in any letter case to true and any other text to false.
          // The setting goes into the static CompilerOptions, not into this rule's program.
          CompilerOptions.setMoreBloxCompiler(Boolean.valueOf(boolc.getString()));
        } else {
          problem(ErrorMessages.ILL_FORMED_COMPILER_OPTION);
        }
      } else {
        problem(ErrorMessages.ILL_FORMED_COMPILER_OPTION);
      }
    }
    if (isLevelOption()) {
      if (head instanceof Eq) {
        Eq equals = (Eq)head;
        Expr rhs = equals.getRhs();
        if (rhs instanceof IntegerConstant) {
          IntegerConstant intc = (IntegerConstant)rhs;
          // Like the previous option, the level lands in the static CompilerOptions and so is
          // shared by everything compiled in the process.
          CompilerOptions.setAllLevel(Integer.valueOf(intc.getString()));
        } else {
          problem(ErrorMessages.ILL_FORMED_COMPILER_OPTION);
        }
      } else {
        problem(ErrorMessages.ILL_FORMED_COMPILER_OPTION);
      }
    }
    if (isMaxUsesOption()) {
      if (head instanceof Eq) {
        Eq equals = (Eq)getHead();
        Expr rhs = equals.getRhs();
        if (rhs instanceof IntegerConstant) {
          IntegerConstant intc = (IntegerConstant)rhs;

          // The literal is read through integerValue() and narrowed to a long, and the program
          // keeps that long as its maximum-uses setting.
          getProgram().setMaxUses(intc.integerValue().longValue());
        } else {
          problem(ErrorMessages.ILL_FORMED_COMPILER_OPTION);
        }
      } else {
        problem(ErrorMessages.ILL_FORMED_COMPILER_OPTION);
      }
    }
    if (isDNFOption()) {
      if (head instanceof Eq) {
        Eq equals = (Eq)getHead();
        Expr rhs = equals.getRhs();
        if (rhs instanceof BooleanConstant) {
          BooleanConstant boolc = (BooleanConstant)rhs;
          // Only the exact lowercase text "true" turns DNF on; any other boolean text turns it
          // off. The same comparison is used for the recursion-check and hack-cases options below.
          getProgram().performDNF = boolc.getString().equals("true");

        } else {
          problem(ErrorMessages.ILL_FORMED_COMPILER_OPTION);
        }
      } else {
        problem(ErrorMessages.ILL_FORMED_COMPILER_OPTION);
      }
    }
    if (isRecursionCheckOption()) {
      if (getHead() instanceof Eq) {
        Eq equals = (Eq)getHead();
        if (equals.getRhs() instanceof BooleanConstant) {
          BooleanConstant boolc = (BooleanConstant)equals.getRhs();
          getProgram().performRecursionChecks = boolc.getString().equals("true");
        } else {
          problem(ErrorMessages.ILL_FORMED_COMPILER_OPTION);
        }
      } else {
        problem(ErrorMessages.ILL_FORMED_COMPILER_OPTION);
      }
    }
    // The key is the first argument of the application on the left side, and it must be a string
    // constant. The value is a boolean literal for any key, or an integer literal for
    // constantFoldLevel only. Both are stored as text. For example, a head whose left side applies
    // to "constantFoldLevel" and whose right side is 2 records the entry constantFoldLevel -> "2".
    // An integer for elimRedundantAtoms is ill-formed.
    if (isOptimizationOption()) {
      if (head instanceof Eq) {
        Eq equals = (Eq)getHead();
        String key = null;
        Expr lhs = equals.getLhs();
        Expr rhs = equals.getRhs();

        if (lhs instanceof Application && ((Application)lhs).getArg(0) instanceof StringConstant) {
          StringConstant strc = (StringConstant)((Application)lhs).getArg(0);
          key = strc.getString();
        }

        if (key == null) {
          problem(ErrorMessages.ILL_FORMED_COMPILER_OPTION);
          // Returning here, and at the two later error returns, also skips the hack-cases option
          // check that follows for this rule.
          return;
        } else if (!key.equals("elimRedundantAtoms") &&
            !key.equals("linearRecursion") &&
            !key.equals("constantFoldLevel") &&
            !key.equals("removeInconsistent") &&
            !key.equals("compileTimeDerivedOnlyUnfolding") &&
            !key.equals("filterEqualities")) {
          // The key was found but is not one of the six supported names, so the report names the
          // key rather than calling the option ill-formed.
          problem(ErrorMessages.UNKNOWN_COMPILER_OPTION, key);
          return;
        }

        String value = null;
        if (rhs instanceof BooleanConstant) {
          BooleanConstant boolc = (BooleanConstant)rhs;
          value = boolc.getString();
        } else if (key.equals("constantFoldLevel") && rhs instanceof IntegerConstant) {
          IntegerConstant intc = (IntegerConstant)rhs;
          value = intc.getString();
        }

        if (value == null) {
          problem(ErrorMessages.ILL_FORMED_COMPILER_OPTION);
          return;
        }
        getProgram().optimizationSettings.put(key, value);
      } else {
        problem(ErrorMessages.ILL_FORMED_COMPILER_OPTION);
      }
    }
    if (isHackCasesBreakNegationOption()) {
      if (head instanceof Eq) {
        Eq equals = (Eq)getHead();
        Expr rhs = equals.getRhs();
        if (rhs instanceof BooleanConstant) {
          BooleanConstant boolc = (BooleanConstant)rhs;
          getProgram().useHackCasesBreakNegation = boolc.getString().equals("true");
        } else {
          problem(ErrorMessages.ILL_FORMED_COMPILER_OPTION);
        }
      } else {
        problem(ErrorMessages.ILL_FORMED_COMPILER_OPTION);
      }
    }
  }

  /**
   * Whether DNF conversion is needed depends only on the body; the head is never split.
   */
  public boolean needsDNF() {
    return getBody().needsDNF();
  }

  //------- DNF
  public void toDNF(List<Clause> list){
    // Appends to the list either this rule unchanged or one new rule per disjunct of its body.
    // Each new rule keeps the original head and location. The early return happens before the
    // profiler is entered, so enter and exit always stay paired.
    assert(list!=null);

    if(!this.needsDNF()){
      list.add(this);
      return;
    }

    this.cacheAttributes();

    Object token = CompilerOptions.getProfiler().enter("Rule.toDNF");

    // A body that is an empty conjunction has nothing to split, so the rule is kept as it is even
    // when needsDNF reported true.
    if(this.getBody() instanceof Conjunction
        && ((Conjunction)this.getBody()).getNumFormula()==0) {
      list.add(this);
    } else {
      ArrayList<Formula> bodies = this.getBody().toDNF();
      Formula head = this.getHead();
      for(Formula newBody:bodies){
        // The head is deep-copied for every disjunct because one node cannot be a child of several
        // rules. The fresh-name counter is carried over so names generated later in the new rule
        // do not repeat names already handed out by this one.
        Rule rule = new Rule((Formula)head.lbFullCopy(true), newBody);
        rule._freshNameCounter = this._freshNameCounter;
        rule.setLocation(this);

        // copy the vardecls for this rule and set them as the new vardecls for the rule
        Map<String, VarDecl> newDecls = VarDecl.copyVarDeclsForNewScope(this.getVarDecls(), rule);
        rule.setVarDecls(newDecls);
        this.swap(rule);
        rule.collectVarUses();
        rule.swap(this);

        // A variable that occurs only in another disjunct, and not in the head, has no uses in
        // this split rule, so its copied declaration is dropped. For a body a(x) ; b(y) with head
        // p(x), the second rule loses nothing, while the first drops y.
        rule.removeUnusedVarDecls();

        rule.bottomupRewrite(NormalizeQuantifierBottomUpRewrite.INSTANCE);
        list.add(rule);
      }
    }

    CompilerOptions.getProfiler().exit(token);
  }

  /**
   * Accepts only another Rule as a partner for equivalence.
   */
  boolean canEquiv(Object that) {
    return (that instanceof Rule);
  }
  /**
   * Two rules are equivalent when the superclass state matches and both the heads and the bodies
   * are structurally equivalent. optimize relies on this to detect that a round changed nothing.
   */
  public boolean equiv(Object that) {
    if(that instanceof Rule){
      Rule r = (Rule)that;
      return super.equiv(r) && this.getHead().equiv(r.getHead()) && this.getBody().equiv(r.getBody());
    }
    return false;
  }

  /**
   * Head atoms are reordered only for delta rules and for rules with head existentials; every
   * other head keeps its order.
   */
  public void reorderHeadAtoms(){
    if(this.isDeltaRule() || this.existentialsInHead()) {
      Formula head = this.getHead();
      head.reorderAtoms();
    }
  }
  /**
   * Head and body are replaced by their substituted results, which may be new nodes, before the
   * superclass applies the same substitution to its own state. The rule itself is returned so
   * calls can be chained.
   */
  public Rule substitute(LegacySubstitution sub){
    setHead(getHead().substitute(sub));
    setBody(getBody().substitute(sub));
    super.substitute(sub);
    return this;
  }
  /**
   * Reports head invocations that write into a sealed workspace predicate. Heads whose predicate
   * is not itself sealed are checked through its supertypes: a sealed workspace supertype is an
   * error only if the first declared argument is a name typed as a type with no use in the body.
   * One report is issued per sealed supertype, so several may appear for a single invocation.
   */
  public void checkSealing(){
    for(Formula f:this.getHead().conjunctiveChildren()){
      if(f instanceof Invocation){
        Invocation inv = (Invocation)f;
        Option<Predicate> optPred = inv.lookupDecl();
        if (optPred.isSome()) {
          Predicate p = (Predicate)optPred.unwrap();
          if (p.isSealed() && p instanceof WorkspacePredicate)
          {
            inv.problem(ErrorMessages.BLOCK_PREDICATE_SEALED, p.getName());
          } else {
            Set<Predicate> superTypes = p.superTypes();
            for(Predicate st:JavaConversions.asJavaCollection(superTypes)){
              if(st.isSealed() && st instanceof WorkspacePredicate){
                Option<Expr> optE = inv.declArg(0);
                if(optE.isSome() && optE.unwrap() instanceof Name){
                  Name n = (Name) optE.unwrap();
                  InferenceResult nir = n.inferredType();
                  if(nir.isType() && !n.hasBodyUse()){
                    inv.problem(ErrorMessages.BLOCK_PREDICATE_SEALED_SUPERTYPE, p.getName(), st.getName());
                  }
                }
              }
            }
          }
        }


      }
    }
  }

  /**
   * Repeats body atom elimination and equality filtering until a round leaves the rule equivalent
   * to its snapshot, capped at 10 rounds. For example, if the third round changes nothing, equiv
   * succeeds and the loop stops after three rounds.
   */
  public void optimize() {
    Object token = CompilerOptions.getProfiler().enter("optimize");

    // repeat until the rule no longer changes, at most 10 rounds
    int count=0;
    Rule original=null;
    do {
      // The snapshot is a deep copy taken before each round, so comparing against it shows whether
      // that round alone changed anything.
      original = this.fullCopy();
      original.setParent(null);  // set structure model to null;

      // do optimizations
      this.getBody().elimRedundantAtoms(false);
      this.filterEqualities(true);
    } while(++count<10 && !this.equiv(original));

    CompilerOptions.getProfiler().exit(token);
  }

  /**
   * Scans only the top-level conjuncts of the body. Because && binds tighter than ||, a conjunct
   * makes the rule inconsistent when it is an equality that is itself inconsistent, or when it is
   * literal false.
   */
  public boolean isInconsistent() {
    for(Formula f:getBody().conjunctiveChildren()){
      if(f.isEquality() && f.isInconsistentEquality()
         ||
         f.isFalse()
      )
        return true;
    }
    return false;
  }

  /**
   * simplifies rule by propagating equalities and removing them
   * @param desugar passed on to the substitution rewrite
   */
  public void filterEqualities(boolean desugar){
    // Loops until a full rewrite of the rule reports no change. Each round collects the equalities
    // in the body into substitution groups, picks a representative for each group, and substitutes
    // those representatives throughout the rule.
    boolean atFixpoint=false;
    ApplySubstitutionBottomUpRewrite applySubRewrite;
    boolean print = false;

    if(print){
      System.err.println(" ########################### filter rule:\n" + this.dumpTree());
    }

    while(!atFixpoint){
      // one big step for an iteration:
      //   (1) 1st pass to collect equality substitutions from body
      //   (2) 2nd pass to simplify head and body
      //in combination multiple passes are run until a fixpoint is reached

      // (1)
      CollectEqualityBottomUpWalk collectEqWalk = new CollectEqualityBottomUpWalk();
      this.getBody().bottomupWalk(collectEqWalk);

      // compute the representative expression of each substitution
      for(Substitution sub:collectEqWalk.equalities().values()){
        // Every substitution gets its representative before the rewrite is built, since the
        // rewrite replaces expressions with those representatives.
        sub.computeRepresentativeExpr();
      }

      // (2)
      applySubRewrite = new ApplySubstitutionBottomUpRewrite(collectEqWalk.equalities().values(), desugar);
      // The rewrite runs over the whole rule, not just the body, so a head variable equated to
      // something in the body is replaced in the head as well.
      this.bottomupRewrite(applySubRewrite);

      if(print){
        System.err.println(" ############################ rule: changed=" + applySubRewrite.changed() + "\n" + this.pp());
      }

      atFixpoint = !applySubRewrite.changed();
    };
  }

  /**
   * Set from outside this class; when true, protoRule marks the serialized rule as linearly
   * recursive.
   */
  public boolean executeLinearlyRecursive=false;
  /**
   * Returns null whenever protoRule does, which happens for predicate property declarations, so
   * callers must expect null instead of a clause.
   */
  public ProtoBuf.Clause protoClause() {
    ProtoBuf.Rule rule = protoRule();
    if (rule == null) return null;

    return ProtoBuf.Clause.newBuilder().setKind(ProtoBuf.Clause.Kind.RULE).setRule(
      rule
     ).build();
  }

  /**
   * Serializes the rule with three variable scopes. Variables of the rule that are used in the
   * body are declared at rule level. Variables of the rule with no body use, plus those bound by
   * an outer Exists in the head, are declared in the head. Those bound by an outer Exists in the
   * body are declared in the body. Property declarations are not serialized as rules at all.
   */
  public ProtoBuf.Rule protoRule() {
    if (isPredicatePropertyDeclaration()) {
      return null;
    }
    final ProtoBuf.Rule.Builder rule = ProtoBuf.Rule.newBuilder();

    final ProtoBuf.ClauseHead.Builder headBuilder = ProtoBuf.ClauseHead.newBuilder();
    final ProtoBuf.ClauseBody.Builder bodyBuilder = ProtoBuf.ClauseBody.newBuilder();

    // Each anonymous scope sends the declarations it receives to its own builder, so the same add
    // call lands in a different part of the message depending on which scope is used.
    ProtoScope ruleScope = new ProtoScope() {
        public void add(VarDecl decl) {
          rule.addVar(decl.protoVariableDeclaration());
        }
    };
    ProtoScope headScope = new ProtoScope() {
        public void add(VarDecl decl) {
          headBuilder.addVar(decl.protoVariableDeclaration());
        }
    };
    ProtoScope bodyScope = new ProtoScope() {
        public void add(VarDecl decl) {
          bodyBuilder.addVar(decl.protoVariableDeclaration());
        }
    };

    Formula head = this.getHead();
    Formula body = this.getBody();

    Collection<VarDecl> decls = this.getVarDecls();
    // For example, in p(x, y) <- q(x), x has a body use and is declared at rule level, while y
    // appears only in the head and is declared in the head scope.
    for (VarDecl decl : decls) // partition into ruleScope and headScope
    if (decl.hasBodyUse()) {
      ruleScope.add(decl);
    } else {
      headScope.add(decl);
    }

    // Only one outer Exists is unwrapped, on each side; its variables are declared and its inner
    // formula is serialized in its place.
    if (head instanceof Exists) {
      for (VarDecl decl : ((Exists) head).getVarDecls()) {
        headScope.add(decl);
      }
      head = ((Exists) head).getFormula();
    }
    if (body instanceof Exists) {
      for (VarDecl decl : ((Exists) body).getVarDecls()) {
        bodyScope.add(decl);
      }
      body = ((Exists) body).getFormula();
    }

    rule.setHead(head.protoClauseHead(headBuilder, headScope));
    rule.setBody(body.protoClauseBody(bodyBuilder, bodyScope));
    rule.setPosition(protoPosition());
    // The linear-recursion and auto-retraction fields are set only when true and are otherwise
    // left at the builder's default.
    if (executeLinearlyRecursive) {
      rule.setLinearlyRecursive(true);
    }
    if (isAutoRetraction()) {
      rule.setAutoRetraction(true);
    }
    return rule.build();
  }
  /**
   * One-way flag: setAutoRetraction can only turn it on, and nothing in this class turns it off.
   */
  private boolean _autoRetraction = false;
  public boolean isAutoRetraction() {
    return _autoRetraction;
  }
  public void setAutoRetraction() {
    _autoRetraction = true;
  }
  /**
   * Runs the inherited name checks, then the head well-formedness check. For level-1 rules, each
   * head existential of a predicate type must resolve to a defined predicate variable. Finally,
   * only the first predicate property that recognises this rule as its declaration gets to check
   * it.
   */
  public void nameCheck() {
    super.nameCheck();
    getHead().wellFormedHeadCheck();

    // predicate variables have to be bound by an 'exists X' in the head
    if (getLevel() == 1) {
      Formula head = getHead();
      if (head instanceof Exists) {
        for (VarDecl decl : ((Exists)head).getVarDecls()) {
          // The lookup is made at level 0 in the declaration's own scope. Finding nothing, or
          // finding something that is not a defined predicate variable, both lead to the report
          // below.
          Option<Predicate> optPred = decl.scope().lookupPredicate(decl.getName(), 0, false);
          if (decl.isHeadExistential() &&
              decl.hasType() &&
              decl.type().subsumedBy(StandardLibrary.PREDICATE) &&
                 (optPred.isNone() ||
                 optPred.isSome() && !(optPred.unwrap() instanceof DefinedPredicateVariable))) {
            problem(ErrorMessages.EXISTENTIAL_PREDICATE_VARIABLE_UNDEFINED, decl.getName());
          }
        }
      }
    }

    for (PredicateProperty<?> prop : PredicateProperties.getAll()) {
      if (prop.isDeclaration(this)) {
        prop.checkDeclaration(this);
        break;
      }
    }
  }

  // ensures that entities are inserted uniquely
  public void entityCreationCheck() {
    Map<Predicate, Collection<AbstractAtom>> entityAtoms = new LinkedHashMap<Predicate, Collection<AbstractAtom>>();
    for (Formula f : getHead().conjunctiveChildren()) {
      if (f instanceof AbstractAtom) {
        AbstractAtom a = (AbstractAtom) f;
        if (a.hasDecl()) {
          Predicate p = a.decl();
          if (p.isEntity()) {
            Delta delta = a.getDeltaModifier();
            if (delta != null && delta.isInsert()) {
              Predicate top = p.topType();
              // Each top type gets its own set, so an insert into a subtype and an insert into its
              // supertype land in the same group.
              if (!entityAtoms.containsKey(top))
                entityAtoms.put(top, new LinkedHashSet<AbstractAtom>());
              Expr e = a.getArg(0);
              if (e instanceof VarName) {
                VarName var = (VarName)e;
                if (var.isHeadExistentialVariable()) {
                  entityAtoms.get(top).add(a);
                }
              }
            }
          }
        }
      }
    }
    for (Formula f : getHead().conjunctiveChildren()) {
      if (!(f instanceof Invocation))
        continue;
      Invocation inv = (Invocation) f;
      if (!inv.hasDecl())
        continue;
      Predicate p = inv.decl();
      Delta delta = inv.getDeltaModifier();
      if (delta == null || (!delta.isInsert() && !delta.isUpsert()))
        continue;
      Option<Predicate> optType = Option.none();
      Option<VarName> optVar = Option.none();

      java.util.List<Expr> args = inv.getInvocationArgs();
      Option<Integer> optEntArg = Option.none();
      // A refmode carries the entity in argument 0 and a constructor carries it in its last
      // argument; invocations of any other kind of predicate create no entity and are skipped.
      if (p.isRefMode()) {
        // refmode is entity creator
        optEntArg = Option.some(0);
      } else if (p.isConstructor()) {
        // constructor entity creator
        optEntArg = Option.some(args.size() - 1);
      }
      if (optEntArg.isSome()) {
        int entArg = optEntArg.unwrap();
        Arity arity = p.arity();
        // The entity position is used only when the arity is concrete and the position lies inside
        // it, and only when that argument has a declared type; otherwise nothing is removed for
        // this invocation.
        if (arity.isConcrete() && entArg < arity.intValue()) {
          Option<Predicate> optEntType = p.argType(entArg);
          if (optEntType.isSome()) {
            optType = Option.some(optEntType.unwrap().topType());
            Expr e = args.get(entArg);
            if (e instanceof VarName)
              optVar = Option.some((VarName)e);
          }
        }
      }
      if (optType.isSome() && optVar.isSome()) {
        Predicate type = optType.unwrap();
        VarName var = optVar.unwrap();
        if (entityAtoms.containsKey(type)) {
          Collection<AbstractAtom> atoms = entityAtoms.get(type);
          Iterator<AbstractAtom> it = atoms.iterator();
          while (it.hasNext()) {
            AbstractAtom a = it.next();
            // Matching is by equivalence of the atom's first argument with the creating variable,
            // so one creator clears every pending atom for that variable in its top-type group.
            if (a.getArg(0).equiv(var))
              it.remove();
          }
        }
      }
    }
    for (Collection<AbstractAtom> atoms : entityAtoms.values()) {
      if (!atoms.isEmpty()) {
        for (AbstractAtom atom: atoms) {
          atom.problem(ErrorMessages.NONIDEMPOTENT_INSERTION);
        }
      }
    }
  }

  /**
   * A rule counts as guarded when its body reads a delta or its head carries a lifted delta.
   */
  public boolean isGuardedByDelta() {
    if (getBody().hasDelta()) return true;
    if (getHead().hasLiftedDelta()) return true;
    return false;
  }

  /**
   * Mixes a fixed seed, the class hash, and the head and body hashes with multiplier 509. Class
   * objects use identity hashes, so the value is stable only within one run of the compiler.
   */
  public int structHash() {
    int result = 937;
    result = 509*result + Rule.class.hashCode();
    result = 509*result + this.getHead().structHash();
    result = 509*result + this.getBody().structHash();
    return result;
  }

  public Rule substitute(Substitution sub){
    setHead(getHead().substitute(sub));
    setBody(getBody().substitute(sub));
    super.substitute(sub);
    return this;
  }

  public void typeCheck() {
    super.typeCheck();
  }
  /**
   * Applies only to rules whose head writes a view. Such a head must refer to exactly one
   * predicate, and the checks then use the first reference. In the INITIAL stage the view must be
   * local, and an aggregate rule cannot define a view.
   */
  public void viewCheck() {
    if (isViewRule()) {
      java.util.Set<PredicateReference> predicates = getPredicateReferencesInHead();
      if (predicates.size() > 1) problem(ErrorMessages.DERONLY_SINGLE);

      Predicate viewPred = predicates.iterator().next().decl();
      if (getProgram().getRunStage() == Stage.INITIAL
               && !viewPred.isLocal()) {
        problem(ErrorMessages.DERONLY_INACTIVE);
      }
      if (isAggregate()) {
        problem(ErrorMessages.DERONLY_AGG, predicates.iterator().next().pp());
      }
    }
  }

  /**
   * Narrower than flushCache: only the two view-related memos are cleared before the superclass
   * clears its own.
   */
  public void flushViews() {
    isViewRule_computed = false;
    getViewPredicate_computed = false;
    getViewPredicate_value = null;
    super.flushViews();
  }
  public void collectErrors() {
    super.collectErrors();
  }

  /**
   * Order: inherited structure checks, then the view rules, then the entity-insertion check.
   */
  public void structureCheck() {
    super.structureCheck();
    viewCheck();
    entityCreationCheck();
  }

  /**
   * Test-and-set guard: the first call records the flag and returns false, and every later call
   * returns true. Neither flushCache nor clone resets it.
   */
  boolean entityCreated = false;
  public boolean entityCreated() {
    if (!entityCreated) {
      entityCreated = true;
      return false;
    }
    return true;
  }

  /**
   * Adds one head atom for each entity predicate the variable still needs created. With no deltas
   * recorded for a predicate, a plain atom is added; otherwise one delta atom is added per delta.
   * The key arity must be concrete, which the assert checks when assertions are on.
   */
  public void insertEntitySupertypes(VarDecl vd, Conjunction newHead) {
    Map<Predicate, Collection<Delta>> preds = vd.neededEntityCreations();
    for (Map.Entry<Predicate, Collection<Delta>> entry : preds.entrySet()) {
      Predicate p = entry.getKey();
      Collection<Delta> deltas = entry.getValue();

      Arity keyArity = p.keyArity();
      assert(keyArity.isConcrete());
      if (deltas.isEmpty()) {
        newHead.addFormula(new SimpleAtom(
          (new List()).add(new TypedVarName(vd.getName(), p, this.getLevel())),
          keyArity.intValue(), p.isOneToOne(), p.getName()
          ));
      } else {
        for (Delta delta : deltas) {
          newHead.addFormula(new SimpleDeltaAtom(
            (new List()).add(new TypedVarName(vd.getName(), p, this.getLevel())),
            keyArity.intValue(), p.isOneToOne(), p.getName(), delta
            ));
        }
      }
    }
  }
  /**
   * Returns an empty set unless the head is an Exists, in which case every predicate gathered from
   * it is returned in insertion order.
   */
  public Collection<Predicate> getExistentialPredicates() {
    Collection<Predicate> predicates = StatsSet.<Predicate>wrap("Rule.getExistentialPredicates", new LinkedHashSet<Predicate>());
    Formula head = this.getHead();
    if (head instanceof Exists) {
      predicates.addAll(((Exists)head).getAllPredicates());
    }
    return predicates;
  }

  /**
   * Builds a new rule with the head rewritten for insertion and a deep copy of the body; the
   * NoTransform getters read the children without triggering rewrites on this rule.
   */
  public Rule rewriteToInsertion() {
    Rule r = new Rule(this.getHeadNoTransform().rewriteToInsertion(),
                      (Formula)this.getBodyNoTransform().fullCopy());
    r.setLevelRecursive(this.getLevel());
    return r;
  }
  /**
   * Unlike the insertion form, the body is rewritten as well. Both forms push this rule's level
   * through the whole new subtree.
   */
  public Rule rewriteToDeletion() {
    Rule r = new Rule(this.getHeadNoTransform().rewriteToDeletion(), this.getBodyNoTransform().rewriteBodyToDeletion());
    r.setLevelRecursive(this.getLevel());
    return r;
  }

  /**
   * Same test-and-set guard as entityCreated: false on the first call only.
   */
  boolean headExistentialRewritten=false;
  boolean headExistentialRewritten(){
    if(!headExistentialRewritten){
      headExistentialRewritten=true;
      return false;
    }
    return true;
  }
  /**
   * Test-and-set guard consulted by rewriteTo so the head-existential rewrite fires at most once
   * per rule node.
   */
  boolean skolemsCreated=false;
  public boolean skolemsCreated(){
    if(!skolemsCreated){
      skolemsCreated=true;
      return false;
    }
    return true;
  }
  /**
   * Returns a one-clause list holding a rule whose head adds, for each head existential that needs
   * it, atoms binding the existential to the universal variables. The original body is
   * deep-copied. For two universals x and y and an existential e of type T, a new constructor
   * predicate with arity 3 and key arity 2 is registered, and the head gains the atoms skofun(x,
   * y, e) and T(e).
   */
  List<Clause> skolemClauses(){
    List<Clause> clauses = new List<Clause> ();

    // compute universally quantified var decls
    java.util.List<VarDecl> uniVars = skolemArgVarDecls();

    // compute universally quantifier var types
    java.util.List<Predicate> uniVarTypes = varDecls2BackendTypes(uniVars);

    // More than 64 universal variables is treated as an internal error; the message lists their
    // names and the printed rule.
    if (uniVars.size() > 64) {
      StringBuilder varNames = new StringBuilder();
      for (VarDecl uniVar : uniVars) {
        varNames.append(uniVar.getName());
        varNames.append(", ");
      }
      throw new InternalCompilerException(this, "Rule has more than 64 universally quantified variables! \nVarNames: " + varNames.toString() + "\n RULE: " + this.pp());
    }

    Conjunction headSkolemAtoms = new Conjunction();
    List<Formula> bodyForms = (new List<Formula>()).add((Formula)getBody().lbFullCopy(true));
    for (VarDecl evd : this.headExistentials()) {
      Predicate pred = evd.type().asType();
      Option<Predicate> constructorBindingOpt = evd.constructorBinding();
      String skofunName = null;
      java.util.List<Predicate> skoKeyTypes = null;

      // An existential already bound by a constructor reuses that constructor's name and key
      // types, and no new predicate or head atoms are added for it.
      if (constructorBindingOpt.isSome()) {
        Predicate constrPred = constructorBindingOpt.unwrap();
        skofunName = constrPred.getName();
        skoKeyTypes = new ArrayList<Predicate>();
        for (int i = 0; i < constrPred.keyArity().intValue(); i++) {
          // Assumes every key position of the constructor has a declared type; unwrap is called
          // without checking.
          skoKeyTypes.add(constrPred.argType(i).unwrap());
        }
      } else if (evd.needsSkolemization()) {
        Predicate skofunPred;
        // The name draws on this rule's fresh-name counter and is prefixed with the project name
        // when one is set, so names from separate rules or projects do not clash.
        skofunName = "_skofun_" + freshName();
        Option<String> optProjectName = getProgram().getProjectName();
        if (optProjectName.isSome()) {
          skofunName = optProjectName.unwrap() + skofunName;
        }
        skoKeyTypes = new ArrayList<Predicate>(uniVarTypes);
        String skofunPredType = pred.getName();
        java.util.List<Predicate> argTypes = new ArrayList<Predicate>(uniVarTypes);
        argTypes.add(pred);
        // The argument types are the universal types followed by the existential's type, so the
        // key arity equals the number of universals and the existential is the single value
        // column.
        skofunPred = TypedSyntheticPredicate.newInstance(
            skofunName,
            uniVarTypes.size() + 1,
            uniVarTypes.size(),
            false, argTypes,
            level);
        skofunPred.setPropertyValue(PredicateProperties.CONSTRUCTOR, true);
        getProgram().registerPredicate(skofunPred);
        headSkolemAtoms.addFormula(new SimpleAtom(
          varDecls2VarNames(uniVars)
          .add(new TypedVarName(evd.getName(), evd.type())),
          uniVars.size(), false, skofunName
        ));

        headSkolemAtoms.addFormula(new SimpleAtom((new List<Expr>()).add(
             new TypedVarName(evd.getName(), evd.type())),
             1, false, pred.getName()
        ));
      }

      // For level-1 rules that create predicates, the level atom stores one less than the
      // existential's level; an existential at level 1 gets 0. The new predicate is also flagged
      // as needing a fresh name.
      if (pred.isSubtype(StandardLibrary.PREDICATE) && this.level() == 1) {
        {
          IntegerConstant levelConst = new IntegerConstant(evd.level() - 1);
          levelConst.setFixedType(IntType.INSTANCE);
          headSkolemAtoms.addFormula(new SimpleAtom((new List()).add(
              new TypedVarName(evd.getName(), pred)).add(levelConst),
              1, false, "predicate_level"));
        }
        {
          headSkolemAtoms.addFormula(new SimpleAtom((new List()).add(
              new TypedVarName(evd.getName(), pred)),
              1, false, "predicate_needsFreshName"));
        }
      } else if (pred.isSubtype(BuiltInPredicates.BLOCK) && this.level() == 1) {
        // A block created at level 1 needs a name source, so it must have come through either the
        // constructor or the skolem branch above.
        if (skofunName == null || skoKeyTypes == null) {
          throw new InternalCompilerException("Cannot find skolem function to construct name for existentially created block " + evd.getName());
        }
      }
    }
    Formula newHead = new Conjunction((new List()).add(this.getHeadNoTransform()).add(headSkolemAtoms));
    Rule finalRule = new Rule(newHead, new Conjunction(bodyForms));
    // The rule's own declarations are copied first; head existentials are then added only where no
    // declaration of the same name exists yet.
    Map<String, VarDecl> newVars = StatsMap.<String, VarDecl>wrap("skolemClauses", new LinkedHashMap<String, VarDecl>());

    for (VarDecl decl : this.getVarDecls()) {
      newVars.put(decl.getName(), decl.copyForNewScope(finalRule));
    }
    for (VarDecl decl : this.headExistentials()) {
      if (newVars.containsKey(decl.getName()))
        continue;
      newVars.put(decl.getName(), decl.copyForNewScope(finalRule));
    }

    // Declarations and uses are resolved while the new rule stands in this rule's place, so
    // lookups see the same surroundings; unused declarations are removed and helper structures
    // normalized before swapping back.
    this.swap(finalRule); // the new rule temporarily takes this rule's place in the tree
    finalRule.setVarDecls(newVars);
    finalRule.collectVarUses();
    finalRule.removeUnusedVarDecls();
    RewriteGroups.normalizeHelperStructures(finalRule);
    finalRule.swap(this); // swap back
    clauses.add(finalRule);
    clauses.setLevelRecursive(this.getLevel());

    return clauses;
  }
  /**
   * Each call's result is discarded. The calls are made so that variable uses, types and
   * needsExistentialEqs are computed, and memoized where the node is final, before the existential
   * rewrite changes the tree.
   */
  public void cacheExistentialAttributes() {
    super.cacheExistentialAttributes();
    for (VarDecl vd : getVarDecls()) {
      vd.allUses();
      vd.type();
    }
    needsExistentialEqs();
  }





















  /**
   * Builds the rule and then sets the given level on the whole subtree, not just on the rule node.
   */
  public Rule(Formula head, Formula body, int level) {
    this(head, body);
    setLevelRecursive(level);
  }

  public Rule() {
    super();
  }
  /** @apilevel internal */
  public void init$Children() {
    // Exactly two slots: head at index 0 and body at index 1, matching numChildren.
    children = new ASTNode[2];
  }

  public Rule(Formula head, Formula body) {
    setChild(head, 0);
    setChild(body, 1);
  }

/** @return number of children */
protected int numChildren() {
  return 2;
}
/** @apilevel internal */
public boolean mayHaveRewrite() {
  // Rule rewrites are considered only during rewrite phase 11, the phase in which rewriteTo
  // performs skolemization.
  if(inExactRewritePhase(11)) return true;
  return false;
}
/**
 * Setter for head
 * @apilevel high-level
 */
public void setHead(Formula node) {
    setChild(node, 0);
}
/**
 * Getter for head
 * @apilevel high-level
 */
public Formula getHead() {
    return (Formula)getChild(0);
}
/**
 * Retrieves the head child node
 * without triggering node rewrites
 * @apilevel low-level
 * @return The node representing the head child node
 */
public Formula getHeadNoTransform() {
    return (Formula)getChildNoTransform(0);
}
/**
 * Setter for body
 * @apilevel high-level
 */
public void setBody(Formula node) {
    setChild(node, 1);
}
/**
 * Getter for body
 * @apilevel high-level
 */
public Formula getBody() {
    return (Formula)getChild(1);
}
/**
 * Retrieves the body child node
 * without triggering node rewrites
 * @apilevel low-level
 * @return The node representing the body child node
 */
public Formula getBodyNoTransform() {
    return (Formula)getChildNoTransform(1);
}
  protected boolean isCompilerOption_computed = false;
  protected boolean isCompilerOption_value;

  /**
   * @attribute syn
   * @aspect BlocksTransactions
   */
  public boolean isCompilerOption() {
    // Memo pattern shared by the attributes below: the value is always stored, but the flag is set
    // only when the node is final and the boundary counter did not move during computation. A
    // result computed against a tree that may still change is recomputed on the next call.
    if (isCompilerOption_computed) {
      return isCompilerOption_value;
    }
    ASTNode$State state = state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    isCompilerOption_value = isCompilerOption_compute();
    if (isFinal && num == state().boundariesCrossed) {
      isCompilerOption_computed = true;
    }
    return isCompilerOption_value;
  }

  private boolean isCompilerOption_compute() {  return isCompilerPragma();}
  protected boolean isCompilerPragma_computed = false;
  protected boolean isCompilerPragma_value;

  /**
   * @attribute syn
   * @aspect BlocksTransactions
   */
  public boolean isCompilerPragma() {
    if (isCompilerPragma_computed) {
      return isCompilerPragma_value;
    }
    ASTNode$State state = state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    isCompilerPragma_value = isCompilerPragma_compute();
    if (isFinal && num == state().boundariesCrossed) {
      isCompilerPragma_computed = true;
    }
    return isCompilerPragma_value;
  }

  private boolean isCompilerPragma_compute() {  boolean t=isPredicatePropertyDeclaration() ||
      Clause.isNonPredPropertyPragma(singleHeadAtomName());
    return t;
  }
  /**
   * @attribute inh
   * @aspect BlocksTransactions
   */
  public boolean isLangCompilerOptions() {
    // Not memoized. A head with no single atom name yields the empty string, so it never matches
    // the prefix.
    ASTNode$State state = state();
    return singleHeadAtomName().startsWith("lang:compiler");

  }
  protected boolean singleHeadAtomName_computed = false;
  protected String singleHeadAtomName_value;

  /**
   * @attribute inh
   * @aspect FixedPoint
   */
  public String singleHeadAtomName() {
    if (singleHeadAtomName_computed) {
      return singleHeadAtomName_value;
    }
    ASTNode$State state = state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    singleHeadAtomName_value = singleHeadAtomName_compute();
    if (isFinal && num == state().boundariesCrossed) {
      singleHeadAtomName_computed = true;
    }
    return singleHeadAtomName_value;
  }

  /**
   * Finds the one atom name the head stands for. It looks through an outer Exists, a function
   * definition's application, and a conjunction with exactly one conjunct. A two-conjunct head
   * yields the empty string, as does any shape not listed.
   */
  private String singleHeadAtomName_compute() {
    Formula head = getHead();
    if (head instanceof Exists)
      return ((Exists)head).getFormula().singleHeadAtomName();
    if (head instanceof AbstractAtom)
      return ((AbstractAtom)head).singleHeadAtomName();
    if (head instanceof Eq && ((Eq)head).getLhs() instanceof Application)
      return head.singleHeadAtomName();
    if (head instanceof FunctionDef)
      return ((FunctionDef)head).getApplication().singleHeadAtomName();
    if (head instanceof Conjunction && head.conjunctiveChildren().size() == 1)
      return ((Formula)head.conjunctiveChildren().get(0)).singleHeadAtomName();
    return "";
  }
  protected boolean existentialsInHead_computed = false;
  protected boolean existentialsInHead_value;

  /**
   * @attribute syn
   * @aspect Rewrite
   */
  public boolean existentialsInHead() {
    if (existentialsInHead_computed) {
      return existentialsInHead_value;
    }
    ASTNode$State state = state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    existentialsInHead_value = existentialsInHead_compute();
    if (isFinal && num == state().boundariesCrossed) {
      existentialsInHead_computed = true;
    }
    return existentialsInHead_value;
  }

  /**
   * True if the head's Exists binds at least one variable, or if any rule variable lacks a body
   * use. For example, in p(x, y) <- q(x), y has no body use, so the rule has head existentials.
   */
  private boolean existentialsInHead_compute() {
    if (getHead() instanceof Exists) {
      Exists exists = (Exists)getHead();
      if (!exists.getVarDecls().isEmpty()) {
        return true;
      }
    }
    for (VarDecl decl : getVarDecls()) {
      if (!decl.hasBodyUse()) {
        return true;
      }
    }
    return false;
  }
  /**
   * @attribute inh
   * @aspect Properties
   */
  public boolean isLangOneToOne() {
    ASTNode$State state = state();
    String name = predicatePropertyName();
    return "lang:oneToOne".equals(name) || "lang:isOneToOne".equals(name);

  }
  /**
   * @attribute inh
   * @aspect Properties
   */
  public String isOneToOneMappingSetting() {
    // Returns null unless the head sets this exact setting to boolean true. The value is read from
    // an Eq right side, from a function definition's value, or from the argument just after the
    // keys of a two-argument atom. The answer is the string given as the second argument of a
    // fullName atom in the body, and null when there is no such atom.
    ASTNode$State state = state();
    if (!"system:Predicate:isOneToOneMapping".equals(singleHeadAtomName()))
      return null;

    Formula head = getHead();
    Expr expr = null;
    if (head instanceof Eq) {
      expr = ((Eq)head).getRhsNoTransform();
    } else if (head instanceof FunctionDef) {
      expr = ((FunctionDef)head).getValueNoTransform();
    } else if (head instanceof AbstractAtom) {
      AbstractAtom atom = (AbstractAtom)head;
      if (atom.arity() == 2)
        expr = (Expr)atom.getArgListNoTransform().getChildNoTransform(atom.getKeys());
    }
    if (expr !=null && expr instanceof BooleanConstant) {
      boolean value = Boolean.valueOf(((BooleanConstant)expr).getString());
      if (!value) return null;
      // we assume a relationship between the key and the value:
      // <relationship-key> == value <- <relationship-key>$$Predicate:fullName(_, value).
      for(AbstractAtom atom : getBody().abstractAtoms()) {
        if ("system:Predicate:fullName".equals(ASTNode.baseName(atom.predicateName())) &&
            atom.getNumArg() == 2 &&
            atom.getArg(1) instanceof StringConstant) {
          return ((StringConstant)atom.getArg(1)).getString();
        }
      }
    }
    return null;
  }
  protected boolean getIDBPredicates_computed = false;
  protected Collection<Predicate> getIDBPredicates_value;

  /** get the predicates that occur in the head of a non-delta rule
   * @attribute syn
   * @aspect ReactiveConstraints
   */
  public Collection<Predicate> getIDBPredicates() {
    if (getIDBPredicates_computed) {
      return getIDBPredicates_value;
    }
    ASTNode$State state = state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    getIDBPredicates_value = getIDBPredicates_compute();
    if (isFinal && num == state().boundariesCrossed) {
      getIDBPredicates_computed = true;
    }
    return getIDBPredicates_value;
  }

  /**
   * Delta rules contribute nothing. Otherwise the declarations of all head predicate references
   * are collected in a linked set, which removes duplicates and keeps first-seen order.
   */
  private Collection<Predicate> getIDBPredicates_compute() {
    Collection<Predicate> result = StatsSet.<Predicate>wrap("Rule.getIDBPredicates", new LinkedHashSet<Predicate>());
    if (!this.isDeltaRule()) {
      java.util.Set<PredicateReference> predicates = this.getPredicateReferencesInHead();
      for (PredicateReference use : predicates) {
        result.add(use.decl());
      }
    }
    return result;
  }
  /**
   * @attribute inh
   * @aspect Ordering
   */
  public boolean isLangOrdering() {
    ASTNode$State state = state();
    return "lang:ordered".equals(predicatePropertyName());

  }
  protected boolean getPredicatePropertyDeclaration_computed = false;
  protected Option<PredicateProperty<?>> getPredicatePropertyDeclaration_value;

  /**
   * @attribute syn
   * @aspect Properties
   */
  public Option<PredicateProperty<?>> getPredicatePropertyDeclaration() {
    if (getPredicatePropertyDeclaration_computed) {
      return getPredicatePropertyDeclaration_value;
    }
    ASTNode$State state = state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    getPredicatePropertyDeclaration_value = getPredicatePropertyDeclaration_compute();
    if (isFinal && num == state().boundariesCrossed) {
      getPredicatePropertyDeclaration_computed = true;
    }
    return getPredicatePropertyDeclaration_value;
  }

  /**
   * The first property in getAll order that recognises the rule wins. It is kept only if the body
   * is true or the property is a default-value property, which may have a body. A non-default
   * property rule with a real body therefore counts as an ordinary rule and is serialized by
   * protoRule.
   */
  private Option<PredicateProperty<?>> getPredicatePropertyDeclaration_compute() {  // check if rule is of right form
       Option<PredicateProperty<?>> optProperty = Option.<PredicateProperty<?>>none();
    for (PredicateProperty<?> prop : PredicateProperties.getAll()) {
      if (prop.isDeclaration(this)) {
        optProperty = Option.<PredicateProperty<?>>some(prop);
        break;
      }
    }
    if(getBody().isTrue() ||
        (optProperty.isSome() && optProperty.unwrap() instanceof DefaultValuePredicateProperty)){
      return optProperty;
    }else{
      return Option.<PredicateProperty<?>>none();
    }
  }
  protected boolean isPredicatePropertyDeclaration_computed = false;
  protected boolean isPredicatePropertyDeclaration_value;

  /**
   * @attribute syn
   * @aspect Properties
   */
  public boolean isPredicatePropertyDeclaration() {
    if (isPredicatePropertyDeclaration_computed) {
      return isPredicatePropertyDeclaration_value;
    }
    ASTNode$State state = state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    isPredicatePropertyDeclaration_value = isPredicatePropertyDeclaration_compute();
    if (isFinal && num == state().boundariesCrossed) {
      isPredicatePropertyDeclaration_computed = true;
    }
    return isPredicatePropertyDeclaration_value;
  }

  /**
   * Also drives protoRule, which returns null for such rules, and isCompilerPragma.
   */
  private boolean isPredicatePropertyDeclaration_compute() {  return getPredicatePropertyDeclaration().isSome();}
  protected boolean predicatePropertyName_computed = false;
  protected String predicatePropertyName_value;

  /**
   * @attribute syn
   * @aspect Properties
   */
  public String predicatePropertyName() {
    if (predicatePropertyName_computed) {
      return predicatePropertyName_value;
    }
    ASTNode$State state = state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    predicatePropertyName_value = predicatePropertyName_compute();
    if (isFinal && num == state().boundariesCrossed) {
      predicatePropertyName_computed = true;
    }
    return predicatePropertyName_value;
  }

  private String predicatePropertyName_compute() {
      return singleHeadAtomName();
  }
  protected boolean headTypeConstraint_computed = false;
  protected Option<TypeConstraint> headTypeConstraint_value;

  /**
   * @attribute syn
   * @aspect Properties
   */
  public Option<TypeConstraint> headTypeConstraint() {
    if (headTypeConstraint_computed) {
      return headTypeConstraint_value;
    }
    ASTNode$State state = state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    headTypeConstraint_value = headTypeConstraint_compute();
    if (isFinal && num == state().boundariesCrossed) {
      headTypeConstraint_computed = true;
    }
    return headTypeConstraint_value;
  }

  /**
   * Looks through one outer Exists. Only equality, atom and function-definition heads produce a
   * constraint; any other shape gives none without a report.
   */
  private Option<TypeConstraint> headTypeConstraint_compute() {
       Formula head = getHead();
    if (head instanceof Exists)
      head = ((Exists)head).getFormula();
    if (!(head instanceof Eq) && !(head instanceof AbstractAtom) && !(head instanceof FunctionDef))
      return Option.<TypeConstraint>none();
    else
      return Option.some((TypeConstraint)head);
  }
  protected boolean predicatePropertyPredicateExpr_computed = false;
  protected Option<Expr> predicatePropertyPredicateExpr_value;

  /**
   * @attribute syn
   * @aspect Properties
   */
  public Option<Expr> predicatePropertyPredicateExpr() {
    if (predicatePropertyPredicateExpr_computed) {
      return predicatePropertyPredicateExpr_value;
    }
    ASTNode$State state = state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    predicatePropertyPredicateExpr_value = predicatePropertyPredicateExpr_compute();
    if (isFinal && num == state().boundariesCrossed) {
      predicatePropertyPredicateExpr_computed = true;
    }
    return predicatePropertyPredicateExpr_value;
  }

  /**
   * The property's target is the first argument of the head's application or atom. A head of any
   * other shape, or an equality whose left side is not an application, is reported as
   * PROPERTY_SYNTAX, and none is returned.
   */
  private Option<Expr> predicatePropertyPredicateExpr_compute() {

      Formula head = getHead();

      if (head instanceof Exists)
          head = ((Exists)head).getFormula();

      Expr arg = null;

      if(head instanceof Eq) {
        Expr expr = ((Eq)head).getLhsNoTransform();
        if (expr instanceof Application) {
          Application app = (Application)expr;
          arg = app.getArg(0);
        } else {
          expr.problem(ErrorMessages.PROPERTY_SYNTAX);
        }
      } else if(head instanceof FunctionDef) {
        Application app = ((FunctionDef)head).getApplicationNoTransform();
          arg = app.getArg(0);
      } else if (head instanceof AbstractAtom) {
        arg = ((AbstractAtom)head).getArg(0);
      } else {
        head.problem(ErrorMessages.PROPERTY_SYNTAX);
      }

      if (arg != null) {
        return Option.some(arg);
      } else {
        head.problem(ErrorMessages.PROPERTY_SYNTAX);
        return Option.none();
      }
  }
  protected boolean predicatePropertyPredicateName_computed = false;
  protected Option<String> predicatePropertyPredicateName_value;

  /**
   * @attribute syn
   * @aspect Properties
   */
  public Option<String> predicatePropertyPredicateName() {
    if (predicatePropertyPredicateName_computed) {
      return predicatePropertyPredicateName_value;
    }
    ASTNode$State state = state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    predicatePropertyPredicateName_value = predicatePropertyPredicateName_compute();
    if (isFinal && num == state().boundariesCrossed) {
      predicatePropertyPredicateName_computed = true;
    }
    return predicatePropertyPredicateName_value;
  }

  /**
   * Only a predicate literal yields a name. A plain variable is looked up and then reported with a
   * hint to quote it, and any other expression gets a generic hint. Both cases return none.
   */
  private Option<String> predicatePropertyPredicateName_compute() {  Option<Expr> optExpr = predicatePropertyPredicateExpr();
      if (optExpr.isNone()) {
        getHead().problem(ErrorMessages.PROPERTY_SYNTAX);
        return Option.none();
      }

      Expr arg = optExpr.unwrap();

      if (arg instanceof PredicateName) {
        return Option.<String>some(((PredicateName)arg).predicateName());
      } else if (arg instanceof VarName) {
        String name = ((VarName)arg).getName();
        lookupPredicate(name, this.level());
        arg.problem(ErrorMessages.PREDLIT_EXPECTED, "Try ''`" + name + "'' instead.");
      } else {
        arg.problem(ErrorMessages.PREDLIT_EXPECTED, "For a predicate named ''p'', use the predicate literal ''`p''.");
      }
          return Option.none();
  }
  protected boolean predicatePropertyConstantValue_computed = false;
  protected Option<Constant> predicatePropertyConstantValue_value;

  /**
   * @attribute syn
   * @aspect Properties
   */
  public Option<Constant> predicatePropertyConstantValue() {
    if (predicatePropertyConstantValue_computed) {
      return predicatePropertyConstantValue_value;
    }
    ASTNode$State state = state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    predicatePropertyConstantValue_value = predicatePropertyConstantValue_compute();
    if (isFinal && num == state().boundariesCrossed) {
      predicatePropertyConstantValue_computed = true;
    }
    return predicatePropertyConstantValue_value;
  }

  /**
   * Reads the right side of an equality or a function definition's value. Outside a quoted rule
   * only a constant is accepted. Inside one a variable is also accepted silently, returning none,
   * and anything else is reported. Atom heads have no value slot and are reported as
   * PROPERTY_SYNTAX.
   */
  private Option<Constant> predicatePropertyConstantValue_compute() {

        Formula head = getHead();
        Expr expr = null;
        if (head instanceof Eq) {
          expr = ((Eq)head).getRhsNoTransform();
        } else if (head instanceof FunctionDef) {
          expr = ((FunctionDef)head).getValueNoTransform();
        }

        if (expr != null) {
          if (expr instanceof Constant)
            return Option.some((Constant)expr);
          else if (!isQuoted())
            expr.problem(ErrorMessages.CONST_EXPECTED);
          else if (!(expr instanceof VarName))
            expr.problem(ErrorMessages.CONST_OR_VAR_EXPECTED);
        } else {
          head.problem(ErrorMessages.PROPERTY_SYNTAX);
        }

        return Option.none();
  }
  protected boolean predicatePropertyBooleanValue_computed = false;
  protected Option<Boolean> predicatePropertyBooleanValue_value;

  /**
   * @attribute syn
   * @aspect Properties
   */
  public Option<Boolean> predicatePropertyBooleanValue() {
    if (predicatePropertyBooleanValue_computed) {
      return predicatePropertyBooleanValue_value;
    }
    ASTNode$State state = state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    predicatePropertyBooleanValue_value = predicatePropertyBooleanValue_compute();
    if (isFinal && num == state().boundariesCrossed) {
      predicatePropertyBooleanValue_computed = true;
    }
    return predicatePropertyBooleanValue_value;
  }

  /**
   * Equality and function-definition heads must supply a boolean literal. A lifted boolean
   * variable gives none without a report.
   */
  private Option<Boolean> predicatePropertyBooleanValue_compute() {

        Formula head = getHead();
        Expr expr = null;
        if (head instanceof Eq) {
          expr = ((Eq)head).getRhsNoTransform();
        } else if (head instanceof FunctionDef) {
          expr = ((FunctionDef)head).getValueNoTransform();
        }

        if (expr != null) { // ends in +x("prop", <bool>
          if (expr instanceof BooleanConstant) {
            boolean value = Boolean.valueOf(((BooleanConstant)expr).getString());
            if (value)
              return Option.some(Boolean.TRUE);
            else
              return Option.some(Boolean.FALSE);
          } else if (expr instanceof VarName && ((VarName)expr).isLiftedBoolean()) {
              return Option.none();
          }
          else
            expr.problem(ErrorMessages.BOOLLIT_EXPECTED);
        } else if (head instanceof AbstractAtom) { // ends in +x("prop")
          AbstractAtom atom = (AbstractAtom) head;
          if (atom.arity() == 1) {
             return Option.some(Boolean.TRUE);
          } else if (atom.getKeys() == atom.getArgListNoTransform().getNumChildNoTransform() - 1) {
            Expr boolexpr = (Expr)atom.getArgListNoTransform().getChildNoTransform(atom.getKeys());
            if (boolexpr instanceof BooleanConstant)
              return Option.some(Boolean.valueOf(((BooleanConstant)boolexpr).getString()));
            else if (boolexpr instanceof VarName && ((VarName)boolexpr).isLiftedBoolean())
              return Option.none();
            else
              boolexpr.problem(ErrorMessages.BOOLLIT_EXPECTED);
          } else {
            atom.problem(ErrorMessages.PROPERTY_WRONG_ARITY, predicatePropertyName(), atom.arity() + 1, atom.arity());
          }
        } else {
          head.problem(ErrorMessages.PROPERTY_SYNTAX);
        }

        return Option.none();
  }
  protected boolean predicatePropertyStringValue_computed = false;
  protected Option<String> predicatePropertyStringValue_value;

  /**
   * @attribute syn
   * @aspect Properties
   */
  public Option<String> predicatePropertyStringValue() {
    if (predicatePropertyStringValue_computed) {
      return predicatePropertyStringValue_value;
    }
    ASTNode$State state = state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    predicatePropertyStringValue_value = predicatePropertyStringValue_compute();
    if (isFinal && num == state().boundariesCrossed) {
      predicatePropertyStringValue_computed = true;
    }
    return predicatePropertyStringValue_value;
  }

  /**
   * Atom heads use their last argument, but only when it lies beyond the keys; an atom made only
   * of keys has no value and is reported as PROPERTY_SYNTAX.
   */
  private Option<String> predicatePropertyStringValue_compute() {

        Formula head = getHead();
        Expr expr = null;
        if (head instanceof Eq) {
          expr = ((Eq)head).getRhsNoTransform();
        } else if (head instanceof FunctionDef) {
          expr = ((FunctionDef)head).getValueNoTransform();
        } else if (head instanceof AbstractAtom) {
          AbstractAtom headAtom = (AbstractAtom) head;
          if (headAtom.getKeys() < headAtom.getNumArg())
            expr = headAtom.getArg(headAtom.getNumArg() - 1);
        }

        if (expr != null) {
          if (expr instanceof StringConstant) {
            return Option.some(((StringConstant)expr).getString());
          } else if (expr instanceof VarName && ((VarName)expr).isLiftedString()) {
                return Option.none();
          } else
            expr.problem(ErrorMessages.STRINGLIT_EXPECTED);
        } else
          head.problem(ErrorMessages.PROPERTY_SYNTAX);

        return Option.none();
  }
  protected boolean predicatePropertyIntegerValue_computed = false;
  protected Option<BigInteger> predicatePropertyIntegerValue_value;

  /**
   * @attribute syn
   * @aspect Properties
   */
  public Option<BigInteger> predicatePropertyIntegerValue() {
    if (predicatePropertyIntegerValue_computed) {
      return predicatePropertyIntegerValue_value;
    }
    ASTNode$State state = state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    predicatePropertyIntegerValue_value = predicatePropertyIntegerValue_compute();
    if (isFinal && num == state().boundariesCrossed) {
      predicatePropertyIntegerValue_computed = true;
    }
    return predicatePropertyIntegerValue_value;
  }

  private Option<BigInteger> predicatePropertyIntegerValue_compute() {

        Formula head = getHead();
        Expr expr = null;
        if (head instanceof Eq) {
          expr = ((Eq)head).getRhsNoTransform();
        } else if (head instanceof FunctionDef) {
          expr = ((FunctionDef)head).getValueNoTransform();
        }

        if (expr != null) {
          if (expr instanceof IntegerConstant) {
              // The literal text is parsed into a BigInteger, so the value has no fixed range
              // here.
              return Option.some(new BigInteger(((IntegerConstant)expr).getString()));
          } else if (expr instanceof VarName && ((VarName)expr).isLiftedInteger()) {
                return Option.none();
          } else
            expr.problem(ErrorMessages.INTEGERLIT_EXPECTED);
        } else {
          head.problem(ErrorMessages.PROPERTY_SYNTAX);
        }

        return Option.none();
  }
  /**
   * @aspect PPAst
   */
  public StringBuilder pp(StringBuilder sb, boolean verbose) {
    // Verbose output first lists the rule's variables in a comment. A level-0 rule with an empty
    // body prints only its head. Otherwise the arrow gets one extra dash per level, so a level-1
    // rule with an empty body prints the head, a newline and "  <-- " with nothing after it.
    ASTNode$State state = state();
    if (verbose && this.getVarDecls().size() > 0) {
      sb.append("/*forall "); ASTNode.<VarDecl>ppCollection(this.getVarDecls(), ",", sb, verbose); sb.append("*/ ");
    }
    this.getHead().pp(sb, verbose);
    if (((this.getBody() instanceof Conjunction) &&
        ((Conjunction)this.getBody()).getNumFormula() == 0) &&
        this.getLevel() == 0)
      return sb;
    sb.append("\n");
    sb.append("  <-");
    for (int i = this.getLevel(); i > 0; --i) {
      sb.append("-");
    }
    sb.append(" ");
    if (!((this.getBody() instanceof Conjunction) &&
        ((Conjunction)this.getBody()).getNumFormula() == 0)) {
      this.getBody().pp(sb, verbose);
    }
    return sb;
  }
  protected boolean isEventRule_computed = false;
  protected boolean isEventRule_value;

  /**
   * @attribute syn
   * @aspect BlocksTransactions
   */
  public boolean isEventRule() {
    if (isEventRule_computed) {
      return isEventRule_value;
    }
    ASTNode$State state = state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    isEventRule_value = isEventRule_compute();
    if (isFinal && num == state().boundariesCrossed) {
      isEventRule_computed = true;
    }
    return isEventRule_value;
  }

  /**
   * Rules above level 0 are never event rules, and in the INITIAL stage every level-0 rule is.
   * Otherwise every head reference must be a pulse and, like every body reference, carry no
   * explicit delta. A transaction lifetime is then enough; without it the body needs at least one
   * pulse. A pulse head over a body of non-pulse predicates, under any other lifetime, is not an
   * event rule.
   */
  private boolean isEventRule_compute() {
    if (level() > 0) return false;
    if (this.getProgram().getRunStage() == Stage.INITIAL) {
       return true;
    }

    for (PredicateReference use : getPredicateReferencesInHead()) {
      if (use.isDelta() && !use.isImplicitDelta()) // implicit deltas don't disqualify an event rule
        return false;
      if (!(use.hasDecl() && use.decl().isPulse())) {
        return false;
      }
    }
    for (PredicateReference use : getPredicateReferencesInBody()) {
      if (use.isDelta() && !use.isImplicitDelta())
        return false;
    }

    // now for transactional event rules:
    if (this.getProgram().getLangBlockPredicateLifetime() == Lifetime.TRANSACTION)
      return true;

    // what is left must use pulses in the body:
    for (PredicateReference use : getPredicateReferencesInBody()) {
      if (use.hasDecl() && use.decl().isPulse())
        return true;
    }
    return false;
  }
  /**
   * @attribute inh
   * @aspect FixedPoint
   */
  public boolean isDeltaRule() {
    // Not memoized. Any delta reference in the head counts here, including implicit ones, which
    // isEventRule ignores.
    ASTNode$State state = state();
    for(PredicateReference use : this.getPredicateReferencesInHead()) {
      if (use.isDelta())
        return true;
    }
    return false;
  }
  protected boolean typesInBody_computed = false;
  protected StaticConstraint<VarDecl> typesInBody_value;

  /**
   * @attribute syn
   * @aspect TypeBody
   */
  public StaticConstraint<VarDecl> typesInBody() {
    if (typesInBody_computed) {
      return typesInBody_value;
    }
    ASTNode$State state = state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    typesInBody_value = typesInBody_compute();
    if (isFinal && num == state().boundariesCrossed) {
      typesInBody_computed = true;
    }
    return typesInBody_value;
  }

  /**
   * The body evaluates its variable types with the constraint builder that the varDeclTypes
   * equation below gives to rule bodies.
   */
  private StaticConstraint<VarDecl> typesInBody_compute() {  return getBody().varDeclTypes();}
  protected boolean isViewRule_computed = false;
  protected boolean isViewRule_value;

  /**
   * @attribute syn
   * @aspect ViewAST
   */
  public boolean isViewRule() {
    if (isViewRule_computed) {
      return isViewRule_value;
    }
    ASTNode$State state = state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    isViewRule_value = isViewRule_compute();
    if (isFinal && num == state().boundariesCrossed) {
      isViewRule_computed = true;
    }
    return isViewRule_value;
  }

  /**
   * True as soon as one head reference resolves to a declaration that is a view.
   */
  private boolean isViewRule_compute() {  java.util.Set<PredicateReference> predicates = getPredicateReferencesInHead();
      boolean hasView = false;
      boolean hasMaterializedView = false;
      for (PredicateReference use : predicates) {
      if (use.hasDecl() && use.decl().isView()) {
        return true;
      }
      }
    return false;
  }
  protected boolean getViewPredicate_computed = false;
  protected Predicate getViewPredicate_value;

  /**
   * @attribute syn
   * @aspect ViewAST
   */
  public Predicate getViewPredicate() {
    if (getViewPredicate_computed) {
      return getViewPredicate_value;
    }
    ASTNode$State state = state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    getViewPredicate_value = getViewPredicate_compute();
    if (isFinal && num == state().boundariesCrossed) {
      getViewPredicate_computed = true;
    }
    return getViewPredicate_value;
  }

  /**
   * Returns the first view predicate found through the head references, or null when none resolves
   * to a view.
   */
  private Predicate getViewPredicate_compute() {  java.util.Set<PredicateReference> predicates = getPredicateReferencesInHead();
      for (PredicateReference use : predicates) {
      Option<Predicate> p = use.lookupDecl();
        if (p.isSome() && p.unwrap().isView()) {
          return p.unwrap();
        }
      }
    return null;
  }
  /**
   * @attribute inh
   * @aspect ActiveblJobPlan
   */
  public boolean hasUpdate() {
    // Not memoized; it is recomputed from head and body on every call.
    ASTNode$State state = state();
    boolean b = this.getHead().hasUpdate() || this.getBody().hasUpdate();
    return b;
  }
  /**
   * @attribute inh
   * @aspect Upsert
   */
  public boolean hasUpsertInBody() {
    ASTNode$State state = state();
    return this.getBody().hasUpsert();

  }
  /**
   * @attribute inh
   * @aspect Upsert
   */
  public boolean hasUpsertInHead() {
    ASTNode$State state = state();
    return this.getHead().hasUpsert();

  }
  /**
   * @attribute inh
   * @aspect Types
   */
  public boolean hasSubtypeInsertionWOSupertypeInsertion() {
    // True when any rule variable, or any variable bound by an Exists head, still needs entity
    // creations; these are the creations insertEntitySupertypes adds.
    ASTNode$State state = state();

    for (VarDecl vd : this.getVarDecls()) {
      if (!vd.neededEntityCreations().isEmpty())
        return true;
    }
    if (this.getHead() instanceof Exists) {
      Exists head = (Exists) this.getHead();
      for (VarDecl vd : head.getVarDecls()) {
        if (!vd.neededEntityCreations().isEmpty())
          return true;
      }
    }
    return false;
  }
  protected boolean isSeverityDeclaration_computed = false;
  protected ErrorMessages isSeverityDeclaration_value;

  /**
   * @attribute syn
   * @aspect Problems
   */
  public ErrorMessages isSeverityDeclaration() {
    if (isSeverityDeclaration_computed) {
      return isSeverityDeclaration_value;
    }
    ASTNode$State state = state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    isSeverityDeclaration_value = isSeverityDeclaration_compute();
    if (isFinal && num == state().boundariesCrossed) {
      isSeverityDeclaration_computed = true;
    }
    return isSeverityDeclaration_value;
  }

  /**
   * Splits the head name at its last colon. The prefix must be one of four severity families, and
   * the suffix must be the exact name of an error-code constant. For example, a name under
   * "lang:compiler:warning:" ending in an unknown code is reported as ERROR_CODE_UNKNOWN and gives
   * null. A name ending in a colon gives null without a report.
   */
  private ErrorMessages isSeverityDeclaration_compute() {  String predName = singleHeadAtomName();
        if (predName == null)
            return null;
        int index = predName.lastIndexOf(':');
        if (index == -1 || index == predName.length() - 1)
            return null;
        String prefix = predName.substring(0, index + 1);
        if (!"lang:compiler:disableError:".equals(prefix) &&
            !"lang:compiler:disableWarning:".equals(prefix) &&
            !"lang:compiler:error:".equals(prefix) &&
            !"lang:compiler:warning:".equals(prefix))
            return null;
        String errorCode = predName.substring(index + 1);
        try {
            ErrorMessages code = Enum.valueOf(ErrorMessages.class, errorCode);
            return code;
        } catch (IllegalArgumentException exc) {
            problem(ErrorMessages.ERROR_CODE_UNKNOWN, errorCode);
            return null;
        }
  }
  /**
   * Memo for the parameterized severity attribute, keyed by error code. It is created lazily and
   * set to null by flushCache and clone.
   */
  protected Map severity_ErrorMessages_values;

  /**
   * @attribute syn
   * @aspect Problems
   */
  public Problem.Severity severity(ErrorMessages errorCode) {
    Object _parameters = errorCode;
    if (severity_ErrorMessages_values == null) severity_ErrorMessages_values = new LinkedHashMap(4);
    if(severity_ErrorMessages_values.containsKey(_parameters)) {
      return (Problem.Severity)severity_ErrorMessages_values.get(_parameters);
    }
    ASTNode$State state = state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    Problem.Severity severity_ErrorMessages_value = severity_compute(errorCode);
    if (isFinal && num == state().boundariesCrossed) {
      severity_ErrorMessages_values.put(_parameters, severity_ErrorMessages_value);
    }
    return severity_ErrorMessages_value;
  }

  private Problem.Severity severity_compute(ErrorMessages errorCode) {  if (singleHeadAtomName().equals("lang:compiler:disableError:" + errorCode.toString())
         && getHead() instanceof Eq) {
        Expr value = ((Eq)getHead()).getRhsNoTransform();
        if (value instanceof BooleanConstant) {
            boolean disabled = Boolean.valueOf(((BooleanConstant)value).getString());
            if (disabled)
                return Problem.Severity.NOERROR;
            else
                return Problem.Severity.ERROR;
        }
    }
    if (singleHeadAtomName().equals("lang:compiler:disableWarning:" + errorCode.toString())
         && getHead() instanceof Eq) {
        Expr value = ((Eq)getHead()).getRhsNoTransform();
        if (value instanceof BooleanConstant) {
            boolean disabled = Boolean.valueOf(((BooleanConstant)value).getString());
            if (disabled)
                return Problem.Severity.NONE;
            else
                return Problem.Severity.WARNING;
        }
    }
    if (singleHeadAtomName().equals("lang:compiler:error:" + errorCode.toString())
         && getHead() instanceof Eq) {
        Expr value = ((Eq)getHead()).getRhsNoTransform();
        if (value instanceof BooleanConstant) {
            boolean enabled = Boolean.valueOf(((BooleanConstant)value).getString());
            if (enabled)
                return Problem.Severity.ERROR;
            else
                return Problem.Severity.NOERROR;
        }
    }
    if (singleHeadAtomName().equals("lang:compiler:warning:" + errorCode.toString())
         && getHead() instanceof Eq) {
        Expr value = ((Eq)getHead()).getRhsNoTransform();
        if (value instanceof BooleanConstant) {
            boolean enabled = Boolean.valueOf(((BooleanConstant)value).getString());
            if (enabled)
                return Problem.Severity.WARNING;
            else
                return Problem.Severity.NONE;
        }
    }
    return null;
  }
  protected boolean skolemArgVarDecls_computed = false;
  protected java.util.List<VarDecl> skolemArgVarDecls_value;

  /**
   * @attribute syn
   * @aspect HeadExistential
   */
  public java.util.List<VarDecl> skolemArgVarDecls() {
    if (skolemArgVarDecls_computed) {
      return skolemArgVarDecls_value;
    }
    ASTNode$State state = state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    skolemArgVarDecls_value = skolemArgVarDecls_compute();
    if (isFinal && num == state().boundariesCrossed) {
      skolemArgVarDecls_computed = true;
    }
    return skolemArgVarDecls_value;
  }

  /**
   * Keeps the iteration order of the rule's declarations, which fixes the column order of the
   * skolem predicates. Head existentials have no body use, and scalar variables are excluded, so
   * neither becomes a key.
   */
  private java.util.List<VarDecl> skolemArgVarDecls_compute() {  // collect the non-scalar variables used in both head and body
    ArrayList<VarDecl> vars = new ArrayList<VarDecl>(); // guarantee deterministic order
    for (VarDecl vd : this.getVarDecls()) {
      // we want to filter out headExistential vars, because they don't take part in the construction.
      if (vd.hasHeadUse() && vd.hasBodyUse() && !vd.isScalar()) {
        vars.add(vd);
      }
    }
    return vars;
  }
  protected boolean needsExistentialEqs_computed = false;
  protected boolean needsExistentialEqs_value;

  /**
   * @attribute syn
   * @aspect Rewrite
   */
  public boolean needsExistentialEqs() {
    if (needsExistentialEqs_computed) {
      return needsExistentialEqs_value;
    }
    ASTNode$State state = state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    needsExistentialEqs_value = needsExistentialEqs_compute();
    if (isFinal && num == state().boundariesCrossed) {
      needsExistentialEqs_computed = true;
    }
    return needsExistentialEqs_value;
  }

  /**
   * A variable used only once never needs an existential equality. With two or more uses, one use
   * needing it is enough; the override flag turns the whole check off.
   */
  private boolean needsExistentialEqs_compute() { // true if a variable used more than once has a use that needs an existential equality
    if (overrideRewriteWithEq) return false;
    for (VarDecl vd : getVarDecls()) {
      if (vd.usesAsVar().size() <= 1) continue;
      for (VarName vn : vd.usesAsVar()) {
        if (vn.needsExistentialEq())
          return true;
      }
    }
    return false;
  }
/**
   * @aspect PPAst
   */
  public StringBuilder ppNoLevel(StringBuilder sb) {
    // Single-line printing without the variable comment, the newline or level dashes; an empty
    // conjunction body prints the head alone.
    ASTNode$State state = state();
    this.getHead().pp(sb, false);
    if (!((this.getBody() instanceof Conjunction) && ((Conjunction)this.getBody()).getNumFormula() == 0)) {
      sb.append(" <- ");
      this.getBody().pp(sb, false);
    }
    return sb;
  }
  /**
   * @attribute inh
   * @aspect VarDecl
   */
  @SuppressWarnings({"unchecked", "cast"})
  public boolean Define_boolean_ruleHead(ASTNode caller, ASTNode child) {
    // The head subtree sees true and the body false; any other child defers to the parent.
    if(caller == getBodyNoTransform()) {
      return false;
    }
    if(caller == getHeadNoTransform()) {
      return true;
    }
    else {      return getParent().Define_boolean_ruleHead(this, caller);
    }
  }
  /**
   * @attribute inh
   * @aspect VarDecl
   */
  @SuppressWarnings({"unchecked", "cast"})
  public boolean Define_boolean_syntacticRuleHead(ASTNode caller, ASTNode child) {
    if(caller == getBodyNoTransform()) {
      return false;
    }
    if(caller == getHeadNoTransform()) {
      return true;
    }
    else {      return getParent().Define_boolean_syntacticRuleHead(this, caller);
    }
  }
  /**
   * @attribute inh
   * @aspect CollectAtomViolations
   */
  @SuppressWarnings({"unchecked", "cast"})
  public boolean Define_boolean_constraintPremise(ASTNode caller, ASTNode child) {
    // Rules never provide a constraint premise, a constraint conclusion, a constraint body or a
    // type-constraint head to any child.
    int childIndex = this.getIndexOfChild(caller);
    return false;
  }
  /**
   * @attribute inh
   * @aspect CollectAtomViolations
   */
  @SuppressWarnings({"unchecked", "cast"})
  public boolean Define_boolean_inConstraintConclusion(ASTNode caller, ASTNode child) {
    int childIndex = this.getIndexOfChild(caller);
    return false;
  }
  /**
   * @attribute inh
   * @aspect Constraint
   */
  @SuppressWarnings({"unchecked", "cast"})
  public boolean Define_boolean_inRule(ASTNode caller, ASTNode child) {
    // Every child, head or body, is inside a rule.
    int childIndex = this.getIndexOfChild(caller);
    return true;
  }
  /**
   * @attribute inh
   * @aspect Constraint
   */
  @SuppressWarnings({"unchecked", "cast"})
  public boolean Define_boolean_inFact(ASTNode caller, ASTNode child) {
    // A child is inside a fact exactly when the rule's body is true.
    int childIndex = this.getIndexOfChild(caller);
    return this.getBody().isTrue();
  }
  /**
   * @attribute inh
   * @aspect Namespaces
   */
  @SuppressWarnings({"unchecked", "cast"})
  public Option<Hierarchical> Define_Option_Hierarchical__enclosingHierarchical(ASTNode caller, ASTNode child) {
    // The rule stops the search for an enclosing hierarchical node, so none of its children sees
    // one.
    int childIndex = this.getIndexOfChild(caller);
    return Option.<Hierarchical>none();
  }
  /**
   * @attribute inh
   * @aspect LevelRefs
   */
  @SuppressWarnings({"unchecked", "cast"})
  public Clause Define_Clause_enclosingClause(ASTNode caller, ASTNode child) {
    // Both head and body report this rule as their clause; any other child defers to the
    // superclass.
    if(caller == getBodyNoTransform()) {
      return this;
    }
    if(caller == getHeadNoTransform()) {
      return this;
    }
    return super.Define_Clause_enclosingClause(caller, child);
  }
  /**
   * @attribute inh
   * @aspect LevelRefs
   */
  @SuppressWarnings({"unchecked", "cast"})
  public Rule Define_Rule_enclosingRule(ASTNode caller, ASTNode child) {
    int childIndex = this.getIndexOfChild(caller);
    return this;
  }
  /**
   * @attribute inh
   * @aspect ReferredPredicate
   */
  @SuppressWarnings({"unchecked", "cast"})
  public Rule Define_Rule_parentRule(ASTNode caller, ASTNode child) {
    if(caller == getBodyNoTransform()) {
      return this;
    }
    if(caller == getHeadNoTransform()) {
      return this;
    }
    return super.Define_Rule_parentRule(caller, child);
  }
  /**
   * @attribute inh
   * @aspect ScopePoint
   */
  @SuppressWarnings({"unchecked", "cast"})
  public boolean Define_boolean_isScopePoint(ASTNode caller, ASTNode child) {
    // Head and body each start their own scope.
    if(caller == getHeadNoTransform()) {
      return true;
    }
    if(caller == getBodyNoTransform()) {
      return true;
    }
    else {      return super.Define_boolean_isScopePoint(caller, child);
    }
  }
  /**
   * @attribute inh
   * @aspect Convert
   */
  @SuppressWarnings({"unchecked", "cast"})
  public boolean Define_boolean_rewriteWhereToConjunction(ASTNode caller, ASTNode child) {
    // Where-forms are rewritten to conjunctions in the body only; the head keeps them.
    if(caller == getBodyNoTransform()) {
      return true;
    }
    else if(caller == getHeadNoTransform()) {
      return false;
    }
    else {      return getParent().Define_boolean_rewriteWhereToConjunction(this, caller);
    }
  }
  /**
   * @attribute inh
   * @aspect DalbeLixAST
   */
  @SuppressWarnings({"unchecked", "cast"})
  public boolean Define_boolean_inConstraintBody(ASTNode caller, ASTNode child) {
    int childIndex = this.getIndexOfChild(caller);
    return false;
  }
  /**
   * @attribute inh
   * @aspect DalbeLixAST
   */
  @SuppressWarnings({"unchecked", "cast"})
  public boolean Define_boolean_typeConstraintHead(ASTNode caller, ASTNode child) {
    int childIndex = this.getIndexOfChild(caller);
    return false;
  }
  /**
   * @attribute inh
   * @aspect TypeBody
   */
  @SuppressWarnings({"unchecked", "cast"})
  public StaticConstraint<VarDecl> Define_StaticConstraint_VarDecl__varDeclTypes(ASTNode caller, ASTNode child) {
    // The body gets the rule-body constraint builder, which typesInBody reads through
    // getBody().varDeclTypes().
    if(caller == getBodyNoTransform()) {
      return constraintBuilderForVarDeclTypes().forRuleBody(this);
    }
    else {      return super.Define_StaticConstraint_VarDecl__varDeclTypes(caller, child);
    }
  }
  /** @apilevel internal */
  public ASTNode rewriteTo() {
    // head existential rewrite
    if((this.getParent().getParent() instanceof CompilationUnit) &&
       ((CompilationUnit)this.getParent().getParent()).getClauseListNoTransform() == this.getParent() &&
       inExactRewritePhase(11) &&
       !this.skolemsCreated() &&
       this.headExistentials().size()>0) {
      {
    
        // Reached only for a rule placed directly in a compilation unit's clause list, during
        // phase 11, with head existentials. The conditions are evaluated left to right, so the
        // skolemsCreated guard is used up before the existential count is checked. The counter
        // marks the span of the rewrite for other code that reads it.
        state().duringHeadExistentialRewrite += 1;
    
        List list = ((List)this.getParent());
        int i = list.getIndexOfChild(this);
        List newList = RewriteCompilationUnit_getClause.getClause(this);
        // The first clause replaces this node through the return value; any further clauses go
        // right after it. For example, with the rule at index 5 and three clauses, clauses two and
        // three land at indexes 6 and 7.
        for (int j = 1; j < newList.getNumChildNoTransform(); ++j) {
          list.insertChild(newList.getChildNoTransform(j), ++i);
        }
        state().duringHeadExistentialRewrite -= 1;
        return newList.getChildNoTransform(0);
      }
    }
    return super.rewriteTo();
  }
  /** @apilevel internal */
  private static  class RewriteCompilationUnit_getClause {
    public static  List getClause(Rule rule) {
  // The profiler brackets only the clause construction, not the list insertion done in rewriteTo.
  Object _token = CompilerOptions.getProfiler().enter("rewrite skolemClauses");
 List clauses = rule.skolemClauses();
  CompilerOptions.getProfiler().exit(_token);
 return clauses;
    }
    
  }
  /**
   * @apilevel internal
   */
  protected void collect_contributors_CollectionGroup_PHASE_COLLECTION() {
    // Rules with updates, upserts or event semantics request phase 13, and rules with head
    // existentials request phase 11, the phase that triggers the skolem rewrite. The program's
    // phase set is created on first use.
    if(hasUpdate() || hasUpsertInBody() || hasUpsertInHead() || isEventRule()) {
      Program ref = (Program) this.getProgram();
      if (ref != null) {
        if (ref.Program_needsPhase_value==null) ref.Program_needsPhase_value=new NeedsPhase();
        ref.Program_needsPhase_value.add(13);
      }
    }
    if(headExistentials().size()>0) {
      Program ref = (Program) this.getProgram();
      if (ref != null) {
        if (ref.Program_needsPhase_value==null) ref.Program_needsPhase_value=new NeedsPhase();
        ref.Program_needsPhase_value.add(11);
      }
    }
  super.collect_contributors_CollectionGroup_PHASE_COLLECTION();
  }
}
