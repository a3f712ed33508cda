package com.dalbelix.compiler.predicates;

import com.google.common.collect.Iterables;
import com.dalbelix.common.protocol.CommonProto;
import com.dalbelix.compiler.InternalCompilerException;
import com.dalbelix.compiler.properties.PredicateProperties;
import com.dalbelix.datastructure.Option;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Resolves names to predicates for one level and caches the workspace predicates it builds.
 */
public class WorkspacePredicateFactory
{
  private Map<String, WorkspacePredicate> _predCache = new LinkedHashMap<String, WorkspacePredicate>();
  private final int _level;
  
  private WorkspacePredicateFactory(int level)
  {
    assert(level >= 0);
    _level = level;
    // Every standard type name must have a primitive type.
    assert(StandardLibrary.primitiveTypes().keySet().containsAll(StandardLibrary.typeNames));
  }

  public static WorkspacePredicateFactory newInstanace(int level)
  {
    assert(level >= 0);
    return new WorkspacePredicateFactory(level);
  }
  

  /**
   * Lookup order is cached workspace predicates, then the standard library, then level-one
   * bootstraps only when the level is 1. Returns none if nothing matches.
   */
  public Option<Predicate> getPredicate(String name)
  {
    assert name != null : "Argument to getPredicate is null";
    assert name.length() > 0 : "Argument to getPredicate is zero length";
    
    // First check if we have a workspace predicate for this name
    Option<Predicate> optPred = Option.<Predicate>none();
    if(_predCache.containsKey(name)) {
      optPred = Option.<Predicate>some(_predCache.get(name));
    }

    // If there is no wpred, check for a built in (type)
    if(optPred.isNone()) {
      optPred = StandardLibrary.getPredicate(name, _level);
    }

    // If there is no builtin, see if we have a level 1 bootstrap
    if(optPred.isNone() && _level == 1) {
      optPred = StandardLibrary.getLevelOneBootstrap(name);
    }

    // Standard type names must always resolve.
    assert(!StandardLibrary.typeNames.contains(name) || optPred.isSome());
    
    return optPred;
  }


  /**
   * Names that resolve to nothing are left out, so the map may have fewer entries than names.
   */
  public Map<String, Predicate> getPredicates(Collection<String> names)
  {
    assert(names != null);
    Map<String, Predicate> predMap = new LinkedHashMap<String, Predicate>();
    for(String name : names) {
      Option<Predicate> optPred = getPredicate(name);
      if(optPred.isSome()) {
        predMap.put(name, optPred.unwrap());
      }
    }
    return Collections.<String, Predicate>unmodifiableMap(predMap);
  }
  

  public Map<String, Predicate> buildPredicates(Collection<CommonProto.PredicateInfo> infos)
  {
    assert(infos != null);

    Map<String, Predicate> result = new LinkedHashMap<String, Predicate>();
    
    List<WorkspacePredicate> newPreds = new ArrayList<WorkspacePredicate>(infos.size());
    
    // First build all the wpreds, but don't do the fixup. This is
    // important since we might have cycles.
    for(CommonProto.PredicateInfo pinfo : infos) {
      // Every predicate in the batch is cached before any fixup, so fixup can resolve references
      // within the batch, such as a subtype whose supertype arrives later in the same batch.
      String name = pinfo.getQualifiedName();
      // Names that already resolve, cached or built in, are skipped and left out of the result.
      // For a duplicate name in infos, the first one wins.
      if(getPredicate(name).isSome()) {
        continue;
      }

      // At this point, we know we don't have an existing predicate with this name
      WorkspacePredicate p = null;
      // Calculated predicates become BuiltInPredicate, still cached as workspace predicates.
      if(pinfo.getIsCalculated()) {
        p = new BuiltInPredicate(pinfo, _level);
      }
      else {
        p = new WorkspacePredicate(pinfo, _level);
      }
      
      _predCache.put(name, p);
      result.put(name, p);
      newPreds.add(p);
    }

    // Then we do the fixup
    for(WorkspacePredicate p : newPreds) {
      fixupPredicate(p);
    }
    
    return Collections.<String, Predicate>unmodifiableMap(result);
  }


  /**
   * Throws InternalCompilerException when a supertype, refmode or argument name does not resolve.
   * An ordered base predicate that does not resolve is ignored.
   */
  private void fixupPredicate(WorkspacePredicate p)
  {
    assert(p != null);
    CommonProto.PredicateInfo info = p.info();
    
    if(info.getIsSubtype()) {
      String name = info.getSupertype();
      Option<Predicate> optSuper = getPredicate(name);
      if(optSuper.isSome()) {
        Predicate superType = optSuper.unwrap();
        p.setDirectSupertype(superType);
        // Set the first argument type if we are not an entity
        if (!info.getIsEntity()) {
          p.setArgType(superType, 0);
        }
      }
      else {
        throw new InternalCompilerException("unknown predicate '"+ name+"' used in workspace predicate '"+p+"'");
      }
    }
    
    if(info.getIsEntity()) {
      // For entities the argument lists in the info are not read; the key type is the entity
      // itself.
      p.setArgType(p, 0); // this is the type of the first argument

      if(info.getHasRefMode()) {
        String name = info.getRefModeName();
        Option<Predicate> optRefMode = getPredicate(name);
        if(optRefMode.isSome()) {
          p.setRefMode(optRefMode.unwrap());
        }
        else {
          throw new InternalCompilerException("unknown refmode predicate '"+ name+"' used in workspace predicate '"+p+"'");
        }
      }
      p.setFrozen();
      
      // Entities don't have an order space base pred
      return;
    }

    // read in the orderspace base predicate (if any).
    Option<String> baseNameOpt = p.orderedBasePredicateName();
    if (baseNameOpt.isSome()) {
      String baseName = baseNameOpt.unwrap();
      Option<Predicate> orderedBaseOpt = getPredicate(baseName);
      if (orderedBaseOpt.isSome()) {
        p.setOrderedBasePredicate(orderedBaseOpt.unwrap());
      }
    }
    
    // Key arguments come first, then value arguments, with positions counted from 0.
    int j = 0;
    Iterable<String> arguments = Iterables.concat(info.getKeyArgumentList(), info.getValueArgumentList());
    for(String arg : arguments) {
      Option<Predicate> optArg = getPredicate(arg);
      if(optArg.isSome()) {
        p.setArgType(optArg.unwrap(), j++);
      }
      else {
        throw new InternalCompilerException("unknown key predicate '"+ arg+"' used in workspace predicate '"+p+"'");
      }
    }

    // An eq_2 built in over a single entity type is marked one-to-one.
    if(p instanceof BuiltInPredicate &&
       p.getName().endsWith(":eq_2") &&
       p.arity().intValue() == 2 &&
       p.argType(0).equals(p.argType(1)) &&
       p.argType(0).isSome() && p.argType(0).unwrap().isEntity() &&
       p.argType(1).isSome() && p.argType(1).unwrap().isEntity()) {
      
      p.setPropertyValue(PredicateProperties.ONE_TO_ONE, true);
    }
    p.setFrozen();
    return;
  }

}
