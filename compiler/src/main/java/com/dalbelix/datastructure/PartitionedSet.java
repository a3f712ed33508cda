/*
 * Tracks a set whose members are grouped into equivalence classes. Each element is a key mapping
 * to its class collection, and every member of a class maps to the same collection object. Adding
 * an element creates a singleton class. Merging two classes folds one collection into the other
 * and repoints every member, so identity comparison tells whether two elements already share a
 * class.
 */
package com.dalbelix.datastructure;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A collection type that remembers the equivalence classes its elements form.
 *
 * Removal operations (remove, removeAll, retainAll) are not supported.
 */
public class PartitionedSet<E> implements Set<E>
{
    /**
     * Its key order gives iteration order; the values are shared class collections, one object per
     * class.
     */
    private final Map<E, Collection<E>> _partitions;

    {
        _partitions = new LinkedHashMap<E, Collection<E>>();
    }

    /** Set Operations */

    public void clear()
    {
        _partitions.clear();
    } 

    public boolean add(E element)
    {
        // Adding an element that is already present leaves its class unchanged and returns false.
        if (!_partitions.containsKey(element))
        {
            Set<E> equivClass = new LinkedHashSet<E>();

            equivClass.add(element);

            _partitions.put(element, equivClass);

            return true;
        }
        else
        {
            return false;
        }
    }

    public boolean addAll(Collection<? extends E> elements)
    {
        assert(elements != null);
        
        boolean changed = false;

        for (E element : elements)
        {
            changed |= add(element);
        }

        return changed;
    }

    public boolean isEmpty()
    {
        return _partitions.isEmpty();
    }

    public boolean contains(Object element)
    {
        return _partitions.keySet().contains(element);
    }

    public boolean containsAll(Collection<?> elements)
    {
        return _partitions.keySet().containsAll(elements);
    }

    public Iterator<E> iterator()
    {
        return _partitions.keySet().iterator();
    }

    public boolean removeAll(Collection<?> elements)
    {
        assert(elements != null);

        throw new UnsupportedOperationException();
    }

    public boolean remove(Object element)
    {
        throw new UnsupportedOperationException();
    }

    public boolean retainAll(Collection<?> elements)
    {
        throw new UnsupportedOperationException();
    }

    public int size()
    {
        return _partitions.size();
    }

    public Object[] toArray()
    {
        return _partitions.keySet().toArray();
    }

    public <T> T[] toArray(T[] a)
    {
        return _partitions.keySet().<T>toArray(a);
    }

    public String toString()
    {
        return equivClasses().toString();
    }

    /** Partition specific operations */

    public boolean mergeClasses(E element1, E element2)
    {
        assert(element1 != null);
        assert(element2 != null);
        assert(_partitions.containsKey(element1));
        assert(_partitions.containsKey(element2));

        Collection<E> equivClass1 = _partitions.get(element1);
        Collection<E> equivClass2 = _partitions.get(element2);

        // Classes are compared by identity, since members of one class share one collection
        // object.
        if (equivClass1 != equivClass2)
        {
            // For classes {a,b} and {c}, merging b with c grows {a,b} to {a,b,c} and points a, b
            // and c at it.
            equivClass1.addAll(equivClass2);

            for (E element : equivClass1)
            {
                _partitions.put(element, equivClass1);
            }

            return true;
        }
        else
        {
            return false;
        }
    }

    public Collection<E> equivClass(E element)
    {
        assert(element != null);

        if (_partitions.containsKey(element))
        {
            // Returns the stored class collection itself, so later merges show through it.
            return _partitions.get(element);
        }
        else
        {
            return java.util.Collections.<E>emptySet();
        }
    }

    public Collection<Collection<E>> equivClasses()
    {
        // Shared collections collapse to one entry each, giving one element per class.
        return new LinkedHashSet<Collection<E>>(_partitions.values());
    }

    public boolean sameClass(E element1, E element2)
    {
        // element1 must already be a member, since its class is read directly from the map.
        return _partitions.get(element1).contains(element2);
    }
}
