/*
 * An alias that carries one non-null name. Equality and hashing use only that name, so the region
 * plays no part in comparisons.
 */
package datalog.ast;

import com.dalbelix.common.Region;

public final class AliasAll extends Alias {

  public static AliasAll newInstance(Region region, String name) {
    return new AliasAll(region, name);
  }

  private final String _name;

  private AliasAll(Region region, String name) {
    super(region);
    assert name != null;
    _name = name;
  }

  public String getName() {
    return _name;
  }

  @Override
  public boolean equals(Object o) {
    if (o == null) {
      return false;
    }
    if (!(o instanceof AliasAll)) {
      return false;
    }
    // Two instances with the same name compare equal even when their regions differ.
    return _name.equals(((AliasAll) o)._name);
  }

  @Override
  public int hashCode() {
    return _name.hashCode();
  }

  @Override
  public String toString() {
    return "alias_all(" + _name + ")";
  }

}
