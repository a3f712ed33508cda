package datalog.ast;

import com.dalbelix.compiler.Delta;

/**
 * An AST element that can be modified with a delta.
 */
public interface Deltaed {

  /**
   * Set the delta of this expression.
   */
  public void setDelta(Delta delta);

  /** Return the delta of this expression. */
  public Delta getDelta();

}
