/*
 * Represents a predicate application (an atom) in the Datalog syntax tree and hosts the checks,
 * analyses and serialization that hinge on which predicate it names. Child 0 holds the argument
 * list; the first `getKeys()` arguments are keys and the rest are values, and a one-to-one flag
 * marks arrow-style atoms. `lookupDecl` resolves the predicate by base name and level, and
 * `decl`/`hasDecl` build on it. Type, name, stage, structure and statelog checks, projection of
 * negated atoms, binding-pattern inference and protobuf output all start from that resolution.
 * Derived attributes are memoized in paired `_computed`/`_value` fields, which `flushCache`,
 * `clone` and `selectiveFlushAttributes` reset. Attributes that argument nodes ask for are
 * answered by the `Define_*` methods when the caller is the argument list, and passed up to the
 * parent otherwise.
 */
package datalog.ast;

import com.dalbelix.common.Tuple2;
import com.dalbelix.common.Tuples;
import com.dalbelix.compiler.Delta;
import com.dalbelix.compiler.DerivationType;
import com.dalbelix.compiler.ErrorMessages;
import com.dalbelix.compiler.InternalCompilerException;
import com.dalbelix.compiler.LegacySubstitution;
import com.dalbelix.compiler.Lifetime;
import com.dalbelix.compiler.LogicSort;
import com.dalbelix.compiler.ProtoBuf;
import com.dalbelix.compiler.Stage;
import com.dalbelix.compiler.Substitution;
import com.dalbelix.compiler.VarDecl;
import com.dalbelix.compiler.VariableUsage;
import com.dalbelix.compiler.inference.InferenceResult;
import com.dalbelix.compiler.inference.InferenceResults;
import com.dalbelix.compiler.predicates.ConcretePredicate;
import com.dalbelix.compiler.predicates.DefinedPredicateVariable;
import com.dalbelix.compiler.predicates.Polymorphic;
import com.dalbelix.compiler.predicates.Predicate;
import com.dalbelix.compiler.predicates.PredicateBound;
import com.dalbelix.compiler.predicates.PredicateUtils;
import com.dalbelix.compiler.predicates.PredicateVariable;
import com.dalbelix.compiler.predicates.StandardLibrary;
import com.dalbelix.compiler.predicates.TypedSyntheticPredicate;
import com.dalbelix.compiler.predicates.WorkspacePredicate;
import com.dalbelix.compiler.properties.PredicateProperties;
import com.dalbelix.compiler.util.FilteredConstraintException;
import com.dalbelix.datastructure.Arity;
import com.dalbelix.datastructure.NameTree;
import com.dalbelix.datastructure.Option;
import com.dalbelix.datastructure.Pattern;
import com.dalbelix.datastructure.StatsSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;

import scala.collection.GenSet;
import scala.collection.GenSet$;
import scala.collection.JavaConversions;
import scala.collection.Set;
import scala.collection.Set$;

/**
 * Concrete atom kinds supply the predicate name, base and local names, renaming, diff and
 * explicit-stage answers, and optionally `makeDelta`. Everything else here works on the shared
 * argument list and key count.
 */
public abstract class AbstractAtom extends Formula implements Cloneable, TypeConstraint, Invocation, PredicateReference, PredicateUse {
  /**
   * Clears every memoized attribute so the next access recomputes it from the current tree.
   * Boolean results only need their `_computed` flag cleared, since the stale `_value` is ignored
   * until recomputed. A visited index of -1 means no fixpoint iteration has evaluated the binding
   * pattern yet.
   */
  public void flushCache() {
    super.flushCache();
    defWithExistential_computed = false;
    isPredicatePropertyDeclaration_computed = false;
    polymorphicType_computed = false;
    polymorphicType_value = null;
    name_computed = false;
    name_value = null;
    lookupDecl_computed = false;
    lookupDecl_value = null;
    getStage_computed = false;
    getStage_value = null;
    decl_computed = false;
    decl_value = null;
    hasDecl_computed = false;
    bindingEnumerationPattern_visited = -1;
    bindingEnumerationPattern_computed = false;
    
    bindingEnumerationPattern_initialized = false;
    bindingEnumerationPattern_value = null;
  }
  public void flushCollectionCache() {
    super.flushCollectionCache();
  }
  /**
   * `super.clone()` copies the cached fields too, so each cache is reset here; otherwise the copy
   * would keep answers computed for the original's position in the tree. Marking the copy as not
   * in a circle and not final means its attributes are not frozen into the caches until it is
   * attached and finalized.
   */
  public AbstractAtom clone() throws CloneNotSupportedException {
    AbstractAtom node = (AbstractAtom) super.clone();
    node.defWithExistential_computed = false;
    
    node.isPredicatePropertyDeclaration_computed = false;
    
    node.polymorphicType_computed = false;
    node.polymorphicType_value = null;
    node.name_computed = false;
    node.name_value = null;
    node.lookupDecl_computed = false;
    node.lookupDecl_value = null;
    node.getStage_computed = false;
    node.getStage_value = null;
    node.decl_computed = false;
    node.decl_value = null;
    node.hasDecl_computed = false;
    
    node.bindingEnumerationPattern_visited = -1;
    node.bindingEnumerationPattern_computed = false;
    
    node.bindingEnumerationPattern_initialized = false;
    node.bindingEnumerationPattern_value = null;
    node.in$Circle(false);
    node.is$Final(false);
    
    return node;
  }
  /**
   * Returns true if the atom should be treated as some sort of compiler pragma.
   */
  @Override
  public boolean isCompilerPragma() {
    return isPredicatePropertyDeclaration() || Clause.isNonPredPropertyPragma(predicateName());
  }
  
  /**
   * Atoms are already literals, so DNF conversion never has to expand them and always accepts
   * them, whether or not they sit under a quantifier.
   */
  public boolean needsDNF() {
    return false;
  }
  @Override
  public boolean canDNF(boolean quantified) {
    return true;
  }
  /**
   * Predicate use has primitive type?
   */
  public boolean hasPrimitiveTypes() {
    // The `hasDecl()` test comes first because `decl()` throws `IllegalArgumentException` when no
    // declaration exists.
    return hasDecl() && decl().isPrimitive();
  }
  public abstract Option<String> getBaseName();
  /**
   * Any atom subclass may be compared with any other; `equiv` then decides the actual match.
   */
  @Override
  boolean canEquiv(Object that) {
    return  that instanceof AbstractAtom;
  }
  /**
   * Structural comparison: the inherited formula checks, pairwise argument equivalence, and equal
   * key counts and one-to-one flags. An atom with keys 1 and another with keys 2 over the same
   * arguments are not equivalent. Any non-atom gives false.
   */
  public boolean equiv(Object that) {
    if(that instanceof AbstractAtom) {
      AbstractAtom a = (AbstractAtom) that;
      return super.equiv(a) && getArgs().equiv(a.getArgs()) && getKeys() == a.getKeys()
        && getOneToOne() == a.getOneToOne();
    }
    return false;
  }
  /**
   * Only writes count: inserts, upserts, or head atoms that introduce an existential variable.
   * `decl()` is reached only after that gate, and it throws if the predicate is undeclared.
   */
  public boolean isTopTypeInsertion() {
    if (!isInsert() && !isUpsert() && !defWithExistential()) return false;
    Predicate pred = decl();
    return pred.isTopType();
  }
  /**
   * Determine if this atom inserts into a refmode predicate.
   */
  public boolean isRefmodeInsertion() {
    // Unlike the top-type and constructor tests, a head atom that merely has an existential
    // variable does not qualify here; an explicit insert or upsert is needed.
    if (!isInsert() && !isUpsert()) return false;

    // decl must be a refmode
    return decl().isRefMode();
  }
  /**
   * Determine if this atom inserts into a constructor predicate.
   */
  public boolean isConstructorInsertion() {
    // A constructor defined by a plain rule head with a fresh variable counts as an insertion as
    // well as an explicit insert or upsert.
    if (!isInsert() && !isUpsert() && !defWithExistential()) return false;
  
    // decl must be a constructor
    return decl().isConstructor();
  }
  
  /**
   * Unions the candidates of every argument into an immutable Scala set, starting from empty, so
   * an atom with no arguments yields the empty set. The casts through `GenSet` are needed only to
   * call the Scala `++` with its builder from Java.
   */
  @Override
  public Set<Expr> findCandidates() {
    Set<Expr> cands = Set$.MODULE$.<Expr>empty();
    for(Expr e : getArgs()) {
        cands = (Set<Expr>) ((GenSet) cands).$plus$plus(e.findCandidates(), GenSet$.MODULE$.canBuildFrom());
    }
    return cands;
  }
  /**
   * Builds a fresh list of substituted arguments and installs it as child 0, so the old list node
   * is detached. The atom itself is mutated and returned, not copied.
   */
  public AbstractAtom substitute(LegacySubstitution sub) {
    List<Expr> args = (List<Expr>) getArgs();
    List<Expr> nargs = new List<Expr>();
    for(Expr e: args) {
      nargs.addChild(e.substitute(sub));
    }
    setArgList(nargs);
    return this;
  }
  public abstract Option<String> getLocalName();
  
  /**
   * An atom outside any module is an internal error, because name resolution is relative to the
   * module. Property declarations keep their literal names. An atom without a base name, or one
   * whose name does not resolve, is left unchanged.
   */
  @Override
  public void resolvePredicates(NameTree nameTree) {
    assert nameTree != null;
    
    Option<Module> optMod = enclosingModule();
    if (optMod.isNone()) {
      throw new InternalCompilerException(this, "Trying to resolve atom " + pp() + " without an enclosing module!");
    }
    Module mod = optMod.unwrap();
  
    if (!isPredicatePropertyDeclaration()) {
      Option<String> optName = getBaseName();
      if (optName.isSome()) {
        Option<PredicateName> optNewName = Module.resolvePredicate(this, mod, optName.unwrap(), ruleHead(), nameTree);
        if (optNewName.isSome()) {
          renamePredicate(optNewName.unwrap());
        }
      }
    }
  }
  /**
   * Replace the predicate name in this Atom with newName.
   */
  public abstract void renamePredicate(PredicateName newName);
  /**
   * Name of the synthetic predicate used when this atom is projected; null until
   * `setProjectedPredName` is called, and read by `projectionPred`.
   */
  protected String _projectPredName = null;
  
  public void setProjectedPredName(String name) {
    _projectPredName = name;
  }
  
  public String getProjectedPredName() {
    return _projectPredName;
  }
  
  /**
   * Decides whether a negated body atom should be rewritten against a narrower projection
   * predicate. It records the projectable key variables and the value variable for later use by
   * `projectedKeys`, `projectedNumKeys`, `projectedVarNames` and `projectionPred`.
   */
  public boolean needsProjection () {
      // `mayProject` already rules out head atoms, atoms over predicates that are not finite, and
      // positive atoms.
      if (!mayProject())
      {
        return false;
      }
      // Find keys and value args that may be projected
      ArrayList<VarName> projectedKeys = new ArrayList<VarName>();
      VarName projectedValue = null;
      int numConstantKeys = 0; 
      int numConstantVal = 0; 
  
      // Each key argument is either projectable (collected), a constant (counted), or neither; a
      // variable that is not projectable adds to no tally.
      for (int i = 0; i < getKeys(); i++)
      {
        if (projectArg(i))
          projectedKeys.add((VarName)getArg(i));
        else if (getArg(i).isConstant()) 
          numConstantKeys++;
      }
      // Only the first value argument, at index `getKeys()`, is examined, and only when the atom
      // has a value at all.
      if (getKeys() < getNumArg())
      {    
          if (projectArg(getKeys()))
              projectedValue = (VarName)getArg(getKeys());
          else if (getArg(getKeys()).isConstant()) 
              numConstantVal++;
      }
  
      // Refmodes follow `projectRefMode`. Other predicates project when some key is neither
      // projectable nor constant. Example: 3 keys with one projectable variable and one constant
      // gives 1 + 1 < 3, so projection is needed.
      if (decl().isRefMode() && projectRefMode(projectedKeys,projectedValue) || 
          !decl().isRefMode() && (numConstantKeys + projectedKeys.size() < getKeys())) {
        // The fields are stored before the delta-rule check, so they hold this atom's lists even
        // when that check then answers false.
        _projectedKeys = projectedKeys;
        _projectedValue = projectedValue;
          
        Rule rule = enclosingRule();
        // Inside a delta rule, an atom whose stage precedes a non-initial run stage is reported as
        // an unguarded negation and is not projected.
        if (rule != null && rule.isDeltaRule()) {
          Stage runStage = getProgram().getRunStage();
          if (runStage != Stage.INITIAL && this.getStage().lessThan(runStage)) {
            problem(ErrorMessages.NEGATED_UNGUARDED);
            return false;
          }
        }
        return true;
      }
      else return false;
  }
  /**
   * Method that determines whether a refMode should be projected.
   */
  public boolean projectRefMode(java.util.List<VarName> projectedKeys, VarName projectedValue) {
      // Argument 1 is the refmode value; a constant there blocks projection. Otherwise projection
      // happens only when neither the key nor the value was projectable. This reads argument 1, so
      // the atom must have at least two arguments.
      if (getArg(1).isConstant())
        return false;
      return projectedKeys.size() == 0 && projectedValue == null;
  }
  /**
   * Can this argument be projected?
   */
  public boolean projectArg(int i) {
      // A variable argument is projectable when its polarity differs from the atom's and its
      // declaration is not solitary. Example: in a negated atom, a variable that also has a
      // positive occurrence gives false != true, so it qualifies.
      Expr arg = getArg(i);
      if (arg instanceof VarName) {
        if (isPositive() != arg.hasPositiveDeclaration() && 
            !((VarName)arg).decl().isSolitary()) {
          return true;
        }
      }
      return false;
  }
  /**
   * Filled by `needsProjection`. It stays null until then, so the projection accessors below must
   * only be used after that call has chosen to project.
   */
  private ArrayList<VarName> _projectedKeys = null;
  
  private VarName _projectedValue = null;
  
  public java.util.List<VarName> projectedKeys() {
      return _projectedKeys;
  }
  public VarName projectedValue() {
      return _projectedValue;
  }
  /**
   * Returns fresh copies, keys first and then the value, so the synthetic predicate's arguments do
   * not share nodes with this atom.
   */
  public List<Expr> projectedVarNames () {
      List<Expr> argVars = new List<Expr>();
      for (VarName keyVar : _projectedKeys) {
        argVars.add(keyVar.fullCopy());
      }
      if (_projectedValue != null)
        argVars.add(_projectedValue.fullCopy());
      return argVars;
  }
  /**
   * When only some keys are projected, a projected value becomes one more key of the synthetic
   * predicate. Example: 2 keys, one projected key x and a projected value v gives 1 < 2, so 2
   * keys. When every key is projected, the value stays a value.
   */
  public int projectedNumKeys() {
      int keys = 0;
      if (_projectedKeys.size() < getKeys()) {
        if (_projectedValue == null)
          keys = _projectedKeys.size();
        else
          keys = _projectedKeys.size() + 1;
      }
      else {
        keys = _projectedKeys.size();
      }
      return keys;
  }
  /**
   * Each argument type is the top type of the variable's inferred type, in the same key-then-value
   * order as `projectedVarNames`, and the total arity is that list's length.
   */
  public Predicate projectionPred () {
      LinkedList<Predicate> argTypes = new LinkedList<Predicate>();
      for (VarName key : projectedKeys()) {
        argTypes.addLast(key.inferredType().asType().topType()); 
      }
      if (_projectedValue != null)
        argTypes.addLast(_projectedValue.inferredType().asType().topType()); 
  
      return TypedSyntheticPredicate.newInstance(getProjectedPredName(),
          projectedNumKeys(), projectedVarNames().getNumChild(), false, 
          argTypes, level());
  }
 /**
  * Atoms at other levels are ignored. Calling `needsProjection` here also stores the projected key
  * and value lists that later rewriting reads.
  */
 @Override
  public void collectAtomsForProjection(Map<Clause, Collection<SimpleAtom>> collection, int level) {
  if (level() != level) return;

  if (needsProjection()) {
    ASTNode.contribute(enclosingClause(), this, collection);
  }
  }
  /**
   * Resets only the polymorphic-type cache, for callers whose changes affect argument inference
   * but not the other attributes.
   */
  public void flushPolymorphicType() {
    polymorphicType_computed = false;
    polymorphicType_value = null;
  }
  /**
   * Two atoms are similar when they have the same arity and key count, equivalent keys, and
   * matching one-to-one flags. In non-trivial mode two one-to-one atoms whose keys differ may
   * still match on their last argument. Example: one-to-one `f(a:x)` and `f(b:x)` have differing
   * keys but both end in `x`, so they are similar.
   */
  public boolean similarAtom (AbstractAtom that, boolean trivial) {
    assert that != null;
  
    if (getNumArg() != that.getNumArg()) return false;
  
    if(getKeys() != that.getKeys()) return false;
  
    boolean result = true;
  
    for (int i = 0; i < getKeys(); i++) {
      result &= ((Expr) getArgs().getChildNoTransform(i)).equiv(that.getArgs().getChildNoTransform(i));
    }
    if (!trivial && !result &&
        getOneToOne() && that.getOneToOne())
      return getArg(getNumArg() -1).equiv(that.getArg(that.getNumArg()-1));
    else 
    return result && getOneToOne() == that.getOneToOne();
  }
  /**
   * Produces the equalities that would make two similar atoms agree: one `Eq` for each
   * non-equivalent value position, plus the key positions when both atoms are one-to-one.
   * Positions that already match add nothing, so identical atoms give the empty set.
   */
  public Set<Eq> equateValues (AbstractAtom that) {
    assert that != null;
    assert similarAtom(that, false);
    List<Expr> thisArgs = getArgsNoTransform();
    List<Expr> thatArgs = that.getArgsNoTransform();
    // The counts are checked again with real exceptions because the `similarAtom` assertion above
    // is skipped when assertions are disabled.
    if (thisArgs.getNumChildNoTransform() != thatArgs.getNumChildNoTransform())
      throw new InternalCompilerException(this, pp() + " and " + that.pp() + 
                                                "do not have the same number of children.");
    
    if (getKeys() != that.getKeys())
      throw new InternalCompilerException(this, pp() + " and " + that.pp() + "had the same number of keys when " +
                                                 "tested with similarAtom, but now have differing numbers of keys.");
  
    Set<Eq> eqs = Set$.MODULE$.<Eq>empty();            
    int argsc = thisArgs.getNumChildNoTransform();
    // equate non-key arguments
    for (int i = getKeys(); i < argsc; i++) {
      Expr e1 = (Expr)thisArgs.getChildNoTransform(i);
  
      Expr e2 = (Expr)thatArgs.getChildNoTransform(i);
      if (!e1.equiv(e2)) {
        // Both sides are full copies so the new equality does not take over nodes still owned by
        // the two atoms. It inherits this atom's level so it lands in the same scope.
        Eq e = new Eq((Expr)e1.fullCopy(), (Expr)e2.fullCopy());
        e.setLevel(getLevel());
        eqs = (Set<Eq>) ((GenSet<Eq>) eqs).$plus(e);
      }
    }
    // for one-to-one predicates also equate the keys
    if (getOneToOne() && that.getOneToOne()) {
        for (int i = 0; i < getKeys(); i++) {
          Expr e1 = (Expr)thisArgs.getChildNoTransform(i);
  
          Expr e2 = (Expr)thatArgs.getChildNoTransform(i);
          if (!e1.equiv(e2)) {
            Eq e = new Eq((Expr)e1.fullCopy(), (Expr)e2.fullCopy());
            e.setLevel(getLevel());
            eqs = (Set<Eq>) ((GenSet<Eq>) eqs).$plus(e);
          }
        }
    }
  
    return eqs;
  }
  /**
   * Exactly two arguments, the first being the only key, over a built-in equality name. `decl()`
   * throws if the atom has no declaration.
   */
  public boolean isEquality() {
    return getKeys() == 1 && arity() == 2 && builtInEqualityName(decl().getName());
  }
  @Override
  public Expr getEqualityLhs() {
    // Reads the first argument without triggering rewrites.
    assert isEquality() ;
    return (Expr) getArgs().getChildNoTransform(0);
  }
  @Override
  public Expr getEqualityRhs() {
    return (Expr) getArgs().getChildNoTransform(1);
  }
 /**
  * The ordering helpers match on the name suffix plus a fixed shape: `:first` and `:last` take one
  * argument and no keys, `:next` takes two arguments with one key, and `:offset` takes three
  * arguments with two keys.
  */
 @Override
  public boolean isOrderedFirst() {
    return ( getArgs().getNumChildNoTransform() == 1 && getKeys() == 0  && predicateName().endsWith(":first"));
  }
 @Override
  public boolean isOrderedNext() {
    return ( getArgs().getNumChildNoTransform() == 2 && getKeys() == 1  && predicateName().endsWith(":next"));
  }
 @Override
  public boolean isOrderedLast() {
    return ( getArgs().getNumChildNoTransform() == 1 && getKeys() == 0  && predicateName().endsWith(":last"));
  }
 @Override
  public boolean isOrderedOffset() {
    return ( getArgs().getNumChildNoTransform() == 3 && getKeys() == 2 && predicateName().endsWith(":offset"));
  }
  /**
   * Prints only the argument part of the atom. One-to-one atoms print as `(a : b)`. Atoms with
   * exactly one value print as `[k1, k2]=v`. Other shapes print in parentheses, with `; ` before
   * the first value. Example: zero keys and args a, b print as `(; a, b)`, and with all arguments
   * as keys no separator appears at all.
   */
  protected StringBuilder ppHelper(StringBuilder sb, boolean verbose) {
      boolean refmode = false;
  
      ASTNode root = this.getRoot();
      boolean orphan = !(root instanceof Program) || !(root instanceof CompilationUnit);
  
      if (!orphan && hasDecl() && decl().isRefMode()) {
        refmode = true;
      }
  
  
    if (getArgList().getNumChild() > 0) {
      if (isOneToOne()) {
        sb.append("(");
        getArgList().pp(" : ", sb, verbose);
        sb.append(")");
      } else {
          List<Expr> args = getArgList();
          int numChild = args.getNumChild();
          int numKeys = getKeys();
          if (numChild == numKeys + 1) {
            sb.append("[");
            for (int i = 0; i < numKeys; ++i) {
              if (i > 0) {
                 sb.append(", ");
              }
              args.getChild(i).pp(sb, verbose);
            }
      sb.append("]=");
      args.getChild(numChild - 1).pp(sb, verbose);
          } else {
            sb.append("(");
            for (int i = 0; i < numChild; ++i) {
              if (i == numKeys) {
                 sb.append("; ");
              } else if (i > 0) {
                 sb.append(", ");
              }
              args.getChild(i).pp(sb, verbose);
            }
            sb.append(")");
          }
      }
    } else {
        sb.append("()");
    }
    return sb;
  }
  
  /**
   * Adds only this atom; the arguments are not searched, so nested atoms inside argument
   * expressions are not collected here.
   */
  @Override
  public void collectAbstractAtoms(ArrayList<AbstractAtom> list) {
    list.add(this);
  }
  
  /**
   * Each head atom is wrapped in a `HeadAtom` message around the same encoding `protoAtom` gives
   * body atoms.
   */
  @Override
  public void protoClauseHeadHelper(ProtoBuf.ClauseHead.Builder head) {
      ProtoBuf.HeadAtom.Builder hatom = ProtoBuf.HeadAtom.newBuilder();
      Rule r = enclosingRule();
      hatom.setAtom(protoAtom());
      head.addHeadAtom(hatom);
  
  }
  /**
   * Body occurrences are encoded as an ATOM-kind formula holding the `protoAtom` encoding.
   */
  @Override
  public ProtoBuf.Formula protoFormula(ProtoScope scope) {
    return ProtoBuf.Formula.newBuilder()
                                     .setKind(ProtoBuf.Formula.Kind.ATOM)
                                     .setAtom(protoAtom())
                                     .build();
  }
  /**
   * Encodes the atom for the backend. An atom that `setFilteredBy` marked as implied by its filter
   * raises `FilteredConstraintException` instead, so callers can drop it. The predicate is written
   * by base name only.
   */
  public ProtoBuf.Atom protoAtom() {
      if (filteredConstraint) throw new FilteredConstraintException();
  
      ProtoBuf.Atom.Builder atom = ProtoBuf.Atom.newBuilder();
      String predName = baseName(predicateName());
      atom.setPredicateName(predName);
      Predicate decl = decl();
  
      // Diff atoms carry their left and right stages instead of a stage and a delta modifier.
      if (this instanceof SimpleDiffAtom) {
        SimpleDiffAtom sda = (SimpleDiffAtom)this;
        ProtoBuf.DiffPred.Builder diffPred = ProtoBuf.DiffPred.newBuilder();
        Option<Stage> optLeft = sda.getLeft();
        Option<Stage> optRight = sda.getRight();
        if (optLeft.isSome()) {
          diffPred.setLeft(Stage.convert(optLeft.unwrap()));
        }
        if (optRight.isSome()) {
          diffPred.setRight(Stage.convert(optRight.unwrap()));
        }
        atom.setDiff(diffPred);
      } else { // not a diff atom so set the stage
        Stage stage = getStage();
        // A stage is written only when it differs from the run stage or was written explicitly, so
        // the backend otherwise applies its default.
        if (stage != getProgram().getRunStage() || getExplicitStage() != null) {
          atom.setStage(Stage.convert(stage));
        }
        Delta delta = getDeltaModifier();
        if (delta != null) {
          // Upsert-default is tested before plain upsert, and any modifier kind not listed here is
          // an internal error.
          if (delta.isUpsertDefault()) {
            atom.setDelta(ProtoBuf.DeltaModifier.DELTA_UPSERT_DEFAULT);
          } else if (delta.isUpsert() && !delta.isUpsertDefault()) {
            atom.setDelta(ProtoBuf.DeltaModifier.DELTA_UPSERT);
          } else if (delta.isInsert()) {
            atom.setDelta(ProtoBuf.DeltaModifier.DELTA_INSERT);
          } else if (delta.isDelete()) {
            atom.setDelta(ProtoBuf.DeltaModifier.DELTA_DELETE);
          } else {
            throw new InternalCompilerException(this, "unexpected delta: " + delta);
          }
        }
      }
  
      assert decl.arity().isConcrete();
      // The one-to-one flag is written only for binary predicates with one key, the only shape the
      // flag applies to.
      if (getKeys() == 1 && decl.arity().intValue() == 2) {
        atom.setOneToOne(decl.isOneToOne());
      }
      if (decl.isRefMode() && !isPositive()) {
        atom.setNegatedInverse(isNegatedInverse());
      }
  
      // The first `getKeys()` arguments go out as key terms and the rest as value terms, in their
      // original order.
      for (int i = 0; i < getArgList().getNumChild(); i++) {
        ProtoBuf.Term term = getArgList().getChild(i).protoTerm();
        if (i < getKeys())
          atom.addKeyArgument(term);
        else
          atom.addValueArgument(term);
      }
  
      if (decl instanceof WorkspacePredicate && decl.hasDisplayName()) {
        atom.setDisplayName(decl.displayName());
      }
  
      return atom.build();
  }
  /**
   * Only the declaration and the binding-pattern fixpoint are cleared; the other caches, including
   * `lookupDecl` and `hasDecl`, keep their values.
   */
  @Override
  public void selectiveFlushAttributes() {
    super.selectiveFlushAttributes();
    decl_computed = false;
    decl_value = null;
    bindingEnumerationPattern_visited = -1;
    bindingEnumerationPattern_computed = false;  
    bindingEnumerationPattern_initialized = false;
    bindingEnumerationPattern_value = null;
  }
  /**
   * Calls `isQuoted()` only so that its cached value is filled in ahead of later passes.
   */
  @Override
  public void cacheAttributes() {
    super.cacheAttributes();
    isQuoted();
  }
  /**
   * Every argument is visited even after one reports a problem, so all ill-formed head expressions
   * are reported in one pass.
   */
  @Override
  public void wellFormedHeadCheck() {
    for (Expr e: getArgs()) e.wellFormedHeadCheck();
    // need this so we check all expressions
  }
  /**
   * In head atoms of ordinary clauses, a delta rule needs a delta head, and at the initial stage a
   * non-delta head may only define local predicates. A non-local predicate that is really
   * type-declared in a constraint premise at the initial stage is also rejected. Non-delta atoms
   * then go through the entity-insert check with no modifier.
   */
  @Override
  public void statelogCheck() {
    super.statelogCheck();
    Stage runStage = getProgram().getRunStage();
    if (ruleHead() && !enclosingClause().isCompilerOption()) {
      if (enclosingClause().isDeltaRule() && !isDelta()) {
        problem(ErrorMessages.MIXED_DELTA_RULE);
      } else if (runStage == Stage.INITIAL && !isDelta() && hasDecl() && !decl().isLocal()) {
        problem(ErrorMessages.NON_LOCAL_RULE_HEAD);
      }
    } else if (constraintPremise() && enclosingConstraint().isRealTypeDeclarationForStatelog()
               && runStage == Stage.INITIAL && hasDecl() && !decl().isLocal()) {
      problem(ErrorMessages.NON_LOCAL_PREDICATE_DECLARATION, decl().getName());
    }
    if (!isDelta()) checkEntityInsert(this, null);
  }
  /**
   * This method checks that refmode declarations are supplied correctly, for insertions that define predicates.
   * 
   * This also checks for what appear to be declarations of existing entities with the existential value syntax used
   * for refmodes.
   */
  protected static void checkEntityInsert(AbstractAtom atom, Delta delta) {
    // Runs only when there is no modifier or the modifier creates entities. It then applies only
    // to type predicates written in a rule head that introduces an existential variable.
    if (!(delta == null || delta.createsEntity())) return;
    if (atom.hasDecl() && atom.decl().isType()
        && atom.inRule() && atom.defWithExistential()) {
      VarDecl existentialVar =  ((VarName)atom.getArg(0)).decl(); // key argument is variable
      Formula head = atom.enclosingRule().getHead();
  
      Option<Predicate> optRefMode = atom.decl().getRefMode();
      if (optRefMode.isSome()) {
        Predicate refmode = optRefMode.unwrap();
  
        // The refmode value counts as provided when the refmode is calculated or auto-numbered,
        // when the head binds it for the same variable, or when that variable is itself typed by
        // an entity refmode.
        if (refmode.isCalculated() || refmode.isAutoNumbered() 
            || head.containsRefmodeBinding(refmode, existentialVar) 
            || existentialVar.type().isEntityRefMode()) {
          // the refmode value is provided
        } else {
          atom.problem(ErrorMessages.ENTITY_INSERT, atom.decl().getName(), refmode.getName());
        }
      } else if (optRefMode.isNone()) {
        // no refmode for entity, but defined with an existential variable anyway
        if ((delta != null) || head.containsConstructorBinding(existentialVar) || atom.level() != 0) {
          // we could check that there is enough information to constrain this to a single
          // value, but this will be checked when the rule is executed.
        } else {
          atom.problem(ErrorMessages.ENTITY_CREATE_CONSTRUCTOR, atom.decl().getName());
        }
      }
    }
  }
  /**
   * True when this atom applies `r` and its first argument is a variable declared by `var`. Asking
   * this of an argument-less atom over `r` is an internal error, because argument 0 is read.
   */
  protected static boolean containsRefmodeBinding(AbstractAtom atom, Predicate r, VarDecl var) {
     if  (atom.hasDecl() && atom.decl().equals(r)) {
       if (atom.getNumArg() == 0) {
         throw new InternalCompilerException(atom, "cannot check whether an atom with no arguments has a refmode binding!");
       }
       Expr arg = atom.getArg(0);
       if (arg instanceof VarName && ((VarName)arg).decl().equals(var))
         return true;
     }
     return false;
  }
  /**
   * Returns true if the Atom contains the refmode binding for an entity-creating modifier.
   */
  protected static boolean deltaContainsRefmodeBinding(AbstractAtom atom, Delta delta, Predicate r, VarDecl var) {
    // Same test as `containsRefmodeBinding`, but it only counts when the modifier creates
    // entities.
    if (delta.createsEntity() && atom.hasDecl() && atom.decl().equals(r)) {
      if (atom.getNumArg() == 0) {
        throw new InternalCompilerException(atom, "cannot check whether an atom with no arguments has a refmode binding!");
      }
      Expr arg = atom.getArg(0);
      if (arg instanceof VarName && ((VarName)arg).decl().equals(var))
        return true;
    }
    return false;
  }
  /**
   * Constructors return their value in the last argument, so that is the position compared with
   * `var`.
   */
  protected static boolean containsConstructorBinding(AbstractAtom atom, VarDecl var) {
    if  (atom.hasDecl() && atom.decl().isConstructor()) {
      Expr arg = atom.getArg(atom.getNumArg() - 1);
      if (arg instanceof VarName && ((VarName)arg).decl().equals(var))
        return true;
    }
    return false;
  }
  /**
   * Polynomial hash over the runtime class, each argument's structural hash, the key count and one
   * of two constants for the one-to-one flag. This covers the parts `equiv` compares. Int overflow
   * simply wraps in Java, which is harmless for a hash.
   */
  public int structHash() {
      int result = 0x31d;
      result = 0x101 * result + getClass().hashCode();
      
      for (Expr e : getArgs())
        result = 0x101 * result + e.structHash();
      result = 0x101 * result + getKeys();
      result = 0x101 * result + (getOneToOne() ? 0x4b1 : 0x4c1);
  
      return result;
  }
  /**
   * Unlike the legacy overload, this one keeps the existing list node and replaces each argument
   * in place, through the non-transforming accessors.
   */
  public AbstractAtom substitute(Substitution sub) {
    List<Expr> args = getArgsNoTransform();
    // side effecting...
    for (int i = 0; i < args.getNumChildNoTransform(); i++) {
        Expr newArg = args.getChildNoTransform(i).substitute(sub);
        args.setChild(newArg, i);
    }
    return this;
  }
  
  /**
   * Atoms without a resolvable predicate are skipped; their missing declaration is reported
   * elsewhere. Writing a privileged predicate from a rule head is rejected only when the program
   * level is not 0.
   */
  public void typeCheck() {
    Option<Predicate> declOpt = lookupDecl();
    if (declOpt.isNone()) return; // cannot typecheck this one.
    Predicate decl = declOpt.unwrap();
    if (decl.isPrivileged() && getProgram().getLevel() != 0 && ruleHead()){
      problem(ErrorMessages.PRIVILEDGED_PREDICATE_WRITE, decl.toString());
    }
    if (typeDeclaration()) {
      if (getProgram().isInTypeCycle(decl())) {
        problem(ErrorMessages.TYPE_CYCLE, decl.toString());
      }
      enclosingConstraint();
      // Only two-argument refmode declarations get the entity and refmode consistency checks
      // below.
      if (refmode() && getNumArg() == 2) {
        // The constraint performed on a reference mode atom contains only one atom R(x,y), 
        // where R is a reference mode.
        Predicate entity = entity();
        Collection<Predicate> refmodes = entity.getRefModes();
        if ((entity instanceof WorkspacePredicate) && refmodes.size() == 0) {
          // for normal entity we require that all refmodes be explicitly declared
          problem(ErrorMessages.REFMODELESS_WS, entity.toString(), decl.toString());        
        } else if (entity instanceof WorkspacePredicate && (refmodes.size() == 1) && entity.getRefMode().unwrap() != decl) {
          // This refmode is being redeclared
          problem(ErrorMessages.MULTIPLE_REFMODES, entity.toString(), entity.getRefMode().unwrap());
        } else {
          // In this branch the entity has at least one refmode, and the assertion expects the
          // first one to be the predicate being declared.
          Predicate refmode = refmodes.iterator().next();
          assert refmode.equals(decl); 
          if (!entity.isEntity()) {
            problem(ErrorMessages.REFMODE_KEY_NOENTITY, refmode.toString(), entity.toString());
          } else {
            boolean foundRefmodeRedecl = false;
            // A proper supertype that already has a refmode conflicts with declaring one here;
            // each such supertype is reported.
            for (Predicate supertype : JavaConversions.asJavaCollection(entity.superTypes())) {
              if (supertype != entity) {
                if (!supertype.getRefModes().isEmpty()) {
                  problem(ErrorMessages.SUBTYPE_REFMODE_REDECL, entity.toString(),
                                 supertype.toString(), supertype.getRefModes().iterator().next().toString());
                  foundRefmodeRedecl = true;
                }
              }
            }
            // the entity will need to be a subtype of the refmode since the value will have that type
            if (!foundRefmodeRedecl && entity.isType() && !entity.isTopType()) {
              problem(ErrorMessages.SUBTYPE_REFMODE, refmode.toString(),
                             entity.topType().toString(), entity.toString());
            }
          }
        }
      }
    } else if (ruleHead()) {
      // Each argument within the declared arity is checked for containment in its declared type.
      // At the first argument past a concrete arity, or on a non-concrete arity, the whole method
      // returns, so the constructor and refmode checks below are skipped too.
      for (int i = 0; i < getNumArg(); i++) {
        if (decl.arity().isConcrete() && i < decl.arity().intValue()) {
          Option<Predicate> optPred = decl.argType(i);
          Option<Expr> optE = declArg(i);
          if (optE.isSome()) {
            optE.unwrap().checkContainment(optPred);
          } else {
            throw new InternalCompilerException(this, "could not obtain argument " + i);
          }
        } else {
          // illegal arity, not caught here.
          return;
        }
      }
      // A constructor's last argument must be a fresh head variable, because the rule creates that
      // value.
      if (decl.isConstructor()) {
        Option<Expr> optValueArg = declArg(getNumArg() - 1);
        if (optValueArg.isSome()) {
          if (!optValueArg.unwrap().isHeadExistentialVariable()) {
            problem(ErrorMessages.CONSTRUCTOR_VALUE_NONEXISTENTIAL, decl.toString());
          }
        } else {
          throw new InternalCompilerException(this, "could not obtain argument " + (getNumArg() - 1));
        }
      }
      // A refmode's key, argument 0, must likewise be a fresh head variable.
      if (decl.isRefMode()) { 
        Option<Expr> optKeyArg = declArg(0);
        if (optKeyArg.isSome()) {
          if (!optKeyArg.unwrap().isHeadExistentialVariable()) {
            problem(ErrorMessages.REFMODE_KEY_NONEXISTENTIAL, decl.toString());
          }
        } else {
          throw new InternalCompilerException(this, "could not obtain argument 0");
        }
      }
    }
  }
  /**
   * Every argument must be a variable, and uniqueness is checked by comparing the size of the name
   * set with the argument count. Example: (x, y, x) gives a set of 2 against 3 arguments, so
   * false. An empty list gives true.
   */
  static boolean isListOfDistinctVarNames(List<Expr> argList) {
    Collection<String> names = StatsSet.wrap("AbstractAtom.isListOfDistinctVarNames", new LinkedHashSet<String>());
  
    for(int i=0; i < argList.numChildren(); i++) {
      Expr arg = argList.getChild(i);
      if (!(arg instanceof VarName))  return false;
      VarName argName = (VarName)arg;
      names.add(argName.getName());
    }
  
    return names.size() == argList.numChildren();
  }
  /**
   * Groups this atom under its predicate, but only for declared type-constraint heads at the
   * requested level. The first entry for a predicate creates an insertion-ordered set.
   */
  @Override
  public void collectConstraints(Map<Predicate, Collection<TypeConstraint>> collection, int level) 
  {
    assert collection != null;
    assert level >= 0;
  
    if (level() != level) return;
    if (typeConstraintHead() && hasDecl()) {
      Predicate decl = decl();
      if(collection.containsKey(decl)) {
        Collection<TypeConstraint> set  = collection .get(decl);
        set.add(this);
      } else {
        java.util.Set<TypeConstraint> set = StatsSet.wrap("collectConstraints", new LinkedHashSet<TypeConstraint>());
        set.add(this);
        collection.put(decl(), set);
      }
    }
  }
  /**
   * Same grouping as `collectConstraints`, but for declared rule heads, through the shared
   * `contribute` helper.
   */
  @Override
  public void collectRuleConstraints(Map<Predicate, Collection<TypeConstraint>> collection, int level) 
  {
    assert collection != null;
    assert level >= 0;
  
    if (level() != level) return;
    if (ruleHead() && hasDecl()) {
      ASTNode.contribute(decl(), this, collection);
    }
  }
  /**
   * Maps each entity to the refmode predicates declared for it, using only two-argument refmode
   * atoms at the requested level.
   */
  @Override
  public void collectRefmodes(Map<Predicate, Collection<Predicate>> collection, int level) 
  {
    assert collection != null;
    assert level >= 0;
  
    if (level() != level) return;
    if (refmode() && getNumArg() == 2) {
      Predicate decl = decl();
      Predicate entity = entity();
  
      if(collection.containsKey(entity)) {
        Collection<Predicate> set  = collection.get(entity);
        set.add(decl);
      } else {
        java.util.Set<Predicate> set = StatsSet.wrap("collectRefModes", new LinkedHashSet<Predicate>());
        set.add(decl);
        collection.put(entity, set);
      }
    }
  }
  @Override
  public boolean allRealTypeAssertions(java.util.Set<StructWrapper<VarName>> vars) {
  assert vars != null;
  
    return reallyContributesToTypeDeclaration(vars);
  }
  /**
   * Consumes the first-argument variable from `vars` when it is there, so each variable can
   * justify at most one type assertion. The removal happens even if the predicate then turns out
   * not to be a non-pulse type. Variables are wrapped so that matching is structural.
   */
  @Override
  public boolean reallyContributesToTypeDeclaration(java.util.Set<StructWrapper<VarName>> vars) {
    assert vars != null;
  
    if (getNumArg() < 1) return false;
    Expr arg = getArg(0);
    if (!(arg instanceof VarName)) return false;
    StructWrapper<VarName> var = StructWrapper.newInstance((VarName)arg);
    if (!vars.contains(var)) return false;
    vars.remove(var);
    return hasDecl() && decl().isType() && !decl().isPulse();
  }
  /**
   * A unary atom over a variable whose predicate is a type, or is declared as one.
   */
  @Override
  public boolean contributesToTypeDeclaration() {
    return hasDecl() && 
        (decl().isType() || decl().isDeclaredAsType()) 
        && getNumArg() == 1 && 
        getArg(0) instanceof VarName;
  }
  /**
   * Positions past the end of the argument list answer TOP instead of failing.
   */
  @Override
  public InferenceResult inferredArgType(int i) {
    assert i >= 0;
  
    if (i >= getNumArg()) return InferenceResults.TOP;
    return getArg(i).inferredType();
  
  }
  /**
   * Polymorphism related methods
   */
  
  InferenceResult polymorphicArgType(int i) {
      // Assumes the declaration is polymorphic. Positions with a fixed bound answer that bound's
      // lower bound; the others are derived from the atom's inferred polymorphic type.
      assert i >= 0;
  
      // if field is fixed type, just return bound
      Polymorphic poly = (Polymorphic) decl();
      PredicateBound bound = poly.getPredicateBound(i);
      if (bound.isFixed()) {
        return bound.getLowerBound();
      }
      return _computePolymorphicArgType(i, poly, polymorphicType());
  }
  /**
   * Checking the body of views for soundness is required.
   * This is the entry point for such checking.
   */
  public void viewCheck() {
    // Only view predicates used in a body position get their bodies checked; head and
    // type-declaration occurrences are excluded by `requiresUnfolding`.
    Option<Predicate> decl = lookupDecl();
    if (decl.isSome() && decl.unwrap().isView() && requiresUnfolding()) {
        viewCheckHelper(decl.unwrap());
    }
  }
  /**
   * `decl()` throws when the predicate is undeclared, so callers check for a declaration first, as
   * `viewCheck` does.
   */
  public boolean requiresUnfolding() {
    return decl().isView() && !ruleHead() && !typeDeclaration();
  }
  @Override
  public void stageCheck() {
    // File predicates and derived-only predicates may not carry an explicit stage.
    if (!hasDecl()) return;
    Predicate p = decl();
    if (p.isFilePredicate() && hasStage())
      problem(ErrorMessages.FILE_PREDICATE_STAGES, p.getName());
    if (p.getDerivationType() == DerivationType.DERIVED && hasStage())
      problem(ErrorMessages.DERONLY_STAGE, p.getName());
  }
  @Override
  public void structureCheck() {
    // Runs before the declaration guard because `viewCheck` makes its own lookup.
    viewCheck();
  
    if (!hasDecl()) return;
  
    Predicate p = decl();
    if (!ruleHead() && p.isFilePredicate() && isDelta())
      problem(ErrorMessages.FILE_PREDICATE_DELTA, p.getName());
    // pulse predicates cannot be retracted or upserted
    if (p.isPulse() && isDelta()) {
      // Pulse predicates allow only insertions, so delete and upsert modifiers are reported.
      Delta d = getDeltaModifier();
      if (d.isDelete() || d.isUpsert())
        problem(ErrorMessages.PULSE_RETRACT, p.getName());
    }
  
    // check that pulseness matches up with the pulseness of super types
    if (p.isEntity()) {
      Set<Predicate> superTypes = p.superTypes();
      for (Predicate sup : JavaConversions.asJavaCollection(superTypes)) {
        if (p.isPulse() && !sup.isPulse())
          problem(ErrorMessages.PULSE_NONPULSE_SUPER, p.getName(), sup.getName());
        else if (!p.isPulse() && sup.isPulse())
          problem(ErrorMessages.NONPULSE_PULSE_SUPER, p.getName(), sup.getName());
      }
    }
  }
  public boolean inconsistentArguments() {
    // Non-concrete arities always count as inconsistent. Otherwise the argument count must equal
    // the arity, and functional atoms must also match the key arity. Example: arity 3 with key
    // arity 2, used with 3 arguments of which 1 is a key, is inconsistent.
    assert hasDecl();
    Predicate pred = decl();
    Arity predArity = pred.arity();
    Arity predKeyArity = pred.keyArity();
    int numArgs = getNumArg();
    int numKeys = numKeys();
  
    if (predArity.isConcrete() && predKeyArity.isConcrete()) {
      return numArgs != predArity.intValue() ||
             (numKeys < numArgs && numKeys != predKeyArity.intValue()); 
    } else {
      return true;
    }
  }
  
  public void setFilteredBy(Formula f) {
      // Once the filter formula implies this atom, `protoAtom` refuses to encode it.
      if (f.impliesAtom(this)) filteredConstraint = true;
  }
  
  /**
   * Decides whether this atom already guarantees the type atom `a`. Two uses of the same nullary
   * predicate always match. Otherwise some argument of this atom must be a variable named like
   * `a`'s first argument, at a position typed exactly as `a`, or whose first direct supertype is a
   * subtype of it. Example: `p(x, y)` with position 0 typed `person` implies `person(x)`.
   */
  public boolean impliesAtom (AbstractAtom a) {
      Predicate thisDecl = decl();
      Predicate aType = a.decl();
      Arity aArity = aType.arity();
      Arity thisArity = thisDecl.arity();
  
      if (aType == thisDecl &&
          aArity.isConcrete() && aArity.intValue() == 0 &&
          thisArity.isConcrete() && thisArity.intValue() == 0)
         return true;
  
      // Dunno how to deal with polymorphic stuff, so we punt for now.
      if (thisDecl.isPolymorphic()) return false;
      if (!aType.isType()) return false;
      if (!getStage().equals(a.getStage())) return false;
      // Delta modifiers must agree: both absent, or the same modifier object with this atom having
      // at most one argument.
      if ((getDeltaModifier() != null)) {
        if (getNumArg() > 1)      return false;
        if (a.getDeltaModifier() == null) return false;
        if (getDeltaModifier() != a.getDeltaModifier())
           return false;
      } else if (a.getDeltaModifier() != null) return false;
      Expr aArg0 = a.getArg(0);
      if (!(aArg0 instanceof VarName))  return false;
      String aArg0name = ((VarName)aArg0).getName();
      assert thisArity.isConcrete();
  
      boolean implies = false;
      for (int i=0; i < thisArity.intValue(); i++) {
        Predicate thisArgType = (Predicate) thisDecl.argType(i).unwrap();
        
        // aType could be a supertype of thisArgType.
        // Compiler is too conservative in this case and thinks that they are not
        // the same.
  
        Predicate supertype = null;
        // Only the first element the Scala set yields is consulted as the supertype.
        Set<Predicate> supertypes = thisArgType.getDirectSupertypes();
        if (supertypes.nonEmpty ()) {
          supertype = supertypes.head ();
        }
        if (thisArgType.equals(aType) ||
            (supertype != null && supertype.isSubtype(aType))) {
          Expr thisArgi =  getArg(i);
          if ((thisArgi instanceof VarName) && (aArg0 instanceof VarName)) {
            if (((VarName) thisArgi).getName().equals(aArg0name)) {
              implies = true;
              break;
            }
          }
        }
      }
      return implies;
  }
  /**
   * If this atom constraints (the type of) v (or is one of the supertypes
   * of v)  then
   *     return the most specific of such atoms in this subtree.
   * else return null
   */
  public Predicate getExistingType(VarDecl v){
  
      // For positive atoms, finds every occurrence of `v` by name and picks the candidate type
      // with the most supertypes, taken as the most specific. Candidates are the declared or
      // polymorphic argument type and, for entity predicates, the predicate itself. Ties keep the
      // earlier candidate, and negated atoms or no occurrence give null.
      Predicate maxp = null;
      int maxct = 0;
      if (isPositive()) {
          for(int i = 0; i < arity(); i++){
              Expr arg = getArg(i);
  
              if(arg instanceof VarName){
                  VarName varg = (VarName)arg;
  
                  if(!v.getName().equals(varg.getName()))
                      continue;
  
                  Predicate atomDecl = decl();
                  Predicate p = null;
                  if (atomDecl.isPolymorphic()) {
                    InferenceResult polyArgType = polymorphicArgType(i);
                    if (polyArgType.isType()) {
                      p = polyArgType.asType();
                    }
                  } else {
                    Option<Predicate> optPred = atomDecl.argType(i);
                    if (optPred.isSome()) {
                      p = optPred.unwrap();
                    }
                  }
  
                  if (p != null) {
                    int ct = p.superTypes().size();
                    if(ct > maxct){
                        maxct = ct;
                        maxp = p;
                    }
  
                    p = atomDecl; 
                    if(p.isEntity()){
                        ct = p.superTypes().size();
                        if(ct > maxct){
                            maxct = ct;
                            maxp = p;
                        }
                    }
  
                  }
              }
          }
      }
 
      return maxp;
  }
  /**
   * Verify type checking soundness.
   * Since type-checking will enforce hierarchy and arity, here we deal with restrictions
   * on how predicates are used.
   */
  @Override
  public void nameCheck() {
  
      if (isPredicatePropertyDeclaration()) {
        if (!enclosingClause().isCompilerPragma()) {
          problem(ErrorMessages.PROPERTY_OWN_RULE);
        }
        // No need to do any additional name check here.
        return;
      }
  
      super.nameCheck();
  
      // Do not check compiler pragmas
      if (isCompilerPragma()) {
        return;
      }
  
      // An unregistered predicate is skipped silently, and when the arity check fails the
      // key-arity and negation checks are not run.
      Option<Predicate> declOpt = lookupDecl();
      if (declOpt.isNone()) return;  // Probably has not been registered yet
  
      Predicate decl = declOpt.unwrap();
  
      // The name check doesn't do anything if we are using the wrong type of predicate.
      if (!PredicateUtils.checkArity(decl, this)) return;
      if (PredicateUtils.checkNotOneToOne(decl, this)) {
        PredicateUtils.checkKeyArity(decl, this);
      }
  
      // negated stuff
      if (!isPositive())
        nameCheckNegateHelper(this);
  
  }
  /**
   * Helper to check negated functional predicates.
   */
  public static void nameCheckNegateHelper (PredicateUse use) {
   // A negated functional use with an anonymous value is rejected when the predicate has a default
   // value. The problem is attached to the use's full context, which for a plain atom is the atom
   // itself.
   if (!use.hasDecl()) return;
   Predicate decl = use.decl();
  
   if (use.isFunctional() && !decl.isRefMode() ) {
     Option<Expr> valOpt = use.declArg(use.getKeys());
     if (valOpt.isNone())
       throw new InternalCompilerException(use, "could not obtain value argument!");
  
     Expr value = valOpt.unwrap();
     if (value.isAnonymous() && decl.hasDefaultValue()) { // presence of defaultValue has an influence in compilation
       use.getFullContext().problem(ErrorMessages.NEGATED_DEFAULTVALUE, decl.getName()); 
     }
   }
  }
  /**
   * Returns true for a negated refmode atom whose key variable is used only here
   * while its value variable is used elsewhere.
   */
  
  public boolean isNegatedInverse() {
  
      // Only negated atoms over refmodes qualify. A variable counts as appearing only here when
      // its declaration has exactly one use. Example: `!r(x, y)` with x used only here and y used
      // elsewhere answers true, while a non-variable or shared key answers false.
      if (isPositive()) return false;
  
      Predicate decl = decl();
  
      if (decl.isRefMode()) {
        Expr key = getArg(0);
        Expr value = getArg(1);
  
        boolean keyAnon = false;
        if (key instanceof VarName) {
          VarName v = (VarName) key;
          if (v.decl().usesAsVar().size() == 1) {
            keyAnon = true;
          }
        }
  
        if (keyAnon) {
          boolean valueAnon = false;
          if (value instanceof VarName) {
            VarName v = (VarName) value;
            if (v.decl().usesAsVar().size() == 1) {
              valueAnon = true;
            }
          }
  
          // When both sides are single-use nothing links the atom to the rest of the clause, so it
          // is not treated as an inverse lookup.
          if (valueAnon && keyAnon) {
            return false;
          } else {
            // key is anonymous
            return true;
          }
        } else {
          return false;
        }
      } else {
        return false;
      }
  }
  /**
   * TODO this only analyzes direct alias type constraints.
   */
  public Option<java.util.Set<Predicate>> superTypesIfSubtypeDeclarationRhs(VarDecl constraintVar) {
    // Matches only a unary atom whose argument is the very declaration `constraintVar`, compared
    // by identity, and answers a one-element set holding its predicate. Every other shape answers
    // none.
    if (getNumArg() != 1) return Option.none();
    if (!(getArg(0) instanceof VarName)) return Option.none();
    VarName myArg = (VarName)getArg(0);
    if (constraintVar != myArg.decl()) return Option.none();
    if (!hasDecl()) return Option.none();
    java.util.Set<Predicate> set = StatsSet.wrap("superTypesIfSubtypeDeclarationRhs", new LinkedHashSet<Predicate>());
    set.add(decl());
    return Option.some(set);
  }
  /**
   * Registers predicates first seen at this atom, after the superclass has recursed into the
   * children. `localMap` and `globalMap` must already hold an entry for every level used here,
   * since their inner maps are written without null checks.
   */
  @Override
  public void registerPredicates(Map<Integer, Map<String, Predicate>> globalMap,
                                 Map<Integer, Map<String, PredicateVariable>> localMap)
  {
    assert globalMap != null;
    assert localMap != null;
  
    super.registerPredicates(globalMap, localMap); // Recurses downward.
  
    String fullName = predicateName();
    String name = ASTNode.baseName(fullName);
  
    // A name already registered at this level needs no more work unless it is a quoted name that
    // also matches a predicate variable one level deeper.
    boolean existing = predicateRegistered(name, level());
    Option<VarDecl> optVD = lookupVarName(name, level()+1);
    if (existing) {
      if (!isQuoted() || !optVD.isSome())
        return;
    }
  
    boolean inModule = enclosingModule().isSome();
  
    if (fullName != null) {
  
      Option<String> localName = getLocalName();
  
      if (localName.isSome() || !isDelta() || isQuoted()) {
        // oops, delta modifier in the body of a rule
        // will be caught later on in the namecheck (hopefully before this)
  
        // test for quoted predicate variable
        if (isQuoted() && optVD.isSome() && (!isDelta() || optVD.unwrap().hasBodyUse())) {
          VarDecl vd = optVD.unwrap();
          int level = vd.level() - 1;
          PredicateVariable pv = null;
          if ((ruleHead() && (!isDelta() || isImplicitDelta())) || typeDeclaration()) {
            pv = DefinedPredicateVariable.newInstance(name, vd, enclosingClause(vd.level()), arity(), getKeys(), isOneToOne());
          } else {
            pv = PredicateVariable.newInstance(name, vd, enclosingClause(vd.level()));
          }
          PredicateVariable existingPred = localMap.get(level).get(name);
          if (existingPred != null) {
            // existing predicate was auto-created and new one is a defined predicate
            if (!(existingPred instanceof DefinedPredicateVariable) && (pv instanceof DefinedPredicateVariable)) {
              localMap.get(level).put(name, pv);
            }
          } else {
            // no predicate variable registered yet
            localMap.get(level).put(name, pv);
          }
          return;
        } else if (isDelta() && localName.isNone()) {
          // Delta Guards can only be declared for a local predicate.
          return;
        }
         
        // Once per level
        if (!globalMap.get(level()).containsKey(name) &&                 // no global declaration
            !localMap.get(level()).containsKey(name) &&                   // no local predicate with same name
            (!inModule || !isDelta()) &&                                 // no previous derivation declaration
            (typeDeclaration() || level() == 0 && ruleHead() || isPredicatePropertyDeclaration())) {
            // this is the case where we assume the first occurrence of the
            // defined predicate is the definition
            ConcretePredicate p = ConcretePredicate.newInstance(name, arity(), getKeys(), isOneToOne(), level());
  
            Option<LogicSort> sort = getProgram().getLogicSort();
            if ((getProgram().getLangBlockPredicateLifetime() == Lifetime.TRANSACTION ||
                (sort.isSome() && (sort.unwrap() == LogicSort.EXECUTE ||
                                   sort.unwrap() == LogicSort.INACTIVE))) &&
                !enclosingClause().isCompilerPragma()) {
              p.setPropertyValue(PredicateProperties.PULSE, true);
            }
  
            if (localName.isSome()) {
              p.setLocalName(localName.unwrap());
            }
  
            globalMap.get(level()).put(name, p);
        }
      }
    }
  }
  @Override
  public boolean declArgIsBound(int arg) {
    // Non-concrete arities and positions past the argument list count as unbound.
    Arity arity = decl().arity();
    if (!arity.isConcrete()) return false;
  
    Option<Expr> darg = declArg(arg);
    if (darg.isSome()) {
      return darg.unwrap().isBound();
    }
    
    return false;
  }
  
  @Override
  protected VariableUsage findSolitaryUsage(VarDecl var) {
      // A variable declared one level deeper whose name is this atom's predicate name is being
      // used as the predicate itself, so that use is solitary.
      if (var.level() == level() + 1) {
        String fullName = predicateName();
        String name = ASTNode.baseName(fullName);
        if (name.equals(var.getName())) return VariableUsage.SOLITARY;
      }
      return super.findSolitaryUsage(var);
  }
  /**
   * TODO use memoized and remove here.
   */
  public int numKeys() {
    return getKeys();
  }
  public ASTNode getFullContext() {
    return this;
  }
  /**
   * Any argument with a conditional part makes the whole atom conditional.
   */
  public boolean hasConditional() {
      for (Expr e : getArgs()) {
        if (e.conditional() != null) return true;
      }
      return false;
  
  }
  public boolean hasWith() {
      for (Expr e : getArgs()) {
        if (e instanceof With) return true;
      }
      return false;
  }
  /**
   * The default has no delta form; atom kinds that can carry a modifier must override this before
   * the helpers below are used.
   */
  protected AbstractAtom makeDelta(Delta d) {
    throw new InternalCompilerException(this, "makeDelta unsupported by " + getClass().getName());
  }
  public AbstractAtom makeInsertion() {
     // The new atom gets this atom's level on its whole subtree, so it can replace this one in the
     // same scope.
     AbstractAtom a = makeDelta(Delta.INSERT);
     a.setLevelRecursive(getLevel());
     return a;
  }
  public AbstractAtom makeDelete() {
    AbstractAtom a = makeDelta(Delta.DELETE);
    a.setLevelRecursive(getLevel());
    return a;
  }
  /**
   * Collects outgoing meta-predicate variables.
   */
  @Override
  public void collectVarDeclPredicateNameUses(Map<VarDecl, Collection<PredicateReference>> collection, int level) 
  {
      // Records this atom as a use of the predicate variable it names, for variables declared at
      // the requested level. Lists are created on first use and keep duplicates.
      if (isQuoted() && usesPredicateVariable()) {
          VarDecl predVarDecl = predicateVarDecl().unwrap();
          if (predVarDecl.level() == level) {
              Collection<PredicateReference> refs = null;
              if (collection.containsKey(predVarDecl)) {
                  refs = collection.get(predVarDecl);
              } else {
                  refs = new ArrayList<PredicateReference>();
                  collection.put(predVarDecl, refs);
              }
              refs.add(this);
          }
      }
  }
  /**
   * Method that determines whether a predicate can project. By
   * default we apply projection to finite predicates if it is in the
   * body and negated.
   */
  @Override
  public boolean mayProject() {
      // Projection is a candidate only for negated body atoms over finite predicates.
      if (ruleHead() || !decl().isFinite() || isPositive()) {
        return false;
      }
      // Here we don't project if variables that do not get projected don't appear anywhere else
      Option<Scope> optScope = enclosingScope();
      if (optScope.isSome()) {
        Scope scope = optScope.unwrap();
        if (scope instanceof Exists) {
          Exists ex = (Exists)scope;
          if ((ex.getFormula() instanceof Conjunction) && !ex.isPositive()) {
            Conjunction conj = (Conjunction)ex.getFormula();
            if (conj.getNumFormula() > 1) {
              // If there are conjuncts
              for (Expr arg : getInvocationArgList()) {
                // If a var is f exists scope
                if ((arg instanceof VarName) && 
                    ((VarName)arg).decl().scope() == scope) {
                  VarDecl decl = ((VarName)arg).decl();
                  // and has uses in other conjuncts
                  if (decl.usesAsVar().size() > 1) {
                    return false;
                  }
                }
              }
            }
          }
        }
      }
      // We then consider case where predicate is used in constraint.
      if (constraintConclusion()) {
  
        for (Expr arg : getInvocationArgList()) {
          if(arg instanceof Constant) { 
            return true;
          } else if(arg instanceof VarName) {
            boolean hasLHSBound = false;
            VarDecl decl = ((VarName)arg).decl();
            for(VarName use: ((VarName)arg).decl().usesAsVar()) {
              if(use.constraintPremise() && use.isPositive()) {
                hasLHSBound = true;
                break;
              }
            }
            if(!hasLHSBound) {
              return true;
            }
          }
        }
        return false;
      }
  
      return true;
  }
  /**
   * Is this the rule head and the predicate equals r, or is it
   * in a delta modifier of the body and the predicate equals r.
   */
  @Override
  public boolean isBindingRefmodeApp(Predicate r, VarDecl var) {
    // Atoms in general never bind a refmode application this way; the doc comment describes where
    // a binding can occur.
    return false;
  }
  /**
   * A non-type inferred type gives TOP. For a primitive type, a specialized predicate named `<type
   * namespace>:<predicate name>` is looked up at this level, and its expected argument type is
   * used when found. Otherwise the inferred type itself is the answer.
   */
  public InferenceResult _computePolymorphicArgType(int i, Polymorphic decl, InferenceResult polyT) {
     assert i >= 0;
     assert decl != null;
     assert polyT != null;
 
     InferenceResult result;
 
     if (!polyT.isType()) {
       result = InferenceResults.TOP;
     } else if (polyT.asType().isPrimitive()) {
       // be careful with polymorphic methods implemented for polymorphic builtins
       String tailoredName = StandardLibrary.typeNamespace(polyT.asType().getName()) + ":" + decl.getName();
 
       Option<Predicate> optDecl = lookupPredicate(tailoredName, getLevel());
       if (optDecl.isSome()) {
         Predicate tailoredDecl = optDecl.unwrap();
         result = getProgram().expectedArgType(tailoredDecl, i);
       } else {
         result = polyT;
       }
     } else {
       result = polyT;
     }
     return result;
    }
  /**
   * check for builtup predicate based on predicateName()
   */
  @Override
  public Option<Predicate> declForName(String name, int level) {
    // A null name is an internal error whose message includes the dumped tree. Lookup uses only
    // the base name at the given level.
    if (name == null) 
      throw new InternalCompilerException("declForName invoked on null name: " + dumpTree());
    return lookupPredicate(baseName(name), level);
  }
  @Override
  public boolean argInBindingContext(int arg) {
    // Missing declarations and non-concrete arities answer true, leaving the error to other
    // checks. A position past the argument list answers false.
    if (!hasDecl()) return true;  // presumably an error elsewhere
  
    Arity arity = decl().arity();
    if (! arity.isConcrete()) return true;
  
    Option<Expr> optArgExpr = declArg(arg);
    if (optArgExpr.isNone()) return false;
  
    Expr argExpr = optArgExpr.unwrap();
  
    // In a head, a variable binds when it has no body use and this atom binds it as an
    // existential, or whenever the predicate is a view.
    if (ruleHead()) {
      if (argExpr instanceof VarName)
        // With an atom in the head, we have existential head variables if this is
        // a view, or if it is a void predicate.
        return !((VarName)argExpr).decl().hasBodyUse() && bindsHeadExistential(arg) ||
            decl().isView();
      else
        return false;
    } else {
      // In a body, an argument whose polarity differs from the atom's cannot be bound here.
      // Otherwise it can be bound if some viable binding pattern leaves that position unbound.
      if (isPositive() != argExpr.hasPositiveDeclaration()) {
        return false;
      } else {
        Collection<Pattern> viablePatterns = bindingEnumerationPattern();
        for (Pattern p : viablePatterns) {
          if (arg < p.arity() && !p.bound(arg)) {
            return true;
          }
        }
        return false;
      }
    }
  }
  public Option<Expr> getInvocationHead() { return Option.none(); }
  @Override
  public boolean bindsHeadExistential(int arg, boolean bindingDelta) {
    // Constructors bind their last position, refmodes bind position 0, and a type predicate binds
    // position 0 only under an entity-creating modifier. The constructor test reads a concrete
    // arity.
    if (!hasDecl()) return false;
    Predicate p = decl();
  
    if (p.isConstructor() && arg == (p.arity().intValue()-1)) return true;
    if (p.isRefMode() && arg == 0) return true;
    if (arg == 0 && bindingDelta && p.isType()) return true;
  
    return false;
  }
  /**
   * Applies predicate choices to this atom, and returns a pattern for binding for this atom.
   */
  @Override
  public Collection<Pattern> findBindingPattern(Predicate pred, Collection<Pattern> choices, Collection<Pattern> previousViable) {
    // A non-empty previous result is returned unchanged, which is what lets the binding-pattern
    // fixpoint stop. From empty, the all-finite pattern wins if it is offered. Otherwise the
    // viable choices are those whose bound positions all hold bound arguments, and that may be
    // none.
    Collection<Pattern> result = previousViable;
  
    if (result.isEmpty()) {
        if (pred.arity().isConcrete()) {
           Pattern p = Pattern.allFinite(pred.arity().intValue());
           if (choices.contains(p)) {
            return Collections.singleton(p);
           }
        }
        // we can always do the keys-bound optimization.
        Collection<Pattern>  viable = new ArrayList<Pattern>();
        boolean isBoundPattern;
        for (Pattern p : choices) {
            isBoundPattern = true;
            for(Integer i: p.boundSet()) {
                isBoundPattern &= declArgIsBound(i);
                if(!isBoundPattern) break;
            }
            if (isBoundPattern) viable.add(p);
        }
  
        return viable;
    }
  
    return result;
  }
  /**
   * The predicate name is resolved as a variable one level deeper than this atom, matching where
   * quoted predicate variables are declared.
   */
  public Option<VarDecl> predicateVarDecl() {
    String fullName = predicateName();
    if (fullName == null) return Option.none();
    String name = ASTNode.baseName(fullName);
    if (name == null) return Option.none();
    return lookupVarName(name, level()+1); 
  }
  @Override
  public boolean usesPredicateVariable() {
    return predicateVarDecl().isSome();
  }
  /**
   * The single child slot starts as an empty argument list.
   */
  public void init$Children() {
    children = new ASTNode[1];
    setChild(new List(), 0);
  }
  public AbstractAtom() {
    super();
  }
  /**
   * Arguments go into child 0; the key count and one-to-one flag are plain fields, not children.
   */
  public AbstractAtom(List<Expr> p0, int p1, boolean p2) {
    setChild(p0, 0);
    setKeys(p1);
    setOneToOne(p2);
  }
  /**
   * Exactly one child, the argument list, and no rewrites of the atom node itself.
   */
  protected int numChildren() { return 1; }
  @Override
  public boolean mayHaveRewrite() {
    return false;
  }
  /**
   * Setter for Args
   */
  public void setArgList(List<Expr> list) {
    setChild(list, 0);
  }
  /**
   * Number of Args
   */
  public int getNumArg() {
    return getArgList().getNumChild();
  }
  /**
   * Number of Args without Transform
   */
  public int getNumArgNoTransform() {
    return getArgListNoTransform().getNumChildNoTransform();
  }
  /**
   * Retrieves a child
   */
  public Expr getArg(int i) {
    return getArgList().getChild(i);
  }
  /**
   * Appends a child node
   */
  public void addArg(Expr node) {
    // When the node has no parent or no state yet, the raw list is used, so no transform runs on a
    // detached tree.
    List<Expr> list = (parent == null || state == null) ? getArgListNoTransform() : getArgList();
    list.addChild(node);
  }
  /**
   * Appends a child node without Transform
   */
  public void addArgNoTransform(Expr node) {
    List<Expr> list = getArgListNoTransform();
    list.addChild(node);
  }
  /**
   * Sets the node in sub-tree
   */
  public void setArg(Expr node, int i) {
    List<Expr> list = getArgList();
    list.setChild(node, i);
  }
  /**
   * Retrieves the Args list.
   */
  public List<Expr> getArgs() {
    return getArgList();
  }
  /**
   * Retrieves the Args list without Transform
   */
  public List<Expr> getArgsNoTransform() {
    return getArgListNoTransform();
  }
  /**
   * Retrieves to the Args list (optionally modifying the tree)
   */
  public List<Expr> getArgList() {
    // The `getNumChild()` result is discarded; the call is made for its effect on the list, so
    // callers get the transformed children.
    List<Expr> list = (List<Expr>)getChild(0);
    list.getNumChild();
    return list;
  }
  /**
   * Retrieves the Args list without Transform
   */
  public List<Expr> getArgListNoTransform() {
    return (List<Expr>)getChildNoTransform(0);
  }
  /**
   * Setter for lexeme Keys
   */
  public void setKeys(int value) {
      tokenint_Keys = value;
  }
  /**
   * Key count: arguments at indexes below it are keys and the rest are values, so `getKeys() <
   * getNumArg()` means the atom has a value.
   */
  protected int tokenint_Keys;
  /**
   * Getter for lexeme Keys
   */
  public int getKeys() {
      return tokenint_Keys;
  }
  /**
   * Setter for lexeme OneToOne
   */
  public void setOneToOne(boolean value) {
      tokenboolean_OneToOne = value;
  }
  /**
   * Set for atoms written in one-to-one form; `ppHelper`, `similarAtom`, `equateValues` and
   * `structHash` all depend on it.
   */
  protected boolean tokenboolean_OneToOne;
  /**
   * Getter for lexeme OneToOne
   */
  public boolean getOneToOne() {
      return tokenboolean_OneToOne;
  }
  /**
   * Returns the predicate name; may be null.
   */
  public abstract String predicateName();
  /**
   * Returns true if this atom is a diff atom.
   */
  public abstract boolean isDiff();
  /**
   * Returns true if this atom explicitly has a stage.
   */
  public abstract boolean hasStage();
  /**
   * An absent base name becomes an empty string instead of failing.
   */
  public String singleHeadAtomName() {
      state();
      return getBaseName().unwrap("");
  }
  /**
   * Under an even number of enclosing negations the atom is already a positive literal. Under an
   * odd number it becomes a negation. Variables with no declaration visible at this level are
   * wrapped in an `exists`, typed from their inferred types, so they stay local to the negation.
   */
  public ArrayList<Formula> toDNF(int negationCount) {
    state();
    assert negationCount >= 0;
    ArrayList<Formula> result = new ArrayList<Formula>(1);
    if (negationCount % 2 == 0) {
      result.add(this);
    } else {
      // Example: negation count 1 and `p(x, x)` with x undeclared gives one (x, type) pair, so the
      // result is `!(exists x: p(x, x))`. If every variable is declared it is just `!p(x, x)`.
      java.util.Set<Tuple2<String, Predicate>> varNames = new LinkedHashSet<Tuple2<String, Predicate>>();
      for (int i = 0; i < getNumArg(); ++i) {
        Expr arg = getArg(i);
        if (arg instanceof VarName) {
          VarName varArg = (VarName)arg;
          // Skip VarName's that refer to VarDecl's since those variables may have already
          // been exists guarded.
          Option<VarDecl> declOpt = lookupVarName(varArg.getName(), level());
          if (declOpt.isNone())
            varNames.add(Tuples.<String, Predicate>create(varArg.getName(), varArg.inferredType().asType()));
        }
      }
      
     if (varNames.size() > 0) {
          Exists exists = new Exists(this);
          exists.setVarDecls(VarDecl.createDefinitelyTypedVarDecls(varNames, exists));
          result.add(new Negation(exists));
      } else {
          result.add(new Negation(this));
      }
    }
    return result;
  }
  /**
   * Returns true if this atom has function application in assignment-style.
   */
  public boolean hasAssignment() {
    // True when the atom has a value and its last argument is an application.
    state();
      //TODO FIXME make sure it is assignment and not comparison
      return getKeys() < getNumArg() && getArg(getNumArg()-1).isApplication();
  }
  /**
   * Memoization scheme shared by the cached attributes below: the crossing count and finality are
   * recorded before computing. The result is cached only if the node is final and no boundary was
   * crossed, and is otherwise recomputed on every call.
   */
  protected boolean defWithExistential_computed = false;
  protected boolean defWithExistential_value;
  public boolean defWithExistential() {
    if (defWithExistential_computed) {
      return defWithExistential_value;
    }
    ASTNode$State state = state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    defWithExistential_value = defWithExistential_compute();
    if (isFinal && num == state().boundariesCrossed) {
      defWithExistential_computed = true;
    }
    return defWithExistential_value;
  }
  /**
   * True only in a head that has at least one variable argument never used in the body.
   */
  private boolean defWithExistential_compute() {
    if (!ruleHead()) return false;
    for (Expr e : getArgs()) {
      if (e instanceof VarName && !((VarName)e).decl().hasBodyUse()) {
        return true;
      }
    }
    return false;
  }
  /**
   * Returns true if this atom is involved in a 1-to-1 relationship.
   */
  public boolean isOneToOne() {
    state();
      return getOneToOne();
  }
  /**
   * Atom-like syntaxes for transactional properties.
   */
  protected boolean isPredicatePropertyDeclaration_computed = false;
  /**
   * Cached answer of whether the predicate name is one of the program's predicate properties; a
   * null name counts as no.
   */
  protected boolean isPredicatePropertyDeclaration_value;
  @Override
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
  private boolean isPredicatePropertyDeclaration_compute() {
      String predName = predicateName();
      if (predName != null)
        return Program.isPredicateProperty(predName);
      return false;
  }
  /**
   * Used to communicate Atom properties to the DNF and dependency analysis.
   */
  public boolean isUpsert() {
    // Plain atoms carry no modifier; the insertion tests above depend on these answers.
    state();
    return false;
  }
  public boolean isDelete() {
    state();
    return false;
  }
  public boolean isInsert() {
    state();
    return false;
  }
  /**
   * Every argument is visited because `|=` does not short-circuit. The atom has a delta if any
   * argument or the atom itself does.
   */
  public boolean hasDelta() {
    state();
    boolean argDelta = false;

    for (Expr arg : getArgs()) { 
      argDelta |= arg.hasDelta();
    }

    return argDelta || isDelta(); 
  }
  @Override
  public boolean hasLiftedDelta() {
    state();
    return false;
  }
  @Override
  public boolean isImplicitDelta() {
    state();
    return false;
  }
  @Override
  public boolean containsRefmodeBinding(Predicate r, VarDecl var) {
    state();
    return containsRefmodeBinding(this, r, var);
  }
  public boolean topTypeDeclaration() {
    state();
    // Only atoms directly inside a constraint that is a top-type declaration qualify.
    return enclosingClause() instanceof Constraint && ((Constraint) enclosingClause()).topTypeDeclaration();
  }
  @Override
  public boolean isDeclarationConjunction() {
    // The arguments must be distinct variables, and delta atoms qualify only when the delta is
    // implicit.
    state();
    return isListOfDistinctVarNames(getArgList()) && (isImplicitDelta() || !isDelta());
  }
  @Override
  public boolean isSimpleTypeConstraint() {
    // Every argument must be atomic, so an atom with no arguments passes.
    state();
    for (int i = 0; i < getNumArg(); ++i)
      if (!(getArg(i) instanceof AtomicExpr)) return false;
    return true;
  }
  @Override
  public boolean isTypeConjunction() {
    // A unary atom whose one argument is a key and a variable.
    state();
    return getNumArg() == getKeys() && getKeys() == 1 && getArg(0) instanceof VarName;
  }
  @Override
  public boolean hasRealTypeAssertion() {
    state();
    return contributesToTypeDeclaration();
  }
  /**
   * The expected type of an atom arg that is polymorphic.
   */
  protected boolean polymorphicType_computed = false;
  /**
   * Cached result of `polymorphicType_compute`, using the same scheme as `defWithExistential`.
   */
  protected InferenceResult polymorphicType_value;
  @Override
  public InferenceResult polymorphicType() {
    if (polymorphicType_computed) {
      return polymorphicType_value;
    }
    ASTNode$State state = state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    polymorphicType_value = polymorphicType_compute();
    if (isFinal && num == state().boundariesCrossed) {
      polymorphicType_computed = true;
    }
    return polymorphicType_value;
  }
  /**
   * Only positions whose bound is not fixed feed the inference. Example: arity 3 with position 1
   * fixed and args (a, b, c) infers from [a, c]. A non-concrete arity or a wrong argument count
   * gives TOP.
   */
  private InferenceResult polymorphicType_compute() {
      Polymorphic poly = (Polymorphic) decl();
      java.util.List<Expr> args = new ArrayList<Expr>();
      Arity arity = poly.arity();
      int numArgs = getNumArg();
      if (!arity.isConcrete() || arity.intValue() != numArgs) {
        return InferenceResults.TOP;
      } else {
        for (int argIndex = 0; argIndex < numArgs; ++argIndex) {
          PredicateBound bound = poly.getPredicateBound(argIndex);
          if (!bound.isFixed()) {
            args.add(getArg(argIndex));
          }
        }
        InferenceResult result = _computePolymorphicType(args, Option.some(poly));
        return result;
      }
  }
  /**
   * Cached base name, using the same scheme as `defWithExistential`.
   */
  protected boolean name_computed = false;
  protected Option<String> name_value;
  @Override
  public Option<String> name() {
    if (name_computed) {
      return name_value;
    }
    ASTNode$State state = state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    name_value = name_compute();
    if (isFinal && num == state().boundariesCrossed) {
      name_computed = true;
    }
    return name_value;
  }
  private Option<String> name_compute() {
      return getBaseName();
  }
  /**
   * Cached predicate lookup, using the same scheme as `defWithExistential`. Both `decl` and
   * `hasDecl` read it, so clearing only their caches does not force a new lookup.
   */
  protected boolean lookupDecl_computed = false;
  protected Option<Predicate> lookupDecl_value;
  @Override
  public Option<Predicate> lookupDecl() {
    if (lookupDecl_computed) {
      return lookupDecl_value;
    }
    ASTNode$State state = state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    lookupDecl_value = lookupDecl_compute();
    if (isFinal && num == state().boundariesCrossed) {
      lookupDecl_computed = true;
    }
    return lookupDecl_value;
  }
  /**
   * `declForName` treats a null predicate name as an internal error.
   */
  private Option<Predicate> lookupDecl_compute() {
    return declForName(predicateName(), level());
  }
  /**
   * The argument count of this use, not the declared arity.
   */
  public int arity() {
    state();
     return getNumArg();
  }
  /**
   * True when this atom's predicate is a predicate variable with that name; otherwise the
   * arguments are searched.
   */
  @Override
  public boolean hasUse(String varName) {
    state();
    if (hasDecl() && decl() instanceof PredicateVariable &&
        ((PredicateVariable)decl()).getName().equals(varName)) {
      return true;
    }
    return childHasUse(varName);
  }
  /**
   * Returns a new Java list holding the same argument nodes, so adding or removing entries leaves
   * the tree's list unchanged.
   */
  public java.util.List<Expr> getInvocationArgList() {
    state();
    java.util.List<Expr> l = new LinkedList<Expr>();
    List<Expr> le = getArgs();
    for (int i = 0; i < le.getNumChild(); i++) {
      l.add(le.getChild(i));
    }
    return l;
  }
  /**
   * An index at or past the end answers none.
   */
  @Override
  public Option<Expr> declArg(int arg) {
    state();
    List<Expr> args = getArgs();
    if (arg < args.getNumChild()) {
      return Option.some(args.getChild(arg));
    } else {
      return Option.none();
    }
  }
  /**
   * True if the atom binds the ("existential") head variable referencing this atom in a positive application.
   */
  @Override
  public boolean bindsHeadExistential(int arg) {
    // Without a modifier no entity-creating binding applies; with one, the modifier decides.
    state();
    Delta delta = getDeltaModifier();
    if (delta == null) {
      return bindsHeadExistential(arg, false);
    } else {
      return bindsHeadExistential(arg, delta.createsEntity());
    }
  }
  /**
   * An atom is functional when at least one argument is a value.
   */
  @Override
  public boolean isFunctional() {
    state();
    return getKeys() < getNumArg();
  }
  /**
   * Returns a friendly predicate name.
   */
  public String friendlyPredicateName() {
    state();
    return predicateName();
  }
  @Override
  public StringBuilder ppNoLevel(StringBuilder sb) {
    state();
    return pp(sb, false);
  }
  /**
   * Cached stage, using the same scheme as `defWithExistential`.
   */
  protected boolean getStage_computed = false;
  protected Stage getStage_value;
  @Override
  public Stage getStage() {
    if (getStage_computed) {
      return getStage_value;
    }
    ASTNode$State state = state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    getStage_value = getStage_compute();
    if (isFinal && num == state().boundariesCrossed) {
      getStage_computed = true;
    }
    return getStage_value;
  }
  /**
   * An explicit stage wins; otherwise the program's run stage applies.
   */
  private Stage getStage_compute() {
    Stage explicit = getExplicitStage();
    if (explicit == null) {
      return getProgram().getRunStage();
    } else {
      return explicit;
    }
  }
  /**
   * Cached declaration, using the same scheme as `defWithExistential`.
   */
  protected boolean decl_computed = false;
  protected Predicate decl_value;
  @Override
  public Predicate decl() {
    if (decl_computed) {
      return decl_value;
    }
    ASTNode$State state = state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    decl_value = decl_compute();
    if (isFinal && num == state().boundariesCrossed) {
      decl_computed = true;
    }
    return decl_value;
  }
  /**
   * A failed lookup throws `IllegalArgumentException` naming the atom and its clause, so callers
   * where the predicate may be undeclared test `hasDecl()` first.
   */
  private Predicate decl_compute() {
      Option<Predicate> result = lookupDecl();
      if (result.isNone()) {
        throw new IllegalArgumentException("No decl found for " + pp() + " in "
                                           + enclosingClause().pp());
      }
      return result.unwrap();
  }
  /**
   * Cached answer of whether the lookup succeeded, using the same scheme as `defWithExistential`.
   */
  protected boolean hasDecl_computed = false;
  protected boolean hasDecl_value;
  @Override
  public boolean hasDecl() {
    if (hasDecl_computed) {
      return hasDecl_value;
    }
    ASTNode$State state = state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    hasDecl_value = hasDecl_compute();
    if (isFinal && num == state().boundariesCrossed) {
      hasDecl_computed = true;
    }
    return hasDecl_value;
  }
  private boolean hasDecl_compute() {
    return lookupDecl().isSome();
  }
  @Override
  public java.util.List<Expr> getInvocationArgs() {
    state();
    return getInvocationArgList();
  }
  /**
   * Return the uncorrelated binding enumeration pattern for this atom.
   */
  protected int bindingEnumerationPattern_visited = -1;
  /**
   * Set once the fixpoint result may be reused; the visited field records which iteration last
   * evaluated this node.
   */
  protected boolean bindingEnumerationPattern_computed = false;
  
  protected boolean bindingEnumerationPattern_initialized = false;
  /**
   * Current approximation. It starts as an empty list, the bottom value the fixpoint grows from.
   */
  protected Collection<Pattern> bindingEnumerationPattern_value;
  /**
   * Circular attribute computed as a fixpoint. The first caller drives iterations until no value
   * changes. Nested calls in the same iteration see the current approximation. Example: the
   * compute passes the empty start to `findBindingPattern`, which derives patterns from the
   * choices; the next iteration passes that non-empty result, which is returned unchanged, so the
   * loop stops after two rounds.
   */
  @Override
  public Collection<Pattern> bindingEnumerationPattern() {
    if (bindingEnumerationPattern_computed) {
      return bindingEnumerationPattern_value;
    }
    ASTNode$State state = state();
    if (!bindingEnumerationPattern_initialized) {
      bindingEnumerationPattern_initialized = true;
      bindingEnumerationPattern_value  = new ArrayList<Pattern>();
    }
    // Outermost entry: owns the loop and resets the shared change flag before each round, so that
    // only changes made in that round keep it going.
    if (!state.IN_CIRCLE) {
      state.IN_CIRCLE = true;
      int num = state.boundariesCrossed;
      boolean isFinal = this.is$Final();
      do {
        bindingEnumerationPattern_visited = state.CIRCLE_INDEX;
        state.CHANGE = false;
        Collection<Pattern> new_bindingEnumerationPattern_value =
            bindingEnumerationPattern_compute();
        // Change is detected by collection equality, with a null result compared against a
        // non-null one counted as a change.
        if ((new_bindingEnumerationPattern_value == null && bindingEnumerationPattern_value != null)
               || (new_bindingEnumerationPattern_value != null
                   && !new_bindingEnumerationPattern_value.equals(bindingEnumerationPattern_value))) {
        state.CHANGE = true;
        }
        bindingEnumerationPattern_value = new_bindingEnumerationPattern_value;
        state.CIRCLE_INDEX++;
      } while (state.CHANGE);
      // A final, uncrossed result is cached through one more pass with the last-cycle flag, so
      // nested circular attributes cache theirs too. Otherwise a reset pass discards the
      // approximations.
      if (isFinal && num == state().boundariesCrossed) {
        bindingEnumerationPattern_computed = true;
        state.LAST_CYCLE = true;
        bindingEnumerationPattern_compute();
        state.LAST_CYCLE = false;
        
      } else {
        state.RESET_CYCLE = true;
        bindingEnumerationPattern_compute();
        state.RESET_CYCLE = false;
        bindingEnumerationPattern_computed = false;
        
        bindingEnumerationPattern_initialized = false;
      }
      state.IN_CIRCLE = false;
      return bindingEnumerationPattern_value;
    }
    // Nested entry during an iteration: each node is evaluated once per iteration index.
    // Last-cycle and reset passes are handled first, and otherwise a changed value sets the shared
    // change flag so the outer loop runs again.
    if (bindingEnumerationPattern_visited != state.CIRCLE_INDEX) {
      bindingEnumerationPattern_visited = state.CIRCLE_INDEX;
      if (state.LAST_CYCLE) {
        bindingEnumerationPattern_computed = true;
        return bindingEnumerationPattern_compute();
      }
      if (state.RESET_CYCLE) {
        bindingEnumerationPattern_computed = false;
        
        bindingEnumerationPattern_initialized = false;
        bindingEnumerationPattern_visited = -1;
        return bindingEnumerationPattern_value;
      }
      Collection<Pattern> new_bindingEnumerationPattern_value =
          bindingEnumerationPattern_compute();
      if ((new_bindingEnumerationPattern_value == null && bindingEnumerationPattern_value != null)
             || (new_bindingEnumerationPattern_value != null
                 && !new_bindingEnumerationPattern_value.equals(bindingEnumerationPattern_value))) {
      state.CHANGE = true;
      }
      bindingEnumerationPattern_value = new_bindingEnumerationPattern_value;
      return bindingEnumerationPattern_value;
    }
    return bindingEnumerationPattern_value;
  }
  /**
   * For a polymorphic predicate with an inferred type, the instantiated predicate's binding
   * patterns are used when one exists. The recursive call returns the current fixpoint
   * approximation.
   */
  private Collection<Pattern> bindingEnumerationPattern_compute() {
      Predicate pred = decl();
  
      // TODO type may itself be partial, carrying over binding patterns based
      // on supertype that are not valid for a subtype.
  
      if (pred.isPolymorphic()) {
        InferenceResult polyResult = polymorphicType();
        if (polyResult.isType()) {
          Option<Predicate> optPred = Program.instantiatedPredicate(pred, polyResult.asType(), getLevel());
          if (optPred.isSome()) {
            pred = optPred.unwrap();
          }
        }
      }
  
      Collection<Pattern> viablePatterns = findBindingPattern(pred, pred.bindingPatterns(), bindingEnumerationPattern());
      return viablePatterns;
  }
  public boolean typeDeclaration() {
    state();
    // Asked of the parent with this atom as caller; none of these three are cached here.
    boolean typeDeclaration_value = getParent().Define_boolean_typeDeclaration(this, null);
    return typeDeclaration_value;
  }
  public boolean refmode() {
    state();
    boolean refmode_value = getParent().Define_boolean_refmode(this, null);
    return refmode_value;
  }
  public Predicate entity() {
    state();
    Predicate entity_value = getParent().Define_Predicate_entity(this, null);
    return entity_value;
  }
  /**
   * Arguments count as in the head only if the atom is and they need no lifting, so lifted
   * arguments are treated as body expressions.
   */
  public boolean Define_boolean_ruleHead(ASTNode caller, ASTNode child) {
    if (caller == getArgListNoTransform()) {
      int i = caller.getIndexOfChild(child);
      return ruleHead() && !getArg(i).requiresLifting();
    }
    else {
      return getParent().Define_boolean_ruleHead(this, caller);
    }
  }
  public boolean Define_boolean_syntacticRuleHead(ASTNode caller, ASTNode child) {
    if (caller == getArgListNoTransform()) {
      caller.getIndexOfChild(child);
      // Unlike `ruleHead`, the syntactic form ignores lifting, so every argument shares the atom's
      // answer.
      return syntacticRuleHead();
    }
    else {
      return getParent().Define_boolean_syntacticRuleHead(this, caller);
    }
  }
  public boolean Define_boolean_inConstraintConclusion(ASTNode caller, ASTNode child) {
    if (caller == getArgListNoTransform()) {
      int i = caller.getIndexOfChild(child);
      // Same lifting exception as for `ruleHead`: a lifted argument is not part of the conclusion.
      return inConstraintConclusion() && !getArg(i).requiresLifting();
    }
    else {
      return getParent().Define_boolean_inConstraintConclusion(this, caller);
    }
  }
  public boolean Define_boolean_hasDeclaredType(ASTNode caller, ASTNode child) {
    if (caller == getArgListNoTransform()) {
      // A unary, single-key atom outside a premise that appears only in a conjunction declares the
      // type of its argument.
      int i = caller.getIndexOfChild(child);
              // get the index from child

              if (!constraintPremise() 
              && getNumArg() == 1 
              && getKeys() == 1 
              && onlyInConjunction()) return true;

              // For `eq_2` over two variables each side takes the declared-type status of the
              // other. Example: index 0 reports whether the variable at index 1 has a declared
              // type.
              if (predicateName().equals("eq_2") 
                && getArg(0) instanceof VarName 
                && getArg(1) instanceof VarName) {
                // the argument takes the declared type of the other side of the equality
                if (i == 0) return ((VarName)getArg(1)).decl().hasDeclaredType();
                else return ((VarName)getArg(0)).decl().hasDeclaredType();
              }
              return false;
    }
    else {
      // Non-argument children go to the superclass's definition here, not straight to the parent.
      return super.Define_boolean_hasDeclaredType(caller, child);
    }
  }
  public InferenceResult Define_InferenceResult_expectedType(ASTNode caller, ASTNode child) {
    if (caller == getArgListNoTransform()) {
      // Undeclared predicates expect TOP. Polymorphic predicates use the per-position polymorphic
      // type, and the others use the program's expected type under the assumed predicate types.
      int i = caller.getIndexOfChild(child);
  assert i >= 0;
  
          InferenceResult result = InferenceResults.TOP;
          Option<Predicate> predOpt = lookupDecl();
          if (predOpt.isNone()) return InferenceResults.TOP;
          Predicate pred = predOpt.unwrap();
  
          if (pred.isPolymorphic()) {
              result = polymorphicArgType(i);
          } else {
              result = getProgram().expectedArgType(pred, i, assumedPredicateTypes());
          }
          return result;
    }
    else {
      return getParent().Define_InferenceResult_expectedType(this, caller);
    }
  }
  public PredicateReference Define_PredicateReference_enclosingPredRef(ASTNode caller, ASTNode child) {
    // Arguments see this atom as their predicate reference; the same holds for the invocation and
    // atom queries below.
    if (caller == getArgListNoTransform()) {
      caller.getIndexOfChild(child);
      return this;
    }
    else {
      return getParent().Define_PredicateReference_enclosingPredRef(this, caller);
    }
  }
  public Invocation Define_Invocation_enclosingInvocation(ASTNode caller, ASTNode child) {
    if (caller == getArgListNoTransform()) {
      caller.getIndexOfChild(child);
      return this;
    }
    else {
      return getParent().Define_Invocation_enclosingInvocation(this, caller);
    }
  }
  public AbstractAtom Define_AbstractAtom_enclosingAtom(ASTNode caller, ASTNode child) {
    if (caller == getArgListNoTransform()) {
      caller.getIndexOfChild(child);
      return this;
    }
    else {
      return getParent().Define_AbstractAtom_enclosingAtom(this, caller);
    }
  }
  /**
   * Arguments of this atom refer to this atom's predicate.
   */
  public Predicate Define_Predicate_enclosingPredDecl(ASTNode caller, ASTNode child) {
    if (caller == getArgListNoTransform()) {
      caller.getIndexOfChild(child);
      // Uses `decl()`, which throws when undeclared, so arguments should ask
      // `hasEnclosingPredDecl` first.
      return decl();
    }
    else {
      return getParent().Define_Predicate_enclosingPredDecl(this, caller);
    }
  }
  public boolean Define_boolean_hasEnclosingPredDecl(ASTNode caller, ASTNode child) {
    if (caller == getArgListNoTransform()) {
      caller.getIndexOfChild(child);
      return hasDecl();
    }
    else {
      return getParent().Define_boolean_hasEnclosingPredDecl(this, caller);
    }
  }
  public boolean Define_boolean_isPositive(ASTNode caller, ASTNode child) {
    if (caller == getArgListNoTransform()) {
      // A lifted argument counts as positive even when the atom is negated.
      int i = caller.getIndexOfChild(child);
                // Override to neutralize effects of negation in the context of lifting arguments.
                return isPositive() || getArg(i).requiresLifting();
    }
    else {
      return getParent().Define_boolean_isPositive(this, caller);
    }
  }
  /**
   * Return true if an argument can be bound by this atom.
   */
  public boolean Define_boolean_inBindingContext(ASTNode caller, ASTNode child) {
    if (caller == getArgListNoTransform()) {
      // Arguments answer through `argInBindingContext` by their index in the list.
      int i = caller.getIndexOfChild(child);
      return argInBindingContext(i);
    }
    else {
      return getParent().Define_boolean_inBindingContext(this, caller);
    }
  }
  public boolean Define_boolean_insideSignature(ASTNode caller, ASTNode child) {
    if (caller == getArgListNoTransform()) {
      caller.getIndexOfChild(child);
      // recursive signatures not allowed
              return false;
    }
    else {
      return getParent().Define_boolean_insideSignature(this, caller);
    }
  }
  public ASTNode rewriteTo() {
    return super.rewriteTo();
  }
  /**
   * Adds this atom's predicate to the enclosing constraint's set, which is created lazily with
   * insertion order, before the superclass visits the children.
   */
  protected void collect_contributors_Constraint_typeConstrainedPredicates() {
    if (typeConstraintHead() && hasDecl()) {
      Constraint ref = enclosingConstraint();
      if (ref != null) {
        if (ref.Constraint_typeConstrainedPredicates_value == null)
          ref.Constraint_typeConstrainedPredicates_value = StatsSet.wrap("Constraint.typeConstrainedPredicates", new LinkedHashSet<Predicate>());
        ref.Constraint_typeConstrainedPredicates_value.add(decl());
      }
    }
    super.collect_contributors_Constraint_typeConstrainedPredicates();
  }
  protected void collect_contributors_Clause_getPredicateReferencesInHead() {
    // Head atoms are collected into the clause's head references and all others into its body
    // references, each set created lazily.
    if (ruleHead()) {
      Clause ref = enclosingClause();
      if (ref != null) {
        if (ref.Clause_getPredicateReferencesInHead_value == null)
          ref.Clause_getPredicateReferencesInHead_value = StatsSet.wrap("Clause.getPredicateReferencesInHead", new LinkedHashSet<PredicateReference>());
        ref.Clause_getPredicateReferencesInHead_value.add(this);
      }
    }
    super.collect_contributors_Clause_getPredicateReferencesInHead();
  }
  protected void collect_contributors_Clause_getPredicateReferencesInBody() {
    if (!ruleHead()) {
      Clause ref = enclosingClause();
      if (ref != null) {
        if (ref.Clause_getPredicateReferencesInBody_value == null)
          ref.Clause_getPredicateReferencesInBody_value = StatsSet.wrap("Clause.getPredicateReferencesInBody", new LinkedHashSet<PredicateReference>());
        ref.Clause_getPredicateReferencesInBody_value.add(this);
      }
    }
    super.collect_contributors_Clause_getPredicateReferencesInBody();
  }
  protected void collect_contributors_Constraint_getPredicateReferencesInLhs() {
    // Premise atoms go to the constraint's left-hand references and all others to its right-hand
    // references.
    if (constraintPremise()) {
      Constraint ref = enclosingConstraint();
      if (ref != null) {
        if (ref.Constraint_getPredicateReferencesInLhs_value == null)
          ref.Constraint_getPredicateReferencesInLhs_value = StatsSet.wrap("Constraint.getPredicateReferencesInLhs", new LinkedHashSet<PredicateReference>());
        ref.Constraint_getPredicateReferencesInLhs_value.add(this);
      }
    }
    super.collect_contributors_Constraint_getPredicateReferencesInLhs();
  }
  protected void collect_contributors_Constraint_getPredicateReferencesInRhs() {
    if (!constraintPremise()) {
      Constraint ref = enclosingConstraint();
      if (ref != null) {
        if (ref.Constraint_getPredicateReferencesInRhs_value == null)
          ref.Constraint_getPredicateReferencesInRhs_value = StatsSet.wrap("Constraints.getPredicateReferencesInRhs", new LinkedHashSet<PredicateReference>());
        ref.Constraint_getPredicateReferencesInRhs_value.add(this);
      }
    }
    super.collect_contributors_Constraint_getPredicateReferencesInRhs();
  }
}
