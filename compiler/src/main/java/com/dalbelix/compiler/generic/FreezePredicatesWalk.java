/*
 * Fixes the argument types of predicates in each PredicateScope from type inference results.
 * execImpl first runs PredicateTypeInference over all compilation units once per level from 0 to
 * maxLevel and caches the map for each level. It then walks the program bottom-up, handing each
 * PredicateScope an AssumedArgumentTypes that answers from that cache. Polymorphic predicates
 * instead get the greatest lower bound of their bounds' upper bounds. Finally, it asserts that
 * variable declarations and uses are consistent.
 */
package com.dalbelix.compiler.generic;

import com.dalbelix.compiler.CompilerOptions;
import com.dalbelix.compiler.constraints.AssumedArgumentTypes;
import com.dalbelix.compiler.constraints.PredicateTypeInference;
import com.dalbelix.compiler.inference.InferenceResult;
import com.dalbelix.compiler.inference.IrBottom;
import com.dalbelix.compiler.inference.IrIntersection;
import com.dalbelix.compiler.inference.IrVariable;
import com.dalbelix.compiler.predicates.Polymorphic;
import com.dalbelix.compiler.predicates.Predicate;
import com.dalbelix.compiler.predicates.PredicateBound;
import com.dalbelix.datastructure.Option;

import datalog.ast.ASTNode;
import datalog.ast.CompilationUnit;
import datalog.ast.PredicateScope;
import datalog.ast.Program;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

public class FreezePredicatesWalk implements Walk {

    private final Program program;
    /**
     * This caches inference results by level, so each level is inferred at most once per walk.
     */
    private Map<Integer, Map<IrVariable, InferenceResult>> allInferredArgTypes = new LinkedHashMap<Integer, Map<IrVariable, InferenceResult>>();

    /**
     * The adapter always returns some value; a missing result becomes bottom, not none.
     */
    private AssumedArgumentTypes inferredArgTypes = new AssumedArgumentTypes() {

        @Override
        public Option<InferenceResult> currentArgType(
                Predicate pred, int i) {
            return Option.some(inferArgType(pred, i));
        }
    };

    public static void exec(Program program) {
        new FreezePredicatesWalk(program).execImpl();
    }

    private FreezePredicatesWalk(Program program) {
        this.program = program;
    }

    /**
     * On a cache miss, it gathers every CompilationUnit with a top-down walk and infers types for
     * the requested level only.
     */
    private Map<IrVariable, InferenceResult> allInferredArgTypes(int level) {
        Map<IrVariable, InferenceResult> result = allInferredArgTypes.get(level);
        if (result == null) {
            final Collection<CompilationUnit> units = new LinkedHashSet<CompilationUnit>();
            program.topdownWalk(new Walk() {
                public void apply(ASTNode node) {
                    if (node instanceof CompilationUnit) {
                        units.add((CompilationUnit)node);
                    }
                }
                
            });
            
            result = PredicateTypeInference.infer(program.getVarDeclFactory(), units, level);
            allInferredArgTypes.put(level, result);
        }
        return result;
    }

    private void execImpl() {
        int maxLevel = program.maxLevel();
        // The profiler brackets only the precomputation, so lookups during the later walk are
        // served from the cache.
        Object token = CompilerOptions.getProfiler().enter("allInferredArgTypes");
        for (int lev=0; lev <= maxLevel; lev++) {
            allInferredArgTypes(lev);
        }
        CompilerOptions.getProfiler().exit(token);
        program.bottomupWalk(this);
        assert(program.checkVarDeclAndUses());
    }
    
    private InferenceResult inferArgType(Predicate p, int i) {
        if (p.isPolymorphic()) {
            // The result starts at TOP and is narrowed by glb with each bound's upper bound; with
            // no bounds it stays TOP.
            InferenceResult res = IrIntersection.TOP;
            for (PredicateBound polyBound : ((Polymorphic)p).getPredicateBounds()) {
                res = res.glb(polyBound.getUpperBound());
            }
            return res;
        }
        IrVariable myvar = new IrVariable(p, i);
        // This requires the predicate to have a level; unwrap is called without checking it.
        InferenceResult result = allInferredArgTypes(p.getLevel().unwrap()).get(myvar);
        // An argument with no inferred entry is treated as bottom.
        if (result == null) {
            result = IrBottom.INSTANCE;
        }
        return result;
    }

    public <T extends ASTNode> void apply(ASTNode<T> node) {
        if (node instanceof PredicateScope) {
            PredicateScope scope = (PredicateScope) node;

            scope.freezePredicateTypes(inferredArgTypes);
        }
    }

}
