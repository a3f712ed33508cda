package com.dalbelix.compiler.generic;

import com.dalbelix.common.Tuple2;
import com.dalbelix.compiler.InternalCompilerException;
import com.dalbelix.compiler.VarDecl;

import datalog.ast.ASTNode;
import datalog.ast.Conjunction;
import datalog.ast.Constraint;
import datalog.ast.Exists;
import datalog.ast.Formula;
import datalog.ast.List;
import datalog.ast.Negation;
import datalog.ast.Rule;
import datalog.ast.Where;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

/**
 * translate formulas with where local definitions in a bottom-up manner;
 * As a naming conventions, we use the name "<place> Formula" e.g.,
 * "RuleHead" "RuleBody", to indicate which formula contains the "where" with
 * local definitions.
 */
public enum WhereBottomUpRewrite implements Rewrite {
  INSTANCE;

  @Override
  public ASTNode apply(ASTNode node) {
    assert node != null;

    // State is reset on every visited node before dispatch, so the where checks below see the
    // current tree.
    node.resetState();

    if (node instanceof Negation) {
      return applyNegation((Negation) node);
    } else if (node instanceof Rule) {
      return applyRule((Rule) node);
    } else if (node instanceof Constraint) {
      return applyConstraint((Constraint) node);
    } else {
      node.resetState();
      return node;
    }
  }

  public Formula applyNegation(Negation neg) {
    if (neg.hasWhereFormulas()) {
      // Where a negation appears decides how it is handled. In a constraint whose lhs is not true,
      // it goes to applyNegationInConstraint. In a "_ <- ..." constraint, it is handled like a
      // rule body unless it is the whole rhs. Anywhere else it is handled like a rule body.
      if (neg.inConstraint()) {
    	  if (!neg.enclosingConstraint().getLhs().isTrue()){
        return applyNegationInConstraint(neg);
    	  } else {
    		  // The constraint has the form "_ <- ...". If the negation is the whole
    		  // rhs, only its inner formula is rewritten; the constraint itself is
    		  // handled by applyConstraint.
    		  if ( neg.enclosingConstraint().getRhs()== neg){ // case _ <- not (...)
    			  Formula negForm = neg.getFormula();
    			  // Only the inner formula is rewritten here; applyConstraint later turns the
    			  // whole negation into the body of a rule.
    			  Formula rewrittenNeg = (Formula) apply(negForm);
    			  neg.setFormula(rewrittenNeg);
    			  return neg;
    		  } else { // case  ... ,not foo(x where foo(x)) , ...
    			  return applyNegationInRuleBody(neg);  
    		  }
    	  }
      } else {
        // the case of negation nested within rule
        return applyNegationInRuleBody(neg);
      }
    } else {
      return neg;
    }
  }

  /** negation nested within a rule body */
  protected Formula applyNegationInRuleBody(Negation neg) {
    // first find the first where in the negation
    Where firstWhere = findFirstWhere(neg);

    // The formula, condition and decls are read before the swap below takes the where out of the
    // tree. findFirstWhere needs at least one where, which the hasWhereFormulas check in
    // applyNegation guarantees.
    Formula whereForm = firstWhere.getFormula();
    Formula whereCondition = firstWhere.getCondition();
    Collection<VarDecl> whereDecls = firstWhere.getVarDecls();

    // 1. eliminate the where in the negation first
    // Swap it with the formula only
    firstWhere.swap(whereForm);

    // 2. normalize the negation in case the where's 
    // parent forms an exists again
    Negation negationRewritten = (Negation) neg.bottomupRewrite(NormalizeQuantifierBottomUpRewrite.INSTANCE);

    // 3. convert the where into an exists over the negated formula and the condition
    List<Formula> children = new List<Formula>();
    // Example: not (p(x) where q(x, y)) with y declared at the where becomes not (exists y: p(x),
    // q(x, y)).
    children.add(negationRewritten.getFormula()).add(whereCondition);
    Exists resultExists = new Exists(new Conjunction(children));

    // 4. put any var-decls declared at the position of the where again into the resultNegation
    Map<String, VarDecl> newExistsDecls = VarDecl.modifyVarDeclsForNewScope(whereDecls, resultExists);
    // The where's decls are moved to the new Exists, so they stay local to the negation.
    resultExists.setVarDecls(newExistsDecls);
    resultExists.resetState();

    Negation resultNegation = new Negation(resultExists);
    // 5. normalize the negation at after converting the where to exists 
    return (Negation) resultNegation.bottomupRewrite(NormalizeQuantifierBottomUpRewrite.INSTANCE);
  }

  /** negation nested within a constraint */
  protected Formula applyNegationInConstraint(Negation neg) {
    // Only a where that is itself the negated formula is converted here.
    if (neg.getFormula() instanceof Where) {
      Where firstWhere = (Where) (neg.getFormula());
      Collection<VarDecl> whereDecls = firstWhere.getVarDecls();

      // convert the where into an exists
      List<Formula> children = new List<Formula>();
      children.add(firstWhere.getFormula()).add(firstWhere.getCondition());
      Exists resultExists = new Exists(new Conjunction(children));
      // put any var-decls declared at the position of the where again into the resultNegation
      Map<String, VarDecl> newExistsDecls = VarDecl.modifyVarDeclsForNewScope(whereDecls, resultExists);
      resultExists.setVarDecls(newExistsDecls);
      // No quantifier normalization is done here; applyConstraint normalizes the whole constraint
      // afterwards.
      return new Negation(resultExists);
    } else {
      // if negated formula is not a where, the negation is returned unchanged
      return neg;
    }
  }

  public Rule applyRule(Rule rule) {
    assert rule != null;

    Rule newRule = rule;

    // All head wheres are removed before any body where, one per iteration. State is reset each
    // time so hasWhereFormulas sees the changed rule.
    while (newRule.getHead().hasWhereFormulas()) {
      newRule = applyRuleHead(newRule);
      newRule.resetState();
    }
    newRule.resetState();

    while (newRule.getBody().hasWhereFormulas()) {
      newRule = applyRuleBody(newRule);
      newRule.resetState();
    }
    newRule.resetState();
    // Normalization and use collection come before removeUnusedVarDecls, so that call sees the
    // uses in the final tree.
    newRule.bottomupRewrite(NormalizeQuantifierBottomUpRewrite.INSTANCE);
    newRule.collectVarUses();
    // this removes var decls that are no longer used after the rewrite
    newRule.removeUnusedVarDecls();
    return newRule;
  }

  // Utility functions
  // -----------------

  /**
   * find the first where formula within the formula and return it;
   * assumes the form has at least one where
   */
  protected Where findFirstWhere(Formula form) {
    Collection<Where> whereFormulas = new LinkedList<Where>();
    form.whereFormulas(whereFormulas);
    // This is the first where in the order whereFormulas collects them; with no where, next()
    // throws NoSuchElementException.
    Where firstWhere = whereFormulas.iterator().next();
    return firstWhere;
  }

  // Where in rule head
  // ------------------

  protected Rule applyRuleHead(Rule rule) {
    // first find the first where in the head
    Where firstWhere = findFirstWhere(rule.getHead());

    Formula whereForm = firstWhere.getFormula();
    Formula whereCond = firstWhere.getCondition();
    
    Set<VarDecl> headVarsInCondition = new LinkedHashSet<VarDecl> ();
    // Head variables used in the condition are taken out of their current scope and declared again
    // on the rule below.
    whereCond.collectHeadVarDeclsToRemove(headVarsInCondition);
    for (VarDecl headDecl : headVarsInCondition) {
    		headDecl.scope().removeVarDecl(headDecl); //Make sure to remove any variable used in the head of the rule (and defined at the beginning of the rule as well)
		  }

    // 1. eliminate this where first
    // Swap it with the formula only
    firstWhere.swap(whereForm);

    // 2. amalgamate both body and condition into a conjunction
    Formula newBody = new Conjunction(new List<Formula>().add(rule.getBody()).add(whereCond));
    // Head H where C with body B becomes head H and body (B, C).
    rule.setBody(newBody);

    // 3. set var decls properly so that the new variable scope is reflected in the rule.
    // we need to deal with three kinds of decls:
    // the rule's old decls, the where's decls, and the head vars within condition
    Map<String, VarDecl> ruleDecls = VarDecl.modifyVarDeclsForNewScope(rule.getVarDecls(),
		  rule);
    Map<String, VarDecl> whereDecls = VarDecl.modifyVarDeclsForNewScope(firstWhere
		  .getVarDecls(), rule);
    // Later maps override earlier ones for the same name: the where's decls win over the rule's,
    // and the head-variable decls win over both.
    ruleDecls.putAll(whereDecls);
    ruleDecls.putAll(VarDecl.modifyVarDeclsForNewScope(headVarsInCondition, rule));
    rule.setVarDecls(ruleDecls);

    return rule;
  }


  // Where in rule body
  // ------------------

  protected Rule applyRuleBody(Rule rule) {
    // first find the first where in the rule
    Where firstWhere = findFirstWhere(rule.getBody());

    // reconstruct body within where
    Conjunction whereConj = new Conjunction(new List<Formula>().add(firstWhere.getFormula())
      .add(firstWhere.getCondition()));
    // A where with decls gets an Exists, so those variables stay local to that part of the body. A
    // where without decls becomes a plain conjunction.
    if (!firstWhere.getVarDecls().isEmpty()) {
      Exists exists = new Exists(whereConj);
      exists.setVarDecls(VarDecl.modifyVarDeclsForNewScope(firstWhere.getVarDecls(), exists));
      firstWhere.swap(exists);
    } else {
      firstWhere.swap(whereConj);
    }
    return rule;
  }


  // Where in constraint (RHS or LHS)
  // ---------------------------------

  public Constraint applyConstraint(Constraint constraint) {  
	  // For "_ <- not (...)", the rule code is reused: the negated formula becomes the body of a
	  // rule with False as its head.
	  if (constraint.getLhs().isTrue() && constraint.getRhs() instanceof Negation){
		  // this is the case where there is a negation in the RHS like
		  // _ <- not ( ... where  ...)
		  // The negated formula is rewritten as the body of a rule with False in the head.
		  
		  //Step 1: create a rule with False as head and the negated formula as body.
	  		Rule fakeRule = new Rule(Formula.getFalse(constraint.getLevel()), ((Negation) constraint.getRhs()).getFormula());
	  		constraint.swap(fakeRule); // setting the parent so that entering var-decls modifies the right scope.
	  		fakeRule.setVarDecls(Collections.<String, VarDecl> emptyMap()); // clear the varDecls, otherwise they remain in the scope above.
	  		fakeRule.resetState();
		  
	  		//Step 2: rewrite the rule
	  		Rule rewrittenRule = applyRule(fakeRule);
	  		// The constraint is put back into the tree before its sides are replaced.
	  		fakeRule.swap(constraint);

	  		//Step 3: take the rewritten body as the new negated rhs of the constraint
	  		if( rewrittenRule.getHead().isFalse() ) {
	  			Formula newRhs =  new Negation(rewrittenRule.getBody());
	  			constraint.setLhs(Formula.getTrue());
	  			constraint.setRhs(newRhs);
	  			constraint.resetState();
	  		} else {

	  			throw new InternalCompilerException("applyConstraint rewrite returned a rule that does not contain False in the head: " + rewrittenRule.pp());
	  		}  

	  } else {
    // The rhs is handled first because its conditions move into the lhs, and the lhs loop then
    // handles any where they carry. Each step removes one where.
    while (constraint.getRhs().hasWhereFormulas()) {
      applyConstraintRhs(constraint);
      constraint.resetState();
    }

    while (constraint.getLhs().hasWhereFormulas()) {
      applyConstraintLhs(constraint);
      constraint.resetState();
    }
    }
    constraint.bottomupRewrite(NormalizeQuantifierBottomUpRewrite.INSTANCE);
    constraint.resetState();
    constraint.collectVarUses();
    return constraint;
  }

  // A where in the LHS is replaced by a conjunction of its formula and condition
  protected void applyConstraintLhs(Constraint constraint) {
    Where firstWhere = findFirstWhere(constraint.getLhs());

    // process the formula of the where
    Tuple2<Collection<VarDecl>, Formula> formulaTuple = removeQuantifier(firstWhere.getFormula());

    // process the condition of the where
    Tuple2<Collection<VarDecl>, Formula> conditionTuple = removeQuantifier(firstWhere.getCondition());

    // now construct the where condition and its decls
    Collection<VarDecl> whereDecls = new LinkedList<>();
    whereDecls.addAll(formulaTuple.get1());	
    whereDecls.addAll(conditionTuple.get1());	
    whereDecls.addAll(firstWhere.getVarDecls());
    whereDecls.addAll(constraint.getVarDecls());
    // Lhs (F where C) becomes (F, C), and the decls of any stripped quantifiers, the where and the
    // constraint are all declared on the constraint.
    Conjunction whereConj = new Conjunction(new List<Formula>().add(formulaTuple.get2()).add(conditionTuple.get2()));
    // remove where and put a new conjunction instead
    firstWhere.swap(whereConj);

    // set right var-decls
    constraint.setVarDecls(VarDecl.modifyVarDeclsForNewScope(whereDecls, constraint));
  }

  /*
   * The condition of a where in the RHS is moved to the LHS
   */
  protected void applyConstraintRhs(Constraint constraint) {
    Where firstWhere = findFirstWhere(constraint.getRhs());

    // Strip the quantifier from the where-condition, keeping its var-decls
    Tuple2<Collection<VarDecl>, Formula> conditionTuple = removeQuantifier(firstWhere.getCondition());

    // move any variables declared inside the rhs where
    // to be declared in the constraint.
    Set<VarDecl> conditionVars = new LinkedHashSet<VarDecl>();
    // Condition variables are collected while the condition is still under the where.
    firstWhere.getCondition().collectConditionVarDeclsToMove(conditionVars, firstWhere);

    // create a new lhs
    Conjunction newLhs = new Conjunction(new List<Formula>().add(constraint.getLhs()).add(conditionTuple.get2()));
    // Lhs L with rhs (F where C) becomes lhs (L, C) with rhs F.
    constraint.setLhs(newLhs);

    // swap the where with the formula
    firstWhere.swap(firstWhere.getFormula());

    // now set the binding var-decls. Note, the var-decls must be set after the lhs is
    // constructed so that the varDecl scope is accurate.
    Collection<VarDecl> consVarDecls = new LinkedList<>();
    consVarDecls.addAll(conditionTuple.get1());	
    consVarDecls.addAll(constraint.getVarDecls());
    consVarDecls.addAll(firstWhere.getVarDecls());
    constraint.setVarDecls(VarDecl.modifyVarDeclsForNewScope(consVarDecls, constraint));

    // Condition variables are moved one at a time after setVarDecls, so they are added on top of
    // the new decl set.
    for (VarDecl condVar : conditionVars){
      condVar.scope().removeVarDecl(condVar);
      condVar.setScope(constraint);
      constraint.addVarDecl(condVar);
    }
  }

  // Quantifier removal
  // ------------------

  /**
   * remove the quantifier in the formula, if any, and return its var-decls
   * along with the formula itself by means of a Tuple2
   * If the formula has no quantifier, then an empty list is returned
   * along with the formula.
   */
  protected Tuple2<Collection<VarDecl>, Formula> removeQuantifier(Formula form) {
    // Only one top-level Exists is stripped; nested quantifiers stay. The empty list is immutable,
    // and callers only read it through addAll.
    if (form instanceof Exists) {
      Exists exists = (Exists) form;
      Collection<VarDecl> varDecls = exists.getVarDecls();
      return new Tuple2<Collection<VarDecl>, Formula>(varDecls, exists.getFormula());
    } else {
      return new Tuple2<Collection<VarDecl>, Formula>(Collections.<VarDecl>emptyList(), form);
    }
  }
}
