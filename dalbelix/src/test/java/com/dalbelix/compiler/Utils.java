/*
 * Test helpers that run a source string through the compiler pipeline up to a chosen RewriteStages
 * limit, then inspect the resulting Program. compileToStage wires the Program to an empty
 * workspace reader and an in-memory predicate table, parses it, and applies passes in a fixed
 * order. It returns early when the requested stage comes before the next gate or when errors have
 * been recorded. The remaining helpers walk compilation units and their clause lists to find
 * rules, constraints, predicates and problems. The assertion helper turns recorded errors into a
 * JUnit failure message.
 */
package com.dalbelix.compiler;

import com.dalbelix.common.VersionNumber;
import com.dalbelix.compiler.generic.FreezePredicatesWalk;
import com.dalbelix.compiler.generic.LocalNameRewrite;
import com.dalbelix.compiler.generic.ReplaceRefmodeWithInverseConstructorRewrite;
import com.dalbelix.compiler.passes.BindPredicateReferences;
import com.dalbelix.compiler.passes.EstablishTypeHierarchy;
import com.dalbelix.compiler.passes.FreezeVarDeclTypes;
import com.dalbelix.compiler.predicates.Predicate;
import com.dalbelix.connect.WorkspaceReader;
import com.dalbelix.datastructure.Option;

import datalog.ast.Clause;
import datalog.ast.CompilationUnit;
import datalog.ast.Constraint;
import datalog.ast.List;
import datalog.ast.Program;
import datalog.ast.Rule;

import java.util.ArrayList;

import org.junit.Assert;

import scala.collection.GenSet;
import scala.collection.Set;
import scala.collection.Set$;

public class Utils {

    /**
     * Uses FINISHED as the limit, so every gated stage runs unless a problem stops it; toString
     * lets callers pass builders as well as strings.
     */
    public static Program compile(CharSequence program) {
        assert program != null;
        return compileToStage(program.toString(), RewriteStages.FINISHED);
    }

    /**
     * Passes PARSING as the stage limit, so only the steps that PARSING reaches in compileToStage
     * are applied.
     */
    public static Program parse(String program) {
        assert program != null;
        return compileToStage(program, RewriteStages.PARSING);
    }

    /**
     * Compile a given program through rewrite stages if a given phase has not been reached yet.
     * 
     * @param program
     *            program to compile.
     * @param phase
     *            last phase in which to perform rewrites.
     * @return Program after rewrite steps. Some steps may not be run due to parse or
     *         compilation errors.
     */
    public static Program compileToStage(String program, RewriteStages phase) {
        assert program != null;
        assert phase != null;
        // The reader has no workspace content, so predicates come only from the test program and
        // the in-memory table.
        VersionNumber version = Main.getVersion();
        WorkspaceReader reader = WorkspaceReaders.empty(version);
        InMemoryPredicateInfoTable table = InMemoryPredicateInfoTable.newInstance();
        // wsReaders owns the reader and is shut down in the finally block, so every early return
        // still releases it.
        WorkspaceReaderSet wsReaders = new RegularWorkspaceReaderSet(reader);
        try {
            // CompilerOptions is accessed statically, so each call re-initializes it and sets the
            // version before parsing starts.
            CompilerOptions.initialize();
            CompilerOptions.setVersion(version);
            CompilerOptions.getProfiler().initialize("COMPILER", "junit");
            Input input = LegacyInput.newInstance("testBlock", program);
            Program p = CompilationUtils.parseAndPrep(input);
            // Run stage, lifetime and predicate table are attached before any pass runs, because
            // the later passes operate on this Program.
            p.setRunStage(Stage.FINAL);
            p.setLifetime(Lifetime.DATABASE);
            p.setPredicateTable(LegacyPredicateTable.newInstance(table, wsReaders));

            // Stops here when the requested phase orders before GENERICS by compareTo, or when
            // parsing already recorded errors.
            if (phase.compareTo(RewriteStages.GENERICS) < 0 || !noProblems(p)) {
                return p;
            }
            CompilationUtils.disambiguateNames(p);
            p.topdownRewrite(LocalNameRewrite.INSTANCE);
            p.computeScopeAndVarDecls();
            p.resetState();

            // Second gate: stops before name collection and type checking when the phase orders
            // before CHECKING or the generic rewrites produced errors.
            if (phase.compareTo(RewriteStages.CHECKING) < 0 || !noProblems(p)) {
                return p;
            }
            CompilationUtils.collectNewNames(p);
            CompilationUtils.initializeLanguageOptions(p);
            p.flushAttributes();

            // The type hierarchy and reference binding run even if name collection reported
            // problems; only the steps guarded by noProblems below are skipped.
            EstablishTypeHierarchy.exec(p);
            BindPredicateReferences.exec(p);

            if (noProblems(p)) {
                // find all variables that only appear once
                CompilationUtils.checkSolitaryVariables(p);
                CompilationUtils.processPredicateDeclarations(p);
            }
            // Refmode constructor creation is not guarded by noProblems, unlike the checks around
            // it, so it runs even after declaration-processing errors.
            CompilationUtils.createRefmodeConstructors(p);

            if (noProblems(p)) {
                FreezePredicatesWalk.exec(p);
                p.typeConstants();
            }
            if (noProblems(p)) {
                CompilationUtils.typeChecking(p);
            }
            // This rewrite and collectVarUses also run regardless of problems; tests that stop
            // before NORMALIZATION still see their effects.
            p.topdownRewrite(ReplaceRefmodeWithInverseConstructorRewrite.INSTANCE);

            p.collectVarUses();

            // Third gate: returns before freezing variable declaration types when the phase orders
            // before NORMALIZATION or any error exists.
            if (phase.compareTo(RewriteStages.NORMALIZATION) < 0 || !noProblems(p)) {
                return p;
            }
            FreezeVarDeclTypes.exec(p);
            CompilationUtils.applyPreNormalizationRewrites(p);

            // Recursion rewrites run only when the FINISHED stage is requested and
            // pre-normalization rewrites left no errors.
            if (phase.compareTo(RewriteStages.FINISHED) >= 0 && noProblems(p)) {
                CompilationUtils.applyPreRecursionRewrites(p);
                CompilationUtils.applyPostRecursionRewrites(p);
            }

            return p;
        } finally {
            wsReaders.shutdownWorkspaceReaders();
        }
    }


    /**
     * Scans compilation units in order and, within each, clauses in order, returning the first
     * Rule found; none when the program has no rules.
     */
    public static Option<Rule> getFirstRule(Program prg) {
        assert prg != null;
        for (CompilationUnit cu : prg.getCompilationUnitList()) {
            for (Clause c : cu.getClauseList()) {
                if (c instanceof Rule) {
                    Rule r = (Rule) c;
                    return Option.some(r);
                }
            }
        }
        return Option.none();
    }

    /**
     * Walks children by index through the NoTransform accessors, casting each child to Clause;
     * returns true on the first Constraint whose level equals the argument.
     */
    public static boolean hasConstraintAtLevel(Program p, int level) {
        assert p != null;
        assert level >= 0;
        for (CompilationUnit cu : p.getCompilationUnitListNoTransform()) {
            List<Clause> clauseList = cu.getClauseListNoTransform();
            for (int i = 0; i < clauseList.getNumChildNoTransform(); i++) {
                Clause c = (Clause) clauseList.getChildNoTransform(i);
                if (c instanceof Constraint && c.getLevel() == level) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same search as hasConstraintAtLevel but for Rule clauses, iterating the NoTransform clause
     * list directly.
     */
    public static boolean hasRuleAtLevel(Program p, int level) {
        assert p != null;
        assert level >= 0;
        for (CompilationUnit cu : p.getCompilationUnitListNoTransform()) {
            for (Clause c : cu.getClauseListNoTransform()) {
                if (c instanceof Rule && c.getLevel() == level) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the first predicate whose name matches exactly (case-sensitive equals); none when no
     * predicate has that name.
     */
    public static Option<Predicate> pred(Program p, String name) {
        assert p != null;
        assert name != null;
        for (Predicate pred : p.getAllPredicates()) {
            if (pred.getName().equals(name)) {
                return Option.some(pred);
            }
        }
        return Option.none();
    }

    @SafeVarargs
	public static <T> Set<T> newSet(T... items) {
        assert items != null;
        Set<T> result = Set$.MODULE$.empty();
        for (T item : items) {
            result = (Set<T>) ((GenSet<T>) result).$plus(item);
        }
        return result;
    }

    /**
     * Collects only the errors of each compilation unit, in unit order; warnings are not included.
     */
    public static java.util.List<Problem> getErrors(Program p) {
        assert p != null;
        java.util.ArrayList<Problem> problems = new ArrayList<Problem>();
        for (CompilationUnit cu : p.getCompilationUnitList()) {
            problems.addAll(cu.getErrors());
        }
        return problems;
    }
    
    /**
     * Only errors count here, so a program with warnings alone still passes.
     */
    public static boolean noProblems(Program p) {
        assert p != null;
        return getErrors(p).size() == 0;
    }
    
    /**
     * Unlike noProblems, checks both errors and warnings, comparing error ids by identity; returns
     * false at the first match.
     */
    public static boolean noProblem(ErrorMessages errCode, Program p) {
        assert errCode != null;
        assert p != null;
        for (CompilationUnit cu : p.getCompilationUnitList()) {
            for (Problem pb : cu.getErrors()) {
                if (pb.errorId() == errCode) {
                    return false;
                }
            }
            for (Problem pb : cu.getWarnings()) {
                if (pb.errorId() == errCode) {
                    return false;
                }
            }
        }
        return true;
    }
    
    /**
     * Exact inverse of noProblem: true as soon as any error or warning in any unit carries the
     * given id.
     */
    public static boolean hasProblem(ErrorMessages errCode, Program p) {
        assert errCode != null;
        assert p != null;
        for (CompilationUnit cu : p.getCompilationUnitList()) {
            for (Problem pb : cu.getErrors()) {
                if (pb.errorId() == errCode) {
                    return true;
                }
            }
            for (Problem pb : cu.getWarnings()) {
                if (pb.errorId() == errCode) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Asserts that there are no errors, and fails with message describing errors if there are some.
     */
    public static void assertNoProblems(Program prog) {
        // The check uses per-unit errors, while the message is built from the program's own error
        // list.
        if (!noProblems(prog)) {
            StringBuffer buf = new StringBuffer();
            buf.append("Code did not compile: ");
            // The first flag suppresses the separator before the first message, giving for example
            // "Code did not compile: m1; m2".
            boolean first = true;
            for (Problem prob : prog.getErrors()) {
                if (first) {
                    first = false;
                } else {
                    buf.append("; ");
                }
                buf.append(prob.message());
            }
            Assert.fail(buf.toString());
        }
    }
}
