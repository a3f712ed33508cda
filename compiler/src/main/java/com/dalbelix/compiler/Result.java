package com.dalbelix.compiler;

import com.dalbelix.datastructure.Option;

import datalog.ast.Program;

import java.util.List;

/**
 * The static factories wrap a single ProtoBufResult in a MultiResult, so callers always get the
 * multi-result form.
 */
public abstract class Result {
  /**
   * Creates a failed result containing a list of errors and any associated
   * warnings.
   *
   * @param errors list of errors
   * @param warnings list of warnings
   * @return failed result containing the errors and any associated warnings
   */
  public static MultiResult<ProtoBufResult> newError(List<Problem> errors,
      List<Problem> warnings) {
    // A failed result carries no program and no file name, only the problems passed in.
    return MultiResult.newInstance(ProtoBufResult.newInstance(
      Option.<Program>none(), errors, warnings, Option.<String>none()));
  }
  
  /**
   * Returns a MultiResult result instance.
   *
   * @param astProgram AST containing the result
   * @param errors list of errors
   * @param warnings list of warnings
   * @param optFileName optional name of the source file
   * @return results instance containing the results passed to the constructor
   */
  public static MultiResult<ProtoBufResult> newMultiResultInstance(
      Program astProgram, List<Problem> errors, List<Problem>
      warnings, Option<String> optFileName) {
    // Same wrapping as newError, but with a program and an optional file name; the problem lists
    // are passed through as given.
    return MultiResult.newInstance(ProtoBufResult.newInstance(
        astProgram, errors, warnings, optFileName));
  }
  
  /**
   * Returns true if this object represents a successful result, and 
   * false if it represents one that failed.
   *
   * <p>By convention, calls to the success() method have one of
   * three semantics depending on the context:
   *
   * <ul>
   * <li>If the Result object representing a success corresponds to a
   * phase that returned either an AST representing a program, or a
   * results object containing information, then substantive semantics
   * apply where true means, "success in producing results for the 
   * phase".</li>
   * <li>If the Result object corresponds to a phase whose primary 
   * responsibility is performing checking, then success returns true
   * if errors were not found, and false if they were.</li>
   * <li>If the Result object represents the overall success/failure of
   * compilation, then success returns true when compilation was 
   * successful, and false otherwise.
   * </ul>
   *
   * @return true if the result represents a successful result, and false
   *         otherwise
   */
  public abstract boolean success();
  
  /**
   * Returns a list of errors.
   *
   * @return list of errors
   */
  public abstract List<Problem> getErrors();
  
  /**
   * Returns a list of warnings.
   *
   * @return list of warnings
   */
  public abstract List<Problem> getWarnings();
}
