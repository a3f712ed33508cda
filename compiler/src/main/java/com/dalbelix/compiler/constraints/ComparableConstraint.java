package com.dalbelix.compiler.constraints;

/**
 * This class implements a symmetric relationship between two variables.
 */
public class ComparableConstraint<Decl extends AbstractVarDecl<Decl>>
{
  private final Decl left;
  private final Decl right;

  /**
   * Create a comparable constraint on two variables.  The variables are
   * ordered by name, so that {@link #getLeft()} returns the
   * lexicographically smaller one.
   *
   * @param left The first of the two variables constrained by this class.
   * @param right The second of the two variables.
   */
  public ComparableConstraint(Decl left, Decl right)
  {
    assert left != null;
    assert right != null;

    // Ordering by name makes (x,y) and (y,x) the same constraint. equals and the order-sensitive
    // hashCode rely on this. When the names are equal, the given order is kept.
    if (left.getName().compareTo(right.getName()) <= 0) {
      this.left = left;
      this.right = right;
    } else {
      this.left = right;
      this.right = left;
    }
  }

  public boolean equals(Object that)
  {
    if (that instanceof ComparableConstraint<?> comp) {
      if (getLeft().equals(comp.getLeft()) &&
          getRight().equals(comp.getRight())) {
        return true;
      }
    }

    return false;
  }

  public int hashCode()
  {
    // This is not symmetric in left and right; it agrees with equals only because the constructor
    // fixes the order.
    return left.hashCode() * 17 + right.hashCode();
  }

  public String toString()
  {
    return left.getName()+"<>"+right.getName();
  }

  /**
   * @return the lexicographically smaller of the two variables constrained
   * by this class.
   */
  public Decl getLeft()
  {
    return left;
  }

  /**
   * @return the lexicographically larger of the two variables
   * constrained by this class.
   */
  public Decl getRight()
  {
    return right;
  }
}
