/*
 * AST leaf for a predicate name, used either in predicate position or as a backquoted name literal
 * passed as an argument. For literals, resolvePredicates and nameCheck compute a lookup level from
 * the node's level, then resolve or check the name against the enclosing module or compilation
 * unit. inferredType and the fixpoint attribute isBound keep cached values that flushCache, clone
 * and flushInferredType clear. A cached value is kept only when the node is final and no boundary
 * was crossed while it was computed.
 */
package datalog.ast;

import beaver.Symbol;

import com.dalbelix.compiler.ErrorMessages;
import com.dalbelix.compiler.InternalCompilerException;
import com.dalbelix.compiler.inference.InferenceResult;
import com.dalbelix.compiler.inference.InferenceResults;
import com.dalbelix.compiler.predicates.Predicate;
import com.dalbelix.compiler.predicates.StandardLibrary;
import com.dalbelix.compiler.properties.PredicateProperties;
import com.dalbelix.datastructure.NameTree;
import com.dalbelix.datastructure.Option;
import com.dalbelix.datastructure.StatsSet;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class PredicateName extends Name implements Cloneable {
  /**
   * Resets both attribute caches so the next call recomputes them; isBound_visited goes back to -1
   * so it matches no circle index.
   */
  public void flushCache() {
    super.flushCache();
    inferredType_computed = false;
    inferredType_value = null;
    isBound_visited = -1;
    isBound_computed = false;
    isBound_initialized = false;
  }

  public void flushCollectionCache() {
    super.flushCollectionCache();
  }

  /**
   * The copy starts with empty caches, since results computed for the original's position in the
   * tree need not hold for the copy; it is also marked as outside any circle and not final.
   */
  public PredicateName clone() throws CloneNotSupportedException {
    PredicateName node = (PredicateName) super.clone();
    node.inferredType_computed = false;
    node.inferredType_value = null;
    node.isBound_visited = -1;
    node.isBound_computed = false;
    node.isBound_initialized = false;
    node.in$Circle(false);
    node.is$Final(0);
    return node;
  }

  @SuppressWarnings({ "unchecked", "cast" })
  
  public PredicateName copy() {
    try {
      PredicateName node = clone();
      // The copy is detached from any parent, and the children array is cloned so that setChild on
      // the copy leaves the original's array alone, though both still point at the same child
      // nodes until fullCopy replaces them.
      node.parent = null;
      if (children != null) {
        node.children = (ASTNode[]) this.children.clone();
      }
      return node;
    } catch (CloneNotSupportedException e) {
      throw new Error("Error: clone not supported for "
          + getClass().getName());
    }
  }

  /**
   * Deep copy: takes a shallow copy, then replaces each non-null child slot with that child's own
   * fullCopy.
   */
  public PredicateName fullCopy() {
    PredicateName tree = copy();
    if (children != null) {
      for (int i = 0; i < children.length; ++i) {
        ASTNode child = (ASTNode) children[i];
        if (child != null) {
          child = child.fullCopy();
          tree.setChild(child, i);
        }
      }
    }
    return tree;
  }

  boolean canEquiv( Object that) {
    return that instanceof PredicateName;
  }

  public boolean equiv(Object that) {
    if (!(that instanceof PredicateName))
      return false;
    return super.equiv(that);
  }

  public void resolvePredicates(final NameTree nameTree) {
    assert(nameTree != null);
    // Only name literals are resolved; names in predicate position are left as they are.
    if (!inPredicatePosition()) {
      int level = level();
      int realLevel = level;
      if ((enclosingPredRef() != null && enclosingPredRef()
          .isCompilerPragma()) || isQuoted()) {
        realLevel = level;
      } else if (level > 0) {
        realLevel = level - 1;
      }
      // Only names whose real level is 0 are resolved through the enclosing module.
      if (realLevel == 0) {
        Option<Module> optMod = enclosingModule();
        if (optMod.isNone()) {
          throw new InternalCompilerException(this,
              "Trying to resolve without an enclosing module!");
        }
        Module mod = optMod.unwrap();
        Option<PredicateName> optNewName = Module
            .resolvePredicate(this, mod, getName(), false, nameTree);
        if (optNewName.isSome()) {
          PredicateName renamed = getRenamedPredicate(optNewName.unwrap());
          // The resolved name takes this node's place through swap, and this node's own parent
          // link is then cleared.
          swap(renamed);
          setParent(null);
        }
      }
    }
  }
  
  @SuppressWarnings({ "unchecked", "cast" })
  public PredicateName getRenamedPredicate(PredicateName newName) {
    return newName;
  }

  protected boolean inferredType_computed = false;

  /**
   * Clears only the inferredType cache; the isBound state is untouched.
   */
  public void flushInferredType() {
    inferredType_computed = false;
    inferredType_value = null;
  }

  /**
   * For a quoted name, counts one occurrence when the clause found at level()+1 uses the name; a
   * missing key starts at 1, so two uses give 2.
   */
  void _accumulateFreeVarOccsFromChild(Map<String,Integer> accum) {
    Clause c = enclosingClause(level()+1);
    if (isQuoted() && c != null) {
      String varName = getName();
      if (c._nameHasUse(varName, level + 1)) {
        if (accum.containsKey(varName)) accum.put(varName, accum.get(varName) + 1); 
        else accum.put(varName, 1);
      }
    }
    super._accumulateFreeVarOccsFromChild(accum);
  }

  /**
   * Set form of the count above: a quoted name used by the clause at level()+1 is added once.
   */
  public void accumulateFreeVarsFromChild(Set<String> accum) {
    Clause c = enclosingClause(this.level()+1);
    if (isQuoted() && c != null) {
      String varName = getName();
      if (c._nameHasUse(varName, level+1)) {
        accum.add(varName);
      }
    }
    super.accumulateFreeVarsFromChild(accum);
  }

  /**
   * True when this name, or any name below it, equals the argument.
   */
  boolean _predicateNameBelow(String name) {
    return getName().equals(name) || super._predicateNameBelow(name);
  }

  public void collectPredicateNames(final Map<Integer,Collection<String>> names) {
    assert(names != null);
    super.collectPredicateNames(names);
    if (! (this instanceof LocalPredicateName) && ! (this instanceof LocalStagedPredicateName)) {
      String name = baseName(getName());
      if (!Clause.isNonPredPropertyPragma(name)
          && !PredicateProperties.getNames().contains(name)) {
        int level = level();
        // Each level's set is created on first use; the LinkedHashSet keeps insertion order and
        // ignores duplicates.
        if (!names.containsKey(level)) {
          names.put(level, StatsSet.wrap("collectPredicateNames",
              new LinkedHashSet<String>()));
        }

        names.get(level).add(name);

        // When the name has an ordered base predicate, that base is collected at the same level as
        // well.
        Option<String> optBase = Predicate.orderedBasePredicateName(name);
        if (optBase.isSome()) {
          names.get(level).add(optBase.unwrap());
        }
      }
    }
  }

  public String predicateName() {
    return getName();
  }

  protected boolean isNameLiteral() {
    return ! inPredicatePosition();
  }

  public String expandedPredicateName() {
    return getName();
  }

  /**
   * Reports an undeclared name, a polymorphic declaration, or a name literal used as an argument,
   * using the same real level as resolvePredicates.
   */
  public void nameCheck() {
    if (!inPredicatePosition()) {
      int level = level();
      int realLevel = level;
      if ((enclosingPredRef() != null && enclosingPredRef()
          .isCompilerPragma()) || isQuoted()) {
        realLevel = level;
      } else if (level > 0) {
        realLevel = level - 1;
      }
      CompilationUnit cu = getCompilationUnit();
      // A quoted compilation unit looks names up in the unit that encloses it.
      if (cu instanceof QuotedCompilationUnit) {
        cu = cu.getParent().getCompilationUnit();
      }
      Option<Predicate> optDecl = cu.lookupPredicate(
          baseName(predicateName()), realLevel);
      if (optDecl.isNone()) {
        problem(ErrorMessages.PREDICATE_UNDECLARED, getName(), realLevel);
      } else if (optDecl.unwrap().isPolymorphic()) {
        problem(ErrorMessages.POLYMORPHIC_LITERAL, getName());
      }
      if ((enclosingPredRef() == null || !enclosingPredRef().isCompilerPragma())
          && level < 1) {
        problem(ErrorMessages.PREDNAME_AS_ARG, getName());
      }
    }
  }

  @SuppressWarnings({"unchecked", "cast"})
  public void init$Children() {
  }

  public PredicateName() {
  }

  public PredicateName(String name) {
    setName(name);
  }

  public PredicateName(Symbol symbol) {
    setName(symbol);
  }

  /**
   * Leaf node with no children.
   */
  protected int numChildren() {
    return 0;
  }

  public boolean mayHaveRewrite() {
    return false;
  }

  /**
 * Setter for Name
 */
  public void setName(String value) {
    tokenString_Name = value;
  }

  public void setName(Symbol symbol) {
    // The symbol value must be a String or null; a null value leaves getName returning the empty
    // string. The symbol's start and end positions are stored alongside the name.
    if (symbol.value != null && !(symbol.value instanceof String))
    throw new UnsupportedOperationException("setName is only valid for String lexemes");
    tokenString_Name = (String)symbol.value;
    Namestart = symbol.getStart();
    Nameend = symbol.getEnd();
  }

  /**
 * Getter for Name
 */
  public String getName() {
    // Never returns null.
    return tokenString_Name != null ? tokenString_Name : "";
  }

  @Override
  public StringBuilder pp(StringBuilder sb, boolean verbose) {
    
    state();
    
    // A backquote prefix marks a name literal.
    if (!inPredicatePosition()) {
      sb.append("`");
    }
    
    String pname = getName();
    // Names beginning with "$" print only the text after the first colon, so "$p:foo" prints foo;
    // with no colon nothing is printed.
    if (pname.startsWith("$")) {
      String[] res = pname.split(":", 2);
      if (res.length > 1)
        sb.append(res[1]);
    } else {
      sb.append(pname);
    }
    return sb;
  }

  protected InferenceResult inferredType_value;

  /**
 * @return the inferred type of this term
 */
  public InferenceResult inferredType() {
    if (inferredType_computed) {
      return inferredType_value;
    }
    // The boundary count and finality are taken before computing, so a boundary crossed during the
    // computation keeps the result out of the cache.
    ASTNode$State state = state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    inferredType_value = inferredType_compute();
    if (isFinal && num == state().boundariesCrossed) {
      inferredType_computed = true;
    }
    return inferredType_value;
  }

  private InferenceResult inferredType_compute() {
    int lookupLevel = level();
    if (!inPredicatePosition()) {
      if (enclosingPredRef() == null || !enclosingPredRef().isCompilerPragma()) {
        if (lookupLevel > 0) lookupLevel = level() - 1;
      }
    }
    CompilationUnit cu = getCompilationUnit();
    if (cu instanceof QuotedCompilationUnit) {
      cu = cu.getParent().getCompilationUnit();
    }
    // The checks run in order entity, numeric, primitive, type, and the first match wins; an
    // undeclared name, or a declaration matching none of them, gets the predicate type.
    Option<Predicate> optDecl = cu.lookupPredicate(getName(), lookupLevel);
    if (optDecl.isSome()) {
      Predicate decl = optDecl.unwrap();
      if (decl.isEntity()) {
        return InferenceResults.type(StandardLibrary.ENTITY);
      } else if (decl.isNumeric()) {
        return InferenceResults.type(StandardLibrary.NUMERIC_TYPE);
      } else if (decl.isPrimitive()) {
        return InferenceResults.type(StandardLibrary.PRIMITIVE_TYPE);
      } else if (decl.isType()) {
        return InferenceResults.type(StandardLibrary.TYPE);
      }
    }
    return InferenceResults.type(StandardLibrary.PREDICATE);
  }

  /**
   * Circle index of the last evaluation of isBound; -1 means not evaluated in any circle.
   */
  protected int isBound_visited = -1;

  protected boolean isBound_computed = false;

  protected boolean isBound_initialized = false;

  protected boolean isBound_value;

  // Circular attribute evaluated to a fixpoint, starting from false.
  public boolean isBound() {
    if (isBound_computed) {
      return isBound_value;
    }
    ASTNode$State state = this.state();
    if (!isBound_initialized) {
      isBound_initialized = true;

      isBound_value = false;

    }

    // Only the outermost call drives the loop; nested calls made inside the circle evaluate at
    // most once per circle index.
    if (!state.IN_CIRCLE) {
      state.IN_CIRCLE = true;
      int num = state.boundariesCrossed;
      boolean isFinal = this.is$Final();
      do {
        isBound_visited = state.CIRCLE_INDEX;
        state.CHANGE = false;
        boolean new_isBound_value = isBound_compute();
        if (new_isBound_value != isBound_value) {
          state.CHANGE = true;
        }
        isBound_value = new_isBound_value;
        state.CIRCLE_INDEX++;
      } while (state.CHANGE);
      // If the result may be cached, a last pass with LAST_CYCLE marks attributes in the cycle as
      // computed; otherwise a RESET_CYCLE pass clears them so later calls start over from false.
      if (isFinal && num == state().boundariesCrossed) {
        isBound_computed = true;
        state.LAST_CYCLE = true;
        isBound_compute();
        state.LAST_CYCLE = false;
        
      } else {
        state.RESET_CYCLE = true;
        isBound_compute();
        state.RESET_CYCLE = false;
        isBound_computed = false;
        isBound_initialized =  false;
      }
      state.IN_CIRCLE = false;
      return isBound_value;
    }
    if (isBound_visited != state.CIRCLE_INDEX) {
      isBound_visited = state.CIRCLE_INDEX;
      if (state.LAST_CYCLE) {
        isBound_computed = true;
        boolean new_isBound_value = isBound_compute();
        
        return new_isBound_value;
      }
      // During a reset the current value is returned and the attribute's state is cleared for a
      // fresh start.
      if (state.RESET_CYCLE) {
        isBound_computed = false;
        isBound_initialized =  false;
        isBound_visited = -1;
        
        return isBound_value;
      }
      boolean new_isBound_value = isBound_compute();
      if (new_isBound_value!=isBound_value)
        state.CHANGE = true;
      isBound_value = new_isBound_value;
      return isBound_value;
    }
    return isBound_value;
  }

  private boolean isBound_compute() {
    return true;
  }

  @SuppressWarnings({ "unchecked", "cast" })
  public ASTNode rewriteTo() {
    return super.rewriteTo();
  }
}
