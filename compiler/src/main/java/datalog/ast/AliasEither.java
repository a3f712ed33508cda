/*
 * An alias that maps an old name to a new name. Equality and hashing use both names and ignore the
 * region, and the factory simply forwards to the private constructor.
 */
package datalog.ast;

import com.dalbelix.common.Region;
import com.dalbelix.compiler.ModuleParse;

public final class AliasEither extends Alias {

  public static AliasEither newInstance(Region region, String oldName,
                                        String newName) {
    return new AliasEither(region, oldName, newName);
  }

  private final String _oldName;
  private final String _newName;

  private AliasEither(Region region, String oldName, String newName) {
    super(region);
    assert oldName != null;
    assert newName != null;
    // Only the new name must pass ModuleParse.isSimpleName; the old name is checked only for null.
    assert ModuleParse.isSimpleName(newName);
    _oldName = oldName;
    _newName = newName;
  }

  public String getOldName() {
    return _oldName;
  }

  public String getNewName() {
    return _newName;
  }

  @Override
  public boolean equals(Object o) {
    if (o == null) {
      return false;
    }
    if (!(o instanceof AliasEither)) {
      return false;
    }
    AliasEither a = (AliasEither) o;
    return _oldName.equals(a._oldName) && _newName.equals(a._newName);
  }

  @Override
  public int hashCode() {
    // The new name's hash is weighted by 17, so swapping the two names usually gives a different
    // hash; it gives the same hash only when the two names' hashes agree in their low 28 bits.
    return _oldName.hashCode() + 17 * _newName.hashCode();
  }

  @Override
  public String toString() {
    return "alias(" + _oldName + ", " + _newName + ")";
  }

}
