package com.dalbelix.datastructure;

import com.dalbelix.compiler.VarDecl;

import java.util.Set;

/**
 * A set of declaration paired with the guarantee of binding.
 * <p>
 * The three set can be think as following:
 * <table>
 * <tr>
 *  <td colspan=3>FlashVM optimiser view </td>
 * </tr>
 * <tr>
 *   <td bgcolor="red" width="100">unbound</td>
 *   <td bgcolor="green" width="100">bound</td>
 *   <td bgcolor="green" width="100">alwaysbound</td>
 * </tr>
 * <tr>
 *   <td colspan =3>Constraint solving view</td>
 * </tr>
 * <tr>
 *   <td bgcolor="orange" colspan=2 width="100">bound</td>
 *   <td bgcolor="green"  width="100">alwaysbound</td>
 * </tr>
 * </table>
 * <p>
 * In other word, bound and alwaysbound share the same meaning
 * in constaint solving.
 *
 */
public class BoundSet {
  /**
   * The sets are stored as passed, without copying, so later changes by the caller show through.
   */
  public BoundSet(Set<VarDecl> bound,
                  Set<VarDecl> alwaysBound,
                  Set<VarDecl> unbound) {
    _bound = bound;
    _alwaysBound = alwaysBound;
    _unbound = unbound;
  }

  private final Set<VarDecl> _bound;

  private final Set<VarDecl> _alwaysBound;

  private final Set<VarDecl> _unbound;

  /**
   * A shared, unmodifiable empty set for any of the three categories that has no variables.
   */
  public static final Set<VarDecl> EMPTY = java.util.Collections.emptySet();

  /**
   * Returns a set of variables that might be bound in FlashVM.
   */
  public Set<VarDecl> bound() {
    return _bound;
  }

  /**
   * Returns a set of variables that are guaranted to be bound.
   */
  public Set<VarDecl> alwaysBound() {
    return _alwaysBound;
  }

  /**
   * Returns a set of variables that will be definitely unbound.
   */
  public Set<VarDecl> unbound() {
    return _unbound;
  }

  public String toString() {
      return "BoundSet(bound=" + _bound +
        ", alwaysBound=" + _alwaysBound +
        ", unbound=" + _unbound + ")";
  }
}
