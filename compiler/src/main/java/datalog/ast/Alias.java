/*
 * Abstract base for alias declarations. It keeps the source region that every alias kind shares,
 * and its static factories delegate to AliasAll and AliasEither.
 */
package datalog.ast;

import com.dalbelix.common.Region;

public abstract class Alias {

  public static AliasAll newAllInstance(Region region, String name) {
    return AliasAll.newInstance(region, name);
  }

  public static AliasEither newEitherInstance(Region region, String oldName,
                                              String newName) {
    return AliasEither.newInstance(region, oldName, newName);
  }

  private final Region _region;

  protected Alias(Region region) {
    // The region must be non-null, but this is checked only when assertions are enabled.
    assert region != null;
    _region = region;
  }

  public Region getRegion() {
    return _region;
  }

}
