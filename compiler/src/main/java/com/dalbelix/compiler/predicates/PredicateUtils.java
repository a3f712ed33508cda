package com.dalbelix.compiler.predicates;

import com.dalbelix.common.protocol.CommonProto;
import com.dalbelix.compiler.CompilerOptions;
import com.dalbelix.compiler.DerivationType;
import com.dalbelix.compiler.ErrorMessages;
import com.dalbelix.compiler.InternalCompilerException;
import com.dalbelix.compiler.ProtoBuf;
import com.dalbelix.compiler.ProtoBufConversion;
import com.dalbelix.compiler.inference.InferenceResult;
import com.dalbelix.compiler.inference.IrBottom;
import com.dalbelix.compiler.inference.IrDecimal;
import com.dalbelix.compiler.inference.IrEntity;
import com.dalbelix.compiler.inference.IrFloat;
import com.dalbelix.compiler.inference.IrInt;
import com.dalbelix.compiler.inference.IrInt128;
import com.dalbelix.compiler.inference.IrIntersection;
import com.dalbelix.compiler.inference.IrNumeric;
import com.dalbelix.compiler.inference.IrPrimitive;
import com.dalbelix.compiler.inference.IrType;
import com.dalbelix.compiler.inference.IrVariable;
import com.dalbelix.compiler.inference.SimpleInferenceResult;
import com.dalbelix.compiler.properties.PredicateProperties;
import com.dalbelix.compiler.util.LevelConversions;
import com.dalbelix.datastructure.Arity;
import com.dalbelix.datastructure.Option;

import datalog.ast.ASTNode;
import datalog.ast.AbstractAtom;
import datalog.ast.AnonymousVarName;
import datalog.ast.CompilationUnit;
import datalog.ast.Conjunction;
import datalog.ast.Constraint;
import datalog.ast.Exists;
import datalog.ast.Expr;
import datalog.ast.HierarchicalAtom;
import datalog.ast.Negation;
import datalog.ast.PredicateReference;
import datalog.ast.Program;
import datalog.ast.ResolvedAtom;
import datalog.ast.Rule;
import datalog.ast.SimpleAtom;
import datalog.ast.TypedVarName;
import datalog.ast.VarName;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import scala.collection.JavaConversions;
import scala.collection.Set;

/**
 * A collection of static methods that help in manipulating {@link Predicate}s.
 * 
 */
public final class PredicateUtils {

  /**
   * Prevent instantiation.
   */
  private PredicateUtils() {
  }

  /**
   * Check that the given predicate has the given arity. If it does nothing will
   * be reported. Otherwise, an error message will be reported at the reporting
   * node.
   * 
   * @param pred
   *          the predicate to check the arity of
   * @param arity
   *          the expected arity
   * @param reportingNode
   *          a node in the AST whose position should be used for error
   *          reporting. This need not be the actual problem location!
   * @return true if everything was ok, false otherwise.
   */
  public static boolean checkPredArity(Predicate pred, int arity,
      ASTNode<?> reportingNode) {
    assert (pred != null);
    assert (arity >= 0);
    assert (reportingNode != null);

    // intValue is only read after isConcrete; an unknown arity is reported as its own error.
    String name = pred.toString();
    Arity ar = pred.arity();

    if (!ar.isConcrete()) {
      reportingNode.problem(ErrorMessages.PREDICATE_UNKNOWN_ARITY, name, arity);
      return false;
    }

    if (ar.intValue() != arity) {
      reportingNode.problem(ErrorMessages.PREDICATE_WRONG_ARITY, name, ar
          .intValue(), arity);
      return false;
    }

    return true;
  }

  /**
   * Check that the given predicate has the given key arity. If it does nothing
   * will be reported. Otherwise, an error message will be reported at the
   * reporting node.
   * 
   * @param pred
   *          the predicate to check the key arity of
   * @param keyArity
   *          the expected key arity (this is not checked for consistency with
   *          the declared arity of the predicate, that should have been done
   *          {@linkplain #checkPredArity(Predicate,int,ASTNode) separately}).
   * @param reportingNode
   *          a node in the AST whose position should be used for error
   *          reporting. This need not be the actual problem location!
   * @return true if everything was ok, false otherwise.
   */
  public static boolean checkPredKeyArity(Predicate pred, int keyArity,
      ASTNode<?> reportingNode) {
    assert (pred != null);
    assert (keyArity >= 0);
    assert (reportingNode != null);

    String name = pred.toString();
    Arity kar = pred.keyArity();

    if (!kar.isConcrete()) {
      reportingNode.problem(ErrorMessages.PREDICATE_UNKNOWN_KEY_ARITY, name,
          keyArity);
      return false;
    }

    if (kar.intValue() != keyArity) {
      reportingNode.problem(ErrorMessages.PREDICATE_WRONG_KEY_ARITY, name, kar
          .intValue(), keyArity);
      return false;
    }

    return true;
  }

  /**
   * Check that an argument of the given predicate has the given type. If it
   * does nothing will be reported. Otherwise, an error message will be reported
   * at the given reporting node.
   * 
   * @param pred
   *          the predicate to check the argument type of
   * @param i
   *          the index of the argument to check the argument type of.
   * @param argType
   *          the expected type.
   * @param reportingNode
   *          a node in the AST whose position should be used for error
   *          reporting. This need not be the actual problem location!
   * @return true if everything was ok, false otherwise.
   */
  public static boolean checkPredArgType(Predicate pred, int i,
      Predicate argType, ASTNode<?> reportingNode) {
    assert (pred != null);
    assert (i >= 0);

    // The argument index must be within a concrete arity before argType is read.
    Arity arity = pred.arity();

    // If the predicate doesn't have its arity set yet, or the index is out
    // of range.
    if (!arity.isConcrete() || (arity.intValue() <= i)) 
    {
      // Skip without reporting.
      return false;
    }

    // An out-of-range index or a missing argument type returns false without reporting, so the
    // caller sees a failure with no message for that argument.
    Option<Predicate> optArgType = pred.argType(i);
    if (optArgType.isNone())
      return false;
  
    Predicate actualArgType = optArgType.unwrap();
    if (!actualArgType.equals(argType)) {
      String message = actualArgType.toString() + " and "
          + argType.toString() + ".";
      // The message lists the actual type first, then the expected one.
      reportingNode.problem(ErrorMessages.ARG_TYPE_INCONSISTENT, i, pred
          .toString(), message);
      return false;
    }

    return true;
  }

  /**
   * Check that validPred has keys and values correspond to the right arities,
   * and that the argument types are correct.
   * 
   * @param pred
   *          the predicate to check
   * @param keys
   *          the key arguments types
   * @param values
   *          the value argument types
   * @param reportingNode
   *          a node in the AST whose position should be used as the location of
   *          error messages. This need not be the actual location of the
   *          problem.
   * @return true if everything was ok, false otherwise.
   */
  public static boolean validPred(Predicate pred, List<Predicate> keys,
      List<Predicate> values, ASTNode<?> reportingNode) {
    assert (pred != null);
    assert (keys != null);
    assert (values != null);
    assert (reportingNode != null);

    int keyArity = keys.size();
    int valueArity = values.size();
    int arity = keyArity + valueArity;

    // The checks are combined with &= instead of && so every check runs and every problem is
    // reported, not just the first. For keys [A] and values [B], the arity must be 2 and the key
    // arity 1, argument 0 is checked against A and argument 1 against B.
    boolean valid = true;
    valid &= checkPredArity(pred, arity, reportingNode);
    valid &= checkPredKeyArity(pred, keyArity, reportingNode);
    for (int i = 0; i < keyArity; i++)
      valid &= checkPredArgType(pred, i, keys.get(i), reportingNode);
    for (int i = 0; i < valueArity; i++)
      valid &= checkPredArgType(pred, keyArity + i, values.get(i), reportingNode);
    return valid;
  }

  /**
   * A prev predicate must map an entity to an entity: arity 2, key arity 1, both argument types
   * equal to the entity.
   */
  public static boolean validPrevPredicate(Predicate prevPred, Predicate entity, ASTNode<?> reportingNode) {
    assert (prevPred != null);
    assert (entity != null);
    assert (reportingNode != null);

    return validPred(prevPred, Arrays.asList(entity),
        Arrays.asList(entity), reportingNode);
  }

  /**
   * A first predicate has no keys and a single value of the entity type: arity 1, key arity 0.
   */
  public static boolean validFirstPredicate(Predicate firstPred, Predicate entity, ASTNode<?> reportingNode) {
    assert (firstPred != null);
    assert (entity != null);
    assert (reportingNode != null);

    return validPred(firstPred, Arrays.<Predicate> asList(),
        Arrays.asList(entity), reportingNode);
  }

  /**
   * Same shape as the first predicate: arity 1, key arity 0, value of the entity type.
   */
  public static boolean validLastPredicate(Predicate lastPred, Predicate entity, ASTNode<?> reportingNode) {
    assert (lastPred != null);
    assert (entity != null);
    assert (reportingNode != null);

    return validPred(lastPred, Arrays.<Predicate> asList(),
        Arrays.asList(entity), reportingNode);
  }

  /**
   * For each ordering entity, generates the first, last and prev rules into the first compilation
   * unit. Entities without a "_next" predicate are skipped silently. The && chain stops at the
   * first rule kind that fails for an entity, but the loop still moves on to the next entity.
   */
  public static void createOrderingRules(Program p) {
    assert (p != null);

    for (Map.Entry<Predicate, ASTNode<?>> entry : p.getOrderingPredicates()
        .entrySet()) {

      Predicate entity = entry.getKey();
      ASTNode<?> reportingNode = entry.getValue();

      CompilationUnit unit = p.getCompilationUnit(0);
      // The "_next" lookup uses the unit's level, while the rule creators use the entity's own
      // level.
      int level = unit.getLevel();

      // look up ordering predicates
      Option<Predicate> optNextPred = unit.lookupPredicate(entity.getName()
          + "_next", level);
      if (optNextPred.isNone()) {
        // skip entities without a "next" predicate
        continue;
      }
      Predicate nextPred = optNextPred.unwrap();

      // create first, last and prev rules for this ordering
      boolean ok = true;
      ok = ok
          && createOrderingFirstRules(entity, nextPred, unit, reportingNode);
      ok = ok && createOrderingLastRules(entity, nextPred, unit, reportingNode);
      ok = ok && createOrderingPrevRules(entity, nextPred, unit, reportingNode);
    }
  }

  public static boolean createOrderingFirstRules(Predicate entity,
      Predicate nextPred, CompilationUnit unit, ASTNode<?> reportingNode) {
    assert (entity != null);
    assert (nextPred != null);
    assert (unit != null);
    assert (reportingNode != null);

    // The entity must already have a level; all generated atoms use it.
    int level = entity.getLevel().unwrap();

    // look up first predicate
    String firstName = entity.getName() + "_first";
    Option<Predicate> optFirstPred = unit.lookupPredicate(firstName, level);
    if (optFirstPred.isNone()) {
      reportingNode.problem(ErrorMessages.PREDICATE_UNDECLARED, firstName,
          level);
      return false;
    }
    Predicate firstPred = optFirstPred.unwrap();

    if (!validFirstPredicate(firstPred, entity, reportingNode)) {
      return false;
    }

    // entity_first(n) <- entity(n), !entity_next(_, n).
    SimpleAtom headAtom = new SimpleAtom(new datalog.ast.List().add(new VarName(
        "n")), 0, false, firstPred.getName());
    headAtom.setLevel(level);
    SimpleAtom entAtom = new SimpleAtom(new datalog.ast.List().add(new VarName(
        "n")), 1, false, entity.getName());
    entAtom.setLevel(level);
    // n is first when no element has n as its next. The anonymous variable stands for any
    // predecessor.
    SimpleAtom negatedAtom = new SimpleAtom(new datalog.ast.List().add(
        new AnonymousVarName("_")).add(new VarName("n")), 1, false, nextPred
        .getName());
    negatedAtom.setLevel(level);
    Rule rule = new Rule(headAtom, new Conjunction(new datalog.ast.List().add(
        entAtom).add(new Negation(new Exists(negatedAtom)))));
    unit.addClause(rule);
    rule.computeScopeAndVarDecls();

    // entity(_1) -> entity_first(_2).
    SimpleAtom entAtom1 = new SimpleAtom(new datalog.ast.List().add(
        new AnonymousVarName("_1")), 1, false, entity.getName());
    entAtom1.setLevel(level);
    SimpleAtom rhsAtom = new SimpleAtom(new datalog.ast.List().add(
        new AnonymousVarName("_2")), 0, false, firstPred.getName());
    rhsAtom.setLevel(level);

    // If the entity has any element, the first predicate must hold a value. The distinct anonymous
    // variables keep the two sides unjoined.
    Constraint constraint = new Constraint(new Exists(entAtom1), new Exists(
        rhsAtom));
    unit.addClause(constraint);
    constraint.computeScopeAndVarDecls();

    return true;
  }

  public static boolean createOrderingLastRules(Predicate entity,
      Predicate nextPred, CompilationUnit unit, ASTNode<?> reportingNode) {
    assert (entity != null);
    assert (nextPred != null);
    assert (unit != null);
    assert (reportingNode != null);

    int level = entity.getLevel().unwrap();

    // look up last predicate
    String lastName = entity.getName() + "_last";
    Option<Predicate> optLastPred = unit.lookupPredicate(lastName, level);
    if (optLastPred.isNone()) {
      reportingNode.problem(ErrorMessages.PREDICATE_UNDECLARED, lastName,
          level);
      return false;
    }
    Predicate lastPred = optLastPred.unwrap();

    if (!validLastPredicate(lastPred, entity, reportingNode)) {
      return false;
    }

    // entity_last(n) <- entity(n), !entity_next(n, _).
    SimpleAtom headAtom = new SimpleAtom(new datalog.ast.List().add(new VarName(
        "n")), 0, false, lastPred.getName());
    headAtom.setLevel(level);
    SimpleAtom entAtom = new SimpleAtom(new datalog.ast.List().add(new VarName(
        "n")), 1, false, entity.getName());
    entAtom.setLevel(level);
    // n is last when it has no successor in next. The anonymous variable stands for any successor.
    SimpleAtom negatedAtom = new SimpleAtom(new datalog.ast.List().add(
        new VarName("n")).add(new AnonymousVarName("_")), 1, false, nextPred
        .getName());
    negatedAtom.setLevel(level);
    Rule rule = new Rule(headAtom, new Conjunction(new datalog.ast.List().add(
        entAtom).add(new Negation(new Exists(negatedAtom)))));
    unit.addClause(rule);
    rule.computeScopeAndVarDecls();

    // entity(_1) -> entity_last(_2).
    SimpleAtom entAtom1 = new SimpleAtom(new datalog.ast.List().add(
        new AnonymousVarName("_1")), 1, false, entity.getName());
    entAtom1.setLevel(level);
    SimpleAtom rhsAtom = new SimpleAtom(new datalog.ast.List().add(
        new AnonymousVarName("_2")), 0, false, lastPred.getName());
    rhsAtom.setLevel(level);

    Constraint constraint = new Constraint(new Exists(entAtom1), new Exists(
        rhsAtom));
    unit.addClause(constraint);
    constraint.computeScopeAndVarDecls();

    return true;
  }

  public static boolean createOrderingPrevRules(Predicate entity,
      Predicate nextPred, CompilationUnit unit, ASTNode<?> reportingNode) {
    assert (entity != null);
    assert (nextPred != null);
    assert (unit != null);
    assert (reportingNode != null);

    int level = entity.getLevel().unwrap();

    // look up prev predicate
    String prevName = entity.getName() + "_prev";
    Option<Predicate> optPrevPred = unit.lookupPredicate(prevName, level);
    if (optPrevPred.isNone()) {
      reportingNode.problem(ErrorMessages.PREDICATE_UNDECLARED, prevName, level);
      return false;
    }
    Predicate prevPred = optPrevPred.unwrap();

    if (!validPrevPredicate(prevPred, entity, reportingNode)) {
      return false;
    }

    // entity_prev(n2, n1) <- entity_next(n1, n2).
    SimpleAtom headAtom = new SimpleAtom(new datalog.ast.List().add(
        new VarName("n2")).add(new VarName("n1")), 1, false, prevPred.getName());
    headAtom.setLevel(level);
    SimpleAtom nextAtom = new SimpleAtom(new datalog.ast.List().add(
        new VarName("n1")).add(new VarName("n2")), 1, false, nextPred.getName());
    nextAtom.setLevel(level);

    Rule rule = new Rule(headAtom, nextAtom);
    unit.addClause(rule);
    rule.computeVarDecls();

    return true;
  }

  /**
   * Builds the info record for a predicate. Predicate variables are not accepted, and the arities
   * are read with intValue directly, so they are expected to be concrete.
   */
  public static CommonProto.PredicateInfo predicateInfo(Program prog, Predicate p) {
    assert (p != null);
    assert !(p instanceof PredicateVariable);

    CommonProto.PredicateInfo.Builder predInfoBuilder = CommonProto.PredicateInfo.newBuilder();

    // TODO:  fix naming -- qualified name for preds
    // should be a separate accessor method
    String qualName = p.getName();
    predInfoBuilder.setName(qualName);
    predInfoBuilder.setQualifiedName(qualName);
    if (p.hasDisplayName()) {
      String displayName = p.displayName();
      // An empty display name is not written, so the field stays unset rather than empty.
      if (displayName.length() > 0) {
        predInfoBuilder.setDisplayName(displayName);
      }
    }
    // Local predicates record their local name and the block of prog that defines them.
    if (p.isLocal()) {
      predInfoBuilder.setLocalName(p.getLocalName().unwrap());
      predInfoBuilder.setDefinitionBlock(prog.getBlockName());
    }

    int arity = p.arity().intValue();
    int key_arity = p.keyArity().intValue();
    // For example, arity 3 and key arity 2 give value arity 1.
    int value_arity = arity - key_arity;

    predInfoBuilder.setKeyArity(key_arity);
    predInfoBuilder.setValueArity(value_arity);
    predInfoBuilder.setArity(arity);

    if (p.isSynthetic()) {
      predInfoBuilder.setIsSynthetic(p.isSynthetic());
    }
    if (p.isEntity()) {
      Collection<Predicate> refmodes = p.getRefModes();

      predInfoBuilder.setIsEntity(true);
      predInfoBuilder.setToptype(p.topType().getName());

      // TODO: add set/get methods for supertypes
      // right now there is only one
      Predicate supertype = null;
      Set<Predicate> supertypes = p.getDirectSupertypes();
      if (supertypes.nonEmpty())
        supertype = supertypes.head();

      if (supertype == null) {
        predInfoBuilder.setIsSubtype(false);
      } else {
        predInfoBuilder.setIsSubtype(true);
        predInfoBuilder.setSupertype(supertype.getName());
      }

      // save ref modes
      // TODO when there are multiple refmodes,
      // also save key/value information about refmodes
      if (!refmodes.isEmpty()) {
        Iterator<Predicate> it = refmodes.iterator();
        predInfoBuilder.setHasRefMode(true);
        predInfoBuilder.setRefModeName(it.next().getName());
        // A refmode forces key arity 1 on the entity, overriding the value written above; the
        // value arity keeps the earlier arity minus key arity. Only one refmode is supported, and
        // a second one throws.
        predInfoBuilder.setKeyArity(1);
        if (it.hasNext()) 
          throw new InternalCompilerException(
              "trying to print predicate with multiple refmodes: " + refmodes);
      } else {
        predInfoBuilder.setHasRefMode(false);
      }
    } else {

      predInfoBuilder.setIsEntity(false);
      predInfoBuilder.setHasRefMode(false);
      predInfoBuilder.setIsSubtype(false);

      // save CSV file decls
      String filePath = PredicateProperties.FILE_PATH.getValue(p);
      if (filePath != null) {
        predInfoBuilder.setFilePath(filePath);
      }
      String fileMode = PredicateProperties.FILE_MODE.getValue(p);
      if (fileMode != null) {
        predInfoBuilder.setFileMode(fileMode);
      }
      String delimiter = PredicateProperties.DELIMITER.getValue(p);
      if (delimiter != null) {
        predInfoBuilder.setDelimiter(delimiter);
      }
      Boolean hasColumnNames = PredicateProperties.HAS_COLUMN_NAMES.getValue(p);
      String columnNames = PredicateProperties.COLUMN_NAMES.getValue(p);
      if (hasColumnNames != null) {
        predInfoBuilder.setHasColumnNames(hasColumnNames);
      }
      if (columnNames != null) {
        predInfoBuilder.setDelimColumnNames(columnNames);
      }

      for (int i = 0; i < p.arity().intValue(); i++) {
        // The first key_arity positions are listed as key arguments and the rest as value
        // arguments. Every position must have an argument type.
        String argName = p.argType(i).unwrap().getName();
        if (i < key_arity)
          predInfoBuilder.addKeyArgument(argName);
        else
          predInfoBuilder.addValueArgument(argName);
      }
    }
    predInfoBuilder.setIsOrdered(false);

    predInfoBuilder.setHasDefaultValue(p.hasDefaultValue());
    if (p.hasDefaultValue()) {
      predInfoBuilder.setActualDefaultValue(p.getDefaultValue().protoConstant());
    }
    
    predInfoBuilder.setIsConstructor(p.isConstructor());
    predInfoBuilder.setIsAutoNumbered(p.isAutoNumbered());
    predInfoBuilder.setIsSealed(p.isSealed());
    predInfoBuilder.setIsOneToOne(p.isOneToOne());
    predInfoBuilder.setIsCalculated(p.isCalculated());
    predInfoBuilder.setIsRefMode(p.isRefMode());

    predInfoBuilder.setIsPulsePredicate(p.isPulse());
    predInfoBuilder.setIsOrdered(p.isOrdered());
    
    // A missing derivation type is filled in from the definite intensional or extensional flags,
    // falling back to NOT_DERIVED when neither holds.
    DerivationType dertype = p.getDerivationType();
    if (dertype == null) {
      // TODO this is a hack that needs to be fixed when we move to the new inference
      if (p.isDefinitelyIntensional()) {
        dertype = DerivationType.DERIVED_AND_STORED;
      } else if (p.isDefinitelyExtensional()) {
        dertype = DerivationType.EXTENSIONAL;
      }
      else
        dertype = DerivationType.NOT_DERIVED;
    } else if (dertype == null && p.getLevel().isSome()
        && p.getLevel().unwrap() > 0 && !p.isTopType()) {
      if (p.isType()) {
        for (Predicate sup : JavaConversions
            .asJavaCollection(p.superTypes())) {
          if (sup.getDerivationType() == DerivationType.DERIVED_AND_STORED) {
            dertype = DerivationType.DERIVED_AND_STORED;
            break;
          }
        }
      } else {
        for (int i = 0; i < p.arity().intValue(); i++) {
          Option<Predicate> optPred = p.argType(i);
          if (optPred.isSome()
              && optPred.unwrap().getDerivationType() == DerivationType.DERIVED_AND_STORED) {
            dertype = DerivationType.DERIVED_AND_STORED;
            break;
          }
        }
      }
    }

    if (dertype != null) {
      predInfoBuilder
          .setDerivationType(ProtoBufConversion.convert(dertype));
    } else {
      predInfoBuilder.setDerivationType(CommonProto.DerivationType.NOT_DERIVED);
    }
    predInfoBuilder.setLifetime(CommonProto.Lifetime.DATABASE);
    predInfoBuilder.setIsMetaPredicate(false);
    return predInfoBuilder.build();
  }

  /**
   * Adds the declaration of pred to builder and records it as derived or extensional. Primitive
   * and polymorphic predicates are excluded, and a level must be set.
   */
  public static void protoPredicateDeclaration(Program prog, Predicate pred,
      ProtoBuf.CompilationUnit.Builder builder) {

    assert (pred != null);
    assert (prog != null);
    assert (builder != null);
    assert (!(pred instanceof PrimitiveType));
    assert (!(pred instanceof Polymorphic));
    assert (pred.getLevel().isSome());

    String predName = pred.getName();

    // Do not output any lang: predicates
    if (predName.startsWith("lang:"))
      return;
  
    // TODO: Temporary work around related to the fact that we can
    // write rules (possibly declaring the predicates along the way)
    // that do not end up being used afterwards.
    if (predName.equals("optimization:solverName")
        || predName.equals("optimization:noDisjunction")
        || predName.equals("optimization:disjunctionRewrite"))
      return;

    // This is hackish. Improved separation of pure rules from IDB and EDB
    // would be nice.
    if (prog.predicateHasOccurrenceInNonDeltaRuleHead(pred)) { 
      builder.addDerivedPredicate(predName);
    }
    if (prog.predicateOnlyOccursInDeltaRuleHead(pred)) {
      builder.addExtensionalPredicate(predName);
    }

    // Don't output the WorkspacePredicates, and any built in predicates
    if (pred instanceof WorkspacePredicate || pred.isBuiltInPredicate())
      return;

    ProtoBuf.PredicateDeclaration.Builder decl = ProtoBuf.PredicateDeclaration.newBuilder();

    decl.setName(predName);
    if (pred.hasDisplayName()) {
      String displayName = pred.displayName();
      if (displayName.length() > 0) {
        decl.setDisplayName(displayName);
      }
    }
    if (pred.isLocal()) {
      decl.setLocalName(pred.getLocalName().unwrap());
      decl.setDefinitionBlock(prog.getBlockName());
    }

    Arity arity = pred.arity();
    Arity keyArity = pred.keyArity();

    // TODO is this ever violated?
    assert arity.isConcrete();
    assert keyArity.isConcrete();

    // For example, arity 2 and key arity 1 give 1 value.
    int values = arity.intValue() - keyArity.intValue();

    // Save some generic information
    if (pred.isSynthetic()) {
      decl.setSynthetic(true);
    }

    Option<Integer> levelOpt = pred.getLevel();
    if (levelOpt.isSome())
      decl.setLevel(LevelConversions.levelIntAsBool(levelOpt.unwrap()));

    if (pred.isEntity()) {
      Collection<Predicate> refmodes = pred.getRefModes();

      // TODO: add set/get methods for supertypes
      // right now there is only one
      Predicate supertype = null;
      Set<Predicate> supertypes = pred.getDirectSupertypes();
      if (supertypes.nonEmpty())
        supertype = supertypes.head();

      if (supertype == null) {
        decl.setKind(ProtoBuf.PredicateDeclaration.Kind.ENTITY);
      } else {
        decl.setKind(ProtoBuf.PredicateDeclaration.Kind.SUBENTITY);
        decl.setSuper(supertype.getName());
      }

      // TODO when there are multiple refmodes,
      // also save key/value information about refmodes
      if (!refmodes.isEmpty()) {
        Iterator<Predicate> it = refmodes.iterator();
        decl.setRefmode(it.next().getName());
        // As in predicateInfo, a refmode forces key arity 1 and more than one throws. Entities get
        // no value arity or argument types.
        decl.setKeyArity(1);
        if (it.hasNext()) 
          throw new InternalCompilerException(
              "trying to print predicate with multiple refmodes: " + refmodes);
      }
      decl.setOrdered(false);
    } else {
      if (pred.isFilePredicate()) {
        decl.setKind(ProtoBuf.PredicateDeclaration.Kind.FILE);
        // save CSV file decls
        String filePath = PredicateProperties.FILE_PATH.getValue(pred);
        if (filePath != null) {
          decl.setFilePath(filePath);
        }
        String fileMode = PredicateProperties.FILE_MODE.getValue(pred);
        if (fileMode != null) {
          decl.setFileMode(fileMode);
        }
        String delimiter = PredicateProperties.DELIMITER.getValue(pred);
        if (delimiter != null) {
          decl.setDelimiter(delimiter);
        }
        Boolean hasColumnNames = PredicateProperties.HAS_COLUMN_NAMES.getValue(pred);
        String columnNames = PredicateProperties.COLUMN_NAMES.getValue(pred);
        if (hasColumnNames != null) {
          decl.setHasColumnNames(hasColumnNames);
        } else {
          // When the property is absent, the presence of column names decides it.
          decl.setHasColumnNames(columnNames != null);
        }
        if (columnNames != null) {
          decl.setDelimColumnNames(columnNames);
        }
      } else {
        decl.setKind(ProtoBuf.PredicateDeclaration.Kind.PREDICATE);
      }

      // Key and value arity, argument types, default value and constructor flag are written only
      // for non-entity predicates.
      decl.setKeyArity(keyArity.intValue());
      decl.setValueArity(values);

      // Save argument types
      for (int i = 0; i < arity.intValue(); i++) {
        // Argument types are added in position order, keys first. A missing type throws.
        protoAddArgumentType(pred, decl, i);   
      }
      if(pred.hasDefaultValue())
        decl.setDefaultValue(pred.getDefaultValue().protoConstant());
      decl.setConstructor(pred.isConstructor());

      if (pred.isAutoNumbered()) {
        decl.setAutoNumbered(true);
      }
    }
    if (pred.isSealed()) {
      decl.setSealed(true);
    }
    decl.setOwn(pred.isOwned());
    decl.setOneToOne(pred.isOneToOne());

    Boolean calculated = PredicateProperties.CALCULATED.getValue(pred);
    // An absent CALCULATED property counts as false.
    if (calculated != null && calculated) {
      decl.setCalculated(true);
    }
    if (pred.isPulse())
      decl.setPulse(pred.isPulse());
    if (pred.isOrdered())
      decl.setOrdered(pred.isOrdered());
    
    
    DerivationType dertype = pred.getDerivationType();
    if (dertype == null) {
      // TODO this is a hack that needs to be fixed when we move to the new inference
      if (pred.isDefinitelyIntensional()) {
        dertype = DerivationType.DERIVED_AND_STORED;
      } else if (pred.isDefinitelyExtensional()) {
        dertype = DerivationType.EXTENSIONAL;
      }
      else
        dertype = DerivationType.NOT_DERIVED;
    } else if (dertype == null && pred.getLevel().isSome()
        && pred.getLevel().unwrap() > 0 && !pred.isTopType()) {
      if (pred.isType()) {
        for (Predicate sup : JavaConversions
            .asJavaCollection(pred.superTypes())) {
          if (sup.getDerivationType() == DerivationType.DERIVED_AND_STORED) {
            dertype = DerivationType.DERIVED_AND_STORED;
            break;
          }
        }
      } else {
        for (int i = 0; i < pred.arity().intValue(); i++) {
          Option<Predicate> optPred = pred.argType(i);
          if (optPred.isSome()
              && optPred.unwrap().getDerivationType() == DerivationType.DERIVED_AND_STORED) {
            dertype = DerivationType.DERIVED_AND_STORED;
            break;
          }
        }
      }
    }

    if (dertype != null) {
      decl.setDerivationType(ProtoBufConversion.convert(dertype));
    }

    builder.addPredicate(decl.build());
  }

  /**
   * Extract type of indexed arg from argument and add to predicate declaration
   * under construction
   * 
   * @param pred
   *          the predicate whose argument type is added
   * @param decl
   *          the predicate declaration under construction
   * @param i
   *          the index of the argument
   */
  public static void protoAddArgumentType(Predicate pred, 
                           ProtoBuf.PredicateDeclaration.Builder decl, int i) {
    // Adds the backend type of argument i. An absent type and a null type both throw, with
    // different messages.
    Option<Predicate> predOpt = pred.argType(i);

    if (predOpt.isSome()) {
      Predicate predT = predOpt.unwrap();
      if (predT != null) {
        decl.addArgumentType(predT.getTypeForBackend().protoType());
      }
      else {
        throw new InternalCompilerException("Type of index " + i + 
              " of predicate "+ pred.getName()+ " is null. This should never " + 
              "happen.");
      }
    }
    else {
      throw new InternalCompilerException("Type of index " + i + 
          " of predicate "+ pred.getName()+ " not found!");
    }
  }

  /**
   * For a given predicate, generate an atom applying the predicate to new
   * variables. Every call to this method with the same predicate will generate
   * a separate atom with variables sharing the same names. The generated atom
   * will have defined levels for all parts, but no checks will have been
   * performed.
   * 
   * TODO take into account existing functions and refmode abbreviations.
   * 
   * TODO significant code duplication other atom constructors.
   * 
   * @param p
   *          the predicate to generate the atom for
   * @param baseVarName
   *          basename of the variables; unique index for every arg is
   *          autoapplied at the end
   * @param level
   *          the level to assume for all parts
   * @return the generated atom
   */
  public static ResolvedAtom genAtom(Predicate p, String baseVarName, int level) {
    assert (p != null);
    assert (baseVarName != null);
    assert (baseVarName.length() > 0);
    assert (level >= 0);

    // Variables are named baseVarName plus the position; base "x" and arity 3 give x0, x1, x2.
    // Arity must be concrete, and every argument needs a type or the method throws.
    datalog.ast.List<Expr> terms = new datalog.ast.List<Expr>();
    Arity arity = p.arity();

    assert (arity.isConcrete());
    for (int i = 0; i < arity.intValue(); i++) {
      String name = baseVarName + i;
      Option<Predicate> optArgType = p.argType(i);
      if (optArgType.isNone()) {
        throw new InternalCompilerException("Could not obtain argument " + i
            + " of " + p.pp() + " creating variable named " + name);
      }

      VarName v = new TypedVarName(name, optArgType.unwrap(), level);
      terms.addChild(v);
    }

    Arity keyArity = p.keyArity();
    assert (keyArity.isConcrete());
    // The key count comes from the predicate's key arity, so the atom matches the declaration.
    ResolvedAtom result = new ResolvedAtom(terms, keyArity.intValue(), p
        .isOneToOne());
    result.setLevel(level);
    result.setPredicateDeclaration(p);
    return result;
  }

  /**
   * For a given predicate with arity or key arity 1, generate an atom applying
   * the predicate to a new variable.
   * 
   * @param p
   *          the predicate to generate the atom for
   * @param varName
   *          the name of the variable to use as the argument
   * @param level
   *          the level to assume for all parts
   * @return the generated atom
   */
  public static ResolvedAtom genUnaryAtom(Predicate p, String varName, int level) {
    assert (p != null);
    assert (varName != null);
    assert (varName.length() > 0);
    assert (level >= 0);

    Arity arity = p.arity();
    Arity keyArity = p.keyArity();

    // Accepted when either the arity or the key arity is 1. Only one term is built, typed by
    // argument 0.
    if ((arity.isConcrete() && arity.intValue() == 1)
        || (keyArity.isConcrete() && keyArity.intValue() == 1)) {
      // it is a unary predicate

      datalog.ast.List<Expr> terms = new datalog.ast.List<Expr>();
      Option<Predicate> optArgType = p.argType(0);
      if (optArgType.isNone()) {
        throw new InternalCompilerException(
            "Could not obtain first argument of " + p.pp()
                + " creating variable named " + varName);
      }

      VarName v = new TypedVarName(varName, optArgType.unwrap(), level);
      terms.addChild(v);

      ResolvedAtom result = new ResolvedAtom(terms, 1, p
          .isOneToOne());
      result.setLevel(level);
      result.setPredicateDeclaration(p);
      return result;

    } else {
      throw new InternalCompilerException(
          "Unary atom generated for non-unary predicate " + p.getName());
    }
  }

  public static boolean checkNotOneToOne(Predicate p, AbstractAtom atom) {
    // Reports only when refmode-use checking is enabled. The message shows the atom's first two
    // arguments, and functional predicates get a different message.
    if (!p.isOneToOne() && atom.isOneToOne() && CompilerOptions.checkRefmodeUse()) {
      if (p.isFunctional())
        atom.problem(ErrorMessages.FUNCTION_NOT_ONETOONE, atom.friendlyPredicateName(), atom.getArg(0).pp(), atom
            .getArg(1).pp());
      else
        atom.problem(ErrorMessages.PREDICATE_NOT_ONETOONE, atom.friendlyPredicateName(), atom.getArg(0).pp(), atom
            .getArg(1).pp());
      return false;
    }
    return true;
  }

  /**
   * Check whether the number of arguments in an atom corresponds to the aritiy
   * of the predicate the atom refers to.
   * 
   * @param p
   *          the predicate
   * @param atom
   *          the atom referring to the predicate
   * @return whether or not the arity for the given atom is correct
   */
  public static boolean checkArity(Predicate p, AbstractAtom atom) {
    Arity arity = p.arity();
    // Hierarchical atoms are accepted without any arity check.
    if (atom instanceof HierarchicalAtom) {
      return true;
    } else if (!arity.isConcrete()) {
      atom.problem(ErrorMessages.PREDICATE_UNKNOWN_ARITY, atom.friendlyPredicateName(), atom.getNumArg());
      return false;
    } else { // arity is concrete

      int arityVal = arity.intValue();
      if (arityVal != atom.getNumArg()) {

        atom.problem(ErrorMessages.PREDICATE_WRONG_ARITY, atom.friendlyPredicateName(), arityVal, atom
            .getNumArg());
        return false;
      }

      return true;
    }
  }

  /**
   * Check whether the number of keys in the reference to a predicate
   * corresponds to the key arity of the predicate.
   * 
   * @param p
   *          the predicate
   * @param predRef
   *          the predicate reference to the predicate
   * @return whether or not the key arity for the given predicate reference is
   *         correct
   */
  public static boolean checkKeyArity(Predicate p, PredicateReference predRef) {
    Arity keyArity = p.keyArity();
    // Unknown key arity (bottom or top) is reported before the hierarchical shortcut below, so
    // even hierarchical references fail here. checkArity, by contrast, accepts hierarchical atoms
    // before looking at the arity.
    if (keyArity.isBottom() || keyArity.isTop()) {
      ((ASTNode) predRef).problem(ErrorMessages.PREDICATE_UNKNOWN_KEY_ARITY, p.getName(), predRef.numKeys());
      return false;
    } else {
      if (predRef instanceof HierarchicalAtom) {
        return true;
      }

      int expectedKeys = keyArity.intValue();
      int keys = predRef.numKeys();
      if (expectedKeys != keys) {
        // A functional predicate may be referenced with one more key than declared; the reference
        // is then re-keyed to the declared count, so the extra argument becomes the value. For
        // example, key arity 1 and a reference with 2 keys is accepted and reset to 1 key. Any
        // other mismatch is reported.
        if (p.isFunctional() && (expectedKeys + 1) == keys && predRef instanceof AbstractAtom) {
          AbstractAtom a = (AbstractAtom) predRef;
          a.setKeys(expectedKeys);
        } else {
          ((ASTNode) predRef).problem(ErrorMessages.PREDICATE_WRONG_KEY_ARITY, p.getName(), expectedKeys, keys);
          return false;
        }
      }
      return true;
    }
  }

  public static Option<Predicate> predicateForType(InferenceResult type) {
    // Bottom, top and type variables have no corresponding predicate.
    if (type instanceof IrBottom)
      return Option.none();
    if (type.isTop()) {
      return Option.none();
    } else if (type instanceof IrIntersection) {
      IrIntersection inter = (IrIntersection) type;
      Option<Predicate> result = Option.none();
      // pick the entity with the smallest name
      for (SimpleInferenceResult t : inter.getSets()) {
        if (t instanceof IrEntity) {
          Predicate pred = ((IrEntity) t).getPredicate();
          if (result.isNone()
              || pred.getName().compareTo(result.unwrap().getName()) < 0)
            result = Option.some(pred);
        }
      }
      return result;
    } else if (type instanceof IrType) {
      return Option.some(((IrType) type).getPredicate());
    } else if (type instanceof IrEntity) {
      return Option.some(((IrEntity) type).getPredicate());
    } else if (type instanceof IrNumeric) {
      if (type instanceof IrDecimal) {
        return Option.some((Predicate) DecimalType.INSTANCE);
      } else if (type instanceof IrInt) {
        return Option.some((Predicate) IntType.INSTANCE);
      } else if (type instanceof IrInt128) {
        return Option.some((Predicate) Int128Type.INSTANCE);
      } else if (type instanceof IrFloat) {
        return Option.some((Predicate) FloatType.INSTANCE);
      }
    } else if (type instanceof IrPrimitive) {
      IrPrimitive prim = (IrPrimitive) type;
      if (prim == IrPrimitive.BOOLEAN) {
        return Option.some((Predicate) BooleanType.INSTANCE);
      } else if (prim == IrPrimitive.STRING) {
        return Option.some((Predicate) StringType.INSTANCE);
      } else if (prim == IrPrimitive.DATETIME) {
        return Option.some((Predicate) DateTimeType.INSTANCE);
      }
    } else if (type instanceof IrVariable) {
      return Option.none();
    }
    // Reached for unknown kinds and for numeric or primitive kinds not listed above.
    throw new InternalCompilerException("Unexpected type: " + type);
  }

}
