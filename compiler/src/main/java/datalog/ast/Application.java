package datalog.ast;

import com.dalbelix.compiler.Delta;
import com.dalbelix.compiler.InternalCompilerException;
import com.dalbelix.compiler.LegacySubstitution;
import com.dalbelix.compiler.Lifetime;
import com.dalbelix.compiler.LogicSort;
import com.dalbelix.compiler.Stage;
import com.dalbelix.compiler.Substitution;
import com.dalbelix.compiler.VarDecl;
import com.dalbelix.compiler.inference.InferenceResult;
import com.dalbelix.compiler.inference.InferenceResults;
import com.dalbelix.compiler.predicates.ConcretePredicate;
import com.dalbelix.compiler.predicates.DefinedPredicateVariable;
import com.dalbelix.compiler.predicates.Polymorphic;
import com.dalbelix.compiler.predicates.Predicate;
import com.dalbelix.compiler.predicates.PredicateBound;
import com.dalbelix.compiler.predicates.PredicateVariable;
import com.dalbelix.compiler.predicates.StandardLibrary;
import com.dalbelix.compiler.properties.PredicateProperties;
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

/**
 * A functional application "f[args]". The predicate expression is child 0 and the argument list
 * child 1. The arguments are the keys of the predicate; the value is the application itself, so
 * the predicate's last argument is whatever the application stands for (the other side of an
 * equality, or the value of a function definition).
 */
public class Application extends Expr implements Cloneable, Invocation, PredicateReference {
  @Override
  public void flushCache() {
    super.flushCache();
    name_computed = false;
    name_value = null;
    lookupDecl_computed = false;
    lookupDecl_value = null;
    getStage_computed = false;
    getStage_value = null;
    decl_computed = false;
    decl_value = null;
    hasDecl_computed = false;
    polymorphicType_computed = false;
    polymorphicType_value = null;
    inferredType_computed = false;
    inferredType_value = null;
    bindingEnumerationPattern_visited = -1;
    bindingEnumerationPattern_computed = false;
    bindingEnumerationPattern_initialized = false;
    bindingEnumerationPattern_value = null;
  }
  @Override
  public void flushCollectionCache() {
    super.flushCollectionCache();
  }
  @Override
  @SuppressWarnings({"unchecked", "cast"})
  public Application clone() throws CloneNotSupportedException {
    // A clone starts with empty caches, because cached values depend on the original node's place
    // in the tree.
    Application node = (Application) super.clone();
    node.name_computed = false;
    node.name_value = null;
    node.lookupDecl_computed = false;
    node.lookupDecl_value = null;
    node.getStage_computed = false;
    node.getStage_value = null;
    node.decl_computed = false;
    node.decl_value = null;
    node.hasDecl_computed = false;
    node.polymorphicType_computed = false;
    node.polymorphicType_value = null;
    node.inferredType_computed = false;
    node.inferredType_value = null;
    node.bindingEnumerationPattern_visited = -1;
    node.bindingEnumerationPattern_computed = false;
    node.bindingEnumerationPattern_initialized = false;
    node.bindingEnumerationPattern_value = null;
    node.in$Circle(false);
    node.is$Final(0);
    return node;
  }
  @Override
  @SuppressWarnings({"unchecked", "cast"})
  public Application copy() {
    try {
      Application node = clone();
      // The copy is detached and shares its children with this node; use fullCopy for independent
      // children.
      node.parent = null;
      if (children != null)
        node.children = (ASTNode[]) children.clone();
      return node;
    } catch (CloneNotSupportedException e) {
      throw new Error("Error: clone not supported for " + getClass().getName());
    }
  }
  @Override
  @SuppressWarnings({"unchecked", "cast"})
  public Application fullCopy() {
    Application tree = copy();
    if (children != null) {
      for (int i = 0; i < children.length; ++i) {
        ASTNode child = children[i];
        if (child != null) {
          child = child.fullCopy();
          tree.setChild(child, i);
        }
      }
    }
    return tree;
  }
  @Override
  public void selectiveFlushAttributes() {
    // As for the other invocations, only decl and the binding patterns derived from it are reset.
    super.selectiveFlushAttributes();
    decl_computed = false;
    decl_value = null;
    bindingEnumerationPattern_visited = -1;
    bindingEnumerationPattern_computed = false;
    bindingEnumerationPattern_initialized = false;
    bindingEnumerationPattern_value = null;
  }
  boolean canEquiv(Object that) {
    return that instanceof Application;
  }
  public boolean equiv(Object that) {
    if (that instanceof Application) {
      Application a = (Application) that;
      return super.equiv(a) && getExpr().equiv(a.getExpr()) && getArgs().equiv(a.getArgs());
    }
    return false;
  }
  public int structHash() {
    int result = 0x1f7;
    result = 0x89 * result + getClass().hashCode();
    result = 0x89 * result + getExpr().structHash();
    for (Expr e : getArgs())
      result = 0x89 * result + e.structHash();
    return result;
  }
  /**
   * Substitutes into the arguments, which get a new list, and returns this node. The predicate
   * expression is left alone.
   */
  public Application substitute(LegacySubstitution sub) {
    List<Expr> args = getArgs();
    List<Expr> nargs = new List<Expr>();
    for (Expr e : args) {
      nargs.addChild(e.substitute(sub));
    }
    setArgList(nargs);
    return this;
  }
  /**
   * Substitutes into the arguments in place and returns this node.
   */
  public Application substitute(Substitution sub) {
    List<Expr> args = getArgsNoTransform();
    for (int i = 0; i < args.getNumChildNoTransform(); i++) {
      Expr newArg = args.getChildNoTransform(i).substitute(sub);
      args.setChild(newArg, i);
    }
    return this;
  }

  /**
   * The predicate name carried by the predicate expression, or null when it names none.
   */
  public String predicateName() {
    state();
    return getExpr().predicateName();
  }
  /**
   * The name of the predicate this application targets; DeltaApplication adds its delta prefix.
   */
  public String targetName() {
    state();
    return predicateName();
  }
  public String singleHeadAtomName() {
    state();
    String name = predicateName();
    return name != null ? baseName(name) : "";
  }
  public Stage getExplicitStage() {
    return getExpr().getExplicitStage();
  }
  public boolean hasStage() {
    state();
    return getExplicitStage() != null;
  }
  public boolean isDiff() {
    state();
    return getExpr() instanceof DiffExpr;
  }
  public boolean isImplicitDelta() {
    state();
    return false;
  }
  public boolean isApplication() {
    state();
    return true;
  }
  /**
   * An application is always functional: its arguments are the keys and the value is one more.
   */
  public boolean isFunctional() {
    state();
    return true;
  }
  public int numKeys() {
    state();
    return getNumArg();
  }
  public boolean isPredicatePropertyDeclaration() {
    state();
    String predName = predicateName();
    return predName != null && Program.isPredicateProperty(predName);
  }
  public boolean isCompilerPragma() {
    state();
    return isPredicatePropertyDeclaration() || Clause.isNonPredPropertyPragma(predicateName());
  }
  /**
   * A default-value declaration, "lang:defaultValue[`p] = c".
   */
  public boolean isDefaultValueApp() {
    state();
    String predName = predicateName();
    return predName != null && PredicateProperties.DEFAULT_VALUE.isDeclaration(predName);
  }
  public Option<VarDecl> predicateVarDecl() {
    String fullName = predicateName();
    if (fullName == null) return Option.none();
    String name = baseName(fullName);
    if (name == null) return Option.none();
    return lookupVarName(name, level()+1);
  }
  public boolean usesPredicateVariable() {
    return predicateVarDecl().isSome();
  }
  /**
   * As the lhs of an equality, "f[x, y] = z" is a simple type constraint when every argument is
   * atomic.
   */
  public boolean isSimpleTypeEqLhs() {
    state();
    for (int i = 0; i < getNumArg(); ++i)
      if (!(getArg(i) instanceof AtomicExpr)) return false;
    return true;
  }
  public boolean isSimpleTypeEqRhs() {
    state();
    for (int i = 0; i < getNumArg(); ++i)
      if (!(getArg(i) instanceof AtomicExpr)) return false;
    return true;
  }
  /**
   * Must be lifted unless an enclosing equality or definition supplies its value, or it is part
   * of an infix aggregate.
   */
  public boolean requiresLifting() {
    state();
    return !hasValueExpr() && !isInfixAggregateExpr();
  }
  public boolean hasValueExpr() {
    state();
    boolean hasValueExpr_value = getParent().Define_boolean_hasValueExpr(this, null);
    return hasValueExpr_value;
  }
  public Option<Expr> valueExpr() {
    state();
    Option<Expr> valueExpr_value = getParent().Define_Option_Expr__valueExpr(this, null);
    return valueExpr_value;
  }
  public boolean hasDelta() {
    state();
    boolean argDelta = false;
    for (Expr arg : getArgs()) {
      argDelta |= arg.hasDelta();
    }
    return argDelta || isDelta();
  }
  public boolean hasLiftedDelta() {
    state();
    boolean argDelta = false;
    for (Expr arg : getArgs()) {
      argDelta |= arg.hasLiftedDelta();
    }
    return argDelta;
  }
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
   * True if the predicate is r and the key argument is a use of var: the application provides the
   * refmode value of the entity bound to var.
   */
  public boolean isBindingRefmodeApp(Predicate r, VarDecl var) {
    if (hasDecl() && decl().equals(r)) {
      if (getNumArg() == 0) {
        throw new InternalCompilerException(this, "cannot check whether an application with no arguments has a refmode binding!");
      }
      Expr arg = getArg(0);
      if (arg instanceof VarName && ((VarName)arg).decl().equals(var))
        return true;
    }
    return false;
  }

  /**
   * As for atoms: the predicate name is resolved against the enclosing module and replaced by the
   * resolved name. Predicate property declarations are left alone.
   */
  public void resolvePredicates(NameTree nameTree) {
    assert nameTree != null;

    Option<Module> optMod = enclosingModule();
    if (optMod.isNone()) {
      throw new InternalCompilerException(this, "Trying to resolve application " + pp() + " without an enclosing module!");
    }
    Module mod = optMod.unwrap();

    if (!isPredicatePropertyDeclaration()) {
      String fullName = predicateName();
      if (fullName != null) {
        Option<PredicateName> optNewName = Module.resolvePredicate(this, mod, baseName(fullName), ruleHead(), nameTree);
        if (optNewName.isSome()) {
          setExpr(getExpr().getRenamedPredicate(optNewName.unwrap()));
        }
      }
    }
  }
  /**
   * As one side of an equality whose other side is the variable otherSide, this declares the
   * predicate when the arguments and otherSide are distinct variables, and no explicit delta is
   * applied.
   */
  public boolean isDeclarationEqExpr(VarName otherSide) {
    state();
    if (isDelta() && !isImplicitDelta())
      return false;
    java.util.Set<String> names = new LinkedHashSet<String>();
    for (int i = 0; i < getNumArg(); i++) {
      Expr arg = getArg(i);
      if (!(arg instanceof VarName)) return false;
      names.add(((VarName) arg).getName());
    }
    names.add(otherSide.getName());
    return names.size() == getNumArg() + 1;
  }
  public boolean typeDeclaration() {
    state();
    boolean typeDeclaration_value = getParent().Define_boolean_typeDeclaration(this, null);
    return typeDeclaration_value;
  }
  /**
   * For a local-name prefix p, a base name "p:foo" yields "foo". No name, or a name without the
   * prefix, yields none.
   */
  private Option<String> localName() {
    String fullName = predicateName();
    if (fullName == null)
      return Option.none();
    String name = baseName(fullName);
    if (name.length() > 0) {
      String prefix = getLocalNamePrefix() + ":";
      if (name.startsWith(prefix)) {
        return Option.some(name.substring(prefix.length()));
      }
    }
    return Option.none();
  }
  /**
   * As for atoms: the first defining occurrence of an unregistered predicate (a type declaration,
   * a rule head at level 0, or a predicate property declaration) registers it, with one key per
   * argument and the value as last argument. A quoted application of a predicate variable
   * registers the variable instead.
   */
  public void registerPredicates(Map<Integer, Map<String, Predicate>> globalMap,
                                 Map<Integer, Map<String, PredicateVariable>> localMap)
  {
    assert globalMap != null;
    assert localMap != null;

    super.registerPredicates(globalMap, localMap); // Recurses downward.

    String fullName = predicateName();
    if (fullName == null)
      return;
    String name = ASTNode.baseName(fullName);
    int arity = getNumArg() + 1;
    int keys = getNumArg();

    boolean existing = predicateRegistered(name, level());
    Option<VarDecl> optVD = lookupVarName(name, level()+1);
    if (existing) {
      if (!isQuoted() || !optVD.isSome())
        return;
    }

    boolean inModule = enclosingModule().isSome();
    Option<String> localName = localName();

    if (localName.isSome() || !isDelta() || isQuoted()) {
      // A quoted application of a predicate variable declared one level up.
      if (isQuoted() && optVD.isSome() && (!isDelta() || optVD.unwrap().hasBodyUse())) {
        VarDecl vd = optVD.unwrap();
        int level = vd.level() - 1;
        PredicateVariable pv = null;
        if ((ruleHead() && (!isDelta() || isImplicitDelta())) || typeDeclaration()) {
          pv = DefinedPredicateVariable.newInstance(name, vd, enclosingClause(vd.level()), arity, keys, false);
        } else {
          pv = PredicateVariable.newInstance(name, vd, enclosingClause(vd.level()));
        }
        PredicateVariable existingPred = localMap.get(level).get(name);
        if (existingPred != null) {
          // A defined predicate variable replaces one that was only auto-created.
          if (!(existingPred instanceof DefinedPredicateVariable) && (pv instanceof DefinedPredicateVariable)) {
            localMap.get(level).put(name, pv);
          }
        } else {
          localMap.get(level).put(name, pv);
        }
        return;
      } else if (isDelta() && localName.isNone()) {
        // Delta guards can only be declared for a local predicate.
        return;
      }

      // Once per level
      if (!globalMap.get(level()).containsKey(name) &&
          !localMap.get(level()).containsKey(name) &&
          (!inModule || !isDelta()) &&
          (typeDeclaration() || level() == 0 && ruleHead() || isPredicatePropertyDeclaration())) {
        // The first defining occurrence is taken as the definition.
        ConcretePredicate p = ConcretePredicate.newInstance(name, arity, keys, false, level());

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

  /**
   * The atom "f(args, value)" this application stands for, with one key per argument.
   */
  public Formula toAtom(Expr value) {
    assert value != null;
    AbstractAtom atom = toAtomHelper(value);
    atom.setLevelRecursive(getLevel());
    atom.setLocation(this);
    return atom;
  }
  /**
   * Every part is deep-copied, so the new atom shares no nodes with this tree.
   */
  protected AbstractAtom toAtomHelper(Expr value) {
    int keys = getNumArg();
    List<Expr> args = getArgList().fullCopy();
    args.add((Expr) value.fullCopy());
    return new Atom(args, keys, false, (Expr) getExpr().fullCopy());
  }

  public StringBuilder pp(StringBuilder sb, boolean verbose) {
    state();
    return ppHelper(sb, verbose);
  }
  /**
   * Prints "f[args]"; a delta is printed by the caller before this.
   */
  public StringBuilder ppHelper(StringBuilder sb, boolean verbose) {
    getExpr().pp(sb, verbose);
    sb.append("[");
    getArgList().pp(", ", sb, verbose);
    sb.append("]");
    return sb;
  }

  protected boolean inferredType_computed = false;
  protected InferenceResult inferredType_value;
  /**
   * Cached only when the node is final and no boundary was crossed during the computation.
   */
  public InferenceResult inferredType() {
    if (inferredType_computed) {
      return inferredType_value;
    }
    ASTNode$State state = state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    inferredType_value = inferredType_compute();
    if (isFinal && num == state().boundariesCrossed) inferredType_computed = true;
    return inferredType_value;
  }
  /**
   * The value type of the predicate. A default-value declaration stands for a value of the
   * predicate it names. TOP while the predicate is unknown.
   */
  private InferenceResult inferredType_compute() {
    if (isDefaultValueApp()) {
      if (getNumArg() > 0) {
        String target = getArg(0).predicateName();
        if (target != null) {
          Option<Predicate> optTarget = lookupPredicate(baseName(target), level());
          if (optTarget.isSome())
            return getProgram().valueType(optTarget.unwrap());
        }
      }
      return InferenceResults.TOP;
    }
    Option<Predicate> optDecl = lookupDecl();
    if (optDecl.isNone())
      return InferenceResults.TOP;
    Predicate decl = optDecl.unwrap();
    if (decl.isPolymorphic())
      return polymorphicArgType(decl.keyArity().intValue());
    return getProgram().valueType(decl);
  }
  /**
   * The expected type of argument i of a polymorphic predicate: its fixed bound, or the type for
   * the instantiation of this application.
   */
  public InferenceResult polymorphicArgType(int i) {
    assert i >= 0;
    Polymorphic poly = (Polymorphic) decl();
    PredicateBound bound = poly.getPredicateBound(i);
    if (bound.isFixed()) {
      return bound.getLowerBound();
    }
    return _computePolymorphicArgType(i, poly, polymorphicType());
  }
  protected boolean polymorphicType_computed = false;
  protected InferenceResult polymorphicType_value;
  public InferenceResult polymorphicType() {
    if (polymorphicType_computed) {
      return polymorphicType_value;
    }
    ASTNode$State state = state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    polymorphicType_value = polymorphicType_compute();
    if (isFinal && num == state().boundariesCrossed) polymorphicType_computed = true;
    return polymorphicType_value;
  }
  /**
   * Unifies the arguments whose bound is not fixed, and the value when an enclosing equality or
   * definition supplies one. Requires decl() to be Polymorphic. TOP unless the key arity is
   * concrete and equals the number of arguments.
   */
  private InferenceResult polymorphicType_compute() {
    Polymorphic poly = (Polymorphic) decl();
    LinkedList<Expr> args = new LinkedList<Expr>();
    Arity keys = poly.keyArity();
    int numArgs = getNumArg();
    if (keys.isConcrete() && keys.intValue() == numArgs) {
      for (int argIndex = 0; argIndex < numArgs; ++argIndex) {
        PredicateBound bound = poly.getPredicateBound(argIndex);
        if (!bound.isFixed()) {
          args.add(getArg(argIndex));
        }
      }
      PredicateBound valueBound = poly.getPredicateBound(keys.intValue());
      if (!valueBound.isFixed() && hasValueExpr()) {
        args.add(valueExpr().unwrap());
      }
      return _computePolymorphicType(args, Option.some(poly));
    } else {
      return InferenceResults.TOP;
    }
  }
  /**
   * For a primitive instantiation type, the type-specific predicate "<namespace>:<name>" supplies
   * the argument type. A result that is not a type gives TOP. A non-primitive type, or no such
   * predicate, returns polyT unchanged.
   */
  public InferenceResult _computePolymorphicArgType(int i, Polymorphic decl, InferenceResult polyT) {
    assert i >= 0;
    assert decl != null;
    assert polyT != null;

    InferenceResult result;
    if (!polyT.isType()) {
      result = InferenceResults.TOP;
    } else if (polyT.asType().isPrimitive()) {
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
  public Option<Predicate> declForName(String name, int level) {
    // A null name is an internal error; the message includes the tree dump for diagnosis.
    if (name == null)
      throw new InternalCompilerException("declForName invoked on null name: " + dumpTree());
    return lookupPredicate(baseName(name), level);
  }
  public Option<Expr> getInvocationHead() {
    return Option.some(getExpr());
  }
  /**
   * The value position (the last argument) is bound whenever this application is in a binding
   * context; any other position is bound when its argument is.
   */
  public boolean declArgIsBound(int arg) {
    Arity arity = decl().arity();
    if (!arity.isConcrete()) return false;
    if (arg == arity.intValue()-1)
      return inBindingContext();
    Option<Expr> darg = declArg(arg);
    if (darg.isSome()) return darg.unwrap().isBound();
    else return false;
  }
  /**
   * Positions that bind an existential: a constructor's last argument, a refmode's first argument,
   * and a type's first argument only when bindingDelta is set.
   */
  public boolean bindsHeadExistential(int arg, boolean bindingDelta) {
    if (!hasDecl()) return false;
    Predicate p = decl();

    if (p.isConstructor() && arg == p.arity().intValue()-1) return true;
    if (p.isRefMode() && arg == 0) return true;
    if (arg == 0 && bindingDelta && p.isType()) return true;
    return false;
  }
  public boolean bindsHeadExistential(int arg) {
    state();
    Delta delta = getDeltaModifier();
    if (delta == null) {
      return bindsHeadExistential(arg, false);
    } else {
      return bindsHeadExistential(arg, delta.createsEntity());
    }
  }
  /**
   * A non-empty previousViable is returned as is. From an empty set, the all-finite pattern is
   * preferred when offered. Otherwise a choice is kept only if every bound position in it is bound
   * here.
   */
  public Collection<Pattern> findBindingPattern(Predicate pred, Collection<Pattern> choices, Collection<Pattern> previousViable) {
    Collection<Pattern> result = previousViable;
    if (result.isEmpty()) {
      if (pred.arity().isConcrete()) {
        Pattern p = Pattern.allFinite(pred.arity().intValue());
        if (choices.contains(p))
          return Collections.singleton(p);
      }

      Collection<Pattern> viable = new ArrayList<Pattern>();
      for (Pattern p : choices) {
        boolean isBoundPattern = true;
        for (Integer i : p.boundSet()) {
          isBoundPattern &= declArgIsBound(i);
          if (!isBoundPattern) break;
        }
        if (isBoundPattern)
          viable.add(p);
      }
      return viable;
    }
    return result;
  }
  /**
   * Projection is considered only for a negated body application of a finite predicate.
   */
  public boolean mayProject() {
    if (ruleHead() || !decl().isFinite() || isPositive())
      return false;

    // Inside a negated Exists over a conjunction of two or more formulas, a variable argument
    // declared by that Exists and used more than once blocks projection.
    Option<Scope> optScope = enclosingScope();
    if (optScope.isSome()) {
      Scope scope = optScope.unwrap();
      if (scope instanceof Exists) {
        Exists ex = (Exists)scope;
        if (ex.getFormula() instanceof Conjunction && !ex.isPositive()) {
          Conjunction conj = (Conjunction)ex.getFormula();
          if (conj.getNumFormula() > 1) {
            for (Expr arg : getInvocationArgList()) {
              if (arg instanceof VarName) {
                VarDecl decl = ((VarName)arg).decl();
                if (decl.scope() == scope && decl.usesAsVar().size() > 1)
                  return false;
              }
            }
          }
        }
      }
    }

    // In a constraint conclusion, projection needs some argument that is a constant, or a variable
    // with no positive use in the constraint premise.
    if (constraintConclusion()) {
      for (Expr arg : getInvocationArgList()) {
        if (arg instanceof Constant) return true;
        if (arg instanceof VarName) {
          boolean hasLHSBound = false;
          for (VarName use : ((VarName)arg).decl().usesAsVar())
            if (use.constraintPremise() && use.isPositive()) {
              hasLHSBound = true;
              break;
            }
          if (!hasLHSBound) return true;
        }
      }
      return false;
    }
    else
      return true;
  }
  /**
   * With no declaration, or an arity that is not concrete, every argument is treated as being in
   * a binding context.
   */
  public boolean argInBindingContext(int arg) {
    if (!hasDecl()) return true;
    Arity arity = decl().arity();
    if (!arity.isConcrete()) return true;

    Option<Expr> optArgExpr = declArg(arg);
    if (optArgExpr.isNone()) return false;

    Expr argExpr = optArgExpr.unwrap();
    // In a head, a variable binds when it has no body use and this position binds a head
    // existential. It also binds whenever the predicate is a view.
    if (ruleHead()) {
      if (argExpr instanceof VarName)
        return (!((VarName)argExpr).decl().hasBodyUse() && bindsHeadExistential(arg))
          || decl().isView();
      else
        return false;
    } else {
      if (isPositive() != argExpr.hasPositiveDeclaration())
        return false;

      Collection<Pattern> viablePatterns = bindingEnumerationPattern();
      // True if some viable pattern leaves this position free.
      for (Pattern p : viablePatterns) {
        if (arg < p.arity() && !p.bound(arg))
          return true;
      }
      return false;
    }
  }
  /**
   * A new list on each call, so callers may append the value.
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
  public java.util.List<Expr> getInvocationArgs() {
    state();
    return getInvocationArgList();
  }
  /**
   * The argument at a key position; the value position is not an argument of the application.
   */
  public Option<Expr> declArg(int arg) {
    state();
    List<Expr> args = getArgs();
    if (arg < args.getNumChild()) {
      return Option.some(args.getChild(arg));
    } else {
      return Option.none();
    }
  }

  protected boolean name_computed = false;
  protected Option<String> name_value;
  /**
   * The base name of the predicate, none when the predicate expression names none. Cached only
   * when the node is final and no boundary was crossed during the computation; the same rule
   * applies to the attributes below.
   */
  public Option<String> name() {
    if (name_computed) {
      return name_value;
    }
    ASTNode$State state = state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    name_value = name_compute();
    if (isFinal && num == state().boundariesCrossed) name_computed = true;
    return name_value;
  }
  private Option<String> name_compute() {
    String name = predicateName();
    if (name != null) {
      return Option.some(baseName(name));
    } else {
      return Option.none();
    }
  }
  protected boolean lookupDecl_computed = false;
  protected Option<Predicate> lookupDecl_value;
  public Option<Predicate> lookupDecl() {
    if (lookupDecl_computed) {
      return lookupDecl_value;
    }
    ASTNode$State state = state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    lookupDecl_value = lookupDecl_compute();
    if (isFinal && num == state().boundariesCrossed) lookupDecl_computed = true;
    return lookupDecl_value;
  }
  private Option<Predicate> lookupDecl_compute() {
    return declForName(predicateName(), level());
  }
  protected boolean getStage_computed = false;
  protected Stage getStage_value;
  public Stage getStage() {
    if (getStage_computed) {
      return getStage_value;
    }
    ASTNode$State state = state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    getStage_value = getStage_compute();
    if (isFinal && num == state().boundariesCrossed) getStage_computed = true;
    return getStage_value;
  }
  /**
   * With no explicit stage, the program's run stage applies.
   */
  private Stage getStage_compute() {
    Stage explicit = getExplicitStage();
    if (explicit == null)
      return getProgram().getRunStage();
    else
      return explicit;
  }
  protected boolean decl_computed = false;
  protected Predicate decl_value;
  public Predicate decl() {
    if (decl_computed) {
      return decl_value;
    }
    ASTNode$State state = state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    decl_value = decl_compute();
    if (isFinal && num == state().boundariesCrossed) decl_computed = true;
    return decl_value;
  }
  /**
   * Throws when no predicate resolves; check hasDecl() first where that can happen.
   */
  private Predicate decl_compute() {
    Option<Predicate> result = lookupDecl();
    if (result.isNone())
      throw new IllegalArgumentException("No decl found for " + pp() + " in " + enclosingClause().pp());
    return result.unwrap();
  }
  protected boolean hasDecl_computed = false;
  protected boolean hasDecl_value;
  public boolean hasDecl() {
    if (hasDecl_computed) {
      return hasDecl_value;
    }
    ASTNode$State state = state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    hasDecl_value = hasDecl_compute();
    if (isFinal && num == state().boundariesCrossed) hasDecl_computed = true;
    return hasDecl_value;
  }
  private boolean hasDecl_compute() {
    return lookupDecl().isSome();
  }
  protected int bindingEnumerationPattern_visited = -1;
  protected boolean bindingEnumerationPattern_computed = false;
  protected boolean bindingEnumerationPattern_initialized = false;
  protected Collection<Pattern> bindingEnumerationPattern_value;
  /**
   * Circular attribute, iterated to a fixpoint starting from an empty collection. The outermost
   * call drives the loop; nested calls in the same round return the current approximation.
   */
  /**
   * A nested operation is bound when one of its viable binding patterns computes its value, the
   * last argument, from the others.
   */
  public boolean isBound() {
    state();
    for (Pattern p : bindingEnumerationPattern()) {
      if (!p.bound(p.arity() - 1)) {
        return true;
      }
    }
    return false;
  }
  public Collection<Pattern> bindingEnumerationPattern() {
    if (bindingEnumerationPattern_computed) {
      return bindingEnumerationPattern_value;
    }
    ASTNode$State state = state();
    if (!bindingEnumerationPattern_initialized) {
      bindingEnumerationPattern_initialized = true;
      bindingEnumerationPattern_value = new ArrayList<Pattern>();
    }
    if (!state.IN_CIRCLE) {
      state.IN_CIRCLE = true;
      int num = state.boundariesCrossed;
      boolean isFinal = this.is$Final();
      do {
        bindingEnumerationPattern_visited = state.CIRCLE_INDEX;
        state.CHANGE = false;
        Collection<Pattern> new_bindingEnumerationPattern_value = bindingEnumerationPattern_compute();
        if ((new_bindingEnumerationPattern_value == null && bindingEnumerationPattern_value != null) ||
            (new_bindingEnumerationPattern_value != null && !new_bindingEnumerationPattern_value.equals(bindingEnumerationPattern_value))) {
          state.CHANGE = true;
        }
        bindingEnumerationPattern_value = new_bindingEnumerationPattern_value;
        state.CIRCLE_INDEX++;
      } while (state.CHANGE);
      // After convergence, a LAST_CYCLE pass marks the attributes in the cycle as computed;
      // otherwise a RESET_CYCLE pass clears them so they start from empty next time.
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
      Collection<Pattern> new_bindingEnumerationPattern_value = bindingEnumerationPattern_compute();
      if ((new_bindingEnumerationPattern_value == null && bindingEnumerationPattern_value != null) ||
          (new_bindingEnumerationPattern_value != null && !new_bindingEnumerationPattern_value.equals(bindingEnumerationPattern_value))) {
        state.CHANGE = true;
      }
      bindingEnumerationPattern_value = new_bindingEnumerationPattern_value;
      return bindingEnumerationPattern_value;
    }
    return bindingEnumerationPattern_value;
  }
  private Collection<Pattern> bindingEnumerationPattern_compute() {
    Predicate pred = decl();
    // A polymorphic predicate uses the binding patterns of its instantiation when the type
    // resolves to one.
    if (pred.isPolymorphic()) {
      InferenceResult polyResult = polymorphicType();
      if (polyResult.isType()) {
        Option<Predicate> optPred = Program.instantiatedPredicate(pred, polyResult.asType(), getLevel());
        if (optPred.isSome())
          pred = optPred.unwrap();
      }
    }
    Collection<Pattern> viablePatterns = findBindingPattern(pred, pred.bindingPatterns(), bindingEnumerationPattern());
    return viablePatterns;
  }

  public Application() {
    super();
  }
  public void init$Children() {
    // Child 0 is the predicate expression and child 1 the argument list. The list starts empty so
    // the argument accessors never see null; the expression stays null until set.
    children = new ASTNode[2];
    setChild(new List(), 1);
  }
  public Application(Expr p0, List<Expr> p1) {
    setChild(p0, 0);
    setChild(p1, 1);
  }
  protected int numChildren() {
    return 2;
  }
  public boolean mayHaveRewrite() {
    return false;
  }
  public void setExpr(Expr node) {
    setChild(node, 0);
  }
  public Expr getExpr() {
    return (Expr) getChild(0);
  }
  public Expr getExprNoTransform() {
    return (Expr) getChildNoTransform(0);
  }
  public void setArgList(List<Expr> list) {
    setChild(list, 1);
  }
  public int getNumArg() {
    return getArgList().getNumChild();
  }
  public int getNumArgNoTransform() {
    return getArgListNoTransform().getNumChildNoTransform();
  }
  public Expr getArg(int i) {
    return (Expr) getArgList().getChild(i);
  }
  public void addArg(Expr node) {
    // A detached node, or one without state, is read through the no-transform accessor.
    List<Expr> list = (parent == null || state == null) ? getArgListNoTransform() : getArgList();
    list.addChild(node);
  }
  public void addArgNoTransform(Expr node) {
    List<Expr> list = getArgListNoTransform();
    list.addChild(node);
  }
  public void setArg(Expr node, int i) {
    List<Expr> list = getArgList();
    list.setChild(node, i);
  }
  public List<Expr> getArgs() {
    return getArgList();
  }
  public List<Expr> getArgsNoTransform() {
    return getArgListNoTransform();
  }
  @SuppressWarnings({"unchecked", "cast"})
  public List<Expr> getArgList() {
    List<Expr> list = (List<Expr>) getChild(1);
    list.getNumChild();
    return list;
  }
  @SuppressWarnings({"unchecked", "cast"})
  public List<Expr> getArgListNoTransform() {
    return (List<Expr>) getChildNoTransform(1);
  }

  /**
   * The predicate expression is in predicate position; the arguments are not.
   */
  public boolean Define_boolean_inPredicatePosition(ASTNode caller, ASTNode child) {
    if (caller == getExprNoTransform()) {
      return true;
    }
    return super.Define_boolean_inPredicatePosition(caller, child);
  }
  /**
   * Argument i is expected to have the type of the predicate's argument i. The predicate
   * expression is not checked against any type.
   */
  public InferenceResult Define_InferenceResult_expectedType(ASTNode caller, ASTNode child) {
    if (caller == getArgListNoTransform()) {
      int i = caller.getIndexOfChild(child);
      Option<Predicate> predOpt = lookupDecl();
      if (predOpt.isNone()) return InferenceResults.TOP;
      Predicate pred = predOpt.unwrap();
      if (pred.isPolymorphic()) {
        return polymorphicArgType(i);
      } else {
        return getProgram().expectedArgType(pred, i, assumedPredicateTypes());
      }
    }
    else if (caller == getExprNoTransform()) {
      return InferenceResults.TOP;
    }
    else {
      return getParent().Define_InferenceResult_expectedType(this, caller);
    }
  }
  /**
   * Both the predicate expression and the arguments refer to this application.
   */
  public PredicateReference Define_PredicateReference_enclosingPredRef(ASTNode caller, ASTNode child) {
    if (caller == getArgListNoTransform()) {
      caller.getIndexOfChild(child);
      return this;
    }
    else if (caller == getExprNoTransform()) {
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
  /**
   * Arguments of this application refer to this application's predicate.
   */
  public Predicate Define_Predicate_enclosingPredDecl(ASTNode caller, ASTNode child) {
    if (caller == getArgListNoTransform()) {
      caller.getIndexOfChild(child);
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
  /**
   * The value of this application does not belong to its parts: none of them has a value
   * expression of its own.
   */
  public boolean Define_boolean_hasValueExpr(ASTNode caller, ASTNode child) {
    if (caller == getArgListNoTransform()) {
      caller.getIndexOfChild(child);
      return false;
    }
    else if (caller == getExprNoTransform()) {
      return false;
    }
    else {
      return getParent().Define_boolean_hasValueExpr(this, caller);
    }
  }
  public Option<Expr> Define_Option_Expr__valueExpr(ASTNode caller, ASTNode child) {
    if (caller == getArgListNoTransform()) {
      caller.getIndexOfChild(child);
      return Option.<Expr>none();
    }
    else if (caller == getExprNoTransform()) {
      return Option.<Expr>none();
    }
    else {
      return getParent().Define_Option_Expr__valueExpr(this, caller);
    }
  }
  /**
   * An argument that needs lifting is evaluated outside the head.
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
  public boolean Define_boolean_inConstraintConclusion(ASTNode caller, ASTNode child) {
    if (caller == getArgListNoTransform()) {
      int i = caller.getIndexOfChild(child);
      return inConstraintConclusion() && !getArg(i).requiresLifting();
    }
    else {
      return getParent().Define_boolean_inConstraintConclusion(this, caller);
    }
  }
  /**
   * Lifted arguments are positive whatever the polarity of the application.
   */
  public boolean Define_boolean_isPositive(ASTNode caller, ASTNode child) {
    if (caller == getArgListNoTransform()) {
      int i = caller.getIndexOfChild(child);
      return isPositive() || getArg(i).requiresLifting();
    }
    else {
      return getParent().Define_boolean_isPositive(this, caller);
    }
  }
  /**
   * An argument is in a binding context when the application can bind its position.
   */
  public boolean Define_boolean_inBindingContext(ASTNode caller, ASTNode child) {
    if (caller == getArgListNoTransform()) {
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
      return false;
    }
    else {
      return getParent().Define_boolean_insideSignature(this, caller);
    }
  }
  public ASTNode rewriteTo() {
    return super.rewriteTo();
  }
  protected void collect_contributors_Clause_getPredicateReferencesInHead() {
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
