/*
 * Base for numeric primitive types, which report themselves numeric and give a bit precision.
 * fromTypeName maps a namespaced type name to its shared instance.
 */
package com.dalbelix.compiler.predicates;

import com.dalbelix.datastructure.Option;

import java.util.HashMap;
import java.util.Map;

public abstract class NumberType extends PrimitiveType {

  @Override
  public boolean isNumeric() {
    return true;
  }

  public abstract int getPrecision();

  /**
   * Only the namespaced int, float and decimal names are recognized; any other name, int128
   * included, yields none. The lookup table is built anew on every call.
   */
  public static Option<NumberType> fromTypeName(String type) {
    assert type != null;
    assert type.length() > 0;

    Map<String, NumberType> m = new HashMap() { {
      put(StandardLibrary.typeNamespace("int"), IntType.INSTANCE);
      put(StandardLibrary.typeNamespace("float"), FloatType.INSTANCE);
      put(StandardLibrary.typeNamespace("decimal"), DecimalType.INSTANCE);
    } };
    if (m.containsKey(type)) {
      return Option.some(m.get(type));
    }
    return Option.none();
  }

}
