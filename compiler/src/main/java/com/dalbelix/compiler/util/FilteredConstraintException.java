package com.dalbelix.compiler.util;

/**
 * An exception indicating that a rule completely filters the underlying
 * universe.
 */
@SuppressWarnings("serial")
public class FilteredConstraintException extends RuntimeException {

}
