package com.dalbelix.compiler.constraints;

import com.dalbelix.common.Tuple2;
import com.dalbelix.common.Tuples;
import com.dalbelix.compiler.ErrorMessages;
import com.dalbelix.compiler.VarDeclFactory;
import com.dalbelix.compiler.generic.Rewrite;
import com.dalbelix.compiler.inference.InferenceResult;
import com.dalbelix.compiler.inference.IrEntity;
import com.dalbelix.compiler.inference.IrIntersection;
import com.dalbelix.compiler.inference.SimpleInferenceResult;
import com.dalbelix.compiler.predicates.Predicate;
import com.dalbelix.datastructure.Option;

import datalog.ast.ASTNode;
import datalog.ast.AbstractAtom;
import datalog.ast.Clause;
import datalog.ast.Conjunction;
import datalog.ast.Formula;
import datalog.ast.HierarchicalExpr;
import datalog.ast.HierarchicalFrm;

import java.util.List;

/**
 * Helpers for recognising refmode intersections and for desugaring
 * hierarchical syntax in clauses.
 */
public class InsertImplicitConversions
{
  private final AssumedArgumentTypes argTypes;

  /**
   * @param type The inference result to inspect.
   * @return the entity predicate of <code>type</code>, or
   * {@link Option#none()} if it is not an entity.
   */
  private static Option<Predicate> entity(SimpleInferenceResult type)
  {
    assert type != null;

    // Both the result kind and the predicate must be entities.
    if (!(type instanceof IrEntity)) return Option.none();

    Predicate pred = ((IrEntity) type).getPredicate();

    if (!pred.isEntity()) return Option.none();

    return Option.some(pred);
  }

  /**
   * Tests whether a value set is the intersection of an entity type and a
   * type compatible with that entity's refmode.
   *
   * @param valueSet The value set to check.
   * @param argTypes The types that are assumed about predicates (see {@link
   * AssumedArgumentTypes#currentArgType(Predicate, int)}).
   * @return {@link Option#none()} if the value set does not represent
   * a refmode of an entity.  Otherwise returns a pair
   * <code>(R,E)</code>, where <code>R</code> is the refmode and
   * <code>E</code> is the entity type.
   */
  static public Option<Tuple2<Predicate, Predicate>>
    refModeIntersection(InferenceResult valueSet, AssumedArgumentTypes argTypes)
  {
    if (!(valueSet instanceof IrIntersection))
      return Option.none();

    IrIntersection inter = (IrIntersection) valueSet;

    // Only two-member intersections qualify. For example, {E, int} is accepted, but a three-member
    // intersection is not.
    if (inter.getSets().size() != 2)
      return Option.none();

    // Both members are cast to SimpleInferenceResult, so any other member type throws
    // ClassCastException.
    Option<Predicate> optSub0 = entity( (SimpleInferenceResult)inter.getSets().get(0));
    Option<Predicate> optSub1 = entity( (SimpleInferenceResult)inter.getSets().get(1));

    Predicate subEntity;
    InferenceResult ref;

    // If both members are entities, the first is taken as the entity and the second as the ref
    // type.
    if (optSub0.isSome()) {
      subEntity = optSub0.unwrap();
      ref = (InferenceResult) inter.getSets().get(1);
    } else if (optSub1.isSome()) {
      subEntity = optSub1.unwrap();
      ref = (InferenceResult) inter.getSets().get(0);
    } else {
      return Option.none();
    }

    Predicate entity = subEntity;

    // We want the refmodes of the last supertype if one exists.
    List<? extends Predicate> superPreds = entity.getSuperPredicates();
    // The refmode is looked up on the last super predicate. The entity returned below is still the
    // original subEntity.
    if (superPreds.size() > 0)
      entity = superPreds.get(superPreds.size() - 1);

    // Zero or several refmodes give none.
    if (entity.getRefModes().size() != 1)
      return Option.none();

    Predicate refmode = entity.getRefModes().iterator().next();

    // A refmode with no assumed type for its argument 1 gives none.
    Option<InferenceResult> refModeTypeOpt = argTypes.currentArgType(refmode, 1);
    if (refModeTypeOpt.isNone()) return Option.none();

    InferenceResult refModeType = refModeTypeOpt.unwrap();

    // Compatibility holds if either type is a subtype of the other.
    if (!ref.isSubtypeOf(refModeType) && !refModeType.isSubtypeOf(ref)) return Option.none();

    return Option.some(Tuples.create(refmode, subEntity));
  }

  public InsertImplicitConversions(AssumedArgumentTypes argTypes, VarDeclFactory varDeclFactory)
  {
    assert argTypes != null;
    assert varDeclFactory != null;

    this.argTypes = argTypes;
  }

  /**
   * Replaces hierarchical syntax with conjunctions.
   *
   * @param clause The clause that may contain hierarchical formulas.
   */
  public void desugarHierarchicalSyntax(Clause clause)
  {
    // An array lets the anonymous rewrites below set this flag.
    final boolean[] madeChange = new boolean[] {false};

    assert clause.checkVarDeclAndUses();

    // Replace the hierarchical syntax with a conjunction of the head
    // and the desugared body.
    clause.topdownRewrite(new Rewrite()
      {
        @Override
        public ASTNode apply(ASTNode node)
        {
          if (node instanceof HierarchicalFrm) {
            HierarchicalFrm hier = (HierarchicalFrm) node;
            datalog.ast.List<Formula> frms = new datalog.ast.List<Formula>();

            // The head is copied, because the HierarchicalFrm node is replaced by the new
            // conjunction.
            Formula head = (Formula) hier.getHead().lbFullCopy(false);
            Formula desugaredBody = hier.desugarBody(argTypes);

            frms.addChild(head);
            frms.addChild(desugaredBody);

            madeChange[0] = true;

            Conjunction conj = new Conjunction(frms);
            return conj;
          }

          return node;
        }
    });

    // Any hierarchical expressions that remain have no enclosing
    // hierarchical formula.  Report them and replace them with their
    // argument.
    clause.topdownRewrite(new Rewrite()
      {
        @Override
        public ASTNode apply(ASTNode node)
        {
          if (node instanceof HierarchicalExpr hier) {
            assert hier.enclosingHierarchical().isNone();

            hier.problem(ErrorMessages.HIER_NO_ENCLOSING);

            madeChange[0] = true;

            // The head must be an AbstractAtom; the expression is replaced by its first argument.
            return ((AbstractAtom) hier.getHead()).getArg(0);
          }

          return node;
        }
    });

    // The rewrites may have left unused variable declarations; remove them.
    if (madeChange[0]) {
      // Uses are collected again before removal, since the rewrites changed which declarations are
      // used. Both steps are skipped when nothing changed.
      clause.collectVarUses();
      clause.removeUnusedVarDecls();
      assert clause.checkVarDeclAndUses();
    }
  }
}
