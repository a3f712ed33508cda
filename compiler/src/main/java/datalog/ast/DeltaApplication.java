package datalog.ast;

import com.dalbelix.compiler.Delta;
import com.dalbelix.compiler.ErrorMessages;
import com.dalbelix.compiler.VarDecl;
import com.dalbelix.compiler.predicates.Predicate;

/**
 * An application that is explicitly marked with a delta.
 * @ast node
 */
public class DeltaApplication extends Application implements Cloneable, Deltaed {

  /** @apilevel internal */
  public void flushCache() {
    super.flushCache();
  }

  /** @apilevel internal */
  public void flushCollectionCache() {
    super.flushCollectionCache();
  }

  /** @apilevel internal */
  @SuppressWarnings({"unchecked", "cast"})
  @Override
  public DeltaApplication clone() throws CloneNotSupportedException {
    DeltaApplication node = (DeltaApplication) super.clone();
    // The clone starts outside any circular evaluation and not final, so no evaluation state
    // carries over from the source node.
    node.in$Circle(false);
    node.is$Final(0);
    return node;
  }

  /** @apilevel internal */
  @SuppressWarnings({"unchecked", "cast"})
  public DeltaApplication copy() {
    try {
      DeltaApplication node = clone();
      // The copy is detached and shares its children with this node; use fullCopy for independent
      // children.
      node.parent = null;
      if (children != null) {
        node.children = (ASTNode[]) children.clone();
      }

      return node;
    } catch (CloneNotSupportedException e) {
      throw new Error("Error: clone not supported for " + getClass().getName());
    }
  }

  /** @apilevel internal */
  @SuppressWarnings({"unchecked", "cast"})
  public DeltaApplication fullCopy() {
    DeltaApplication tree = copy();
    if (children != null) {
      for (int i = 0; i < children.length; i++) {
        ASTNode child = children[i];
        if (child != null) {
          // setChild links each copied child to the new tree, leaving the original children under
          // this node.
          child = child.fullCopy();
          tree.setChild(child, i);
        }
      }
    }
    return tree;
  }

  /** @apilevel internal */
  boolean canEquiv(Object that) {
    return that instanceof DeltaApplication;
  }

  /** @apilevel internal */
  public boolean equiv(Object that) {
  boolean result = false;
    if (that instanceof DeltaApplication) {
      DeltaApplication d = (DeltaApplication) that;

      // Deltas are compared by reference, not with equals, so two applications whose Delta objects
      // are distinct but equal are not equivalent.
      result = super.equiv(d) && getDelta() == d.getDelta();
    } else {
      result = false;
    }

    return result;
}

  /** The delta associated with the atom. */
  private Delta _delta = null;


public DeltaApplication(Expr expr, List<Expr> args, Delta delta) {
  this(expr, args);
  this.setDelta(delta);
}

/**
 * Check for delta errors.
 */
public void statelogCheck() {
  // The delta-specific checks report before the inherited checks run.
  checkDeltaDefaultValue(lookupDecl(), this.getDelta());
  checkDeltaStagePrevious(this.getDelta(), this.getExplicitStage());
  super.statelogCheck();
}

/**
 * If <code>r</code> and <code>var</code> are the primary key
 * predicate and existential variable for an entity, and this atom is
 * the reference mode atom for <code>r</code>, return true if this
 * atom is being inserted; else return false.
 *
 * @param r is a primary key predicate.
 * @param var is an existential variable that appears in this atom.
 * @return true if this atom is being inserted and is the reference
 * mode atom; else return false.
 */
public boolean isBindingRefmodeApp(Predicate r, VarDecl var) {
  // This holds only when the delta creates an entity, so a delete or upsert never binds the
  // existential through the refmode atom.
  return super.isBindingRefmodeApp(r, var) && this.getDelta().createsEntity();
}

@Override
public int structHash() {
  int result = 281;
  result = 449 * result + super.structHash();
  // This requires a delta to be set; the constructors without one leave _delta null. With super
  // hash h and delta hash d, the result is 449*449*281 + 449*h + d = 56649881 + 449*h + d,
  // wrapping silently on int overflow.
  result = 449 * result + getDelta().hashCode();
  return result;
}

@Override
public void structureCheck() {
  super.structureCheck();

  // Without a declaration there is nothing to check beyond the inherited structure checks.
  if (!hasDecl())
    return;

  Predicate p = decl();

  // Only a pulse predicate without a default value is restricted: it may be inserted, but a delete
  // or upsert reports PULSE_RETRACT once per application.
  if (p.isPulse() && !p.hasDefaultValue()) {
    Delta d = getDelta();
    if (d.isDelete() || d.isUpsert()) {
      problem(ErrorMessages.PULSE_RETRACT, p.getName());
    }
  }
}

/**
 * Returns a <code>DeltaAtom</code> with argument list
 * <blockquote>
 *   <em>key</em><sub>1</sub> ... <em>key</em><sub><em>k</em></sub>
 *   <em>value</em>
 * </blockquote>,
 * where <code>key<sub><em>i</em></sub></code> are the keys of this
 * atom and <code>value</code> is the value of this atom.
 *
 * @return a <code>DeltaAtom</code> with argument list
 * <blockquote>
 *   <em>key</em><sub>1</sub> ... <em>key</em><sub><em>k</em></sub>
 *   <em>value</em>
 * </blockquote>,
 * where <code>key<sub><em>i</em></sub></code> are the keys of this
 * atom and <code>value</code> is the value of this atom.
 */
protected DeltaAtom toAtomHelper(Expr value) {
  int keys = getNumArg();
  List<Expr> args = getArgList().fullCopy();
  args.add((Expr) value.fullCopy());
  // Worked example: an application f[a,b] with value v yields a DeltaAtom with arguments (a, b, v)
  // and keys = 2. The key count is the original argument count, and the value is always last.
  // Every child is deep-copied, so the new atom shares no nodes with this tree.
  return new DeltaAtom(args, keys, false, (Expr)getExpr().fullCopy(), this.getDelta());
}

/**
 * Set the <code>Delta</code> of the atom.
 *
 * @param delta the new <code>Delta</code> of the atom.
 */
public void setDelta(Delta delta) {
  assert delta != null;
  this._delta = delta;
}

/**
 * Return the <code>Delta</code> of this atom.
 *
 * @return the <code>Delta</code> of this atom.
 */
public Delta getDelta() {
  return this._delta;
}


        public DeltaApplication() {
        }

        public void init$Children() {
                // Child 0 is the expression and child 1 is the argument list, the reverse of
                // DeltaAtom's layout. Slot 1 starts as an empty List so the argument accessors
                // never see null, while slot 0 stays null until it is set.
                children = new ASTNode[2];
                setChild(new List(), 1);
        }

        public DeltaApplication(
            Expr p0,
            List<Expr> p1        ) {
                setChild(p0, 0);
                setChild(p1, 1);
        }

        protected int numChildren() {
                return 2;
        }

        public boolean mayHaveRewrite() {
                return false;
        }

        public void setExpr(Expr node) {
                setChild(node, 0);
        }

        public Expr getExpr() {
                return (Expr)getChild(0);
        }

        public Expr getExprNoTransform() {
                return (Expr)getChildNoTransform(0);
        }

        public void setArgList(List<Expr> list) {
                setChild(list, 1);
        }

        public int getNumArg() {
                return getArgList().getNumChild();
        }

        public int getNumArgNoTransform() {
                return getArgListNoTransform().getNumChildNoTransform();
        }

        public Expr getArg(int i) {
                return (Expr)getArgList().getChild(i);
        }

        public void addArg(Expr node) {
                // getArgList may apply rewrites, which need an attached tree with state; a
                // detached node uses the raw accessor instead.
                List<Expr> list = (this.parent != null && state != null) ? this.getArgList() : this.getArgListNoTransform();
                list.addChild(node);
        }

        public void addArgNoTransform(Expr node) {
            List<Expr> list = this.getArgListNoTransform();
            list.addChild(node);
        }

        public void setArg(Expr node, int i) {
                List<Expr> list = getArgList();
                list.setChild(node, i);
        }

        public List<Expr> getArgs() {
                return getArgList();
        }

        public List<Expr> getArgsNoTransform() {
                return getArgListNoTransform();
        }

        public List<Expr> getArgList() {
                List<Expr> list = (List<Expr>)getChild(1);
                list.getNumChild();
                return list;
        }

        public List<Expr> getArgListNoTransform() {
                return (List<Expr>)getChildNoTransform(1);
        }
  public StringBuilder pp(StringBuilder sb, boolean delta) {
    state();
    this.getDelta().pp(sb, delta);
    return ppHelper(sb, delta);
  }
  public Delta getDeltaModifier() {
    state();
    return this.getDelta();
  }
  public boolean isUpsert() {
    state();
    return this.getDelta().isUpsert();
  }
  public boolean isDelete() {
    state();
    return this.getDelta().isDelete();
  }
  public boolean isInsert() {
    state();
    return this.getDelta().isInsert();
  }
  public String targetName() {
    state();
    return this.getDelta().prefix() + super.targetName();
  }
  public boolean hasDelta() {
    state();
    return true;
  }
  public boolean hasLiftedDelta() {
    state();
    // Unlike hasDelta, which is always true here, this depends on whether the application needs
    // lifting.
    return requiresLifting();
  }
  public boolean isDelta() {
    state();
    return true;
  }
  public boolean isImplicitDelta() {
    state();
    return false;
  }
  public boolean hasUpsert() {
    state();
    return isUpsert();
  }
  public boolean Define_boolean_isDeltaUse(ASTNode caller, ASTNode child) {
    if (caller == getArgListNoTransform()) {
      caller.getIndexOfChild(child);
      // Every argument of an explicitly deltaed application is a delta use, whatever its index.
      return true;
    }
    else {
      return super.Define_boolean_isDeltaUse(caller, child);
    }
  }
  public ASTNode rewriteTo() {
    return super.rewriteTo();
  }
}
