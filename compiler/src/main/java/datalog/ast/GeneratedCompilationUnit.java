/*
 * Compilation unit whose single child, at index 0, is a List of Clause nodes. Every clause
 * accessor reads or writes through that list. The no-argument constructor path installs an empty
 * List, while the other constructor uses the list it is given. copy shares the list and fullCopy
 * duplicates it.
 */
package datalog.ast;

public class GeneratedCompilationUnit extends CompilationUnit implements Cloneable {
  public void flushCache() {
    super.flushCache();
  }
  public void flushCollectionCache() {
    super.flushCollectionCache();
  }
  public GeneratedCompilationUnit clone() throws CloneNotSupportedException {
    GeneratedCompilationUnit node = (GeneratedCompilationUnit)super.clone();
    node.in$Circle(false);
    node.is$Final(0);
    return node;
  }
  /**
   * The child array is cloned, but the clause List object is shared with the original. Adding a
   * clause to the copy therefore also changes the original, unless fullCopy is used.
   */
  public GeneratedCompilationUnit copy() {
    try {
      GeneratedCompilationUnit node = clone();
      node.parent = null;
      if(this.children != null) node.children = (ASTNode[]) this.children.clone();
      return node;
    } catch (CloneNotSupportedException e) {
      throw new Error("Error: clone not supported for " +
          getClass().getName());
    }
  }
  /**
   * Deep copy: the clause List and every clause in it are copied recursively.
   */
  public GeneratedCompilationUnit fullCopy() {
    GeneratedCompilationUnit res = copy();
    if(children != null) {
      for(int i = 0; i < children.length; i++) {
        ASTNode node = children[i];
        if(node != null) {
          node = node.fullCopy();
          res.setChild(node, i);
        }
      }
    }
    return res;
  }
  public GeneratedCompilationUnit() {
    super();


  }
  /**
   * Places an empty List in slot 0 so the clause getters have a list to read and append to.
   */
  public void init$Children() {
    children = new ASTNode[1];
    setChild(new List(), 0);
  }
  public GeneratedCompilationUnit(List<Clause> p0) {
    setChild(p0, 0);
  }
  protected int numChildren() {
    return 1;
  }
  public boolean mayHaveRewrite() {
    return false;
  }
  public void setClauseList(List<Clause> list) {
    setChild(list, 0);
  }
  public int getNumClause() {
    return getClauseList().getNumChild();
  }
  public int getNumClauseNoTransform() {
    return getClauseListNoTransform().getNumChildNoTransform();
  }
  public Clause getClause(int i) {
    return (Clause)getClauseList().getChild(i);
  }
  public void addClause(Clause node) {
    // A detached node, with no parent or state, uses the non-transforming getter. An attached node
    // goes through getClauseList.
    List<Clause> list = (parent == null || state == null) ? getClauseListNoTransform() : getClauseList();
    list.addChild(node);
  }
  public void addClauseNoTransform(Clause node) {
    List<Clause> list = getClauseListNoTransform();
    list.addChild(node);
  }
  /**
   * Replaces the clause at index i inside the existing list rather than replacing the list.
   */
  public void setClause(Clause node, int i) {
    List<Clause> list = getClauseList();
    list.setChild(node, i);
  }
  public List<Clause> getClauses() {
    return getClauseList();
  }
  public List<Clause> getClausesNoTransform() {
    return getClauseListNoTransform();
  }
  public List<Clause> getClauseList() {
    List<Clause> list = (List<Clause>)getChild(0);
    list.getNumChild();
    return list;
  }
  public List<Clause> getClauseListNoTransform() {
    return (List<Clause>)getChildNoTransform(0);
  }
  public ASTNode rewriteTo() {
    return super.rewriteTo();
  }
}
