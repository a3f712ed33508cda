package datalog.ast;

import com.dalbelix.compiler.Delta;
import com.dalbelix.compiler.ErrorMessages;
import com.dalbelix.compiler.InternalCompilerException;
import com.dalbelix.compiler.ProtoBuf;
import com.dalbelix.compiler.VarDecl;
import com.dalbelix.compiler.constraints.AssumedArgumentTypes;
import com.dalbelix.compiler.inference.InferenceResult;
import com.dalbelix.compiler.inference.InferenceResults;
import com.dalbelix.compiler.predicates.Predicate;
import com.dalbelix.datastructure.Arity;
import com.dalbelix.datastructure.Option;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import scala.collection.Set;

public class HierarchicalAtom extends Atom implements Cloneable {
  public HierarchicalAtom() {
    super();
  }

  /**
   * Initializes the child array to the correct size. Initializes List and
   * Optional nta children.
   * @apilevel internal
   * @ast method
   */
  public void init$Children() {
    // Child 0 is the argument list and child 1 is the Expr. The Expr slot starts as null.
    children = new ASTNode[2];
    setChild(new List(), 0);
  }

  public HierarchicalAtom(List<Expr> p0, int p1, boolean p2, Expr p3) {
    setChild(p0, 0);
    setKeys(p1);
    setOneToOne(p2);
    setChild(p3, 1);
  }

  /**
   * @apilevel low-level
   */
  protected int numChildren() {
    return 2;
  }

  /**
   * @apilevel internal
   */
  public boolean mayHaveRewrite() {
    return false;
  }

  /**
   * @apilevel internal
   */
  public void flushCache() {
    super.flushCache();
    // All three attributes are cleared together, so none keeps a value computed for a different
    // tree.
    numSuppliedArgs_computed = false;
    
    numSuppliedKeys_computed = false;
    
    numExpectedKeys_visited = -1;
    numExpectedKeys_computed = false;
    numExpectedKeys_initialized = false;
    numExpectedKeys_value = null;
  }

  /**
   * @apilevel internal
   */
  public void flushCollectionCache() {
    super.flushCollectionCache();
  }

  /**
   * @apilevel internal
   */
  public HierarchicalAtom clone() throws CloneNotSupportedException {
    // Cached attribute values are cleared so the clone recomputes them in its own position in the
    // tree.
    HierarchicalAtom node = (HierarchicalAtom)super.clone();
    node.numSuppliedArgs_computed = false;
    node.numSuppliedKeys_computed = false;
    node.numExpectedKeys_visited = -1;
    node.numExpectedKeys_computed = false;
    node.numExpectedKeys_initialized = false;
    node.numExpectedKeys_value = null;
    node.in$Circle(false);
    node.is$Final(false);
    return node;
  }

  /**
   * @apilevel internal
   */
  public HierarchicalAtom copy() {
    try {
      HierarchicalAtom node = clone();
      node.parent = null;
      if (children != null) {
        // The child array is duplicated so that setChild on the copy leaves the original's array
        // untouched. The children themselves are still shared until fullCopy replaces them.
        node.children = (ASTNode[]) children.clone();
      }
      return node;
    } catch (CloneNotSupportedException e) {
      throw new Error("Error: clone not supported for " + getClass().getName());
    }
  }

  /**
   * Create a deep copy of the AST subtree at this node. The copy is dangling,
   * i.e. has no parent.
   * @return dangling copy of the subtree at this node
   * @apilevel low-level
   */
  public HierarchicalAtom fullCopy() {
    // Only non-null children are deep-copied. A null Expr child stays null in the copy.
    HierarchicalAtom tree = copy();
    if (children != null) {
      for (int i = 0; i < children.length; ++i) {
        ASTNode child = (ASTNode) children[i];
        if(child != null) {
          child = child.fullCopy();
          tree.setChild(child, i);
        }
      }
    }
    return tree;
  }

  boolean canEquiv(Object that) {
    return that instanceof HierarchicalAtom;
  }

  public boolean equiv(Object that) {
    if (that instanceof HierarchicalAtom) {
      HierarchicalAtom ha = (HierarchicalAtom)that;
      // Two such atoms are equivalent only if the atom parts match and their Expr children are
      // equivalent.
      return super.equiv(ha)
          && getExpr().equiv(ha.getExpr());
    }
    return false;
  }

  /**
   * This and the following overrides must never see this node: it has to be desugared before the
   * passes that call them run.
   */
  public boolean similarAtom(AbstractAtom that) {
    throw new InternalCompilerException(this, "HierarchicalAtom should have been desugared before this point!");
  }

  public Set<Eq> equateValues(
      AbstractAtom that) {
    throw new InternalCompilerException(this, "HierarchicalAtom should have been desugared before this point!");
  }

  public List<Expr> rewriteRefmodeArgs(
      List<Expr> origArgs, Delta d, Conjunction condition) {
    throw new InternalCompilerException(this, "HierarchicalAtom should have been desugared before this point!");
  }

  public HierarchicalAtom elimDuplicateNames() {
    throw new InternalCompilerException(this, "HierarchicalAtom should have been desugared before this point!");
  }

  public boolean requiresUnfolding() {
    throw new InternalCompilerException(this, "HierarchicalAtom should have been desugared before this point!");
  }

  public boolean unfoldViews() {
    throw new InternalCompilerException(this, "HierarchicalAtom should have been desugared before this point!");
  }

  public void unfold(
      List<Formula> frms, Collection<Rule> rules) {
    throw new InternalCompilerException(this, "HierarchicalAtom should have been desugared before this point!");
  }

  public void unfold(
      List<Formula> frms, Rule r) {
    throw new InternalCompilerException(this, "HierarchicalAtom should have been desugared before this point!");
  }

  public HierarchicalAtom copyToUnresolved() {
    throw new InternalCompilerException(this, "HierarchicalAtom should have been desugared before this point!");
  }

  public void setValueArg(Expr e) {
    throw new InternalCompilerException(this, "HierarchicalAtom should have been desugared before this point!");
  }

  public SimpleAtom makePrevAtom(
      VarName valueVar, String baseName) {
    throw new InternalCompilerException(this, "HierarchicalAtom should have been desugared before this point!");
  }

  public Set<Expr> findCandidates() {
    return hierarchicalError();
  }

  /**
   * Calculate the number of expressions in the atom that do not
   * correspond to keys in the predicate but are used to populate values
   * in the predicate (i.e. expressions that are inside parentheses )
   */
  public int numSuppliedValues() {
    // Example: 3 written arguments with keys = 2 give 1 value.
    return numSuppliedArgs() - numSuppliedKeys();
  }

  /**
   * Matches the arguments written in this atom to the positions of the declared predicate and
   * fills the remaining positions with candidate expressions from the enclosing hierarchical. On
   * success, every supplied index 0..numSuppliedArgs-1 appears in argMap. Returns none when the
   * atom cannot be resolved, usually after reporting a problem.
   */
  Option<HierarchicalAtomResolution> resolveInsertions(AssumedArgumentTypes argTypes) {
    HierarchicalAtomResolution resolution = new HierarchicalAtomResolution();

    Option<Predicate> optPred = lookupDecl();

    // Note that unwrap assumes the atom has a base name when its predicate is undeclared.
    if (optPred.isNone()) {
      Option<String> optName = getBaseName();
      problem(ErrorMessages.PREDICATE_UNDECLARED, optName.unwrap(), getLevel());
      return Option.<HierarchicalAtomResolution>none();
    }

    Predicate p = optPred.unwrap();

    int numSuppliedArgs      = numSuppliedArgs();
    int numSuppliedKeys      = numSuppliedKeys();
    int numExpectedArgs      = p.arity().intValue();
    int numSuppliedValues    = numSuppliedArgs - numSuppliedKeys;

    // More than one value cannot be placed, because only the last position takes a value. No
    // problem is reported here.
    if (numSuppliedValues > 1) {
      return Option.<HierarchicalAtomResolution>none();
    }

    // the goal here is to match the arguments from the hierarchical
    // atom with the arguments of the predicate.

    Option<Hierarchical> optHier = enclosingHierarchical();

    // Every hierarchical atom must sit inside a hierarchical, so a missing one is a compiler error
    // rather than a user error.
    if (optHier.isNone()) {
      throw new InternalCompilerException(this,
        "Encountered a hierarchical atom with no enclosing hierarchical!");
    }

    Hierarchical hier = optHier.unwrap();

    Option<Map<InferenceResult, Expr>> optCandMap = hier.candidates(argTypes);
    // No candidate map yields none without a report.
    if (optCandMap.isNone()) {
      return Option.<HierarchicalAtomResolution>none();
    }
    Map<InferenceResult, Expr> candMap = optCandMap.unwrap();

    // A fully written atom needs no insertions, so it maps by identity. This check comes before
    // the empty-candidate check, so such an atom resolves even when the hierarchical offers no
    // candidates.
    if (numSuppliedArgs == numExpectedArgs) {
      for (int i=0; i<numExpectedArgs; ++i) {
        resolution.argMap.put(i, i);
        resolution.argMapRev.put(i, i);
      }
      return Option.some(resolution);
    }

    if (candMap.isEmpty()) {
      problem(
        ErrorMessages.HIER_NO_CANDIDATES,
        hier.sort().toString(),
        p.getName());
      return Option.<HierarchicalAtomResolution>none();
    }

    Map<InferenceResult, Integer> insertionCount = new LinkedHashMap<>();
    boolean[] assigned = new boolean[numExpectedArgs];
    for (int i=0; i<numExpectedArgs; ++i) {
      assigned[i] = false;
    }

    // A supplied value always fills the last predicate position and sits right after the keys in
    // the argument list. Example: arity 3 with args (k, v) and keys = 1 gives argMap 1 -> 2.
    if (numSuppliedValues == 1) {
      assigned[numExpectedArgs-1] = true;
      resolution.argMap.put(numSuppliedKeys, numExpectedArgs-1);
      resolution.argMapRev.put(numExpectedArgs-1, numSuppliedKeys);
    }

    for (int i=0; i<numExpectedArgs; ++i) {
      if (assigned[i]) {
        // Already assigned this argument to something.  On to the next one.
        continue;
      }

      // The first position a candidate fits receives a full copy of it, so each insertion owns its
      // own subtree. If the same candidate fits a later position, only its count grows.
      // If another candidate also fits a position already filled, the placed candidate's count grows.
      InferenceResult placedIr = null;
      for (Map.Entry<InferenceResult, Expr> entry : candMap.entrySet()) {
        // The candidate's inference result.
        InferenceResult ir = entry.getKey();

        InferenceResult iri;
        Option<InferenceResult> iriType = argTypes.currentArgType(p,i);
        if (iriType.isSome()) {
          iri = iriType.unwrap();
        } else {
          iri = InferenceResults.TOP;
        }

        // This check depends only on position i, not on the candidate. An unknown argument type
        // falls back to TOP and must still pass isType.
        if (!iri.isType()) {
          // This argument's inference result is not a type, so no
          // candidate can be matched against it.
          problem(ErrorMessages.HIER_ARG_TYPE_NOT_KNOWN, decl().getName());
          return Option.<HierarchicalAtomResolution>none();
        }

        // Insert the candidate if it may match the expected type of the argument.
        if (!ir.disjointFrom(iri)) {
          if (insertionCount.containsKey(ir)) {
            insertionCount.put(ir, insertionCount.get(ir) + 1);
          } else if (placedIr != null) {
            insertionCount.put(placedIr, insertionCount.get(placedIr) + 1);
          } else {
            insertionCount.put(ir, 1);
            assigned[i] = true;
            placedIr = ir;
            resolution.insertionMap.put(i, (Expr) entry.getValue().fullCopy());
          }
        }
      }
    }

    // A count above 1 means one candidate fits several positions. It is reported, but the
    // resolution still goes on.
    for (Map.Entry<InferenceResult, Integer> entry : insertionCount.entrySet()) {
      if (entry.getValue() > 1) {
        problem(
          ErrorMessages.HIER_AMBIGUOUS_BODY_ATOM,
          entry.getValue().toString(),
          candMap.get(entry.getKey()).pp(),
          hier.sort().toString());
      }
    }

    int numUserNeeded = 0;
    for (int i=0; i<numExpectedArgs; ++i) {
      if (!assigned[i]) {
        ++numUserNeeded;
      }
    }

    // At this point we know the expected number of arguments, so it
    // is trivial to determine how many would be needed.
    //
    // Thus, we know:
    //   total number of args expected  = numExpectedArgs
    //   total number of args supplied  = numSuppliedArgs
    //   number supplied by user        = numSuppliedKeys
    //   number from fixed position     = 0 - 1
    //   number that need to be matched = numUserNeeded
    //
    // At this point, we can check for sanity:

    int suppliedIndex = 0; // index digging through the supplied atoms.

    // Positions no candidate filled take the supplied keys left to right. Example: arity 3, a
    // candidate at position 0 and keys (a, b) give a -> 1 and b -> 2.
    for (int i=0; i<numExpectedArgs; ++i) {
      if (!assigned[i]) {
        // map the next supplied argument to this position
        if (suppliedIndex >= numSuppliedKeys) {
          // all is not sane.
          problem(
            ErrorMessages.HIER_ATOM_TOO_FEW_SUPPLIED,
            numSuppliedKeys,
            numUserNeeded);
          return Option.<HierarchicalAtomResolution>none();
        }
        int index = suppliedIndex++;
        resolution.argMap.put(index, i);
        resolution.argMapRev.put(i, index);
        assigned[i] = true;
      }
    }

    // Every supplied key must be used. Leftover keys are an error, just like running out of them.
    if (suppliedIndex < numSuppliedKeys) {
      // this is also completely insane - the hierarchical atom
      // supplied too many arguments.
      problem(
        ErrorMessages.HIER_ATOM_TOO_MANY_SUPPLIED,
        numSuppliedKeys,
        numUserNeeded);
      return Option.<HierarchicalAtomResolution>none();
    }

    return Option.some(resolution);
  }

  public ProtoBuf.Formula protoFormula(ProtoScope scope) {
    throw new InternalCompilerException(this, "unexpected construct in result of compilation: "+this.dumpTree());
  }

  public ASTNode insertPulseDelta() {
    Clause c = enclosingClause();
    if (c != null &&
        (c.isEventRule() ||
         c.isEventConstraint())) {
      Predicate p =
        hasDecl() ? decl() : null;
      // Only pulse predicates at level none or 0 and below, with no explicit delta, get an
      // implicit delta. A predicate with a default value or a file predicate qualifies only in a
      // rule head.
      if (p != null &&
          (!p.getLevel().isSome() || p.getLevel().unwrap() <= 0) &&
          p.isPulse() && (!p.hasDefaultValue() && !p.isFilePredicate() || ruleHead()) &&
          !hasDelta()) {
        // The clause's predicate references are flushed before this atom is replaced by the delta
        // atom.
        c.flushPredicateReferences();
        // Predicates with a default value receive UPSERT; all others receive INSERT.
        Delta delta = p.hasDefaultValue() ? Delta.UPSERT : Delta.INSERT;
        // The existing children are handed over through the NoTransform getters, so no rewrite is
        // triggered while building the replacement.
        return new HierarchicalImplicitDeltaAtom(getArgListNoTransform(),
                                               getKeys(),
                                               getOneToOne(),
                                               getExprNoTransform(),
                                               delta);
      }
    }
    return this;
  }
  /**
   * Replaces the ArgList list.
   * @param list The new list node to be used as the ArgList list.
   * @apilevel high-level
   */
  public void setArgList(List<Expr> list) {
    setChild(list, 0);
  }
  /**
   * Retrieves the number of children in the ArgList list.
   * @return Number of children in the ArgList list.
   * @apilevel high-level
   */
  public int getNumArg() {
    return getArgList().getNumChild();
  }
  /**
   * Retrieves the number of children in the ArgList list without
   * triggering rewrites.
   * @return Number of children in the ArgList list.
   * @apilevel internal
   * @ast method
   */
  public int getNumArgNoTransform() {
    return getArgListNoTransform().getNumChildNoTransform();
  }
  /**
   * Retrieves the element at index {@code i} in the ArgList list.
   * @param i Index of the element to return.
   * @return The element at position {@code i} in the ArgList list.
   * @apilevel high-level
   */
  public Expr getArg(int i) {
    return (Expr) getArgList().getChild(i);
  }
  /**
   * Append an element to the ArgList list.
   * @param node The element to append to the ArgList list.
   * @apilevel high-level
   */
  public void addArg(Expr node) {
    // A detached node, or one without state, uses the non-transforming accessor.
    List<Expr> list =
      (parent == null || state == null) ? getArgListNoTransform() : getArgList();
    list.addChild(node);
  }
  /** @apilevel low-level 
   * @ast method 
   */
  public void addArgNoTransform(Expr node) {
    List<Expr> list = getArgListNoTransform();
    list.addChild(node);
  }
  /**
   * Replaces the ArgList list element at index {@code i} with the new node
   * {@code node}.
   * @param node The new node to replace the old list element.
   * @param i Index of the list element to replace.
   * @apilevel high-level
   */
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
  /**
   * Retrieves the ArgList list.
   * @return The node representing the ArgList list.
   * @apilevel high-level
   */
  public List<Expr> getArgList() {
    List<Expr> list = (List<Expr>) getChild(0);
    // The count is discarded. Unlike getNumChildNoTransform, it goes through the transforming
    // path.
    list.getNumChild();
    return list;
  }
  /**
   * Retrieves the ArgList list without triggering rewrites.
   * @return The node representing the ArgList list.
   * @apilevel internal
   */
  public List<Expr> getArgListNoTransform() {
    return (List<Expr>) getChildNoTransform(0);
  }
  /**
   * Replaces the lexeme Keys.
   * @param value The new value for the lexeme Keys.
   * @apilevel high-level
   */
  public void setKeys(int value) {
    tokenint_Keys = value;
  }
  /**
   * Retrieves the value for the lexeme Keys.
   * @return The value for the lexeme Keys.
   * @apilevel high-level
   */
  public int getKeys() {
    return tokenint_Keys;
  }
  /**
   * Replaces the lexeme OneToOne.
   * @param value The new value for the lexeme OneToOne.
   * @apilevel high-level
   */
  public void setOneToOne(boolean value) {
    tokenboolean_OneToOne = value;
  }
  /**
   * Retrieves the value for the lexeme OneToOne.
   * @return The value for the lexeme OneToOne.
   * @apilevel high-level
   */
  public boolean getOneToOne() {
    return tokenboolean_OneToOne;
  }
  /**
   * Replaces the Expr child.
   * @param node The new node to replace the Expr child.
   * @apilevel high-level
   */
  public void setExpr(Expr node) {
    setChild(node, 1);
  }
  /**
   * Retrieves the Expr child.
   * @return The current node used as the Expr child.
   * @apilevel high-level
   */
  public Expr getExpr() {
    return (Expr) getChild(1);
  }
  /**
   * Retrieves the Expr child without triggering rewrites.
   * @return The current node used as the Expr child.
   * @apilevel internal
   */
  public Expr getExprNoTransform() {
    return (Expr) getChildNoTransform(1);
  }

  public boolean isFunctional() {
	state();
    // Supplying values in addition to the keys makes the atom functional.
    if (numSuppliedKeys() < numSuppliedArgs()) {
      return true;
    }
    // Otherwise it is functional exactly when the predicate expects
    // fewer keys than arguments.
    int numExpectedArgs = ((Predicate) lookupDecl().unwrap()).arity().intValue();
    Option<Integer> optNumExpectedKeys = numExpectedKeys();
    if (optNumExpectedKeys.isNone()) {
      throw new InternalCompilerException(this,
        "unable to determine whether this hierarchical atom is functional because we do not know how many keys it is expecting.");
    }
    int numExpectedKeys = optNumExpectedKeys.unwrap();
    return numExpectedKeys < numExpectedArgs;
  }

  public ArrayList<Formula> toDNF(int negationCount) {
	state();
    throw new InternalCompilerException(this, "HierarchicalAtom should have been desugared before this point!");
  }
  /** @apilevel internal
     */
    protected boolean numSuppliedArgs_computed = false;

    /** @apilevel internal
     */
    protected int numSuppliedArgs_value;

    /**
     * The result is cached only when the node is final and no boundary was crossed while
     * computing; otherwise it is recomputed on every call.
     */
    public int numSuppliedArgs() {
        if(numSuppliedArgs_computed) {
            return numSuppliedArgs_value;
        }
    ;
      ASTNode$State state = state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    numSuppliedArgs_value = numSuppliedArgs_compute();
        if(isFinal && num == state().boundariesCrossed) numSuppliedArgs_computed = true;
        return numSuppliedArgs_value;
    }

    /** @apilevel internal 
     */
    private int numSuppliedArgs_compute() {
    return getNumArg();
  }

    /** @apilevel internal
     */
    protected boolean numSuppliedKeys_computed = false;

    /** @apilevel internal
     */
    protected int numSuppliedKeys_value;

    public int numSuppliedKeys() {
        if(numSuppliedKeys_computed) {
            return numSuppliedKeys_value;
        }
    ;
      ASTNode$State state = state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    numSuppliedKeys_value = numSuppliedKeys_compute();
        if(isFinal && num == state().boundariesCrossed) numSuppliedKeys_computed = true;
        return numSuppliedKeys_value;
    }

    /** @apilevel internal 
     */
    private int numSuppliedKeys_compute() {
    return getKeys();
  }

    /** @apilevel internal
     */
    protected int numExpectedKeys_visited = -1;

    /** @apilevel internal
     */
    protected boolean numExpectedKeys_computed = false;

    /** @apilevel internal
     */
    protected boolean numExpectedKeys_initialized = false;

    /** @apilevel internal
     */
    protected Option<Integer> numExpectedKeys_value;

    /**
     * Circular attribute: iterated to a fixpoint starting from none.
     */
    public Option<Integer> numExpectedKeys() {
        if(numExpectedKeys_computed) {
            return numExpectedKeys_value;
        }
    ;
      ASTNode$State state = state();
    if(!numExpectedKeys_initialized) {
    numExpectedKeys_initialized = true;
    numExpectedKeys_value = Option.<Integer>none();
    }
    if(!state.IN_CIRCLE) {
      state.IN_CIRCLE = true;
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
      do {
        numExpectedKeys_visited = state.CIRCLE_INDEX;
        state.CHANGE = false;
        Option<Integer> new_numExpectedKeys_value = numExpectedKeys_compute();
          if((new_numExpectedKeys_value==null && numExpectedKeys_value!=null) || (new_numExpectedKeys_value!=null && !new_numExpectedKeys_value.equals(numExpectedKeys_value)))          state.CHANGE = true;
        numExpectedKeys_value = new_numExpectedKeys_value;
        state.CIRCLE_INDEX++;
      } while (state.CHANGE);
        if(isFinal && num == state().boundariesCrossed) {
        numExpectedKeys_computed = true;
        state.LAST_CYCLE = true;
        numExpectedKeys_compute();
        state.LAST_CYCLE = false;
      } else {
        state.RESET_CYCLE = true;
        numExpectedKeys_compute();
        state.RESET_CYCLE = false;
        numExpectedKeys_computed = false;
      numExpectedKeys_initialized = false;
      }
      state.IN_CIRCLE = false;
      return numExpectedKeys_value;
    }
    if(numExpectedKeys_visited != state.CIRCLE_INDEX) {
      numExpectedKeys_visited = state.CIRCLE_INDEX;
      if (state.LAST_CYCLE) {
      numExpectedKeys_computed = true;
        Option<Integer> new_numExpectedKeys_value = numExpectedKeys_compute();
      return new_numExpectedKeys_value;
      }
      if (state.RESET_CYCLE) {
        numExpectedKeys_computed = false;
      numExpectedKeys_initialized = false;
      numExpectedKeys_visited = -1;
      return numExpectedKeys_value;
      }
      Option<Integer> new_numExpectedKeys_value = numExpectedKeys_compute();
        if((new_numExpectedKeys_value==null && numExpectedKeys_value!=null) || (new_numExpectedKeys_value!=null && !new_numExpectedKeys_value.equals(numExpectedKeys_value)))          state.CHANGE = true;
      numExpectedKeys_value = new_numExpectedKeys_value;
      return numExpectedKeys_value; 
    }
    return numExpectedKeys_value;
  }

    /** @apilevel internal 
     */
    private Option<Integer> numExpectedKeys_compute() {
    // reuse the value from the previous iteration if it is already known.
    Option<Integer> previousResult = numExpectedKeys();
    if (previousResult.isSome()) {
      return previousResult;
    }
    // look at the declared predicate to determine this
    // if no predicate, give up.
    Option<Predicate> optPred = lookupDecl();
    if (optPred.isNone()) {
      // don't bother looking further
      return Option.<Integer>none();
    }
    Predicate p = optPred.unwrap();

    Arity arity = p.keyArity();
    // A key count that is not concrete is an internal error here, not a user problem.
    if (!arity.isConcrete()) {
      throw new InternalCompilerException(this, "unknown number of expected keys");
    }
    return Option.<Integer>some(arity.intValue());
  }
  @SuppressWarnings({"unchecked", "cast"})
  public boolean containsRefmodeBinding(Predicate r, VarDecl var) {
    {
      state();
    
	  for (Expr e : getArgs()) {
        if (e.containsRefmodeBinding(r, var)) {
          return true;
        }
      }
      return false;
    }
  }
  /** @apilevel internal
     */
    @SuppressWarnings({"unchecked", "cast"})     public InferenceResult Define_InferenceResult_expectedType(ASTNode caller, ASTNode child) {
        // Each argument's expected type is the type of the predicate position it maps to.
        // resolveInsertions is recomputed for every argument query and may report its problems
        // again.
        if(caller == getArgListNoTransform()) {
      int i = ((ASTNode)caller).getIndexOfChild(child);
        
      // COMPILE TIME SEMANTICS
      // If an hierarchical atom is malformed, don't give it its node name
      // Set its node to have a type of top, fix the type inference result
      // and allow the user to debug her program.
  
      AssumedArgumentTypes argTypes = assumedPredicateTypes();
  
      Option<HierarchicalAtomResolution> argMapOpt = resolveInsertions(argTypes);
      if (argMapOpt.isSome()) {
        HierarchicalAtomResolution argMap = argMapOpt.unwrap();
  
        Predicate p = decl();
        return this.getProgram().expectedArgType(
          p, argMap.argMap.get(i), argTypes);
      } else {
        // The insertions could not be resolved; fall back to top.
        return InferenceResults.TOP;
      }
    }
    else {
      return super.Define_InferenceResult_expectedType(caller, child);
    }
  }
  /** @apilevel internal */
  public ASTNode rewriteTo() {
      return super.rewriteTo();
  }
}
