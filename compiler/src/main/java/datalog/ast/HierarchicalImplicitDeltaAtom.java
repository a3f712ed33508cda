package datalog.ast;

import com.dalbelix.compiler.Delta;

/**
 * Children are the argument list in slot 0 and the expression in slot 1. Keys and OneToOne are
 * stored as token fields, not as children.
 */
public class HierarchicalImplicitDeltaAtom extends HierarchicalDeltaAtom
    implements Cloneable {

    @Override
    public void flushCache() {
        super.flushCache();
    }

    @Override
    public void flushCollectionCache() {
        super.flushCollectionCache();
    }

    @Override
    public HierarchicalImplicitDeltaAtom clone()
        throws CloneNotSupportedException {
        // Evaluation flags are reset so the clone starts with fresh attribute state.
        HierarchicalImplicitDeltaAtom node =
            (HierarchicalImplicitDeltaAtom) super.clone();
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
    public HierarchicalImplicitDeltaAtom copy() {
        try {
            HierarchicalImplicitDeltaAtom node = clone();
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
    public HierarchicalImplicitDeltaAtom fullCopy() {
        HierarchicalImplicitDeltaAtom tree = copy();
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

    public HierarchicalImplicitDeltaAtom(List<Expr> argList, int keys,
        boolean oneToOne, Expr expr, Delta delta) {
        // Delegates to the four-argument constructor, then attaches the delta.
        this(argList, keys, oneToOne, expr);
        setDelta(delta);
    }

    public HierarchicalImplicitDeltaAtom() {
        super();
    }

    /**
     * Initializes the child array to the correct size. Initializes List
     * children.
     * 
     * @apilevel internal
     */
    public void init$Children() {
        // The empty list in slot 0 keeps getArgList usable on a default-constructed node. Slot 1
        // stays null until setExpr.
        children = new ASTNode[2];
        setChild(new List(), 0);
    }

    public HierarchicalImplicitDeltaAtom(List<Expr> p0, int p1, boolean p2,
        Expr p3) {
        setChild(p0, 0);
        setKeys(p1);
        setOneToOne(p2);
        setChild(p3, 1);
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
     * Setter for ArgList
     * 
     * @apilevel high-level
     */
    public void setArgList(List<Expr> list) {
        setChild(list, 0);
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
        List<Expr> list = (List) getChild(0);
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
        return (List<Expr>) getChildNoTransform(0);
    }

    /**
     * Setter for Keys
     * 
     * @apilevel high-level
     */
    public void setKeys(int value) {
        tokenint_Keys = value;
    }

    /**
     * Getter for Keys
     * 
     * @apilevel high-level
     */
    public int getKeys() {
        return tokenint_Keys;
    }

    /**
     * Setter for OneToOne
     * 
     * @apilevel high-level
     */
    public void setOneToOne(boolean value) {
        tokenboolean_OneToOne = value;
    }

    /**
     * Getter for OneToOne
     * 
     * @apilevel high-level
     */
    public boolean getOneToOne() {
        return tokenboolean_OneToOne;
    }

    /**
     * Setter for Expr
     * 
     * @apilevel high-level
     */
    public void setExpr(Expr node) {
        setChild(node, 1);
    }

    /**
     * Getter for Expr
     * 
     * @apilevel high-level
     */
    public Expr getExpr() {
        return (Expr) getChild(1);
    }

    /**
     * Retrieves the child without triggering rewrites
     * 
     * @apilevel low-level
     */
    public Expr getExprNoTransform() {
        return (Expr) getChildNoTransform(1);
    }

    /**
     * @apilevel internal
     */
    public StringBuilder pp(StringBuilder sb, boolean verbose) {
        // The expression prints before the shared delta and argument part.
        state();
        getExpr().pp(sb, verbose);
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
