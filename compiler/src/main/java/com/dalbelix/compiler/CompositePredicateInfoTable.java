/*
 * Answers predicate-name lookups by asking a fixed, non-empty sequence of tables in order. Each
 * later table is given only the names still unresolved, so a name found in an earlier table takes
 * precedence.
 */
package com.dalbelix.compiler;

import com.dalbelix.common.protocol.CommonProto;
import com.dalbelix.datastructure.Collections;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class CompositePredicateInfoTable implements PredicateInfoTable {

  private final PredicateInfoTable[] _tables;

  private CompositePredicateInfoTable(PredicateInfoTable[] tables) {
    assert tables != null;
    assert tables.length > 0;
    _tables = tables;
  }

  /**
   * The first table is a separate parameter so the composite always holds at least one; rest may
   * be empty, which gives a one-table chain.
   */
  public static CompositePredicateInfoTable
  newInstance(PredicateInfoTable first,
              PredicateInfoTable... rest) {
    assert first != null;
    assert rest != null;

    PredicateInfoTable[] tables = new PredicateInfoTable[rest.length+1];
    tables[0] = first;
    System.arraycopy(rest, 0, tables, 1, rest.length);
    return new CompositePredicateInfoTable(tables);
  }


  @Override
  public Map<String,CommonProto.PredicateInfo> lookupNames(Collection<String> names,
                                                           int level) {
    assert names != null;
    assert level >= 0;

    Map<String,CommonProto.PredicateInfo> result = new LinkedHashMap<String,CommonProto.PredicateInfo>();
    Collection<String> missing = names;

    // The loop ends early once nothing is missing. For example, if the first table finds only a
    // among {a,b,c}, the second is asked for what Collections.difference leaves of missing after
    // the found keys are taken out.
    for (int ix=0; !missing.isEmpty() && ix < _tables.length; ix++) {
      PredicateInfoTable table = _tables[ix];
      Map<String,CommonProto.PredicateInfo> found = table.lookupNames(missing, level);
      result.putAll(found);
      missing = Collections.difference(missing, found.keySet());
    }

    return java.util.Collections.unmodifiableMap(result);
  }

}
