package datalog.ast;

import com.dalbelix.common.protocol.CommonProto;
import com.dalbelix.compiler.CompilerOptions;
import com.dalbelix.compiler.Delta;
import com.dalbelix.compiler.DerivationType;
import com.dalbelix.compiler.EmptyPredicateTable;
import com.dalbelix.compiler.ErrorMessages;
import com.dalbelix.compiler.InternalCompilerException;
import com.dalbelix.compiler.Lifetime;
import com.dalbelix.compiler.LogicSort;
import com.dalbelix.compiler.PredicateTable;
import com.dalbelix.compiler.Problem;
import com.dalbelix.compiler.ProtoBuf;
import com.dalbelix.compiler.ProtoBufConversion;
import com.dalbelix.compiler.Stage;
import com.dalbelix.compiler.VarDecl;
import com.dalbelix.compiler.VarDeclFactory;
import com.dalbelix.compiler.constraints.AbstractVarDecl;
import com.dalbelix.compiler.constraints.AssumedArgumentTypes;
import com.dalbelix.compiler.constraints.EntityAndDeclaredEntities;
import com.dalbelix.compiler.constraints.FrozenTypesOrElseTop;
import com.dalbelix.compiler.constraints.StaticConstraint;
import com.dalbelix.compiler.constraints.StaticConstraintBuilder;
import com.dalbelix.compiler.generic.ArithmeticRewrite;
import com.dalbelix.compiler.generic.CollectAtomsToProject;
import com.dalbelix.compiler.generic.CollectConstraints;
import com.dalbelix.compiler.generic.CollectRefmodes;
import com.dalbelix.compiler.generic.CollectRuleConstraints;
import com.dalbelix.compiler.generic.DesugarDeltaBottomUpRewrite;
import com.dalbelix.compiler.generic.NegatedExistentialRewrite;
import com.dalbelix.compiler.generic.RewriteGroups;
import com.dalbelix.compiler.generic.TypeDeclarationUsesCollect;
import com.dalbelix.compiler.generic.Walk;
import com.dalbelix.compiler.inference.InferenceResult;
import com.dalbelix.compiler.inference.InferenceResults;
import com.dalbelix.compiler.inference.IrIntersection;
import com.dalbelix.compiler.inference.SimpleInferenceResult;
import com.dalbelix.compiler.predicates.BuiltInPredicate;
import com.dalbelix.compiler.predicates.ConcretePredicate;
import com.dalbelix.compiler.predicates.Predicate;
import com.dalbelix.compiler.predicates.PredicateUtils;
import com.dalbelix.compiler.predicates.PredicateVariable;
import com.dalbelix.compiler.predicates.PrimitiveType;
import com.dalbelix.compiler.predicates.StandardLibrary;
import com.dalbelix.compiler.predicates.Synthetic;
import com.dalbelix.compiler.predicates.TypedPredicate;
import com.dalbelix.compiler.predicates.WorkspacePredicate;
import com.dalbelix.compiler.properties.PredicateProperties;
import com.dalbelix.compiler.properties.PredicateProperty;
import com.dalbelix.compiler.util.LevelConversions;
import com.dalbelix.datastructure.Arity;
import com.dalbelix.datastructure.Maps;
import com.dalbelix.datastructure.Option;
import com.dalbelix.datastructure.StatsMap;
import com.dalbelix.datastructure.StatsSet;
import com.dalbelix.datastructure.Strings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import scala.collection.GenSet;
import scala.collection.GenSet$;
import scala.collection.JavaConversions;
import scala.collection.immutable.Set$;

public class Program extends Syntax implements Cloneable,PredicateScope {
  /**
   * @apilevel HostJava
   */
  public void flushCache() {
    // Resets every memoized attribute of this node, including the two collection attributes and
    // their contributor flags, so the next access recomputes from the current tree. Any cached
    // attribute added to this class has to be reset here as well, or its value would outlive a
    // change to the tree.
    super.flushCache();
    realTypeDeclarationsMap_computed = false;
    realTypeDeclarationsMap_value = null;
    declaredArgType_Predicate_int_values = null;
    getRuleMap_computed = false;
    getRuleMap_value = null;
    syntacticallyDeclaredTopTypes_computed = false;
    syntacticallyDeclaredTopTypes_value = null;
    syntacticallyDeclaredSupertypesMap_computed = false;
    syntacticallyDeclaredSupertypesMap_value = null;
    isDeclaredAsType_Predicate_values = null;
    superTypes_Predicate_values = null;
    typeDeclarationUses_int_values = null;
    getRefModeMap_int_values = null;
    localViewRuleMap_computed = false;
    localViewRuleMap_value = null;
    Program_needsPhase_computed = false;
    Program_needsPhase_value = null;
    Program_existentialTypes_computed = false;
    Program_existentialTypes_value = null;
    collect_contributors_CollectionGroup_PHASE_COLLECTION = false;
    collect_contributors_CollectionGroup_HEAD_EXISTENTIALS = false;
  }
  /**
   * @apilevel HostJava
   */
  public void flushCollectionCache() {
    // Resets only the collection attributes needsPhase and existentialTypes and their contributor
    // flags, so their next access walks the contributors again; all other memoized attributes keep
    // their values.
    super.flushCollectionCache();
    Program_needsPhase_computed = false;
    Program_needsPhase_value = null;
    Program_existentialTypes_computed = false;
    Program_existentialTypes_value = null;
    collect_contributors_CollectionGroup_PHASE_COLLECTION = false;
    collect_contributors_CollectionGroup_HEAD_EXISTENTIALS = false;
  }
  /**
   * @apilevel internal
   */
  @SuppressWarnings({"unchecked", "cast"})
  public Program clone() throws CloneNotSupportedException {
    // The clone starts with this node's field values, so each cached attribute is reset on the
    // copy; otherwise the copy would hand out results computed for the original tree. The circle
    // and final markers are reset as well, so the copy starts outside any circular evaluation.
    Program node = (Program) super.clone();
    node.realTypeDeclarationsMap_computed = false;
    node.realTypeDeclarationsMap_value = null;
    node.declaredArgType_Predicate_int_values = null;
    node.getRuleMap_computed = false;
    node.getRuleMap_value = null;
    node.syntacticallyDeclaredTopTypes_computed = false;
    node.syntacticallyDeclaredTopTypes_value = null;
    node.syntacticallyDeclaredSupertypesMap_computed = false;
    node.syntacticallyDeclaredSupertypesMap_value = null;
    node.isDeclaredAsType_Predicate_values = null;
    node.superTypes_Predicate_values = null;
    node.typeDeclarationUses_int_values = null;
    node.getRefModeMap_int_values = null;
    node.localViewRuleMap_computed = false;
    node.localViewRuleMap_value = null;
    node.in$Circle(false);
    node.is$Final(0);
    return node;
  }
  /**
   * @apilevel internal
   */
  @SuppressWarnings({"unchecked", "cast"})
  public Program copy() {
      // Shallow copy: the new node is detached from any parent and gets its own children array,
      // but that array still holds the same child nodes; fullCopy replaces them with copies.
      try {
          Program node = (Program) clone();
          node.parent = null;
          if (children != null) {
            node.children = (ASTNode[]) children.clone();
          }
          return node;
      } catch (CloneNotSupportedException e) {
          // Program implements Cloneable, so this path is not reached in normal use; it is turned
          // into an Error instead of a checked exception so copy has no throws clause.
          throw new Error("Error: clone not supported for " + getClass().getName());
      }
  }
  /**
   * @apilevel internal
   */
  @SuppressWarnings({"unchecked", "cast"})
  public Program fullCopy() {
    // Deep copy: each non-null child is copied recursively and set into the copy's fresh children
    // array, so the original children stay attached to this node and the copy owns an independent
    // subtree.
    Program tree = (Program) copy();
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
   * Recursion checks are on unless LB_PERFORM_RECURSION_CHECKS is set; when it is set, only the
   * exact text "true" turns them on. The variable is read once per Program when the instance is
   * created.
   */
  public boolean performRecursionChecks = (System.getenv("LB_PERFORM_RECURSION_CHECKS") != null) ? System.getenv("LB_PERFORM_RECURSION_CHECKS").equals("true") : true;
  /**
   * Maximum number of rule uses of a predicate before a bulk import problem is
   * reported.
   */
  private long _maxUses = System.getenv("LB_MAX_USES") != null ? Integer.parseInt(System.getenv("LB_MAX_USES")) : 2048;

  /**
   * Limit used by checkBulkImport. It defaults to 2048 unless LB_MAX_USES is set; that value goes
   * through Integer.parseInt, so a non-numeric value throws NumberFormatException when the Program
   * is constructed.
   */
  public long getMaxUses() {
    return _maxUses;
  }

  /**
   * Overrides the environment default. The comparison in checkBulkImport is strict: with a limit
   * of 2048, a predicate with 2049 rule uses is reported and one with exactly 2048 is not.
   */
  public void setMaxUses(long maxUses) {
    _maxUses = maxUses;
  }

  /**
   * DNF conversion defaults to on; when LB_PERFORM_DNF is set, any value other than "true" turns
   * it off.
   */
  public boolean performDNF = (System.getenv("LB_PERFORM_DNF") != null) ? System.getenv("LB_PERFORM_DNF").equals("true") : true;

  /**
   * Defaults to off; only LB_HACK_CASES_BREAK_NEGATION set to exactly "true" turns it on.
   */
  public boolean useHackCasesBreakNegation = (System.getenv("LB_HACK_CASES_BREAK_NEGATION") != null) ? System.getenv("LB_HACK_CASES_BREAK_NEGATION").equals("true") : false;

  /**
   * Optimization flags are recorded here.
   */
  public Map<String,String> optimizationSettings = new LinkedHashMap<String,String>();

  /**
   * Get the lifetime of the block that we're compiling, that is, the lifetime of
   * the predicate names we're putting into the project.
   */
  public Lifetime getLangBlockPredicateLifetime() {
    // Scans the units in order and returns the first non-null lifetime found on a source unit.
    // Null comes back when there is none, and callers that compare with == (the lifetime
    // predicates below) then match neither TRANSACTION nor SESSION.
    for (CompilationUnit unit : getCompilationUnits()) {
      if (unit.fromSource() && unit.getLangBlockPredicateLifetime() != null)
        return unit.getLangBlockPredicateLifetime();
    }
    return null;
  }

  /**
   * Records the compiler pragmas of the source compilation units as compiler
   * options and removes them from the clause lists.
   */
  public void recordCompilerOptions() {
    boolean removed = false;
    for (CompilationUnit unit : getCompilationUnits()) {
      if (!unit.fromSource())
        continue;

      for (Clause clause : unit.getClauses()) {
      }

      List<Clause> clauseList = unit.getClauseList();
      for (int i = 0; i < unit.getNumClause(); ) {
        Clause clause = unit.getClause(i);
        if (clause.isCompilerPragma() && !clause.isPredicatePropertyDeclaration()) {
          // The option is recorded while the clause is still attached to its unit, before
          // removeChild detaches it.
          clause.recordCompilerOption();
          clauseList.removeChild(i);
          removed = true;
        } else {
          i++;
        }
      }
    }
  }

  /**
   * Rewrite the AST into disjunctive normal form.
   */
  public void toDNF() {
    // Each source unit is converted separately: its attributes are cached first, then every clause
    // appends its DNF form to a new list, which replaces the unit's clause list. Profiler enter
    // and exit calls are paired by token around each step and around the whole method.
    Object token = CompilerOptions.getProfiler().enter("DNF");

    for (CompilationUnit unit : getCompilationUnits()) {
      if (!unit.fromSource())
        continue;

      Object token01 = CompilerOptions.getProfiler().enter("cacheAttributes");
      unit.cacheAttributes();
      CompilerOptions.getProfiler().exit(token01);

      List<Clause> clauses = new List<Clause>();

      Object token02 = CompilerOptions.getProfiler().enter("dnfLoop");
      for (Clause c : unit.getClauses()) {
        c.toDNF(clauses);
      }
      CompilerOptions.getProfiler().exit(token02);

      // The old clause list is replaced as a whole rather than edited in place, so the loop above
      // never sees clauses it has itself produced.
      unit.setClauseList(clauses);
      // The new clauses receive the unit's level recursively, so every clause in the rebuilt list
      // agrees with its unit's level.
      clauses.setLevelRecursive(unit.getLevel());

      // Freezing happens only after the replacement list is in place and has its level, so the
      // frozen tree is the DNF form.
      unit.freezeTreeForRewrite();
    }

    CompilerOptions.getProfiler().exit(token);
  }

  boolean canEquiv(Object that) {
    return that instanceof Program;
  }

  /**
   * Two programs are equivalent only when the superclass test passes and their compilation unit
   * lists are equivalent in turn; any object that is not a Program gives false.
   */
  public boolean equiv(Object that)
  {
    if(that instanceof Program)
    {
      Program p = (Program)that;
      return super.equiv(that) && getCompilationUnits().equiv(p.getCompilationUnits());
    }

    return false;
  }

  /**
   * Cached hash for the source code associated with this project.
   */
  private Option<String> _sourceHash = Option.none();

  /**
   * Empty until setSourceHash is called; setting it again replaces the earlier hash.
   */
  public Option<String> getSourceHash() {
    return _sourceHash;
  }

  public void setSourceHash(String hash) {
    _sourceHash = Option.some(hash);
  }

  /**
   * Returns the first compilation unit that is a Module, if any.
   */
  public Option<Module> getModule() {
    // Units are checked in list order, so with several modules the first one wins; an empty
    // program or one without modules gives none.
    for (CompilationUnit cu : getCompilationUnits()) {
      if (cu instanceof Module) {
        return Option.some((Module)cu);
      }
    }

    return Option.none();
  }

  /**
   * Apply the rewriting rules required for converting Datalog in negated
   * existential form.
   */
  public void negatedExistentialRewrite() {
    // For each source unit, a collector maps clauses to the atoms that need projection. Units with
    // an empty map are left untouched. Otherwise the unit is rewritten bottom-up and the rewrite's
    // projection clauses are appended without triggering transforms. Attributes are recached once
    // at the end, and only if at least one unit changed.
    boolean cacheNeeded = false;

    // State is reset before any unit is collected, so the collectors and rewrites below start from
    // a fresh evaluation state.
    resetState();

    for (CompilationUnit cu : getCompilationUnits()) {
      if (!cu.fromSource())
        continue;

      CollectAtomsToProject collector = CollectAtomsToProject.INSTANCE;
      Map<Clause, Collection<SimpleAtom>> map = new LinkedHashMap<Clause, Collection<SimpleAtom>>();
      cu.collect(collector, map, cu.getLevel());
      if (map.isEmpty())
        continue;

      NegatedExistentialRewrite neRewrite = new NegatedExistentialRewrite(map);
      cu.bottomupRewrite(neRewrite);
      for (Clause c : neRewrite.getProjectionClauses())
        cu.addClauseNoTransform(c);

      cacheNeeded = true;
    }

    if (cacheNeeded)
      cacheAttributes();
  }

  @Override
  public void flushExpectedAndInferredTypes() {
    // Supertype results are dropped together with the expected and inferred types, so the next
    // superTypes call recomputes them.
    super.flushExpectedAndInferredTypes();
    superTypes_Predicate_values = null;
  }

  /**
   * Ordering predicates of this program, mapped to the node that introduced them.
   */
  private final Map<Predicate,ASTNode<?>> _orderingPredicates = new LinkedHashMap<Predicate,ASTNode<?>>();

  /**
   * Only the predicate is asserted non-null; the node may be null. Adding the same predicate again
   * replaces the node recorded for it, keeping its first insertion position.
   */
  public void addOrderingPredicate(Predicate p, ASTNode node)
  {
    assert p != null;
    _orderingPredicates.put(p,node);
  }

  /**
   * The returned map is a read-only view backed by the live map, so predicates added later show up
   * in it.
   */
  public Map<Predicate,ASTNode<?>> getOrderingPredicates() {
    return Collections.unmodifiableMap(_orderingPredicates);
  }

  /**
   * For an entity type, registers its ordered first, last, prev and next
   * predicates at the clause's level, in the first compilation unit for local
   * types and in this program otherwise. Already registered workspace predicates
   * and predicates with a real type declaration are left alone. The clause's head
   * type constraint, if any, is recorded as their type declaration.
   */
  public void addOrderingPredicates(Predicate p, Clause clause) {
    assert p != null;
    assert clause != null;
    int level = clause.getLevel();

    if (p.isEntity()) {
      java.util.List<Predicate> predicates = Arrays.asList(
        StandardLibrary.createOrderedFirst(p, level),
        StandardLibrary.createOrderedLast(p, level),
        StandardLibrary.createOrderedPrev(p, level),
        StandardLibrary.createOrderedNext(p, level)
      );

      PredicateScope scope;
      // Local entity types get their ordering predicates on the first compilation unit (index 0);
      // all other entity types get them on this program.
      if (p.isLocal())
        scope = (PredicateScope)this.getCompilationUnits().getChild(0);
      else
        scope = this;

      for (Predicate pred : predicates) {
        // The lookup goes to the chosen scope at the clause's level, so the same name at another
        // level does not count as already registered.
        Option<Predicate> optPred = scope.getPredicate(pred.getName(), level);
        if (optPred.isSome()) {
          Predicate regPred = optPred.unwrap();
          // Workspace predicates and predicates with a real type declaration stay as they are. Any
          // other predicate already registered under the name is replaced by the newly created
          // one.
          if ((regPred instanceof WorkspacePredicate) ||
              realTypeDeclarationsMap().containsKey(regPred)) {
            continue;
          }

          // The old predicate is unregistered first because registerPredicate throws when a
          // different predicate object already holds the name at that level.
          scope.unregisterPredicate(regPred);
          scope.registerPredicate(pred);
        } else {
          scope.registerPredicate(pred);
        }

        // This is reached only for predicates that were newly registered or replaced; the continue
        // above skips workspace predicates and those with a real type declaration, so they get no
        // recorded type declaration here.
        Option<TypeConstraint> optTC = clause.headTypeConstraint();
        if (optTC.isSome()) {
          // This writes straight into the per-level cache, so typeDeclarationsMap(level) must
          // already have created the entry for this level. The singleton replaces any type
          // declarations recorded earlier for the predicate.
          _typeDeclarationsMap.get(level).put(pred, Collections.singleton(optTC.unwrap()));
        }
      }
    }
  }

  private Option<Lifetime> _optLifetime = Option.none();

  public void setLifetime(Lifetime lifetime) {
    assert lifetime != null;
    _optLifetime = Option.some(lifetime);
  }

  /**
   * Check if the lifetime has been set for this program.
   */
  public boolean hasLifetime() {
    return _optLifetime.isSome();
  }

  /**
   * Valid only after setLifetime; the assertion enforces this when assertions are enabled.
   */
  public Lifetime getLifetime() {
    assert _optLifetime.isSome();
    return _optLifetime.unwrap();
  }

  /**
   * True only for DATABASE lifetime together with the INITIAL run stage; both the lifetime and the
   * run stage have to be set before calling.
   */
  public boolean isInactive() {
    assert _optRunStage.isSome();
    assert _optLifetime.isSome();
    return (getLifetime() == Lifetime.DATABASE && getRunStage() == Stage.INITIAL);
  }

  /**
   * For inactive programs, marks the non-primitive, non-builtin and non-workspace
   * predicates at this level as pulse unless pulse has been set already.
   */
  public void initializeDefaultPredicateProperties() {
    // Only predicates registered on this program at its own level are visited, not those
    // registered on the compilation units. An explicit pulse value, whether true or false, is
    // kept; only an absent one becomes true.
    if (!isInactive())
      return;

    Map<String, Predicate> predMap = this.getPredicateMap(getLevel());
    for (Predicate p : predMap.values()) {
      if (p.isPrimitive() || p.isBuiltInPredicate() || p.isWorkspacePredicate())
        continue;

      Option<Boolean> optPulseProp = p.getPropertyValue(PredicateProperties.PULSE);
      if (optPulseProp.isNone()) {
        p.setPropertyValue(PredicateProperties.PULSE, true);
      }
    }
  }

  /**
   * Checks whether a particular predicate's name corresponds to a
   * predicate property annotation.
   */
  public static boolean isPredicateProperty(String name) {
    // Linear scan over every known property; true as soon as one property recognizes the name as
    // its declaration.
    for (PredicateProperty<?> prop : PredicateProperties.getAll()) {
      if (prop.isDeclaration(name)) {
        return true;
      }
    }

    return false;
  }

  public void protoReferencedPredicates(Predicate pred, ProtoBuf.CompilationUnit.Builder builder) {
    assert pred != null;
    assert builder != null;

    if (pred.getName().startsWith("lang:")) {
      return;
    }

    // These optimization predicates are not added as referenced predicates.
    boolean optimizationPredicate = (pred.getName().equals("optimization:solverName") ||
                                     pred.getName().equals("optimization:noDisjunction") ||
                                     pred.getName().equals("optimization:disjunctionRewrite"));
    if (optimizationPredicate)
      return;

    if (!(pred instanceof WorkspacePredicate))
      return;

    if ((pred instanceof Synthetic) || (pred instanceof BuiltInPredicate))
      return;

    if (Clause.isNonPredPropertyPragma(pred.getName()))
      return;

    ProtoBuf.ReferencedPredicate.Builder refBuilder = ProtoBuf.ReferencedPredicate.newBuilder();

    Option<Integer> optLevel = pred.getLevel();
    // Every predicate that passed the filters must have a level; a predicate without one is an
    // internal error, not a user problem.
    if (!optLevel.isSome()) {
      throw new InternalCompilerException(
        this,
        "Referenced predicate " + pred + " does not have a level but is not a builtin or synthetic!"
      );
    }

    // The level is stored in the protocol as a boolean through LevelConversions.
    refBuilder.setLevel(LevelConversions.levelIntAsBool(optLevel.unwrap()));

    refBuilder.setName(pred.getName());
    refBuilder.setInfo(PredicateUtils.predicateInfo(this, pred));

    builder.addRefPredicates(refBuilder.build());
  }

  /**
   * Every predicate is offered as a referenced predicate, and is also declared when its level
   * equals this program's level. Only the first source unit is serialized, and it carries
   * everything gathered in the builder; none is returned when the program has no source unit.
   */
  public Option<ProtoBuf.CompilationUnit> proto() {
    ProtoBuf.CompilationUnit.Builder builder = ProtoBuf.CompilationUnit.newBuilder();

    for (Predicate p : getAllPredicates()) {
      protoReferencedPredicates(p, builder);

      if (!p.getLevel().isSome() || p.getLevel().unwrap() != this.getLevel())
        continue;

      // Only predicates registered at the program level are declared here, so
      // no PredicateVariables are expected.
      assert !(p instanceof PredicateVariable);

      PredicateUtils.protoPredicateDeclaration(this, p, builder);
    }

    // The return inside the loop means only the first source unit is reached, so the source text
    // is set at most once.
    for (CompilationUnit unit : getCompilationUnits()) {
      if (!unit.fromSource())
        continue;

      Option<String> sourceText = this.getSourceText();
      if (sourceText.isSome()) {
        builder.setSourceText(sourceText.unwrap());
      }
      ProtoBuf.CompilationUnit cu = unit.proto(builder);
      return Option.some(cu);
    }

    return Option.none();
  }

  /**
   * Fixes the type of every constant that has none yet: the type its context expects when that
   * agrees with the kind of the literal, otherwise the literal's own type when that is a type.
   */
  public void typeConstants() {
    // Walks the whole tree top-down. A constant that already has a fixed type is left alone.
    // Otherwise the expected type wins when it is a type and not disjoint from the constant's own
    // inferred type; failing that, the own type is used when it is a type. Example: with an
    // expected type of TOP, which is not a type, and an own type that is a type, the constant gets
    // its own type; when neither is a type, it stays unfixed.
    topdownWalk(new Walk() {
      public <T extends ASTNode> void apply(ASTNode<T> node) {
        if (node instanceof Constant) {
          Constant c = (Constant) node;
          if (c.getFixedType().isSome()) {
            return;
          }
          InferenceResult own = c.inferredType();
          InferenceResult expected = c.expectedType();
          if (expected.isType() && !own.disjointFrom(expected)) {
            c.setFixedType(expected.asType());
          } else if (own.isType()) {
            c.setFixedType(own.asType());
          }
        }
      }
    });
  }

  /**
   * Runs phases 3 through the last pre-polymorphism phase, skipping the head existential phase 11
   * if it falls inside that range.
   */
  public void applyPrePolymorphismRewrites() {
    int last = needsPhase().lastPrePolymorphism();
    applyRewriteStages(3, last, true);
  }

  /**
   * Runs phases 9 through the last pre-normalization phase, skipping phase 11 if it falls inside
   * that range.
   */
  public void applyPreNormalizationRewrites() {
    int last = needsPhase().lastPreNormalization();
    applyRewriteStages(9, last, true);
  }

  public void applyPreRecursionRewrites() {
    // Nothing runs unless the last pre-recursion phase is at least 11.
    if (needsPhase().lastPreRecursion() >= 11) {
      // Phase 11 is applied at level above 0, for the MoreBlox compiler, or when the all-level
      // option is above 0. Otherwise the range starts at 12, which already leaves phase 11 out,
      // and passing true keeps it out as well.
      boolean applyHeadExistential = getLevel() > 0 || CompilerOptions.isMoreBloxCompiler() || CompilerOptions.getAllLevel() > 0;

      if (applyHeadExistential) {
        applyRewriteStages(11, needsPhase().lastPreRecursion(), false);
      } else {
        applyRewriteStages(12, needsPhase().lastPreRecursion(), true);
      }
    }
  }

  /**
   * Runs each needed phase from begin to end inclusive: it resets state, caches attributes of the
   * source units, applies the phase's dedicated rewrite if it has one, then for every phase but 13
   * enters the phase and triggers unit rewrites, and finally flushes caches. The same profiler
   * token pattern wraps the whole call.
   */
  public void applyRewriteStages(int begin, int end, boolean skipHeadExistential) {
    Object token0 = CompilerOptions.getProfiler().enter("applyRewriteStages");

    Object token1 = CompilerOptions.getProfiler().enter("computeNeedsPhase");
    // The needed phases are fixed before any phase runs, so rewrites made by an earlier phase do
    // not change which later phases run in this call. Slots below begin stay false.
    boolean[] reallyNeedsPhase = new boolean[end + 1];
    for (int i = begin; i <= end; i++) {
      if (needsPhase().needsPhase(i)) {
        reallyNeedsPhase[i] = true;
      }
    }
    CompilerOptions.getProfiler().exit(token1);

    for (int i = begin; i <= end; i++) {
      // Phase 11 is the head existential phase.
      if (reallyNeedsPhase[i] && (!skipHeadExistential || i != 11)) {
        // State is reset and source units recached before every phase, so each phase starts from
        // attributes of the tree left by the previous one.
        resetState();

        Object token2 = CompilerOptions.getProfiler().enter("initialCaching");
        for (CompilationUnit unit : getCompilationUnits()) {
          if (unit.fromSource()) {
            unit.cacheAttributes();
          }
        }
        CompilerOptions.getProfiler().exit(token2);

        // Phases with a dedicated rewrite.
        switch (i) {
        // Phases 4, 5 and 13 first run a whole-program rewrite, each followed by a check of
        // variable declarations and uses (active only with assertions enabled).
        case 4:
          bottomupRewrite(ArithmeticRewrite.INSTANCE);
          assert checkVarDeclAndUses();
          break;

        case 5:
          RewriteGroups.FUNCTIONAL_rewrites(this);
          assert checkVarDeclAndUses();
          break;

        case 13:
          bottomupRewrite(new DesugarDeltaBottomUpRewrite());
          assert checkVarDeclAndUses();
          break;

        default:
          break;
        }

        // Phase 13 consists of the desugaring rewrite alone; every other phase enters the rewrite
        // phase, marks the node final at that phase, and lets the source units trigger their own
        // rewrites.
        if (i != 13) {
          enterRewritePhase(i);
          is$Final(i);

          for (CompilationUnit unit : getCompilationUnits()) {
            if (unit.fromSource())
              unit.triggerRewrites();
          }
        }

        // After phase 9 the helper structures are normalized, once the unit rewrites of that phase
        // are done.
        if (i == 9) {
          RewriteGroups.normalizeHelperStructures(this);
        }

        // Phases below 10 flush only collection attributes and a selection of unit attributes;
        // from 10 on every attribute is flushed. Example: after phase 4 only the collection caches
        // are cleared, while after phase 12 flushAttributes runs.
        if (i < 10) {
          flushCollectionAttributes();
          for (CompilationUnit cu : getCompilationUnits())
            if (cu.fromSource())
              cu.selectiveFlushAttributes();
        } else {
          flushAttributes();
        }

        assert checkVarDeclAndUses();
      }
    }
    CompilerOptions.getProfiler().exit(token0);
  }

  /**
   * @apilevel internal
   */
  @Override
  public void flushCollectionAttributes() {
    // Besides the inherited collection caches, the per-level constraint and rule-constraint maps
    // are reset, since they are also built by collection over the tree.
    super.flushCollectionAttributes();
    flushPredicateConstraints();
    flushPredicateRuleConstraints();
  }

  @Override
  public void selectiveFlushAttributes() {
    super.selectiveFlushAttributes();
  }

  //////////////////////////////////////////////////////////////////////////////
  // PREDICATE LEVEL ATTRIBUTE CACHING.

  /**
   * @apilevel internal
   */
  public void cachePredicate(Predicate p) {
    // For an unfrozen predicate with a concrete arity, calling superTypes fills that attribute's
    // cache; predicates with top or bottom arity are skipped.
    if (!p.isFrozen()) {
      // Frozen predicates already carry their supertypes.
      Arity arity = p.arity();
      if (arity.isTop() || arity.isBottom()) {
        return;
      }

      superTypes(p);
    }
  }

  @Override
  public void cacheAttributes() {
    // After the inherited caching, every predicate known to the program or its units has its
    // supertypes cached.
    super.cacheAttributes();

    for (Predicate p : getAllPredicates()) {
      cachePredicate(p);
    }
  }

  private Option<LogicSort> _optSort = Option.none();

  /**
   * The sort is optional; programAtLevel and rewriteToInsertion copy it to the new program only
   * when it has been set.
   */
  public void setLogicSort(LogicSort sort) {
    assert sort != null;
    _optSort = Option.some(sort);
  }

  public Option<LogicSort> getLogicSort() {
    return _optSort;
  }

  /**
   * The stage at which this program runs.
   */
  private Option<Stage> _optRunStage = Option.none();

  public void setRunStage(Stage runStage) {
    assert runStage != null;
    _optRunStage = Option.some(runStage);
  }

  public boolean hasRunStage() {
    return _optRunStage.isSome();
  }

  /**
   * When the run stage is missing, the program's printed form and identity hash go to standard
   * error before the assertion fails, so the failing program can be identified.
   */
  public Stage getRunStage() {
    if (_optRunStage.isNone())
      System.err.println("PROGRAM: " + pp() + "\n hash: " + System.identityHashCode(this));
    assert _optRunStage.isSome();
    return _optRunStage.unwrap();
  }

  /**
   * Order-dependent polynomial hash with seed 1123 and multiplier 859 over the class and each
   * unit's structural hash; int overflow simply wraps. Example: a program with no units hashes to
   * 964657 plus the class's hash code.
   */
  public int structHash() {
    int result = 1123;
    result = 859 * result + getClass().hashCode();
    for (CompilationUnit unit : getCompilationUnits()) {
      result = 859 * result + unit.structHash();
    }
    return result;
  }

  /**
   * Dump a printed summary of the types of the predicates that come from source.
   */
  public String dumpTypes() {
    // Only predicates for which fromSource holds are dumped, each appending its own type summary
    // to the builder.
    StringBuilder b = new StringBuilder();
    dumpTypes(b);
    return b.toString();
  }

  public void dumpTypes(StringBuilder b) {
    for (Predicate pred : getAllPredicates()) {
      if (fromSource(pred))
        pred.dumpTypes(b);
    }
  }

  /**
   * Per level, maps predicates to the rule constraints in which they occur.
   */
  private Map<Integer, Map<Predicate, Collection<TypeConstraint>>> _predicateRuleConstraints = StatsMap.wrap("Program._predicateRuleConstraints", new LinkedHashMap<Integer, Map<Predicate, Collection<TypeConstraint>>>());


  /**
   * Replaces the cache with a new empty map, so every level is recollected on its next request.
   */
  public void flushPredicateRuleConstraints() {
    _predicateRuleConstraints = StatsMap.wrap("Program._predicateRuleConstraints", new LinkedHashMap<Integer, Map<Predicate, Collection<TypeConstraint>>>());
  }

  /**
   * @apilevel HostJava
   */
  public Map<Predicate, Collection<TypeConstraint>> predicateRuleConstraints(final int level) {
    // Collected lazily per level: the first request for a level runs the rule-constraint collector
    // over the whole tree and stores the result, and later requests return the stored map until
    // flushPredicateRuleConstraints or flushAttributes.
    assert level >= 0;

    if (!_predicateRuleConstraints.containsKey(level)) {
      Map<Predicate, Collection<TypeConstraint>> contraints = StatsMap.wrap("Program.predicateRuleConstraints", new LinkedHashMap<Predicate, Collection<TypeConstraint>>());
      collect(CollectRuleConstraints.INSTANCE, contraints, level);
      _predicateRuleConstraints.put(level, contraints);
    }
    return _predicateRuleConstraints.get(level);
  }

  /**
   * @apilevel HostJava
   */
  private Map<Integer, Map<Predicate, Collection<TypeConstraint>>> _predicateConstraints = StatsMap.wrap("Program._predicateConstraints", new LinkedHashMap<Integer, Map<Predicate, Collection<TypeConstraint>>>());


  /**
   * Replaces the cache with a new empty map, so every level is recollected on its next request.
   */
  public void flushPredicateConstraints() {
    _predicateConstraints = StatsMap.wrap("Program._predicateConstraints", new LinkedHashMap<Integer, Map<Predicate, Collection<TypeConstraint>>>());
  }
  /**
   * @apilevel HostJava
   */
  public Map<Predicate, Collection<TypeConstraint>> predicateConstraints(final int level) {
    // Same lazy per-level scheme as predicateRuleConstraints, but with the general constraint
    // collector.
    assert level >= 0;

    if (!_predicateConstraints.containsKey(level)) {
      Map<Predicate, Collection<TypeConstraint>> contraints = StatsMap.wrap("Program.predicateConstraints", new LinkedHashMap<Predicate, Collection<TypeConstraint>>());
      collect(CollectConstraints.INSTANCE, contraints, level);
      _predicateConstraints.put(level, contraints);
    }
    return _predicateConstraints.get(level);
  }

  /**
   * @attribute syn
   * @aspect TypeInference
   */
  public Collection<Constraint> realTypeDeclarations(Predicate p) {
    // Predicates without a real type declaration get an empty set, so callers never receive null.
    Map<Predicate, Collection<Constraint>> map = realTypeDeclarationsMap();
    if (map.containsKey(p))
      return map.get(p);
    else {
      return Collections.emptySet();
    }
  }

  /**
   * @attribute syn
   * @aspect TypeInference
   */
  public boolean hasRealTypeDeclaration(final Predicate p, final int level) {
    // At this program's own level the answer comes from the cached map. For any other level, the
    // whole tree is walked and the answers of every quoted compilation unit at that level are
    // OR-ed together; the walk does not stop at the first match. Quoted units are needed here
    // because realTypeDeclarationsMap skips them.
    if (getLevel() == level) {
      return !realTypeDeclarations(p).isEmpty();
    }

    final boolean[] hasDeclaration = new boolean[1];
    hasDeclaration[0] = false;

    topdownWalk(new Walk() {
      public void apply(ASTNode node) {
        if (node instanceof QuotedCompilationUnit) {
          if (node.getLevel() == level) {
            QuotedCompilationUnit qcu = (QuotedCompilationUnit) node;
            hasDeclaration[0] |= !qcu.realTypeDeclarations(p).isEmpty();
          }
        }
      }
    });

    return hasDeclaration[0];
  }

  /**
   * Checks only the declarations gathered at this program's own level.
   */
  public boolean hasRealTypeDeclaration(Predicate p) {
    return !realTypeDeclarations(p).isEmpty();
  }

  /**
   * @apilevel HostJava
   */
  private Set<Predicate> predicatesWithRealDeclaration = StatsSet.wrap("predicatesWithRealDeclaration", new LinkedHashSet<Predicate>());

  /**
   * @apilevel HostJava
   */
  public void addPredicateWithRealDeclaration(Predicate p) {
    // Kept separately from realTypeDeclarationsMap and filled only through this method; none of
    // the flush methods clear it. predicateIsOwned reads it.
    predicatesWithRealDeclaration.add(p);
  }

  /**
   * @apilevel HostJava
   */
  public boolean predicateHasRealTypeDeclaration(Predicate p) {
    return predicatesWithRealDeclaration.contains(p);
  }

  /**
   * @apilevel HostJava
   */
  private Option<InferenceResult> declaredArgTypeForRefModeConversion(Predicate p, int i) {
    // Used for refmode predicates. Only arguments 0 and 1 are answered: argument 0 gives the
    // entity of the refmode declaration and argument 1 the predicate on its right-hand side. If
    // any enclosing constraint is not a refmode declaration, the result is none. When declarations
    // disagree, MULTIPLE_REFMODES is reported on the later one and the first pair is kept. A
    // result is given only when the chosen predicate is a type. The level used for the
    // declarations is this node's own level.
    assert p.isRefMode();
    if (i > 1) {
      return Option.none();
    }

    Predicate pred = null;
    Predicate entity = null;

    for (TypeConstraint tc : typeDeclarations(p, level)) {
      Constraint cons = tc.enclosingConstraint();
      if (cons != null) {
        if (!cons.refModeDeclaration())
          return Option.none();
        // The casts rely on the shape of a refmode declaration: its left-hand side is a
        // conjunction whose first formula is the entity atom.
        Predicate thisEntity = ((AbstractAtom)((Conjunction)cons.getLhs()).getFormula(0)).decl();
        Predicate thisPred;
        if (i == 0)
          thisPred = thisEntity;
        else {
          assert i == 1;
          thisPred = ((AbstractAtom)cons.getRhs()).decl();
        }
        if (pred != null && thisPred != pred) {
          tc.problem(ErrorMessages.MULTIPLE_REFMODES, entity.getName(), p.getName());
        }
        if (pred == null) {
          pred = thisPred;
          entity = thisEntity;
        }
      }
    }

    if (pred == null || !pred.isType())
      return Option.none();
    else
      return Option.some(InferenceResults.type(pred));
  }

  /**
   * This method does not take any argument for level, because the level is
   * already known by the predicate it receives.
   *
   * @return see predicateUses(Predicate p, int level)
   * @throw InternalCompilerException when the predicate does not have a level, but
   *       it should.
   * @apilevel HostJava
   */
  public Collection<TypeConstraint> predicateUses(Predicate p) {
    // The level comes from the predicate itself; a predicate without one raises
    // InternalCompilerException instead of falling back to this program's level.
    assert p != null;

    Option<Integer> optLevel = p.getLevel();
    if (optLevel.isNone()) {
      throw new InternalCompilerException(this, "Could not obtain the level of predicate: " + p);
    }

    int level = optLevel.unwrap().intValue();
    return predicateUses(p, level);
  }

  /**
   * @param p     The predicate for which uses are being requested, must not
   *              be null.
   * @param level The level of the program from the point of view of which
   *              predicates uses are computed. It must be greater or equal to
   *              0.
   * @return The type declarations of p at the given level if there are any,
   *         otherwise the rule constraints of p at that level.
   * @apilevel HostJava
   */
  public Collection<TypeConstraint> predicateUses(Predicate p, int level) {
    assert p != null;
    assert level >= 0;

    // Type declarations take precedence; rule constraints are used only when there are no
    // declarations at that level, and an empty set stands in when neither exists, so the result is
    // never null.
    Collection<TypeConstraint> uses = typeDeclarations(p, level);
    if (uses.isEmpty()) {
      uses = predicateRuleConstraints(level).get(p);
      if (uses == null) {
        uses = Collections.emptySet();
      }
    }
    return uses;
  }

  /**
   * The first argument is indexed from 0.
   *
   * @apilevel HostJava
   */
  public InferenceResult expectedArgType(Predicate p, int i) {
    assert p != null;
    assert i >= 0;
    // Uses the frozen types of predicates and TOP where none is known.
    return expectedArgType(p, i, FrozenTypesOrElseTop.INSTANCE);
  }

  /**
   * Compute the arg type of a predicate based on the current best information.
   * Returns TOP when the index is out of range or the current type is unknown or
   * not a type.
   *
   * @apilevel HostJava
   */
  public InferenceResult expectedArgType(Predicate p, int i, AssumedArgumentTypes predTypes) {
    assert p != null;
    assert i >= 0;

    // Example: for a binary predicate, i = 2 lies past the last argument (index 1), so the result
    // is TOP.
    if (i >= p.arity().intValue()) {
      return InferenceResults.TOP;
    }

    Option<InferenceResult> iresOpt = predTypes.currentArgType(p, i);
    if (iresOpt.isNone()) {
      return InferenceResults.TOP;
    }

    if (!iresOpt.unwrap().isType()) {
      return InferenceResults.TOP;
    }

    return iresOpt.unwrap();
  }

  /**
   * @apilevel HostJava
   */
  public InferenceResult valueType(Predicate p) {
    assert p != null;
    // For a functional predicate the value is the last argument. Example: arity 3 gives argument
    // index 2. A non-functional predicate always gets TOP.
    if (!p.isFunctional()) {
      return InferenceResults.TOP;
    }
    return expectedArgType(p, p.arity().intValue() - 1);
  }

  /**
   * @apilevel HostJava
   */
  public Collection<Rule> getRules(Predicate p) {
    assert p != null;
    // Backed by the cached rule map; a predicate without rules gets an empty set, never null.
    Collection<Rule> rules = getRuleMap().get(p);
    if (rules == null) {
      return Collections.emptySet();
    } else {
      return rules;
    }
  }

  @Override
  public void flushViews() {
    super.flushViews();
  }

  /**
   * Source text passed along with the syntax tree.
   */
  private Option<String> _sourceText = Option.none();

  public Option<String> getSourceText() {
    return _sourceText;
  }

  public void setSourceText(String source) {
    _sourceText = Option.some(source);
  }

  @Override
  public void flushAttributes() {
    // The constraint maps and this class's type attributes are cleared before the inherited flush.
    // The rule map, declaredArgType, isDeclaredAsType, localViewRuleMap, the typeDeclarationsMap
    // cache and the type signatures map are left in place by this method.
    flushPredicateConstraints();
    flushPredicateRuleConstraints();
    realTypeDeclarationsMap_computed = false;
    realTypeDeclarationsMap_value = null;
    typeDeclarationUses_int_values = null;
    getRefModeMap_int_values = null;
    superTypes_Predicate_values = null;
    syntacticallyDeclaredTopTypes_computed = false;
    syntacticallyDeclaredTopTypes_value = null;
    syntacticallyDeclaredSupertypesMap_computed = false;
    syntacticallyDeclaredSupertypesMap_value = null;
    super.flushAttributes();
  }

  public DatalogParser parser = new DatalogParser();

  public Option<String> getFileName() {
    // The first unit with a file name wins, whether or not it comes from source.
    for (CompilationUnit cu : getCompilationUnits()) {
      if (cu.getFileName().isSome()) {
        return cu.getFileName();
      }
    }
    return Option.none();
  }

  Option<String> _projectName = Option.none();

  public Option<String> getProjectName() {
    return _projectName;
  }

  public void setProjectName(String name) {
    _projectName = Option.some(name);
  }

  /**
   * Returns the block name of the first compilation unit that comes from source.
   */
  public String getBlockName() {
    // Uses the first source unit; a program without one raises InternalCompilerException.
    for (CompilationUnit cu : getCompilationUnits()) {
      if (cu.fromSource()) {
        return cu.getBlockName();
      }
    }
    throw new InternalCompilerException(this, "No named compilation units!");
  }

  /**
   * Holds problems carried over from units removed through removeCompilationUnitKeepErrors, plus
   * problems recorded on the program itself.
   */
  protected java.util.List<Problem> _errors = new ArrayList<Problem>();

  protected java.util.List<Problem> _warnings = new ArrayList<Problem>();

  /**
   * Builds a fresh list on every call: program-level errors first, then each unit's parse errors
   * followed by its other errors, in unit order. Changing the list does not change the program.
   */
  public java.util.List<Problem> getErrors() {
    java.util.List<Problem> errors = new ArrayList<Problem>();
    errors.addAll(_errors);
    for (CompilationUnit unit : getCompilationUnits()) {
      errors.addAll(unit.getParseErrors());
      errors.addAll(unit.getErrors());
    }
    return errors;
  }

  /**
   * Returns the position the new unit takes at the end of the list; it stays valid only while no
   * earlier unit is removed.
   */
  public int addCompilationUnitGetIndex(CompilationUnit cu) {
    int n = getNumCompilationUnit();
    addCompilationUnit(cu);
    return n;
  }

  /**
   * The removed unit's errors and parse errors move into the program's own list, so getErrors and
   * hasErrors still report them after the unit is gone.
   */
  public void removeCompilationUnitKeepErrors(int n) {
    List<CompilationUnit> list = getCompilationUnitList();
    CompilationUnit cu = list.getChild(n);

    list.removeChild(n);

    _errors.addAll(cu.getErrors());
    _errors.addAll(cu.getParseErrors());
  }

  public java.util.List<Problem> getWarnings() {
    java.util.List<Problem> warnings = new ArrayList<Problem>();
    warnings.addAll(_warnings);
    for (CompilationUnit unit : getCompilationUnits()) {
      warnings.addAll(unit.getParseWarnings());
      warnings.addAll(unit.getWarnings());
    }
    return warnings;
  }

  /**
   * Short-circuits at the first non-empty list, checking program-level errors, then each unit's
   * parse errors and errors.
   */
  public boolean hasErrors() {
    if (_errors.size() > 0)
      return true;

    for (CompilationUnit unit : getCompilationUnits()) {
      if (unit.getParseErrors().size() > 0)
        return true;

      if (unit.getErrors().size() > 0)
        return true;
    }

    return false;
  }

  public boolean hasWarnings() {
    if (_warnings.size() > 0)
      return true;

    for (CompilationUnit unit : getCompilationUnits()) {
      if (unit.getParseWarnings().size() > 0)
        return true;

      if (unit.getWarnings().size() > 0)
        return true;
    }

    return false;
  }

  /**
   * Errors and warnings are converted and added in the same way, errors first, so whatever
   * separates them is decided inside addProblem and the converted problem.
   */
  public void addProblems(CommonProto.CompilationProblems problems) {
    assert problems != null;

    for (CommonProto.Problem problem : problems.getErrorList()) {
      addProblem(ProtoBufConversion.convert(problem));
    }

    for (CommonProto.Problem problem : problems.getWarningList()) {
      addProblem(ProtoBufConversion.convert(problem));
    }
  }

  /**
   * Reports the problem on the first compilation unit that comes from source.
   */
  @Override
  public Problem problem(ErrorMessages errorId, Object... args) {
    // Problems reported on the program go to the first source compilation unit. A program without
    // one cannot hold problems, so the formatted message is thrown as a RuntimeException instead.
    CompilationUnit errorHandler = null;
    for (CompilationUnit u : getCompilationUnits()) {
      if (u.fromSource()) {
        errorHandler = u;
        break;
      }
    }
    if (errorHandler == null)
      throw new RuntimeException("Error in empty program: " + errorId.format(args));
    return errorHandler.problem(errorId, args);
  }

  /**
   * Reports predicates with more rule uses than the limit, unless they are
   * predicate properties.
   */
  public void checkBulkImport() {
    Object token = CompilerOptions.getProfiler().enter("checkBulkImport");

    long useLimit = getMaxUses();
    // Only level 0 is scanned. Example: with the default limit of 2048, a predicate named in 3000
    // rule constraints is reported as BULK_IMPORT with that name and 3000, unless its name is a
    // predicate property declaration.
    for (int level = 0; level < 1; level++) {
      for (Map.Entry<Predicate, Collection<TypeConstraint>> entry : predicateRuleConstraints(level).entrySet()) {
        final String name = entry.getKey().getName();
        final int useCount = entry.getValue().size();
        if (useCount > useLimit && !isPredicateProperty(name)) {
          problem(ErrorMessages.BULK_IMPORT, name, useCount);
        }
      }
    }

    CompilerOptions.getProfiler().exit(token);
  }

  /**
   * Runs the compilation unit, bulk import and predicate level error checks.
   */
  public void errorCheck() {
    // Unit checks run first, then the bulk import check, then the per-predicate checks over every
    // predicate known to the program and its units.
    Object token0 = CompilerOptions.getProfiler().enter("compilationUnitsErrorCheck");
    // Do compilation unit level checks.
    for (CompilationUnit unit : getCompilationUnits()) {
      if (unit.fromSource())
        unit.errorCheck();
    }
    CompilerOptions.getProfiler().exit(token0);

    checkBulkImport();

    // Do predicate level checks
    Object token1 = CompilerOptions.getProfiler().enter("predicatesCollectErrors");
    for (Predicate p : getAllPredicates()) {
      collectErrors(p);
    }
    CompilerOptions.getProfiler().exit(token1);
  }

  private Collection<ASTNode> reportingNodes(Predicate p) {
    assert p != null;

    Collection<ASTNode> nodes = new LinkedHashSet<ASTNode>();
    // Problems about a predicate are reported on each of its type declarations at this program's
    // level; without any, the program itself is used, which forwards to the first source unit.
    nodes.addAll((Collection<? extends ASTNode>) (Collection) typeDeclarations(p, getLevel()));

    if (nodes.isEmpty()) {
      nodes.add(this);
    }

    return nodes;
  }

  /**
   * Check for predicate specific declaration problems.
   */
  public void collectErrors(Predicate p) {
    assert p != null;

    // A one-to-one predicate that is not a refmode is accepted only as a workspace predicate;
    // otherwise DECL_ONETOONE is reported on every reporting node.
    if (p.isOneToOne() && !p.isRefMode()) {
      if (!(p instanceof WorkspacePredicate)) {
        for (ASTNode node : reportingNodes(p)) {
          node.problem(ErrorMessages.DECL_ONETOONE, p.getName());
        }
      }
    }

    // A non-pulse predicate must not use pulse entities as argument types.
    if (!p.isPulse() && !(p instanceof WorkspacePredicate)) {
      Arity arity = p.arity();

      // Predicates with a non-concrete arity skip the argument check entirely.
      if (arity.isConcrete()) {
        int numArgs = arity.intValue();
        for (int i = 0; i < numArgs; i++) {
          Option<Predicate> argType = p.argType(i);
          // This function can be called before all arguments have types.
          if (argType.isSome()) {
            Predicate pred = argType.unwrap();

            if (pred.isEntity() && pred.isPulse()) {
              for (ASTNode node : reportingNodes(p)) {
                node.problem(ErrorMessages.PULSE_ENTITY_IN_DB_LIFETIME, pred.getName(), p.getName());
              }
            }
          }
        }
      }
    }

    // Make sure type declarations are correct for refmode predicates.
    if (p.isRefMode() && p.arity().isConcrete() && p.arity().intValue() == 2) {
      Option<Predicate> optEntType = p.argType(0);
      Option<Predicate> optValType = p.argType(1);

      if (optEntType.isSome()) {
        Predicate entType = optEntType.unwrap();

        // If the predicate is pulse, but it's entity isn't, error.
        if (entType.isEntity() && p.isPulse() && !entType.isPulse()) {
          for (ASTNode node : reportingNodes(p)) {
            node.problem(ErrorMessages.PULSE_REFMODE, p.displayName(), entType.displayName());
          }
        }
      }

      // The value of a refmode must not be an entity.
      if (optValType.isSome()) {
        Predicate valType = optValType.unwrap();

        if (valType.isEntity()) {
          for (ASTNode node : reportingNodes(p)) {
            node.problem(ErrorMessages.REFMODE_VALUE_ENTITY, p.displayName(), valType.displayName());
          }
        }
      }
    }

    // Refmodes and constructors may not carry default values; each case is reported on every
    // reporting node.
    if (p.isRefMode() && p.hasDefaultValue()) {
      for (ASTNode node : reportingNodes(p)) {
        node.problem(ErrorMessages.ONETOONE_DEFAULT_VALUE, p.getName());
      }
    }

    if (p.isConstructor() && p.hasDefaultValue()) {
      for (ASTNode node : reportingNodes(p)) {
        node.problem(ErrorMessages.CONSTRUCTOR_DEFAULT_VALUE, p.getName());
      }
    }

    // A type that is not a top type but has a declaration whose right-hand side is true gets
    // TOP_TYPE_SUBTYPE, and the method returns at once, skipping its remaining declarations.
    // Otherwise each declaration reports every primitive supertype, so the same supertype is
    // reported once per declaration.
    if (p.isType() && !p.isTopType()) {
      for (TypeConstraint tc : typeDeclarations(p, getLevel())) {
        if (tc.enclosingConstraint().getRhs().isTrue()) {
          tc.problem(ErrorMessages.TOP_TYPE_SUBTYPE, p.getName(), p.topType().getName());
          return; // No further checks are necessary.
        }

        for (Predicate sup : JavaConversions.asJavaCollection(p.superTypes())) {
          if (sup.isPrimitive()) {
            tc.problem(ErrorMessages.SUBTYPE_PRIM, p.getName(), sup.getName());
          }
        }
      }
    }
  }

  public void filterConstraints() {
    // Every compilation unit is filtered, not only those from source.
    for (CompilationUnit cu : getCompilationUnits()) {
      cu.filterConstraints();
    }
  }

  private Map<ErrorMessages, Problem.Severity> _projectSeverities = new LinkedHashMap<ErrorMessages, Problem.Severity>();

  public void setProjectSeverities(Map<ErrorMessages, Problem.Severity> projSeverities) {
    // Merges into the existing map; an entry for the same message replaces the earlier severity.
    _projectSeverities.putAll(projSeverities);
  }

  /**
   * Severities not set for the project give none, so the caller keeps its own default.
   */
  public Option<Problem.Severity> projectSeverity(ErrorMessages msg) {
    Problem.Severity sev = _projectSeverities.get(msg);
    if (sev == null)
      return Option.none();
    else
      return Option.some(sev);
  }

  public Map<ErrorMessages,Problem.Severity> projectSeverities()
  {
    // Returns the live map, not a copy, so changes by the caller affect later projectSeverity
    // calls.
    return _projectSeverities;
  }

  /**
   * Starts as the empty table, so findPredicate's final lookup finds nothing until a real table is
   * set.
   */
  private PredicateTable _predicateTable = EmptyPredicateTable.INSTANCE;

  public void setPredicateTable(PredicateTable ptable) {
    assert ptable != null;
    _predicateTable = ptable;
  }

  public PredicateTable getPredicateTable() {
    return _predicateTable;
  }

  private Predicate createEquality(Predicate ent, int level) {
    // Builds a frozen built-in binary equality predicate for the given type at the given level,
    // with both argument types set to that type; it is not registered here.
    assert ent.isType();

    String name = ent.getName();
    CommonProto.PredicateInfo info = StandardLibrary.createBuiltIn(
      name, "eq_2",
      1, 1,
      true,
      name, name
    );
    BuiltInPredicate pred = new BuiltInPredicate(info, level);
    pred.setArgType(ent, 0);
    pred.setArgType(ent, 1);
    pred.setFrozen();
    return pred;
  }

  /**
   * Looks the name up in this program's maps, then among the polymorphic
   * predicates, then as an entity equality (only when create is set) and finally
   * in the predicate table. A predicate found by the later lookups is registered.
   */
  public Option<Predicate> findPredicate(String name, int level, boolean create) {
    assert name != null;
    assert level >= 0;

    // Lookups stop at the first hit: names already registered here, then polymorphic predicates,
    // then entity equality, then the predicate table.
    Option<Predicate> optP = getPredicate(name, level);
    if (optP.isSome()) {
      return optP; // found predicate?
    }

    Object macguffin = this;
    // The instanceof test holds for every Program, so the polymorphic lookup always runs once the
    // name is not registered. A polymorphic result is returned without being registered.
    if (optP.isNone() && macguffin instanceof Program) { // polymorphic function?
      optP = StandardLibrary.getPolymorphic((Program)macguffin, name, level);
      if (optP.isSome()) {
        return optP;
      }
    }

    // Example: "person:eq_2" with create set drops its last five characters to give "person"; the
    // nested lookup passes create as false so it cannot build another equality, and the equality
    // is built only when person is an entity.
    if (optP.isNone() && name.endsWith(":eq_2") && create) { // entity type?
      String entityName = name.substring(0, name.length() - 5);
      Option<Predicate> optEntPred = findPredicate(entityName, level, false);
      if (optEntPred.isSome() && optEntPred.unwrap().isEntity()) {
        optP = Option.some(createEquality(optEntPred.unwrap(), level));
      }
    }

    if (optP.isNone()) {
      PredicateTable ptable = getProgram().getPredicateTable();
      optP = ptable.lookupName(name, level);
    }

    // Only equality and table results reach this point with a value; registering them makes the
    // next lookup of the name succeed through getPredicate.
    if (optP.isSome()) {
      registerPredicate(optP.unwrap());
    }

    return optP;
  }

  /**
   * The factory is bound to this program and used for the variable declarations of the rules built
   * below.
   */
  private VarDeclFactory varDeclFactory = new VarDeclFactory(this);

  public VarDeclFactory getVarDeclFactory() {
    return varDeclFactory;
  }

  public void collectVarUses() {
    for (CompilationUnit cu : getCompilationUnits())
      cu.collectVarUses();
  }

  /**
   * Per level, maps predicate names to the predicates registered on this program.
   */
  private Map<Integer, Map<String, Predicate>> _predicateMaps = StatsMap.wrap("Program._predicateMaps", new LinkedHashMap<Integer, Map<String, Predicate>>());
  /**
   * Read only when registerPredicate handles a concrete predicate, so a display name added after a
   * predicate is registered does not reach it. The setter replaces the map object without copying
   * it.
   */
  private Map<String, String> _predicateDisplayNameMap = StatsMap.wrap("Program._predicateDisplayNameMap", new LinkedHashMap<String, String>());

  public void setPredicateDisplayNameMap(Map<String, String> map) {
    _predicateDisplayNameMap = map;
  }

  public Map<String, String> getPredicateDisplayNameMap() {
    return _predicateDisplayNameMap;
  }

  public void clearPredicates() {
    // Replaces the map instead of clearing it, so another program that shares the old map through
    // copyPredicateMaps keeps its entries and this program stops sharing with it. Each unit clears
    // its own predicates too.
    _predicateMaps = StatsMap.wrap("Program._predicateMaps", new LinkedHashMap());

    for (CompilationUnit unit : getCompilationUnits())
      unit.clearPredicates();
  }

  public void copyPredicateMaps(Program program) {
    assert program != null;
    // After this, a predicate registered or unregistered through either program is visible in
    // both, until one of them calls clearPredicates.
    this._predicateMaps = program._predicateMaps; // shares the maps, no copy is made
  }

  /**
   * Caches the answer to hasDerivationRule and hasDeltaRule in each predicate.
   */
  public void refreshHasDerivationRule() {
    // Recomputes both flags for every known predicate, overwriting any earlier value in either
    // direction.
    for (Predicate p : getAllPredicates()) {
      p.setHasDerivationRule(hasDerivationRule(p));
      p.setHasDeltaRule(hasDeltaRule(p));
    }
  }

  /**
   * Triggers type inference and caching for the predicates used by this program.
   *
   * @apilevel high-level
   */
  public void initializePredicates() {
    Object token0 = CompilerOptions.getProfiler().enter("Program.initializePredicates");

    // maxLevel always returns 0 here, so refmodes are gathered for level 0 only.
    int maxLevel = maxLevel();

    // Predicates registered on the program are initialized first, then those of each unit; the
    // units are read through the no-transform accessors.
    initializeScopePredicates(this, maxLevel);

    List<CompilationUnit> units = getCompilationUnitListNoTransform();
    for (int i = 0; i < units.getNumChildNoTransform(); i++) {
      units.getChildNoTransform(i).initializePredicates(this, maxLevel);
    }

    CompilerOptions.getProfiler().exit(token0);
  }

  /**
   * The type and refmode flags are only ever set here, never cleared; the derivation and delta
   * rule flags are overwritten with the current answer.
   */
  public void initializePredicate(Predicate p) {
    Object token0;

    token0 = CompilerOptions.getProfiler().enter("isUsedAsType");
    if (isUsedAsType(p)) {
      p.setIsUsedAsType();
    }
    CompilerOptions.getProfiler().exit(token0);

    token0 = CompilerOptions.getProfiler().enter("isDeclaredAsType");
    if (isDeclaredAsType(p)) {
      p.setIsDeclaredAsType();
    }
    CompilerOptions.getProfiler().exit(token0);

    token0 = CompilerOptions.getProfiler().enter("isDeclaredAsRefModeType");
    if (isDeclaredAsRefModeType(p)) {
      p.setIsDeclaredAsRefModeEntity();
    }
    CompilerOptions.getProfiler().exit(token0);

    token0 = CompilerOptions.getProfiler().enter("hasDerivationRule");
    p.setHasDerivationRule(hasDerivationRule(p));
    CompilerOptions.getProfiler().exit(token0);

    token0 = CompilerOptions.getProfiler().enter("hasDeltaRule");
    p.setHasDeltaRule(hasDeltaRule(p));
    CompilerOptions.getProfiler().exit(token0);

    token0 = CompilerOptions.getProfiler().enter("isRefMode");
    if (isRefMode(p)) {
      p.setIsRefMode();
    }
    CompilerOptions.getProfiler().exit(token0);
  }

  public void freezePredicateTypes(Predicate p, AssumedArgumentTypes inferredArgumentTypes) {
    Object token0 = CompilerOptions.getProfiler().enter("Program.freezePredicateTypes");

    // A frozen predicate keeps its types; each early return closes the profiler token first.
    if (p.isFrozen()) {
      CompilerOptions.getProfiler().exit(token0);
      return;
    }

    Arity arity = p.arity();
    // A predicate with a non-concrete arity gets an empty supertype set and is not marked frozen,
    // so each later call handles it again.
    if (!arity.isConcrete()) {
      CompilerOptions.getProfiler().exit(token0);
      p.setSuperTypes(Set$.MODULE$.<Predicate>empty());
      return;
    }

    Iterable<TypeConstraint> uses = predicateUses(p);
    String name = p.getSourceName();

    for (int i = 0; i < arity.intValue(); i++) {

      Option<PredicateProperty<?>> optProp = p.getPredicateProperty();
      // A default value property stops the loop after argument 0, so only that argument can get a
      // type.
      if (optProp.isSome() && optProp.unwrap() == PredicateProperties.DEFAULT_VALUE && i == 1) {
        break;
      }

      InferenceResult argType;
      // Predicate properties take their argument types from the property's own expectation instead
      // of inference; other predicates use the inferred types.
      if (p.isPredicateProperty()) {
        argType = ((PredicateProperty) p.getPredicateProperty().unwrap()).expectedType(i, getProgram());
      } else {
        Option<InferenceResult> argTypeOpt = inferredArgumentTypes.currentArgType(p, i);

        // An argument without a current type gets no type and no error, and the loop moves on to
        // the next argument.
        if (argTypeOpt.isNone()) {
          // No current type for this argument; leave it unset.
          continue;
        } else {
          argType = argTypeOpt.unwrap();
        }
      }

      // TOP and bottom are each reported once, on the first use of the predicate; with no uses at
      // all nothing is reported, though the predicate is still frozen below.
      if (argType.isTop()) {
        java.util.Iterator<TypeConstraint> it = uses.iterator();
        if (it.hasNext()) {
          it.next().problem(ErrorMessages.ARG_TYPE_UNDETERMINED, i, name);
        }
      } else if (argType.isBottom()) {
        java.util.Iterator<TypeConstraint> it = uses.iterator();
        if (it.hasNext()) {
          it.next().problem(ErrorMessages.ARG_TYPE_NO_BASE, i, name);
        }
      } else if (!argType.isConsistent()) {
        // An inconsistent type is reported only when no use already has an inconsistent inferred
        // type for this argument. The message lists the intersected types as an English
        // conjunction, which relies on the result being an IrIntersection.
        boolean needError = true;

        for (TypeConstraint use : uses) {
          if (use.inferredArgType(i).isInconsistent()) {
            needError = false;
          }
        }

        if (needError) {
          Collection<? extends SimpleInferenceResult> types = ((IrIntersection)argType).getSets();
          String message = Strings.listConjEnglish(types);

          java.util.Iterator<TypeConstraint> it = uses.iterator();
          if (it.hasNext())
            it.next().problem(ErrorMessages.ARG_TYPE_INCONSISTENT, i, name, message);
        }
      } else {
        // A consistent type must map to a predicate; failing that is an internal error, not a user
        // problem.
        Option<Predicate> typePred = PredicateUtils.predicateForType(argType);
        if (typePred.isNone()) {
          throw new InternalCompilerException("Unexpected predicate type: " + argType);
        }
        p.setArgType(typePred.unwrap(), i);
      }
    }

    // The predicate is frozen even when errors were reported above, so later calls leave it
    // unchanged.
    p.setFrozen();
    CompilerOptions.getProfiler().exit(token0);
  }

  /**
   * Creates and registers the constructor predicate of the passed refmode
   * predicate, if the refmode has a declaring compilation unit.
   */
  public void createRefmodeConstructor(Predicate refmode) {
    assert refmode != null;
    assert refmode.isRefMode();

    // Without a declaring compilation unit no constructor is created, and
    // createRefmodeConstructorRules will then fail to find one.
    Option<CompilationUnit> declCUOpt = declarationCompilationUnit(refmode);
    if (declCUOpt.isNone()) {
      return;
    }

    // The refmode must already have both argument types and a level; unwrap is used on each
    // without checks.
    Predicate entType   = refmode.argType(0).unwrap();
    Predicate valueType = refmode.argType(1).unwrap();

    // The constructor maps the value to the entity, at the refmode's level.
    Predicate constructor = TypedPredicate.newInstance(
      refmode.constructorName(),
      2L, 1L, false, Arrays.asList(valueType, entType),
      refmode.getLevel().unwrap()
    );

    // The constructor takes (value, entity), the reverse of the refmode's (entity, value), and is
    // marked one-to-one and a constructor.
    constructor.setPropertyValue(PredicateProperties.ONE_TO_ONE, true);
    constructor.setPropertyValue(PredicateProperties.CONSTRUCTOR, true);

    // The constructor takes the entity's derivation type, or derived-and-stored
    // when the entity occurs in a non-delta rule head.
    if (entType.getDerivationType() != null) {
      // The entity's own derivation type wins; the occurrence check runs only when that is null,
      // and when both fail no derivation type is set.
      constructor.setPropertyValue(PredicateProperties.DERIVATION_TYPE, entType.getDerivationType());
    } else if (predicateHasOccurrenceInNonDeltaRuleHead(entType)) {
      constructor.setPropertyValue(PredicateProperties.DERIVATION_TYPE, DerivationType.DERIVED_AND_STORED);
    }

    // Pulse, auto-numbered and sealed are copied from the entity or the refmode, each only when it
    // holds.
    if (entType.isPulse()) {
      constructor.setPropertyValue(PredicateProperties.PULSE, true);
    }

    if (refmode.isAutoNumbered()) {
      constructor.setPropertyValue(PredicateProperties.AUTONUMBERED, true);
    }

    if (refmode.isSealed()) {
      constructor.setPropertyValue(PredicateProperties.SEALED, true);
    }

    if (refmode.isLocal()) {
      constructor.setLocalName(refmode.localConstructorName());
    }

    // A local constructor is registered on every compilation unit and also on the program; a
    // non-local one only on the program.
    if (refmode.isLocal()) {
      for (CompilationUnit cu : getCompilationUnits()) {
        cu.registerPredicate(constructor);
      }
    }

    registerPredicate(constructor);
  }

  public void createRefmodeConstructorRules(Predicate refmode, CompilationUnit ruleCU) {
    assert refmode != null;
    assert refmode.isRefMode();

    Predicate entType = refmode.argType(0).unwrap();
    Predicate valueType = refmode.argType(1).unwrap();

    /**
     * Find the constructor we need to create rules for.
     */
    Option<Predicate> constructorOpt = lookupPredicate(refmode.constructorName(), refmode.getLevel().unwrap());
    // The constructor must have been registered by createRefmodeConstructor; a missing one is an
    // internal error.
    if (constructorOpt.isNone()) {
      throw new InternalCompilerException(
        "Cannot" + " locate the" + " refmode-constructor " + refmode.constructorName()
      );
    }
    Predicate constructor = constructorOpt.unwrap();
    int level = constructor.getLevel().unwrap();

    VarDeclFactory varDeclFactory = getVarDeclFactory();

    /**
     * Rules that derive the refmode predicate from its constructor.
     */
    if (constructor.getDerivationType() == DerivationType.DERIVED_AND_STORED) {

      Rule idbRule = new Rule(
        Clause.refmodeAtom(
          refmode,
          Clause.typedVarName(entType, "x"),
          Clause.typedVarName(valueType, "n")
        ),
        Clause.unaryFunctionAtom(
          constructor,
          valueType,
          "n",
          entType,
          "x"
        )
      );

      // Each rule is added to the unit, given the constructor's level and a fresh variable map,
      // then x (entity) and n (value) are declared; variable uses are collected only once both
      // declarations are in place.
      ruleCU.addClause(idbRule);
      idbRule.setLevel(level);
      idbRule.setVarDecls(StatsMap.wrap("Program.createRefModeConstructorRules", new LinkedHashMap<String, VarDecl>()));
      idbRule.addVarDecl(varDeclFactory.create("x", idbRule, InferenceResults.type(entType)));
      idbRule.addVarDecl(varDeclFactory.create("n", idbRule, InferenceResults.type(valueType)));
      idbRule.collectVarUses();

    } else if (constructor.isPulse()) {

      /**
       * For a pulse constructor, inserts are propagated to the refmode predicate.
       */
      Rule assertRule = new Rule(
        Clause.refmodeAtom(
          refmode,
          Clause.typedVarName(entType, "x"),
          Clause.typedVarName(valueType, "n")
        ).makeDelta(Delta.INSERT),
        Clause.unaryFunctionAtom(
          constructor,
          valueType,
          "n",
          entType,
          "x"
        ).makeDelta(Delta.INSERT)
      );

      ruleCU.addClause(assertRule);
      assertRule.setLevel(level);
      assertRule.setVarDecls(StatsMap.wrap("Program.createRefModeConstructorRules", new LinkedHashMap<String, VarDecl>()));
      assertRule.addVarDecl(varDeclFactory.create("x", assertRule, InferenceResults.type(entType)));
      assertRule.addVarDecl(varDeclFactory.create("n", assertRule, InferenceResults.type(valueType)));
      assertRule.collectVarUses();

    } else {

      /**
       * Otherwise, inserts into and deletes from the staged constructor
       * (@initial or @final, depending on the run stage) are propagated to the
       * refmode predicate.
       */
      Stage runStage = ruleCU.getProgram().getRunStage();

      if (runStage == Stage.INITIAL) {
        Rule assertRule = new Rule(
          Clause.refmodeAtom(
            refmode.getName(),
            Clause.typedVarName(entType, "x"),
            Clause.typedVarName(valueType, "n")
          ).makeDelta(Delta.INSERT),
          Clause.unaryFunctionAtom(
            constructor.getName() + "@initial",
            valueType,
            "n",
            entType,
            "x"
          ).makeDelta(Delta.INSERT)
        );

        ruleCU.addClause(assertRule);
        assertRule.setLevel(level);
        assertRule.setVarDecls(StatsMap.wrap("Program.createRefModeConstructorRules", new LinkedHashMap<String, VarDecl>()));
        assertRule.addVarDecl(varDeclFactory.create("x", assertRule, InferenceResults.type(entType)));
        assertRule.addVarDecl(varDeclFactory.create("n", assertRule, InferenceResults.type(valueType)));
        assertRule.collectVarUses();

        Rule retractRule = new Rule(
          Clause.refmodeAtom(
            refmode.getName(),
            Clause.typedVarName(entType, "x"),
            Clause.typedVarName(valueType, "n")
          ).makeDelta(Delta.DELETE),
          Clause.unaryFunctionAtom(
            constructor.getName() + "@initial",
            valueType,
            "n",
            entType,
            "x"
          ).makeDelta(Delta.DELETE)
        );

        ruleCU.addClause(retractRule);
        // The delete rule is marked as an auto-retraction; inserts and deletes read the same
        // staged constructor.
        retractRule.setAutoRetraction();
        retractRule.setLevel(level);
        retractRule.setVarDecls(StatsMap.wrap("Program.createRefModeConstructorRules", new LinkedHashMap<String, VarDecl>()));
        retractRule.addVarDecl(varDeclFactory.create("x", retractRule, InferenceResults.type(entType)));
        retractRule.addVarDecl(varDeclFactory.create("n", retractRule, InferenceResults.type(valueType)));
        retractRule.collectVarUses();
      } else if (runStage == Stage.FINAL) {
        Rule assertRuleFinal = new Rule(
          Clause.refmodeAtom(
            refmode.getName(),
            Clause.typedVarName(entType, "x"),
            Clause.typedVarName(valueType, "n")
          ).makeDelta(Delta.INSERT),
          Clause.unaryFunctionAtom(
            constructor.getName() + "@final",
            valueType,
            "n",
            entType,
            "x"
          ).makeDelta(Delta.INSERT)
        );

        ruleCU.addClause(assertRuleFinal);
        assertRuleFinal.setLevel(level);
        assertRuleFinal.setVarDecls(StatsMap.wrap("Program.createRefModeConstructorRules", new LinkedHashMap<String, VarDecl>()));
        assertRuleFinal.addVarDecl(varDeclFactory.create("x", assertRuleFinal, InferenceResults.type(entType)));
        assertRuleFinal.addVarDecl(varDeclFactory.create("n", assertRuleFinal, InferenceResults.type(valueType)));
        assertRuleFinal.collectVarUses();

        Rule retractRuleFinal = new Rule(
          Clause.refmodeAtom(
            refmode.getName(),
            Clause.typedVarName(entType, "x"),
            Clause.typedVarName(valueType, "n")
          ).makeDelta(Delta.DELETE),
          Clause.unaryFunctionAtom(
            constructor.getName() + "@final",
            valueType,
            "n",
            entType,
            "x"
          ).makeDelta(Delta.DELETE)
        );

        // Same pair of rules as the initial stage but reading the @final constructor; here the
        // retraction mark is set before the rule is added to the unit.
        retractRuleFinal.setAutoRetraction();
        ruleCU.addClause(retractRuleFinal);
        retractRuleFinal.setLevel(level);
        retractRuleFinal.setVarDecls(StatsMap.wrap("Program.createRefModeConstructorRules", new LinkedHashMap<String, VarDecl>()));
        retractRuleFinal.addVarDecl(varDeclFactory.create("x", retractRuleFinal, InferenceResults.type(entType)));
        retractRuleFinal.addVarDecl(varDeclFactory.create("n", retractRuleFinal, InferenceResults.type(valueType)));
        retractRuleFinal.collectVarUses();
      }
    }
  }

  /**
   * Returns the declaring compilation unit of the first real type declaration of
   * pred that has one, or none.
   */
  public Option<CompilationUnit> declarationCompilationUnit(Predicate pred) {
    // Declarations whose declaring unit is null are skipped; none is returned when no declaration
    // has one.
    Collection<Constraint> declarations = realTypeDeclarations(pred);
    if (declarations.isEmpty()) {
      return Option.none();
    } else {

      for (Constraint decl : declarations) {
        CompilationUnit cu = decl.declarationCompilationUnit();
        if (cu != null) {
          return Option.some(cu);
        }
      }
    }
    return Option.none();
  }

  /**
   * @apilevel HostJava
   */
  public Set<Predicate> syntacticallyDeclaredSupertypes(Predicate pred) {
    // Absent predicates get a fresh empty set. A present entry is the cached set itself, so a
    // caller that changes it changes the cache.
    Set<Predicate> res = syntacticallyDeclaredSupertypesMap().get(pred);
    if (res == null) {
      return StatsSet.wrap("Program.syntacticallyDeclaredSupertypes", new LinkedHashSet<Predicate>());
    } else {
      return res;
    }
  }

  public boolean isInTypeCycle(Predicate pred) {
    if (!pred.isType()) {
      return false;
    }

    // Example: when A is declared a subtype of B and B a subtype of A, B's full supertype set
    // contains A, so A is in a cycle. Only direct syntactic supertypes are tested, and non-types
    // always give false.
    for (Predicate sup : syntacticallyDeclaredSupertypes(pred)) {
      if (sup.superTypes().contains(pred)) { // true transitive cycle
        return true;
      }
    }
    return false;
  }

  /**
   * Inserts all the predicates used in this program in the PredicateMap of the
   * Program and PredicateVariables in the local
   * PredicateMaps.
   */
  public void registerPredicates() {
    // maxLevel always returns 0, so only level 0 gets fresh global and local maps before the
    // recursive collection.
    Map<Integer, Map<String, Predicate>> globalMap = StatsMap.wrap("Program.registerPredicates.global", new LinkedHashMap<Integer, Map<String, Predicate>>());
    Map<Integer, Map<String, PredicateVariable>> localMap = StatsMap.wrap("Program.registerPredicates.local", new LinkedHashMap<Integer, Map<String, PredicateVariable>>());

    for (int level = 0; level <= maxLevel(); level++) {
      globalMap.put(level, StatsMap.wrap("Program.registerPredicates.global.entry", new LinkedHashMap<String, Predicate>()));
      localMap.put(level, StatsMap.wrap("Program.registerPredicates.local.entry", new LinkedHashMap<String, PredicateVariable>()));
    }

    registerPredicates(globalMap, localMap);
  }

  /**
   * The superclass walk fills the maps first. Every global predicate is then registered on the
   * program and removed through the iterator, so the global maps end up empty. The assertions
   * require that none of them is local or a PredicateVariable.
   */
  public void registerPredicates(Map<Integer, Map<String, Predicate>> globalMap, Map<Integer, Map<String, PredicateVariable>> localMap) {
    assert globalMap != null;
    assert localMap != null;

    // First recurse through entire structure
    super.registerPredicates(globalMap, localMap);
    for (Map<String, Predicate> map : globalMap.values()) {
      Set<Map.Entry<String, Predicate>> entries = map.entrySet();
      Iterator<Map.Entry<String, Predicate>> it = entries.iterator();
      while (it.hasNext()) {
        Map.Entry<String, Predicate> entry = it.next();
        Predicate p = entry.getValue();
        assert !p.isLocal();
        assert !(p instanceof PredicateVariable);
        registerPredicate(p);
        it.remove();
      }
    }
  }


  /**
   * @aspect TypeInference
   * @apilevel HostJava
   */
  private Map<Integer, Map<Predicate, Collection<TypeConstraint>>> _typeDeclarationsMap = new LinkedHashMap<Integer, Map<Predicate, Collection<TypeConstraint>>>();

  /**
   * @aspect TypeInference
   * @apilevel HostJava
   */
  public Map<Predicate, Collection<TypeConstraint>> typeDeclarationsMap(int level) {
    // Built once per level from constraintMap, keeping only type declarations; the empty map is
    // stored before it is filled. None of the flush methods reset this cache, and
    // addOrderingPredicates writes into it directly.
    if (!_typeDeclarationsMap.containsKey(level)) {
      Map<Predicate, Collection<TypeConstraint>> typedecls = StatsMap.wrap("Program.typeDeclarationsMap", new LinkedHashMap<Predicate, Collection<TypeConstraint>>());
      _typeDeclarationsMap.put(level, typedecls);
      for (Map.Entry<Predicate, Collection<TypeConstraint>> entry : constraintMap(level).entrySet()) {
        Predicate p = entry.getKey();

        for (TypeConstraint tc : entry.getValue()) {
          if (tc.typeDeclaration()) {
            if (!typedecls.containsKey(p))
              typedecls.put(p, StatsSet.wrap("Program.typeDeclarationsMap", new LinkedHashSet<TypeConstraint>()));
            typedecls.get(p).add(tc);
          }
        }
      }
    }
    return _typeDeclarationsMap.get(level);
  }

  /**
   * @aspect TypeInference
   * @apilevel HostJava
   */
  public Collection<TypeConstraint> typeDeclarations(Predicate p, int level) {
    // Predicates without type declarations at that level get an empty set, never null.
    Map<Predicate, Collection<TypeConstraint>> map = typeDeclarationsMap(level);
    if (map.containsKey(p))
      return map.get(p);
    else {
      return Collections.emptySet();
    }
  }

  /**
   * @aspect TypeInference
   * @apilevel HostJava
   */
  public boolean isUsedAsType(Predicate p) {
    // Predicate properties and synthetic predicates are never types. A top type declaration makes
    // a predicate a type at once. Otherwise the predicate needs type declaration uses at its level
    // and must not reduce to a primitive. Example: a unary predicate declared with a primitive
    // type on its right-hand side has uses but is not used as a type.
    Collection<String> pset = StatsSet.wrap("Program.isUsedAsType", new LinkedHashSet<String>());
    if (p.isPredicateProperty() || p instanceof Synthetic) {
      return false;
    } else {
      Option<Integer> optLevel = p.getLevel();
      final int level = optLevel.isSome() ? optLevel.unwrap().intValue() : this.getLevel();

      // The predicate's level may differ from this program's level.
      for (TypeConstraint decl : typeDeclarations(p, level)) {
        if (decl.topTypeDeclaration()) {
          return true;
        }
      }

      Collection<AbstractAtom> uses = typeDeclarationUses(level).get(p);
      if (uses == null || uses.isEmpty()) {
        return false;
      } else {
        if (isUsedAsPrimitive(p, pset)) {
          return false;
        } else {
          return true;
        }
      }
    }
  }

  /**
   * Follows one chain of unary, single-key declarations. Example: A declared from B and B from a
   * primitive gives A, then B, then true. The name set records visited predicates to stop cycles:
   * with A declared from B and B from A, the walk returns false on seeing A again. Only the first
   * matching declaration of each predicate is followed.
   */
  public boolean isUsedAsPrimitive(Predicate p, Collection<String> pset) {
    pset.add(p.getName());
    Option<Integer> optLevel = p.getLevel();
    final int level = optLevel.isSome() ? optLevel.unwrap().intValue() : this.getLevel();

    Collection<TypeConstraint> defs = typeDeclarationsMap(level).get(p);
    if (defs == null || defs.isEmpty())
      return false;
    else {
      for (TypeConstraint def : defs) {
        Constraint c = def.enclosingConstraint();
        Formula lhs = c.getLhs();
        Formula rhs = c.getRhs();

        if ((lhs instanceof AbstractAtom) && (rhs instanceof AbstractAtom)) {
          AbstractAtom lhsAtom = (AbstractAtom)lhs;
          final Option<Predicate> optP = lhsAtom.lookupDecl();
          if (optP.isNone() || !p.equals(optP.unwrap())) {
            continue;
          }

          Option<Predicate> sup = ((AbstractAtom) rhs).lookupDecl();
          if (sup.isSome() && lhsAtom.arity() == 1 && lhsAtom.getKeys() == 1) {
            if (sup.unwrap().isPrimitive()) {
              return true;
            } else if (pset.contains(sup.unwrap().getName())) {
              // we have already encountered and
              // examined the predicate so we stop
              // recursion.
              return false;
            } else {
              return isUsedAsPrimitive(sup.unwrap(), pset);
            }
          }
        }
      }
    }
    return false;
  }

  /**
   * @aspect TypeInference
   * @apilevel HostJava
   */
  boolean hasDerivationRule(Predicate p) {
    // True as soon as one rule constraint at the predicate's level lies in a rule that is not a
    // delta rule; a predicate without rule constraints gives false.
    boolean result = false;
    Option<Integer> optLevel = p.getLevel();
    final int level = optLevel.isSome() ? optLevel.unwrap().intValue() : this.getLevel();
    Collection<TypeConstraint> constraints = predicateRuleConstraints(level).get(p);
    if (constraints != null) {
      for (TypeConstraint c : constraints) {
        if (!c.enclosingClause().isDeltaRule()) {
          result = true;
          break;
        }
      }
    }
    return result;
  }

  /**
   * @aspect TypeInference
   * @apilevel HostJava
   */
  boolean hasDeltaRule(Predicate p) {
    // Mirror of hasDerivationRule: true as soon as one rule constraint lies in a delta rule.
    boolean result = false;
    Option<Integer> optLevel = p.getLevel();
    final int level = optLevel.isSome() ? optLevel.unwrap().intValue() : this.getLevel();
    Collection<TypeConstraint> constraints = predicateRuleConstraints(level).get(p);
    if (constraints != null) {
      for (TypeConstraint c : constraints) {
        if (c.enclosingClause().isDeltaRule()) {
          result = true;
          break;
        }
      }
    }
    return result;
  }

  /**
   * @aspect TypeInference
   * @apilevel HostJava
   */
  boolean isRefMode(Predicate p) {
    assert p != null;
    Option<Integer> optLevel = p.getLevel();
    final int level = optLevel.isSome() ? optLevel.unwrap().intValue() : this.getLevel();
    // A null arity dumps the tree and the printed program to standard error and then raises
    // InternalCompilerException. Otherwise only binary predicates with a concrete arity can be
    // refmodes, and any constraint whose enclosing constraint is a refmode declaration makes it
    // one.
    if (p.arity() != null) {
      if (p.arity().isConcrete() && p.arity().intValue() == 2) {
        Collection<TypeConstraint> constraints = predicateConstraints(level).get(p);
        if (constraints != null) {
          for (TypeConstraint tc : constraints) {
            Constraint c = tc.enclosingConstraint();
            if (c != null && c.refModeDeclaration()) {
              return true;
            }
          }
        }
      }
    } else {
      System.err.println("###################################################");
      System.err.println("Dumping AST");
      System.err.println("###################################################");
      System.err.println(dumpTree());
      System.err.println("###################################################");
      System.err.println(pp());
      System.err.println("###################################################");
      throw new InternalCompilerException(this, "Predicate \"" + p.displayName() + "\"'s arity is null.");
    }
    return false;
  }

  private Map<Predicate, Collection<Constraint>> _typeSignaturesMap = null;

  /**
   * @aspect TypeInference
   * @apilevel HostJava
   */
  public Collection<Constraint> typeSignatures(Predicate p) {
    // Built on first use and kept for the life of the program; no flush method resets it.
    if (_typeSignaturesMap == null) {
      _typeSignaturesMap = typeSignaturesMap();
    }
    if (_typeSignaturesMap.containsKey(p))
      return _typeSignaturesMap.get(p);
    else {
      return Collections.emptySet();
    }
  }

  /**
   * @attribute syn
   */
  private Map<Predicate, Collection<Constraint>> typeSignaturesMap() {
    Map<Predicate, Collection<Constraint>> map = StatsMap.wrap("Program.typeSignaturesMap", new LinkedHashMap<Predicate, Collection<Constraint>>());
    for (CompilationUnit unit : getCompilationUnits()) {
      for (Clause c : unit.getClauses()) {
        if (c instanceof Constraint) {
          Constraint constraint = (Constraint) c;
        }
      }
    }
    return map;
  }

  /**
   * True if p is not synthetic, has rule constraints or constraints, and all of
   * them are declared in compilation units that come from source.
   */
  public boolean fromSource(Predicate p) {
    // Synthetic predicates never come from source. Otherwise every rule constraint and constraint
    // at the predicate's level must be declared in a source unit, and there must be at least one.
    // Example: a predicate with rules only in source units gives true; one more constraint from
    // another unit gives false; one with no constraints at all gives false.
    if (p.isSynthetic())
      return false;

    Option<Integer> optLevel = p.getLevel();
    final int level = optLevel.isSome() ? optLevel.unwrap().intValue() : this.getLevel();

    Collection<TypeConstraint> ruleConstraints = predicateRuleConstraints(level).get(p);
    if (ruleConstraints == null)
      ruleConstraints = Collections.emptySet();

    for (TypeConstraint constraint : ruleConstraints) {
      if (!constraint.declarationCompilationUnit().fromSource()) {
        return false;
      }
    }

    Collection<TypeConstraint> constraints = predicateConstraints(level).get(p);
    if (constraints == null)
      constraints = Collections.emptySet();

    for (TypeConstraint constraint : constraints) {
      if (!constraint.declarationCompilationUnit().fromSource()) {
        return false;
      }
    }

    return !(ruleConstraints.isEmpty() && constraints.isEmpty());
  }

  /**
   * @apilevel HostJava
   */
  public boolean predicateHasTransactionLifetime(Predicate p) {
    // Checked in order: a pulse predicate, a local predicate in an initial-stage program, a block
    // lifetime of TRANSACTION, then an inactive program. The later checks need the run stage and,
    // for isInactive, the lifetime to be set.
    if (p.isPulse())
      return true;

    // Local predicates of an initial-stage program live for the transaction.
    if (p.isLocal() && this.getRunStage() == Stage.INITIAL)
      return true;

    if (this.getLangBlockPredicateLifetime() == Lifetime.TRANSACTION)
      return true;

    if (this.isInactive())
      return true;

    return false;
  }

  /**
   * Determine if the predicate has a database lifetime.
   */
  public boolean predicateHasDatabaseLifetime(Predicate p) {
    // Database lifetime is what remains when the predicate has no transaction lifetime and the
    // block lifetime is not SESSION; a null block lifetime counts as neither.
    if (predicateHasTransactionLifetime(p))
      return false;

    if (this.getLangBlockPredicateLifetime() == Lifetime.SESSION)
      return false;

    return true;
  }

  public boolean predicateHasOccurrenceInNonDeltaRuleHead(Predicate p) {
    Option<Integer> optLevel = p.getLevel();
    final int level = optLevel.isSome() ? optLevel.unwrap().intValue() : this.getLevel();

    // True as soon as one rule constraint at the predicate's level is not a delta constraint.
    Collection<TypeConstraint> ruleConstraints = predicateRuleConstraints(level).get(p);
    if (ruleConstraints != null) {
      for (TypeConstraint c : ruleConstraints) {
        if (!c.isDelta()) {
          return true;
        }
      }
    }
    return false;
  }

  public boolean predicateOnlyOccursInDeltaRuleHead(Predicate p) {
    Option<Integer> optLevel = p.getLevel();
    final int level = optLevel.isSome() ? optLevel.unwrap().intValue() : this.getLevel();

    // True only when rule constraints exist, are non-empty and are all delta; a predicate without
    // rule constraints gives false.
    Collection<TypeConstraint> ruleConstraints = predicateRuleConstraints(level).get(p);
    if (ruleConstraints != null) {
      if (ruleConstraints.isEmpty())
        return false;

      for (TypeConstraint c : ruleConstraints) {
        if (!c.isDelta())
          return false;
      }
      return true;
    }
    return false;
  }

  public boolean predicateIsOwned(Predicate p) {
    // Calculated predicates and refmodes are never owned. Otherwise a predicate is owned when it
    // was registered with a real declaration or occurs in a non-delta rule head, and it is not
    // synthetic.
    if (p.isCalculated() || p.isRefMode()) {
      return false;
    }
    return (predicateHasRealTypeDeclaration(p) || predicateHasOccurrenceInNonDeltaRuleHead(p)) && !p.isSynthetic();
  }

  public boolean hasHeadExistentials = false;

  public void setHasHeadExistentials(boolean b) {
    // The flag can only go from false to true through this setter, so one clause with head
    // existentials marks the whole program.
    hasHeadExistentials = hasHeadExistentials || b;
  }

  public static Option<Predicate> instantiatedPredicate(Predicate poly, Predicate inst, int level) {
    // The new name joins the instance and polymorphic names as "inst:poly" before typeNamespace;
    // the lookup goes to the standard library, not this program.
    String newname = StandardLibrary.typeNamespace(inst.getName() + ":" + poly.getName());
    return StandardLibrary.getPredicate(newname, level);
  }

  /**
   * Replaces ':', '[', ']', ' ' and '$' with underscores.
   */
  public static String sanitizeForVarName(String name) {
    // Example: "a:b[c] $d" becomes "a_b_c___d".
    String s = name.replace(':', '_');
    s = s.replace('[', '_');
    s = s.replace(']', '_');
    s = s.replace(' ', '_');
    s = s.replace('$', '_');
    return s;
  }

  /**
   * Returns a new program whose source compilation units are rewritten to
   * insertion form and whose other compilation units are copied.
   */
  public Program rewriteToInsertion() {
    // The new program shares this program's optimization settings map and predicate maps rather
    // than copying them. The run stage and lifetime must be set on this program, since both
    // getters assert it. The project name and source text are not carried over.
    Program p = new Program();
    p.optimizationSettings = optimizationSettings;
    p.copyPredicateMaps(this);
    p.setPredicateTable(this.getPredicateTable());
    p.setRunStage(getRunStage());
    p.setLifetime(getLifetime());

    Option<LogicSort> optSort = getLogicSort();
    if (optSort.isSome()) {
      p.setLogicSort(optSort.unwrap());
    }

    for (CompilationUnit cu : getCompilationUnits()) {
      if (cu.fromSource()) {
        CompilationUnit cu2 = cu.rewriteToInsertion();
        p.addCompilationUnit(cu2);
      } else {
        p.addCompilationUnit(cu.fullCopy());
      }
    }
    // The level is applied to the new tree recursively, after all units have been added, and state
    // is reset before the program is returned.
    p.setLevelRecursive(getLevel());

    p.resetState();
    return p;
  }

  /**
   * Touches collection-attributes in order to force global view of the program.
   */
  public void cacheExistentialAttributes() {
    // Reading the attribute forces its collection over the whole program and caches the result.
    existentialTypes();
  }

  public void levelCheck() {
    // The level-1 flag carries across units in iteration order: a unit's level-0 type declarations
    // are reported when that unit or any earlier source unit contains a level-1 clause. Each
    // clause of a source unit also runs its own level check.
    boolean hasLevel0Decls = false;
    boolean hasLevel1Program = false;
    for (CompilationUnit cu : getCompilationUnits()) {

      if (!cu.fromSource())
        continue;

      // Discover if this is a level 1 program at all.
      for (Clause c : cu.getClauses()) {
        if (c.level() == 1) {
          hasLevel1Program = true;
        }
      }

      // In a level 1 program, level 0 type declarations are reported.
      for (Clause c : cu.getClauses()) {
        if (c.level() == 0 && c instanceof Constraint) {
          if (((Constraint) c).typeDeclaration() && hasLevel1Program) {
            c.problem(ErrorMessages.MIXED_LEVEL_RULE_DECL);
          }
        }

        c.levelCheck();
      }
    }
  }

  /**
   * Applies '-> int[x] = 1.' type pragma's to increase level.
   */
  public void setLevelOnPragma() {
    for (CompilationUnit cu : getCompilationUnits()) {
      for (Clause c : cu.getClauses()) {
        if (c instanceof Rule) {
          Rule r = (Rule) c;

          if (r.isLevelOption() && r.getHead() instanceof Eq) {
            Eq equals = (Eq) r.getHead();
            if (equals.getRhs() instanceof IntegerConstant) {
              IntegerConstant intc = (IntegerConstant) equals.getRhs();
              setLevelRecursive(intc.intValue());
            }
          }
        }
      }
    }
  }

  /**
   * Return the highest code level of the compilation units.
   *
   * @attribute syn
   */
  public int codeLevel() {
    // The maximum over all units, with 0 as the floor; an empty program has code level 0.
    int level = 0;

    for (CompilationUnit unit : getCompilationUnits()) {
      int uLevel = unit.codeLevel();

      if (level < uLevel) {
        level = uLevel;
      }
    }

    return level;
  }

  public int maxLevel() {
    // Always 0, so the per-level loops in registerPredicates, initializePredicates and the
    // registration of level-less predicates cover only level 0.
    return 0;
  }

  /**
   * Return the program at the level specified, or null if there are no
   * compilation units.
   *
   * @param level      The level in the program to extract.
   * @param makeNewVars Passed on to the compilation units.
   * @apilevel high-level
   */
  public Program programAtLevel(int level, boolean makeNewVars) {
    List<CompilationUnit> cuList = new List<CompilationUnit>();

    for (CompilationUnit cu : getCompilationUnits()) {
      CompilationUnit levelCU = cu.programAtLevel(level, makeNewVars);
      // At a level above 0, a unit that keeps clauses has HEAD_VAR_UNBOUND silenced and gets the
      // rule lang:compiler:MoReBlox[] = true appended at that level.
      if (level > 0 && levelCU.getClauseListNoTransform().getNumChildNoTransform() > 0) {
        levelCU.setSeverity(
          ErrorMessages.HEAD_VAR_UNBOUND,
          Problem.Severity.NONE
        );

        // Adds lang:compiler:MoReBlox[] = true.
        Rule r = new Rule(
          new Eq(
            new Application(new PredicateName("lang:compiler:MoReBlox"), new List<Expr>()),
            new BooleanConstant("true")
          ), Formula.getTrue(level));
        r.setLevel(level);
        r.setVarDecls(new LinkedHashMap<String,VarDecl>());
        r.collectVarUses();
        levelCU.addClause(r);
      }
      cuList.addChild(levelCU);
    }

    // Each unit contributes its level unit to the list, so null is returned only when the program
    // has no compilation units. The new program shares the predicate maps and optimization
    // settings, copies the project name and sort when set, and needs the run stage and lifetime
    // set on this program.
    if (cuList.getNumChild() > 0) {

      Program levelP = new Program();
      levelP.copyPredicateMaps(this);
      levelP.optimizationSettings = optimizationSettings;
      levelP.setPredicateTable(this.getPredicateTable());
      levelP.setRunStage(getRunStage());
      levelP.setLifetime(getLifetime());

      Option<String> optProjectName = getProjectName();
      if (optProjectName.isSome()) {
        levelP.setProjectName(optProjectName.unwrap());
      }

      Option<LogicSort> optSort = getLogicSort();
      if (optSort.isSome()) {
        levelP.setLogicSort(optSort.unwrap());
      }
      levelP.setLevel(level);
      levelP.setCompilationUnitList(cuList);
      levelP.resetState();
      return levelP;
    } else {
      return null;
    }
  }

  /**
   * @return true unless a compilation unit from source is not empty.
   */
  public boolean isEmpty() {
    // Units that do not come from source are ignored, so a program made only of such units counts
    // as empty.
    for (CompilationUnit cu : getCompilationUnits())
      if (cu.fromSource() && !cu.isEmpty())
        return false;

    return true;
  }

  public String printPredicates() {
    StringBuilder sb = new StringBuilder();
    printPredicates(sb);
    return sb.toString();
  }

  /**
   * Every unit is printed with a three-space indent, whether or not it comes from source.
   */
  public void printPredicates(StringBuilder sb) {
    sb.append("Program level predicates:\n");
    for (CompilationUnit cu : getCompilationUnits()) {
      cu.printPredicates("   ", sb);
    }
  }

  /**
   * @attribute collection
   * @aspect TypeInference
   * @apilevel HostJava
   */
  public void flushRefmodeCollection() {
    // Dropping the refmode map cache makes the next getRefModeMap call collect refmodes again.
    getRefModeMap_int_values = null;
  }

  /**
   * @apilevel HostJava
   */
  public static boolean valueEquals(Expr e, int i) {
    // Only integer constants can match. Example: the constant 3 with i = 3 gives true; any other
    // expression kind gives false.
    if (e instanceof IntegerConstant) {
      return ((IntegerConstant) e).intValue() == i;
    } else {
      return false;
    }
  }

  public Option<Predicate> lookupPredicate(String name, int level) {
    return lookupPredicate(name, level, true);
  }

  /**
   * Looks the predicate up in this program and then in the enclosing predicate
   * scope.
   */
  public Option<Predicate> lookupPredicate(String name, int level, boolean create) {
    assert name != null;
    assert level >= 0;

    // The enclosing scope is consulted only when this program finds nothing, and it receives the
    // same create flag.
    Option<Predicate> optPred = this.findPredicate(name, level, create);
    if (optPred.isNone()) {
      Option<PredicateScope> optScope = enclosingPredicateScope();
      if (optScope.isSome()) {
        optPred = optScope.unwrap().lookupPredicate(name, level, create);
      }
    }
    return optPred;
  }

  public Map<Integer, Map<String, Predicate>> getAllPredicateMaps() {
    // Unmodifiable views of the per-level maps.
    Map<Integer, Map<String, Predicate>> maps = StatsMap.wrap("PredicateScope.getAllPredicateMaps", new LinkedHashMap<Integer, Map<String, Predicate>>());

    for (Map.Entry<Integer, Map<String, Predicate>> entry : _predicateMaps.entrySet()) {
      maps.put(entry.getKey(), Collections.unmodifiableMap(entry.getValue()));
    }

    return Collections.unmodifiableMap(maps);
  }

  public Map<String, Predicate> getPredicateMap(int level) {
    assert level >= 0;

    // Returns a read-only live view of the level's map, or an immutable empty map when the level
    // has never been used.
    if (_predicateMaps.containsKey(level))
      return Collections.unmodifiableMap(_predicateMaps.get(level));
    else {
      return Collections.emptyMap();
    }
  }

  public boolean isPredicateRegistered(String name, int level) {
    assert name != null;
    assert name.length() > 0;
    assert level >= 0;

    // Only this program's own maps are checked, not the compilation units, the standard library or
    // the predicate table.
    if (_predicateMaps.containsKey(level)) {
      Map<String, Predicate> map = _predicateMaps.get(level);
      if (map.containsKey(name))
        return true;
    }

    return false;
  }

  public Option<Predicate> getPredicate(String name, int level) {
    assert name != null;
    assert level >= 0;

    Map<String, Predicate> map = getPredicateMap(level);
    if (map.containsKey(name))
      return Option.some(map.get(name));
    else {
      return Option.none();
    }
  }

  public void registerPredicate(Predicate p, int level) {
    assert p != null;
    assert level >= 0;

    // PredicateVariables may not be registered on a Program or CompilationUnit.
    ASTNode node = this;

    // Since node is this Program, the assertion reduces to p not being a PredicateVariable.
    assert !(p instanceof PredicateVariable) ||
    !(node instanceof Program) && !(node instanceof CompilationUnit);

    String name = p.getName();
    if (_predicateMaps.containsKey(level)) {
      Map<String, Predicate> map = _predicateMaps.get(level);

      // Registering the same object again changes nothing; a different object under a name already
      // taken at that level raises InternalCompilerException.
      if (map.containsKey(name)) {
        if (map.get(name) != p) {
          throw new InternalCompilerException(this,
                                              "A predicate with the name \"" +
                                              name + "\" (" + map.get(name).getClass() +
                                              ":" + System.identityHashCode(map.get(name)) +
                                              ") has already been registered at level " + level +
                                              " on " +
                                              this + " (" + System.identityHashCode(this) +
                                              ")!");
        }
      } else {
        map.put(name, p);
      }
    } else {
      Map<String, Predicate> map = StatsMap.wrap("PredicateScope.registerPredicate", new LinkedHashMap<String, Predicate>());
      map.put(name, p);
      _predicateMaps.put(level, map);
    }

    // The display name is applied only at registration time and only when the program's display
    // name map has an entry for the name.
    if (p instanceof ConcretePredicate) {
      Program prog = getProgram();

      if (prog.getPredicateDisplayNameMap().containsKey(p.getName())) {
        String displayName = prog.getPredicateDisplayNameMap().get(p.getName());
        ((ConcretePredicate)p).setDisplayName(displayName);
      }
    }

  }

  public void registerPredicate(Predicate p) {
    assert p != null;

    // A predicate with a level is registered only there; one without a level goes to every level
    // from 0 to the program's maximum level.
    Option<Integer> optLevel = p.getLevel();
    if (optLevel.isSome()) {
      int level = optLevel.unwrap().intValue();
      assert level >= 0;

      registerPredicate(p, level);
    } else {
      // A predicate without a level is registered at every level up to the
      // program's maximum level.
      int maxLevel = getProgram().maxLevel();
      for (int level = 0; level <= maxLevel; level++) {
        registerPredicate(p, level);
      }
    }
  }

  public void unregisterPredicate(Predicate p) {
    assert p != null;

    // Mirrors registerPredicate: a level-less predicate is removed from every level up to the
    // maximum level.
    Option<Integer> optLevel = p.getLevel();
    if (optLevel.isSome()) {
      int level = optLevel.unwrap();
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
    // Removal is by name, so whatever predicate is stored under that name is removed, even a
    // different object; a level without a map is ignored.
    if (_predicateMaps.containsKey(level)) {
      Map<String, Predicate> map = _predicateMaps.get(level);

      map.remove(p.getName());
    }
  }

  /**
   * Records the refmodes of each predicate and initializes the predicates
   * registered on this scope.
   */
  public void initializeScopePredicates(Program prog, int maxLevel) {
    // We record the refmode of the refmode predicate here.
    Object token0 = CompilerOptions.getProfiler().enter("determineRefModes");
    // Refmodes are assigned from the program's refmode map for each level first, so the predicate
    // initialization below already sees them.
    for (int level=0; level <= maxLevel; level++) {
      Map<Predicate,Collection<Predicate>> refModeMap = prog.getRefModeMap(level);
      for (Map.Entry<Predicate,Collection<Predicate>> entry : refModeMap.entrySet()) {
        entry.getKey().setRefModes(entry.getValue());
      }
    }
    CompilerOptions.getProfiler().exit(token0);

    Object token1 = CompilerOptions.getProfiler().enter("mapCopy");
    // The set makes a level-less predicate registered at several levels be initialized only once.
    Collection<Predicate> preds = StatsSet.wrap("PredicateScope.initializeScopePredicates", new LinkedHashSet<Predicate>());
    for (Map<String,Predicate> map : _predicateMaps.values())
      preds.addAll(map.values());
    CompilerOptions.getProfiler().exit(token1);

    Object token2 = CompilerOptions.getProfiler().enter("initializeScopePredicates");
    for (Predicate p : preds) {
      prog.initializePredicate(p);
    }
    CompilerOptions.getProfiler().exit(token2);
  }

  public void freezePredicateTypes(AssumedArgumentTypes argTypes) {
    Object token0 = CompilerOptions.getProfiler().enter("PredicateScope.freezePredicateTypes");
    // Iterates this program's live maps directly and freezes each registered predicate, frozen
    // ones being skipped inside freezePredicateTypes.
    for (Map<String,Predicate> map : _predicateMaps.values()) {
      for (Predicate p : map.values()) {
        getProgram().freezePredicateTypes(p, argTypes);
      }
    }
    CompilerOptions.getProfiler().exit(token0);
  }

  public Program() {
    super();

    // A program made this way is final only at the current rewrite phase of the shared state.
    is$Final(state().rewritePhase);
  }

  /**
   * @apilevel low-level
   */
  public void init$Children() {
    // Program has exactly one child slot, holding the list of compilation units.
    children = new ASTNode[1];
    setChild(new List(), 0);
  }
  /**
   * @apilevel low-level
   */
  public Program(List<CompilationUnit> p0) {
    setChild(p0, 0);
    // A program built from a unit list is marked final at every phase.
    is$Final(Integer.MAX_VALUE);
  }
  /**
   * @apilevel low-level
   */
  protected int numChildren() {
    return 1;
  }
  /**
   * @apilevel internal
   */
  public boolean mayHaveRewrite() {
    // Program never rewrites itself; its rewrites happen inside the compilation units.
    return false;
  }
  /**
   * @apilevel internal
   */
  public void setCompilationUnitList(List<CompilationUnit> list) {
    setChild(list, 0);
  }
  public int getNumCompilationUnit() {
    return getCompilationUnitList().getNumChild();
  }
  /**
   * @apilevel HostJava
   */
  public int getNumCompilationUnitNoTransform() {
    return getCompilationUnitListNoTransform().getNumChildNoTransform();
  }
  public CompilationUnit getCompilationUnit(int i) {
    return (CompilationUnit) getCompilationUnitList().getChild(i);
  }
  public void addCompilationUnit(CompilationUnit node) {
    // A detached program, or one without state, adds through the no-transform accessor; otherwise
    // the normal accessor is used.
    List<CompilationUnit> list = (parent == null || state == null) ? getCompilationUnitListNoTransform() : getCompilationUnitList();
    list.addChild(node);
  }
  /**
   * @apilevel HostJava
   */
  public void addCompilationUnitNoTransform(CompilationUnit node) {
    List<CompilationUnit> list = getCompilationUnitListNoTransform();
    list.addChild(node);
  }
  public void setCompilationUnit(CompilationUnit node, int i) {
    List<CompilationUnit> list = getCompilationUnitList();
    list.setChild(node, i);
  }
  public List<CompilationUnit> getCompilationUnits() {
    return getCompilationUnitList();
  }
  public List<CompilationUnit> getCompilationUnitsNoTransform() {
    return getCompilationUnitListNoTransform();
  }
  /**
   * @apilevel internal
   */
  public List<CompilationUnit> getCompilationUnitList() {
    List<CompilationUnit> list = (List<CompilationUnit>) getChild(0);
    list.getNumChild();
    return list;
  }
  /**
   * @apilevel internal
   */
  public List<CompilationUnit> getCompilationUnitListNoTransform() {
    return (List<CompilationUnit>) getChildNoTransform(0);
  }
  /**
   * @attribute syn
   * @aspect RewriteStages
   */
  private boolean collect_contributors_CollectionGroup_PHASE_COLLECTION = false;

  /**
   * @attribute syn
   * @aspect RewriteStages
   */
  @Override
protected void collect_contributors_CollectionGroup_PHASE_COLLECTION() {
    // The flag makes each flush cycle contribute only once; flushCache and flushCollectionCache
    // reset it.
    if(collect_contributors_CollectionGroup_PHASE_COLLECTION) return; // already contributed
    super.collect_contributors_CollectionGroup_PHASE_COLLECTION();
    collect_contributors_CollectionGroup_PHASE_COLLECTION = true;
  }
  /**
   * @attribute syn
   * @aspect RewriteStages
   */
  private boolean collect_contributors_CollectionGroup_HEAD_EXISTENTIALS = false;

  /**
   * @attribute syn
   * @aspect RewriteStages
   */
  @Override
protected void collect_contributors_CollectionGroup_HEAD_EXISTENTIALS() {
    // Same once-per-flush guard as the phase collection, for the head existentials collection.
    if(collect_contributors_CollectionGroup_HEAD_EXISTENTIALS) return; // already contributed
    super.collect_contributors_CollectionGroup_HEAD_EXISTENTIALS();
    collect_contributors_CollectionGroup_HEAD_EXISTENTIALS = true;
  }
  /**
   * @attribute syn
   * @aspect Unparse
   */
  public StringBuilder pp(StringBuilder sb, boolean verbose) {
    state(); // DO NOT REMOVE
	    // Only source units are printed, in unit order.
	    for (CompilationUnit unit : getCompilationUnits()) {
      if (unit.fromSource())
        unit.pp(sb, verbose);
    }
    return sb;
  }
  protected boolean realTypeDeclarationsMap_computed = false;
  protected Map<Predicate, Collection<Constraint>> realTypeDeclarationsMap_value;
  /**
   * @attribute syn
   * @aspect TypeInference
   */
  public Map<Predicate, Collection<Constraint>> realTypeDeclarationsMap() {
    // The value is recomputed on every call until it can be kept: it is stored for good only when
    // the node is final and no boundary was crossed during the computation. Example: a value
    // computed before the node is final is returned but computed again on the next call.
    if (realTypeDeclarationsMap_computed) {
      return realTypeDeclarationsMap_value;
    }
    ASTNode$State state = state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    realTypeDeclarationsMap_value = realTypeDeclarationsMap_compute();
    if (isFinal && num == state().boundariesCrossed) realTypeDeclarationsMap_computed = true;
    return realTypeDeclarationsMap_value;
  }
  /**
   * @apilevel internal
   */
  private Map<Predicate, Collection<Constraint>> realTypeDeclarationsMap_compute() {
    // Walks every non-quoted compilation unit and maps each declared predicate referenced on the
    // left-hand side of a real type declaration to that constraint. A constraint naming two
    // predicates is listed under both, and a predicate referenced twice in one left-hand side gets
    // the constraint twice.
    final Map<Predicate, Collection<Constraint>> decls = StatsMap.wrap("Program.realTypeDeclarationsMap", new LinkedHashMap<Predicate, Collection<Constraint>>());

    topdownWalk(new Walk() {
      public void apply(ASTNode node) {
        // Quoted compilation units are skipped.
        if (node instanceof CompilationUnit && !(node instanceof QuotedCompilationUnit)) {
          CompilationUnit unit = (CompilationUnit) node;
          for (int ci = 0; ci < unit.getNumClause(); ci++) {
            Clause clause = unit.getClause(ci);
            if (clause instanceof Constraint) {
              Constraint constraint = (Constraint) clause;
              if (constraint.isRealTypeDeclaration()) {

                // Map each declared predicate referenced in the lhs to this constraint.
                for (PredicateReference pref : constraint.getPredicateReferencesInLhs()) {
                  if (!pref.hasDecl()) {
                    continue;
                  }

                  Predicate pred = pref.decl();

                  if (!decls.containsKey(pred)) {
                    decls.put(pred, new ArrayList<Constraint>());
                  }

                  decls.get(pred).add(constraint);
                }
              }
            }
          }
        }
      }
    });

    return decls;
  }
  protected Map declaredArgType_Predicate_int_values;
  /**
   * @attribute syn
   * @aspect TypeInference
   */
  public Option<InferenceResult> declaredArgType(Predicate p, int i) {
    // Cached per (predicate, index) pair, keyed by a two-element list, under the same final and
    // boundary rule as the other cached attributes.
    java.util.List _parameters = new ArrayList(2);
    _parameters.add(p);
    _parameters.add(i);
    if (declaredArgType_Predicate_int_values == null) declaredArgType_Predicate_int_values = new LinkedHashMap(4);
    if (declaredArgType_Predicate_int_values.containsKey(_parameters)) {
      return (Option<InferenceResult>) declaredArgType_Predicate_int_values.get(_parameters);
    }
    ASTNode$State state = state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    Option<InferenceResult> declaredArgType_Predicate_int_value = declaredArgType_compute(p, i);
    if (isFinal && num == state().boundariesCrossed) declaredArgType_Predicate_int_values.put(_parameters, declaredArgType_Predicate_int_value);
    return declaredArgType_Predicate_int_value;
  }
  /**
   * @apilevel internal
   */
  private Option<InferenceResult> declaredArgType_compute(Predicate p, int i) {
    // Workspace predicates must already be frozen and return their stored argument type. Other
    // predicates without real declarations get none, and refmodes take the refmode path. Otherwise
    // the bound for argument i is the greatest lower bound over every declaration that asserts a
    // variable to that argument. The result is some even when no declaration does, leaving TOP.
    if (p instanceof WorkspacePredicate) {
      assert p.isFrozen();
      return Option.some(InferenceResults.type((Predicate) p.argType(i).unwrap()));
    } else {
      Collection<Constraint> constraints = realTypeDeclarations(p);
      if (constraints.isEmpty()) {
        return Option.none();
      }

      if (p.isRefMode()) {
        return declaredArgTypeForRefModeConversion(p, i);
      }

      StaticConstraintBuilder sconsBuilder = new StaticConstraintBuilder(new EntityAndDeclaredEntities(this));
      sconsBuilder.disallowVariables();
      InferenceResult res = IrIntersection.TOP;
      InferenceResult resWithoutUnaries = IrIntersection.TOP;
      // Problems go on the first declaration unless a later one asserts a variable to the
      // argument, in which case the last such declaration is used.
      ASTNode<?> errorNode = (ASTNode) constraints.iterator().next();
      for (Constraint cons : constraints) {
        Option<VarDecl> varForArg = cons.varAssertedToArg(p, i);

        if (varForArg.isSome()) {
          errorNode = cons;
          ArrayList<Formula> contrib = new ArrayList<Formula>();
          if (cons.getRhs() instanceof AbstractAtom) {
            assert cons.getRhs().contributesToTypeDeclaration();
            contrib.add(cons.getRhs());
          } else {
            for (Formula f : cons.getRhs().conjunctiveChildren()) {
              if (f.contributesToTypeDeclaration()) {
                contrib.add(f);
              }
            }
          }
          StaticConstraint<VarDecl> bodyCons = StaticConstraint.top();
          StaticConstraint<VarDecl> bodyConsWithoutUnaries = StaticConstraint.top();
          for (Formula f : contrib) {
            bodyCons = bodyCons.and(sconsBuilder.forFormula(f, false));
            // The second bound leaves out atoms whose predicate is not a type, so it shows what
            // the type atoms alone imply for the argument.
            if (!(f instanceof AbstractAtom) || ((AbstractAtom) f).decl().isType())
              bodyConsWithoutUnaries = bodyConsWithoutUnaries.and(sconsBuilder.forFormula(f, false));
          }
          res = res.glb(((StaticConstraint) bodyCons).upperBoundFor((AbstractVarDecl<VarDecl>) varForArg.unwrap()));
          resWithoutUnaries = resWithoutUnaries.glb(((StaticConstraint) bodyConsWithoutUnaries).upperBoundFor((AbstractVarDecl<VarDecl>) varForArg.unwrap()));
        }
      }

      // When the atoms that are not types narrow the bound to a type, the two results differ and
      // UNARY_TYPE_DEPRECATED is reported with the argument index, predicate name and type.
      if (res.isType() && !res.equals(resWithoutUnaries)) {
        errorNode.problem(ErrorMessages.UNARY_TYPE_DEPRECATED, i, p.getName(), res.asType().toString());
      }

      return Option.some(res);
    }
  }
  protected boolean getRuleMap_computed = false;
  protected Map<Predicate, Collection<Rule>> getRuleMap_value;
  /**
   * @attribute syn
   * @aspect TypeInference
   */
  public Map<Predicate, Collection<Rule>> getRuleMap() {
    if (getRuleMap_computed) {
      return getRuleMap_value;
    }
    ASTNode$State state = state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    getRuleMap_value = getRuleMap_compute();
    if (isFinal && num == state().boundariesCrossed) getRuleMap_computed = true;
    return getRuleMap_value;
  }
  /**
   * @apilevel internal
   */
  private Map<Predicate, Collection<Rule>> getRuleMap_compute() {
    // Merges the local rule maps of every compilation unit, source or not, into one map keyed by
    // predicate.
    final Map<Predicate, Collection<Rule>> map = new LinkedHashMap<Predicate, Collection<Rule>>();

    for (CompilationUnit unit : getCompilationUnits()) {
      for (Map.Entry<Predicate, Collection<Rule>> entry : unit.getLocalRuleMap().entrySet()) {
        final Predicate p = entry.getKey();
        Maps.collectionAddAll(map, p, entry.getValue());
      }
    }
    return map;
  }
  /**
   * @apilevel internal
   */
  public Collection<Predicate> getAllPredicates() {
    state();
	    // Built fresh on every call: the predicates registered on the program at any level plus
	    // those of every unit, with duplicates collapsed by the set.
	    Collection<Predicate> predicates = StatsSet.wrap("Program.getAllPredicates", new LinkedHashSet<Predicate>());

    // Predicates registered on this program and on each compilation unit.
    for (Map<String,Predicate> map : _predicateMaps.values())
      predicates.addAll(map.values());

    for (CompilationUnit unit : getCompilationUnits())
      predicates.addAll(unit.getAllPredicates());

    return predicates;
  }
  protected boolean syntacticallyDeclaredTopTypes_computed = false;
  protected Set<Predicate> syntacticallyDeclaredTopTypes_value;
  /**
   * @attribute syn
   * @aspect TypeInference
   */
  public Set<Predicate> syntacticallyDeclaredTopTypes() {
    if (syntacticallyDeclaredTopTypes_computed) {
      return syntacticallyDeclaredTopTypes_value;
    }
    ASTNode$State state = state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    syntacticallyDeclaredTopTypes_value = syntacticallyDeclaredTopTypes_compute();
    if (isFinal && num == state().boundariesCrossed) syntacticallyDeclaredTopTypes_computed = true;
    return syntacticallyDeclaredTopTypes_value;
  }
  /**
   * @apilevel internal
   */
  private Set<Predicate> syntacticallyDeclaredTopTypes_compute() {
    // Collects every predicate with a top type declaration, plus the entity of each refmode
    // declaration. The walk covers all compilation units, quoted ones included.
    final Set<Predicate> res = StatsSet.wrap("Program.syntacticallyDeclaredTopTypes", new LinkedHashSet<Predicate>());
    topdownWalk(new Walk() {
      @Override
      public void apply(ASTNode node) {
        if (node instanceof CompilationUnit) {
          CompilationUnit unit = (CompilationUnit) node;
          for (Clause clause : unit.getClauses()) {
            if (clause instanceof Constraint) {
              Constraint constraint = (Constraint) clause;
              if (constraint.topTypeDeclaration()) {
                Predicate pred = ((AbstractAtom) constraint.getLhs()).decl();
                assert pred != null;
                res.add(pred);
              }

              if (constraint.refModeDeclaration()) {
                Predicate pred = ((AbstractAtom) ((Conjunction) constraint.getLhs()).getFormula(0)).decl();
                assert pred != null;
                res.add(pred);
              }
            }
          }
        }
      }
    });
    return res;
  }
  protected boolean syntacticallyDeclaredSupertypesMap_computed = false;
  protected Map<Predicate, Set<Predicate>> syntacticallyDeclaredSupertypesMap_value;
  /**
   * @attribute syn
   * @aspect TypeInference
   */
  public Map<Predicate, Set<Predicate>> syntacticallyDeclaredSupertypesMap() {
    if (syntacticallyDeclaredSupertypesMap_computed) {
      return syntacticallyDeclaredSupertypesMap_value;
    }
    ASTNode$State state = state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    syntacticallyDeclaredSupertypesMap_value = syntacticallyDeclaredSupertypesMap_compute();
    if (isFinal && num == state().boundariesCrossed) syntacticallyDeclaredSupertypesMap_computed = true;
    return syntacticallyDeclaredSupertypesMap_value;
  }
  /**
   * @apilevel internal
   */
  private Map<Predicate, Set<Predicate>> syntacticallyDeclaredSupertypesMap_compute() {
    // Only constraints whose left-hand side is a unary atom over a declared variable, and whose
    // atom has a declaration, are considered. Their right-hand side must yield supertypes for that
    // variable; supertypes from several declarations of the same predicate are merged.
    final Map<Predicate, Set<Predicate>> res = StatsMap.wrap("Program.syntacticallyDeclaredSupertypesMap", new LinkedHashMap<Predicate, Set<Predicate>>());

    topdownWalk(new Walk() {
      public void apply(ASTNode node) {
        if (node instanceof CompilationUnit) {
          CompilationUnit unit = (CompilationUnit) node;
          for (Clause clause : unit.getClauses()) {
            if (!(clause instanceof Constraint)) {
              continue;
            }
            Constraint constraint = (Constraint) clause;
            if (!(constraint.getLhs() instanceof AbstractAtom)) {
              continue;
            }
            AbstractAtom leftAtom = (AbstractAtom) constraint.getLhs();
            if (leftAtom.getNumArg() != 1 || !(leftAtom.getArg(0) instanceof VarName)) {
              continue;
            }
            final VarName leftVar = (VarName) leftAtom.getArg(0);
            if (leftVar.decl() == null || !leftAtom.hasDecl()) {
              continue;
            }
            final Predicate leftPred = leftAtom.decl();
            Option<Set<Predicate>> superTypesOpt = constraint.getRhs().superTypesIfSubtypeDeclarationRhs(leftVar.decl());
            if (superTypesOpt.isNone()) {
              continue;
            }
            Set<Predicate> supers = res.get(leftPred);
            if (supers == null) {
              supers = StatsSet.wrap("Program.syntacticallyDeclaredSupertypesMap", new LinkedHashSet<Predicate>());
              res.put(leftPred, supers);
            }
            supers.addAll(superTypesOpt.unwrap());
          }
        }
      }
    });

    return res;
  }
  protected Map isDeclaredAsType_Predicate_values;
  /**
   * @attribute syn
   * @aspect TypeInference
   */
  public boolean isDeclaredAsType(Predicate p) {
    // Circular attribute: the value starts at false and is recomputed until it stops changing,
    // because isDeclaredAsType_compute recurses through supertypes that may lead back to p.
    // Example: with A and B declared as each other's subtypes and neither a top type, both stay
    // false and the loop ends after one pass. A final result is cached; otherwise the entry is
    // removed and a reset pass runs.
    Object _parameters = p;
    if (isDeclaredAsType_Predicate_values == null) isDeclaredAsType_Predicate_values = new LinkedHashMap(4);
    ASTNode$State.CircularValue _value;
    if (isDeclaredAsType_Predicate_values.containsKey(_parameters)) {
      Object _o = isDeclaredAsType_Predicate_values.get(_parameters);
      if (!(_o instanceof ASTNode$State.CircularValue)) return (Boolean) _o;
      _value = (ASTNode$State.CircularValue) _o;
    } else {
      _value = new ASTNode$State.CircularValue();
      isDeclaredAsType_Predicate_values.put(_parameters, _value);
      _value.value = false;
    }
    ASTNode$State state = state();
    if (!state.IN_CIRCLE) {
      state.IN_CIRCLE = true;
      int num = state.boundariesCrossed;
      boolean isFinal = this.is$Final();
      boolean new_isDeclaredAsType_Predicate_value;
      do {
        _value.visited = new Integer(state.CIRCLE_INDEX);
        state.CHANGE = false;
        new_isDeclaredAsType_Predicate_value = isDeclaredAsType_compute(p);
        if (new_isDeclaredAsType_Predicate_value != ((Boolean) _value.value)) {
          state.CHANGE = true;
          _value.value = new_isDeclaredAsType_Predicate_value;
        }
        state.CIRCLE_INDEX++;
      } while (state.CHANGE);
      if (isFinal && num == state().boundariesCrossed) {
        isDeclaredAsType_Predicate_values.put(_parameters, new_isDeclaredAsType_Predicate_value);
        state.LAST_CYCLE = true;
        isDeclaredAsType_compute(p);
        state.LAST_CYCLE = false;
      } else {
        isDeclaredAsType_Predicate_values.remove(_parameters);
        state.RESET_CYCLE = true;
        isDeclaredAsType_compute(p);
        state.RESET_CYCLE = false;
      }
      state.IN_CIRCLE = false;
      return new_isDeclaredAsType_Predicate_value;
    }
    // A nested call inside an open circle recomputes at most once per circle index and otherwise
    // returns the current approximation.
    if (!new Integer(state.CIRCLE_INDEX).equals(_value.visited)) {
      _value.visited = new Integer(state.CIRCLE_INDEX);
      boolean new_isDeclaredAsType_Predicate_value = isDeclaredAsType_compute(p);
      if (state.LAST_CYCLE) {
        isDeclaredAsType_Predicate_values.put(_parameters, new_isDeclaredAsType_Predicate_value);
      }
      if (state.RESET_CYCLE) {
        isDeclaredAsType_Predicate_values.remove(_parameters);
      } else if (new_isDeclaredAsType_Predicate_value != ((Boolean) _value.value)) {
        state.CHANGE = true;
        _value.value = new_isDeclaredAsType_Predicate_value;
      }
      return new_isDeclaredAsType_Predicate_value;
    }
    return (Boolean) _value.value;
  }
  /**
   * @apilevel internal
   */
  private boolean isDeclaredAsType_compute(Predicate p) {
    // Primitive types count as declared types. Predicates without a level never do. Typed
    // predicates that are types, and syntactic top types, count directly; otherwise any supertype
    // that is declared as a type makes p one.
    if (p instanceof PrimitiveType)
      return true;

    if (p.getLevel().isNone())
      return false;

    if (p instanceof TypedPredicate && p.isType())
      return true;

    if (syntacticallyDeclaredTopTypes().contains(p))
      return true;
    for (Predicate sup : syntacticallyDeclaredSupertypes(p))
      if (isDeclaredAsType(sup))
        return true;
    return false;
  }
  protected Map superTypes_Predicate_values;
  /**
   * @attribute syn
   * @aspect TypeInference
   */
  public scala.collection.Set<Predicate> superTypes(Predicate p) {
    // Cached per predicate under the same final and boundary rule as the other cached attributes;
    // flushExpectedAndInferredTypes and flushAttributes clear it.
    Object _parameters = p;
    if (superTypes_Predicate_values == null) superTypes_Predicate_values = new LinkedHashMap(4);
    if (superTypes_Predicate_values.containsKey(_parameters)) {
      return (scala.collection.Set<Predicate>) superTypes_Predicate_values.get(_parameters);
    }
    ASTNode$State state = state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    scala.collection.Set<Predicate> superTypes_Predicate_value = superTypes_compute(p);
    if (isFinal && num == state().boundariesCrossed) superTypes_Predicate_values.put(_parameters, superTypes_Predicate_value);
    return superTypes_Predicate_value;
  }
  /**
   * @apilevel internal
   */
  private scala.collection.Set<Predicate> superTypes_compute(Predicate p) {
    // A frozen predicate returns its stored supertypes. Otherwise a worklist walks the syntactic
    // supertypes, skipping non-types and those already seen, which ends cycles. A frozen supertype
    // adds its stored set, an unfrozen one adds itself, and each enqueues its own syntactic
    // supertypes. p is added last. Example: p declared from a and a from b, all unfrozen, gives
    // {a, b, p}.
    if (p.isFrozen()) {
      return p.superTypes();
    }
    GenSet<Predicate> supers = scala.collection.Set$.MODULE$.empty();
    LinkedList<Predicate> worklist = new LinkedList(syntacticallyDeclaredSupertypes(p));
    while (!worklist.isEmpty()) {
      Predicate sup = worklist.removeFirst();
      if (supers.contains(sup) || !sup.isType()) {
        continue;
      }
      if (sup.isFrozen()) {
        supers = (GenSet) ((GenSet) supers).$plus$plus(sup.superTypes(), GenSet$.MODULE$.canBuildFrom());
      } else {
        supers = (GenSet) supers.$plus(sup);
      }
      worklist.addAll(syntacticallyDeclaredSupertypes(sup));
    }
    supers = (GenSet) supers.$plus(p);
    return (scala.collection.Set<Predicate>) (Object) supers;
  }
  /**
   * @attribute syn
   * @aspect TypeInference
   */
  public boolean isDeclaredAsRefModeType(Predicate p) {
    state();
    
	 // A predicate without a level gives false. Otherwise it must be the entity atom of a refmode
	 // declaration among its own type declarations at its level.
	 if (p.getLevel().isNone()) return false;
	 int level = p.getLevel().unwrap(); 
	
    for (TypeConstraint tc : typeDeclarations(p, level)) {
      if (tc.enclosingConstraint() != null &&
          tc.enclosingConstraint().refModeDeclaration()) {
        AbstractAtom entityAtom = (AbstractAtom) ((Conjunction) tc.enclosingConstraint().getLhs()).getFormula(0);
        if (entityAtom.hasDecl() && entityAtom.decl() == p) {
          return true;
        }
      }
    }

    return false;
  }
  protected Map typeDeclarationUses_int_values;
  /**
   * @attribute syn
   * @aspect TypeInference
   */
  public Map<Predicate, Collection<AbstractAtom>> typeDeclarationUses(int level) {
    // Cached per level under the same final and boundary rule as the other cached attributes;
    // flushAttributes clears it.
    Object _parameters = level;
    if (typeDeclarationUses_int_values == null) typeDeclarationUses_int_values = new LinkedHashMap(4);
    if (typeDeclarationUses_int_values.containsKey(_parameters)) {
      return (Map<Predicate, Collection<AbstractAtom>>) typeDeclarationUses_int_values.get(_parameters);
    }
    ASTNode$State state = state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    Map<Predicate, Collection<AbstractAtom>> typeDeclarationUses_int_value = typeDeclarationUses_compute(level);
    if (isFinal && num == state().boundariesCrossed) typeDeclarationUses_int_values.put(_parameters, typeDeclarationUses_int_value);
    return typeDeclarationUses_int_value;
  }
  /**
   * @apilevel internal
   */
  private Map<Predicate, Collection<AbstractAtom>> typeDeclarationUses_compute(int level) {
    Map<Predicate, Collection<AbstractAtom>> map = new LinkedHashMap<Predicate, Collection<AbstractAtom>>();
    this.collect(TypeDeclarationUsesCollect.INSTANCE, map, level);
    return map;
  }
  protected Map getRefModeMap_int_values;
  /**
   * @attribute syn
   * @aspect TypeInference
   */
  public Map<Predicate, Collection<Predicate>> getRefModeMap(int level) {
    // Cached per level; flushRefmodeCollection and flushAttributes clear it.
    // initializeScopePredicates reads it to assign refmodes.
    Object _parameters = level;
    if (getRefModeMap_int_values == null) getRefModeMap_int_values = new LinkedHashMap(4);
    if (getRefModeMap_int_values.containsKey(_parameters)) {
      return (Map<Predicate, Collection<Predicate>>) getRefModeMap_int_values.get(_parameters);
    }
    ASTNode$State state = state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    Map<Predicate, Collection<Predicate>> getRefModeMap_int_value = getRefModeMap_compute(level);
    if (isFinal && num == state().boundariesCrossed) getRefModeMap_int_values.put(_parameters, getRefModeMap_int_value);
    return getRefModeMap_int_value;
  }
  /**
   * @apilevel internal
   */
  private Map<Predicate, Collection<Predicate>> getRefModeMap_compute(int level) {
    Map<Predicate, Collection<Predicate>> map = new LinkedHashMap<Predicate, Collection<Predicate>>();
    this.collect(CollectRefmodes.INSTANCE, map, level);
    return map;
  }
  /**
   * @attribute syn nta
   * @aspect TypeInference
   */
  public Map<Predicate, Collection<TypeConstraint>> constraintMap(int level) {
    // Not cached: each call rebuilds the union of every unit's constraint map at that level.
    // typeDeclarationsMap is built from it.
    state();
	    Map<Predicate, Collection<TypeConstraint>> map = StatsMap.wrap("Program.constraintMap", new LinkedHashMap<Predicate, Collection<TypeConstraint>>());
    for (CompilationUnit unit : getCompilationUnits()) {
      for (Map.Entry<Predicate, Collection<TypeConstraint>> entry : unit.constraintMap(level).entrySet()) {
        Predicate p = entry.getKey();

        if (!map.containsKey(p))
          map.put(p, StatsSet.wrap("Program.constraintMap", new LinkedHashSet<TypeConstraint>()));
        map.get(p).addAll(entry.getValue());
      }
    }

    return map;
  }
  protected boolean localViewRuleMap_computed = false;
  protected Map<Predicate, Collection<Rule>> localViewRuleMap_value;
  /**
   * @attribute syn
   * @aspect TypeInference
   */
  public Map<Predicate, Collection<Rule>> localViewRuleMap() {
    if (localViewRuleMap_computed) {
      return localViewRuleMap_value;
    }
    ASTNode$State state = state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    localViewRuleMap_value = localViewRuleMap_compute();
    if (isFinal && num == state().boundariesCrossed) localViewRuleMap_computed = true;
    return localViewRuleMap_value;
  }
  /**
   * @apilevel internal
   */
  private Map<Predicate, Collection<Rule>> localViewRuleMap_compute() {
    // Walks every compilation unit and maps each view rule to its view predicate; the map is
    // returned read-only.
    final Map<Predicate, Collection<Rule>> map = StatsMap.wrap("Program.localViewRuleMap", new LinkedHashMap<Predicate, Collection<Rule>>());
    this.topdownWalk(new Walk() {
      public void apply(ASTNode node) {
        assert node != null;
        if (node instanceof CompilationUnit) {
          CompilationUnit unit = (CompilationUnit) node;
          for (Clause c: unit.getClauses()) {
            if (c instanceof Rule) {
              Rule r = (Rule) c;
              if (r.isViewRule()) {
                Predicate p = r.getViewPredicate();
                if (!map.containsKey(p)) {
                  map.put(p, StatsSet.wrap("Program.localViewRuleMap", new LinkedHashSet<Rule>()));
                }
                map.get(p).add(r);
              }
            }
          }
        }
      }
    });

    return Collections.unmodifiableMap(map);
  }
  /**
   * @attribute syn
   * @aspect Unparse
   */
  @Override
public StringBuilder ppNoLevel(StringBuilder sb) {
    state(); // DO NOT REMOVE
	    // Only source units are printed, without level information.
	    for (CompilationUnit unit : getCompilationUnits()) {
      if (unit.fromSource())
        unit.ppNoLevel(sb);
    }
    return sb;
  }
  /**
   * @attribute syn
   * @aspect NameResolution
   */
  @Override
public String Define_String_freshShortName(ASTNode caller, ASTNode child) {
    // Both the short and the full fresh name come from the same global counter here, so every name
    // handed out is distinct across the whole program.
    getIndexOfChild(caller);
    return ASTNode.globalFreshName();
  }
  /**
   * @attribute syn
   * @aspect NameResolution
   */
  @Override
public String Define_String_freshName(ASTNode caller, ASTNode child) {
    getIndexOfChild(caller);
    return ASTNode.globalFreshName();
  }
  /**
   * @attribute inh
   * @aspect Module
   */
  @Override
  public Option<Module> Define_Option_Module__enclosingModule(ASTNode caller, ASTNode child) {
    // Non-module program AST nodes define enclosingModule to be empty so that it won't be inherited
    // from a parent node that is in a module but would otherwise be the wrong program.
    getIndexOfChild(caller);
    return Option.none();
  }
  /**
   * @attribute inh
   * @aspect Datalog
   */
  @Override
public boolean Define_boolean_childOfDisjunction(ASTNode caller, ASTNode child) {
    // At the root no node lies inside a disjunction, a negation or a cases expression, so each of
    // these queries ends here with false.
    getIndexOfChild(caller);
    return false;
  }
  /**
   * @attribute inh
   * @aspect Datalog
   */
  @Override
public boolean Define_boolean_childOfNegation(ASTNode caller, ASTNode child) {
    getIndexOfChild(caller);
    return false;
  }
  /**
   * @attribute inh
   * @aspect Datalog
   */
  @Override
public boolean Define_boolean_childOfCases(ASTNode caller, ASTNode child) {
    getIndexOfChild(caller);
    return false;
  }
  /**
   * @attribute inh
   * @aspect LevelStructure
   */
  @Override
public Clause Define_Clause_enclosingClause(ASTNode caller, ASTNode child) {
    // Queries arriving from the unit list end here with no enclosing clause; any other caller is
    // forwarded to the parent.
    if (caller == getCompilationUnitListNoTransform()) {
      caller.getIndexOfChild(child);
      return null;
    } else {
      return getParent().Define_Clause_enclosingClause(this, caller);
    }
  }
  /**
   * @attribute inh
   * @aspect Datalog
   */
  @Override
  public Formula Define_Formula_enclosingFormula(ASTNode caller, ASTNode child) {
    // The root answers with no enclosing formula, invocation, atom, predicate reference or
    // predicate declaration, and with false for the flags that follow.
    getIndexOfChild(caller);
    return null;
  }
  /**
   * @attribute inh
   * @aspect RewriteToInsertionForm
   */
  @Override
  public boolean Define_boolean_inConstraintBody(ASTNode caller, ASTNode child) {
    getIndexOfChild(caller);
    return false;
  }

  /**
   * @attribute inh
   * @aspect DependencyChecking
   */
  @Override
  public boolean Define_boolean_typeConstraintHead(ASTNode caller, ASTNode child) {
    getIndexOfChild(caller);
    return false;
  }

  /**
   * @attribute inh
   * @aspect TypeDeclarationColoring
   */
  @Override
  public StaticConstraint<VarDecl> Define_StaticConstraint_VarDecl__varDeclTypes(ASTNode caller, ASTNode child) {
    getIndexOfChild(caller);
    // Above all units no variable has a type constraint, so the root supplies the unconstrained
    // constraint.
    return StaticConstraint.top();
  }

  /**
   * @attribute inh
   * @aspect TypeInference
   */
  @Override
  public PredicateReference Define_PredicateReference_enclosingPredRef(ASTNode caller, ASTNode child) {
    getIndexOfChild(caller);
    return null;
  }
  /**
   * @attribute inh
   * @aspect Datalog
   */
  @Override
  public Invocation Define_Invocation_enclosingInvocation(ASTNode caller, ASTNode child) {
    getIndexOfChild(caller);
    return null;
  }
  /**
   * @attribute inh
   * @aspect Datalog
   */
  @Override
  public AbstractAtom Define_AbstractAtom_enclosingAtom(ASTNode caller, ASTNode child) {
    getIndexOfChild(caller);
    return null;
  }
  /**
   * @attribute inh
   * @aspect TypeInference
   */
  @Override
  public Option<Predicate> Define_Option_Predicate__lookupPredicate(ASTNode caller, ASTNode child, String name, int level) {
    getIndexOfChild(caller);
    assert name != null;
    assert level >= 0;
    // At the root, the lookup is done in this program.
    return lookupPredicate(name, level, true);
  }
  /**
   * @attribute inh
   * @aspect TypeInference
   */
  @Override
  public Option<Predicate> Define_Option_Predicate__lookupPredicate(ASTNode caller, ASTNode child, String name, int level, boolean create) {
    // A lookup that reaches the root runs this program's lookup, with the caller's create flag.
    getIndexOfChild(caller);
    assert name != null;
    assert level >= 0;
    // At the root, the lookup is done in this program.
    return lookupPredicate(name, level, create);
  }
  /**
   * @attribute inh
   * @aspect VarDecl
   */
  @Override
  public Collection<VarDecl> Define_Collection_VarDecl__varsInScope(ASTNode caller, ASTNode child) {
    // No variable is in scope above the compilation units, so variable lookups end here empty.
    getIndexOfChild(caller);
    return Collections.emptySet();
  }
  /**
   * @attribute inh
   * @aspect VarDecl
   */
  @Override
  public Option<VarDecl> Define_Option_VarDecl__lookupVarName(ASTNode caller, ASTNode child, String name, int level) {
    getIndexOfChild(caller);
    return Option.none();
  }
  /**
   * @attribute inh
   * @aspect CollectPredicates
   */
  @Override
  public boolean Define_boolean_predicateRegistered(ASTNode caller, ASTNode child, String name, int level) {
    getIndexOfChild(caller);
    // A name counts as registered when it is registered on this program at that level or is a
    // polymorphic name; the units and the predicate table are not consulted.
    return isPredicateRegistered(name, level) || StandardLibrary.isPolymorphic(name);
  }
  /**
   * @attribute inh
   * @aspect PolyType
   */
  @Override
  public Predicate Define_Predicate_enclosingPredDecl(ASTNode caller, ASTNode child) {
    getIndexOfChild(caller);
    return null;
  }
  /**
   * @attribute inh
   * @aspect PolyType
   */
  @Override
  public boolean Define_boolean_hasEnclosingPredDecl(ASTNode caller, ASTNode child) {
    getIndexOfChild(caller);
    return false;
  }
  /**
   * @attribute inh
   * @aspect TypeInference
   */
  @Override
  public boolean Define_boolean_usedInTypeSignature(ASTNode caller, ASTNode child) {
    getIndexOfChild(caller);
    return false;
  }
  /**
   * @attribute inh
   * @aspect TypeInference
   */
  @Override
  public boolean Define_boolean_isHigherOrder(ASTNode caller, ASTNode child) {
    getIndexOfChild(caller);
    return false;
  }
  /**
   * @attribute inh
   * @aspect DatalogSemanticAnalysis
   */
  @Override
  public boolean Define_boolean_isPredicateExpr(ASTNode caller, ASTNode child) {
    getIndexOfChild(caller);
    return false;
  }
  /**
   * @attribute inh
   * @aspect DatalogSemanticAnalysis
   */
  @Override
  public boolean Define_boolean_usedInSignature(ASTNode caller, ASTNode child) {
    getIndexOfChild(caller);
    return false;
  }
  /**
   * @attribute inh
   * @aspect DatalogSemanticAnalysis
   */
  @Override
  public boolean Define_boolean_isQuoted(ASTNode caller, ASTNode child) {
    getIndexOfChild(caller);
    return false;
  }
  /**
   * @attribute inh
   * @aspect LevelStructure
   */
  @Override
public Clause Define_Clause_enclosingClause(ASTNode caller, ASTNode child, int level) {
    // Same as the two-argument form: the unit list gets no enclosing clause, and other callers are
    // forwarded to the parent with the level.
    if (caller == getCompilationUnitListNoTransform()) {
      caller.getIndexOfChild(child);
      return null;
    } else {
      return getParent().Define_Clause_enclosingClause(this, caller, level);
    }
  }
  public ASTNode rewriteTo() {
    return super.rewriteTo();
  }
  protected boolean Program_needsPhase_computed = false;
  protected NeedsPhase Program_needsPhase_value;
  /**
   * @apilevel internal
   */
  public NeedsPhase needsPhase() {
    // Cached under the same final and boundary rule; flushCache and flushCollectionCache clear it.
    if (Program_needsPhase_computed) {
      return Program_needsPhase_value;
    }
    ASTNode$State state = state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    Program_needsPhase_value = needsPhase_compute();
    if (isFinal && num == state().boundariesCrossed) Program_needsPhase_computed = true;
    return Program_needsPhase_value;
  }
  /**
   * @apilevel internal
   */
  private NeedsPhase needsPhase_compute() {
      // The loop stops at once because this node is a Program, so the contributors of this program
      // are run once and fill the value; when none contributes, an empty NeedsPhase is created.
      ASTNode node = this;
      while (node.getParent() != null && !(node instanceof Program)) {
        node = node.getParent();
      }
      Program root = (Program) node;
      root.collect_contributors_CollectionGroup_PHASE_COLLECTION();
      if (Program_needsPhase_value == null) {
        Program_needsPhase_value = new NeedsPhase();
      }
      return Program_needsPhase_value;
    }
  protected boolean Program_existentialTypes_computed = false;
  protected Set<Predicate> Program_existentialTypes_value;
  /**
   * @apilevel internal
   */
  public Set<Predicate> existentialTypes() {
    // Cached under the same final and boundary rule; flushCache and flushCollectionCache clear it,
    // and cacheExistentialAttributes forces it.
    if (Program_existentialTypes_computed) {
      return Program_existentialTypes_value;
    }
    ASTNode$State state = state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    Program_existentialTypes_value = existentialTypes_compute();
    if (isFinal && num == state().boundariesCrossed) Program_existentialTypes_computed = true;
    return Program_existentialTypes_value;
  }
  /**
   * @apilevel internal
   */
  private Set<Predicate> existentialTypes_compute() {
      // As in needsPhase, the contributors of this program fill the set once per flush; when none
      // contributes, an empty set is created.
      ASTNode node = this;
      while (node.getParent() != null && !(node instanceof Program)) {
        node = node.getParent();
      }
      Program root = (Program) node;
      root.collect_contributors_CollectionGroup_HEAD_EXISTENTIALS();
      if (Program_existentialTypes_value == null) {
        Program_existentialTypes_value = StatsSet.wrap("Program.existentialTypes", new LinkedHashSet<Predicate>());
      }
      return Program_existentialTypes_value;
    }
}
