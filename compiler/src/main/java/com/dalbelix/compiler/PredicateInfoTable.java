package com.dalbelix.compiler;

import com.dalbelix.common.protocol.CommonProto.PredicateInfo;

import java.util.Collection;
import java.util.Map;

/**
 * External PredicateInfo source. PredicateInfoSummary queries it one name at a time and caches
 * every entry returned.
 */
public interface PredicateInfoTable
{

  /**
   * Gets the PredicateInfo for the name parameter at given
   * scope level, if any.
   *
   * @param names the names to look up
   * @param level the scope level of the lookup
   * @return Map of a PredicateInfo
   */
  public Map<String, PredicateInfo> lookupNames (Collection<String> names,
                                                 int level);
}
