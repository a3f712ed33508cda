package com.dalbelix.compiler.passes;

import com.dalbelix.common.Tuple2;
import com.dalbelix.common.Tuples;
import com.dalbelix.compiler.CompilerOptions;
import com.dalbelix.compiler.ErrorMessages;
import com.dalbelix.compiler.Problem;
import com.dalbelix.compiler.VarDecl;
import com.dalbelix.datastructure.BKTreeMap;
import com.dalbelix.datastructure.LevenshteinDistance;

import datalog.ast.ASTNode;
import datalog.ast.CompilationUnit;
import datalog.ast.Program;
import datalog.ast.Scope;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Reports pairs of variable names within a scope that are within the
 * configured edit distance of each other.  Enabled by warning pragma.
 */
public final class SimilarVarCheck {

  private SimilarVarCheck() {
    // suppress instantiation
  }
  
  public static void checkProgram(Program p) {
    // The walk starts from an empty BK tree using Levenshtein distance, because no scope encloses
    // the program root.
    checkNode(p, BKTreeMap.empty(LevenshteinDistance.INSTANCE));
  }
  
  /**
   * One shared placeholder value, since the tree is used only as a set of variable names.
   */
  private static final Object _dummy = new Object();

  /**
   * Recursive method (over AST nodes) to check.
   * <p>
   * @param node The node we're checking.
   * @param bk   The variable names declared in the enclosing scopes.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  private static void checkNode(final ASTNode node,
  																final BKTreeMap<String,Object> bk) {
  	// Starts as the enclosing scopes' tree. Only this node's children receive what this node adds.
  	BKTreeMap<String,Object> bkNew = bk;
    
    if (node instanceof CompilationUnit) {
    	CompilationUnit cu = (CompilationUnit) node;
    	
    	// Only perform the check if the pragma setting is present in the input
    	Map<ErrorMessages, Problem.Severity> severities = cu.getSeverities();

    	if (!severities.containsKey(ErrorMessages.SIMILAR_VAR) ||
            (severities.get(ErrorMessages.SIMILAR_VAR) == Problem.Severity.NONE)) {
    	  return;
    	}    	
          	         
    } else if (node instanceof Scope) {
    	Scope s = (Scope) node;
        
      // Add the named variables declared in the scope to the tree.
      for (VarDecl vd : s.getVarDecls()) {
        if (vd.isAnonymous()) continue;
        String name = vd.getName();
        // Names no longer than the edit distance are left out. With distance 2, "x" and "ab" are
        // within 2 of each other and of every other short name, so they would only cause noise.
        if (name.length() > CompilerOptions.getEditDistance()) {
          bkNew = bkNew.add(vd.getName(), _dummy);
        }
      }
      
      Set<Tuple2<String,String>> similarPairs = new LinkedHashSet<Tuple2<String,String>>();

      // Now we check for similar variable names in the scope with the new bk
      // tree containing the variables declared therein
      for (VarDecl vd : s.getVarDecls()) {
    		String name1 = vd.getName();
        if (name1.length() > CompilerOptions.getEditDistance()) {
      		// The lookup also finds names from enclosing scopes, and the name itself at distance
      		// 0.
      		Map<Integer, Map<String,Object>> results = bkNew.get(name1, CompilerOptions.getEditDistance());
      		for (Map<String,Object> map : results.values()) {
      			for (String name2 : map.keySet()) {
      			  // The self match is dropped, and each pair is recorded once in either order, so
      			  // (foo, fob) and (fob, foo) give one report.
      			  if (!name1.equals(name2) && 
      			  		!similarPairs.contains(Tuples.create(name1, name2)) && 
      			  				!similarPairs.contains(Tuples.create(name2, name1))) {
      			      similarPairs.add(Tuples.create(name1, name2));
      			  }
      			}		
      		}
        }    	
      }
      // LinkedHashSet reports pairs in the order they were found.
      for (Tuple2<String,String> pair : similarPairs) {
         ((ASTNode)s).problem(ErrorMessages.SIMILAR_VAR, 
         									pair.get1(), pair.get2());
      }
    }

    // Children get bkNew, so nested scopes are compared against this scope's names too.
    for (int i = 0; i < node.getNumChildNoTransform(); ++i) {
      ASTNode child = node.getChildNoTransform(i);
      checkNode(child, bkNew);
    }
        
  }

}
