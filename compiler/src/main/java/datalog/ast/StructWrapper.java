package datalog.ast;

/**
 * Wraps a node so that collections compare it by structure: two wrappers are equal when their
 * nodes are equiv, and the hash code is the node's structHash.
 */
public class StructWrapper<T extends ASTNode> {
  private final T _node;

  protected StructWrapper(T node) {
    assert node != null;
    _node = node;
  }

  public static <T extends ASTNode> StructWrapper<T> newInstance(T node) {
    return new StructWrapper<T>(node);
  }

  public T getNode() {
    return _node;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof StructWrapper)) {
      return false;
    }
    return _node.equiv(((StructWrapper<?>) o).getNode());
  }

  @Override
  public int hashCode() {
    return _node.structHash();
  }

  @Override
  public String toString() {
    return _node.pp();
  }
}
