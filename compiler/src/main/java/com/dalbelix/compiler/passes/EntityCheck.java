package com.dalbelix.compiler.passes;

import com.dalbelix.common.Function1;
import com.dalbelix.common.Tuple2;
import com.dalbelix.common.Tuples;
import com.dalbelix.compiler.ErrorMessages;
import com.dalbelix.compiler.InternalCompilerException;
import com.dalbelix.compiler.Stage;
import com.dalbelix.compiler.util.ASTs;
import com.dalbelix.datastructure.AdaptiveSet;
import com.dalbelix.datastructure.FiniteNameSet;
import com.dalbelix.datastructure.Lists;
import com.dalbelix.datastructure.NameSet;
import com.dalbelix.datastructure.NameSets;
import com.dalbelix.datastructure.Option;
import com.dalbelix.datastructure.Sets;

import datalog.ast.ASTNode;
import datalog.ast.AbstractAtom;
import datalog.ast.Application;
import datalog.ast.AtomicExpr;
import datalog.ast.Branch;
import datalog.ast.Cases;
import datalog.ast.Clause;
import datalog.ast.Comparison;
import datalog.ast.CompilationUnit;
import datalog.ast.Conjunction;
import datalog.ast.Constant;
import datalog.ast.DeltaApplication;
import datalog.ast.DeltaAtom;
import datalog.ast.Disjunction;
import datalog.ast.Eq;
import datalog.ast.Exists;
import datalog.ast.Expr;
import datalog.ast.ExternalAggregate;
import datalog.ast.Formula;
import datalog.ast.HierarchicalAtom;
import datalog.ast.Name;
import datalog.ast.Negation;
import datalog.ast.Program;
import datalog.ast.Rule;
import datalog.ast.SimpleDeltaAtom;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * A check that no unsafe (non-corporeal) variables or functions appear in
 * rule heads.
 */
public final class EntityCheck {
  
  //========================================================================
  // CONSTANTS
  //========================================================================
  
  private static final boolean DEBUG_ME = false;
  
  //========================================================================
  // NESTED EXCEPTIONS
  //========================================================================
  
  private static class InvariantFailureException extends Exception {
    /**
     * Raised by the analysis when it meets a formula or expression it cannot classify;
     * checkProgram decides whether it surfaces as an InternalCompilerException.
     */
    private InvariantFailureException(String s) {
      super(s);
    }
  }
  
  //========================================================================
  // PUBLIC METHODS
  //========================================================================
  
  public static void checkProgram(Program p) {
    assert p != null;
    
    // Every rule gets its own CorporealVars, but all share one immigration flag, computed once
    // from the program's run stage.
    try {
      Collection<Rule> rules = getRules(p);
      // Immigration mode (INITIAL stage) lets PREVIOUS-stage atoms count as current and makes
      // deletes both safe and generative.
      if(isAtStageInitial(p)) {
        for(Rule r : rules) {
          checkRule(new CorporealVars(p, true), r);
        }        
      }
      else {
        for(Rule r : rules) {
          checkRule(new CorporealVars(p, false), r);
        }
      }
    }
    catch( InvariantFailureException e ) {
      // The failure escapes as an InternalCompilerException only when no user error has been
      // recorded; otherwise it is swallowed, and the rules after the failing one are left
      // unchecked.
      if ( p.getErrors().isEmpty() ) {
        e.printStackTrace();
        throw new InternalCompilerException(e);
      }
    }
  }
  
  //========================================================================
  // PRIVATE FUNCTIONS
  //========================================================================
  
  private static boolean isAtStageInitial(Program p)
  throws InvariantFailureException {
    assert p != null;
    Stage s = p.getRunStage();
    return s.equals(Stage.INITIAL);
  }
  
  private static Collection<Rule> getRules(Program p) {
    assert p != null;
    
    Set<Rule> s = AdaptiveSet.create();
    for(final CompilationUnit cu : p.getCompilationUnits()) {
      for(final Clause c : cu.getClauses()) {
        if((c instanceof Rule) && ! c.isCompilerPragma() &&
            (!(c instanceof ExternalAggregate) || !c.isUnknownAggregate())) {
          s.add((Rule)c);
        }
      }
    }
    
    return Collections.unmodifiableSet(s);
  }
  
  // Unions the generative and the corporeal variable sets componentwise.
  private static Tuple2<Set<String>,Set<String>> liftUnion(
      Collection<Tuple2<Set<String>,Set<String>>> c) {
    assert c != null;
    
    Function1<List<Set<String>>,Set<String>> f = new Function1<List<Set<String>>,Set<String>>() {
      @Override
      public Set<String> apply(List<Set<String>> sets) {
        return Sets.unionAll(sets);
      }
    };
    // unzip splits the list of pairs into two lists of sets and f unions each list, so [({x},{a}),
    // ({y},{a,b})] becomes ({x,y},{a,b}); an empty collection passes empty lists to both unions.
    return Tuple2.apply(Lists.unzip(c), f, f);
  }
  
  /**
   * Unions the per-expression results, so only top-level entity-typed names are selected; for
   * arguments (x, 3, f[y]) with x entity-typed the result is {x}, since constants and applications
   * contribute nothing.
   */
  private static Set<Name> selectEntityVars(Iterable<Expr> es)
  throws InvariantFailureException {
    Set<Name> as = AdaptiveSet.create();
    for(Expr e : es) {
      as.addAll(selectEntityVars(e));
    }
    return Collections.unmodifiableSet(as);
  }
  
  private static Set<Name> selectEntityVarArguments(AbstractAtom a)
  throws InvariantFailureException {
    return selectEntityVars(a.getArgList());
  }
  
  private static Set<Name> selectEntityVarArguments(Application a)
  throws InvariantFailureException {
    return selectEntityVars(a.getArgList());
  }
  
  /**
   * Constants are dismissed before the type lookup; an undecidable type raises, non-entity
   * expressions yield nothing, an entity Name yields itself, an entity Application yields nothing,
   * and any other expression kind raises.
   */
  private static Set<Name> selectEntityVars(Expr a)
  throws InvariantFailureException {
    assert a != null;
    
    if(a instanceof Constant) {
      return Collections.<Name>emptySet();
    }
    
    Option<Boolean> isEntOpt = ASTs.hasEntityType(a);
    if(isEntOpt.isNone()) {
      throw new InvariantFailureException(
          "Cannot determine if " + a.pp() + " has entity type.");
    }
    if(!isEntOpt.unwrap()) {
      return Collections.<Name>emptySet();
    }
    
    if(a instanceof Name) {
      return Collections.singleton((Name)a);
    }
    else if(a instanceof Application) {
      return Collections.<Name>emptySet();
    }
    else {
      throw new InvariantFailureException(
          "Expr " + a.pp() + " has unexpected Java type " +
          a.getClass().getName());
    }
  }
  
  /**
   * Per-rule analyser holding the program and the immigration flag; its methods only read these
   * two fields and report problems on AST nodes.
   */
  private static final class CorporealVars {
    
    private final Program _program;
    private final boolean _immigration;
    
    CorporealVars(Program program, boolean immigration) {
      assert program != null;
      _program = program;
      _immigration = immigration;
    }
    
    /**
     * A missing explicit stage counts as current; because && binds tighter than ||, a PREVIOUS
     * stage counts only in immigration mode, while a stage equal to the run stage always counts.
     */
    private boolean isAtCurrentStage(Stage s) {
      return (s == null || s.equals(_program.getRunStage()) ||
          s.equals(Stage.PREVIOUS)
            && _immigration);
    }
    
    private boolean isAtCurrentStage(Application a)
    throws InvariantFailureException {
      assert a != null;
      return isAtCurrentStage(a.getExplicitStage());
    }
    
    private boolean isAtCurrentStage(AbstractAtom a)
    throws InvariantFailureException {
      assert a != null;
      return isAtCurrentStage(a.getExplicitStage());
    }
    
    private boolean isAtCurrentStage(DeltaAtomLike a)
    throws InvariantFailureException {
      assert a != null;
      return isAtCurrentStage(a.asAbstractAtom());
    }
    
    /**
     * Computes the names a body formula guarantees to be bound to existing entities; an
     * unsupported formula kind raises a RuntimeException rather than an InvariantFailureException.
     */
    NameSet corporealVarsOf(Formula f)
    throws InvariantFailureException {
      if(f instanceof AbstractAtom) {
        return corporealVarsOf((AbstractAtom)f);
      }
      else if(f instanceof Conjunction) {
        // In a conjunction a name is corporeal if any conjunct makes it so.
        return NameSets.union(corporealVarsOfEach(((Conjunction)f).getFormulas()));
      }
      else if(f instanceof Exists) {
        Exists ff = (Exists)f;
        NameSet localNames = corporealVarsOf(ff.getFormula());
        NameSet boundNames = FiniteNameSet.create(ASTs.boundNamesOf(ff));
        // Quantified names are local to the Exists, so they are removed before the set reaches the
        // enclosing formula.
        return NameSets.difference(localNames, boundNames);
      }      
      else if(f instanceof Disjunction) {
        // A name survives a disjunction only if every alternative makes it corporeal.
        return NameSets.intersect(corporealVarsOfEach(((Disjunction)f).getFormulas()));
      }
      else if(f instanceof Cases) {
        Cases cases = (Cases)f;
        List<NameSet> nameSets = new ArrayList<NameSet>();
        for(Branch b : cases.getBranchs()) {
          // Inside one branch the guard and consequence both hold, so their sets are unioned;
          // across branches they are intersected as in a disjunction.
          nameSets.add(NameSets.union(corporealVarsOf(b.getGuard()), corporealVarsOf(b.getConseq())));
        }
        return NameSets.intersect(nameSets);
      }
      else if(f instanceof Branch) {
        return NameSets.union(corporealVarsOf(((Branch)f).getGuard()), corporealVarsOf(((Branch)f).getConseq()));
      }
      else if(f instanceof Comparison) {
        return corporealVarsOf((Comparison)f);
      }
      else if(f instanceof Negation) {
        Formula inner = ((Negation)f).getFormula();
        // A double negation is read as the inner formula itself, so !!p(x) gives what p(x) gives.
        if(inner instanceof Negation) { //avoid double-negations
          return corporealVarsOf(((Negation) inner).getFormula());
        }
        else {
          // A single negation binds nothing, so it never makes a name corporeal.
          return FiniteNameSet.EMPTY;
        }
      }
      else {
        throw new RuntimeException(
            "not implemented for " + f.pp() + " with Java type " +
            f.getClass().getName());
      }
    }
    
    Collection<NameSet> corporealVarsOfEach(Iterable<Formula> c)
    throws InvariantFailureException {
      assert c != null;
      
      List<NameSet> nameSets = new ArrayList<NameSet>();
      for(Formula f : c) {
        nameSets.add(corporealVarsOf(f));
      }
      return Collections.unmodifiableList(nameSets);
    }
    
    FiniteNameSet corporealVarsOf(Expr e)
    throws InvariantFailureException {
      assert e != null;
      
      // Atomic expressions contribute nothing, applications are checked for safety, and any other
      // compound expression is searched through its children.
      if(e instanceof AtomicExpr) {
        return corporealVarsOf((AtomicExpr)e);
      }
      else if(e instanceof Application) {
        return corporealVarsOf((Application)e);
      }
      else {
        return corporealVarsOf(ASTs.getChildren(e));
      }
    }
    
    FiniteNameSet corporealVarsOf(Iterable<Expr> es)
    throws InvariantFailureException {
      assert es != null;
      
      // Starts from the empty set, so an empty argument list yields EMPTY.
      FiniteNameSet vars = FiniteNameSet.EMPTY;
      for(Expr e : es) {
        vars = vars.union(corporealVarsOf(e));
      }
      return vars;
    }
    
    NameSet corporealVarsOf(Comparison c)
    throws InvariantFailureException {
      assert c != null;
      
      Expr lhs = c.getLhs();
      Expr rhs = c.getRhs();
      
      NameSet recNames = NameSets.union(corporealVarsOf(lhs), corporealVarsOf(rhs));
      
      NameSet assnCorpVars;
      
      // Only an equality between exactly one application and one bare name can make that name
      // corporeal, for example y = f[x] or f[x] = y.
      boolean assignedVarMaybeCorporeal =
          (c instanceof Eq) && (
            ((lhs instanceof Application) && (rhs instanceof Name)) ||
            ((lhs instanceof Name) && (rhs instanceof Application))
          );
      
      if(assignedVarMaybeCorporeal) {
        Application app =
          (Application)(lhs instanceof Application ? lhs : rhs);
        
        // The application must be at the current stage; its delta status is not checked here.
        boolean isIdbOrSafeEdb = isAtCurrentStage(app.getExplicitStage());
        
        if(isIdbOrSafeEdb) {
          Name var =
            (Name)(lhs instanceof Name ? lhs : rhs);
          assnCorpVars =
            FiniteNameSet.create(ASTs.namesAsStrings(selectEntityVars(var)));
        }
        else {
          assnCorpVars = FiniteNameSet.EMPTY;
        }
      }
      else {
        assnCorpVars = FiniteNameSet.EMPTY;
      }
      
      // Names made corporeal inside either side, such as arguments of nested applications, are
      // kept whatever the equality shape.
      return NameSets.union(recNames, assnCorpVars);
    }
    
    /**
     * A bare name or constant makes nothing corporeal by itself; only its position as an argument
     * of a safe atom or application does.
     */
    FiniteNameSet corporealVarsOf(AtomicExpr a) {
      assert a != null;
      return FiniteNameSet.EMPTY;
    }
    
    FiniteNameSet corporealVarsOf(Application a)
    throws InvariantFailureException {
      assert a != null;
      
      boolean isFinal = isAtCurrentStage(a);
      boolean isSafeDelta = a.isDelta() &&
        (((DeltaApplication)a).isInsert() || ((DeltaApplication)a).isUpsert() || ((DeltaApplication)a).isDelete() && _immigration);
      boolean isSafe = isFinal && (!a.isDelta() || isSafeDelta);
      
      //isFinal corporeal vars are always safe
      FiniteNameSet corpSimpleVars = 
        isSafe ? FiniteNameSet.create(ASTs.namesAsStrings(
              selectEntityVarArguments(a))) : FiniteNameSet.EMPTY;
      
      return corpSimpleVars.union(corporealVarsOf(a.getArgList()));
    }
    
    NameSet corporealVarsOf(AbstractAtom a)
    throws InvariantFailureException {
      boolean isFinal = isAtCurrentStage(a);
      // Same rule as for applications: +person(p) at the current stage makes an entity-typed p
      // corporeal, whereas -person(p) does so only in immigration mode.
      boolean isSafeDelta = a.isDelta() && (a.isInsert() || a.isUpsert() || a.isDelete() && _immigration);
      boolean isSafe = isFinal && (!a.isDelta() || isSafeDelta);
      
      //isFinal corporeal vars are always safe
      FiniteNameSet corpSimpleVars = 
        isSafe ? FiniteNameSet.create(ASTs.namesAsStrings(
              selectEntityVarArguments(a))) : FiniteNameSet.EMPTY;
      
      return NameSets.union(corpSimpleVars, corporealVarsOf(a.getArgList()));
    }
    
    /**
     * Returns a pair (generative names, head-corporeal names) for a head formula: generative names
     * are entity arguments of current-stage deltas that need corporeal support, and head-corporeal
     * names are those an entity or refmode insert produces itself.
     */
    Tuple2<Set<String>,Set<String>> headGenCorVarsOf(Formula f)
    throws InvariantFailureException {
      assert f != null;
      
      if(f instanceof Exists) {
        Exists ff = (Exists)f;
        Set<String> bound = ASTs.boundNamesOf(ff);
        Tuple2<Set<String>, Set<String>> p = headGenCorVarsOf(ff.getFormula());
        Set<String> genVars = p.get1();
        Set<String> corpVars = p.get2();
        // A bound generative name must be made corporeal inside the head itself, since no body
        // name can cover it; for exists p: +person(p), +name[p]="x", p is generative via name but
        // corporeal via person, so nothing is reported.
        Set<String> problemVars = Sets.difference(Sets.intersect(genVars, bound), corpVars);
        if(!_immigration) {
          for(String s : problemVars) {
            problemHeadVar(f,s);
          }
        }
        // Bound names are removed from both sets so checkRule never looks for them in the body.
        return Tuples.create(Sets.difference(genVars, bound), Sets.difference(corpVars, bound));
      }
      else if(f instanceof Conjunction) {
        Iterable<Formula> fs = ((Conjunction)f).getFormulas();
        return liftUnion(headGenCorVarsOf(fs));
      }
      else if(f instanceof AbstractAtom) {
        // Non-delta atoms in a head neither generate nor make anything corporeal.
        Option<DeltaAtomLike> dalOpt = asDeltaAtomLike((AbstractAtom)f);
        if(dalOpt.isSome()) {
          DeltaAtomLike dal = dalOpt.unwrap();
          return Tuples.create(generativeVarsOf(dal), stronglyCorporealOf(dal));
        }
        else {
          return Tuples.create(Collections.<String> emptySet(), Collections.<String> emptySet());
        }
      }
      else if(f instanceof Eq) {
        Eq eq = (Eq)f;
        Expr lhs = eq.getLhs();
        Expr rhs = eq.getRhs();
        Set<String> genVars;
        
        // A delta application on either side decides the generative names, taken from its
        // arguments together with the other side.
        if(lhs instanceof DeltaApplication || rhs instanceof DeltaApplication) {
          boolean lhsPrimary = lhs instanceof DeltaApplication;
          DeltaApplication primary = (DeltaApplication)(lhsPrimary?lhs:rhs);
          Expr secondary = lhsPrimary?rhs:lhs;
          genVars = generativeVarsOfDeltaAppAndResult(primary, secondary);
        }
        else {
          genVars = Collections.<String>emptySet();
        }
        
	// The side that is not an application (the rhs when the lhs is one) is searched for names made
	// corporeal by nested applications; a bare name alone yields nothing.
	Expr e = lhs instanceof Application ? rhs : lhs;	  
	Set<String> corpVars = corporealVarsOf(e).asSet();
	return Tuples.create(genVars, corpVars);
      }
      else {
        throw new InvariantFailureException(
            "Didn't expect formula " +
            f.pp() + " with Java type " +
            f.getClass().getName());
      }
    }
    
    Tuple2<Set<String>,Set<String>> headGenCorVarsOf(Rule r)
    throws InvariantFailureException {
      assert r != null;
      
      return headGenCorVarsOf(r.getHead());
    }
    
    /**
     * Produces one pair per formula in iteration order, for liftUnion to merge.
     */
    Collection<Tuple2<Set<String>,Set<String>>> headGenCorVarsOf(Iterable<Formula> fs)
    throws InvariantFailureException {
      assert fs != null;
      List<Tuple2<Set<String>,Set<String>>> r = new ArrayList<Tuple2<Set<String>,Set<String>>>();
      for(Formula f : fs) {
        r.add(headGenCorVarsOf(f));
      }
      return r;
    }
    
    /**
     * Current-stage check and the delete rule mirror generativeVarsOf; an entity-typed predicate
     * returns nothing, otherwise entity-typed bare-name arguments plus the value side, if it is an
     * entity-typed name, are generative.
     */
    Set<String> generativeVarsOfDeltaAppAndResult(DeltaApplication a, Expr secondary)
    throws InvariantFailureException {
      assert a != null;
      assert secondary != null;
      
      if(!isAtCurrentStage(a)) {
	//we don't check this here (it should be caught elsewhere)  
        return Collections.<String>emptySet();
      }
      
      if(a.isDelete() && !_immigration) {
        return Collections.<String>emptySet();
      }
      
      Option<Boolean> isEntity = ASTs.isEntity(a);
      if(isEntity.isNone()) {
        throw
          new InvariantFailureException("Unclear if " +
                                        a.toString() +
                                        " is an entity-typed predicate");
      }
      if(isEntity.unwrap()) {
        //if the delta is pure entity, no need to check-- the value is non-corporeal
        return Collections.<String>emptySet();
      }
      else {
	return ASTs.namesAsStrings(
            Sets.union(
                selectEntityVarArguments(a), 
                selectEntityVars(secondary)));
      }
    }
    
    /**
     * Only a current-stage insert into an entity or refmode predicate makes a name corporeal, and
     * only its first argument when that is a bare Name; an atom with no arguments raises.
     */
    Set<String> stronglyCorporealOf(DeltaAtomLike a)
    throws InvariantFailureException {
      assert a != null;
      
      if(a.isInsert() && isAtCurrentStage(a)) {
        if (a.isEntity() || a.isRefMode()) {
            Option<Expr> corporealVarOpt = ASTs.tryGetFirst(a.asAbstractAtom().getArgList());
            Expr e = corporealVarOpt.unwrapOrThrow(new InvariantFailureException(
                  a.asAbstractAtom().pp() + " expected to have at least one argument"));
            if(e instanceof Name) {
              return Collections.singleton(((Name)e).getName());
            }
        }
      }
      return Collections.<String> emptySet();
    }
    
    /**
     * Entity and refmode atoms create the entity themselves, so only other current-stage delta
     * atoms (deletes only in immigration mode) yield their entity-typed bare-name arguments as
     * generative.
     */
    Set<String> generativeVarsOf(DeltaAtomLike a)
    throws InvariantFailureException {
      assert a != null;
      
      if(!isAtCurrentStage(a)) {
	//we don't check this here (it should be caught elsewhere)  
        return Collections.<String>emptySet();
      }
      
      if(a.isDelete() && !_immigration) {
        return Collections.<String>emptySet();
      }
      
      if(a.isEntity() || a.isRefMode()) {  //cannot create these from a single variable in one go
        return Collections.<String>emptySet();
      }
      else {
        return ASTs.namesAsStrings(selectEntityVarArguments(a.asAbstractAtom()));
      }
    }
    
    /**
     * An undecidable type raises InternalCompilerException directly, which checkProgram does not
     * catch; only an entity-valued application from another stage is reported, and nested
     * arguments are not searched.
     */
    void checkUnsafeExpr(Expr expr) {
      assert expr != null;
      
      Option<Boolean> isEntityOpt = ASTs.hasEntityType(expr);
      if(isEntityOpt.isNone())
	throw new InternalCompilerException(expr, "Cannot determine if "+expr.pp()+" has entity type.");
      
      if(expr instanceof Application) {
        if (!isAtCurrentStage(expr.getExplicitStage()) && isEntityOpt.unwrap()) {
          problemHeadFunction(expr);
        }
      }
    }
    
    /**
     * The cast requires one side to be an Application, with the lhs taken when both are; delete
     * equalities are skipped, otherwise every argument of the application and the other side are
     * checked.
     */
    void checkUnsafeEq( Eq e ) throws InvariantFailureException {
      assert e != null;
      
      assert e != null;
      Expr lhs = e.getLhs();
      Expr rhs = e.getRhs();
      boolean lhsIsPrimary = lhs instanceof Application;
      Application primary = (Application)(lhsIsPrimary?lhs:rhs);
      Expr secondary = lhsIsPrimary?rhs:lhs;
      if(primary instanceof DeltaApplication && ((DeltaApplication)primary).isDelete()) {
        return;
      }

      for(Expr arg : primary.getArgList()) {
        checkUnsafeExpr(arg);
      }
      
      checkUnsafeExpr(secondary);
    }
    
    /**
     * Hierarchical atoms raise and delete atoms are skipped; every argument of any other atom is
     * checked as a possible foreign entity function.
     */
    void checkUnsafeAtom( AbstractAtom a ) throws InvariantFailureException {
      assert a != null;
      
      if(a instanceof HierarchicalAtom) {
        throw new InvariantFailureException("Hierarchical syntax not expected.");
      }
      
      if(a.isDelete()) {
        return;
      }
      
      for(Expr arg : a.getArgList()) {
        checkUnsafeExpr(arg);
      }
    }
    
    /**
     * Immigration mode reports foreign functions, otherwise a stage error, so the message depends
     * only on the flag.
     */
    void problemHeadFunction(ASTNode node) {
      ErrorMessages msg;
      if(_immigration) {
        msg = ErrorMessages.FOREIGN_FUNCTION_HEAD;
      }
      else {
        msg = ErrorMessages.GHOST_FUNCTION_STAGE_HEAD;
      }
      node.problem(msg);
    }
    
    /**
     * Picks the variable message by mode and passes the offending name along with it.
     */
    void problemHeadVar(ASTNode node, String name) {
      ErrorMessages msg;
      if(_immigration) {
        msg = ErrorMessages.FOREIGN_HEAD_VAR;
      }
      else {
        msg = ErrorMessages.GHOST_NON_CORPOREAL_HEAD_VAR;
      }
      node.problem(msg, name);
    }
  }
  
  /**
   * Common view over DeltaAtom and SimpleDeltaAtom so the head analysis treats both kinds alike;
   * isEntity and isRefMode raise when type information cannot decide.
   */
  private static interface DeltaAtomLike {
    boolean isEntity()  throws InvariantFailureException;
    boolean isRefMode() throws InvariantFailureException;
    boolean isInsert();
    boolean isDelete();
    boolean isUpsert();
    AbstractAtom asAbstractAtom();
  }
  
  /**
   * Adapts DeltaAtom, turning an undecided entity or refmode lookup into an
   * InvariantFailureException.
   */
  private static class DeltaAtomWrapper implements DeltaAtomLike {
    private final DeltaAtom _da;
    private DeltaAtomWrapper(DeltaAtom d) {
      assert d != null;
      _da = d;
    }
    @Override
    public boolean isEntity() throws InvariantFailureException {
      Option<Boolean> bopt = ASTs.isEntity(_da);
      if(bopt.isNone()) {
        throw new InvariantFailureException("Couldn't determine if "+_da.pp()+" is an entity atom.");
      }
      return bopt.unwrap();
    }
    @Override
    public boolean isRefMode() throws InvariantFailureException {
      Option<Boolean> bopt = ASTs.isRefMode(_da);
      if(bopt.isNone()) {
        throw new InvariantFailureException("Couldn't determine if "+_da.pp()+" is a refmode atom.");
      }
      return bopt.unwrap();
    }
    @Override
    public boolean isInsert() {
      return _da.isInsert();
    }
    @Override
    public boolean isDelete() {
      return _da.isDelete();
    }
    @Override
    public boolean isUpsert() {
      return _da.isUpsert();
    }
    @Override
    public AbstractAtom asAbstractAtom() {
      return _da;
    }
  }
  
  /**
   * Same adapter for SimpleDeltaAtom, with identical failure handling.
   */
  private static class SimpleDeltaAtomWrapper implements DeltaAtomLike {
    private final SimpleDeltaAtom _da;
    private SimpleDeltaAtomWrapper(SimpleDeltaAtom d) {
      assert d != null;
      _da = d;
    }
    @Override
    public boolean isEntity() throws InvariantFailureException {
      Option<Boolean> bopt = ASTs.isEntity(_da);
      if(bopt.isNone()) {
        throw new InvariantFailureException("Couldn't determine if "+_da.pp()+" is an entity atom.");
      }
      return bopt.unwrap();
    }
    @Override
    public boolean isRefMode() throws InvariantFailureException {
      Option<Boolean> bopt = ASTs.isRefMode(_da);
      if(bopt.isNone()) {
        throw new InvariantFailureException("Couldn't determine if "+_da.pp()+" is a refmode atom.");
      }
      return bopt.unwrap();
    }
    @Override
    public boolean isInsert() {
      return _da.isInsert();
    }
    @Override
    public boolean isDelete() {
      return _da.isDelete();
    }
    @Override
    public boolean isUpsert() {
      return _da.isUpsert();
    }
    @Override
    public AbstractAtom asAbstractAtom() {
      return _da;
    }
  }
  
  /**
   * Gives none for any non-delta atom, which headGenCorVarsOf then treats as contributing nothing.
   */
  private static Option<DeltaAtomLike> asDeltaAtomLike(AbstractAtom a) {
    assert a != null;
    if(a instanceof DeltaAtom) {
      return Option.some((DeltaAtomLike)new DeltaAtomWrapper((DeltaAtom)a));
    }
    else if(a instanceof SimpleDeltaAtom) {
      return Option.some((DeltaAtomLike)new SimpleDeltaAtomWrapper((SimpleDeltaAtom)a));
    }
    else {
      return Option.<DeltaAtomLike> none();
    }
  }
  
  private static void checkRule(CorporealVars cv, Rule r) throws InvariantFailureException {
    assert r != null;
    
    // The stage scan runs over every head conjunct before the variable check; any conjunct other
    // than an equality or atom raises an uncaught InternalCompilerException.
    for(final Formula f : r.getHead().conjunctiveChildren()) {
      if(f instanceof Eq) {
        cv.checkUnsafeEq((Eq)f);
      }
      else if(f instanceof AbstractAtom) {
        cv.checkUnsafeAtom((AbstractAtom)f);
      }
      else {
        throw new InternalCompilerException(f, "Unexpect conjunctive child in rule head: "+f.pp());
      }
    }
    
    Tuple2<Set<String>,Set<String>> p = cv.headGenCorVarsOf(r);
    Set<String> genVars = p.get1();
    Set<String> headCorporealVars = p.get2();
    
    NameSet bodyCorporealVars = cv.corporealVarsOf(r.getBody());
    
    // Head-corporeal names count as support too, so an entity created by an insert in the same
    // head can back other deltas on it.
    NameSet corporealVars =
      NameSets.union(bodyCorporealVars, FiniteNameSet.create(headCorporealVars));
    
    // Each uncovered name is reported on the rule; for head +owns(p, c) with entity-typed p and c
    // and body person(p), !car(c), c is not corporeal and is reported.
    for(String s : genVars) {
      if(!corporealVars.contains(s)) {
        cv.problemHeadVar(r, s);
      }
    }
  }
}
