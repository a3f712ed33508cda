package com.dalbelix.datastructure;

/**
 * Edges of a dependency graph.
 *
 *
 */
public class Edge<NODET> {
  //// Private data members ////
  private int flags = 0;
  /**
   * Each flag is a distinct power of two, so any combination fits in flags without overlap.
   */
  private static final int NEGATIVE = 1;
  private static final int IMPLICIT = 2;
  private static final int AGGREGATE = 4;
  private static final int STARRED = 8;
  private static final int STARRED_CALC = 16;
  private final NODET pointsTo;
  private final NODET comeFrom;

  //// Public methods ////

  /**
   * Negative edges are edges that implicitly point from
   * predicate usage to declaration as well as negated references.
   */
  public boolean isNegative() {
    return (flags & NEGATIVE) != 0;
  }

  /**
   * Whether or not this is an edge implied by another edge.
   */
  public boolean isImplicit() {
    return (flags & IMPLICIT) != 0;
  }

  /**
   * Whether or not this is an starred edge; i.e. it has an edge in
   * the recursive family of predicates that is annotated with an
   * aggregate.  With <code>calc</code> set, the calc-starred flag is
   * checked instead.
   */
  public boolean isStarred(boolean calc) {
    // The calc-starred bit is independent of the starred bit, and both may be set.
    if(calc) return (flags & STARRED_CALC) != 0;
    return (flags & STARRED) != 0;
  }

  /**
   * Cheap copy.
   */
  public Edge<NODET> copy() {
    // Passes comeFrom first to match the constructor's (from, to) order; the copy shares the same
    // node objects.
    Edge<NODET> newEdge = new Edge<NODET>(this.comeFrom, this.pointsTo);
    // Flags are set only by constructors, so they are copied directly here.
    newEdge.flags = this.flags;
    return newEdge;
  }

  //// Constructors ////

  /**
   * Basic constructor.
   */
  public Edge(NODET from, NODET to) {
    // Both endpoints must be non-null, since printing and graph traversal use them.
    assert from != null;
    assert to != null;
    this.comeFrom = from;
    this.pointsTo = to;
  }

  public Edge(NODET from, NODET to, boolean isNegative) {
    this(from, to);
    if (isNegative){
      flags |= NEGATIVE;
    }
  }

  public Edge(NODET from, NODET to, boolean isNegative, boolean isImplicit) {
    this(from, to, isNegative);
    if (isImplicit){
      flags |= IMPLICIT;
    }
  }

  public Edge(NODET from, NODET to, boolean isNegative, boolean isImplicit, boolean isAggregate) {
    this(from, to, isNegative, isImplicit);
    if (isAggregate){
      flags |= AGGREGATE;
    }
  }

  public Edge(NODET from, NODET to, boolean isNegative, boolean isImplicit, boolean isAggregate, boolean isStarred, boolean isStarredCalc) {
    this(from, to, isNegative, isImplicit, isAggregate);
    if (isStarred){
      flags |= STARRED;
    }
    if (isStarredCalc){
      flags |= STARRED_CALC;
    }
  }

  //// Accessors and printing ////

  public NODET pointsTo() {
    return pointsTo;
  }

  public NODET comeFrom() {
    return comeFrom;
  }

  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append(this.comeFrom);
    sb.append(printLabeledEdge());
    sb.append(this.pointsTo);
    return sb.toString();
  }

  public String edgeLabel() { return ""; }

  /**
   * Negative wins over starred, and starred wins over calc-starred; only one sign is printed. With
   * the empty default label, a plain edge prints " -(+)-> ".
   */
  public String printLabeledEdge() {
    StringBuilder sb = new StringBuilder();
    if (this.isNegative()) {
      sb.append(" -(-");
    } else if (this.isStarred(false)) {
      sb.append(" -(*");
    } else if (this.isStarred(true)) {
      sb.append(" -(*calc");
    } else {
      sb.append(" -(+");
    }
    sb.append(edgeLabel() + ")-> ");
    return sb.toString();
  }

  /**
   * Produces a Graphviz attribute list, e.g. [label="+"] or [label="-", fontcolor=grey,
   * color=grey] for an implicit negative edge.
   */
  public String printDotLabeledEdge() {
    StringBuilder sb = new StringBuilder();
    sb.append("[label=\"");
    if (this.isNegative()) {
      sb.append("-");
    } else if (this.isStarred(false)) {
      sb.append("*");
    } else if (this.isStarred(true)) {
      sb.append("*calc");
    } else {
      sb.append("+");
    }
    sb.append(edgeLabel() + "\"");

    if (isImplicit()) {
      sb.append(", fontcolor=grey, color=grey");
    }

    sb.append("]");
    return sb.toString();
  }

}
