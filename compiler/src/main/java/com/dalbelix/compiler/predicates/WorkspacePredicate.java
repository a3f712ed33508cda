/*
 * Wraps a PredicateInfo protobuf record and answers most queries, such as entity, sealed,
 * calculated, lifetime, display name and default value, straight from it. Links to other
 * predicates, the direct supertype and the refmode, are held in mutable fields set after
 * construction, and getRefMode, superTypes and getDirectSupertypes follow them. The three static
 * factories build a record with the helper builders, construct the predicate, set its argument
 * types and freeze it. WorkspacePredicateFactory instead constructs predicates from existing
 * records and links supertypes, refmodes and argument types in a later pass.
 */
package com.dalbelix.compiler.predicates;

import com.dalbelix.common.protocol.CommonProto;
import com.dalbelix.compiler.DerivationType;
import com.dalbelix.compiler.Lifetime;
import com.dalbelix.compiler.ProtoBufConversion;
import com.dalbelix.datastructure.Option;

import datalog.ast.Constant;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import scala.collection.GenSet;
import scala.collection.Set;
import scala.collection.Set$;

public class WorkspacePredicate extends TypedPredicate
{
  /**
   * Every flag query reads this record, which is never replaced after construction.
   */
  private final CommonProto.PredicateInfo _info;
  /**
   * Null means no supertype. setDirectSupertype fills this, and getRefMode and superTypes walk up
   * through it.
   */
  private Predicate _supertype;
  private Predicate _refmode;

  // We do not allow creating WorkspacePredicates that wrap primitive types.
  WorkspacePredicate(CommonProto.PredicateInfo info, int level)
  {
    super(info.getQualifiedName(), info.getArity(), info.getKeyArity(), info.getIsOneToOne(),
          Option.<Integer>some(level));
    // Only the qualified name is checked against the primitive type table, and only when
    // assertions are enabled.
    assert(!StandardLibrary.primitiveTypes().containsKey(info.getQualifiedName()))
      : "Tried creating a WorkspacePredicate for PrimitiveType "+info.getQualifiedName();
    _info = info;
  }

  public CommonProto.PredicateInfo info()
  {
    return _info;
  }
  
  @Override
  public boolean isSealed()
  {
    return _info.getIsSealed();
  }

  public void setOrderedBasePredicate(Predicate p)
  {
    assert p != null;
  }

  @Override
  public Lifetime getDeclarationLifetime()
  {
    return ProtoBufConversion.convert(_info.getLifetime());
  }

  @Override
  public StringBuilder pp(StringBuilder sb, boolean verbose)
  {
    assert(sb != null);
  
    // Produces text such as "workspace a:b()" with no arguments listed, and verbose is not used.
    sb.append("workspace ");
    sb.append(getName());
    sb.append("(");
    sb.append(")");
    return sb;
  }

  @Override
  public boolean isNonDeterministicBuiltIn()
  {
    String name = getName();
    // Exact name matches only. Any other name, even in the same namespace, counts as
    // deterministic.
    return ("transaction:id".equals(name) ||
            "string:getenv".equals(name) ||
            "datetime:now".equals(name));
  }
  
  /**
   * This function recursively finds the refmode of the predicate, so
   * if we have a subtype A of predicate B, and we add the refmode
   * aref(B), then this function will return aref(B) when called on A.
   */
  @Override
  public Option<Predicate> getRefMode()
  {
    // A predicate with a supertype never reports its own _refmode. If A is a subtype of B and B's
    // refmode is aref, A.getRefMode calls B.getRefMode and returns some(aref).
    if(_supertype == null) {
      if (_refmode != null) {
        return Option.<Predicate>some(_refmode);
      }
      return Option.<Predicate>none();
    }
    
    return _supertype.getRefMode();
  }

  public void setRefMode(Predicate p)
  {
    assert p != null;
    _refmode = p;
  }

  @Override
  public Collection<Predicate> getRefModes()
  {
    Option<Predicate> optRefMode = getRefMode();
    if(optRefMode.isNone()) {
      return Collections.emptySet();
    }
    
    // The result holds zero or one element, never more.
    return Collections.singleton(optRefMode.unwrap());
  }

  public boolean isRefMode()
  {
    return _info.getIsRefMode();
  }
  
  @Override
  public boolean isEntity()
  {
    return _info.getIsEntity();
  }

  @Override
  public boolean isCalculated()
  {
    return _info.getIsCalculated();
  }
  
  @Override
  public boolean isType()
  {
    // Only entities count as types here.
    return isEntity();
  }

  @Override
  public String getFilePath()
  {
    return _info.getFilePath();
  }
  
  @Override
  public Set<Predicate> getDirectSupertypes()
  {
    // The cast through GenSet reaches Scala's immutable $plus, which returns a new set rather than
    // changing result.
    Set<Predicate> result = Set$.MODULE$.empty();
    Option<Predicate> optPred = getDirectSupertype();
    if (optPred.isSome()) {
      return (Set<Predicate>)((GenSet)result).$plus(optPred.unwrap());
    } else {
      return result;
    }
  }
  
  @Override
  public Option<Predicate> getDirectSupertype()
  {
    if(_supertype != null) {
      return Option.<Predicate>some(_supertype);
    }
    
    return Option.<Predicate>none();
  }

  public void setDirectSupertype(Predicate p)
  {
    assert p != null;
    _supertype = p;
  }
  
  /**
   * This function returns all the predicates that are supertypes of
   * this predicate, including itself.
   */
  @Override public Set<Predicate> superTypes()
  {
    Set<Predicate> result = Set$.MODULE$.empty();

    // Only unary entities without value arguments get any supertypes, and every other predicate
    // gets an empty set, not even itself. For C subtype of B subtype of A, the walk gives {C, B,
    // A}. It stops at a predicate that is not a subtype or has no supertype linked yet.
    if (_info.getIsEntity() && _info.getKeyArity() == 1 && _info.getValueArity() == 0) {
      WorkspacePredicate p = this;
      result = (Set<Predicate>)((GenSet)result).$plus(this);
      while (p._info.getIsSubtype()) {
        Option<Predicate> optP = p.getDirectSupertype();
        if (optP.isSome()) {
          // Each supertype in the chain must be a WorkspacePredicate, or this cast throws
          // ClassCastException.
          p = (WorkspacePredicate)optP.unwrap();
          result = (Set<Predicate>)((GenSet)result).$plus(p);
        } else {
          break;
        }
      }
    }
    return result;
  }

  @Override
  public boolean hasDisplayName()
  {
    // The field must be present and non-empty, and otherwise displayName falls back to the
    // qualified name.
    return _info.hasDisplayName() &&
           _info.getDisplayName() != null &&
           _info.getDisplayName().length() > 0;
  }

  @Override
  public String displayName()
  {
    if (hasDisplayName()) {
      return _info.getDisplayName();
    } 
    else {
      return getName();
    }
  }

  public Option<String> getDefinitionBlock()
  {
    if (_info.hasDefinitionBlock()) {
      return Option.<String>some(_info.getDefinitionBlock());
    }
    return Option.<String>none();
  }
  

  public boolean isLocal()
  {
    // True whenever the field is present, even if it is empty, while getLocalName returns a value
    // only for a non-empty name.
    return _info.hasLocalName();
  }

  @Override
  public Option<String> getLocalName()
  {
    String localName = _info.getLocalName();
    if (localName != null && localName.length() > 0) {
      return Option.<String>some(localName);
    }
    return Option.<String>none();
  }

  @Override
  public boolean isWorkspacePredicate()
  {
    return true;
  }

  @Override
  public boolean isTyped()
  {
    return true;
  }

  /**
   * Defaults to false, and the code here never sets it.
   */
  protected boolean isPrivileged = false;

  @Override
  public boolean isPrivileged()
  {
    return isPrivileged;
  }

  /**
   * Only the refmode name is recorded in the record. getRefMode stays none until setRefMode links
   * the refmode predicate.
   */
  public static WorkspacePredicate createScalableEntityWithRefmode(String name, String refmode,
                                                                         DerivationType dt, int level)
  {
    assert(name != null);
    assert(refmode != null);
    assert(dt != null);
    assert(level >= 0);

    CommonProto.PredicateInfo.Builder builder = createEntityInfo(name);
    builder.setHasRefMode(true);
    builder.setRefModeName(refmode);
    builder.setDerivationType(ProtoBufConversion.convert(dt));
    WorkspacePredicate p = new WorkspacePredicate(builder.build(), level);
    // An entity is its own key type, and it must be set before freezing.
    p.setArgType(p, 0); // set the key type
    p.setFrozen();
    return p;
  }

  public static WorkspacePredicate createSubtype(String name, WorkspacePredicate superType,
                                                       DerivationType dt, int level)
  {
    assert(name != null);
    assert(superType != null);
    assert(dt != null);
    assert(level >= 0);

    CommonProto.PredicateInfo.Builder builder = createSubtypeInfo(name);
    builder.setDerivationType(ProtoBufConversion.convert(dt));
    WorkspacePredicate p = new WorkspacePredicate(builder.build(), level);
    // Linked before freezing, so superTypes sees the chain at once.
    p.setDirectSupertype(superType);
    p.setArgType(p, 0); // set the key type
    p.setFrozen();
    return p;
  }

  public static WorkspacePredicate createAutoNumberedRefmode(String name, Predicate key, Predicate value,
                                                                   int level)
  {
    assert(name != null);
    assert(key != null && key.isType());
    assert(value != null && value.isType());
    assert(level >= 0);

    // Builds a binary record with one key argument and one value argument, named by the two types'
    // names.
    CommonProto.PredicateInfo.Builder builder = StandardLibrary.createBuiltInInfo(name, name, 
                                                                      Arrays.asList(key.getName()),
                                                                      Arrays.asList(value.getName()));
    builder.setIsRefMode(true);
    builder.setIsOneToOne(true);
    builder.setIsCalculated(false);
    builder.setIsAutoNumbered(true);
    WorkspacePredicate p = new WorkspacePredicate(builder.build(), level);
    // The positions follow the record's order: key at 0, value at 1.
    p.setArgType(key, 0); // set the key type
    p.setArgType(value, 1); // set the value type
    p.setFrozen();
    return p;
  }

  /*
   * Helper functions
   */
  
  public static CommonProto.PredicateInfo.Builder createEntityInfo(String name)
  {
    assert(name != null);
    // One key argument named after the entity itself, and no value arguments.
    CommonProto.PredicateInfo.Builder builder = StandardLibrary.createWorkspacePredInfo(name, name,
                                                                            new String[]{name},
                                                                            new String[]{});
    builder.setIsEntity(true);
    return builder;
  }

  public static CommonProto.PredicateInfo.Builder createSubtypeInfo(String name)
  {
    assert(name != null);
    CommonProto.PredicateInfo.Builder builder = createEntityInfo(name);
    // The supertype's name is not recorded here, so createSubtype links it with
    // setDirectSupertype.
    builder.setIsSubtype(true);
    return builder;
  }

  public boolean isAutoNumbered()
  {
    return _info.getIsAutoNumbered();
  }
  
  public boolean hasDefaultValue()
  {
    return _info.getHasDefaultValue();
  }

  public Constant getDefaultValue()
  {
    // Converts the stored default without checking hasDefaultValue.
    return ProtoBufConversion.convert(_info.getActualDefaultValue());
  }

  
  @Override
  public DerivationType getDerivationType()
  {
    return ProtoBufConversion.convert(_info.getDerivationType());
  }

  @Override
  public boolean isPulse()
  {
    return _info.getIsPulsePredicate();
  }

  @Override
  public boolean isConstructor()
  {
    return _info.getIsConstructor();
  }
}
