package com.dalbelix.compiler;

import com.dalbelix.compiler.predicates.Predicate;
import com.dalbelix.datastructure.Node;
import com.dalbelix.datastructure.Option;
import com.dalbelix.datastructure.StronglyConnectedComponent;

import datalog.ast.ASTNode;
import datalog.ast.Constant;
import datalog.ast.Expr;
import datalog.ast.Scope;
import datalog.ast.VarName;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A finite map from VarName to expression.
 */
public class Substitution {

  private ExprEquivalenceGraph _equivGraph;
  private ASTNode _substitutionScope;
  
  /**
   * Built only by computeRepresentativeExpr and null before then, so inDomain and apply require
   * that call first.
   */
  private Map<String,Expr> _name2Expr;
  
  
  /**
   * Constructor
   * @param scope holds the scope used to maintain the range of substitutions
   */
  private Substitution(ASTNode scope) {
    _equivGraph = new ExprEquivalenceGraph();
    _substitutionScope = scope;
  }
  
  public ASTNode getScope() {
    return _substitutionScope;
  }
  
  /**
   * Guards inDomain and apply, and decides whether pp prints the mapping.
   */
  private boolean _repExprComputed = false;
  
  /**
   * Creates an empty substitution.
   * @param scope is the current ASTNode
   */
  public static Substitution empty(ASTNode scope) {
    return new Substitution(scope);
  }
  
  /**
   * Extends a substitution with a mapping of src to target.
   */
  public void extend(VarName src, Expr target) {
    assert src != null;
    assert target != null;
    // Only variables and constants may be targets; other expressions are skipped when
    // representatives are chosen.
    assert target instanceof VarName || target instanceof Constant;
    
    // Only the graph changes here; the mapping reflects this edge after computeRepresentativeExpr
    // runs again.
    _equivGraph.addEquivalence(src, target);
  }
  
  /**
   * Compute the strongly connected components and the representative 
   * expression for each variable in a component.
   * <br/>
   * Case 1: both equal expressions are variables. The variable whose
   *         declaration scope encloses the other's is picked.
   * Case 2: both equal expressions are constants. The later constant
   *         replaces the earlier one.
   * Case 3: one expression is constant. The constant is picked, unless the
   *         variable is declared in a scope that strictly encloses the
   *         substitution scope.
   * 
   */
  public void computeRepresentativeExpr() {
    // A fresh map on each run drops mappings from earlier runs. Insertion order keeps the pp
    // output in component order.
    _name2Expr = new LinkedHashMap<String, Expr>();

    _equivGraph.computeStronglyConnectedComponents();

    Collection<StronglyConnectedComponent> sccs = _equivGraph.getStronglyConnectedComponents();
    for (StronglyConnectedComponent scc : sccs) {
      List<? extends Node> nodes = scc.memberNodes();
      
      // Stays null for a component that holds neither variables nor constants; such a component
      // then adds no mappings, because it has no variables.
      Expr repExpr = null;
      
      for (Node node: nodes) {
        ExprNode exprNode = (ExprNode) node;
        Expr expr = exprNode.getExpr();

        /** Case 1 and 3 **/
        if (expr instanceof VarName ) {
          
          VarName varName = (VarName) expr;
          VarDecl varDecl = varName.decl();
          
          if ( repExpr != null ) {
            
            if ( repExpr instanceof VarName) {
              /** pick the variable declared in the enclosing scope **/
              VarName repVar = (VarName) repExpr;
              VarDecl repDecl = repVar.decl();
              
              if ( repDecl.scope().enclosedBy( varDecl.scope()) ) {
                repExpr = varName;
              }
              
            } else {
              Scope varDeclScope = varDecl.scope();
              // The identity check excludes the substitution scope itself, so a variable replaces
              // a constant only if its scope strictly encloses that scope.
              if (_substitutionScope != varDeclScope && _substitutionScope.enclosedBy(varDeclScope)) {
                repExpr = varName;
              }
            }
          }
          else {
            repExpr = varName;
          }          
        }
        /** Case 2 and 3 **/
        else if (expr.isConstant()) {
          
          if ( repExpr != null && repExpr instanceof VarName ) {
            Scope varDeclScope = ((VarName) repExpr).decl().scope();
            if (_substitutionScope != varDeclScope && _substitutionScope.enclosedBy(varDeclScope)) {
              /** keep the variable declared in a scope enclosing the substitution **/
              continue;
            }
          }
          // Replaces an earlier constant, so the last constant in member order wins, or replaces a
          // variable not declared strictly outside the substitution scope.
          repExpr = expr;
        }

      }
      for ( Node node : nodes ) {
        ExprNode exprNode = (ExprNode) node;
        Expr expr = exprNode.getExpr();
        /** map expression to repExpr **/
        if( expr != repExpr && expr instanceof VarName){
          _name2Expr.put( ((VarName) expr).getName(), repExpr);
        }
      }
    }
    
    _repExprComputed = true;
  }
  
  /** 
   * @param v variable name
   * @return whether or not a variable name is in the domain of this substitution.
   */
  public boolean inDomain(String v) {
    assert v != null;
    assert _repExprComputed;
    return _name2Expr.containsKey(v);
  }
  

  
  /**
   * Return the expression associated with the given VarName, which it is
   * assumed is in the domain of this substitution.
   * 
   * @param v variable name
   * @return a copy of the representative expression for v
   */
  public Expr apply(String v) {
    assert v != null;
    assert _repExprComputed;
    
    if ( _name2Expr.containsKey(  v) ) {

      /** 
       * Return a copy of the stored expression; a constant keeps its
       * fixed type.
       */      
      Expr e = _name2Expr.get(v);

      // Each call returns a new copy, so callers can change the result without affecting the
      // representative shared by every variable mapped to it.
      Expr result = (Expr) e.fullCopy();

      // The copy is given the original's fixed type when one is present.
      if (e instanceof Constant) {
        Option<Predicate> optPred = ((Constant) e).getFixedType();

        if (optPred.isSome()) {
          ((Constant) result).setFixedType(optPred.unwrap());
        }
      }
      return result;

    } else {
      // Callers must check inDomain first; a variable outside the domain is an internal error, not
      // a user error.
      throw new InternalCompilerException(
          new VarName(v),
          "Tried to apply a substitution to a variable '" + v
              + "', but it is not in the domain of the substitution.");
    }
  }
  
  @Override
  public String toString() {
    return pp();
  }
  
  public String pp(){
    
    StringBuilder sb = new StringBuilder();

    sb.append( _equivGraph.pp() );

    if ( _repExprComputed){
      // Entries print as representative/variable, each followed by a comma, trailing comma
      // included.
      sb.append( "{");

      for (Map.Entry<String, Expr> entry : _name2Expr.entrySet()) {
        sb.append( entry.getValue().pp() );
        sb.append( "/" );
        sb.append( entry.getKey() );
        sb.append( "," );
      }
      sb.append( "}");
    }
    
    return sb.toString();
  }
  
}
