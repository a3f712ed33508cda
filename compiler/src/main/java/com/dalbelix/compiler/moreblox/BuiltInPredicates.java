/*
 * Holds the fixed names of built-in meta predicates as string constants, plus two shared workspace
 * predicate slots.
 */
package com.dalbelix.compiler.moreblox;

import com.dalbelix.compiler.predicates.WorkspacePredicate;

/**
 * <p>Constants that describe the hard-coded name of meta predicates.</p>
 *
 */
public final class BuiltInPredicates
{
  //-- Constructor/Destructor ------------------------------
  private BuiltInPredicates()
  {
  }
  
  //-- API -------------------------------------------------
  public static class Names
  {
    /**
     * Names for constant literals of each kind: string, int, real, bool and datetime.
     */
    public static final String STR_CONST = "string_const";
    public static final String INT_CONST = "int_const";
    public static final String REAL_CONST = "real_const";
    public static final String BOOL_CONST = "bool_const";
    public static final String DATETIME_CONST = "datetime_const";
    /**
     * Names for expression predicates: orelse and the four arithmetic operators.
     */
    public static final String ORELSE_EXPR = "orelse_expr";
    public static final String PLUS_EXPR = "plus_expr";
    public static final String MINUS_EXPR = "minus_expr";
    public static final String MULTIPLY_EXPR = "multiply_expr";
    public static final String DIVIDE_EXPR = "divide_expr";
    /**
     * Delta predicate names for delete, insert and upsert.
     */
    public static final String DELTA_DELETE = "deltaDelete";
    public static final String DELTA_INSERT = "deltaInsert";
    public static final String DELTA_UPSERT = "deltaUpsert";
    public static final String PRED_NAME_STRING = "pred_namestring";
  }

  /**
   * Public, mutable and null until some code assigns them, so reading them before that yields
   * null.
   */
  public static WorkspacePredicate BLOCK = null;
  public static WorkspacePredicate CLAUSE_SET = null;
}
