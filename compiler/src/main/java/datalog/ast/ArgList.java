/*
 * A parser symbol that flattens keys and values into one list and records the key count so they
 * can be split again. It also carries a bijection flag.
 */
package datalog.ast;

import beaver.Symbol;

class ArgList extends Symbol {
	private List args;
	private int keys;
	private boolean bijection;

	public ArgList(List<Expr> keys, List<Expr> vals, boolean bijection) {
    assert keys != null;
    assert vals != null;
    this.bijection = bijection;
    // The key count is taken before flattening; for keys (x, y) and vals (z), args becomes (x, y,
    // z) and keys() returns 2.
    this.keys = keys.getNumChildNoTransform();
    List<Expr> args = new List<Expr>();
    for (int i = 0; i < keys.getNumChildNoTransform(); i++) {
      Expr key = keys.getChildNoTransform(i);
      // The parent is cleared before each node is added to the new list.
      key.setParent(null);
      args.add(key);
    }
    for (int i = 0; i < vals.getNumChildNoTransform(); i++) {
      Expr val = vals.getChildNoTransform(i);
      val.setParent(null);
      args.add(val);
    }
    this.args = args;
  }

  public boolean isBijection() {
    return bijection;
  }

  public List<Expr> args() {
    return args;
  }

  public int keys() {
    return keys;
  }
}
