package com.dalbelix.compiler.generic;

import com.dalbelix.compiler.CompilationUtils;
import com.dalbelix.compiler.CompilerOptions;

import datalog.ast.ASTNode;

/**
 * Groups of rewrites that are run together.
 */
public class RewriteGroups {
  /**
   * Runs the rewrites of the functional phase (rewrite phase 5):
   * equalities to applications, lifting of expressions and normalization
   * of helper structures, checking var decls and uses after each step.
   */
    public static void FUNCTIONAL_rewrites(ASTNode node) {
        assert node != null;
        
        // The caller's phase is saved so is$Final can be called with it again when this group
        // ends.
        final int currentRewritePhase = node.state().rewritePhase;

        node.enterRewritePhase(5);

        node.is$Final(5);

        node.swap(node.bottomupRewrite(EqToApplicationRewrite.INSTANCE));
        // Each step is followed by resetState and a var-decl check whose message names that step,
        // so a broken scope is reported where it first appears.
        node.resetState();
        CompilationUtils.checkVarDeclAndUses(node.getProgram(),
                                             "after FUNCTIONAL.EqToApplicationRewrite");

        node.swap(node.bottomupRewrite(LiftExprBottomUpRewrite.INSTANCE));
        node.resetState();
        CompilationUtils.checkVarDeclAndUses(node.getProgram(),
        		                                    "after FUNCTIONAL.LiftExprBottomUpRewrite");
        // Order matters: equalities become applications, then expressions are lifted, and helper
        // structures are normalized last. checkNormalizedTree runs only when assertions are
        // enabled.
        normalizeHelperStructures(node); 
        node.resetState();
        assert node.checkNormalizedTree();
        CompilationUtils.checkVarDeclAndUses(node.getProgram(),
                                             "after FUNCTIONAL.normalizeHelperStructures");

        node.is$Final(currentRewritePhase);
    }

    /**
     * Rewrite away with, where and if
     */
    public static void normalizeHelperStructures(ASTNode node) {
    	assert node!= null;

    	// The token returned by enter must be passed to exit to close this profiling section.
    	Object token = CompilerOptions.getProfiler().enter("normalizeHelperStructures");

    	// Conditionals, with and where are removed together in a single bottom-up pass.
    	ComposedRewrite composedRewrite = new ComposedRewrite(
                ConditionalBottomUpRewrite.INSTANCE, 
                WithBottomUpRewrite.INSTANCE, 
                WhereBottomUpRewrite.INSTANCE);
    	node.swap(node.bottomupRewrite(composedRewrite));
        
      CompilerOptions.getProfiler().exit(token); 
        
    }
}
