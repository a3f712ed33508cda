/*
 * Represents a quoted code expression, written `{ ... }, as an expression node whose only child is
 * a quoted compilation unit. The node is accepted only in a rule head and at a level above 0, and
 * setLevelRecursive places the quoted unit one level lower. collect descends into the quoted unit
 * only when collecting below this node's level. Its inferred type is the clause-set predicate,
 * cached once the node is final, and it cannot be turned into a protobuf term. Errors and warnings
 * found in the quoted unit are moved to the enclosing declaration's compilation unit.
 */
package datalog.ast;

import com.dalbelix.compiler.ErrorMessages;
import com.dalbelix.compiler.InternalCompilerException;
import com.dalbelix.compiler.LegacySubstitution;
import com.dalbelix.compiler.Problem;
import com.dalbelix.compiler.ProtoBuf;
import com.dalbelix.compiler.Substitution;
import com.dalbelix.compiler.generic.Collect;
import com.dalbelix.compiler.inference.InferenceResult;
import com.dalbelix.compiler.inference.InferenceResults;
import com.dalbelix.compiler.moreblox.BuiltInPredicates;

import java.util.Map;

public class CodeExpr extends Expr implements Cloneable {
  public void flushCache() {
    super.flushCache();
    // Clearing the flag forces inferredType to recompute after the tree changes.
    inferredType_computed = false;
    inferredType_value = null;
  }
  public void flushCollectionCache() {
    super.flushCollectionCache();
  }
  /**
   * @apilevel internal
   */
  @SuppressWarnings({"unchecked", "cast"})
  public CodeExpr clone() throws CloneNotSupportedException {
    // The clone drops the cached inferred type and resets its circular-evaluation and finality
    // flags, so nothing computed for the original is reused.
    CodeExpr node = (CodeExpr) super.clone();
    node.inferredType_computed = false;
    node.inferredType_value = null;
    node.in$Circle(false);
    node.is$Final(0);
    return node;
  }
  /**
   * @apilevel internal
   */
  @SuppressWarnings({"unchecked", "cast"})
  public CodeExpr copy() {
    try {
      CodeExpr node = (CodeExpr) clone();
      node.parent = null;
      if (children != null) {
        node.children = (ASTNode[]) children.clone();
      }
      return node;
    } catch (CloneNotSupportedException e) {
    }
    throw new Error("Error: clone not supported for " + getClass().getName());
  }
  /**
   * @apilevel low-level
   */
  @SuppressWarnings({"unchecked", "cast"})
  public CodeExpr fullCopy() {
    CodeExpr tree = (CodeExpr) copy();
    if (children != null) {
      for (int i = 0; i < children.length; ++i) {
        ASTNode child = (ASTNode) children[i];
        if (child != null) {
          child = child.fullCopy();
          tree.setChild(child, i);
        }
      }
    }
    return tree;
  }
  /**
     * Collect into the collection at some level
     * @param collector how to collect
     * @param results the result collection
     * @param defining the level to collect at
     */
    @Override
    public void collect(Collect collector, Map results, int defining) {
        // The collector always sees this node; the quoted unit is visited only when the requested
        // defining level is below this node's level. For example, defining 0 at level 1 descends,
        // while defining 1 at level 1 stops here.
        collector.apply(this, results, defining);
        if (defining < level()) {
            getQuotedCompilationUnit().collect(collector, results, defining);
        }
    }
  /**
  * @ast method 
  * @apilevel low-level
  */
    public Expr substitute(LegacySubstitution sub) {
        // Replaces the quoted unit with its substituted result and returns this node itself.
        setQuotedCompilationUnit(getQuotedCompilationUnit().substitute(sub));
        return this;
    }

  public ProtoBuf.Term protoTerm() {
    // A code expression left in compiled output is an internal error, reported with its class name
    // and pretty-printed form.
    throw new InternalCompilerException(this, "unexpected construct in result of compilation: " + getClass().getName() + ", " + pp());
  }

  public int structHash() {
    // The hash depends only on the class (461 × 241 + class hash), so every CodeExpr hashes the
    // same whatever its quoted content.
    int result = 241;
    result = 461 * result + getClass().hashCode();
    return result;
  }
  /**
  * @ast method 
  * @apilevel low-level
  */
    public Expr substitute(Substitution sub) {
        setQuotedCompilationUnit(getQuotedCompilationUnit().substitute(sub));
        return this;
    }
  /**
  * @ast method 
  * @apilevel low-level
  */
    public void levelCheck() {
        // A code expression at level 0 is reported as being at the wrong level.
        if (level() == 0) {
            problem(ErrorMessages.WRONG_LEVEL, "code expressions `{ ... }", Integer.valueOf(0));
        }
    }
  /**
  * @ast method 
  * @apilevel low-level
  */
    public void setLevelRecursive(int level) {
        // Each child gets one level less, so a code expression at level 2 places its quoted unit
        // at level 1; the assertion keeps children from going below level 0.
        assert level >= 1;
        setLevel(level);
        for (int i = 0; i < getNumChildNoTransform(); i++) {
            getChildNoTransform(i).setLevelRecursive(level - 1);
        }
    }
  /**
  * @ast method 
  * @apilevel low-level
  */
    public void collectErrors() {
        if (!ruleHead()) {
            problem(ErrorMessages.CODEEXPR_ONLY_IN_RULE_HEAD);
        }
    }
  /**
  * @ast method 
  * @apilevel low-level
  */
    public void collectQuotedCodeErrors() {
        QuotedCompilationUnit cu = getQuotedCompilationUnit();
        // Attributes and the program's refmode collection are flushed first, so errors are
        // computed for the unit's current contents rather than from cached results.
        cu.flushAttributes();
        cu.getProgram().flushRefmodeCollection();
        cu.collectErrors();
        // Each problem is handed to the compilation unit of the enclosing declaration so that it
        // is reported there.
        for (Problem error : getQuotedCompilationUnit().getErrors()) {
            declarationCompilationUnit().absorbQuotedError(error);
        }
        for (Problem warning : getQuotedCompilationUnit().getWarnings()) {
            declarationCompilationUnit().absorbQuotedWarning(warning);
        }
    }

  public CodeExpr() {
    super();

  }

  public void init$Children() {
    children = new ASTNode[1];
  }

  public CodeExpr(QuotedCompilationUnit cu) {
    setChild(cu, 0);
  }

  protected int numChildren() {
    return 1;
  }

  public boolean mayHaveRewrite() {
    return false;
  }
  /**
   * Setter for QuotedCompilationUnit
   * @apilevel high-level
   */
  public void setQuotedCompilationUnit(QuotedCompilationUnit node) {
    setChild(node, 0);
  }
  /**
   * Getter for QuotedCompilationUnit
   * @apilevel high-level
   */
  public QuotedCompilationUnit getQuotedCompilationUnit() {
    return (QuotedCompilationUnit) getChild(0);
  }
  /**
   * Getter for QuotedCompilationUnit
   * @apilevel low-level
   */
  public QuotedCompilationUnit getQuotedCompilationUnitNoTransform() {
    return (QuotedCompilationUnit) getChildNoTransform(0);
  }

  public boolean requiresLifting() {
      state();
      return false;
  }
  protected boolean inferredType_computed = false;
  protected InferenceResult inferredType_value;
  /** @apilevel internal */
  private InferenceResult inferredType_compute() {
      return InferenceResults.type(BuiltInPredicates.CLAUSE_SET);
  }

  public InferenceResult inferredType() {
    // The value is kept only when the node is final and no evaluation boundary was crossed;
    // otherwise the constant is recomputed on each call.
    if (inferredType_computed) {
      return inferredType_value;
    }
    ASTNode$State state = state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    inferredType_value = inferredType_compute();
    if (isFinal && num == state().boundariesCrossed) {
      inferredType_computed = true;
    }
    return inferredType_value;
  }

   @Override public StringBuilder pp(StringBuilder sb, boolean internal) {
      state();
      // Prints the quoted unit between "`{ " and "}".
      sb.append("`{ ");
      getQuotedCompilationUnit().pp(sb, internal);
      sb.append("}");
      return sb;
  }

  public ASTNode rewriteTo() {
    return super.rewriteTo();
  }
}
