/*
 * Builds PredicateInfo messages for the predicates declared in a set of compilation units, and for
 * the undeclared names they refer to. The constructors index every declaration by name. Each
 * public entry point then scans all units for refmode links and derived-predicate names, and
 * resolves each requested name through getOnePredicateInfoResult. That method caches results and
 * either builds an info from a declaration or looks the name up in the standard library, an
 * earlier external result, a callback helper or a PredicateInfoTable. Building from a declaration
 * recursively resolves super, refmode and argument types, appending them straight to the shared
 * result builder, so that builder must exist before any resolution starts.
 */
package com.dalbelix.compiler;

import com.dalbelix.common.protocol.CommonProto;
import com.dalbelix.common.protocol.CommonProto.PredicateInfo;
import com.dalbelix.common.protocol.CommonProto.PrimitiveType;
import com.dalbelix.common.protocol.CommonProto.Type;
import com.dalbelix.compiler.ProtoBuf.CompilationUnit;
import com.dalbelix.compiler.ProtoBuf.GetPredicateInfo;
import com.dalbelix.compiler.ProtoBuf.GetPredicateInfoResult;
import com.dalbelix.compiler.ProtoBuf.MessageContainer;
import com.dalbelix.compiler.ProtoBuf.PredicateDeclaration;
import com.dalbelix.compiler.predicates.StandardLibrary;
import com.dalbelix.datastructure.Option;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Produces PredicateInfo protocol buffers for the predicates declared
 * in one or more CompilationUnits.
 * A CompilationUnit may reference predicates declared in other
 * compilation units.
 *
 * Protocol format:
 *
 * message GetPredicateInfo {
 *     repeated string qualifiedName = 1;
 * }
 * message GetPredicateInfoResult {
 *     repeated PredicateInfo info = 1;
 * }
 *
 * Example workflow:
 *
 * List<CompilationUnit> compunits = ...;
 * new PredicateInfoSummary(compunits).
 *    getAllPredicateInfoResult ();
 *
 * MessageContainer cmd = ...; // contains getPredicateInfo
 * new PredicateInfoSummary(compunits).
 *    getPredicateInfoResult (cmd);
 */
public class PredicateInfoSummary
{
  /**
   * Declaration by name; when two units declare the same name, the later one replaces the earlier.
   */
  private HashMap<String,PredicateDeclaration> _predMap;
  /**
   * Names already built from a declaration or synthesized as ordered helpers. isAddable consults
   * it so that no such name is appended to the result twice, and it persists across calls on the
   * same instance.
   */
  private Set                                  _seenPred            = new LinkedHashSet ();
  /**
   * Names listed as derived by any compilation unit; it decides the derivation type written in
   * setPredicateInfoFields.
   */
  private Set                                  _idbPred             = new LinkedHashSet ();
  /**
   * Maps each refmode predicate name to the name of the predicate that declares it; only its keys
   * are read, to set isRefMode.
   */
  private HashMap                              refModeMap           = new LinkedHashMap ();
  /**
   * Cache of every non-null info resolved so far, keyed by the requested name.
   */
  private HashMap<String,PredicateInfo>        _predInfoMap         = new LinkedHashMap ();
  /**
   * Infos obtained from the callback helper or the PredicateInfoTable, including extra names
   * returned in the same response.
   */
  private HashMap<String,PredicateInfo>        _existingPredInfoMap = new LinkedHashMap ();
  private List<CompilationUnit>                _compunits;
  /**
   * Shared result builder; recursive resolution appends super, refmode, argument-type and
   * ordered-helper infos to it directly.
   */
  private GetPredicateInfoResult.Builder       _predInfoResBuilder;
  /**
   * Result cached by getAllPredicateInfoResult and returned unchanged on later calls.
   */
  private GetPredicateInfoResult               _predInfoResult      = null;
  private CallBackHelper                       _helper              = null;
  private PredicateInfoTable                   _predInfoTable       = null;
  /**
   * Scope level passed to PredicateInfoTable.lookupNames.
   */
  private int                                  _level;

  /**
   * Creates a PredicateInfoSummary for a single compilation unit.
   * @param cu The compilation Unit that should be compiled.
   */
  public PredicateInfoSummary(CompilationUnit cu)
  {
    assert cu != null;
    _compunits = new LinkedList<CompilationUnit> ();
    _compunits.add(cu);
    initializePredMap ();
  }

  /**
   * Creates a PredicateInfoSummary for several compilation units.
   * @param cus The Collections of CompilationUnits to compile.
   */
  public PredicateInfoSummary(Collection<CompilationUnit> cus)
  {
    assert cus != null;
    _compunits = new LinkedList<CompilationUnit> ();
    _compunits.addAll(cus);
    initializePredMap ();
  }

  /**
   * Creates a PredicateInfoSummary that checks a predicateInfoTable
   * to get info on existing predicates.
   * @param cu The compilation Unit that should be compiled.
   * @param predInfoTable The Predicate table to check if the predicate is
   * an existing predicate
   * @param level the scope level passed to the table lookup
   */
  public PredicateInfoSummary(CompilationUnit cu, PredicateInfoTable predInfoTable, int level)
  {
    this (cu);
    assert (predInfoTable != null);
    // Setting the table lets undeclared names that the standard library does not know be resolved
    // through lookupNames.
    this._predInfoTable = predInfoTable;
    this._level = level;
  }

  private void initializePredMap()
  {
    _predMap = new LinkedHashMap<String,PredicateDeclaration> ();
    for (CompilationUnit cunit : _compunits)
    {
      for (PredicateDeclaration pdecl : cunit.getPredicateList())
      {
        // The key is the declared name, so a later unit's declaration shadows an earlier one of
        // the same name.
        _predMap.put (pdecl.getName (), pdecl);
      }
    }
  }

  private List<String> getAllPredNames()
  {
    // Declaration order is kept and duplicates are not removed; a repeated name is later skipped
    // by isAddable once it has been built.
    List<String> _predNameList = new ArrayList<String> ();
    for (CompilationUnit cunit : _compunits)
    {
      for (PredicateDeclaration pdecl : cunit.getPredicateList())
      {
        _predNameList.add (pdecl.getName ());
      }
    }
    return (_predNameList);
  }

  private boolean isAddable(String qualName)
  {
    assert (qualName != null);
    // Only _seenPred is checked; a name resolved through a fallback source never enters it and so
    // is always addable.
    if (_seenPred.contains (qualName))
    {
      return (false);
    }
    return (true);
  }


  /**
   * Returns the PredicateInfo for all predicates declared in the
   * compilation units.
   */
  public GetPredicateInfoResult getAllPredicateInfoResult()
  {
    if (_predInfoResult != null)
    {
      return (_predInfoResult);
    }
    // Must run before any info is built, because isRefMode and the derivation type read refModeMap
    // and _idbPred; repeating it only re-adds the same set and map entries.
    buildWholeProgramInfo();

    // A fresh builder is needed here, since recursive resolution of dependencies appends into it
    // while this loop runs.
    this._predInfoResBuilder = GetPredicateInfoResult.newBuilder();
    for (String qualName : getAllPredNames ())
    {
      // A declared name that was already appended as a dependency of an earlier predicate (for
      // example, as an argument type) is skipped here, so it appears once.
      if (isAddable (qualName))
      {
        PredicateInfo info = this.getOnePredicateInfoResult (qualName);
        if (info != null)
        {
          _predInfoResBuilder.addInfo (info);
        }
      }
    }
    _predInfoResult = _predInfoResBuilder.build();
    return (_predInfoResult);
  }

  /**
   * Answers a request that lists qualified names, which need not be declared in these units.
   * Dependencies pulled in while building come before the requested info. A declared name already
   * built by an earlier call on this instance is skipped, because _seenPred is not reset.
   */
  public GetPredicateInfoResult getPredicateInfoResult
    (MessageContainer cmd)
  {
    assert cmd != null;

    buildWholeProgramInfo();

    this._predInfoResBuilder = GetPredicateInfoResult.newBuilder();
    GetPredicateInfo predInfoReq = cmd.getGetPredicateInfo();
    for (int i = 0; i < predInfoReq.getQualifiedNameCount(); i++)
    {
      String qualName = predInfoReq.getQualifiedName(i);
      if (isAddable (qualName))
      {
        PredicateInfo info = this.getOnePredicateInfoResult (qualName);
        if (info != null)
        {
          _predInfoResBuilder.addInfo (info);
        }
      }
    }

    GetPredicateInfoResult predInfoRes = this._predInfoResBuilder.build();
    return (predInfoRes);
  }

  /**
   * Returns the cached infos for declared names in declaration order; synthesized ordered helpers
   * and fallback-resolved dependencies are left out because only declared names are iterated.
   */
  public List<PredicateInfo> getPredicateInfoResults ()
  {
    getAllPredicateInfoResult ();
    List<PredicateInfo> predInfos = new ArrayList<PredicateInfo> ();
    for (String qualName : getAllPredNames ())
    {
      if (_predInfoMap.containsKey (qualName))
      {
        predInfos.add (_predInfoMap.get (qualName));
      }
    }
    return (predInfos);
  }

  /**
   * Resolves one name: cache first, then the name's own declaration; if undeclared,
   * StandardLibrary, then earlier external results, then the helper, then the table. Only the
   * first source that matches is used. Returns null when nothing matches.
   */
  private PredicateInfo getOnePredicateInfoResult
    (String predName)
  {
    assert (predName != null);
    boolean existing                 = false;

    // A cache hit returns the same info object, so recursive references to an already built
    // predicate cost nothing.
    if (this._predInfoMap.containsKey (predName))
    {
      return (this._predInfoMap.get (predName));
    }

    PredicateInfo predInfo = null;

    PredicateInfo.Builder predInfoBuilder = PredicateInfo.newBuilder();
    PredicateDeclaration predDecl = _predMap.get (predName);

    if (predDecl == null)
    {
      Option<PredicateInfo> optInfo = StandardLibrary.getPredicateInfo
        (predName);
      if (optInfo.isSome ())
      {
        predInfo = optInfo.unwrap ();
      }
      else if (_existingPredInfoMap.containsKey (predName))
      {
        predInfo = _existingPredInfoMap.get (predName);
        existing = true;
      }
      else if (this._helper != null)
      {
        GetPredicateInfo.Builder request = GetPredicateInfo.newBuilder();
        request.addQualifiedName (predName);
        // Every info in the response is kept in _existingPredInfoMap, so later lookups of those
        // names are served without another request; predInfo stays null if the response lacks the
        // requested name.
        GetPredicateInfoResult response      = this._helper.runGetPredicateInfo(request.build());
        Map<String, PredicateInfo> resultMap = new HashMap<String, PredicateInfo> ();
        int count = response.getInfoCount();
        for (int i = 0; i < count; i++)
        {
          PredicateInfo info = response.getInfo(i);
          resultMap.put (info.getQualifiedName (), info);
        }
        _existingPredInfoMap.putAll (resultMap);
        existing = true;
        predInfo = resultMap.get (predName);
      }
      else if (this._predInfoTable != null)
      {
        // Queries a single name at the stored scope level; all returned entries are remembered for
        // later lookups.
        Map<String, PredicateInfo> resultMap =
            this._predInfoTable.lookupNames (Collections.singleton (predName),
                                             this._level);
        for (Map.Entry<String, PredicateInfo> entry : resultMap.entrySet ())
        {
          _existingPredInfoMap.put (entry.getKey (), entry.getValue ());
        }
        existing = true;
        predInfo = resultMap.get (predName);
      }
    }
    else
    {
      predInfo = setPredicateInfoFields
        (predName, predInfoBuilder, predDecl).build();
    }

    // Null results are not cached, so a later request for the same name tries the lookup again.
    if (predInfo != null)
    {
      this._predInfoMap.put (predName, predInfo);
    }
    return (predInfo);
  }

  /**
   * Fills refModeMap and _idbPred from every unit; both are only added to, so repeated calls leave
   * them unchanged.
   */
  private void buildWholeProgramInfo()
  {
    // Collect all RefMode contructor information and
    // Collect which predicates are IDB's
    for (CompilationUnit cunit : _compunits)
    {
      for (PredicateDeclaration pdecl : cunit.getPredicateList())
      {
        if (pdecl.hasRefmode())
        {
          refModeMap.put (pdecl.getRefmode(), pdecl.getName());
        }
      }
      _idbPred.addAll (cunit.getDerivedPredicateList());
    }
  }

  /**
   * Fills the builder from the declaration and recursively resolves the predicates it refers to.
   * _seenPred is updated first, so a refmode or argument type that refers back to this name sees
   * isAddable false and is not re-entered. For example, an entity whose refmode predicate takes
   * the entity as an argument does not get added twice.
   */
  private PredicateInfo.Builder setPredicateInfoFields
                                    (String qualName,
                                     PredicateInfo.Builder predInfoBuilder,
                                     PredicateDeclaration predDecl)
  {
    assert (qualName != null);
    assert (predInfoBuilder != null);
    assert (predDecl != null);

    _seenPred.add (qualName);
    boolean isBaseType = false;
    boolean isType     = false;

    createPredicateInfoDefaults (qualName, predInfoBuilder);

    if (predDecl.hasDefinitionBlock())
    {
      predInfoBuilder.setDefinitionBlock (predDecl.getDefinitionBlock());
    }

    if (predDecl.hasLocalName ())
    {
      predInfoBuilder.setLocalName (predDecl.getLocalName ());
    }

    // Arity is key plus value arity, e.g. key 2 and value 1 give arity 3; ENTITY and SUBENTITY
    // overwrite all three with 1, 0 and 1.
    long key_arity = predDecl.getKeyArity();
    long value_arity = predDecl.getValueArity();
    predInfoBuilder.setKeyArity(key_arity);
    predInfoBuilder.setValueArity(value_arity);
    predInfoBuilder.setArity(key_arity + value_arity);

    if (predDecl.hasOneToOne()) {
      predInfoBuilder.setIsOneToOne(predDecl.getOneToOne());
    }

    // Predicate Info Kind
    PredicateDeclaration.Kind kind = predDecl.getKind();
    switch (kind)
    {
      // A plain entity is its own top type and is the only kind treated as a base type, which is
      // what later decides whether its own refmode is used.
      case ENTITY:
        predInfoBuilder.setIsEntity (true);
        predInfoBuilder.setKeyArity(1);
        predInfoBuilder.setValueArity(0);
        predInfoBuilder.setArity(1);
        predInfoBuilder.setToptype (qualName);
        isBaseType = true;
        isType     = true;
        break;
      // A subentity's top type is not set here; it is copied from its supertype further down.
      case SUBENTITY:
        predInfoBuilder.setIsEntity (true);
        predInfoBuilder.setIsSubtype (true);
        predInfoBuilder.setKeyArity(1);
        predInfoBuilder.setValueArity(0);
        predInfoBuilder.setArity(1);
        isType     = true;
        break;
      default:
        break;
    }

    if (predDecl.hasOrdered ())
    {
      predInfoBuilder.setIsOrdered (predDecl.getOrdered());
      // Only entity kinds get the synthesized first, last, next and offset helper predicates.
      if (isType)
      {
        addOrderedPredicateInfo (qualName);
      }
    }

    if (predDecl.hasSuper ())
    {
      String superName = predDecl.getSuper();
      predInfoBuilder.setSupertype (superName);
      // Add top type if possible
      boolean addSuper = this.isAddable (superName);
      PredicateInfo info = this.getOnePredicateInfoResult (superName);
      if (info != null)
      {
        // Copies the supertype's top type even when it is unset on that info; the subtype branch
        // below overwrites it for subentities.
        predInfoBuilder.setToptype (info.getToptype());
        if (addSuper)
        {
          this._predInfoResBuilder.addInfo (info);
        }
      }
    }

    if (predDecl.hasDefaultValue())
    {
      predInfoBuilder.setActualDefaultValue(predDecl.getDefaultValue());
    }

    if (predDecl.hasFilePath())
    {
      predInfoBuilder.setFilePath(predDecl.getFilePath());
    }

    if (predDecl.hasDelimiter())
    {
      predInfoBuilder.setDelimiter(predDecl.getDelimiter());
    }

    if (predDecl.hasHasColumnNames())
    {
      predInfoBuilder.setHasColumnNames(predDecl.getHasColumnNames ());
    }

    if (predDecl.hasDelimColumnNames())
    {
      predInfoBuilder.setDelimColumnNames(predDecl.getDelimColumnNames ());
    }

    // Set from whether the field is present, not from its value.
    predInfoBuilder.setHasDefaultValue (predDecl.hasDefaultValue ());
    predInfoBuilder.setIsCalculated    (predDecl.getCalculated ());

    if (isBaseType)
    {
      predInfoBuilder.setHasRefMode      (predDecl.hasRefmode ());
      if (predDecl.hasRefmode ())
      {
        String refModeName = predDecl.getRefmode ();
        predInfoBuilder.setRefModeName (refModeName);
        // Checked before the lookup for the same reason as addSuper: building the refmode
        // predicate marks it seen.
        if (this.isAddable (refModeName))
        {
          PredicateInfo info = this.getOnePredicateInfoResult (refModeName);
          if (info != null)
          {
            this._predInfoResBuilder.addInfo (info);
          }
        }
      }
    }
    else if (isType && predDecl.hasSuper ())
    {
      // Copy information from the super predicate's info
      assert (!isBaseType);
      String superName = predDecl.getSuper ();
      PredicateInfo superInfo = this.getOnePredicateInfoResult(superName);
      if (superInfo != null)
      {
        predInfoBuilder.setHasRefMode (superInfo.getHasRefMode ());
        if (superInfo.getHasRefMode ())
        {
          predInfoBuilder.setRefModeName (superInfo.getRefModeName ());
        }
        if (!superInfo.hasToptype ())
        {
          predInfoBuilder.setToptype (superInfo.getQualifiedName ());
        }
        else
        {
          predInfoBuilder.setToptype (superInfo.getToptype ());
        }
      }
    }

    if (this._idbPred.contains (qualName))
    {
      // A name listed as derived keeps DERIVED only if its declaration says DERIVED (the default
      // from createPredicateInfoDefaults); any other declared type becomes DERIVED_AND_STORED.
      if (predDecl.getDerivationType () != CommonProto.DerivationType.DERIVED)
      {
        predInfoBuilder.setDerivationType
          (CommonProto.DerivationType.DERIVED_AND_STORED);
      }
    }
    else
    {
      predInfoBuilder.setDerivationType (predDecl.getDerivationType ());
    }

    // True when some declaration names this predicate as its refmode.
    predInfoBuilder.setIsRefMode (refModeMap.containsKey (qualName));
    predInfoBuilder.setIsPulsePredicate (predDecl.getPulse());

    if (predDecl.hasSealed())
    {
      predInfoBuilder.setIsSealed (predDecl.getSealed());
    }

    predInfoBuilder.setIsConstructor         (predDecl.getConstructor ());
    predInfoBuilder.setIsAutoNumbered        (predDecl.getAutoNumbered ());

    if (predDecl.hasSynthetic())
    {
      predInfoBuilder.setIsSynthetic (predDecl.getSynthetic());
    }

    predInfoBuilder.setLifetime              (CommonProto.Lifetime.DATABASE);

    if (predDecl.hasDisplayName())
    {
      String displayName = predDecl.getDisplayName();
      // An empty display name is left unset.
      if (displayName.length () > 0)
      {
        predInfoBuilder.setDisplayName (displayName);
      }
    }

    // Process arguments
    for (int i = 0; i < predDecl.getArgumentTypeCount(); i++)
    {
      String argName = this.readTypeName (predDecl.getArgumentType(i));
      // The arguments are split by the declaration's key arity: with key arity 2 and three
      // arguments, indices 0 and 1 are keys and index 2 is a value.
      if (i < key_arity)
      {
        predInfoBuilder.addKeyArgument (argName);
      }
      else
      {
        predInfoBuilder.addValueArgument (argName);
      }

      // Add info for non-primitive argument types
      if (!this.isPrimitive (predDecl.getArgumentType(i)))
      {
        if (this.isAddable (argName))
        {
          PredicateInfo info = this.getOnePredicateInfoResult(argName);
          if (info != null)
          {
            this._predInfoResBuilder.addInfo (info);
          }
        }
      }
    }

    return (predInfoBuilder);
  }

  /**
   * Only PRIMITIVE and UNARY type kinds are handled; any other kind throws a RuntimeException.
   */
  private String readTypeName(Type protoType)
  {
    assert protoType != null;
    switch (protoType.getKind())
    {
      case PRIMITIVE:
        return readPrimitiveType(protoType.getPrimitive());
      case UNARY:
        return protoType.getUnary().getName();
      default:
        throw new RuntimeException("unreachable code reached in readType");
    }
  }

  private boolean isPrimitive(Type protoType)
  {
    assert protoType != null;
    switch (protoType.getKind())
    {
      case PRIMITIVE:
        return (true);
      default:
        return (false);
    }
  }

  /**
   * Maps each primitive kind to the type name used in argument lists, such as "int" for the offset
   * helper; unknown kinds throw.
   */
  private String readPrimitiveType(PrimitiveType protoPrim)
  {
    assert protoPrim != null;
    switch (protoPrim.getKind())
    {
      case BOOL: return "boolean";
      case SHAPE: return "shape";
      case IMAGE: return "image";
      case BLOB: return "blob";
      case DATETIME: return "datetime";
      case INT: return "int";
      case INT128: return "int128";
      case FLOAT: return "float";
      case DECIMAL: return "decimal";
      case STRING: return "string";
      default:
        throw new RuntimeException
          ("unreachable code reached in readPrimitiveType");
    }
  }

  /**
   * Writes the name and the false or default fields that every built or synthesized info starts
   * from, with DERIVED as the default derivation type.
   */
  private void createPredicateInfoDefaults
                    (String qualName, PredicateInfo.Builder predInfoBuilder)
  {
    assert qualName != null;
    assert predInfoBuilder != null;
    predInfoBuilder.setName (qualName);
    predInfoBuilder.setQualifiedName (qualName);
    predInfoBuilder.setIsEntity (false);
    predInfoBuilder.setIsSubtype (false);
    predInfoBuilder.setIsRefMode (false);
    predInfoBuilder.setIsOneToOne (false);
    predInfoBuilder.setIsOrdered (false);
    predInfoBuilder.setIsMetaPredicate (false);
    predInfoBuilder.setIsCalculated (false);
    predInfoBuilder.setHasDefaultValue (false);
    predInfoBuilder.setHasRefMode (false);
    predInfoBuilder.setIsPulsePredicate (false);
    predInfoBuilder.setIsAutoNumbered (false);
    predInfoBuilder.setIsSealed (false);
    predInfoBuilder.setDerivationType (CommonProto.DerivationType.DERIVED);
    predInfoBuilder.setLifetime (CommonProto.Lifetime.DATABASE);
  }

  /**
   * For an ordered type T, appends four calculated predicates: T:first and T:last (no key, value
   * T), T:next (key T, value T, one-to-one) and T:offset (keys T and T, value int). They go
   * straight into the result builder and _seenPred, but not into _predInfoMap, so a later lookup
   * by one of these names does not find them in the cache.
   */
  private void addOrderedPredicateInfo (String typeName)
  {
    assert typeName != null;

    PredicateInfo.Builder predInfoBuilder = PredicateInfo.newBuilder();
    String qualName = typeName + ":first";
    createPredicateInfoDefaults (qualName, predInfoBuilder);
    predInfoBuilder.setKeyArity (0);
    predInfoBuilder.setValueArity (1);
    predInfoBuilder.setArity (1);
    predInfoBuilder.addValueArgument (typeName);
    predInfoBuilder.setIsCalculated (true);
    this._predInfoResBuilder.addInfo (predInfoBuilder.build());
    _seenPred.add (qualName);

    predInfoBuilder = PredicateInfo.newBuilder();
    qualName = typeName + ":last";
    createPredicateInfoDefaults (qualName, predInfoBuilder);
    predInfoBuilder.setKeyArity (0);
    predInfoBuilder.setValueArity (1);
    predInfoBuilder.setArity (1);
    predInfoBuilder.addValueArgument (typeName);
    predInfoBuilder.setIsCalculated (true);
    this._predInfoResBuilder.addInfo (predInfoBuilder.build());
    _seenPred.add (qualName);

    predInfoBuilder = PredicateInfo.newBuilder();
    qualName = typeName + ":next";
    createPredicateInfoDefaults (qualName, predInfoBuilder);
    predInfoBuilder.setIsOneToOne (true);
    predInfoBuilder.setKeyArity (1);
    predInfoBuilder.setValueArity (1);
    predInfoBuilder.setArity (2);
    predInfoBuilder.addKeyArgument (typeName);
    predInfoBuilder.addValueArgument (typeName);
    predInfoBuilder.setIsCalculated (true);
    this._predInfoResBuilder.addInfo (predInfoBuilder.build());
    _seenPred.add (qualName);

    predInfoBuilder = PredicateInfo.newBuilder();
    qualName = typeName + ":offset";
    createPredicateInfoDefaults (qualName, predInfoBuilder);
    predInfoBuilder.setKeyArity (2);
    predInfoBuilder.setValueArity (1);
    predInfoBuilder.setArity (3);
    predInfoBuilder.addKeyArgument (typeName);
    predInfoBuilder.addKeyArgument (typeName);
    predInfoBuilder.addValueArgument ("int");
    predInfoBuilder.setIsCalculated (true);
    this._predInfoResBuilder.addInfo (predInfoBuilder.build());
    _seenPred.add (qualName);
  }
}
