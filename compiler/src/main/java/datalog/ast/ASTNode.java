package datalog.ast;

import beaver.Symbol;

import com.dalbelix.common.Region;
import com.dalbelix.common.protocol.CommonProto;
import com.dalbelix.compiler.Delta;
import com.dalbelix.compiler.ErrorMessages;
import com.dalbelix.compiler.InternalCompilerException;
import com.dalbelix.compiler.Problem;
import com.dalbelix.compiler.Regions;
import com.dalbelix.compiler.Stage;
import com.dalbelix.compiler.VarDecl;
import com.dalbelix.compiler.VariableUsage;
import com.dalbelix.compiler.constraints.AssumedArgumentTypes;
import com.dalbelix.compiler.constraints.FrozenArgumentTypesOnly;
import com.dalbelix.compiler.constraints.StaticConstraint;
import com.dalbelix.compiler.constraints.StaticConstraintBuilder;
import com.dalbelix.compiler.generic.Collect;
import com.dalbelix.compiler.generic.Rewrite;
import com.dalbelix.compiler.generic.Walk;
import com.dalbelix.compiler.inference.InferenceResult;
import com.dalbelix.compiler.inference.InferenceResults;
import com.dalbelix.compiler.predicates.Polymorphic;
import com.dalbelix.compiler.predicates.Predicate;
import com.dalbelix.compiler.predicates.PredicateBound;
import com.dalbelix.compiler.predicates.PredicateVariable;
import com.dalbelix.datastructure.BoundSet;
import com.dalbelix.datastructure.Maps;
import com.dalbelix.datastructure.NameTree;
import com.dalbelix.datastructure.Option;
import com.dalbelix.datastructure.Strings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Root of every syntax tree node. A node is also the beaver Symbol the parser moves around; its
 * value is the node itself.
 * <p>
 * Children live in the children array. getChild runs the rewrites of the current rewrite phase
 * (see ASTNode$State.rewritePhase) on a child that is not yet final for that phase, while the
 * NoTransform accessors read the array as it is. Inherited attributes are answered through the
 * Define_* methods: a node that has no equation for a child passes the question on to its own
 * parent.
 */
public class ASTNode<T extends ASTNode> extends Symbol implements Cloneable, Iterable<T>, Locatable {

  /**
   * The one evaluation state shared by all trees.
   */
  protected static ASTNode$State state = new ASTNode$State();

  public final ASTNode$State state() {
    return state;
  }

  protected ASTNode parent;

  protected ASTNode[] children;

  /**
   * Number of children in use; lists and opts grow it, the other nodes report a fixed count
   * through numChildren().
   */
  protected int numChildren;

  /**
   * Last known position of this node in its parent, a hint for getIndexOfChild.
   */
  private int childIndex = -1;

  /**
   * Logic level of the node: 0 for ordinary logic, one more for every level of code quoting.
   */
  protected int level;

  private boolean in$Circle = false;

  /**
   * Rewrite phase up to which this node is final. The node counts as final as long as the current
   * rewrite phase is not above it.
   */
  private int is$Final = 0;

  private long startOffset;

  private long endOffset;

  private static int globalFreshNameCounter = 0;

  public ASTNode() {
    super();
    init$Children();
  }

  // ---------------------------------------------------------------------------------------------
  // Node life cycle

  public void init$Children() {
  }

  public void flushCache() {
  }

  public void flushCollectionCache() {
  }

  @SuppressWarnings({"unchecked", "cast"})
  public ASTNode<T> clone() throws CloneNotSupportedException {
    ASTNode node = (ASTNode) super.clone();
    // The clone is not in a circular evaluation, and its finality marker is reset as for a new
    // node.
    node.in$Circle(false);
    node.is$Final(0);
    return node;
  }

  @SuppressWarnings({"unchecked", "cast"})
  public ASTNode<T> copy() {
    try {
      ASTNode node = (ASTNode) clone();
      // A copy is detached from its parent and gets its own children array. The child nodes stay
      // shared until fullCopy replaces them.
      node.parent = null;
      if (children != null) {
        node.children = (ASTNode[]) children.clone();
      }
      return node;
    } catch (CloneNotSupportedException e) {
      throw new Error("Error: clone not supported for " + getClass().getName());
    }
  }

  @SuppressWarnings({"unchecked", "cast"})
  public ASTNode<T> fullCopy() {
    ASTNode tree = (ASTNode) copy();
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

  /**
   * Deep copy that keeps the logic level of every node. Scopes met on the way redo their
   * variable declarations for the copy (see Clause, Exists, Where, Branch); makeNewVars tells them
   * whether to create new declarations or to move the existing ones.
   */
  @SuppressWarnings({"unchecked", "cast"})
  public ASTNode lbFullCopy(boolean makeNewVars) {
    ASTNode tree = (ASTNode) copy();
    if (children != null) {
      for (int i = 0; i < children.length; ++i) {
        ASTNode child = (ASTNode) children[i];
        if (child != null) {
          tree.setChild(child.lbFullCopy(makeNewVars), i);
        }
      }
    }
    return tree;
  }

  /**
   * A copy of this subtree, keeping the levels, that takes the place of the original: scopes in
   * the copy take over the variable declarations of the original ones.
   */
  public ASTNode lbCopy() {
    return lbFullCopy(false);
  }

  // ---------------------------------------------------------------------------------------------
  // Circularity and finality

  public boolean in$Circle() {
    return in$Circle;
  }

  public void in$Circle(boolean b) {
    in$Circle = b;
  }

  public boolean is$Final() {
    return is$Final >= state().rewritePhase;
  }

  /**
   * true makes the node final in the current rewrite phase; false resets its marker as for a new
   * node.
   */
  public void is$Final(boolean b) {
    is$Final = b ? state().rewritePhase : 0;
  }

  /**
   * Marks the node final up to the given rewrite phase.
   */
  public void is$Final(int phase) {
    is$Final = phase;
  }

  public boolean mayHaveRewrite() {
    return false;
  }

  /**
   * Rewrite rules of the subclasses fall back to this: the node stays as it is.
   */
  public ASTNode rewriteTo() {
    return this;
  }

  public void enterRewritePhase(int phase) {
    state().rewritePhase = phase;
  }

  public boolean inExactRewritePhase(int phase) {
    return state().rewritePhase == phase;
  }

  /**
   * Runs the rewrites of the current phase on the whole subtree, by reading every child through
   * getChild.
   */
  public void triggerRewrites() {
    for (int i = 0; i < getNumChild(); i++) {
      ASTNode child = getChild(i);
      if (child != null) {
        child.triggerRewrites();
      }
    }
  }

  /**
   * Marks the whole subtree final in the current rewrite phase, so no rewrite of that phase
   * changes it any more.
   */
  public void freezeTreeForRewrite() {
    is$Final(state().rewritePhase);
    for (int i = 0; i < getNumChildNoTransform(); i++) {
      ASTNode child = getChildNoTransform(i);
      if (child != null) {
        child.freezeTreeForRewrite();
      }
    }
  }

  // ---------------------------------------------------------------------------------------------
  // Children

  @SuppressWarnings({"unchecked", "cast"})
  public T getChild(int i) {
    ASTNode node = getChildNoTransform(i);
    if (node == null) {
      return null;
    }
    if (node.is$Final()) {
      return (T) node;
    }
    if (!node.mayHaveRewrite()) {
      // A node without rewrite rules is as final as its parent.
      node.is$Final = is$Final;
      return (T) node;
    }
    if (!node.in$Circle()) {
      int num = state().boundariesCrossed;
      ASTNode oldNode;
      // The rules are applied until the node rewrites to itself. Each new node replaces the old
      // one in this slot before it is rewritten in turn.
      do {
        oldNode = node;
        oldNode.in$Circle(true);
        node = oldNode.rewriteTo();
        if (node != oldNode) {
          setChild(node, i);
        }
        oldNode.in$Circle(false);
      } while (node != oldNode);
      if (is$Final()) {
        node.is$Final = is$Final;
        state().boundariesCrossed = num;
      }
    } else if (is$Final() != node.is$Final()) {
      state().boundariesCrossed++;
    }
    return (T) node;
  }

  @SuppressWarnings({"unchecked", "cast"})
  public T getChildNoTransform(int i) {
    if (children == null) {
      return null;
    }
    return (T) children[i];
  }

  protected int numChildren() {
    return numChildren;
  }

  public int getNumChild() {
    return numChildren();
  }

  public int getNumChildNoTransform() {
    return numChildren();
  }

  public void setChild(ASTNode node, int i) {
    if (children == null) {
      children = new ASTNode[i + 1];
    } else if (i >= children.length) {
      ASTNode[] c = new ASTNode[Math.max(i + 1, children.length << 1)];
      System.arraycopy(children, 0, c, 0, children.length);
      children = c;
    }
    children[i] = node;
    if (i >= numChildren) {
      numChildren = i + 1;
    }
    if (node != null) {
      node.setParent(this);
      node.childIndex = i;
    }
  }

  public void insertChild(ASTNode node, int i) {
    if (children == null) {
      children = new ASTNode[i + 1];
      children[i] = node;
    } else {
      ASTNode[] c = new ASTNode[Math.max(i, children.length) + 1];
      System.arraycopy(children, 0, c, 0, Math.min(i, children.length));
      c[i] = node;
      if (i < children.length) {
        System.arraycopy(children, i, c, i + 1, children.length - i);
      }
      children = c;
    }
    numChildren = Math.max(numChildren, i) + 1;
    if (node != null) {
      node.setParent(this);
      node.childIndex = i;
    }
  }

  public void removeChild(int i) {
    if (children != null) {
      ASTNode child = children[i];
      if (child != null) {
        child.setParent(null);
        child.childIndex = -1;
      }
      System.arraycopy(children, i + 1, children, i, children.length - i - 1);
      // The last slot is cleared, so a copy does not bring the moved child back.
      children[children.length - 1] = null;
      numChildren--;
    }
  }

  @SuppressWarnings({"unchecked", "cast"})
  public void addChild(T node) {
    setChild(node, getNumChildNoTransform());
  }

  public ASTNode getParent() {
    if (parent != null && parent.is$Final() != is$Final()) {
      state().boundariesCrossed++;
    }
    return parent;
  }

  public void setParent(ASTNode node) {
    parent = node;
  }

  public int getIndexOfChild(ASTNode node) {
    if (node == null || children == null) {
      return -1;
    }
    int n = Math.min(getNumChildNoTransform(), children.length);
    if (node.childIndex >= 0 && node.childIndex < n && children[node.childIndex] == node) {
      return node.childIndex;
    }
    for (int i = 0; i < n; i++) {
      if (children[i] == node) {
        node.childIndex = i;
        return i;
      }
    }
    return -1;
  }

  public Iterator<T> iterator() {
    return new Iterator<T>() {
      private int counter = 0;

      public boolean hasNext() {
        return counter < getNumChild();
      }

      public T next() {
        if (!hasNext()) {
          throw new NoSuchElementException();
        }
        return getChild(counter++);
      }

      public void remove() {
        throw new UnsupportedOperationException();
      }
    };
  }

  /**
   * Replaces this node by other in this node's parent. This node keeps its parent pointer, so a
   * second swap the other way round puts it back.
   */
  public void swap(ASTNode other) {
    if (other == this || parent == null) {
      return;
    }
    int i = parent.getIndexOfChild(this);
    if (i >= 0) {
      parent.setChild(other, i);
    }
  }

  public ASTNode getRoot() {
    ASTNode node = this;
    while (node.parent != null) {
      node = node.parent;
    }
    return node;
  }

  /**
   * Whether node is a proper ancestor of this node.
   */
  public boolean isChildOf(ASTNode node) {
    for (ASTNode n = parent; n != null; n = n.parent) {
      if (n == node) {
        return true;
      }
    }
    return false;
  }

  /**
   * Whether node is this node or lies below it.
   */
  public boolean contains(ASTNode node) {
    for (ASTNode n = node; n != null; n = n.parent) {
      if (n == this) {
        return true;
      }
    }
    return false;
  }

  public Program getProgram() {
    for (ASTNode n = this; n != null; n = n.parent) {
      if (n instanceof Program) {
        return (Program) n;
      }
    }
    return null;
  }

  /**
   * The nearest compilation unit, this node included. A quoted compilation unit is its own
   * compilation unit.
   */
  public CompilationUnit getCompilationUnit() {
    for (ASTNode n = this; n != null; n = n.parent) {
      if (n instanceof CompilationUnit) {
        return (CompilationUnit) n;
      }
    }
    return null;
  }

  /**
   * The compilation unit whose source holds this node: quoted compilation units are passed over.
   * Null for a node outside any compilation unit.
   */
  public CompilationUnit declarationCompilationUnit() {
    for (ASTNode n = this; n != null; n = n.parent) {
      if (n instanceof CompilationUnit && !(n instanceof QuotedCompilationUnit)) {
        return (CompilationUnit) n;
      }
    }
    return null;
  }

  public Option<Scope> enclosingScope() {
    for (ASTNode n = parent; n != null; n = n.parent) {
      if (n instanceof Scope) {
        return Option.some((Scope) n);
      }
    }
    return Option.none();
  }

  public Option<PredicateScope> enclosingPredicateScope() {
    for (ASTNode n = parent; n != null; n = n.parent) {
      if (n instanceof PredicateScope) {
        return Option.some((PredicateScope) n);
      }
    }
    return Option.none();
  }

  /**
   * Whether other is this node or one of its ancestors.
   */
  public boolean enclosedBy(Scope other) {
    for (ASTNode n = this; n != null; n = n.parent) {
      if (n == other) {
        return true;
      }
    }
    return false;
  }

  /**
   * Whether this node lies inside a where formula.
   */
  public boolean underWhere() {
    for (ASTNode n = parent; n != null; n = n.parent) {
      if (n instanceof Where) {
        return true;
      }
    }
    return false;
  }

  /**
   * Whether node and scope sit in different disjuncts of one disjunction, that is, their nearest
   * common ancestor is the formula list of a disjunction.
   */
  public static boolean sameLevelUnderDisjunction(ASTNode node, Scope scope) {
    Set<ASTNode> ancestors = new LinkedHashSet<ASTNode>();
    for (ASTNode n = node; n != null; n = n.parent) {
      ancestors.add(n);
    }
    ASTNode common = null;
    for (ASTNode n = (ASTNode) scope; n != null; n = n.parent) {
      if (ancestors.contains(n)) {
        common = n;
        break;
      }
    }
    if (common == null || common == node || common == scope) {
      return false;
    }
    return common instanceof Disjunction
        || (common instanceof List && common.parent instanceof Disjunction);
  }

  /**
   * The largest scope, up to scope itself, in which an equality at this node holds: scope, unless
   * the equality sits inside a scope below it that is not an Exists (a with, where, conditional or
   * branch), which then limits it. An Exists in between is transparent.
   */
  public ASTNode maxEnclosingSubstitutionScopeBelow(Scope scope) {
    for (ASTNode n = parent; n != null && n != scope; n = n.parent) {
      if (n instanceof Scope && !(n instanceof Exists)) {
        return n;
      }
    }
    return (ASTNode) scope;
  }

  // ---------------------------------------------------------------------------------------------
  // Levels

  public int getLevel() {
    return level;
  }

  public void setLevel(int level) {
    this.level = level;
  }

  public void setLevelRecursive(int level) {
    setLevel(level);
    for (int i = 0; i < getNumChildNoTransform(); i++) {
      ASTNode child = getChildNoTransform(i);
      if (child != null) {
        child.setLevelRecursive(level);
      }
    }
  }

  // ---------------------------------------------------------------------------------------------
  // Source positions

  public void setStart(long line, long column) {
    start = Symbol.makePosition((int) line, (int) column);
  }

  public void setEnd(long line, long column) {
    end = Symbol.makePosition((int) line, (int) column);
  }

  public void setStartOffset(long offset) {
    startOffset = offset;
  }

  public void setEndOffset(long offset) {
    endOffset = offset;
  }

  /**
   * Takes over the source position of node.
   */
  public void setLocation(ASTNode node) {
    start = node.start;
    end = node.end;
    startOffset = node.startOffset;
    endOffset = node.endOffset;
  }

  /**
   * The file of the enclosing compilation unit; Program and CompilationUnit answer for
   * themselves.
   */
  public Option<String> getFileName() {
    return parent != null ? parent.getFileName() : Option.<String>none();
  }

  /**
   * The file the source text of this node comes from: the first file name known on the way up.
   * Quoted code has none of its own and takes that of the code around it.
   */
  public Option<String> getRealFileName() {
    for (ASTNode n = this; n != null; n = n.parent) {
      if (n instanceof CompilationUnit || n instanceof Program) {
        Option<String> fileName = n.getFileName();
        if (fileName.isSome()) {
          return fileName;
        }
      }
    }
    return Option.none();
  }

  /**
   * The block name of the enclosing compilation unit. Quoted units have no block name of their
   * own and take that of the unit around them.
   */
  public String getBlockName() {
    for (ASTNode n = parent; n != null; n = n.parent) {
      if (n instanceof CompilationUnit) {
        String blockName = ((CompilationUnit) n)._blockName;
        if (blockName != null) {
          return blockName;
        }
      } else if (n instanceof Program) {
        return n.getBlockName();
      }
    }
    return "";
  }

  /**
   * The region of the nearest node, this one included, whose position is known.
   */
  public Region findBestParentRegion() {
    for (ASTNode n = this; n != null; n = n.parent) {
      if (Symbol.getLine(n.getStart()) > 0) {
        return Regions.fromASTNode(n);
      }
    }
    return Regions.fromASTNode(this);
  }

  public CommonProto.Position protoPosition() {
    CommonProto.Position.Builder pos = CommonProto.Position.newBuilder();
    pos.setStartLine(Symbol.getLine(getStart()));
    pos.setStartColumn(Symbol.getColumn(getStart()));
    pos.setEndLine(Symbol.getLine(getEnd()));
    pos.setEndColumn(Symbol.getColumn(getEnd()));
    pos.setStartOffset(startOffset);
    pos.setEndOffset(endOffset);
    Option<String> fileName = getRealFileName();
    if (fileName.isSome()) {
      pos.setFileName(fileName.unwrap());
    }
    String blockName = getBlockName();
    if (blockName != null) {
      pos.setBlockName(blockName);
    }
    return pos.build();
  }

  // ---------------------------------------------------------------------------------------------
  // Problems

  /**
   * The severity of error in the compilation unit of this node: the unit's own declaration if it
   * has one, the message's default otherwise.
   */
  private Problem.Severity severityOf(ErrorMessages error) {
    CompilationUnit cu = getCompilationUnit();
    if (cu != null) {
      Option<Problem.Severity> severity = cu.severity(error);
      if (severity.isSome()) {
        return severity.unwrap();
      }
    }
    return error.severity();
  }

  /**
   * A problem located at this node (or the nearest ancestor with a known position), not yet
   * recorded.
   */
  public Problem createProblem(ErrorMessages error, Object... args) {
    Region r = findBestParentRegion();
    Option<String> fileName = r.getFileName().isPresent()
        ? Option.some(r.getFileName().get()) : getRealFileName();
    return createProblem(r.getStartLine(), r.getStartColumn(), r.getEndLine(), r.getEndColumn(),
                         fileName, error, severityOf(error), args);
  }

  public Problem createProblem(int line, int column, int endLine, int endColumn,
                               Option<String> fileName, ErrorMessages error,
                               Problem.Severity severity, Object... args) {
    return Problem.newInstance(getBlockName(), fileName, error, line, column, endLine, endColumn,
                               severity, args);
  }

  /**
   * Records p with the compilation unit of this node, or with the program for a node outside any
   * unit. Errors and warnings are kept; problems of severity NONE are dropped.
   */
  public void addProblem(Problem p) {
    java.util.List<Problem> errors;
    java.util.List<Problem> warnings;
    CompilationUnit cu = getCompilationUnit();
    if (cu != null) {
      errors = cu._errors;
      warnings = cu._warnings;
    } else {
      Program prog = getProgram();
      if (prog == null) {
        throw new InternalCompilerException(this, "problem outside any program: " + p.message());
      }
      errors = prog._errors;
      warnings = prog._warnings;
    }
    switch (p.severity()) {
      case ERROR:
        errors.add(p);
        break;
      case WARNING:
      case NOERROR:
        warnings.add(p);
        break;
      default:
        break;
    }
  }

  public Problem problem(ErrorMessages error, Object... args) {
    Problem p = createProblem(error, args);
    addProblem(p);
    return p;
  }

  public Problem problem(Region region, ErrorMessages error, Object... args) {
    Option<String> fileName = region.getFileName().isPresent()
        ? Option.some(region.getFileName().get()) : getRealFileName();
    Problem p = createProblem(region.getStartLine(), region.getStartColumn(),
                              region.getEndLine(), region.getEndColumn(),
                              fileName, error, severityOf(error), args);
    addProblem(p);
    return p;
  }

  public Problem problem(int startLine, int startColumn, int endLine, int endColumn,
                         ErrorMessages error, Object... args) {
    Problem p = createProblem(startLine, startColumn, endLine, endColumn, getRealFileName(),
                              error, severityOf(error), args);
    addProblem(p);
    return p;
  }

  // ---------------------------------------------------------------------------------------------
  // Printing

  public String pp() {
    return pp(false);
  }

  public String pp(boolean verbose) {
    return pp(new StringBuilder(), verbose).toString();
  }

  /**
   * Prints the children one after the other; nodes with a syntax of their own override this.
   */
  public StringBuilder pp(StringBuilder sb, boolean verbose) {
    state();
    for (int i = 0; i < getNumChild(); i++) {
      ASTNode child = getChild(i);
      if (child != null) {
        child.pp(sb, verbose);
      }
    }
    return sb;
  }

  /**
   * Like pp, but clauses leave out the level marks of their arrows.
   */
  public StringBuilder ppNoLevel(StringBuilder sb) {
    state();
    return pp(sb, false);
  }

  /**
   * Prints the elements separated by sep. Nodes and variable declarations print themselves,
   * anything else through toString.
   */
  public static <E> void ppCollection(Collection<E> c, String sep, StringBuilder sb, boolean verbose) {
    boolean first = true;
    for (E e : c) {
      if (!first) {
        sb.append(sep);
      }
      first = false;
      if (e instanceof ASTNode) {
        ((ASTNode) e).pp(sb, verbose);
      } else if (e instanceof VarDecl) {
        ((VarDecl) e).pp(sb, verbose);
      } else {
        sb.append(e);
      }
    }
  }

  public String dumpTree() {
    StringBuilder b = new StringBuilder();
    dumpTree(b, "");
    return b.toString();
  }

  /**
   * One line per node, children indented by two more spaces.
   */
  public void dumpTree(StringBuilder b, String indent) {
    b.append(indent + dumpString() + "\n");
    for (int i = 0; i < getNumChildNoTransform(); i++) {
      ASTNode child = getChildNoTransform(i);
      if (child == null) {
        b.append(indent + "  null\n");
      } else {
        child.dumpTree(b, indent + "  ");
      }
    }
  }

  public String dumpString() {
    return dumpStringCommon() + " [level=" + getLevel() + "]";
  }

  /**
   * Class and identity of the node, the start of every dumpString.
   */
  public String dumpStringCommon() {
    return getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(this));
  }

  public void dumpVarDecls(StringBuilder b, Collection<VarDecl> decls, String indent) {
    for (VarDecl decl : decls) {
      b.append(indent + "  var " + decl.dumpString() + "\n");
    }
  }

  // ---------------------------------------------------------------------------------------------
  // Structural equality

  boolean canEquiv(Object o) {
    return o instanceof ASTNode;
  }

  /**
   * Only the kinds of the two nodes are compared here: that must accept this node's kind too, so
   * a node never equals a node of a narrower kind. Subclasses compare their own children and
   * tokens.
   */
  public boolean equiv(Object o) {
    if (!(o instanceof ASTNode)) {
      return false;
    }
    ASTNode that = (ASTNode) o;
    return canEquiv(that) && that.canEquiv(this);
  }

  public boolean equivWithVar(Object that) {
    return equiv(that);
  }

  /**
   * Hash consistent with equiv: only the kind of the node goes in.
   */
  public int structHash() {
    int result = 17;
    result = 31 * result + getClass().hashCode();
    return result;
  }

  // ---------------------------------------------------------------------------------------------
  // Rewrites, walks and collections

  /**
   * Rewrites the children first, puts each result in the place of its child, then applies r to
   * this node. The caller places the returned node (for example with swap).
   */
  public ASTNode bottomupRewrite(Rewrite r) {
    for (int i = 0; i < getNumChildNoTransform(); i++) {
      ASTNode child = getChildNoTransform(i);
      if (child != null) {
        ASTNode result = child.bottomupRewrite(r);
        // A rewrite may already have swapped a new node into this slot itself.
        if (result != getChildNoTransform(i)) {
          setChild(result, i);
        }
      }
    }
    return (ASTNode) r.apply(this);
  }

  /**
   * Applies r to this node first, then rewrites the children of the result.
   */
  public ASTNode topdownRewrite(Rewrite r) {
    ASTNode result = (ASTNode) r.apply(this);
    for (int i = 0; i < result.getNumChildNoTransform(); i++) {
      ASTNode child = result.getChildNoTransform(i);
      if (child != null) {
        ASTNode newChild = child.topdownRewrite(r);
        if (newChild != result.getChildNoTransform(i)) {
          result.setChild(newChild, i);
        }
      }
    }
    return result;
  }

  /**
   * Visits this node, then its subtrees in order.
   */
  public void topdownWalk(Walk w) {
    w.apply(this);
    for (int i = 0; i < getNumChildNoTransform(); i++) {
      ASTNode child = getChildNoTransform(i);
      if (child != null) {
        child.topdownWalk(w);
      }
    }
  }

  /**
   * Visits the subtrees in order, then this node.
   */
  public void bottomupWalk(Walk w) {
    for (int i = 0; i < getNumChildNoTransform(); i++) {
      ASTNode child = getChildNoTransform(i);
      if (child != null) {
        child.bottomupWalk(w);
      }
    }
    w.apply(this);
  }

  /**
   * Lets the collector contribute this node and every node below it to results.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public void collect(Collect collector, Map results, int level) {
    collector.apply(this, results, level);
    for (int i = 0; i < getNumChildNoTransform(); i++) {
      ASTNode child = getChildNoTransform(i);
      if (child != null) {
        child.collect(collector, results, level);
      }
    }
  }

  /**
   * Adds value to the collection that map holds for key, creating the collection when needed.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public static void contribute(Object key, Object value, Map map) {
    Maps.collectionAdd(map, key, value);
  }

  // Per-node contributions of the collectors; the nodes that contribute override these.

  public void collectAtomsForProjection(Map<Clause, Collection<SimpleAtom>> collection, int level) {
  }

  public void collectConstraints(Map<Predicate, Collection<TypeConstraint>> collection, int level) {
  }

  public void collectRefmodes(Map<Predicate, Collection<Predicate>> collection, int level) {
  }

  public void collectRuleConstraints(Map<Predicate, Collection<TypeConstraint>> collection, int level) {
  }

  public void collectVarUses(Map<VarDecl, Collection<VarName>> collection, int level) {
  }

  public void collectVarDeclPredicateNameUses(Map<VarDecl, Collection<PredicateReference>> collection, int level) {
  }

  // Contributions to the collection attributes: by default each child contributes.

  protected void collect_contributors_Constraint_typeConstrainedPredicates() {
    for (int i = 0; i < getNumChild(); i++) {
      ASTNode child = getChild(i);
      if (child != null) {
        child.collect_contributors_Constraint_typeConstrainedPredicates();
      }
    }
  }

  protected void collect_contributors_Clause_getPredicateReferencesInHead() {
    for (int i = 0; i < getNumChild(); i++) {
      ASTNode child = getChild(i);
      if (child != null) {
        child.collect_contributors_Clause_getPredicateReferencesInHead();
      }
    }
  }

  protected void collect_contributors_Clause_getPredicateReferencesInBody() {
    for (int i = 0; i < getNumChild(); i++) {
      ASTNode child = getChild(i);
      if (child != null) {
        child.collect_contributors_Clause_getPredicateReferencesInBody();
      }
    }
  }

  protected void collect_contributors_Constraint_getPredicateReferencesInLhs() {
    for (int i = 0; i < getNumChild(); i++) {
      ASTNode child = getChild(i);
      if (child != null) {
        child.collect_contributors_Constraint_getPredicateReferencesInLhs();
      }
    }
  }

  protected void collect_contributors_Constraint_getPredicateReferencesInRhs() {
    for (int i = 0; i < getNumChild(); i++) {
      ASTNode child = getChild(i);
      if (child != null) {
        child.collect_contributors_Constraint_getPredicateReferencesInRhs();
      }
    }
  }

  protected void collect_contributors_CollectionGroup_PHASE_COLLECTION() {
    for (int i = 0; i < getNumChild(); i++) {
      ASTNode child = getChild(i);
      if (child != null) {
        child.collect_contributors_CollectionGroup_PHASE_COLLECTION();
      }
    }
  }

  protected void collect_contributors_CollectionGroup_HEAD_EXISTENTIALS() {
    for (int i = 0; i < getNumChild(); i++) {
      ASTNode child = getChild(i);
      if (child != null) {
        child.collect_contributors_CollectionGroup_HEAD_EXISTENTIALS();
      }
    }
  }

  // ---------------------------------------------------------------------------------------------
  // Attribute caches

  /**
   * Drops the collection attributes gathered at this node, so they are collected again from the
   * current tree. Other cached attributes are kept: nodes cut out of the tree by a rewrite still
   * answer from them (see cacheAttributes). flushAttributes drops the caches of a subtree.
   */
  public void resetState() {
    flushCollectionCache();
  }

  public void flushAttributes() {
    flushCache();
    for (int i = 0; i < getNumChildNoTransform(); i++) {
      ASTNode child = getChildNoTransform(i);
      if (child != null) {
        child.flushAttributes();
      }
    }
  }

  public void flushCollectionAttributes() {
    flushCollectionCache();
    for (int i = 0; i < getNumChildNoTransform(); i++) {
      ASTNode child = getChildNoTransform(i);
      if (child != null) {
        child.flushCollectionAttributes();
      }
    }
  }

  /**
   * The subclasses drop the attributes that depend on implicit quantification; here the call is
   * passed down the tree.
   */
  public void selectiveFlushAttributes() {
    for (int i = 0; i < getNumChildNoTransform(); i++) {
      ASTNode child = getChildNoTransform(i);
      if (child != null) {
        child.selectiveFlushAttributes();
      }
    }
  }

  public void flushViews() {
    for (int i = 0; i < getNumChildNoTransform(); i++) {
      ASTNode child = getChildNoTransform(i);
      if (child != null) {
        child.flushViews();
      }
    }
  }

  /**
   * Drops the expected type of an expression; nodes without one have nothing to drop.
   */
  public void flushExpectedType() {
  }

  /**
   * Drops the inferred type of an expression; nodes without one have nothing to drop.
   */
  public void flushInferredType() {
  }

  public void flushExpectedAndInferredTypes() {
    flushExpectedType();
    flushInferredType();
    for (int i = 0; i < getNumChildNoTransform(); i++) {
      ASTNode child = getChildNoTransform(i);
      if (child != null) {
        child.flushExpectedAndInferredTypes();
      }
    }
  }

  /**
   * Fills the attribute caches of the subtree; the subclasses touch the attributes they cache.
   */
  public void cacheAttributes() {
    for (int i = 0; i < getNumChildNoTransform(); i++) {
      ASTNode child = getChildNoTransform(i);
      if (child != null) {
        child.cacheAttributes();
      }
    }
  }

  public void cacheExistentialAttributes() {
    for (int i = 0; i < getNumChildNoTransform(); i++) {
      ASTNode child = getChildNoTransform(i);
      if (child != null) {
        child.cacheExistentialAttributes();
      }
    }
  }

  // ---------------------------------------------------------------------------------------------
  // Checks

  /**
   * Runs the checks of this node, then collects the errors of the subtrees.
   */
  public void collectErrors() {
    nameCheck();
    typeCheck();
    variableBindingCheck();
    structureCheck();
    statelogCheck();
    stageCheck();
    for (int i = 0; i < getNumChild(); i++) {
      ASTNode child = getChild(i);
      if (child != null) {
        child.collectErrors();
      }
    }
  }

  public void nameCheck() {
  }

  public void typeCheck() {
  }

  /**
   * Scopes check that their variables are bound; other nodes declare none.
   */
  public void variableBindingCheck() {
  }

  public void structureCheck() {
  }

  public void statelogCheck() {
  }

  public void stageCheck() {
  }

  /**
   * Level checks are run on their own, before the other checks, over the whole subtree.
   */
  public void levelCheck() {
    for (int i = 0; i < getNumChild(); i++) {
      ASTNode child = getChild(i);
      if (child != null) {
        child.levelCheck();
      }
    }
  }

  /**
   * Scopes check their own variables; the walk in CompilationUtils visits every node.
   */
  public void checkSolitaryVariables() {
  }

  /**
   * Consistency of the variable declarations and their uses in the subtree. Every subtree is
   * checked, so every problem is printed.
   */
  public boolean checkVarDeclAndUses() {
    boolean b = true;
    for (int i = 0; i < getNumChildNoTransform(); i++) {
      ASTNode child = getChildNoTransform(i);
      if (child != null && !child.checkVarDeclAndUses()) {
        b = false;
      }
    }
    return b;
  }

  /**
   * Whether the subtree contains no construct that normalization should have removed. Every
   * subtree is checked, so every offending construct is printed.
   */
  public boolean checkNormalizedTree() {
    boolean b = true;
    for (int i = 0; i < getNumChildNoTransform(); i++) {
      ASTNode child = getChildNoTransform(i);
      if (child != null && !child.checkNormalizedTree()) {
        b = false;
      }
    }
    return b;
  }

  /**
   * The first scope below this node, other than scope, that declares a variable called name.
   */
  public Scope checkNoOtherVarDeclByName(String name, Scope scope) {
    for (int i = 0; i < getNumChildNoTransform(); i++) {
      ASTNode child = getChildNoTransform(i);
      if (child != null) {
        Scope found = child.checkNoOtherVarDeclByName(name, scope);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /**
   * Reports an insertion or deletion on a function with a default value: such a function is
   * defined for all keys, so only updates are possible.
   */
  public void checkDeltaDefaultValue(Option<Predicate> decl, Delta delta) {
    if (delta != null && !delta.isUpsert() && decl.isSome() && decl.unwrap().hasDefaultValue()) {
      problem(ErrorMessages.UPDATE_DEFAULTVALUE, decl.unwrap().getName());
    }
  }

  /**
   * Reports a delta on a predicate of stage previous.
   */
  public void checkDeltaStagePrevious(Delta delta, Stage stage) {
    if (delta != null && Stage.PREVIOUS.equals(stage)) {
      problem(ErrorMessages.STAGE_PREV_DELTA);
    }
  }

  /**
   * Reports the variables among vars whose type in innerTypes is inconsistent. An inconsistency
   * that outerTypes already shows belongs to the enclosing scope and is left to it.
   */
  public void typeCheckVarDecls(Collection<VarDecl> vars, Option<StaticConstraint<VarDecl>> outerTypes,
                                StaticConstraint<VarDecl> innerTypes) {
    for (VarDecl var : vars) {
      InferenceResult type = innerTypes.upperBoundFor(var);
      if (!type.isInconsistent()) {
        continue;
      }
      if (outerTypes.isSome() && outerTypes.unwrap().upperBoundFor(var).isInconsistent()) {
        continue;
      }
      String types = Strings.listConjEnglish(type.inconsistentTypes());
      Collection<VarName> uses = var.hasUses() ? var.allUses() : Collections.<VarName>emptyList();
      if (uses.isEmpty()) {
        problem(ErrorMessages.TYPE_INCONSISTENT, var.getName(), types);
      } else if (uses.size() == 1) {
        uses.iterator().next().problem(ErrorMessages.TYPE_INCONSISTENT, var.getName(), types);
      } else {
        uses.iterator().next().problem(Regions.union(uses), ErrorMessages.TYPE_INCONSISTENT,
                                       var.getName(), types);
      }
    }
  }

  public void initializeSeverities() {
    for (int i = 0; i < getNumChildNoTransform(); i++) {
      ASTNode child = getChildNoTransform(i);
      if (child != null) {
        child.initializeSeverities();
      }
    }
  }

  // ---------------------------------------------------------------------------------------------
  // Scopes and variable declarations

  /**
   * Computes the declarations of the scopes below; scopes compute their own first.
   */
  public void computeVarDecls() {
    for (int i = 0; i < getNumChildNoTransform(); i++) {
      ASTNode child = getChildNoTransform(i);
      if (child != null) {
        child.computeVarDecls();
      }
    }
  }

  public void computeScopeAndVarDecls() {
    for (int i = 0; i < getNumChildNoTransform(); i++) {
      ASTNode child = getChildNoTransform(i);
      if (child != null) {
        child.computeScopeAndVarDecls();
      }
    }
  }

  /**
   * Collects the variable uses of the scopes below.
   */
  public void collectVarUses() {
    for (int i = 0; i < getNumChildNoTransform(); i++) {
      ASTNode child = getChildNoTransform(i);
      if (child != null) {
        child.collectVarUses();
      }
    }
  }

  /**
   * Hands map down to the scopes below; each keeps the uses of its own declarations.
   */
  public void mapVarDeclToUses(Map<VarDecl, Collection<VarName>> map) {
    for (int i = 0; i < getNumChildNoTransform(); i++) {
      ASTNode child = getChildNoTransform(i);
      if (child != null) {
        child.mapVarDeclToUses(map);
      }
    }
  }

  public void removeUnusedVarDecls() {
    removeUnusedVarDecls(new ArrayList<VarDecl>());
  }

  /**
   * Removes the declarations without uses from the scopes below and adds them to removed.
   */
  public void removeUnusedVarDecls(Collection<VarDecl> removed) {
    for (int i = 0; i < getNumChildNoTransform(); i++) {
      ASTNode child = getChildNoTransform(i);
      if (child != null) {
        child.removeUnusedVarDecls(removed);
      }
    }
  }

  /**
   * The first declaration called name in the scopes below this node.
   */
  public Option<VarDecl> topdownSearchVarDecl(String name) {
    for (int i = 0; i < getNumChildNoTransform(); i++) {
      ASTNode child = getChildNoTransform(i);
      if (child != null) {
        Option<VarDecl> found = child.topdownSearchVarDecl(name);
        if (found.isSome()) {
          return found;
        }
      }
    }
    return Option.none();
  }

  /**
   * The declaration of a variable that may name a predicate, looked up in the enclosing scopes.
   */
  public Option<VarDecl> findPredicateVariable(String name) {
    return parent != null ? parent.findPredicateVariable(name) : Option.<VarDecl>none();
  }

  /**
   * The declaration called name at the given level in an enclosing existential scope, or null.
   */
  VarDecl _existentialVarNameSearch(String name, int level) {
    return parent != null ? parent._existentialVarNameSearch(name, level) : null;
  }

  /**
   * Fixes the types of the variables declared in this node, if it is a scope, and in the scopes
   * below.
   */
  public void fixTypesForVariables() {
    if (this instanceof Scope) {
      for (VarDecl var : ((Scope) this).getVarDecls()) {
        var.fixType();
      }
    }
    for (int i = 0; i < getNumChildNoTransform(); i++) {
      ASTNode child = getChildNoTransform(i);
      if (child != null) {
        child.fixTypesForVariables();
      }
    }
  }

  /**
   * The children are taken as conjuncts.
   */
  public BoundSet findBoundVars(boolean polarity) {
    return unionBoundVars(this, polarity);
  }

  /**
   * The bound variables of nodes taken as conjuncts: a variable bound by any of them is bound,
   * and it is no longer unbound.
   */
  public BoundSet unionBoundVars(Iterable<? extends ASTNode> nodes, boolean polarity) {
    Set<VarDecl> bound = new LinkedHashSet<VarDecl>();
    Set<VarDecl> alwaysBound = new LinkedHashSet<VarDecl>();
    Set<VarDecl> unbound = new LinkedHashSet<VarDecl>();
    for (ASTNode node : nodes) {
      if (node == null) {
        continue;
      }
      BoundSet s = node.findBoundVars(polarity);
      bound.addAll(s.bound());
      alwaysBound.addAll(s.alwaysBound());
      unbound.addAll(s.unbound());
    }
    unbound.removeAll(bound);
    unbound.removeAll(alwaysBound);
    return new BoundSet(bound, alwaysBound, unbound);
  }

  /**
   * The bound variables of nodes taken as alternatives: a variable is always bound only if every
   * one of them always binds it.
   */
  public BoundSet intersectBoundVars(Iterable<? extends ASTNode> nodes, boolean polarity) {
    Set<VarDecl> bound = new LinkedHashSet<VarDecl>();
    Set<VarDecl> alwaysBound = null;
    Set<VarDecl> unbound = new LinkedHashSet<VarDecl>();
    for (ASTNode node : nodes) {
      if (node == null) {
        continue;
      }
      BoundSet s = node.findBoundVars(polarity);
      bound.addAll(s.bound());
      unbound.addAll(s.unbound());
      if (alwaysBound == null) {
        alwaysBound = new LinkedHashSet<VarDecl>(s.alwaysBound());
      } else {
        alwaysBound.retainAll(s.alwaysBound());
      }
    }
    if (alwaysBound == null) {
      alwaysBound = new LinkedHashSet<VarDecl>();
    }
    unbound.removeAll(bound);
    unbound.removeAll(alwaysBound);
    return new BoundSet(bound, alwaysBound, unbound);
  }

  /**
   * The children are taken as conjuncts.
   */
  protected VariableUsage findSolitaryUsage(VarDecl var) {
    return andSolitaryUsages(this, var);
  }

  /**
   * Usage of var over nodes taken together: unused if no node uses it, solitary if exactly one
   * node uses it once, used otherwise.
   */
  public VariableUsage andSolitaryUsages(Iterable<? extends ASTNode> nodes, VarDecl var) {
    VariableUsage result = VariableUsage.UNUSED;
    for (ASTNode node : nodes) {
      if (node == null) {
        continue;
      }
      VariableUsage usage = node.findSolitaryUsage(var);
      if (usage == VariableUsage.UNUSED) {
        continue;
      }
      if (result != VariableUsage.UNUSED) {
        return VariableUsage.USED;
      }
      result = usage;
    }
    return result;
  }

  /**
   * Usage of var over nodes taken as alternatives: the strongest usage of any of them.
   */
  public VariableUsage orSolitaryUsages(Iterable<? extends ASTNode> nodes, VarDecl var) {
    VariableUsage result = VariableUsage.UNUSED;
    for (ASTNode node : nodes) {
      if (node == null) {
        continue;
      }
      VariableUsage usage = node.findSolitaryUsage(var);
      if (usage.compareTo(result) > 0) {
        result = usage;
      }
    }
    return result;
  }

  /**
   * Whether the subtree uses varName exactly once.
   */
  public boolean hasSolitaryUse(String varName) {
    boolean found = false;
    for (int i = 0; i < getNumChild(); i++) {
      ASTNode child = getChild(i);
      if (child == null) {
        continue;
      }
      if (child.hasSolitaryUse(varName)) {
        if (found) {
          return false;
        }
        found = true;
      } else if (child.hasUse(varName)) {
        return false;
      }
    }
    return found;
  }

  public boolean hasUse(String varName) {
    return childHasUse(varName);
  }

  public boolean childHasUse(String name) {
    for (int i = 0; i < getNumChild(); i++) {
      ASTNode child = getChild(i);
      if (child != null && child.hasUse(name)) {
        return true;
      }
    }
    return false;
  }

  public boolean containsVar(String var) {
    for (int i = 0; i < getNumChild(); i++) {
      ASTNode child = getChild(i);
      if (child != null && child.containsVar(var)) {
        return true;
      }
    }
    return false;
  }

  public void collectHeadVarDeclsToRemove(Set<VarDecl> collection) {
    for (int i = 0; i < getNumChild(); i++) {
      ASTNode child = getChild(i);
      if (child != null) {
        child.collectHeadVarDeclsToRemove(collection);
      }
    }
  }

  public void collectConditionVarDeclsToMove(Set<VarDecl> collection, Where where) {
    for (int i = 0; i < getNumChild(); i++) {
      ASTNode child = getChild(i);
      if (child != null) {
        child.collectConditionVarDeclsToMove(collection, where);
      }
    }
  }

  // ---------------------------------------------------------------------------------------------
  // Free variables and name uses

  /**
   * Counts the occurrences of the free variables of the children.
   */
  void _accumulateFreeVarOccs(Map<String, Integer> accum) {
    for (int i = 0; i < getNumChild(); i++) {
      ASTNode child = getChild(i);
      if (child != null) {
        child._accumulateFreeVarOccsFromChild(accum);
      }
    }
  }

  void _accumulateFreeVarOccsFromChild(Map<String, Integer> accum) {
    _accumulateFreeVarOccs(accum);
  }

  /**
   * Adds the free variables of the children.
   */
  public void accumulateFreeVars(Set<String> accum) {
    for (int i = 0; i < getNumChild(); i++) {
      ASTNode child = getChild(i);
      if (child != null) {
        child.accumulateFreeVarsFromChild(accum);
      }
    }
  }

  public void accumulateFreeVarsFromChild(Set<String> accum) {
    accumulateFreeVars(accum);
  }

  public boolean hasFreeVarName(String name) {
    for (int i = 0; i < getNumChild(); i++) {
      ASTNode child = getChild(i);
      if (child != null && child.hasFreeVarName(name)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Adds the names below this node that are not quantified below it.
   */
  void _unquantifiedVarNamesBelow(Set<String> accum, int level) {
    for (int i = 0; i < getNumChild(); i++) {
      ASTNode child = getChild(i);
      if (child != null) {
        child._unquantifiedVarNamesInChild(accum, level);
      }
    }
  }

  void _unquantifiedVarNamesInChild(Set<String> accum, int level) {
    _unquantifiedVarNamesBelow(accum, level);
  }

  boolean _nameHasUse(String name, int atLevel) {
    for (int i = 0; i < getNumChild(); i++) {
      ASTNode child = getChild(i);
      if (child != null && child._nameHasUse(name, atLevel)) {
        return true;
      }
    }
    return false;
  }

  boolean _nameHasBodyUse(String name) {
    for (int i = 0; i < getNumChild(); i++) {
      ASTNode child = getChild(i);
      if (child != null && child._nameHasBodyUse(name)) {
        return true;
      }
    }
    return false;
  }

  boolean _nameHasHeadUse(String name) {
    for (int i = 0; i < getNumChild(); i++) {
      ASTNode child = getChild(i);
      if (child != null && child._nameHasHeadUse(name)) {
        return true;
      }
    }
    return false;
  }

  boolean _predicateNameBelow(String name) {
    for (int i = 0; i < getNumChild(); i++) {
      ASTNode child = getChild(i);
      if (child != null && child._predicateNameBelow(name)) {
        return true;
      }
    }
    return false;
  }

  int _countReferences(String name) {
    int count = 0;
    for (int i = 0; i < getNumChild(); i++) {
      ASTNode child = getChild(i);
      if (child != null) {
        count += child._countReferences(name);
      }
    }
    return count;
  }

  // ---------------------------------------------------------------------------------------------
  // Predicates

  public void registerPredicates(Map<Integer, Map<String, Predicate>> globalMap,
                                 Map<Integer, Map<String, PredicateVariable>> localMap) {
    for (int i = 0; i < getNumChildNoTransform(); i++) {
      ASTNode child = getChildNoTransform(i);
      if (child != null) {
        child.registerPredicates(globalMap, localMap);
      }
    }
  }

  public void collectPredicateNames(Map<Integer, Collection<String>> names) {
    for (int i = 0; i < getNumChildNoTransform(); i++) {
      ASTNode child = getChildNoTransform(i);
      if (child != null) {
        child.collectPredicateNames(names);
      }
    }
  }

  /**
   * Atoms and predicate names resolve their names against the modules; the resolver walk visits
   * every node.
   */
  public void resolvePredicates(NameTree nameTree) {
  }

  /**
   * Lists the predicates registered in the predicate scopes of the subtree.
   */
  public void printPredicates(String indent, StringBuilder sb) {
    String childIndent = indent;
    if (this instanceof PredicateScope) {
      sb.append(indent + getClass().getSimpleName() + " predicates:\n");
      for (Map.Entry<Integer, Map<String, Predicate>> entry :
             ((PredicateScope) this).getAllPredicateMaps().entrySet()) {
        for (Predicate p : entry.getValue().values()) {
          sb.append(indent + "   " + entry.getKey() + ": " + p.getName() + "\n");
        }
      }
      childIndent = indent + "   ";
    }
    for (int i = 0; i < getNumChildNoTransform(); i++) {
      ASTNode child = getChildNoTransform(i);
      if (child != null) {
        child.printPredicates(childIndent, sb);
      }
    }
  }

  /**
   * The predicate types assumed while typing this node: the override set on an enclosing clause,
   * or the argument types of frozen predicates only.
   */
  public AssumedArgumentTypes assumedPredicateTypes() {
    for (ASTNode n = this; n != null; n = n.parent) {
      if (n instanceof Clause) {
        AssumedArgumentTypes override = ((Clause) n).getPredTypesOverride();
        if (override != null) {
          return override;
        }
      }
    }
    return new FrozenArgumentTypesOnly();
  }

  public StaticConstraintBuilder constraintBuilderForVarDeclTypes() {
    return new StaticConstraintBuilder(assumedPredicateTypes());
  }

  /**
   * The type that instantiates a polymorphic predicate applied to args: the meet of their
   * inferred types, within the upper bounds of the predicate's non-fixed arguments.
   */
  public InferenceResult _computePolymorphicType(java.util.List<Expr> args, Option<Polymorphic> poly) {
    InferenceResult result = InferenceResults.TOP;
    for (Expr arg : args) {
      result = result.glb(arg.inferredType());
    }
    if (poly.isSome()) {
      for (PredicateBound bound : poly.unwrap().getPredicateBounds()) {
        if (!bound.isFixed()) {
          result = result.glb(bound.getUpperBound());
        }
      }
    }
    return result;
  }

  /**
   * The prefix of the names of local predicates: the qualified name of the enclosing module, or
   * else the block name of the compilation unit.
   */
  public String getLocalNamePrefix() {
    Option<Module> mod = enclosingModule();
    if (mod.isSome()) {
      return mod.unwrap().getQualifiedName();
    }
    CompilationUnit cu = declarationCompilationUnit();
    return cu.getCleanBlockName();
  }

  /**
   * A predicate name without its delta prefix and its stage suffix: "+p@prev" gives "p".
   */
  public static String baseName(String name) {
    if (name == null) {
      return null;
    }
    String base = name;
    if (base.length() > 1 && (base.charAt(0) == '+' || base.charAt(0) == '-' || base.charAt(0) == '^')) {
      base = base.substring(1);
    }
    int at = base.indexOf('@');
    if (at > 0) {
      base = base.substring(0, at);
    }
    return base;
  }

  /**
   * The name of a predicate of the diff expression d: the base name of its left side.
   */
  public String predNameHelper(DiffExpr d) {
    return baseName(d.getLhs().predicateName());
  }

  /**
   * Whether name is the built-in equality, plain ("eq_2") or typed ("int:eq_2").
   */
  public static boolean builtInEqualityName(String name) {
    return name.equals("eq_2") || name.endsWith(":eq_2");
  }

  public boolean isEquality() {
    return false;
  }

  // ---------------------------------------------------------------------------------------------
  // Rewrite helpers

  /**
   * The first where formula below this node, cut out of the tree; only a where formula itself or
   * a conjunction has one to give.
   */
  public Where removeFirstWhere() {
    return null;
  }

  /**
   * Adds the where formulas of the subtree, in tree order.
   */
  public void whereFormulas(Collection<Where> formulas) {
    for (int i = 0; i < getNumChild(); i++) {
      ASTNode child = getChild(i);
      if (child != null) {
        child.whereFormulas(formulas);
      }
    }
  }

  /**
   * Takes the formula and the declarations out of a with expression and returns the expression
   * it wraps; any other expression is returned as it is.
   */
  public static Expr extractWithFormula(Expr e, List<Formula> formulas, Set<VarDecl> decls) {
    if (e instanceof With) {
      With with = (With) e;
      formulas.add(with.getFormula());
      if (with.varDeclsComputed()) {
        decls.addAll(with.getVarDecls());
      }
      return extractWithFormula(with.getExpr(), formulas, decls);
    }
    return e;
  }

  /**
   * Atoms of pulse predicates put the implicit delta in; other nodes stay as they are.
   */
  public ASTNode insertPulseDelta() {
    return this;
  }

  /**
   * A fresh name, unique among all trees.
   */
  public static String globalFreshName() {
    return nameFromCount("__t", globalFreshNameCounter++);
  }

  public static String nameFromCount(String prefix, int count) {
    return prefix + count;
  }

  // ---------------------------------------------------------------------------------------------
  // Inherited attributes without an accessor in the node classes

  public String freshName() {
    state();
    String freshName_value = getParent().Define_String_freshName(this, null);
    return freshName_value;
  }

  public String freshShortName() {
    state();
    String freshShortName_value = getParent().Define_String_freshShortName(this, null);
    return freshShortName_value;
  }

  public int freshNameCounter() {
    state();
    int freshNameCounter_value = getParent().Define_int_freshNameCounter(this, null);
    return freshNameCounter_value;
  }

  public boolean childOfCases() {
    state();
    boolean childOfCases_value = getParent().Define_boolean_childOfCases(this, null);
    return childOfCases_value;
  }

  public boolean childOfDisjunction() {
    state();
    boolean childOfDisjunction_value = getParent().Define_boolean_childOfDisjunction(this, null);
    return childOfDisjunction_value;
  }

  public boolean childOfNegation() {
    state();
    boolean childOfNegation_value = getParent().Define_boolean_childOfNegation(this, null);
    return childOfNegation_value;
  }

  public Option<Predicate> lookupPredicate(String name, int level) {
    state();
    Option<Predicate> lookupPredicate_String_int_value =
      getParent().Define_Option_Predicate__lookupPredicate(this, null, name, level);
    return lookupPredicate_String_int_value;
  }

  public Option<Predicate> lookupPredicate(String name, int level, boolean create) {
    state();
    Option<Predicate> lookupPredicate_String_int_boolean_value =
      getParent().Define_Option_Predicate__lookupPredicate(this, null, name, level, create);
    return lookupPredicate_String_int_boolean_value;
  }

  public boolean predicateRegistered(String name, int level) {
    state();
    boolean predicateRegistered_String_int_value =
      getParent().Define_boolean_predicateRegistered(this, null, name, level);
    return predicateRegistered_String_int_value;
  }

  public Option<Module> enclosingModule() {
    state();
    Option<Module> enclosingModule_value = getParent().Define_Option_Module__enclosingModule(this, null);
    return enclosingModule_value;
  }

  public StaticConstraint<VarDecl> varDeclTypes() {
    state();
    StaticConstraint<VarDecl> varDeclTypes_value =
      getParent().Define_StaticConstraint_VarDecl__varDeclTypes(this, null);
    return varDeclTypes_value;
  }

  public Collection<VarDecl> varsInScope() {
    state();
    Collection<VarDecl> varsInScope_value = getParent().Define_Collection_VarDecl__varsInScope(this, null);
    return varsInScope_value;
  }

  /**
   * The aggregate whose body is this formula; formulas answer for themselves.
   */
  public Option<ExternalAggregate> bodyOfExternalAgg() {
    return Option.none();
  }

  /**
   * The aggregate whose head is this formula; formulas answer for themselves.
   */
  public Option<ExternalAggregate> headOfExternalAgg() {
    return Option.none();
  }

  // ---------------------------------------------------------------------------------------------
  // Default equations: a node without an equation of its own asks its parent. At the root of a
  // tree (or of a detached subtree) the neutral answer is given.

  public AbstractAtom Define_AbstractAtom_enclosingAtom(ASTNode caller, ASTNode child) {
    ASTNode node = getParent();
    return node != null ? node.Define_AbstractAtom_enclosingAtom(this, caller) : null;
  }
  public Clause Define_Clause_enclosingClause(ASTNode caller, ASTNode child) {
    ASTNode node = getParent();
    return node != null ? node.Define_Clause_enclosingClause(this, caller) : null;
  }
  public Clause Define_Clause_enclosingClause(ASTNode caller, ASTNode child, int level) {
    ASTNode node = getParent();
    return node != null ? node.Define_Clause_enclosingClause(this, caller, level) : null;
  }
  public Collection<VarDecl> Define_Collection_VarDecl__varsInScope(ASTNode caller, ASTNode child) {
    ASTNode node = getParent();
    return node != null ? node.Define_Collection_VarDecl__varsInScope(this, caller) : Collections.<VarDecl>emptySet();
  }
  public Constraint Define_Constraint_enclosingConstraint(ASTNode caller, ASTNode child) {
    ASTNode node = getParent();
    return node != null ? node.Define_Constraint_enclosingConstraint(this, caller) : null;
  }
  public Constraint Define_Constraint_parentConstraint(ASTNode caller, ASTNode child) {
    ASTNode node = getParent();
    return node != null ? node.Define_Constraint_parentConstraint(this, caller) : null;
  }
  public Formula Define_Formula_enclosingFormula(ASTNode caller, ASTNode child) {
    ASTNode node = getParent();
    return node != null ? node.Define_Formula_enclosingFormula(this, caller) : null;
  }
  public InferenceResult Define_InferenceResult_expectedType(ASTNode caller, ASTNode child) {
    ASTNode node = getParent();
    return node != null ? node.Define_InferenceResult_expectedType(this, caller) : InferenceResults.TOP;
  }
  public Invocation Define_Invocation_enclosingInvocation(ASTNode caller, ASTNode child) {
    ASTNode node = getParent();
    return node != null ? node.Define_Invocation_enclosingInvocation(this, caller) : null;
  }
  public Negation Define_Negation_parentNegation(ASTNode caller, ASTNode child) {
    ASTNode node = getParent();
    return node != null ? node.Define_Negation_parentNegation(this, caller) : null;
  }
  public Option<Expr> Define_Option_Expr__valueExpr(ASTNode caller, ASTNode child) {
    ASTNode node = getParent();
    return node != null ? node.Define_Option_Expr__valueExpr(this, caller) : Option.none();
  }
  public Option<ExternalAggregate> Define_Option_ExternalAggregate__enclosingAggregate(ASTNode caller, ASTNode child) {
    ASTNode node = getParent();
    return node != null ? node.Define_Option_ExternalAggregate__enclosingAggregate(this, caller) : Option.none();
  }
  public Option<Hierarchical> Define_Option_Hierarchical__enclosingHierarchical(ASTNode caller, ASTNode child) {
    ASTNode node = getParent();
    return node != null ? node.Define_Option_Hierarchical__enclosingHierarchical(this, caller) : Option.none();
  }
  public Option<Module> Define_Option_Module__enclosingModule(ASTNode caller, ASTNode child) {
    ASTNode node = getParent();
    return node != null ? node.Define_Option_Module__enclosingModule(this, caller) : Option.none();
  }
  public Option<Predicate> Define_Option_Predicate__lookupPredicate(ASTNode caller, ASTNode child, String name, int level) {
    ASTNode node = getParent();
    return node != null ? node.Define_Option_Predicate__lookupPredicate(this, caller, name, level) : Option.none();
  }
  public Option<Predicate> Define_Option_Predicate__lookupPredicate(ASTNode caller, ASTNode child, String name, int level, boolean create) {
    ASTNode node = getParent();
    return node != null ? node.Define_Option_Predicate__lookupPredicate(this, caller, name, level, create) : Option.none();
  }
  public Option<VarDecl> Define_Option_VarDecl__lookupVarName(ASTNode caller, ASTNode child, String name, int level) {
    ASTNode node = getParent();
    return node != null ? node.Define_Option_VarDecl__lookupVarName(this, caller, name, level) : Option.none();
  }
  public PredicateReference Define_PredicateReference_enclosingPredRef(ASTNode caller, ASTNode child) {
    ASTNode node = getParent();
    return node != null ? node.Define_PredicateReference_enclosingPredRef(this, caller) : null;
  }
  public Predicate Define_Predicate_enclosingPredDecl(ASTNode caller, ASTNode child) {
    ASTNode node = getParent();
    return node != null ? node.Define_Predicate_enclosingPredDecl(this, caller) : null;
  }
  public Predicate Define_Predicate_entity(ASTNode caller, ASTNode child) {
    ASTNode node = getParent();
    return node != null ? node.Define_Predicate_entity(this, caller) : null;
  }
  public Rule Define_Rule_enclosingRule(ASTNode caller, ASTNode child) {
    ASTNode node = getParent();
    return node != null ? node.Define_Rule_enclosingRule(this, caller) : null;
  }
  public Rule Define_Rule_parentRule(ASTNode caller, ASTNode child) {
    ASTNode node = getParent();
    return node != null ? node.Define_Rule_parentRule(this, caller) : null;
  }
  public StaticConstraint<VarDecl> Define_StaticConstraint_VarDecl__varDeclTypes(ASTNode caller, ASTNode child) {
    ASTNode node = getParent();
    return node != null ? node.Define_StaticConstraint_VarDecl__varDeclTypes(this, caller) : StaticConstraint.<VarDecl>top();
  }
  public String Define_String_freshName(ASTNode caller, ASTNode child) {
    ASTNode node = getParent();
    return node != null ? node.Define_String_freshName(this, caller) : ASTNode.globalFreshName();
  }
  public String Define_String_freshShortName(ASTNode caller, ASTNode child) {
    ASTNode node = getParent();
    return node != null ? node.Define_String_freshShortName(this, caller) : ASTNode.globalFreshName();
  }
  public boolean Define_boolean__skipFreeVarNameCheck(ASTNode caller, ASTNode child) {
    ASTNode node = getParent();
    return node != null ? node.Define_boolean__skipFreeVarNameCheck(this, caller) : false;
  }
  public boolean Define_boolean_childOfCases(ASTNode caller, ASTNode child) {
    ASTNode node = getParent();
    return node != null ? node.Define_boolean_childOfCases(this, caller) : false;
  }
  public boolean Define_boolean_childOfDisjunction(ASTNode caller, ASTNode child) {
    ASTNode node = getParent();
    return node != null ? node.Define_boolean_childOfDisjunction(this, caller) : false;
  }
  public boolean Define_boolean_childOfNegation(ASTNode caller, ASTNode child) {
    ASTNode node = getParent();
    return node != null ? node.Define_boolean_childOfNegation(this, caller) : false;
  }
  public boolean Define_boolean_constraintPremise(ASTNode caller, ASTNode child) {
    ASTNode node = getParent();
    return node != null ? node.Define_boolean_constraintPremise(this, caller) : false;
  }
  public boolean Define_boolean_hasDeclaredType(ASTNode caller, ASTNode child) {
    ASTNode node = getParent();
    return node != null ? node.Define_boolean_hasDeclaredType(this, caller) : false;
  }
  public boolean Define_boolean_hasEnclosingPredDecl(ASTNode caller, ASTNode child) {
    ASTNode node = getParent();
    return node != null ? node.Define_boolean_hasEnclosingPredDecl(this, caller) : false;
  }
  public boolean Define_boolean_hasValueExpr(ASTNode caller, ASTNode child) {
    ASTNode node = getParent();
    return node != null ? node.Define_boolean_hasValueExpr(this, caller) : false;
  }
  public boolean Define_boolean_inAggregate(ASTNode caller, ASTNode child) {
    ASTNode node = getParent();
    return node != null ? node.Define_boolean_inAggregate(this, caller) : false;
  }
  public boolean Define_boolean_inBindingContext(ASTNode caller, ASTNode child) {
    ASTNode node = getParent();
    return node != null ? node.Define_boolean_inBindingContext(this, caller) : false;
  }
  public boolean Define_boolean_inConstraint(ASTNode caller, ASTNode child) {
    ASTNode node = getParent();
    return node != null ? node.Define_boolean_inConstraint(this, caller) : false;
  }
  public boolean Define_boolean_inConstraintBody(ASTNode caller, ASTNode child) {
    ASTNode node = getParent();
    return node != null ? node.Define_boolean_inConstraintBody(this, caller) : false;
  }
  public boolean Define_boolean_inConstraintConclusion(ASTNode caller, ASTNode child) {
    ASTNode node = getParent();
    return node != null ? node.Define_boolean_inConstraintConclusion(this, caller) : false;
  }
  public boolean Define_boolean_inFact(ASTNode caller, ASTNode child) {
    ASTNode node = getParent();
    return node != null ? node.Define_boolean_inFact(this, caller) : false;
  }
  public boolean Define_boolean_inPredicatePosition(ASTNode caller, ASTNode child) {
    ASTNode node = getParent();
    return node != null ? node.Define_boolean_inPredicatePosition(this, caller) : false;
  }
  public boolean Define_boolean_inRule(ASTNode caller, ASTNode child) {
    ASTNode node = getParent();
    return node != null ? node.Define_boolean_inRule(this, caller) : false;
  }
  public boolean Define_boolean_insideSignature(ASTNode caller, ASTNode child) {
    ASTNode node = getParent();
    return node != null ? node.Define_boolean_insideSignature(this, caller) : false;
  }
  public boolean Define_boolean_isAggregateOutput(ASTNode caller, ASTNode child) {
    ASTNode node = getParent();
    return node != null ? node.Define_boolean_isAggregateOutput(this, caller) : false;
  }
  public boolean Define_boolean_isDeltaUse(ASTNode caller, ASTNode child) {
    ASTNode node = getParent();
    return node != null ? node.Define_boolean_isDeltaUse(this, caller) : false;
  }
  public boolean Define_boolean_isFunctionDefValue(ASTNode caller, ASTNode child) {
    ASTNode node = getParent();
    return node != null ? node.Define_boolean_isFunctionDefValue(this, caller) : false;
  }
  public boolean Define_boolean_isHigherOrder(ASTNode caller, ASTNode child) {
    ASTNode node = getParent();
    return node != null ? node.Define_boolean_isHigherOrder(this, caller) : false;
  }
  public boolean Define_boolean_isInfixAggregateExpr(ASTNode caller, ASTNode child) {
    ASTNode node = getParent();
    return node != null ? node.Define_boolean_isInfixAggregateExpr(this, caller) : false;
  }
  public boolean Define_boolean_isPositive(ASTNode caller, ASTNode child) {
    ASTNode node = getParent();
    return node != null ? node.Define_boolean_isPositive(this, caller) : true;
  }
  public boolean Define_boolean_isPredicateExpr(ASTNode caller, ASTNode child) {
    ASTNode node = getParent();
    return node != null ? node.Define_boolean_isPredicateExpr(this, caller) : false;
  }
  public boolean Define_boolean_isQuoted(ASTNode caller, ASTNode child) {
    ASTNode node = getParent();
    return node != null ? node.Define_boolean_isQuoted(this, caller) : false;
  }
  public boolean Define_boolean_isScopePoint(ASTNode caller, ASTNode child) {
    ASTNode node = getParent();
    return node != null ? node.Define_boolean_isScopePoint(this, caller) : false;
  }
  public boolean Define_boolean_onlyInConjunction(ASTNode caller, ASTNode child) {
    ASTNode node = getParent();
    return node != null ? node.Define_boolean_onlyInConjunction(this, caller) : true;
  }
  public boolean Define_boolean_predicateDefinition(ASTNode caller, ASTNode child) {
    ASTNode node = getParent();
    return node != null ? node.Define_boolean_predicateDefinition(this, caller) : false;
  }
  public boolean Define_boolean_predicateRegistered(ASTNode caller, ASTNode child, String name, int level) {
    ASTNode node = getParent();
    return node != null ? node.Define_boolean_predicateRegistered(this, caller, name, level) : false;
  }
  public boolean Define_boolean_refmode(ASTNode caller, ASTNode child) {
    ASTNode node = getParent();
    return node != null ? node.Define_boolean_refmode(this, caller) : false;
  }
  public boolean Define_boolean_rewriteWhereToConjunction(ASTNode caller, ASTNode child) {
    ASTNode node = getParent();
    return node != null ? node.Define_boolean_rewriteWhereToConjunction(this, caller) : false;
  }
  public boolean Define_boolean_ruleHead(ASTNode caller, ASTNode child) {
    ASTNode node = getParent();
    return node != null ? node.Define_boolean_ruleHead(this, caller) : false;
  }
  public boolean Define_boolean_syntacticRuleHead(ASTNode caller, ASTNode child) {
    ASTNode node = getParent();
    return node != null ? node.Define_boolean_syntacticRuleHead(this, caller) : false;
  }
  public boolean Define_boolean_typeConstraintHead(ASTNode caller, ASTNode child) {
    ASTNode node = getParent();
    return node != null ? node.Define_boolean_typeConstraintHead(this, caller) : false;
  }
  public boolean Define_boolean_typeDeclaration(ASTNode caller, ASTNode child) {
    ASTNode node = getParent();
    return node != null ? node.Define_boolean_typeDeclaration(this, caller) : false;
  }
  public boolean Define_boolean_usedInSignature(ASTNode caller, ASTNode child) {
    ASTNode node = getParent();
    return node != null ? node.Define_boolean_usedInSignature(this, caller) : false;
  }
  public boolean Define_boolean_usedInTypeSignature(ASTNode caller, ASTNode child) {
    ASTNode node = getParent();
    return node != null ? node.Define_boolean_usedInTypeSignature(this, caller) : false;
  }
  public int Define_int_freshNameCounter(ASTNode caller, ASTNode child) {
    ASTNode node = getParent();
    return node != null ? node.Define_int_freshNameCounter(this, caller) : 0;
  }
  public int Define_int_level(ASTNode caller, ASTNode child) {
    ASTNode node = getParent();
    return node != null ? node.Define_int_level(this, caller) : getLevel();
  }
}
