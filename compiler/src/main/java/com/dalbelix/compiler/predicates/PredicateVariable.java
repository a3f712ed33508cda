package com.dalbelix.compiler.predicates;

import com.dalbelix.compiler.VarDecl;
import com.dalbelix.compiler.inference.InferenceResult;
import com.dalbelix.datastructure.Arity;
import com.dalbelix.datastructure.BottomArity;
import com.dalbelix.datastructure.OneToOne;
import com.dalbelix.datastructure.Option;

import datalog.ast.Clause;
import datalog.ast.Eq;
import datalog.ast.Expr;
import datalog.ast.Formula;
import datalog.ast.Scope;

/** PredicateVariable represents a variable appearing in either a
    predicate or type context. Typically we introduce a
    PredicateVariable for an existentially quantified variable in the
    head of a clause. **/
public class PredicateVariable extends Predicate
{
  protected final String _name;
  protected final VarDecl _varDecl;

  protected PredicateVariable(String name, VarDecl varDecl, Clause clause)
  {
    // The level is one below the variable's declaration level. newInstance requires a level above
    // zero, so the result is never negative.
    super(Option.some(varDecl.level() - 1));
    assert name != null;
    assert name.length() > 0;
    assert clause != null;
    _name = name;
    _varDecl = varDecl;
  }

  public static PredicateVariable newInstance(String name,
                                              VarDecl varDecl,
                                              Clause clause)
  {
    assert name != null;
    assert varDecl.level() > 0;
    return new PredicateVariable(name, varDecl, clause);
  }

  @Override
  public String getName()
  {
    return _name;
  }

  public String dumpString()
  {
    return getClass().getName() + "@" +
      Integer.toHexString(this.hashCode()) + " [" +
      getName() + ", level=" + getLevel() + "]";
  }

  public boolean isType()
  {
    return isEntity();
  }

  public Arity arity()
  {
    // Arity and key arity are bottom, so the shape checks in Predicate treat a variable as having
    // no concrete arity.
    return BottomArity.INSTANCE;
  }

  public Arity keyArity()
  {
    return BottomArity.INSTANCE;
  }

  public OneToOne oneToOne()
  {
    return OneToOne.NOT_ONE_TO_ONE;
  }

  public String displayName()
  {
    // We look for a use site of the variable. If the use site is one side
    // of an equality formula, we return the other side (which could be a
    // term). The first matching use site wins when there are several.
    for (Expr use : varDecl().usesAsVar()) {
      Formula form = use.enclosingFormula();
      if (form instanceof Eq) {
        Eq eqForm = (Eq)form;
        // Compares with equals, so the first Eq whose side matches the use supplies the name.
        if (eqForm.getLhs().equals(use)) {
          return eqForm.getRhs().pp();
        } else if (eqForm.getRhs().equals(use)) {
          return eqForm.getLhs().pp();
        }
      }
    }

    return getName();
  }

  public StringBuilder pp(StringBuilder sb, boolean verbose)
  {
    assert sb != null;
    sb.append("predicate variable: ");
    sb.append(getName());
    return sb;
  }

  public VarDecl varDecl()
  {
    return _varDecl;
  }

  @Override
  public boolean isFinite()
  {
    return true;
  }

  @Override
  public boolean isLocal()
  {
    return true;
  }

  @Override
  public boolean isEntity()
  {
    // Only variables existentially quantified in a clause head may be entities. All others are
    // never entities.
    if (varDecl().isHeadExistential()) {
      boolean b = super.isEntity();
      return b;
    } else {
      return false;
    }
  }

  @Override
  public boolean isPrimitive()
  {
    InferenceResult ir = varDecl().type();
    // Primitive when the inferred type falls under the primitive type.
    if (ir.isType())
      return ir.subsumedBy(StandardLibrary.PRIMITIVE_TYPE);

    return false;
  }

  @Override
  public boolean isNumeric()
  {
    InferenceResult ir = varDecl().type();
    // Numeric only when the inferred type is exactly the numeric type. A subtype of it is not
    // enough.
    return ir.isType() && ir.asType().equals(StandardLibrary.NUMERIC_TYPE);
  }

  public Scope scope()
  {
    return _varDecl.scope();
  }

  public Option<Predicate> argType(int i)
  {
    // Always none, so the unset-argument error in Predicate.argType never applies to variables.
    return Option.none();
  }
}
