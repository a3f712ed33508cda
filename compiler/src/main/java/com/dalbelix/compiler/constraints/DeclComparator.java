package com.dalbelix.compiler.constraints;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Compare two identifiers by their string names.
 */
public final class DeclComparator<Decl extends AbstractVarDecl<Decl>>
  implements Comparator<Decl>, Serializable
{
  /**
   * One raw instance serves every Decl type, since the comparator keeps no state.
   */
  private static final DeclComparator _instance = new DeclComparator<>();

  /**
   * @return the shared instance of this class.
   */
  static public <Decl extends AbstractVarDecl<Decl>> DeclComparator<Decl> getInstance()
  {
    return _instance;
  }

  public int compare(Decl o1, Decl o2)
  {
    // Both declarations must have non-null names.
    return o1.getName().compareTo(o2.getName());
  }
}
