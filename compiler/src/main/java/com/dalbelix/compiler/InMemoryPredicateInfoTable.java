/*
 * Holds predicate information per level, merged from compilation units or their summaries, and
 * serves lookups by name. Each add call stores every predicate's info and where it came from,
 * reports conflicting redefinitions without replacing the earlier info, then upgrades derivation
 * types of the level's predicates listed as extensional or derived. Lookups either follow a
 * predicate's supertype, argument types and refmode transitively or return only the exact names
 * asked for. Location records the block and project of each accepted definition, so conflict
 * reports can name both sides.
 */
package com.dalbelix.compiler;

import com.dalbelix.common.protocol.CommonProto;
import com.dalbelix.compiler.util.LevelConversions;
import com.dalbelix.datastructure.Option;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public final class InMemoryPredicateInfoTable implements PredicateInfoTable {

  /*
   * The definitions are indexed by level and then by predicate name.
   */
  private final List<Map<String, CommonProto.PredicateInfo>> _infoMaps;

  /**
   * Block and project a definition came from; either may be absent, but a present name must be
   * non-empty.
   */
  private static 
  final 
  class Location  {
    public final Option<String> optBlockName;
    public final Option<String> optProjectName;
    
    private Location(Option<String> optBlockName, Option<String> optProjectName) {
      assert (optBlockName != null);
      assert (optBlockName.isNone() || (optBlockName.unwrap().length() > 0));
      assert (optProjectName != null);
      assert (optProjectName.isNone() || (optProjectName.unwrap().length() > 0));
      this.optBlockName = optBlockName;
      this.optProjectName = optProjectName;
    }
    
    public static 
    Location 
    newInstance(Option<String> optBlockName, Option<String> optProjectName) {
      return new Location(optBlockName, optProjectName);
    }
    
    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder();
      if (optBlockName.isSome()) {
        sb.append("block ");
        sb.append(optBlockName.unwrap());
        if (optProjectName.isSome()) {
          sb.append(", from project ");
          sb.append(optProjectName.unwrap());
        }
      } else if (optProjectName.isNone()) {
        sb.append("unknown location");
      } else {
        sb.append("project ");
        sb.append(optProjectName.unwrap());
      }
      return sb.toString();
    }
  }

  /**
   * Parallel to _infoMaps: same level index, same keys, holding where each stored info came from.
   */
  private final List<Map<String, Location>> _locationMaps;
  
  private 
  InMemoryPredicateInfoTable() {
    _infoMaps = new ArrayList<>(1);
    _locationMaps = new ArrayList<>(1);
  }

  public
  static
  InMemoryPredicateInfoTable
  newInstance() {
    return new InMemoryPredicateInfoTable();
  }
  

  public
  Collection<Object[]>
  addPredicateInfo(ProtoBuf.CompilationUnitSummaryOrBuilder cunitSummary, 
      String projectName)  {
    assert (cunitSummary != null);
    assert (projectName != null);
    assert (projectName.length() > 0);
    // The project name is wrapped as present; the level is then taken from the summary.
    return addPredicateInfo(cunitSummary, Option.some(projectName));
  }

  public 
  Collection<Object[]>
  addPredicateInfo(ProtoBuf.CompilationUnitSummaryOrBuilder cunitSummary,
      Option<String> optProjectName) {
    assert (cunitSummary != null);
    assert (optProjectName != null);
    int level = LevelConversions.levelBoolAsInt(cunitSummary.getLevel());
    return addPredicateInfo(cunitSummary, level, optProjectName);
  }

  /**
   * @param cunitSummary     predicate info constructed from this object will be 
   *                         added in block blockName, if it is given
   */
  public 
  Collection<Object[]>
  addPredicateInfo(ProtoBuf.CompilationUnitSummaryOrBuilder cunitSummary,
      int level, Option<String> optProjectName) {
    assert (cunitSummary != null);
    assert (level >= 0);
    assert (optProjectName != null);
    // A summary already carries its computed predicate info, unlike a compilation unit, which must
    // be summarised first.
    Iterable<CommonProto.PredicateInfo> predInfoList = cunitSummary.getInfoList();
    Option<String> optBlockName; 
    if (cunitSummary.hasBlockName()) {
      optBlockName = Option.some(cunitSummary.getBlockName());
    } else {
      optBlockName = Option.none();
    }
    return addPredicateInfo(predInfoList, 
        cunitSummary.getDerivedPredicateList(),
        cunitSummary.getExtensionalPredicateList(),
        level,
        optBlockName,
        optProjectName);
  }

  public 
  Collection<Object[]> 
  addPredicateInfo(ProtoBuf.CompilationUnit cunit) {
    // No project is recorded for a unit added this way.
    assert cunit != null;
    return addPredicateInfo(cunit, Option.<String>none());
  }

  public 
  Collection<Object[]> 
  addPredicateInfo(ProtoBuf.CompilationUnit cunit, String projectName) {
    assert (cunit != null);
    assert (projectName != null);
    assert (projectName.length() > 0);
    return addPredicateInfo(cunit, Option.some(projectName));
  }

  public 
  Collection<Object[]> 
  addPredicateInfo(ProtoBuf.CompilationUnit cunit, Option<String> optProjectName) {
    assert (cunit != null);
    assert (optProjectName != null);
    int level = LevelConversions.levelBoolAsInt(cunit.getLevel());
    // The summary is built with this table passed in; its results are the info list added below.
    PredicateInfoSummary summary = new PredicateInfoSummary(cunit, this, level);
    Iterable<CommonProto.PredicateInfo> predInfoList = summary.getPredicateInfoResults();
    Option<String> optBlockName;
    if (cunit.hasBlockName()) {
      optBlockName = Option.some(cunit.getBlockName());
    } else {
      optBlockName = Option.none();
    }
    return addPredicateInfo(predInfoList, 
        cunit.getDerivedPredicateList(),
        cunit.getExtensionalPredicateList(),
        level,
        optBlockName,
        optProjectName);
  }


  /**
   * Shared merge step for every public add method; returns one error entry per difference found
   * per conflicting predicate, each as {name, new Location, old Location, message}. Object arrays
   * compare by identity, so the set never merges entries.
   */
  private 
  Collection<Object[]>
  addPredicateInfo(Iterable<CommonProto.PredicateInfo> predInfoList, 
      Iterable<String> idbs,
      Iterable<String> edbs,
      int level,
      Option<String> optBlockName,
      Option<String> optProjectName)  {
    assert (predInfoList != null);
    assert (idbs != null);
    assert (edbs != null);
    assert (level >= 0);
    assert (optBlockName != null);
    assert (optProjectName != null);
    // Grows both lists so index level exists before it is read.
    extendMaps(level);
    Map<String, CommonProto.PredicateInfo> infoMap = _infoMaps.get(level);
    Map<String, Location> locationMap = _locationMaps.get(level);
    Collection<Object[]> errors = new LinkedHashSet<>();
    /* 
     * Add new predicate info to the level's infoMap. Detect any conflicts. 
     */
    for (CommonProto.PredicateInfo info : predInfoList) {
      Location newLocation = Location.newInstance(optBlockName, optProjectName);
      String name = info.getQualifiedName();
      // A name already present with equal info falls through and is stored again, and its location
      // is replaced by the newer one.
      if (infoMap.containsKey(name)) {
        CommonProto.PredicateInfo before = infoMap.get(name);
        if (!infoMap.get(name).equals(info)) {
          Location oldLocation = locationMap.get(name);
          /* There was a conflict. Do not add the new predicate info. */
          Collection<String> differences = computeDifferences(before, info);
          for (String message : differences) { 
            errors.add(new Object[]{name, newLocation, oldLocation, message});
          } 
          // On conflict the first definition and its location are kept; only errors are recorded.
          continue;
        }
      }
      infoMap.put(name, info);
      locationMap.put(name, Location.newInstance(optBlockName, optProjectName));
    }
    /*
     * Update derivation types in the infoMap. Identify predicates as stored.
     */
    for (String predName : edbs) {
      if (infoMap.containsKey(predName)) {
        CommonProto.PredicateInfo info = infoMap.get(predName);
        if (info.getDerivationType() == CommonProto.DerivationType.NOT_DERIVED) { 
          infoMap.put(predName, makeExtensional(info));
        }
      }
    }
    for (String predName : idbs) {
      if (infoMap.containsKey(predName)) {
        CommonProto.PredicateInfo info = infoMap.get(predName);
        if (info.getDerivationType() == CommonProto.DerivationType.NOT_DERIVED) { 
          // info still refers to the pre-update copy, which is fine because only its refmode name
          // is read next.
          infoMap.put(predName, makeDerivedAndStored(info));
          if (info.hasRefModeName()) {
            String refName = info.getRefModeName();
            if (infoMap.containsKey(refName)) {
              CommonProto.PredicateInfo refInfo = infoMap.get(refName);
              // The refmode predicate is marked derived and stored whatever its current derivation
              // type; a missing one aborts the whole call with InternalCompilerException.
              infoMap.put(refName, makeDerivedAndStored(refInfo));
            } else {
              /* refname not defined! */
              throw new InternalCompilerException("Unable to obtain predicate info for " +
                  refName);
            }
          }
        }
      }
    }
    return errors;
  } 

  /**
   * Copies the info through a builder and returns a new message with DERIVED_AND_STORED; the
   * argument itself is left as it is.
   */
  private static
  CommonProto.PredicateInfo
  makeDerivedAndStored(CommonProto.PredicateInfo info) {
    assert (info != null);
    CommonProto.PredicateInfo.Builder predInfoBuilder = CommonProto.PredicateInfo.newBuilder();
    predInfoBuilder.mergeFrom(info);
    predInfoBuilder.setDerivationType(CommonProto.DerivationType.DERIVED_AND_STORED);
    return predInfoBuilder.build();
  }

  private static
  CommonProto.PredicateInfo
  makeExtensional(CommonProto.PredicateInfo info) {
    assert (info != null);
    CommonProto.PredicateInfo.Builder predInfoBuilder = CommonProto.PredicateInfo.newBuilder();
    predInfoBuilder.mergeFrom(info);
    predInfoBuilder.setDerivationType(CommonProto.DerivationType.EXTENSIONAL);
    return predInfoBuilder.build();
  }

  /**
   * Adds diff + 1 maps, leaving size at level + 1; a level already covered gives a negative diff
   * and adds nothing. Example: size 1, level 3 gives diff 2, three maps added, size 4.
   */
  private void extendMaps(int level) {
    assert (level >= 0);
    int diff = level - _infoMaps.size();
    for (int i = 0; i <= diff; i++) {
      _infoMaps.add(new LinkedHashMap<String, CommonProto.PredicateInfo>());
      _locationMaps.add(new LinkedHashMap<String, Location>());
    }
  }

  /**
   * Returns the requested names plus, transitively, every name their info depends on, all within
   * one level. Each round handles the names found in the previous round; a name is taken only
   * once, so the loop ends when a round finds nothing new. Names not defined at the level are
   * skipped and their dependencies are not followed. Example: asking for p, whose key argument is
   * T with supertype S, returns p, T and S. A level beyond the stored ones yields an empty map.
   */
  @Override
  public Map<String, CommonProto.PredicateInfo> 
  lookupNames(Collection<String> names, int level) {       
    assert (names != null);
    assert level >= 0;
    Collection<String> workSet = names;
    Map<String, CommonProto.PredicateInfo> result = new LinkedHashMap<>();
    if (level < _infoMaps.size()) {
      Map<String, CommonProto.PredicateInfo> map = _infoMaps.get(level);
      do {
        Collection<String> newWorkSet = new LinkedHashSet<>();
        for (String name : workSet) {
          if (!result.containsKey(name) && map.containsKey(name)) {
            CommonProto.PredicateInfo info = map.get(name);
            result.put(name, info);
            addDependencies(info, newWorkSet);
          }
        }
        workSet = newWorkSet;
      } while (!workSet.isEmpty());
    }
    return Collections.unmodifiableMap(result);
  }

  /**
   * Adds the supertype, every key and value argument type, and the refmode name when getHasRefMode
   * is true; duplicates collapse if newNames is a set.
   */
  private static void addDependencies(CommonProto.PredicateInfoOrBuilder info,
      Collection<String> newNames) {
    assert (info != null);
    assert (newNames != null);
    String name;
    if (info.hasSupertype())
      newNames.add(info.getSupertype());
    for (String str: info.getKeyArgumentList()) {
      name = str;
      newNames.add(name);
    }
    for (String str: info.getValueArgumentList()) {
      name = str;
      newNames.add(name);
    }
    if (info.getHasRefMode()) 
      newNames.add(info.getRefModeName());
  }

  
  /**
   * Unlike lookupNames, no dependencies are followed; unknown names are skipped.
   */
  public Map<String, CommonProto.PredicateInfo> lookupExactNames(Iterable<String> names, int level) {
    assert (names != null);
    assert (level >= 0);
    Map<String, CommonProto.PredicateInfo> result = new LinkedHashMap<String, CommonProto.PredicateInfo>();
    if (level < _infoMaps.size()) {
      Map<String, CommonProto.PredicateInfo> map = _infoMaps.get(level);
      for (String name : names) {
        if (map.containsKey(name)) {
          result.put(name, map.get(name));
        }
      }
    }
    return Collections.unmodifiableMap(result);
  }

  public String toString() {
    // Shows the info maps only; locations are not printed.
    return _infoMaps.toString();
  }

  /**
   * Builds one message per differing property, each starting with ": " so it can follow the
   * predicate name.
   */
  private static
  Collection<String> computeDifferences(CommonProto.PredicateInfoOrBuilder before,
                                        CommonProto.PredicateInfoOrBuilder after) {
    Collection<String> differences = new LinkedHashSet<String>();
    if (before.getArity() != after.getArity()) {
      differences.add(": arity was " + before.getArity() +
                      ", now has arity " + after.getArity() + ".");
    }
    // Key argument types are compared only when the key arities match, and then only when at least
    // one side is not an entity.
    if (before.getKeyArity() != after.getKeyArity()) {
      differences.add(": key arity was " + before.getKeyArity() +
                      ", now has key arity " + after.getKeyArity() + ".");
    } else {
      /* KeyArgument arities are the same. Do they contain the same types? */
      /* Only look at the key arguments unless both are entities. */
      if (!before.getIsEntity() || !after.getIsEntity()) {
        for (int i = 0; i < before.getKeyArity(); i++) {
          if (!before.getKeyArgument(i).equals(after.getKeyArgument(i))) {
            differences.add(": key " + i + " was of type " +
                            before.getKeyArgument(i) + ", now has type " +
                            after.getKeyArgument(i) + ".");
          }
        }
      }
    }

    // The value type is compared only when both sides have exactly one value argument.
    if (before.getValueArity() == 1 &&
        after.getValueArity() == 1 &&
        !before.getValueArgument(0).equals(after.getValueArgument(0))) {
      differences.add(": value was of type " + before.getValueArgument(0) +
                      ", now has type " + after.getValueArgument(0) + ".");
    }
    if (before.getIsEntity() && !after.getIsEntity()) {
      differences.add(": was an entity before and now is not an entity.");
    } else if (!before.getIsEntity() && after.getIsEntity()) {
      differences.add(": was not an entity before and now is an entity.");
    }

    if (before.getIsRefMode() && !after.getIsRefMode()) {
      differences.add(": was a refmode before and now is not a refmode.");
    } else if (!before.getIsRefMode() && after.getIsRefMode()) {
      differences.add(": was not a refmode before and now is a refmode.");
    }
    
    if (before.getIsOneToOne() && !after.getIsOneToOne()) {
      differences.add(": was one-to-one before and now is not one-to-one.");
    } else if (!before.getIsOneToOne() && after.getIsOneToOne()) {
      differences.add(": was not one-to-one before and now is one-to-one.");
    }
    if (before.getIsOrdered() && !after.getIsOrdered()) {
      differences.add(": was ordered before and now is not ordered.");
    } else if (!before.getIsOrdered() && after.getIsOrdered()) {
      differences.add(": was not ordered before and now is ordered.");
    }
    if (before.getHasDefaultValue() && !after.getHasDefaultValue()) {
      differences.add(": had a default value before and now it does not.");
    } else if (!before.getHasDefaultValue() && after.getHasDefaultValue()) {
      differences.add(": did not have a default value before and now does.");
    }
    if (before.getIsSubtype() && !after.getIsSubtype()) {
      differences.add(": was a subtype before and now is not a subtype.");
    } else if (!before.getIsSubtype() && after.getIsSubtype()) {
      differences.add(": was not a subtype before and now is a subtype.");
    }
    if (before.getHasRefMode() && !after.getHasRefMode()) {
      differences.add(": had a refmode before and now does not.");
    } else if (!before.getHasRefMode() && after.getHasRefMode()) {
      differences.add(": did not have a refmode before and now does.");
    }
    if (before.getIsMetaPredicate() && !after.getIsMetaPredicate()) {
      differences.add(": was a meta-predicate before and now is not a meta-predicate.");
    } else if (!before.getIsMetaPredicate() && after.getIsMetaPredicate()) {
      differences.add(": was not a meta-predicate before and now is a meta-predicate.");
    }	
    if (before.getIsPulsePredicate() && !after.getIsPulsePredicate()) {
      differences.add(": was pulse before and now is not pulse.");
    } else if (!before.getIsPulsePredicate() && after.getIsPulsePredicate()) {
      differences.add(": was not pulse before and now is pulse.");
    }	
    if (before.getIsCalculated() && !after.getIsCalculated()) {
      differences.add(": was calculate before and now is not calculated.");
    } else if (!before.getIsCalculated() && after.getIsCalculated()) {
      differences.add(": was not calculated before and now is calculated.");
    }	
    if (!before.getDerivationType().equals(after.getDerivationType())) {
      differences.add(": derivation type was " + before.getDerivationType() + " and now it is " + after.getDerivationType() + ".");
    }
    if (before.getIsBuiltIn() && !after.getIsBuiltIn()) {
      differences.add(": was a builtin before and now is not a builtin.");
    } else if (!before.getIsBuiltIn() && after.getIsBuiltIn()) {
      differences.add(": was not a builtin before and now is a builtin.");
    }	
    if (before.getIsConstructor() && !after.getIsConstructor()) {
      differences.add(": was a constructor before and now is not a constructor.");
    } else if (!before.getIsConstructor() && after.getIsConstructor()) {
      differences.add(": was not a constructor before and now is a constructor.");
    }	
    if (before.getIsAutoNumbered() && !after.getIsAutoNumbered()) {
      differences.add(": was autonumbered before and now is not autonumbered.");
    } else if (!before.getIsAutoNumbered() && after.getIsAutoNumbered()) {
      differences.add(": was not autonumbered before and now is autonumbered.");
    }	
    // The infos compared unequal but none of the checked properties differ, so a single empty
    // message still yields one conflict entry.
    if (differences.isEmpty()) {
      differences.add("");
    }

    return differences;
  }
}
