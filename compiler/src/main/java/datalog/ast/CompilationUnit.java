/*
 * Holds one datalog block as a syntax-tree node whose single child is the list of clauses, and
 * also serves as the scope that registers and resolves predicates by name and level. Passes run
 * over that clause list to read severity declarations, set predicate properties from declaration
 * rules, filter equalities and drop redundant atoms, each rebuilding or editing the list in place.
 * Predicates live in `_predicateMaps` keyed by level and then name; lookups try this scope first
 * and then the enclosing scopes. `proto` serializes the finished unit, grouping view rules by
 * predicate. Lazily computed attributes are cached in fields that clone and the flush methods
 * reset.
 */
package datalog.ast;

import com.dalbelix.compiler.CompilerOptions;
import com.dalbelix.compiler.ErrorMessages;
import com.dalbelix.compiler.InternalCompilerException;
import com.dalbelix.compiler.LegacySubstitution;
import com.dalbelix.compiler.Lifetime;
import com.dalbelix.compiler.LogicSort;
import com.dalbelix.compiler.Problem;
import com.dalbelix.compiler.ProtoBuf;
import com.dalbelix.compiler.ProtoBufConversion;
import com.dalbelix.compiler.Stage;
import com.dalbelix.compiler.Substitution;
import com.dalbelix.compiler.VarDecl;
import com.dalbelix.compiler.constraints.AssumedArgumentTypes;
import com.dalbelix.compiler.constraints.StaticConstraint;
import com.dalbelix.compiler.generic.CollectConstraints;
import com.dalbelix.compiler.predicates.ConcretePredicate;
import com.dalbelix.compiler.predicates.Predicate;
import com.dalbelix.compiler.predicates.PredicateVariable;
import com.dalbelix.compiler.properties.PredicateProperties;
import com.dalbelix.compiler.properties.PredicateProperty;
import com.dalbelix.compiler.util.LevelConversions;
import com.dalbelix.datastructure.Maps;
import com.dalbelix.datastructure.Option;
import com.dalbelix.datastructure.StatsMap;
import com.dalbelix.datastructure.StatsSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

// A datalog program.
public class CompilationUnit extends Syntax implements Cloneable, PredicateScope {
  
  public void flushCache() {
    // Resets the lazily cached attribute flags and the existential-types set as well as the
    // parent's caches, so the next reads recompute against the current tree.
    super.flushCache();
    containsHeadExistentials_computed = false;
    codeLevel_computed = false;
    
    CompilationUnit_existentialTypes_computed = false;
    CompilationUnit_existentialTypes_value = null;
  }
  public void flushCollectionCache() {
    // Only the collection-based attribute is reset here; `containsHeadExistentials` and
    // `codeLevel` keep their cached values.
    super.flushCollectionCache();
    CompilationUnit_existentialTypes_computed = false;
    CompilationUnit_existentialTypes_value = null;
  }
  
  public CompilationUnit clone() throws CloneNotSupportedException {
    // `super.clone` copies fields shallowly, so the cache flags below are cleared to stop the
    // clone from reusing results computed for the original tree.
    CompilationUnit node = (CompilationUnit)super.clone();
    node.containsHeadExistentials_computed = false;
    node.codeLevel_computed = false;
    node.CompilationUnit_existentialTypes_computed = false;
    node.CompilationUnit_existentialTypes_value = null;
    // The circularity and finality markers are also reset so the clone starts with fresh attribute
    // evaluation.
    node.in$Circle(false);
    node.is$Final(0);
    return node;
  }
  
  public CompilationUnit copy() {
    try {
      CompilationUnit node = (CompilationUnit)clone();
      // The copy is detached from any parent, and the children array is cloned so that replacing a
      // child in the copy leaves the original's array untouched; the child nodes themselves are
      // still shared.
      node.parent = null;
      if(children != null)
        node.children = (ASTNode[])children.clone();
      return node;
    } catch (CloneNotSupportedException e) {
    }
    // Reached only when `clone` throws, which turns the checked exception into an unchecked error.
    throw new Error("Error: clone not supported for " + getClass().getName());
  }
  
  public CompilationUnit fullCopy() {
    // Starts from the shallow copy and then replaces each non-null child with its own deep copy,
    // giving a tree that shares no nodes with this one.
    CompilationUnit tree = copy();
    if (children != null) {
      for (int i = 0; i < children.length; ++i) {
        ASTNode child = (ASTNode)children[i];
        
        if(child != null) {
          child = child.fullCopy();
          tree.setChild(child, i);
        }
      }
    }
    return tree;
  }
  
/**
 * Stays null until a caller sets it; nothing else in this class reads it.
 */
private Lifetime _langBlockPredicateLifetime = null;
  public void setLangBlockPredicateLifetime(Lifetime life) { _langBlockPredicateLifetime = life; }
  public Lifetime getLangBlockPredicateLifetime() { return _langBlockPredicateLifetime; }
  
  boolean canEquiv(Object that) { return that instanceof CompilationUnit; }
  public boolean equiv(Object that) {
    if (that instanceof CompilationUnit) {
      CompilationUnit c = (CompilationUnit)that;
      // Two units are equivalent only when the parent's check passes and their clause lists are
      // equivalent clause by clause.
      return super.equiv(that) && 
             getClauses().equiv(c.getClauses());
    }
    return false;
  }

  public CompilationUnit substitute(LegacySubstitution sub) {
    List<Clause> cls = getClauses();
    // The substituted clauses go into a fresh list that then replaces the child, so the unit
    // itself is changed and returned rather than copied.
    List<Clause> ncls = new List<Clause>();

    for (Clause c: cls) {
      ncls.addChild(c.substitute(sub));
    }

    setClauseList(ncls);
    return this;
  }

  public void checkSealing() {
    // Only `Rule` clauses take part in the sealing check; facts and other clause kinds are
    // skipped.
    for (Clause c : getClauses()) {
      if (c instanceof Rule) {
        ((Rule) c).checkSealing();
      }
    }
  }

  public boolean isLegacy() { return true; }

	public void elimRedundantAtoms() {
		for (Clause c : getClauses()) {
			if (c instanceof Rule) {
				// External aggregates of unknown kind are left untouched.
				if ((c instanceof ExternalAggregate) && ((ExternalAggregate) c).isUnknownAggregate()) {
					continue;
				}
				Formula f = ((Rule) c).getBody();
        // The body is passed false and the head true, so the same elimination applies
        // head-specific handling only to the head.
        f.elimRedundantAtoms(false);
				Formula h = ((Rule) c).getHead();
        h.elimRedundantAtoms(true);
        // Regnerate the list of variables used by this clause to reflect
        // bindings that may have been factored out when eliminating redundant
        // atoms
        c.collectVarUses();
      }
		}
	}

  /**
   * Rebuilds the clause list: plain rules get their equalities filtered and may then be dropped,
   * while external aggregates and non-rule clauses pass through unchanged and keep their order.
   */
  public void filterEqualities() {
    // Inconsistent rules are only dropped when the "removeInconsistent"
    // optimization setting is enabled.
    boolean removeInconsistent = getProgram().optimizationSettings.get("removeInconsistent").equals("true");
    List<Clause> clauses = new List<>();
    for (Clause c : getClauses()) {
      if (c instanceof Rule && !(c instanceof ExternalAggregate)) {
        Rule r = (Rule) c;
        r.filterEqualities(true);
        // A rule is kept unless it is inconsistent and removal is enabled; with the setting off,
        // inconsistent rules stay in the list.
        if (!r.isInconsistent() || !removeInconsistent) {
          clauses.add(r);
        }
      } else {
        clauses.add(c);
      }
    }
    setClauseList(clauses);
    // Runs only with assertions enabled and confirms that variable declarations and uses still
    // match after the rewrite.
    assert checkVarDeclAndUses();
  }

  public void initializePredicateProperties() {
    // Each rule is tested against every known property, so one rule can declare several
    // properties.
    for (Clause clause : getClauses()) {
      if (clause instanceof Rule) {
        Rule r = (Rule) clause;
        for (PredicateProperty prop : PredicateProperties.getAll()) {
          if (prop.isDeclaration(r)) {
            Option<String> optPredName = prop.extractPredicateName(r);
            if (optPredName.isNone()) {
              // A declaration with no extractable predicate name or value ends the property loop
              // for this rule, so later properties are not tried against it.
              break;
            }
            String predName = optPredName.unwrap();
            Option value = prop.extractValue(r);
            if (value.isNone()) {
              break;
            }

            // The name is resolved through this and the enclosing scopes; when no predicate is
            // found the declaration is silently ignored.
            Option<Predicate> optP = lookupPredicate(predName, getLevel());
            if (optP.isSome()) {
              Predicate p = optP.unwrap();

              // special case ordering before a proper check to avoid duplicate
              // errors
              if (prop.equals(PredicateProperties.ORDERING)) {
                // Ordering is recorded on the program and on the predicate before the polymorphic
                // and built-in checks, so those checks cannot stop it from being set.
                getProgram().addOrderingPredicates(p, clause);
                p.setPropertyValue(prop, value.unwrap());
              }

              if (p.isPolymorphic()) {
                problem(ErrorMessages.POLYMORPHIC_LITERAL, predName);
                // `continue` moves on to the next property for the same rule after reporting the
                // problem.
                continue;
              } else if (p.isBuiltInPredicate()) {
                problem(ErrorMessages.BUILTIN_PREDICATE_PROPERTY, predName);
                continue;
              }

              Option prev = p.getPropertyValue(prop);
              if (prev.isSome()) {
                // When the property was already set, the new value is checked against the old one;
                // the new value then replaces it whatever the check reports.
                prop.checkConsistency(r, prev.unwrap(), value.unwrap());
              }

              p.setPropertyValue(prop, value.unwrap());
            }
          }
        }
      }
    }
  }

  /**
   * Marks every predicate registered at this unit's level as pulse when the program is inactive
   * and no explicit pulse value has been given; predicates that already have a value keep it.
   */
  public void initializeDefaultPredicateProperties() {

    // if hooking in 'pulse' by default fails anywhere, it's here! look
    if (getProgram().isInactive()) {
      Map<String, Predicate> predMap = getPredicateMap(getLevel());
      for (Predicate p : predMap.values()) {
        Option<Boolean> optPulseProp = p.getPropertyValue(PredicateProperties.PULSE);
        if (optPulseProp.isNone()) {
          p.setPropertyValue(PredicateProperties.PULSE, true);
        }
      }
    }

  }

  /**
   * Serializes the unit; the block name fills both the block-name and the name fields, and
   * optional fields are written only when present.
   */
  public ProtoBuf.CompilationUnit proto(ProtoBuf.CompilationUnit.Builder builder) {
    if (getBlockName() == null) {
      // Throws with the pretty-printed unit attached when the block name was never set, because
      // the protobuf needs it.
      throw new InternalCompilerException(this, "Compilation unit has no block name!\n" + pp());
    }
    builder.setBlockName(getBlockName());
    builder.setName(getBlockName());
    if (hasDisplayName()) {
      builder.setDisplayName(getDisplayName());
    }
    if (getFileName().isSome()) {
      builder.setFileName(getFileName().unwrap());
    }
    builder.setRunStage(Stage.convert(getProgram().getRunStage()));
    builder.setLifetime(ProtoBufConversion.convert(getProgram().getLifetime()));
    Option<LogicSort> optSort = getProgram().getLogicSort();
    if (optSort.isSome()) {
      builder.setSort(ProtoBufConversion.convert(optSort.unwrap()));
    }
    builder.setLegacy(isLegacy());

    // Keyed by view predicate in insertion order, so every rule of one view is collected into one
    // builder and views are emitted in the order first seen.
    Map<Predicate,ProtoBuf.View.Builder> views = new LinkedHashMap<Predicate,ProtoBuf.View.Builder>();

    for (Clause c : getClauses()) {
      if (c instanceof Rule) {
        Rule r = (Rule) c;
        if (r.isPredicatePropertyDeclaration()) {
          continue;
        }
        Set<String> preds = new LinkedHashSet<>();
        for (PredicateReference use : r.getPredicateReferencesInHead()) {
          preds.add(use.decl().getName());
        }
      }
      ProtoBuf.Clause proto = c.protoClause();
      // Clauses whose `protoClause` returns null are left out of the output.
      if (proto != null) {
        if (c.isViewRule()) {
          // View rules are grouped under their view predicate instead of being emitted as separate
          // clauses.
          Predicate p = ((Rule)c).getViewPredicate();
          ProtoBuf.View.Builder view = views.get(p);
          if (view == null) {
            view = ProtoBuf.View.newBuilder();
            view.setPredicateName(p.getName());
            views.put(p,view);
          }
          view.addRule(proto.getRule());
        } else {
          builder.addClause(proto);
        }
      }
    }
    // The integer level is stored as the boolean form that the protobuf expects.
    builder.setLevel(LevelConversions.levelIntAsBool(getLevel()));
    for (ProtoBuf.View.Builder view : views.values()) {
      builder.addView(view.build());
    }

    // Each declared severity is written as its message code and converted severity.
    for (Map.Entry<ErrorMessages, Problem.Severity> entry : getSeverities().entrySet()) {
      builder.addSeverity(
        ProtoBuf.SeverityDeclaration.newBuilder()
        .setProblemCode(entry.getKey().toString())
        .setSeverity(ProtoBufConversion.convert(entry.getValue())));
    }

    ProtoBuf.CompilationUnit result = builder.build();
    return result;
  }

  public void flushCollectionAttributes() {
    super.flushCollectionAttributes();
    
    // The cached per-level constraint maps are dropped together with the other collection
    // attributes, so the next `predicateConstraints` call collects them again.
    flushPredicateConstraints();
    flushPredicateRuleConstraints();
  }
   public void cacheAttributes() {
    Object profileToken = CompilerOptions.getProfiler().enter("CompilationUnit.cacheAttributes");
    // The no-transform accessors are used so that caching walks the clauses as they stand without
    // setting off list rewrites.
    List<Clause> clauses = getClauseListNoTransform();
    for (int i = 0; i < clauses.getNumChildNoTransform(); ++i) {
      clauses.getChildNoTransform(i).cacheAttributes();
    }
    CompilerOptions.getProfiler().exit(profileToken);
  }
    /**
     * Folds the class hash and every clause's structural hash into one value using seed 683 and
     * multiplier 991; with no clauses the result is 676853 plus the class hash, and larger values
     * wrap around in `int` arithmetic.
     */
    public int structHash() {
    int result = 683;

    result = 991*result + getClass().hashCode();
    // Clause order matters, because each step multiplies the running result before adding the next
    // hash.
    for (Clause c : getClauses()) {
      result = 991*result + c.structHash();
    }

    return result;
  }

  /**
   * Works like the legacy-substitution overload: it rebuilds the clause list with the substituted
   * clauses and returns this same unit.
   */
  public CompilationUnit substitute(Substitution sub) {
    List<Clause> cls = getClauses();
    List<Clause> ncls = new List<Clause>();

    for (Clause c: cls) {
      ncls.addChild(c.substitute(sub));
    }

    setClauseList(ncls);
    return this;
  }

  /**
   * Keyed by level; flushing replaces the whole map instead of clearing it.
   */
  private Map<Integer,Map<Predicate,Collection<TypeConstraint>>> _predicateRuleConstraints = StatsMap.wrap("CompilationUnit._predicateRuleConstraints", new LinkedHashMap<Integer,Map<Predicate,Collection<TypeConstraint>>>());

  public void flushPredicateRuleConstraints() {
    _predicateRuleConstraints = StatsMap.wrap("CompilationUnit._predicateRuleConstraints", new LinkedHashMap<Integer,Map<Predicate,Collection<TypeConstraint>>>());
  }
  /**
   * Map from a level to a map of type constraints for local predicate definitions
   * in the compilation unit.
   */
  private Map<Integer,Map<Predicate,Collection<TypeConstraint>>> _predicateConstraints = StatsMap.wrap("CompilationUnit._predicateConstraint", new LinkedHashMap<Integer,Map<Predicate,Collection<TypeConstraint>>>());
  
  public void flushPredicateConstraints() {
    // Replacing the map drops the cached constraints for every level at once.
    _predicateConstraints = StatsMap.wrap("CompilationUnit._predicateConstraint", new LinkedHashMap<Integer,Map<Predicate,Collection<TypeConstraint>>>());
  }
  

  /**
  Collect the types of the predicate arguments used in the predicate definitions
  in this scope. Use the syntax tree nodes for lookup.
  */
  public Map<Predicate,Collection<TypeConstraint>> predicateConstraints(int level) {
    // Collects the constraints for a level on first request and keeps the result until one of the
    // flush methods replaces the cache.
    assert(level >= 0);
    if(!_predicateConstraints.containsKey(level)) {
      Map<Predicate,Collection<TypeConstraint>> collection = StatsMap.wrap("CompilationUnit.predicateConstraints", new LinkedHashMap<Predicate,Collection<TypeConstraint>>());
      // The collector fills `collection` through the tree walk that starts at this unit, for the
      // requested level only.
      this.collect(CollectConstraints.INSTANCE, collection, level);
      _predicateConstraints.put(level, collection);
    }
    return _predicateConstraints.get(level);
  }


  public void flushAttributes() {
    // Clears both constraint caches before the parent flush, so no stale per-level map survives a
    // full attribute flush.
    flushPredicateConstraints();
    flushPredicateRuleConstraints();
    super.flushAttributes();
  }

    protected Option<String> _fileName = Option.none();
  
  protected String _blockName;
  // block name with weird characters replaced with underscores
  protected String _cleanBlockName;
  
  /* Was our AST generated with the parser or not? */
  boolean fromSource;
  
  public Option<String> getFileName() { return _fileName; }
  public void setFileName(String name) { _fileName = Option.some(name); }
  
  public String getBlockName() {
    // The assertion catches reads before `setBlockName`; with assertions disabled the getter
    // returns null.
    assert _blockName != null;
    return _blockName;
  }
  
  public String getCleanBlockName() {
    assert _cleanBlockName != null;
    return _cleanBlockName;
  }
  
  /**
   * Replaces every character that is neither a letter, a digit nor an underscore with an
   * underscore; for example "my-block.v2" becomes "my_block_v2", and the length never changes.
   */
  protected static String cleanBlockName(String name) {
    char[] chars = name.toCharArray();
    for (int i=0; i < chars.length; i++) {
      // `isLetterOrDigit` accepts non-ASCII letters and digits too, so those are kept as they are.
      if (!Character.isLetterOrDigit(chars[i]) && chars[i] != '_') {
        chars[i] = '_';
      }
    }
    
    return new String(chars);
  }
  
  /**
   * Keeps the raw and cleaned names in step; the name must be non-null because `cleanBlockName`
   * dereferences it.
   */
  public void setBlockName(String name) {
    _blockName = name;
    _cleanBlockName = CompilationUnit.cleanBlockName(name);
  }
  
  // indiciates whether or not this was built from a flat file
  public boolean fromSource() { return fromSource; }

  public void setFromSource(boolean b) { fromSource = b; }
  
  ////// error collection section //////

    /**
     * A collection of error messages.
     */
  protected java.util.List<Problem> _errors = new ArrayList<Problem>();
  
  /**
   * Return the list of error strings for the program.
   */
  public java.util.List<Problem> getErrors() {
    // Returns the live list, so callers that add to it change this unit's errors.
    return _errors;
  }
  
  /** A collection of warning messages.
   */
  protected java.util.List<Problem> _warnings = new ArrayList<Problem>();
  
  /**
   * Return the list of warning messages that not not errors for the program.
   */
  public java.util.List<Problem> getWarnings() {
    return _warnings;
  }
  
  /** A collection of parse warning messages. These are collected up separately
   * because the resulting program is well formed.
   */
  protected java.util.List<Problem> _parseWarnings = new ArrayList<Problem>();
  
  /**
   * Return the list of parse warning messages for the program.
   */
  public java.util.List<Problem> getParseWarnings() {
    return _parseWarnings;
  }
  
  public void addParseWarning(Problem msg) {
    // Parse warnings are kept apart from `_warnings`, and only this method and the getter touch
    // them here.
    _parseWarnings.add(msg);
  }
  
  /** A collection of parse error messages.
   */
  protected java.util.List<Problem> _parseErrors = new ArrayList<Problem>();
  
  /**
   * Return the list of parse error messages for the program.
   */
  public java.util.List<Problem> getParseErrors() {
    return this._parseErrors;
  }
  
  public void addParseError(Problem msg) {
    this._parseErrors.add(msg);
  }

  private Option<Boolean> _trivialMemo = Option.none();

  /**
   * Error checking is simply the inherited error collection over the tree.
   */
  public void errorCheck() {
    collectErrors();
  }

   public void filterConstraints() { 
    // Each clause filters its own constraints; the unit adds no logic of its own.
    for (Clause clause : getClauses()) {
      clause.filterConstraints();
    }
  }
  
  /** Severities declared in this compilation unit, by message.
  */
  private Map<ErrorMessages, Problem.Severity> _severities = new LinkedHashMap<ErrorMessages, Problem.Severity>();
  
  public Map<ErrorMessages, Problem.Severity> getSeverities() {
    return _severities;
  }
  
  public Option<Problem.Severity> severity(ErrorMessages msg) {
    // A message with no declared severity yields none, so callers can fall back to its default.
    Problem.Severity sev = _severities.get(msg);
    if (sev == null) {
      return Option.none();
    } else{
      return Option.some(sev);
    }
  }
  
  public void setSeverity(ErrorMessages msg, Problem.Severity sev) {
    _severities.put(msg, sev);
  }
  
  /**
   * Reads severity declarations out of the clauses, then merges in pedantic and project-level
   * settings before handing over to the parent.
   */
  public void initializeSeverities() {
    java.util.List<Clause> clauses = new LinkedList<Clause>();
    
    for (Clause clause : getClauses()) {
        // A non-null message marks the clause as a severity declaration; every other clause is set
        // aside to be kept.
        ErrorMessages msg = clause.isSeverityDeclaration();
        if (msg != null) {
          Problem.Severity newSev = clause.severity(msg);
          Problem.Severity sev;
          if (_severities.containsKey(msg)) {
            // A repeated declaration is combined with the earlier one; a null result means the two
            // cannot be reconciled, so the problem is reported and the newer severity wins.
            sev = _severities.get(msg).combine(newSev);
            if (sev == null) {
              clause.problem(ErrorMessages.SEVERITY_INCONSISTENT, msg.toString());
              sev = newSev;
            }
            _severities.put(msg, sev);
          } else {
            _severities.put(msg, newSev);
          }
        } else {
          clauses.add(clause);
        }
      }
    
    // Quoted units keep their severity declarations in the tree; all other units have them removed
    // once they are recorded.
    if (!(this instanceof QuotedCompilationUnit)) {
      List<Clause> newClauses = new List<>();
      for (Clause c : clauses) {
        newClauses.addChild(c);
      }
      /* remove severity declarations from the AST */
      setClauseList(newClauses);
    }

    // Declared NOERROR severities are downgraded to WARNING.
    for (Map.Entry<ErrorMessages, Problem.Severity> entry : _severities.entrySet()) {
      // Any NOERROR that comes out of the declarations becomes WARNING here, before the pedantic
      // and project settings are merged.
      if (entry.getValue() == Problem.Severity.NOERROR) {
        entry.setValue(Problem.Severity.WARNING);
      }
    }

    // An explicit pedantic declaration takes precedence over the environment variable.
    Problem.Severity pedantic = _severities.get(ErrorMessages.pedantic);
    if (pedantic == null) {
      String env = System.getenv("LB_BLOXCOMPILER_PEDANTIC");
      if (env != null) {
        // Only "ERROR" or "error" gives error severity; any other value of the variable, including
        // the empty string, gives WARNING.
        if ("ERROR".equals(env) || "error".equals(env)) {
          pedantic = Problem.Severity.ERROR;
        } else {
          pedantic = Problem.Severity.WARNING;
        }
      }
    }

    if (pedantic != null) {
      for (ErrorMessages err : ErrorMessages.values()) {
        // Only messages whose built-in severity is NONE and that have no declaration here receive
        // the pedantic severity.
        if (err.severity() == Problem.Severity.NONE) {
          if (_severities.get(err) == null) {
            _severities.put(err, pedantic);
          }
        }
      }
    }
      
      // A project-wide severity that compares as more severe replaces the unit's own value; for
      // example a unit WARNING is raised to ERROR when the project declares ERROR, while a less
      // severe project value is ignored.
      for (Map.Entry<ErrorMessages, Problem.Severity> cuEntry : _severities.entrySet()) {
        Option<Problem.Severity> projectSevOpt = getProgram().projectSeverity(cuEntry.getKey());
        if (projectSevOpt.isSome()) {
          Problem.Severity projectSev = projectSevOpt.unwrap();
          if (projectSev.compare(cuEntry.getValue()) > 0) {
            // treat the severity as global (and therefore more severe)
            _severities.put(cuEntry.getKey(), projectSev);
          }
        }
      }
      
      // Project severities for messages this unit never mentions are then copied in unchanged.
      for (Map.Entry<ErrorMessages, Problem.Severity> projEntry : getProgram().projectSeverities().entrySet()) {
        if (!_severities.containsKey(projEntry.getKey())) {
          _severities.put(projEntry.getKey(), projEntry.getValue());
        }
      }

    // The parent's initialization runs last, after this unit's map is complete.
    super.initializeSeverities();
  }

  /** Look up the local definition of a predicate declared in this
   * scope. None is returned when the predicate is not found in this scope.
   */
  public Option<Predicate> findPredicate(String name, int level, boolean create) {
    assert(name != null);
    assert(level >= 0);

    // Searches only this scope's maps at the given level and does not consult enclosing scopes.
    Option<Predicate> optP = getPredicate(name, level);
    if (optP.isSome()) {
      return optP;
    }
    
    if(optP.isSome()) registerPredicate(optP.unwrap());
    return optP;
  }

  public void collectVarUses() { 
    // Each clause rebuilds its own variable-use lists.
    for (Clause c : getClauses()) {
      c.collectVarUses();
    }
  }

  /** A PredicateScope maintains a list of predicates declared in the scope
   * using a symbol table. Predicates at level 0 and at level 1 are stored in
   * separate maps.
   */
  // (Integer -> (String -> Predicate))
  private Map<Integer, Map<String, Predicate>> _predicateMaps = StatsMap.wrap("CompilationUnit._predicateMaps", new LinkedHashMap<Integer,Map<String,Predicate>>());

  public void clearPredicates() { _predicateMaps = StatsMap.wrap("CompilationUnit._predicateMaps", new LinkedHashMap<Integer,Map<String,Predicate>>()); }
  
  public void copyPredicateMaps(CompilationUnit unit) { 
    assert(unit != null);
    // Assigns the other unit's map object itself, so later registrations in either unit are
    // visible in both.
    _predicateMaps = unit._predicateMaps;
  }

  public void initializePredicates(Program prog, int maxLevel) {
    Object profileToken = CompilerOptions.getProfiler().enter("CompilationUnit.initializePredicates");
    initializeScopePredicates(prog, maxLevel);
    CompilerOptions.getProfiler().exit(profileToken);
  }

  public void registerPredicates(
      Map<Integer,Map<String,Predicate>> globalMap,
      Map<Integer,Map<String,PredicateVariable>> localMap) {
    assert globalMap != null;
    assert localMap != null;

    // After the parent has registered its predicates, every local predicate in the global maps is
    // moved into this scope.
    super.registerPredicates(globalMap, localMap);

    for (Map<String,Predicate> map : globalMap.values()) {
      Set<Map.Entry<String, Predicate>> entries = map.entrySet();
      for(Iterator<Map.Entry<String, Predicate>> it = entries.iterator(); it.hasNext();) {
        Map.Entry<String, Predicate> entry = it.next();
        Predicate p = entry.getValue();
        assert !(p instanceof PredicateVariable);
        if (p.isLocal()) {
          registerPredicate(p);
          // Removing through the iterator takes the entry out of the caller's global map while it
          // is being walked, so local predicates end up only in this scope.
          it.remove();
        }
      }
    }
  }

  public CompilationUnit rewriteToInsertion() {
    CompilationUnit cu = new CompilationUnit();
    for (Clause c : getClauses()) {
      if (c.isCompilerPragma()) {
        cu.addClause(c);
      } else {
        cu.addClause(c.rewriteToInsertion());
      }
    }
    
    // The result is marked as built from source and given this unit's level, block name and file
    // name, but neither the predicate maps nor the display name are carried over.
    cu.setFromSource(true);
    cu.setLevelRecursive(getLevel());
    cu.setBlockName(getBlockName());
    if(getFileName().isSome())
      cu.setFileName(getFileName().unwrap());
    
    return cu;
  }
  
  public void cacheExistentialAttributes()
    {
      super.cacheAttributes();
      containsHeadExistentials();
    }
  
  private String _displayName = null;
  public void setDisplayName(String n){
    _displayName = n;
  }
  
  public String getDisplayName(){
    return _displayName;
  }
  
  public boolean hasDisplayName(){
    return _displayName != null;
  }

  /**
   * This unit always reports a maximum level of zero.
   */
  public int maxLevel() { return 0; }
  
  public CompilationUnit programAtLevel(int level, boolean makeNewVars) {
    // Keeps only the clauses at the requested level, each deep-copied and with its variable uses
    // collected again in its new position.
    CompilationUnit cu = new CompilationUnit();
    cu.setLevel(level);
    
    for (Clause c : getClauses()) {
      if (c.level() == level) {
        Clause copy = c.lbFullCopy(makeNewVars);
        cu.addClause(copy);
        copy.collectVarUses();
      }
    }
    
    // The predicate maps are shared with this unit rather than copied.
    cu.copyPredicateMaps(this);
    cu.setFromSource(this.fromSource());
    cu.setBlockName(this.getBlockName());
    if(getFileName().isSome())
      cu.setFileName(getFileName().unwrap());
    
    return cu;
  }
  
  public boolean isEmpty() {
    return getNumClause() <= 0;
  }

  public void printPredicates(String indent, StringBuilder sb){
    sb.append(indent + "CompilationUnit predicates:\n");
    for (Clause c : getClauses()) {
      c.printPredicates(indent + "   ", sb);
    }
  }
  
  public void absorbQuotedError(Problem error) {
    _errors.add(error);
  }
  
  public void absorbQuotedWarning(Problem warning) {
    _warnings.add(warning);
  }

    /** Reuturn the predicate with the given name first checking in the current scope, 
   then in the enclosing scope, and so on until until either the predicate
   is found or the root scope is rechaed 
   */
  public Option<Predicate> lookupPredicate(String name, int level) {
    // Defaults `create` to true.
    return lookupPredicate(name, level, true);
  }

  /** Reuturn the predicate with the given name first checking in the current scope,
   then in the enclosing scope, and so on until until either the predicate
   is found or the root scope is rechaed. The create flag is passed on to
   the enclosing scopes.
   */
  public Option<Predicate> lookupPredicate(String name, int level, boolean create) {
    assert(name != null);
    assert(level >= 0);
    
    // Tries this scope first and climbs to the enclosing scope only on a miss, so a local
    // predicate hides one with the same name further out.
    Option<Predicate> optPred = findPredicate(name, level, create);
    if (optPred.isNone()) {
      Option<PredicateScope> optScope = enclosingPredicateScope();
      if (optScope.isSome()) {
        optPred = optScope.unwrap().lookupPredicate(name, level, create);
      }
    }

    return optPred;
  }

  /** Return unmodifiable views of the predicate maps of this scope. */
  public Map<Integer, Map<String, Predicate>> getAllPredicateMaps() {
    // Both the outer and the inner maps are read-only views, but the inner views still reflect
    // later registrations in this scope.
    Map<Integer, Map<String, Predicate>> maps = StatsMap.wrap("PredicateScope.getAllPredicateMaps", new LinkedHashMap<Integer, Map<String, Predicate>>());
    for (Map.Entry<Integer, Map<String, Predicate>> entry : _predicateMaps.entrySet()){
      maps.put(entry.getKey(), Collections.unmodifiableMap(entry.getValue()));
    }
    return Collections.unmodifiableMap(maps);
  }

  public Map<String, Predicate> getPredicateMap(int level) {
    assert(level >= 0);

    // An unknown level yields an empty read-only map instead of null.
    if(_predicateMaps.containsKey(level)){
      return Collections.unmodifiableMap(_predicateMaps.get(level));
    }
    return Collections.emptyMap();
  }

  public boolean isPredicateRegistered(String name, int level) {
    assert(name != null);
    // Besides being non-null, the name must be non-empty.
    assert(name.length() > 0);
    assert(level >= 0);

    if(_predicateMaps.containsKey(level)) {
      Map<String, Predicate> map = _predicateMaps.get(level);
      if(map.containsKey(name)){
        return true;
      }
    }
    return false;
  }
  
  public Option<Predicate> getPredicate(String name, int level) {
    assert(name != null);
    assert(level >= 0);

    // Goes through the read-only view, so an unknown level simply gives none.
    Map<String,Predicate> map = getPredicateMap(level);
    if (map.containsKey(name)) {
      return Option.some(map.get(name));
    }
    
    return Option.none();
  }

    /**
     * Register the given predicate in the current scope at the given level.
     */
  public void registerPredicate(Predicate p, int level) {
    assert(p != null);
    assert(level >= 0);
    ASTNode node = this;
    // Predicate variables must never be registered on a program or compilation unit.
    assert(!(p instanceof PredicateVariable) || !(node instanceof Program || node instanceof CompilationUnit));
    String name = p.getName();

    if(_predicateMaps.containsKey(level)) {
      Map<String,Predicate> map = _predicateMaps.get(level);
      // Registering the same instance again changes nothing; a different instance under a taken
      // name is an internal error that reports both identities to aid debugging.
      if(map.containsKey(name)) {
        if (map.get(name) != p) {
          throw new InternalCompilerException(this, "A predicate with the name \"" +
              name + "\" (" + map.get(name).getClass() + ":" + System.identityHashCode(map.get(name)) +
              ") has already been registered at level " +
              level + " on " + this + " (" + System.identityHashCode(this) + ")!");
        }
      } else {
        map.put(name, p);
      }
    } else {
      // The map for a level is created the first time any predicate is registered at that level.
      Map<String,Predicate> map = StatsMap.wrap("PredicateScope.registerPredicate", new LinkedHashMap<String,Predicate>());
      map.put(name, p);
      _predicateMaps.put(level, map);
    }

    if (p instanceof ConcretePredicate) {
      /* Set display name if one exists */
      Program prog = getProgram();
      // A display name recorded on the program for this predicate's name is copied onto concrete
      // predicates when they are registered.
      if (prog.getPredicateDisplayNameMap().containsKey(p.getName()))	{
        String displayName = prog.getPredicateDisplayNameMap().get(p.getName());
        ((ConcretePredicate)p).setDisplayName(displayName);
      }			
    }
  }

  public void registerPredicate(Predicate p) {
    assert(p != null);

    Option<Integer> optLevel = p.getLevel();
    if(optLevel.isSome()) {
      int level = optLevel.unwrap();
      assert(level >= 0);

      // A predicate with a declared level goes into that level's map only.
      registerPredicate(p, level);
    } else {
      // If no level declared, register predicate for all levels in the program.
      // FIXME: Is this desired behavior?
      int maxLevel = getProgram().maxLevel();
      // With no declared level the predicate is registered at every level from 0 to the program's
      // maximum; for a maximum of 1 it goes into the maps for 0 and 1.
      for(int level = 0; level <= maxLevel; ++level){
        registerPredicate(p, level);
      }
    }
  }

  /**
   * Mirrors `registerPredicate`: it removes the predicate at its declared level, or at every level
   * up to the program's maximum when it has none.
   */
  public void unregisterPredicate(Predicate p) {
    assert(p != null);
    Option<Integer> optLevel = p.getLevel();
    if(optLevel.isSome()) {
      int level = optLevel.unwrap();
      assert(level >= 0);
      unregisterPredicate(p, level);
    } else {
      // If no level declared, unregister predicate for all levels in the program.
      int maxLevel = getProgram().maxLevel();
      for(int level = 0; level <= maxLevel; ++level){
        unregisterPredicate(p, level);
      }
    }
  }

  public void unregisterPredicate(Predicate p, int level) {
    if (_predicateMaps.containsKey(level)) {
      Map<String, Predicate> map = _predicateMaps.get(level);
      // Removal is by name only, so whatever predicate holds that name at the level is removed,
      // even if it is a different instance than `p`.
      map.remove(p.getName());
    }
  }

  public void initializeScopePredicates(Program prog, int maxLevel) {
    Object refModesToken = CompilerOptions.getProfiler().enter("determineRefModes");
    // Reference modes are first pushed onto the key predicates for every level up to `maxLevel`,
    // before any predicate in this scope is initialized.
    for (int level = 0; level <= maxLevel; ++level) {
      Map<Predicate,Collection<Predicate>> refModeMap = prog.getRefModeMap(level);
      for(Map.Entry<Predicate,Collection<Predicate>> entry : refModeMap.entrySet()) {
        entry.getKey().setRefModes(entry.getValue());
      }
    }
      CompilerOptions.getProfiler().exit(refModesToken);

    Object mapCopyToken = CompilerOptions.getProfiler().enter("mapCopy");
    // Gathering into a set means a predicate registered at several levels is initialized only
    // once.
    Collection<Predicate> preds = StatsSet.wrap("PredicateScope.initializeScopePredicates", new LinkedHashSet<Predicate>());
    for(Map<String,Predicate> map : _predicateMaps.values()) {
      preds.addAll(map.values());
    }
    CompilerOptions.getProfiler().exit(mapCopyToken);

    Object initToken = CompilerOptions.getProfiler().enter("initializeScopePredicates");
    for(Predicate p : preds){
      prog.initializePredicate(p);
    }
    CompilerOptions.getProfiler().exit(initToken);
  }
  
  public void freezePredicateTypes(AssumedArgumentTypes argTypes) {
    Object profileToken = CompilerOptions.getProfiler().enter("PredicateScope.freezePredicateTypes");
    // Walks the live maps directly, so a predicate registered at more than one level is frozen
    // once per level.
    for(Map<String,Predicate> map : _predicateMaps.values()) {
      for(Predicate p : map.values()) {
        getProgram().freezePredicateTypes(p, argTypes);
      }
    }
    CompilerOptions.getProfiler().exit(profileToken);
  }
 public CompilationUnit() {
  }
  public void init$Children() {
    // A fresh unit starts with one child: an empty clause list.
    children = new ASTNode[1];
    setChild(new List(), 0);
  }
  public CompilationUnit(List<Clause> p0) {
    setChild(p0, 0);
  }
  protected int numChildren() {
    return 1;
  }
  public boolean mayHaveRewrite() {
    return false;
  }
  public void setClauseList(List<Clause> list) {
    setChild(list, 0);
  }
  public int getNumClause() {
    return getClauseList().getNumChild();
  }
  public int getNumClauseNoTransform() {
    return getClauseListNoTransform().getNumChildNoTransform();
  }
  public Clause getClause(int i) {
    return (Clause)getClauseList().getChild(i);
  }
  public void addClause(Clause node) {
    // Uses the transforming accessor only once the node is attached to a tree with state; a
    // detached node edits its list directly.
    List<Clause> list = (parent != null && state != null) ? getClauseList() : getClauseListNoTransform();
    list.addChild(node);
  }
  public void addClauseNoTransform(Clause node) {
    List<Clause> list = getClauseListNoTransform();
    list.addChild(node);
  }
  public void setClause(Clause node, int i) {
    List<Clause> list = getClauseList();
    list.setChild(node, i);
  }
  public List<Clause> getClauses() {
    return getClauseList();
  }
  public List<Clause> getClausesNoTransform() {
    return getClauseListNoTransform();
  }
  
  /** 
   * This child is used by a CompilationUnit to hold formulas.
   */
  public List<Clause> getClauseList() {
    List<Clause> list = (List<Clause>)getChild(0);
    // The count is called only for its effect on the list; its result is discarded.
    list.getNumChild();
    return list;
  }
  
  /** 
   * This child is used by a CompilationUnit to hold formulas.
   */
  public List<Clause> getClauseListNoTransform() {
    return (List<Clause>)getChildNoTransform(0);
  }
  public StringBuilder pp(StringBuilder sb, boolean verbose) {
    // Each clause is printed and terminated with a period and newline, in clause order.
    state();
    for (Clause c : getClauses()) {
      c.pp(sb, verbose);
      sb.append(".\n");
    }
    return sb;
  }
  public Map<Predicate, Collection<Rule>> getLocalRuleMap() {
    state();
    // Maps each head predicate to the rules that define it, so a rule with several head predicates
    // appears under each of them.
    Map<Predicate, Collection<Rule>> map = new LinkedHashMap<Predicate, Collection<Rule>>();
    for (Clause c : getClauses()) {
      if (!(c instanceof Rule)) continue;
      Rule r = (Rule)c;
      for (PredicateReference use : r.getPredicateReferencesInHead()) {
        Predicate p = use.decl();
        Maps.collectionAdd(map, p, r);
      }
    }
    return map;
  }
  public Collection<Predicate> getAllPredicates() {
    state();
    // A set, so a predicate registered at several levels appears once, in first-registration
    // order.
    Collection<Predicate> predicates = StatsSet.wrap("CompilationUnit.getAllPredicates", new LinkedHashSet<Predicate>());
    for (Map<String,Predicate> map : _predicateMaps.values()) {
      predicates.addAll(map.values());
    }
    return predicates;
  }
  public Map<Predicate, Collection<TypeConstraint>> constraintMap(int level) {
    state();
    assert level >= 0;
    return predicateConstraints(level);
  }
  protected boolean containsHeadExistentials_computed = false;
  protected boolean containsHeadExistentials_value;
  /**
   * Computes on first use; the result is cached only when the node is final and no boundary was
   * crossed while computing, otherwise the next call computes again.
   */
  public boolean containsHeadExistentials() {
    if (containsHeadExistentials_computed) {
      return containsHeadExistentials_value;
    }
    ASTNode$State state = state();
      int num = state.boundariesCrossed;
      boolean isFinal = this.is$Final();
      containsHeadExistentials_value = containsHeadExistentials_compute();
      if (isFinal && num == state().boundariesCrossed) containsHeadExistentials_computed = true;
    return containsHeadExistentials_value;
  }
  private boolean containsHeadExistentials_compute() {
    // True as soon as any clause has at least one head existential; an empty unit gives false.
    for (Clause c : getClauses()) {
      if (c.headExistentials().size() > 0) {
        return true;
      }
    }

    return false;
  }
  protected boolean codeLevel_computed = false;
  protected int codeLevel_value;
  public int codeLevel() {
    if (codeLevel_computed) {
      return codeLevel_value;
    }
    ASTNode$State state = state();
      int num = state.boundariesCrossed;
      boolean isFinal = this.is$Final();
      codeLevel_value = codeLevel_compute();
      if (isFinal && num == state().boundariesCrossed) codeLevel_computed = true;
    return codeLevel_value;
  }
  /**
   * The highest clause level, starting from 0, so an empty unit gives 0.
   */
  private int codeLevel_compute() {
    int level = 0;
    for (Clause c : getClauses()) {
      int cLevel = c.getLevel();
      if (level < cLevel) {
        level = cLevel;
      }
    }

    return level;
  }
  public StringBuilder ppNoLevel(StringBuilder sb) {
    state();
    for (Clause c : getClauses()) {
      c.ppNoLevel(sb);
      // Unlike `pp`, levels are left out and each clause is followed by a blank line.
      sb.append(".\n\n");
    }
    return sb;
  }
  public Clause enclosingClause() {
    state();
    // These lookups are not answered here and are passed up to the parent's equations.
    Clause enclosingClause_value = getParent().Define_Clause_enclosingClause(this, null);
    return enclosingClause_value;
  }
  public Formula enclosingFormula() {
    state();
    Formula enclosingFormula_value = getParent().Define_Formula_enclosingFormula(this, null);
    return enclosingFormula_value;
  }
  public Option<VarDecl> lookupVarName(String name, int level) {
    state();
    Option<VarDecl> lookupVarName_String_int_value = getParent().Define_Option_VarDecl__lookupVarName(this, null, name, level);
    return lookupVarName_String_int_value;
  }
  public Clause enclosingClause(int level) {
    state();
    Clause enclosingClause_int_value = getParent().Define_Clause_enclosingClause(this, null, level);
    return enclosingClause_int_value;
  }
  /**
   * As the root of its clauses, the unit supplies defaults for inherited attributes: no clause is
   * a rule head, there is no enclosing module and no enclosing clause.
   */
  public boolean Define_boolean_ruleHead(ASTNode caller, ASTNode child) {
    getIndexOfChild(caller);
    return false;
  }
  public Option<Module> Define_Option_Module__enclosingModule(ASTNode caller, ASTNode child) {
    getIndexOfChild(caller);
    return Option.none();
  }
  public Clause Define_Clause_enclosingClause(ASTNode caller, ASTNode child) {
    getIndexOfChild(caller);
    return null;
  }
  public boolean Define_boolean__skipFreeVarNameCheck(ASTNode caller, ASTNode child) {
    getIndexOfChild(caller);
    // Descendants of a compilation unit skip the free-variable name check.
    return true;
  }
  public StaticConstraint<VarDecl> Define_StaticConstraint_VarDecl__varDeclTypes(ASTNode caller, ASTNode child) {
    getIndexOfChild(caller);
    // Variable declarations start from the top constraint, so no type restriction is inherited
    // from the unit.
    return StaticConstraint.top();
  }
  public Option<Predicate> Define_Option_Predicate__lookupPredicate(ASTNode caller, ASTNode child, String name, int level) {
    getIndexOfChild(caller);
    assert(name != null);
    assert(level >= 0);
    // Predicate lookups from the clauses resolve through this scope and then the enclosing ones.
    return lookupPredicate(name, level, true);
  }
  public Option<Predicate> Define_Option_Predicate__lookupPredicate(ASTNode caller, ASTNode child, String name, int level, boolean create) {
    getIndexOfChild(caller);
    assert(name != null);
    assert(level >= 0);
    return lookupPredicate(name, level, create);
  }
  public boolean Define_boolean_predicateRegistered(ASTNode caller, ASTNode child, String name, int level) {
    getIndexOfChild(caller);
    // Checks this scope's own maps first and then asks the unit's own parent chain.
    return isPredicateRegistered(name, level) ||  predicateRegistered(name, level);
  }
  public boolean Define_boolean_isQuoted(ASTNode caller, ASTNode child) {
    getIndexOfChild(caller);
    // Clauses directly under an ordinary unit are not quoted.
    return false;
  }
  public Clause Define_Clause_enclosingClause(ASTNode caller, ASTNode child, int level) {
    getIndexOfChild(caller);
    return null;
  }
  public ASTNode rewriteTo() {
    return super.rewriteTo();
  }
  protected boolean CompilationUnit_existentialTypes_computed = false;
  protected Set<Predicate> CompilationUnit_existentialTypes_value;
  /**
   * Follows the same caching rule as the other lazy attributes, storing the collected set of
   * predicates in the field that the flush methods reset.
   */
  public Set<Predicate> existentialTypes() {
    if (CompilationUnit_existentialTypes_computed) {
      return CompilationUnit_existentialTypes_value;
    }
    ASTNode$State state = state();
      int num = state.boundariesCrossed;
      boolean isFinal = this.is$Final();
      CompilationUnit_existentialTypes_value = existentialTypes_compute();
      if (isFinal && num == state().boundariesCrossed) CompilationUnit_existentialTypes_computed = true;
    return CompilationUnit_existentialTypes_value;
  }
  private Set<Predicate> existentialTypes_compute() {  ASTNode node = this;
	    // Climbs to the nearest `Program` ancestor, because the collection is gathered from the
	    // root of the tree.
	    while (node.getParent() != null && !(node instanceof Program))
	      node = node.getParent();
	    Program root = (Program) node;
	    // The root gathers the head-existential contributions; if the field is still null
	    // afterwards, an empty set is installed so callers never get null.
	    root.collect_contributors_CollectionGroup_HEAD_EXISTENTIALS();
	    if (CompilationUnit_existentialTypes_value == null)
	      CompilationUnit_existentialTypes_value = StatsSet.wrap("CompilationUnit.existentialTypes", new LinkedHashSet<Predicate>());
	    return CompilationUnit_existentialTypes_value;
	}

}
