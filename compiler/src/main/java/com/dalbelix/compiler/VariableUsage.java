/*
 * Lists three usage states a variable can have: UNUSED, SOLITARY and USED.
 */
package com.dalbelix.compiler;

public enum VariableUsage {
   UNUSED,
   SOLITARY,
   USED
}
