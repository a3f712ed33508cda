/*
 * Lists the kinds of delta applied to a predicate. Each kind carries its source prefix symbol, the
 * AST type name it maps to, and whether it can create entities. pp renders the prefix, adding
 * "[default]" for the default upsert.
 */
package com.dalbelix.compiler;

import com.dalbelix.datastructure.Option;

public enum Delta {
  INSERT {
    @Override public String prefix() { return "+"; }
    @Override public boolean isInsert() { return true; }
    @Override public boolean createsEntity() { return true; }
    @Override public String deltaASTType() { return "deltaInsert"; }
  },
  DELETE {
    @Override public String prefix() { return "-"; }
    @Override public boolean isDelete() { return true; }
    @Override public String deltaASTType() { return "deltaDelete"; }
  },
  UPSERT {
    @Override public String prefix() { return "^"; }
    @Override public boolean isUpsert() { return true; }
    @Override public boolean createsEntity() { return true; }
    @Override public String deltaASTType() { return "deltaUpsert"; }
  },
  /**
   * Shares the "^" prefix and the "deltaUpsert" AST type with UPSERT; it differs only in
   * isUpsertDefault and in its printed form "^[default]".
   */
  UPSERT_DEFAULT {
    @Override public String prefix() { return "^"; }
    @Override public boolean isUpsert() { return true; }
    @Override public boolean isUpsertDefault() { return true; }
    @Override public void pp(StringBuilder sb, boolean verbose) {
      sb.append(prefix());
      sb.append("[default]");
    }
    @Override public boolean createsEntity() { return true; }
    @Override public String deltaASTType() { return "deltaUpsert"; }
  };

  /**
   * Only the three bare prefixes are recognised. "^" maps to UPSERT, never UPSERT_DEFAULT, and any
   * other text, including "^[default]", gives none. s must not be null, since equals is called on
   * it.
   */
  public static Option<? extends Delta> fromString(String s) {
    if (s.equals("+")) return Option.some(INSERT);
    if (s.equals("-")) return Option.some(DELETE);
    if (s.equals("^")) return Option.some(UPSERT);
    return Option.none();
  }

  public abstract String prefix();
  public boolean isInsert() { return false; }
  public boolean isDelete() { return false; }
  public boolean isUpsert() { return false; }
  public boolean isUpsertDefault() { return false; }
  public void pp(StringBuilder sb, boolean verbose) {
    sb.append(prefix());
  }
  public String pp() {
    StringBuilder sb = new StringBuilder();
    pp(sb,false);
    return sb.toString();
  }
  /**
   * DELETE is the only constant that keeps this false.
   */
  public boolean createsEntity() { return false; }
  public abstract String deltaASTType();
}
