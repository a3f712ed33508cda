package com.dalbelix.datastructure;

/**
 * A flag that indicates whether a relation has been proved functionally
 * determined from above.  Meet performed with logical OR.
 *
 */
public class OneToOne {
    /**
     * Only these two instances exist, and getInstance returns one of them.
     */
    public final static OneToOne ONE_TO_ONE = new OneToOne(true);
    public final static OneToOne NOT_ONE_TO_ONE = new OneToOne(false);
    private final boolean _oneToOne;
    public boolean boolValue()
    {
        return _oneToOne;
    }
    public boolean isConcrete()
    {
        return true;
    }
    //this should be the ONLY way to get new instances
    public static OneToOne getInstance(boolean b)
    {
        if(b)
            return ONE_TO_ONE;
        return NOT_ONE_TO_ONE;
    }
    //private constructor
    private OneToOne(boolean h)
    {
        _oneToOne = h;
    }
    @Override
    public String toString()
    {
        return "OneToOne: " + _oneToOne;
    }

    @Override
    public boolean equals(Object o)
    {
        if(o == null || !(o instanceof OneToOne))
        {
            return false;
        }
        return this._oneToOne == ((OneToOne)o)._oneToOne;
    }
    @Override
    public int hashCode()
    {
        return Boolean.valueOf(_oneToOne).hashCode();
    }

    /**
     * Because the meet is an OR, ONE_TO_ONE absorbs: a ONE_TO_ONE on either side gives ONE_TO_ONE.
     */
    public OneToOne glb(OneToOne that)
    {
        assert that != null;

        return OneToOne.getInstance(_oneToOne || that._oneToOne);
    }

    /**
     * NOT_ONE_TO_ONE contains both values. ONE_TO_ONE contains only itself.
     */
    public boolean contains(OneToOne that)
    {
        assert that != null;

        return !_oneToOne || that._oneToOne;
    }

    public OneToOne unifyWith(OneToOne that)
    {
        assert that != null;

        return this.glb(that);
    }
}
