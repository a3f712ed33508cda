/*
 * Predicate is the abstract base for the compiler's predicates. Each instance keeps property
 * values that differ from their defaults, the types of its arguments, its supertype set, its
 * refmodes and a few flags set during analysis. Queries about entities, types, top types and
 * binding patterns are built from the abstract arity(), keyArity() and oneToOne() together with
 * those stored values. Supertypes and argument types must be set before they are read, unless
 * setFrozen() has already been called; after that, an argument type that is set cannot be changed.
 * Equality and hashing use object identity.
 */
package com.dalbelix.compiler.predicates;

import com.dalbelix.common.protocol.CommonProto;
import com.dalbelix.compiler.CompilerOptions;
import com.dalbelix.compiler.DerivationType;
import com.dalbelix.compiler.InternalCompilerException;
import com.dalbelix.compiler.Lifetime;
import com.dalbelix.compiler.inference.InferenceResults;
import com.dalbelix.compiler.properties.PredicateProperties;
import com.dalbelix.compiler.properties.PredicateProperty;
import com.dalbelix.datastructure.Arity;
import com.dalbelix.datastructure.OneToOne;
import com.dalbelix.datastructure.Option;
import com.dalbelix.datastructure.Pattern;

import datalog.ast.Constant;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import scala.collection.GenSet;
import scala.collection.JavaConversions;
import scala.collection.Set;
import scala.collection.Set$;

/**
 * Ordering uses the name followed by the identity hash, so predicates sort mainly by name.
 */
public abstract class Predicate implements Comparable<Predicate>
{
  /**
   * When present the level is non-negative, which the constructor checks; getLevel returns it and
   * dumpString prints it.
   */
  private final Option<Integer> _optLevel;
  // if there is a local name associated, it will be used for printing
  private Option<String> _localName = Option.none();
  // stores property values which have changed from defaults
  // lookups into this map must be done using properties defined in
  // PredicateProperties
  private final Map<PredicateProperty<?>, Object> _propertyValues = new LinkedHashMap<PredicateProperty<?>, Object>();

  /**
   * Starts empty. getRefMode reads this collection from the top type, not from the predicate
   * itself.
   */
  private Collection<Predicate> _refModes = Collections.emptySet();
  /**
   * Records whether setSuperTypes has run; superTypes() throws while this and _frozen are both
   * false.
   */
  private boolean _supersSet = false;
  /**
   * This set may hold the predicate itself: getDirectSupertypes removes this, and isTopType treats
   * a size of one as having no other supertype.
   */
  private Set<Predicate> _supers = Set$.MODULE$.empty();
  /**
   * Allocated on the first setArgType call with length equal to the concrete arity; a null slot
   * means that argument type is not set.
   */
  private Predicate[] _argTypes;

  // set true if the predicate has a positive logic rule defining it
  private boolean _hasDerivationRule;

  // set true if the predicate has a delta rule defining it
  private boolean _hasDeltaRule;

  /**
   * These four flags are only ever set to true by their setters and are never cleared.
   */
  private boolean _isRefMode;
  private boolean _isUsedAsType;
  private boolean _isDeclaredAsType;
  private boolean _isDeclaredAsRefModeEntity;

  /**
   * After freezing, reading an unset argument type or unset supertypes gives none or the default
   * empty set instead of throwing, and setArgType refuses to replace a type already set.
   */
  protected boolean _frozen;

  protected Predicate(Option<Integer> optLevel)
  {
    assert optLevel != null;
    // unwrap(0) treats an absent level as 0, so only a present negative level fails.
    assert optLevel.unwrap(0) >= 0;
    _optLevel = optLevel;
  }

  public abstract String getName();

  public abstract Arity arity();

  public abstract Arity keyArity();

  public abstract OneToOne oneToOne();

  public <T> Option<T> getPropertyValue(PredicateProperty<T> prop)
  {
    // containsKey is used instead of a null check so that an explicitly stored null still comes
    // back as some(null); the unchecked cast relies on setPropertyValue having stored a T under
    // the same property.
    if (_propertyValues.containsKey(prop)) {
      return Option.some((T) _propertyValues.get(prop));
    } else {
      return Option.none();
    }
  }

  /** Sets the property to value. No checking is done to ensure value
      is valid. */
  public <T> void setPropertyValue(PredicateProperty<T> prop, T value)
  {
    _propertyValues.put(prop, value);
  }

  public boolean isPredicateProperty()
  {
    return getPredicateProperty().isSome();
  }

  public Option<PredicateProperty<?>> getPredicateProperty()
  {
    // Returns the first property, in getAll() order, whose isDeclaration accepts this predicate.
    for(PredicateProperty<?> prop : PredicateProperties.getAll()) {
      if (prop.isDeclaration(this))
        return Option.some(prop);
    }
    return Option.none();
  }

  public boolean isSealed()
  {
    Boolean b = PredicateProperties.SEALED.getValue(this);
    // A property that was never set reads as null here and counts as false; the other boolean
    // property getters below do the same.
    if (b == null)
      return false;
    else
      return b;
  }

  public String getFilePath()
  {
    return PredicateProperties.FILE_PATH.getValue(this);
  }

  public boolean isAutoNumbered()
  {
    Boolean value = PredicateProperties.AUTONUMBERED.getValue(this);
    if (value != null)
      return value;
    else
      return false;
  }

  public Constant getDefaultValue()
  {
    return PredicateProperties.DEFAULT_VALUE.getValue(this);
  }

  public DerivationType getDerivationType()
  {
    return PredicateProperties.DERIVATION_TYPE.getValue(this);
  }

  public boolean isExplicitPulse()
  {
    Boolean value = PredicateProperties.PULSE.getValue(this);
    if (value != null)
      return value;
    else
      return false;
  }

  public boolean isConstructor()
  {
    Boolean value = PredicateProperties.CONSTRUCTOR.getValue(this);
    if (value != null)
      return value;
    else
      return false;
  }

  /** Returns true if this is a synthetic or auxiliary predicate
      * introduced by the compiler */
  public boolean isSynthetic()
  {
    return false;
  }

  public boolean isInteger()
  {
    return false;
  }

  public boolean isFloat()
  {
    return false;
  }

  public boolean isDecimal()
  {
    return false;
  }

  public boolean isPolymorphic()
  {
    return false;
  }

  public boolean isOrderedPredicate()
  {
    return false;
  }

  public boolean isPrimitive()
  {
    return false;
  }

  public boolean isNumeric()
  {
    return false;
  }

  public boolean isNonDeterministicBuiltIn()
  {
    return false;
  }

  public boolean isTyped()
  {
    return false;
  }

  public boolean isBuiltInPredicate()
  {
    return false;
  }

  public boolean isCalculated()
  {
    Boolean calculated = PredicateProperties.CALCULATED.getValue(this);
    return calculated != null ? calculated : false;
  }

  public boolean isWorkspacePredicate()
  {
    return false;
  }

  public boolean isLangCompilerOption()
  {
    return getName().startsWith("lang:compiler");
  }

  /**
   * Return the entity for the backend. Raw entities are internal entities that
   * will be hidden from the backend.
   */
  public Predicate getEntityForBackend()
  {
    // Under this option every entity is replaced by its top type, and topType() throws for
    // non-types.
    if (CompilerOptions.useLessPreciseTypesForOptimizer())
      return topType();

    return this;
  }

  // returns the only refMode, and none if there are no refModes or more than 1
  public Option<Predicate> getRefMode()
  {
    // Looks at the top type's refmodes, so a subtype shares them; e.g. two registered refmodes
    // give none.
    Collection<Predicate> refmodes = topType().getRefModes();
    if (refmodes.size() != 1) {
      return Option.none();
    }
    return Option.some(refmodes.iterator().next());
  }

  public void setIsRefMode()
  {
    _isRefMode = true;
  }

  public boolean isRefMode()
  {
    return _isRefMode;
  }

  public boolean isOwned()
  {
    return !isRefMode();
  }

  // return the constructor name for the predicate
  public String constructorName()
  {
    // Only valid for refmode predicates; e.g. name p gives p$inverseConstructor.
    assert isRefMode();
    return getName() + "$inverseConstructor";
  }

  // return the constructor name for a local refmode predicate
  public String localConstructorName()
  {
    assert isRefMode();
    assert isLocal();
    // unwrap is safe here because isLocal means a local name is set.
    return getLocalName().unwrap() + "$inverseConstructor";
  }

  public void setIsUsedAsType()
  {
    _isUsedAsType = true;
  }

  public boolean isUsedAsType()
  {
    return _isUsedAsType;
  }

  public void setIsDeclaredAsType()
  {
    _isDeclaredAsType = true;
  }

  public boolean isDeclaredAsType()
  {
    return _isDeclaredAsType;
  }

  public void setIsDeclaredAsRefModeEntity()
  {
    _isDeclaredAsRefModeEntity = true;
  }

  // returns true if the predicate was declared as the entity in a refmode
  // declaration, e.g. foo:p(...) -> string(y), int(x).
  public boolean isDeclaredAsRefModeEntity()
  {
    return _isDeclaredAsRefModeEntity;
  }

  public boolean isScalar()
  {
    Arity arity = arity();
    Arity keyArity = keyArity();

    // Both arities must be concrete, with one argument and no key; e.g. arity 1 and keyArity 0
    // gives true.
    return arity.isConcrete() && keyArity.isConcrete() &&
      arity.intValue() == 1 && keyArity.intValue() == 0;
  }

  public boolean isEntity()
  {
    boolean print = false;
    Arity arity = arity();
    Arity keyArity = keyArity();

    // Only concrete unary predicates keyed on their single argument can be entities. An explicit
    // ENTITY property decides; otherwise the predicate must have been declared as a refmode entity
    // or used as a type.
    if (arity.isConcrete() && arity.intValue() == 1 &&
        keyArity.isConcrete() && keyArity.intValue() == 1)
    {
      Boolean explicit = explicitEntityDeclaration();
      if (explicit != null)
        return explicit;

      return isDeclaredAsRefModeEntity() || isUsedAsType();
    }

    return false;
  }

  public String dumpString()
  {
    String s = "[";
    // Unset slots print as "null" so partly typed predicates can still be dumped.
    if (_argTypes == null)
      s += "";
    else {
      for (Predicate p : _argTypes) {
        if (p == null)
          s += "null ";
        else
          s += p.getName() + " ";
      }
    }
    s += "] ";

    return getClass().getName() + "@" +
      Integer.toHexString(this.hashCode()) + " [" +
      getName() + ", " + arity() + ", " + keyArity() + ", " + s +
      ", level=" + getLevel() + "]";
  }

  public void setLocalName(String localName)
  {
    assert localName != null;
    assert localName.length() > 0;
    _localName = Option.some(localName);
  }

  public Option<String> getLocalName()
  {
    return _localName;
  }

  public String getSourceName()
  {
    // The local name wins over displayName when one is set.
    return getLocalName().unwrap(displayName());
  }

  public void setHasDerivationRule(boolean value)
  {
    _hasDerivationRule = value;
  }

  public void setHasDeltaRule(boolean value)
  {
    _hasDeltaRule = value;
  }

  public boolean isLocal()
  {
    return _localName.isSome();
  }

  public boolean isOneToOne()
  {
    Boolean b = PredicateProperties.ONE_TO_ONE.getValue(this);
    OneToOne o = oneToOne();
    // True if the structural one-to-one value is concrete and true, or if the ONE_TO_ONE property
    // is set to true.
    return (o.isConcrete() && o.boolValue()) || (b != null && b);
  }

  public Lifetime getDeclarationLifetime()
  {
    throw new UnsupportedOperationException("getLifetime is currently only " +
                                            "implemented for " +
                                            "WorkspacePredicate");
  }

  // true if any key argument has a primitive type
  public boolean isTablePredicate()
  {
    Arity keyArity = keyArity();
    // A non-concrete key arity cannot be walked. argTypeUnsafe is used so that unset key types are
    // skipped instead of throwing.
    if (!keyArity.isConcrete())
      return false;
    for (int i = 0; i < keyArity.intValue(); i++)
      if (argTypeUnsafe(i).isSome() &&
          argTypeUnsafe(i).unwrap().isPrimitive())
        return true;

    return false;
  }

  public StringBuilder pp(StringBuilder sb, boolean verbose)
  {
    sb.append(this.getName());
    sb.append("(");
    // The base form ignores verbose and prints the name followed by empty parentheses.
    sb.append(")");
    return sb;
  }

  public String pp()
  {
    return pp(new StringBuilder(), false).toString();
  }

  @Override
  public String toString()
  {
    return this.getName();
  }

  /** Returns true if the predicate is definitely an intensional
      predicate. Returns false if the predicate is definitely not
      intensional, or if it is both intensional and extensional. */
  public boolean isDefinitelyIntensional()
  {
    DerivationType dt = getDerivationType();
    // DERIVED_AND_STORED means intensional, while EXTENSIONAL and DERIVED mean not definitely so.
    // With no derivation type, or NOT_DERIVED, the answer falls back to whether a positive
    // derivation rule was recorded. Any other value throws.
    if (dt == DerivationType.DERIVED_AND_STORED)
      return true;
    else if (dt == DerivationType.EXTENSIONAL ||
             dt == DerivationType.DERIVED)
      return false;
    else if (dt == DerivationType.NOT_DERIVED ||
             dt == null)
      return _hasDerivationRule;
    else
      throw new InternalCompilerException("Don't know how to handle "+
                                          "derivationType: " + dt);
  }

  /** Returns true if the predicate is definitely extensional. Returns
      false if the predicate is definitely not extensional or if it is
      both intensional and extensional */
  public boolean isDefinitelyExtensional()
  {
    DerivationType dt = getDerivationType();
    // Mirrors isDefinitelyIntensional: EXTENSIONAL gives true, the derived kinds give false, and
    // the undeclared cases fall back to whether a delta rule was recorded.
    if (dt == DerivationType.EXTENSIONAL)
      return true;
    else if (dt == DerivationType.DERIVED_AND_STORED ||
             dt == DerivationType.DERIVED)
      return false;
    else if (dt == DerivationType.NOT_DERIVED ||
             dt == null)
      return _hasDeltaRule;
    else
      throw new InternalCompilerException("Don't know how to handle "+
                                          "derivationType: " + dt);
  }

  public Predicate getTypeForBackend()
  {
    if (!isType())
      throw new InternalCompilerException("predicate is not a type: " + this);
    // Primitive types are returned as they are; entities go through getEntityForBackend, which may
    // collapse them to their top type.
    if (isPrimitive())
      return this;
    return getEntityForBackend();
  }

  public CommonProto.Type protoType()
  {
    // Builds a unary type message that carries only the predicate name.
    return CommonProto.Type.newBuilder()
      .setKind(CommonProto.Type.Kind.UNARY)
      .setUnary(CommonProto.UnaryPredicateType.newBuilder()
                .setName(this.getName())
                .build())
      .build();
  }

  public void setSuperTypes(Set<Predicate> supers)
  {
    // Replaces the whole set and unlocks superTypes() even before freezing.
    _supers = supers;
    _supersSet = true;
  }

  // Returns all the predicate supertypes of the type, up to but not
  // including the base predicate (if one exists)
  public Set<Predicate> superTypes()
  {
    if (!_supersSet && !_frozen)
      throw new InternalCompilerException("Tried accessing supertypes of " +
                                          pp() + " before they were set!");
    return _supers;
  }

  // Return all the predicates suptertypes of the type in order of
  // depth
  public List<? extends Predicate> getSuperPredicates()
  {
    // Follows a chain through the first element of each direct-supertype set, so when there are
    // several direct supertypes only one branch is taken. The walk stops at an empty or null head
    // or when it returns to this. For example, C under B under A gives [B, A].
    List<Predicate> supPreds = new ArrayList<Predicate>();
    Set<Predicate> dirSup = getDirectSupertypes();
      
    while(dirSup != null &&
          dirSup.size() > 0 &&
          dirSup.head() != null &&
          dirSup.head() != this) { 
      supPreds.add(dirSup.head());
      dirSup = dirSup.head().getDirectSupertypes(); 
    }
      
    return supPreds;
  }

  public boolean isSubtype(Predicate p)
  {
    // Uses the stored supertype set; isSubtypeOf below asks the inference results instead.
    return isType() && superTypes().contains(p);
  }

  public Set<Predicate> getDirectSupertypes()
  {
    Set<Predicate> result = superTypes();
    // The cast to GenSet reaches Scala's minus operator, which returns a new set. The loop
    // therefore walks the set taken before any removals, while result shrinks. Each supertype p
    // removes everything above p, leaving only the supertypes not reachable through another one.
    // For example, if C has {C,B,A} and B has {B,A}, removing C gives {B,A}, B then removes A, and
    // the result is {B}.
    result = (Set<Predicate>)((GenSet<Predicate>)result).$minus(this);
    for (Predicate p : JavaConversions.asJavaCollection(result)) {
      Set<Predicate> remove = p.superTypes();
      remove = (Set<Predicate>)((GenSet<Predicate>)remove).$minus(p);
      result = result.$minus$minus(remove);
    }

    return result;
  }

  public Option<Predicate> getDirectSupertype()
  {
    Set<Predicate> supers = getDirectSupertypes();
    // More than one direct supertype is an internal error, not a choice.
    if (supers.size() == 0) {
      return Option.none();
    } else if (supers.size() == 1) {
      return Option.some(supers.head());
    } else {
      throw new InternalCompilerException
        ("Trying to retrieve a single direct supertype from predicate " +
         getName() + ", which has " + supers.size() + " supertypes");
    }
  }

  public boolean contains(Predicate p)
  {
    // The reverse of a subtype test: true when p lists this among its supertypes.
    return p.superTypes().contains(this);
  }

  public boolean isType()
  {
    return isEntity();
  }

  public boolean isTopType()
  {
    // Synthetic types count as top types; otherwise the supertype set must have size one.
    return isType() && (isSynthetic() || superTypes().size() == 1);
  }

  // returns the top level supertype of the type.
  public Predicate topType()
  {
    if (!isType()) {
      throw new InternalCompilerException("topType() called on non-type: " +
					  this.pp());
    }
    Predicate supertype = this;
    Predicate type;
    // Climbs through the first direct supertype at each step. The walk stops when there is no
    // supertype, when the next one is synthetic (so the type just below it is returned), or when
    // it loops back. For example, C under B under A returns A; if A sat under a synthetic S, A
    // would still be returned.
    do {
      type = supertype;
      Set<Predicate> superTypes = supertype.getDirectSupertypes();
      if (superTypes.nonEmpty()) {
        supertype = superTypes.head();
      } else {
        supertype = null;
      }
    } while (supertype != null &&
             ! supertype.isSynthetic() &&
             type != supertype &&
             supertype != this);
    return type;
  }

  public boolean disjointFrom(Predicate p)
  {
    boolean print = false;

    // A predicate is never disjoint from itself.
    if (this == p)
      return false;

    Option<? extends Predicate> mappedThisOpt = this.mappedPredicate();
    Option<? extends Predicate> mappedPOpt = p.mappedPredicate();

    // Without a mapped predicate on both sides the code cannot prove disjointness, so it answers
    // false.
    if (mappedThisOpt.isNone() || mappedPOpt.isNone())
      return false;
    Predicate mappedThis = mappedThisOpt.unwrap();
    Predicate mappedP = mappedPOpt.unwrap();

    // Two numeric types are never reported as disjoint.
    if (mappedThis.isNumeric() && mappedP.isNumeric())
      return false;

    Set<Predicate> thisSupers = mappedThis.superTypes();
    Set<Predicate> pSupers = mappedP.superTypes();

    // Otherwise the two are disjoint exactly when their supertype sets share no element.
    boolean result = thisSupers.intersect(pSupers).isEmpty();

    return result;
  }

  public void setRefModes(Collection<Predicate> refModes)
  {
    // The collection is stored as given, not copied.
    assert refModes != null;

    _refModes = refModes;
  }

  public Collection<Predicate> getRefModes()
  {
    return _refModes;
  }

  public void setArgType(Predicate p, int i)
  {
    assert i >= 0;
    assert p != null;
    Arity arity = arity();
    assert arity.isConcrete() :
      "Arity of " + displayName() +  " is not concrete!";
    assert i < arity.intValue() :
      "Argument " + i + " is not smaller than the arity of " + displayName();
    // Lazy allocation means the arity must already be concrete on the first call, or the array
    // length would not match.
    if (_argTypes == null) {
      _argTypes = new Predicate[arity.intValue()];
    }
    // After freezing, only empty slots may still be filled; replacing a type that is set throws.
    if (_argTypes[i] != null && _frozen) {
      throw new InternalCompilerException("Changing the set arg type " + i +
                                          " of " + pp() + " to be " + p);
    }
    _argTypes[i] = p;
  }

  public void setFrozen()
  {
    // May be called only once.
    assert !_frozen;
    _frozen = true;
  }

  public boolean isFrozen()
  {
    return _frozen;
  }

  // does not assert if the arg type is none
  protected Option<Predicate> argTypeUnsafe(int i)
  {
    assert i >= 0;
    Arity arity = arity();
    // Non-concrete arity, an unallocated array and an empty slot all give none instead of failing.
    if (!arity.isConcrete()) {
      return Option.none();
    }

    assert i < arity.intValue() : "Predicate " +
      getName() + " only have " + arity.intValue() + " arguments, tried getting " + i;

    if (_argTypes == null) {
      return Option.none();
    }

    // Guards against the arity changing after the array was allocated.
    assert _argTypes.length == arity.intValue() : "Predicate " +
      getName() + " has" + arity.intValue() + " but we have only " +
      "allocated " + _argTypes.length + " arguments.";

    Predicate p = _argTypes[i];

    if (p != null)
      return Option.some(p);
    else
      return Option.none();
  }


  public Option<Predicate> argType(int i)
  {
    assert i >= 0;

    Option<Predicate> optPred = argTypeUnsafe(i);
    // Before freezing, a missing type is an internal error; after freezing it is reported as none.
    if (optPred.isNone() && !_frozen) {
      throw new InternalCompilerException("Tried to use arg " + i + " of " +
                                          this.pp() + " (" + System.identityHashCode(this) +
                                          ") before it was set");
    }
    return optPred;
  }

  public boolean isView()
  {
    // A derived predicate counts as a view unless it is marked calculated.
    return getDerivationType() == DerivationType.DERIVED && !isCalculated();
  }

  public boolean equals(Object o)
  {
    // Identity equality, consistent with the identity-based hashCode below.
    return this == o;
  }

  public int hashCode()
  {
    return System.identityHashCode(this);
  }

  public boolean isFinite()
  {
    // Built-in predicates and those listed by StandardLibrary are treated as not finite.
    return !(this instanceof BuiltInPredicate)
      && !StandardLibrary.getPredicateInfo(getName()).isSome();
  }

  public java.util.Collection<Pattern> bindingPatterns()
  {
    Arity arity = arity();
    Arity keyArity = keyArity();

    // Without concrete arities no patterns can be built, so the result is empty.
    if (!arity.isConcrete() || !keyArity.isConcrete())
      return Collections.emptyList();

    int keys = keyArity.intValue();
    int values = arity.intValue() - keys;

    // Special patterns from StandardLibrary take priority. Otherwise finiteness picks the pattern
    // family, and within it one-to-one is checked before functional. For example, a finite
    // predicate with arity 3 and keyArity 2 that is not one-to-one gets finiteFunctional(2, 1).
    if (StandardLibrary.hasSpecialPatterns(getName())) {
      return StandardLibrary.specialPatterns(getName());
    } else if (isFinite()) {
      if (isOneToOne()) {
        return Pattern.finiteOneToOne();
      } else if (isFunctional()) {
        return Pattern.finiteFunctional(keys, values);
      } else {
        java.util.Collection<Pattern> pats = Collections.singletonList(Pattern.allFinite(arity.intValue()));
        return pats;
      }
    } else {
      if (isOneToOne()) {
        return Pattern.oneToOne();
      } else if (isFunctional()) {
        java.util.Collection<Pattern> pats = Collections.singletonList(Pattern.functional(keys, values));
        return pats;
      } else {
        java.util.Collection<Pattern> pats = Collections.singletonList(Pattern.allBound(arity.intValue()));
        return pats;
      }
    }
  }

  public boolean isFunctional()
  {
	Arity keys = keyArity();
    Arity arity = arity();
    
    // Functional when some argument is not a key; e.g. arity 3 with keyArity 2 gives true, and an
    // entity with arity 1 and keyArity 1 gives false.
    return keys.intValue() < arity.intValue();
  }

  public boolean supportsLifting()
  {
    return false;
  }

  public String displayName()
  {
    return getName();
  }

  public boolean hasDisplayName()
  {
    return false;
  }

  public boolean isExistentialType()
  {
    return false;
  }

  public Option<Integer> getLevel()
  {
    return _optLevel;
  }

  public boolean hasDefaultValue()
  {
    Constant value = getDefaultValue();
    return value != null;
  }

  public boolean isFilePredicate()
  {
    // Both a null path and an empty path mean this is not a file predicate.
    return (getFilePath() != null &&
            getFilePath().length() > 0);
  }

  public boolean isExplicitlyNonEntity()
  {
    // Only an explicit false counts; a missing ENTITY property reads as null and gives false here.
    Boolean explicit = explicitEntityDeclaration();
    return explicit != null && !explicit;
  }

  public Boolean explicitEntityDeclaration()
  {
    return PredicateProperties.ENTITY.getValue(this);
  }

  public boolean isOrdered()
  {
    Boolean value = PredicateProperties.ORDERING.getValue(this);
    if (value != null) {
      boolean res = value;
      // An ordering set to true is only expected on entities.
      assert !res || isEntity();
      return res;
    } else {
      return false;
    }
  }

  public boolean isPulse()
  {
    Boolean value = PredicateProperties.PULSE.getValue(this);
    // An explicit PULSE value on the predicate wins; otherwise a non-top entity inherits its top
    // type's explicit setting.
    if (value != null)
      return value;

    if (isEntity() && !isTopType())
      return topType().isExplicitPulse();
    else
      return false;
  }

  public void dumpTypes(StringBuilder b)
  {
    b.append(getName());
    b.append(": ");
    Arity arity = arity();
    if (arity.isConcrete()) {
      for (int i = 0; i < arity.intValue(); i++) {
        // argType throws for an unset slot until the predicate is frozen.
        b.append(argType(i) + " ");
      }
    } else {
      b.append("unknown arity");
    }
    if (isType()) {
      b.append("  supertypes: " + superTypes());
    }
    b.append("\n");
  }

  public Option<? extends Predicate> mappedPredicate()
  {
    // By default a predicate maps to itself; disjointFrom compares the mapped predicates.
    return Option.some((Predicate)this);
  }

  public boolean isPrivileged()
  {
    return false;
  }

  public Option<Predicate> valueType()
  {
    if (!isFunctional()) {
      // a predicate is many to many
      return Option.none();
    }

    Arity keys = keyArity();
  	if (!keys.isConcrete())
  	  return Option.none();
  	    	  
    // The first value argument comes right after the keys, at index keyArity. For example, arity 3
    // and keyArity 2 read argType(2).
    return argType(keys.intValue());
  }

  /**
   * Returns the base predicate name for an ordered predicate.
   *
   * Returns None if the name is not a valid internal ordered predicate name.
   */
  public Option<String> orderedBasePredicateName()
  {
    return orderedBasePredicateName(getName());
  }

  /**
   * Returns the base predicate name for an ordered predicate.
   *
   * Returns None if the name is not a valid internal ordered predicate name.
   */
  public static Option<String> orderedBasePredicateName(String name)
  {
    assert name != null;
    assert name.length() > 0;

    Option<String> baseName = Option.none();
    // Each suffix is cut by its own length, for example "p:offset" gives "p". A name without one
    // of the four suffixes gives none.
    if (name.endsWith(":first")) {
      baseName = Option.some(name.substring(0, name.length() - 6));
    } else if (name.endsWith(":last")) {
      baseName = Option.some(name.substring(0, name.length() - 5));
    } else if (name.endsWith(":next")) {
      baseName = Option.some(name.substring(0, name.length() - 5));
    } else if (name.endsWith(":offset")) {
      baseName = Option.some(name.substring(0, name.length() - 7));
    }

    return baseName;
  }

  public int compareTo(Predicate that)
  {
    // The name comes first in the string, so it dominates the order; the appended identity hash
    // separates different predicates that share a name.
    String thisString = this.getName()+this.hashCode();
    String thatString = that.getName()+that.hashCode();
    return thisString.compareTo(thatString);
  }

  public boolean isSubtypeOf(Predicate that)
  {
    return InferenceResults.type(this).isSubtypeOf(InferenceResults.type(that));
  }
}
