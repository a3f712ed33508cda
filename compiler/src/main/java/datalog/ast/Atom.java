package datalog.ast;

import com.dalbelix.compiler.Stage;
import com.dalbelix.compiler.inference.InferenceResult;
import com.dalbelix.compiler.inference.InferenceResults;
import com.dalbelix.compiler.predicates.Predicate;
import com.dalbelix.compiler.predicates.PrimitiveType;
import com.dalbelix.compiler.predicates.StandardLibrary;
import com.dalbelix.datastructure.Option;

/**
 * Atom as parsed: its predicate is an expression (a name, a staged name, a difference or a
 * predicate variable). The argument list is child 0 and the predicate expression child 1, the
 * reverse of Application.
 */
public class Atom extends AbstractAtom implements Cloneable {
  @Override
  public void flushCache() {
    super.flushCache();
  }
  @Override
  public void flushCollectionCache() {
    super.flushCollectionCache();
  }
  @Override
  @SuppressWarnings({"unchecked", "cast"})
  public Atom clone() throws CloneNotSupportedException {
    Atom node = (Atom) super.clone();
    node.in$Circle(false);
    node.is$Final(0);
    return node;
  }
  @Override
  @SuppressWarnings({"unchecked", "cast"})
  public Atom copy() {
    try {
      Atom node = clone();
      // The copy is detached and gets its own children array; the children stay shared until
      // fullCopy replaces them.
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
  public Atom fullCopy() {
    Atom tree = copy();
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
  boolean canEquiv(Object that) {
    return that instanceof Atom;
  }
  public boolean equiv(Object that) {
    if (that instanceof Atom) {
      Atom a = (Atom) that;
      // The argument part is compared by AbstractAtom; the predicate expressions must match too.
      return super.equiv(a) && getExpr().equiv(a.getExpr());
    }
    return false;
  }
  public int structHash() {
    int result = 0x2a5;
    result = 0x3b * result + super.structHash();
    result = 0x3b * result + getExpr().structHash();
    return result;
  }

  /**
   * A typed equality atom "T:eq_2"(e1, e2): one key, one-to-one.
   */
  public static <TYPE extends PrimitiveType> Formula equality(TYPE type, Expr e1, Expr e2) {
    assert type != null;
    assert e1 != null;
    assert e2 != null;
    String name = StandardLibrary.typeNamespace(type.getName()) + ":eq_2";
    return new SimpleAtom(new List<Expr>().add(e1).add(e2), 1, true, name);
  }

  /**
   * The comparison atom name(e1, e2) at the given level. With a primitive type the name is
   * qualified by the type's namespace ("int:lt_2"); otherwise the polymorphic comparison is used.
   * eq_2 has one key and is one-to-one; the other comparisons have two keys and no value.
   */
  public static SimpleAtom comparison(String name, Option<Predicate> type, Expr e1, Expr e2, int level) {
    assert name != null;
    assert type != null;
    assert e1 != null;
    assert e2 != null;
    String fullName = name;
    if (type.isSome() && type.unwrap().isPrimitive()) {
      fullName = StandardLibrary.typeNamespace(type.unwrap().getName()) + ":" + name;
    }
    boolean equality = name.equals("eq_2");
    SimpleAtom atom = new SimpleAtom(new List<Expr>().add(e1).add(e2), equality ? 1 : 2, equality, fullName);
    atom.setLevel(level);
    return atom;
  }

  /**
   * The predicate name carried by the expression (with delta and stage decorations, if any), or
   * null when the expression names no predicate.
   */
  public String predicateName() {
    state();
    return getExpr().predicateName();
  }
  public Option<String> getBaseName() {
    String name = predicateName();
    if (name == null)
      return Option.none();
    return Option.some(baseName(name));
  }
  /**
   * For a local-name prefix p, a base name "p:foo" yields "foo". No name, or a name without the
   * prefix, yields none.
   */
  public Option<String> getLocalName() {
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
   * Replaces the predicate expression by its renamed form.
   */
  public void renamePredicate(PredicateName newName) {
    setExpr(getExpr().getRenamedPredicate(newName));
  }
  public Option<Expr> getInvocationHead() {
    return Option.some(getExpr());
  }
  public Stage getExplicitStage() {
    return getExpr().getExplicitStage();
  }
  public boolean isDiff() {
    state();
    return getExpr() instanceof DiffExpr;
  }
  public boolean hasStage() {
    state();
    return getExplicitStage() != null;
  }
  public StringBuilder pp(StringBuilder sb, boolean verbose) {
    state();
    getExpr().pp(sb, verbose);
    return ppHelper(sb, verbose);
  }

  public Atom() {
    super();
  }
  public void init$Children() {
    // Child 0 is the argument list, child 1 the predicate expression, which stays null until set.
    children = new ASTNode[2];
    setChild(new List(), 0);
  }
  public Atom(List<Expr> p0, int p1, boolean p2, Expr p3) {
    setChild(p0, 0);
    setKeys(p1);
    setOneToOne(p2);
    setChild(p3, 1);
  }
  protected int numChildren() {
    return 2;
  }
  public boolean mayHaveRewrite() {
    return false;
  }
  public void setExpr(Expr node) {
    setChild(node, 1);
  }
  public Expr getExpr() {
    return (Expr) getChild(1);
  }
  public Expr getExprNoTransform() {
    return (Expr) getChildNoTransform(1);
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
   * The predicate expression is not checked against any type; the arguments are typed by
   * AbstractAtom.
   */
  public InferenceResult Define_InferenceResult_expectedType(ASTNode caller, ASTNode child) {
    if (caller == getExprNoTransform()) {
      return InferenceResults.TOP;
    }
    return super.Define_InferenceResult_expectedType(caller, child);
  }
  public ASTNode rewriteTo() {
    return super.rewriteTo();
  }
}
