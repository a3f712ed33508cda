package com.dalbelix.compiler;

/**
 * Indicates how & if a predicate was derived
 */
public enum DerivationType {
  NOT_DERIVED{
    @Override public String toSourceString() {
      return "NotDerived";
    }
  },

  /** A predicate that has no derivation rules */
  EXTENSIONAL{
    @Override public String toSourceString() {
      return "Extensional";
    }
  },

  /** A predicate that only has derivation rules */
  DERIVED{
    @Override public String toSourceString() {
      return "Derived";
    }
  },

  /**
   * A predicate that, in addition to having derivation rules, also
   * has delta rules
   */
  DERIVED_AND_STORED{
    @Override public String toSourceString() {
      return "DerivedAndStored";
    }
  },

  
  INTEGRITY_CONSTRAINT{
    @Override public String toSourceString() {
      return "IntegrityConstraint";
    }
  },
  ;

  /**
   * Returns the string which represent this DerivationType in AST source
   * files.
   */
  public abstract String toSourceString();

  /**
   * Parse the string representation of the DerivationType used in the
   * AST source file and return the corresponding DerivationType.  If
   * the designated DerivationType cannot be found, null is returned.
   */
  public static DerivationType fromSourceString(String s) {
    // Accepts exactly the strings returned by toSourceString, case-sensitive, so every constant
    // round-trips. A null argument also yields null rather than throwing.
    if ("Extensional".equals(s)) return EXTENSIONAL;
    if ("Derived".equals(s)) return DERIVED;
    if ("DerivedAndStored".equals(s)) return DERIVED_AND_STORED;
    if ("IntegrityConstraint".equals(s)) return INTEGRITY_CONSTRAINT;
    if ("NotDerived".equals(s)) return NOT_DERIVED;
    return null;
  }



}
