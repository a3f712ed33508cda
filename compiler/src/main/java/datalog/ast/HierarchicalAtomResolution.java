/*
 * Stores what resolveInsertions found: where supplied arguments land in the predicate, and which
 * copied candidates fill the other positions.
 */
package datalog.ast;

import java.util.LinkedHashMap;
import java.util.Map;

public class HierarchicalAtomResolution {
    /**
     * argMap maps a supplied index to a predicate position, and argMapRev is its inverse;
     * insertionMap is keyed by predicate position.
     */
    Map<Integer, Integer> argMap       = new LinkedHashMap<Integer, Integer>();
    Map<Integer, Integer> argMapRev    = new LinkedHashMap<Integer, Integer>();
    Map<Integer, Expr>    insertionMap = new LinkedHashMap<Integer, Expr>();
}
