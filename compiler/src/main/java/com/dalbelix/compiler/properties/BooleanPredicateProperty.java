/*
 * Handles a predicate property whose value is a boolean constant and which can be written in two
 * forms: a short form such as lang:autoNumbered and a long form such as lang:isAutoNumbered. The
 * constructors register the bare names with the generic base class and fill two sets with the
 * "lang:"-prefixed names. checkApplicable uses those sets to decide which arity the head
 * invocation must have.
 */
package com.dalbelix.compiler.properties;

import com.dalbelix.compiler.ErrorMessages;
import com.dalbelix.compiler.InternalCompilerException;
import com.dalbelix.compiler.inference.InferenceResult;
import com.dalbelix.compiler.inference.InferenceResults;
import com.dalbelix.compiler.predicates.BooleanType;
import com.dalbelix.compiler.predicates.Predicate;
import com.dalbelix.datastructure.Arity;
import com.dalbelix.datastructure.Lists;
import com.dalbelix.datastructure.Option;

import datalog.ast.Formula;
import datalog.ast.Invocation;
import datalog.ast.Program;
import datalog.ast.Rule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

public class BooleanPredicateProperty extends
    GenericPredicateProperty<Boolean>
{
  /**
   * Holds the "lang:"-qualified short forms, used as unary predicates. checkApplicable matches the
   * head predicate's name against this set.
   */
  private final Collection<String> _optShortName = new LinkedHashSet<String>(2);

  /**
   * Holds the "lang:"-qualified long forms, used as functional predicates p[x] = value.
   */
  private final Collection<String> _optLongName  = new LinkedHashSet<String>(2);

  public BooleanPredicateProperty(String baseName)
  {
    // The long name is derived from the base name, so "autoNumbered" is also registered as
    // "isAutoNumbered".
    super(baseName, longName(baseName));

    _optShortName.add("lang:" + baseName);
    _optLongName.add("lang:" + longName(baseName));
  }

  public BooleanPredicateProperty(List<String> baseNames)
  {
    // The first base name becomes the primary name. Every other base name, and the long form of
    // each base name, become alternatives. For example, ["constructor"] gives the primary name
    // "constructor" and the alternative "isConstructor".
    super(Lists.head(baseNames), altNames(baseNames));

    _optShortName.addAll(langNames(baseNames));
    _optLongName.addAll(langNames(longNames(baseNames)));
  }

  public BooleanPredicateProperty(String shortName, String longName)
  {
    super(shortName, longName);

    _optShortName.add("lang:" + shortName);
    _optLongName.add("lang:" + longName);
  }

  private static Collection<String> altNames(List<String> baseNames)
  {
    Collection<String> altNames = new LinkedHashSet<String>();
    
    altNames.addAll(Lists.tail(baseNames));
    altNames.addAll(longNames(baseNames));
    
    return Collections.unmodifiableCollection(altNames);
  }

  private static List<String> longNames(List<String> baseNames)
  {
    assert baseNames != null;

    List<String> longNames = new ArrayList<String>();

    for (String baseName : baseNames) {
      longNames.add(longName(baseName));
    }

    return Collections.unmodifiableList(longNames);
  }

  private static List<String> langNames(List<String> baseNames)
  {
    assert baseNames != null;

    List<String> langNames = new ArrayList<String>();

    for (String baseName : baseNames) {
      langNames.add("lang:" + baseName);
    }

    return Collections.unmodifiableList(langNames);
  }

  public BooleanPredicateProperty(Option<String> optShortName,
      Option<String> optLongName)
  {
    // At most one of the two names may be given, and the one present becomes the primary name.
    super(optShortName.isSome() ? optShortName.unwrap() : optLongName
        .unwrap());
    assert !optShortName.isSome() || !optLongName.isSome();

    if (optShortName.isSome())
      _optShortName.add("lang:" + optShortName.unwrap());
    if (optLongName.isSome())
      _optLongName.add("lang:" + optLongName.unwrap());
  }

  public Option<Boolean> extractValue(Rule clause)
  {
    assert clause != null;
    return clause.predicatePropertyBooleanValue();
  }

  /**
   * Capitalizes the first character and prefixes "is", so "constructor" becomes "isConstructor".
   */
  private static String longName(String baseName)
  {
    assert baseName != null;
    return "is" + baseName.substring(0, 1).toUpperCase()
        + baseName.substring(1);
  }

  public void checkApplicable(Rule clause, Predicate p)
  {
    assert clause != null;
    assert p != null;

    Formula head = clause.getHead();
    if (!(head instanceof Invocation))
      throw new InternalCompilerException(
          "Head of predicate property is not an invocation!");
    Invocation inv = (Invocation) head;

    // Without a declaration, or with arities that are not concrete, there is nothing to check, so
    // no problem is reported.
    if (!inv.hasDecl())
      return;

    Predicate pred = inv.decl();
    Arity arity = pred.arity();
    Arity keyArity = pred.keyArity();

    if (!arity.isConcrete() || !keyArity.isConcrete())
      return;

    // The check applies to the predicate named in the head, not to p. The long form needs arity 2
    // with one key; the short form needs arity 1 with one key. A wrong arity hides any key-arity
    // problem, so a clause gets at most one report.
    if (_optLongName.contains(pred.getName())) {
      if (arity.intValue() != 2) {
        head.problem(ErrorMessages.PREDICATE_WRONG_ARITY, pred.getName(),
            2, arity.intValue());
      } else if (keyArity.intValue() != 1) {
        head.problem(ErrorMessages.PREDICATE_WRONG_KEY_ARITY, pred
            .getName(), 1, keyArity.intValue());
      }
    } else if (_optShortName.contains(pred.getName())) {
      if (arity.intValue() != 1) {
        head.problem(ErrorMessages.PREDICATE_WRONG_ARITY, pred.getName(),
            1, arity.intValue());
      } else if (keyArity.intValue() != 1) {
        head.problem(ErrorMessages.PREDICATE_WRONG_KEY_ARITY, pred
            .getName(), 1, keyArity.intValue());
      }
    }

  }

  /**
   * Requires the property value to be inferred as the boolean type.
   */
  @Override
  public InferenceResult expectedValueType(Program p)
  {
    assert p != null;
    return InferenceResults.type(BooleanType.INSTANCE);
  }
}
