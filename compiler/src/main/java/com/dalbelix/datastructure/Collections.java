/*
 * Order-preserving collection difference that keeps duplicates: [a, b, a, c] minus [a] gives [b,
 * c].
 */
package com.dalbelix.datastructure;

import java.util.ArrayList;
import java.util.Collection;

public final class Collections {
    private Collections() { }
    
    public static <T> Collection<T> difference(Collection<T> one, Collection<T> two) {
        Collection<T> result = new ArrayList<T>();
        
        for (T t : one) {
            if (!two.contains(t)) {
                result.add(t);
            }
        }
        
        return result;
    }
}
