package com.dalbelix.compiler.generic;

import com.dalbelix.compiler.Delta;
import com.dalbelix.compiler.DerivationType;
import com.dalbelix.compiler.Stage;
import com.dalbelix.compiler.predicates.Predicate;
import com.dalbelix.compiler.properties.PredicateProperties;

import datalog.ast.ASTNode;
import datalog.ast.Clause;
import datalog.ast.Exists;
import datalog.ast.SimpleAtom;
import datalog.ast.SimpleDeltaAtom;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Transform that removes existential quantifiers in programs after Datalog
 * rule compilation. Atoms that need projection are replaced by atoms over
 * auxiliary projection predicates.
 */
public class NegatedExistentialRewrite implements Rewrite {

  /**
   * One clause is appended for each projected atom of each visited clause, in the order the
   * clauses are visited.
   */
  private ArrayList<Clause> _projectionClauses = new ArrayList<Clause>();
  private Map<Clause, Collection<SimpleAtom>> _projectedAtomMap = null;

  /**
   * Create a transform to remove existentially or implicitly existentially
   * quantified variables from exists and atoms.
   *
   * @param atomsToProject collection of lifted atoms in the clause
   *          indexed by the clause.
   */
  public NegatedExistentialRewrite(
      Map<Clause, Collection<SimpleAtom>> atomsToProject) {
    assert atomsToProject != null;
    _projectedAtomMap = atomsToProject;
  }

  /**
   * Get the ordered list of projection clauses created to define
   * projections of restrictions.
   *
   * @return list of clauses
   */
  public List<Clause> getProjectionClauses() {
    return _projectionClauses;
  }

  // >>> Rewrite Interface

  @Override
  public ASTNode apply(ASTNode node) {
    assert node != null;
    if (node instanceof Clause) {
      // Clauses missing from the map contribute no projection clauses.
      Collection<SimpleAtom> atomsToProject = _projectedAtomMap
          .get(node);
      if (atomsToProject != null) {
        for (SimpleAtom atom : atomsToProject) {
          _projectionClauses.add(atom.projectionRule());
        }
      }
      ((Clause) node).collectVarUses();
      ((Clause) node).removeUnusedVarDecls();
      return node;
    } else if (node instanceof Exists) {
      Exists enode = (Exists) node;
      enode.collectVarUses();
      enode.removeUnusedVarDecls();
      // An Exists left with no declarations is replaced by its body.
      if (enode.getVarDecls().isEmpty()) {
        return enode.getFormula();
      } else {
        return node;
      }
    } else if (node instanceof SimpleAtom) {
      SimpleAtom atom = (SimpleAtom) node;
      if (atom.needsProjection()) {
        // A global fresh name keeps projection predicates distinct. The full name has the form
        // prefix + ":_projection_" + fresh name.
        String predLocalName = "_projection_"
            + ASTNode.globalFreshName();
        String predFullName = atom.getLocalNamePrefix()
            + ":"
            + predLocalName;
        // The projected name is set here and read back when the replacement atom is built below.
        atom.setProjectedPredName(predFullName);

        Predicate pred = atom.projectionPred();
        atom.getProgram().registerPredicate(pred);
        pred.setLocalName(predLocalName);
        // The predicate is not iterated, only indexed.
        pred.setPropertyValue(PredicateProperties.ENTITY, false); // Not iterated, indexed only
        Stage runStage = atom.getProgram().getRunStage();
        // This condition must match the one below, so a pulse, extensional predicate is always
        // paired with an insert delta atom. Likewise, a derived-and-stored predicate is paired
        // with a plain atom.
        if (atom.decl().isPulse()
            || atom.isDelta()
            || runStage == Stage.INITIAL) {
          pred.setPropertyValue(PredicateProperties.PULSE, true);
          pred.setPropertyValue(PredicateProperties.DERIVATION_TYPE, DerivationType.EXTENSIONAL);
        } else {
          pred.setPropertyValue(PredicateProperties.DERIVATION_TYPE,
              DerivationType.DERIVED_AND_STORED);
        }

        if (atom.decl().isPulse()
            || atom.isDelta()
            || runStage == Stage.INITIAL) {
          return new SimpleDeltaAtom(atom.projectedVarNames(),
              atom.projectedNumKeys(), false, atom.getProjectedPredName(),
              Delta.INSERT);
        } else {
        return new SimpleAtom(atom.projectedVarNames(), atom.projectedNumKeys(),
            false, atom.getProjectedPredName());
        }
      }
    }
    return node;
  }

  // END Rewrite Interface

}
