/*
 * Declares Input, an interface with no members.
 */
package com.dalbelix.compiler;

public interface Input {
};
