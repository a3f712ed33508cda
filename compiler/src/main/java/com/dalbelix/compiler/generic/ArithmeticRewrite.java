/*
 * Lowers arithmetic surface syntax into core formulas. An unquoted orelse binary expression
 * becomes a conditional over a two-branch cases formula: the first branch yields the left operand
 * and the second falls back to the right. Any other unquoted binary expression becomes an
 * application of its functor to both operands. An unquoted infix aggregate becomes an external
 * aggregate, with fresh typed variables for the result and the aggregated value. For each
 * replacement, the new node is briefly swapped into the tree so variable uses resolve in context,
 * then the original is put back. Quoted and other nodes are returned unchanged.
 */
package com.dalbelix.compiler.generic;

import com.dalbelix.compiler.TypedVarDecl;
import com.dalbelix.compiler.VarDecl;
import com.dalbelix.compiler.predicates.Predicate;

import datalog.ast.ASTNode;
import datalog.ast.Application;
import datalog.ast.BinaryExpr;
import datalog.ast.Branch;
import datalog.ast.CaseVarName;
import datalog.ast.Cases;
import datalog.ast.Conditional;
import datalog.ast.Eq;
import datalog.ast.Expr;
import datalog.ast.ExternalAggregate;
import datalog.ast.Formula;
import datalog.ast.InfixAggregate;
import datalog.ast.List;
import datalog.ast.PredicateName;
import datalog.ast.TypedVarName;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public enum ArithmeticRewrite implements Rewrite
{
    INSTANCE;

    @Override
    public ASTNode apply(ASTNode node)
    {
        assert(node != null);

        if(node instanceof BinaryExpr)
        {
            BinaryExpr binNode = (BinaryExpr)node;

            if(!binNode.isQuoted())
            {
                if (binNode.functorName().equals("orelse_functor?")) {
                  // expand to (ve = vlhs; vres = ve) ; (true ; vres = erhs)
                  //
                  // vlhs = lhs; // assigns external variable.
                  //  (  ve = vlhs // assigns external variable.
                  //   ; vres = ve
                  //  ) ; ( true
                  //      ; vres = rhs // assigns external variable.
                  // )

                  Expr eLhs = binNode.getLhs();
                  Expr eRhs = binNode.getRhs();
                  Predicate lhsType = eLhs.inferredType().asType();
                  Predicate rhsType = eRhs.inferredType().asType();

                  // resVar carries the orelse result out of the cases formula; lhsVar_ is a local
                  // of the first branch only.
                  String resVar = (String) node.freshName();
                  String lhsVar_ = (String) node.freshName();

                  List<CaseVarName> casesVars = new List<CaseVarName>();
                  List<CaseVarName> resVars = new List<CaseVarName>().add(new CaseVarName(resVar));

                  // The input variables of the cases formula are the free variables of both
                  // operands, left first, without duplicates.
                  Set<String> accum = new LinkedHashSet<String>();
                  eLhs.accumulateFreeVarsFromChild(accum);
                  eRhs.accumulateFreeVarsFromChild(accum);
                  for (String var : accum) {
                    casesVars.add(new CaseVarName(var));
                  }

                  // The first branch binds lhsVar_ to a copy of the left operand and passes it on
                  // as the result, so it can only hold when the left side has a value.
                  Branch thenBranch =
                    new Branch(new Eq(new TypedVarName(lhsVar_, lhsType, binNode.level()),
                                      (Expr) eLhs.lbFullCopy(true)),
                               new Eq(new TypedVarName(resVar, lhsType, binNode.level()),
                                      new TypedVarName(lhsVar_, lhsType, binNode.level())));
                  Map<String,VarDecl> thenBranchVars = new LinkedHashMap<String, VarDecl>();
                  thenBranchVars.put(lhsVar_, new TypedVarDecl(lhsVar_, thenBranch, lhsType));
                  thenBranch.setVarDecls(thenBranchVars);

                  // The second branch has a true guard and binds the result to a copy of the right
                  // operand; it declares no locals.
                  Branch elseBranch =
                    new Branch(Formula.getTrue(),
                               new Eq(new TypedVarName(resVar, rhsType, binNode.level()),
                                      (Expr) eRhs.lbFullCopy(true)));
                  Map<String,VarDecl> elseBranchVars = new LinkedHashMap<String, VarDecl>();
                  elseBranch.setVarDecls(elseBranchVars);

                  Cases d = new Cases(casesVars, resVars,
                                      new List<Branch>().add(thenBranch).add(elseBranch));

                  // The conditional declares resVar and evaluates to it, so the whole cases
                  // formula stands where the binary expression stood.
                  Conditional newNode = new Conditional(d, new TypedVarName(resVar, rhsType, binNode.level()));
                  newNode.setLocation(binNode);
                  Map<String,VarDecl> newNodeVars = new LinkedHashMap<String, VarDecl>();
                  for (String var : Arrays.asList(resVar)) {
                    newNodeVars.put(var, new TypedVarDecl(var, newNode, lhsType));
                  }
                  newNode.setVarDecls(newNodeVars);
                  // The swap puts newNode into the tree so collectVarUses sees surrounding
                  // declarations; swapping back restores the original before newNode is returned.
                  binNode.swap(newNode);

                  newNode.collectVarUses();
                  newNode.swap(binNode);

                  return newNode;
                }
                else {

                  // For example, a functor f with operands a and b becomes the application f(a, b)
                  // over the original operand nodes.
                  return new Application
                    (new PredicateName(binNode.functorName()),
                     new List<Expr>()
                       .add(binNode.getLhs())
                       .add(binNode.getRhs()));
                }
            }
        }

        else if(node instanceof InfixAggregate)
        {
            InfixAggregate aggNode = (InfixAggregate)node;

            if(!aggNode.isQuoted())
            {
                // Two fresh names: result for the aggregate's output, aggregated for the value fed
                // to it.
                String result = (String) node.freshName();
                String aggregated = (String) node.freshName();
                Predicate lhsType = aggNode.getLhs().inferredType().asType();
                Predicate rhsType = aggNode.getRhs().inferredType().asType();

                Formula extAggHead =
                    ((Application) aggNode.getLhs()).
                toAtom(new TypedVarName(result, lhsType, aggNode.level()));

                Formula extAggBody =
                    ((Application) aggNode.getRhs()).
                toAtom(new TypedVarName(aggregated, rhsType, aggNode.level()));

                // The spec string names the fresh variables; with fresh names r and v and functor
                // f it reads "r=f(v)".
                ExternalAggregate extAgg = new ExternalAggregate
                    (extAggHead, extAggBody, "agg", result + "=" + aggNode.functorName() + "(" + aggregated +  ")");

                extAgg.setLocation(aggNode);
                extAgg.extractOpVars();

                Map<String,VarDecl> extAggVars = new LinkedHashMap<String, VarDecl>();
                // Declarations of the infix aggregate are copied into the new scope so its
                // existing variables stay declared there.
                for(VarDecl decl : aggNode.getVarDecls())
                    extAggVars.put(decl.getName(), decl.copyForNewScope(extAgg));
                extAggVars.put(result, new TypedVarDecl(result, extAgg, lhsType));
                extAggVars.put(aggregated, new TypedVarDecl(aggregated, extAgg, rhsType));
                extAgg.setVarDecls(extAggVars);

                // The same swap-in, collect, swap-back sequence as for orelse; resetState then
                // clears state left on extAgg by that temporary placement.
                node.swap(extAgg);
                extAgg.collectVarUses();
                extAgg.swap(node);
                extAgg.resetState();

                return extAgg;
            }
        }

        return node;
    }
}
