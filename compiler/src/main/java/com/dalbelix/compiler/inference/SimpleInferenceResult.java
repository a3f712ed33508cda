/*
 * Empty base class for the results that an IrIntersection holds as members.
 */
package com.dalbelix.compiler.inference;

public abstract class SimpleInferenceResult extends InferenceResult
{
}
