package com.dalbelix.compiler.inference;

import com.dalbelix.compiler.predicates.Predicate;

/**
 * An entity predicate as a simple inference set. It is shown by the name of
 * the predicate.
 */
public class IrEntity extends SimpleInferenceResult {

  private final Predicate predicate;

  /**
   * Constructor
   * 
   * @param predicate
   *          A non-null entity predicate
   */
  public IrEntity(Predicate predicate) {
    // Only entity predicates are accepted; non-entity types belong in IrType.
    assert predicate.isEntity();
    this.predicate = predicate;
  }

  @Override
  public int hashCode() {
    // The hash comes from the wrapped predicate, not from its mappedPredicate.
    return predicate.hashCode();
  }

  @Override
  public String toString() {
    return predicate.getName();
  }

  @Override
  public void visit(InferenceResultVisitor visitor) {
    assert visitor != null;
    visitor.visit(this);
  }

  /**
   * @see com.dalbelix.compiler.inference.IrEntity#predicate
   */
  public Predicate getPredicate() {
    return predicate;
  }
}
