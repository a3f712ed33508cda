package com.dalbelix.datastructure;

/**
 * Arities form a lattice: bottom lies below everything, top lies above everything, and a concrete
 * value equals only itself.
 */
public abstract class Arity implements Comparable<Arity> {
    public boolean isBottom() { return false; }
    public boolean isTop() { return false; }

    /**
     * Called to determine if this instance is a concrete instance
     * of Arity.
     *
     * @return true if this instance is concrete, false otherwise.
     */
    public boolean isConcrete() { return false; }

    /**
     * Returns the integer value of the arity.
     *
     * @return integer equal to the value of the arity.
     */
    public abstract int intValue();

    /**
     * Top contains every arity and every arity contains bottom. Otherwise containment is equality.
     */
    public boolean contains(Arity that) {
        if (this.isTop()) {
            return true;
        }
        if (that.isBottom()) {
            return true;
        }
        return this.equals(that);
    }

    /**
     * Top is the identity and bottom absorbs. Differing concrete values, such as 2 and 3, give
     * bottom. Because top is checked first, top unified with bottom gives bottom.
     */
    public Arity unifyWith(Arity that) {
        if (this.isTop()) {
            return that;
        }
        if (this.isBottom()) {
            return this;
        }
        if (that.isBottom()) {
            return that;
        }
        if (that.isTop()) {
            return this;
        }
        if (this.intValue() == that.intValue()) {
            return this;
        } else {
            return BottomArity.INSTANCE;
        }
    }
}
