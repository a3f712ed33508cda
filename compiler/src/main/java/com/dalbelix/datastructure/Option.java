/*
 * Represents an optional value: some wraps a non-null value in a Tuple1 and none returns the one
 * shared Tuple0 instance, with conversions to and from java.util.Optional.
 */
package com.dalbelix.datastructure;

import com.dalbelix.common.Tuple;

import java.util.List;
import java.util.Optional;
import java.util.Set;

public abstract class Option<T> implements Tuple
{
    public final static class Exception extends RuntimeException
    {
        protected Exception () 
        { 
            super();
        }
    }
    
    protected Option () {}
    
    public Optional<T> toOptional()
    {
        if (isNone())
        {
            return java.util.Optional.empty();
        }
        else
        {
            return java.util.Optional.of(unwrap());
        }
    }
    
    public static <T> Option<T> fromOptional (Optional<T> opt)
    {
        assert(opt != null);

        if (opt.isPresent())
        {
            return some(opt.get());
        }
        else
        {
            return none();
        }
    }
    
    public abstract boolean isSome ();

    public final boolean isNone ()
    {
        return !isSome();
    }

    public abstract T unwrap () throws Exception;

    public abstract <S extends Throwable> T unwrapOrThrow (S throwable) throws S;

    public abstract T unwrap (T forNone);

    /**
     * Unlike wrap, which maps null to none, some requires a non-null value.
     */
    public static <T> Option<T> some (T  val)
    {
        assert(val != null);
        return new Tuple1<T>(val);
    }

    @SuppressWarnings("unchecked")
    public static <T> Option<T> none ()
    {
        // A single empty instance can stand for every T because it holds no value.
        return (Option<T>) Tuple0.INSTANCE;
    }

    public static <T> Option<T> wrap (T val)
    {
        if (val == null)
        {
            return none();
        }
        else
        {
            return new Tuple1<T>(val);
        }
    }

    /**
     * Returns the contained value when present and the supplied fallback otherwise.
     */
    public static <T> T unwrap (Option<? extends T> opt, T forNone)
    {
        assert(opt != null);

        if (opt.isSome())
        {
            return opt.unwrap();
        }
        else
        {
            return forNone;
        }
    }

    public abstract int hashCode ();
    
    public abstract boolean equals (Object other);
    
    public abstract Set<T> asSet ();

    public abstract List<T> asList ();
}
