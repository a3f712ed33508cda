package datalog.ast;

import com.dalbelix.compiler.Delta;
import com.dalbelix.compiler.InternalCompilerException;

/**
 * Children are the expression in slot 0 and the argument list in slot 1. This is the reverse of
 * HierarchicalImplicitDeltaAtom's order.
 */
public class ImplicitDeltaApplication extends DeltaApplication implements
    Cloneable {

    @Override
    public void flushCache() {
        super.flushCache();
    }

    @Override
    public void flushCollectionCache() {
        super.flushCollectionCache();
    }

    @Override
    public ImplicitDeltaApplication clone() throws CloneNotSupportedException {
        // Evaluation flags are reset so the clone starts with fresh attribute state.
        ImplicitDeltaApplication node = (ImplicitDeltaApplication) super.clone();
        node.in$Circle(false);
        node.is$Final(0);
        return node;
    }

    /**
     * Shallow copy: the parent is cleared and the child array is cloned, but the child nodes are
     * shared until fullCopy replaces them.
     */
    @Override
    @SuppressWarnings({ "unchecked", "cast" })
    public ImplicitDeltaApplication copy() {
        try {
            ImplicitDeltaApplication node = clone();
            node.parent = null;
            if(children != null)
                node.children = (ASTNode[]) ((ASTNode[]) children).clone();
            return node;
        } catch(CloneNotSupportedException e) {
            throw new Error("Error: clone not supported for "
                + getClass().getName());
        }
    }

    @Override
    public ImplicitDeltaApplication fullCopy() {
        ImplicitDeltaApplication tree = copy();
        if(children != null) {
            for(int i = 0; i < children.length; ++i) {
                ASTNode child = children[i];
                if(child != null) {
                    child = child.fullCopy();
                    tree.setChild(child, i);
                }
            }
        }
        return tree;
    }

    public void renamePredicate(PredicateName newName) {
        // Renaming always throws for this node type.
        throw new InternalCompilerException(this,
            "renamePredicate renaming is not supported on ImplicitDeltaApplication");
    }

    public ImplicitDeltaApplication(Expr expr, List<Expr> argList, Delta delta) {
        // Delegates to the two-argument constructor, then attaches the delta.
        this(expr, argList);
        setDelta(delta);
    }

    /**
     * Builds an implicit delta atom whose arguments are copies of this
     * application's arguments followed by a copy of the given result.
     * 
     * @param result
     *            The result of the predicate/expression on the left of the
     *            delta
     * @return A new ImplicitDeltaAtom keyed on this application's arguments.
     * @apilevel internal
     */
    protected ImplicitDeltaAtom toAtomHelper(final Expr result) {
        // Keys are counted before the result is appended, so the result becomes the single value
        // column. For example, arguments (a, b) with result r give a three-argument atom with 2
        // keys.
        int keys = getNumArg();

        // Arguments, result and expression are all copied so the new atom shares no nodes with
        // this application. The delta is passed as it is.
        List<Expr> args = getArgList().fullCopy();
        args.add((Expr) result.fullCopy());

        return new ImplicitDeltaAtom(args, keys, false,
            (Expr) getExpr().fullCopy(), getDelta());
    }

    public ImplicitDeltaApplication() {
        super();
    }

    /**
     * Initializes the child array to the correct size. Initializes List
     * children.
     * 
     * @apilevel internal
     */
    public void init$Children() {
        children = new ASTNode[2];
        // The empty list in slot 1 keeps getArgList usable on a default-constructed node. Slot 0
        // stays null until setExpr.
        setChild(new List(), 1);
    }

    public ImplicitDeltaApplication(Expr p0, List<Expr> p1) {
        setChild(p0, 0);
        setChild(p1, 1);
    }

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
     * Setter for Expr
     * 
     * @apilevel high-level
     */
    public void setExpr(Expr node) {
        setChild(node, 0);
    }

    /**
     * Getter for Expr
     * 
     * @apilevel high-level
     */
    public Expr getExpr() {
        return (Expr) getChild(0);
    }

    /**
     * Retrieves the child without triggering rewrites
     * 
     * @apilevel low-level
     */
    public Expr getExprNoTransform() {
        return (Expr) getChildNoTransform(0);
    }

    /**
     * Setter for ArgList
     * 
     * @apilevel high-level
     */
    public void setArgList(List<Expr> list) {
        setChild(list, 1);
    }

    /**
     * @return the number of ArgList children.
     * @apilevel high-level
     */
    public int getNumArg() {
        return getArgList().getNumChild();
    }

    /**
     * @return the number of ArgList children (without transformations).
     * @apilevel low-level
     */
    public int getNumArgNoTransform() {
        return getArgListNoTransform().getNumChildNoTransform();
    }

    /**
     * Retrieves an element of the ArgList list.
     * 
     * @return The element at index i of the ArgList list.
     * @apilevel high-level
     */
    public Expr getArg(int i) {
        return (Expr) getArgList().getChild(i);
    }

    /**
     * Append an element to the ArgList list.
     * 
     * @param node
     *            The element to append to the ArgList list.
     * @apilevel high-level
     */
    public void addArg(Expr node) {
        // While the node has no parent or state, the list is read without transform so that no
        // rewrite runs on a detached node.
        List<Expr> list =
            (parent == null || state == null) ? getArgListNoTransform()
                : getArgList();
        list.addChild(node);
    }

    /** @apilevel low-level */
    public void addArgNoTransform(Expr node) {
        List<Expr> list = getArgListNoTransform();
        list.addChild(node);
    }

    /**
     * Replaces the element at index i of the ArgList list.
     * 
     * @param node
     *            The new element.
     * @apilevel high-level
     */
    public void setArg(Expr node, int i) {
        List<Expr> list = getArgList();
        list.setChild(node, i);
    }

    /**
     * @apilevel high-level
     */
    public List<Expr> getArgs() {
        return getArgList();
    }

    /**
     * Retrieves the ArgList list without triggering rewrites.
     * 
     * @apilevel low-level
     */
    public List<Expr> getArgsNoTransform() {
        return getArgListNoTransform();
    }

    /**
     * Retrieves the ArgList list.
     * 
     * @apilevel high-level
     */
    public List<Expr> getArgList() {
        List<Expr> list = (List) getChild(1);
        // The count is discarded, and the call is kept only for its effect on the list before it
        // is returned.
        list.getNumChild();
        return list;
    }

    /**
     * Retrieves the ArgList list without triggering rewrites.
     * 
     * @apilevel low-level
     */
    public List<Expr> getArgListNoTransform() {
        return (List<Expr>) getChildNoTransform(1);
    }

    /**
     * @apilevel internal
     */
    public StringBuilder pp(StringBuilder sb, boolean verbose) {
        state();
        // Unlike the hierarchical atom, the expression is not printed separately here.
        return ppHelper(sb, verbose);
    }

    /**
     * @apilevel internal
     */
    @SuppressWarnings({ "unchecked", "cast" })
    public boolean isDelta() {
        // Both delta queries always answer true for this node.
        state();
        return true;
    }

    /**
     * @apilevel internal
     */
    @SuppressWarnings({ "unchecked", "cast" })
    public boolean isImplicitDelta() {
        state();
        return true;
    }

    public ASTNode rewriteTo() {
        return super.rewriteTo();
    }
}
