package datalog.ast;

import beaver.Symbol;

/**
 * Carries a value that is not a syntax tree node, such as a Delta, through the parser stack. As
 * for the nodes, the symbol's value is the wrapper itself; the carried value is read with
 * getValue.
 */
public class SymbolWrapper extends Symbol {
  private final Object _value;

  protected SymbolWrapper(Object v) {
    super();
    _value = v;
  }

  public static SymbolWrapper newInstance(Object v) {
    return new SymbolWrapper(v);
  }

  public Object getValue() {
    return _value;
  }
}
