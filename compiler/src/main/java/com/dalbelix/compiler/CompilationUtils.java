/*
 * Compiles a parsed Datalog program into per-level protobuf results. Parsing builds a fresh
 * Program holding one CompilationUnit and attaches the block name, file name, stage, lifetime and
 * logic sort. compileFrontendLBtoLB then attaches a predicate table and calls compileMultiLevel.
 * compileMultiLevel splits the program by level and passes each level's program to
 * compileAndGenerate, which runs compilePerLevel and turns the outcome into results.
 * compilePerLevel runs a fixed sequence of name collection, checks, rewrites and optimizations on
 * the shared Program, stops after several stages if errors exist, and calls CompilerOptions.erase
 * on each exit that follows its CompilerOptions.duplicateTop call.
 */
package com.dalbelix.compiler;

import com.google.common.base.Charsets;
import com.dalbelix.compiler.generic.ArithmeticRewrite;
import com.dalbelix.compiler.generic.CasesValidation;
import com.dalbelix.compiler.generic.ConditionalBottomUpRewrite;
import com.dalbelix.compiler.generic.FreezePredicatesWalk;
import com.dalbelix.compiler.generic.HoistWalk;
import com.dalbelix.compiler.generic.InitializeDefaultPredicatePropertiesWalk;
import com.dalbelix.compiler.generic.InitializePredicatePropertiesWalk;
import com.dalbelix.compiler.generic.LiftExprBottomUpRewrite;
import com.dalbelix.compiler.generic.LiteralRewrite;
import com.dalbelix.compiler.generic.NameAnalysisRewrite;
import com.dalbelix.compiler.generic.NegationValidation;
import com.dalbelix.compiler.generic.PolymorphicAtomRewrite;
import com.dalbelix.compiler.generic.PulseDeltaInsertionRewrite;
import com.dalbelix.compiler.generic.ReplaceRefmodeWithInverseConstructorRewrite;
import com.dalbelix.compiler.generic.SimpleAtomRewrite;
import com.dalbelix.compiler.generic.Walk;
import com.dalbelix.compiler.generic.WhereBottomUpRewrite;
import com.dalbelix.compiler.inference.InferenceResult;
import com.dalbelix.compiler.logger.Logger;
import com.dalbelix.compiler.passes.BindPredicateReferences;
import com.dalbelix.compiler.passes.DynamicConstraintCheck;
import com.dalbelix.compiler.passes.EntityCheck;
import com.dalbelix.compiler.passes.EntityInsertion;
import com.dalbelix.compiler.passes.EstablishTypeHierarchy;
import com.dalbelix.compiler.passes.FoldConstants;
import com.dalbelix.compiler.passes.FreezeVarDeclTypes;
import com.dalbelix.compiler.passes.NoDeclarationCheck;
import com.dalbelix.compiler.passes.SimilarVarCheck;
import com.dalbelix.compiler.predicates.Predicate;
import com.dalbelix.compiler.predicates.PredicateUtils;
import com.dalbelix.compiler.properties.PredicateProperty;
import com.dalbelix.compiler.util.Libraries;
import com.dalbelix.connect.WorkspaceReader;
import com.dalbelix.datastructure.Option;
import com.dalbelix.datastructure.Strings;

import datalog.ast.ASTNode;
import datalog.ast.Clause;
import datalog.ast.CompilationUnit;
import datalog.ast.Constraint;
import datalog.ast.List;
import datalog.ast.Program;
import datalog.ast.Rule;
import datalog.ast.TypeConstraint;
import datalog.ast.VarName;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.PropertyConfigurator;

/**
 * Holder of static compilation steps; the steps share state only through the Program passed in and
 * the static CompilerOptions.
 */
public class CompilationUtils 
{
    /**
     * Private so the class cannot be instantiated; all members are static.
     */
    private CompilationUtils(){}

    /**
     * Get the default block name based on the file name of the given file.  In
     * this case, it is the filename, with its extension removed.
     *
     * @param file The file to calculate the default block name for.
     * @return The default block name
     */
    public static String getDefaultBlockName(File file)
    {
        String name = file.getName();
        int indexOfDot = name.lastIndexOf('.');
        // A dot at index 0 (a name like ".rules") or no dot keeps the whole name; otherwise only
        // the last extension is cut, so "a.b.logic" gives "a.b".
        if(indexOfDot == 0 || indexOfDot == -1)
            return name;
        return name.substring(0, indexOfDot);
    }

    /**
     * Parse a program string into a new Program object and detect and parse
     * a module in it.
     *
     * @param text      The input text
     *
     * @param blockName The name of the block.
     *
     * @param fileName A description of the origin of the logic text (usually a file name)
     *
     * @return The program AST.
     */
    public static Program parseAndPrepModule(String text, String blockName, String fileName)
    {
        assert text != null;
        assert blockName != null;
        assert fileName != null;
        // The profiler token returned by enter must be passed back to exit at the end of this
        // method.
        Object profileToken = CompilerOptions.getProfiler().enter("parseAndPrep");
        Program p = new Program();
        // State is reset and the rewrite phase set to -1 before parsing so the parser works on a
        // clean, unrewritten tree.
        p.state().reset();
        p.enterRewritePhase(-1);
        try {
            // Any exception from the parser, checked or not, is wrapped in an
            // InternalCompilerException tied to this program.
            CompilationUnit unit = p.parser.parse(new StringReader(text), blockName, Option.some(fileName)); 
            unit.setBlockName(blockName);
            unit.setFileName(fileName);
            p.getCompilationUnits().addChild(unit);
        } catch (Exception e) {
        	throw new InternalCompilerException(p, e);
        }
        // Module detection runs only on a parse without errors, since it reads the parsed clauses.
        if (!p.hasErrors()) {
            try {
                // The module name comes from the file name without its extension, not from
                // blockName; the returned Program may be a new object, so state is reset on it.
                p = ModuleParse.detectAndParseModule(getDefaultBlockName(new File(fileName)), p);
                p.resetState();
            } catch (ModuleParse.ParseException pe) {
                // A module parse failure becomes a problem on the program instead of propagating.
                p.addProblem(pe.getProblem());
           }
        }
        // The pretty-print is only built when the log level is at least INFO and the MISC category
        // is on, which avoids printing large programs needlessly.
        if(CompilerOptions.logLevel().compareTo(Logger.Level.INFO) >= 0 &&
                CompilerOptions.logging().contains(Logger.Category.MISC))
        {
            String message = "Parsed program: " + p.pp();
            CompilerOptions.getLogger().log(Logger.Level.INFO, 
                    Logger.Category.MISC, message);
        }

        CompilerOptions.getProfiler().exit(profileToken);
        return p;
    }

    /**
     * Parse a program string into a new Program object and apply the
     * logic sort, stage and lifetime of the input.
     *
     * @param    inp		     The input file or text 
     *
     * @return The parsed program AST.
     */
    public static Program parseAndPrep(Input inp)
    {
        assert inp != null;
        // Only LegacyInput is handled; any other Input type fails here with a ClassCastException.
        LegacyInput linp = (LegacyInput) inp;
        Object profileToken = CompilerOptions.getProfiler().enter("parseAndPrep");
        Program p = new Program();
        p.state().reset();
        p.enterRewritePhase(-1);
        try {
            // The parser gets no file name; the file name is only set on the unit afterwards, and
            // only when the input has one.
            CompilationUnit unit = p.parser.parse(new StringReader(linp.getText()), linp.getBlockName(), Option.<String>none());
            unit.setBlockName(linp.getBlockName());
            if (linp.getFileName().isSome())
               unit.setFileName(linp.getFileName().unwrap());
            p.getCompilationUnits().addChild(unit);
        } catch (Exception e) {
        	throw new InternalCompilerException(p, e);
        }

        if (!p.hasErrors()) {
            // Only the last colon-separated segment is used as the module name, so a block name
            // "proj:lib:rules" gives "rules"; a name with no colon is used whole.
            String[] parts = linp.getBlockName().split(":");
            try {
                p = ModuleParse.detectAndParseModule(parts[parts.length-1], p);
                // A successfully detected module is itself reported, since blocks given this way
                // are compiled separately.
                p.problem(ErrorMessages.BLOCK_SEPARATE_COMPILATION);
            } catch (ModuleParse.ParseException pe) {
                // When module detection fails, the problem is reported only if some clause has
                // level above 0.
                boolean error = false;
                for(CompilationUnit unit : p.getCompilationUnits())
                    for(Clause clause : unit.getClauses())
                        error |= clause.getLevel() > 0;
                // we only report a separate compilation error if the user put 
                // some meta-block level clauses in the block
                if (error)
                    p.problem(ErrorMessages.BLOCK_SEPARATE_COMPILATION);
            }
        }

        // A logic sort takes precedence over explicit stage and lifetime; its compile stage and
        // lifetime must agree with any already set on the program, otherwise an inconsistency
        // problem names both values.
        Option<LogicSort> optSort = linp.getLogicSort();
        if (optSort.isSome()) {
           LogicSort sort = optSort.unwrap();
           p.setLogicSort(sort); 
           Stage stage = sort.getCompileStage();
           if (p.hasRunStage() && stage != p.getRunStage())
              p.problem(ErrorMessages.INCONSISTENT_STAGE, stage, p.getRunStage());
           else
              p.setRunStage(stage);
           Lifetime lifetime = sort.getCompileLifetime();
           if (p.hasLifetime() && lifetime != p.getLifetime()) 
              p.problem(ErrorMessages.INCONSISTENT_LIFETIME, lifetime, p.getLifetime());
           else
              p.setLifetime(lifetime);
        } else {
           // Without a logic sort, the input's stage and lifetime are applied separately, and only
           // when present.
           Option<Stage> optStage = linp.getStage();
           Option<Lifetime> optLifetime = linp.getLifetime();
           if (optStage.isSome())
              p.setRunStage(optStage.unwrap());
           if (optLifetime.isSome())
              p.setLifetime(optLifetime.unwrap());
        }

        if(CompilerOptions.logLevel().compareTo(Logger.Level.INFO) >= 0 &&
                CompilerOptions.logging().contains(Logger.Category.MISC))
        {
            String message = "Parsed program:\n" + p.pp();
            CompilerOptions.getLogger().log(Logger.Level.INFO, 
                    Logger.Category.MISC, message);
        }

        CompilerOptions.getProfiler().exit(profileToken);
        return p;
    }

    /**
     * In the Parsed program, this method disambiguates all names and computes
     * the enclosing clause/scope information.
     *
     * @param p The Program to compute scope/variable information for.
     */
    public static void disambiguateNames(Program p)
    {
        Object profileToken = CompilerOptions.getProfiler().enter("disambiguateNames");
        // Name analysis runs first; the phase is then moved to 1 and marked final before rewrites
        // are triggered, so scopes and variable declarations are computed on the rewritten tree.
        p.bottomupRewrite(NameAnalysisRewrite.INSTANCE);
        p.enterRewritePhase(1);
        p.is$Final(1);
        p.resetState();
        p.triggerRewrites();
        // Nested profiler token; it is exited before the outer token, keeping enter and exit calls
        // balanced.
        Object scopeTokenComputeScope = CompilerOptions.getProfiler().enter("computeScopeAndVarDecls");
        p.computeScopeAndVarDecls();
        CompilerOptions.getProfiler().exit(scopeTokenComputeScope);
        CompilerOptions.getProfiler().exit(profileToken);
    }
    
    /**
     * The values are strings; elimRedundantAtoms and filterEqualities compare against "true", and
     * optimization parses constantFoldLevel as an integer run count, so "2" means two folding
     * passes before and two after DNF.
     */
    private static void initializeOptimizerOptions(Program p)
    {
        p.optimizationSettings.put("filterEqualities","true");
        p.optimizationSettings.put("linearRecursion","false");
        p.optimizationSettings.put("elimRedundantAtoms","true");
        p.optimizationSettings.put("compileTimeDerivedOnlyUnfolding","false");
        p.optimizationSettings.put("removeInconsistent","true");
        p.optimizationSettings.put("constantFoldLevel","2");
    }

    /** Initialize predicate properties and default predicate properties
      * in the compilation units and the program. */
    public static void initializeLanguageOptions(Program p)
    {
        // Each unit gets its declared predicate properties and then its defaults; the default walk
        // then runs once more on the whole program.
        for (CompilationUnit unit : p.getCompilationUnits()) {
           unit.topdownWalk(InitializePredicatePropertiesWalk.REGULAR);
           unit.topdownWalk(InitializeDefaultPredicatePropertiesWalk.REGULAR);
        }
        p.topdownWalk(InitializeDefaultPredicatePropertiesWalk.REGULAR);
    }

    /**
     * Removes the constraints that are only declarations.
     *
     * @param p The program for which unneeded declarations will be removed.
     */
    private static void removeUnneededDeclarations(Program p)
    {
        assert p != null;
        Object profileToken = CompilerOptions.getProfiler().enter("removeUnneededDeclarations");
        // Each unit's clause list is rebuilt in its original order without the constraints for
        // which isOnlyDeclaration holds; all other clauses are kept.
        for(CompilationUnit unit : p.getCompilationUnits())
        {
            List<Clause> clauses = new List<Clause>();
            for(Clause c : unit.getClauses())
            {
                if(c instanceof Constraint && ((Constraint)c).isOnlyDeclaration())
                    continue;
                clauses.add(c);
            }
            unit.setClauseList(clauses);
        }
        CompilerOptions.getProfiler().exit(profileToken);
    }

    /**
     * Remove all rules that declare a predicate property.
     *
     * @param p The program from which predicate properties will be removed.
     */
    private static void removePredicateProperties(Program p)
    {
        assert p != null;
        // A rule is kept only when it declares no predicate property; every clause that is not a
        // rule is kept.
        for(CompilationUnit unit : p.getCompilationUnits())
        {
            List<Clause> clauses = new List<Clause>();
            for(Clause c : unit.getClauses())
            {
                if(c instanceof Rule)
                {
                    Rule r = (Rule)c;
                    Option<PredicateProperty<?>> optProp = r.getPredicatePropertyDeclaration();
                    if (optProp.isNone())
                       clauses.add(c);
                }
                else
                    clauses.add(c);
            }
            unit.setClauseList(clauses);
        }
    }

    public static void typeChecking(Program p)
    {
        Object profileToken = CompilerOptions.getProfiler().enter("typeChecking");
        // Error checking and negation validation run only when the front end is enabled; the
        // sealing check below runs in either case.
        if(CompilerOptions.isFrontEndEnabled())
        {
            Object errorCheckToken = CompilerOptions.getProfiler().enter("errorCheck");
            p.errorCheck();                        // check for errors in program
            p.topdownWalk(NegationValidation.INSTANCE);
            CompilerOptions.getProfiler().exit(errorCheckToken);
        }
        
        for(CompilationUnit unit : p.getCompilationUnits())
            unit.checkSealing();                  // check for violations of sealing
        
        CompilerOptions.getProfiler().exit(profileToken);
    }

    /**
     * Apply the pre-normalization rewrites. This includes lifting arithmetic
     * operations, nested expressions, conditionals and where clauses out of
     * the rules, followed by the program-wide pre-normalization rewrites.
     *
     * @param p The Program
     */
    public static void applyPreNormalizationRewrites(Program p)
    {
        assert p != null;
        Object profileToken = CompilerOptions.getProfiler().enter("applyPreNormalizationRewrites");
        // lift nested expressions

        for(CompilationUnit unit: p.getCompilationUnits())
            for(Clause clause: unit.getClauses())
                if(clause instanceof Rule)
                {
                    // Per rule, in this order: arithmetic, nested expressions, conditionals, then
                    // where clauses; flushAttributes then drops attributes cached on the clause
                    // before its rewrite.
                    clause.bottomupRewrite(ArithmeticRewrite.INSTANCE);
                    clause.bottomupRewrite(LiftExprBottomUpRewrite.INSTANCE);
                    clause.bottomupRewrite(ConditionalBottomUpRewrite.INSTANCE);
                    clause.bottomupRewrite(WhereBottomUpRewrite.INSTANCE);
                    clause.flushAttributes();
                }

        // Resets program state once all clauses are rewritten, so later passes recompute rather
        // than reuse values from before the lifting.
        p.resetState();

        // Each checkVarDeclAndUses call asserts that variable declarations and uses still match;
        // the label only appears in debug dumps.
        checkVarDeclAndUses(p, "initialLifting");

        Object fixTypesToken = CompilerOptions.getProfiler().enter("fixTypesForVariable");
        // Variable types are fixed after lifting, since the lifting rewrites may introduce new
        // variables.
        p.fixTypesForVariables();
        checkVarDeclAndUses(p, "after fixTypesForVariable");
        CompilerOptions.getProfiler().exit(fixTypesToken);

        checkVarDeclAndUses(p, "after liftSignaturedPredicates");

        Object prePolymorphismToken = CompilerOptions.getProfiler().enter("applyPrePolymorphismRewrites");
        p.applyPrePolymorphismRewrites();
        CompilerOptions.getProfiler().exit(prePolymorphismToken);

        checkVarDeclAndUses(p, "after applyPrePolymorphismRewrites");

        // remove predicate properties in all rules
        removePredicateProperties(p);

        // simple atom rewrite runs before the polymorphic atom rewrite
        p.topdownRewrite(SimpleAtomRewrite.INSTANCE);
        // Runs after the simple atom rewrite; the two rewrites use opposite traversal orders.
        p.bottomupRewrite(PolymorphicAtomRewrite.INSTANCE);


        Object preNormalizationToken = CompilerOptions.getProfiler().enter("applyPreNormalizationRewrites");
        p.applyPreNormalizationRewrites();
        CompilerOptions.getProfiler().exit(preNormalizationToken);

        checkVarDeclAndUses(p, "after applyPreNormalizationRewrites");
        Object negatedExistentialToken = CompilerOptions.getProfiler().enter("negatedExistentialRewrite");
        // The negated existential rewrite runs after the program-wide pre-normalization rewrites.
        p.negatedExistentialRewrite();
        CompilerOptions.getProfiler().exit(negatedExistentialToken);
        // Refmode references are replaced with inverse constructor calls, which relies on
        // createRefmodeConstructors having run before this method in compilePerLevel.
        p.topdownRewrite(ReplaceRefmodeWithInverseConstructorRewrite.INSTANCE);
        // Variable uses are recollected so that the final check sees the rewritten clauses.
        p.collectVarUses();
        checkVarDeclAndUses(p, "after negatedExistentialRewrite");
        CompilerOptions.getProfiler().exit(profileToken);
    }

    /**
     * Apply the passes that must be done just before recursion checking.
     *
     * @param p The Program AST.
     */
    public static void applyPreRecursionRewrites(Program p)
    {
        Object profileToken = CompilerOptions.getProfiler().enter("applyPreRecursionRewrites");
        checkVarDeclAndUses(p, "begin applyPrerecursion");
        // Cached attributes are dropped and then cached again from the current tree before the
        // program-wide pre-recursion rewrites read them.
        p.flushAttributes();
        p.cacheAttributes();
        p.applyPreRecursionRewrites();

        //bottomup rule to insert node entity extension.
        p.bottomupRewrite(EntityInsertion.INSTANCE);

        // Only evaluated when assertions are enabled, as in checkVarDeclAndUses.
        assert p.checkVarDeclAndUses(); 

        CompilerOptions.getProfiler().exit(profileToken);
    }

    /**
     * Create a temp file in DOT format for the Rule Dependency Graph of the
     * program and report its location on standard error.
     * 
     * @param p
     *            The Program to output the Rule Dependency Graph for.
     * @param showImplicit
     *            Whether or not to include the 'implicit' dependencies.
     */
    public static void writeDotRDG(Program p, boolean showImplicit)
    {
        File f;
        OutputStreamWriter osw;
        try
        {
            // The file is created in the default temporary directory with prefix "rdg" and suffix
            // ".dot".
            f = File.createTempFile("rdg", ".dot");
            // The writer is opened, flushed and closed with UTF-8 encoding before the path is
            // printed.
            osw = new OutputStreamWriter(new FileOutputStream(f),Charsets.UTF_8); 
            osw.flush();
            osw.close();
            System.err.println("Dumped rule dependency graph to "+ f);
        } catch (IOException ioe)
        {
            // An IOException is reported on standard error and not rethrown, so compilation
            // continues.
            System.err.println("IOException while trying to dump rule dependency graph");
        }
    }

    /**
     * Apply the passes that must be done just after recursion checking.
     *
     * @param p
     *            The program
     */
    public static void applyPostRecursionRewrites(Program p)
    {
        Object profileToken = CompilerOptions.getProfiler().enter("applyPostRecursionRewrites");

        // Only the presence of the environment variable matters, not its value; the same holds for
        // LB_SHOW_IMPLICIT.
        if (System.getenv().containsKey("LB_COMPILER_WRITE_RDG"))
        {
            boolean showImplicit = System.getenv().containsKey("LB_SHOW_IMPLICIT");
            writeDotRDG(p, showImplicit);
        }

        // Negation normal form is produced before head atoms are reordered and before
        // optimization.
        NNFRewrite(p);

        checkVarDeclAndUses(p, "after NNFRewrite");

        // The tree is frozen for rewriting before the head-atom reordering and optimization that
        // follow.
        p.freezeTreeForRewrite();
        reorderHeadAtoms(p);
        checkVarDeclAndUses(p, "reorderHeadAtoms");
        optimization(p);

        extensionRewrites(p);

        // now compute constraint lists
        Object filterConstraintsToken = CompilerOptions.getProfiler().enter("filterConstraints");
        // Constraint lists are computed last, from the clauses left after optimization.
        p.filterConstraints();
        CompilerOptions.getProfiler().exit(filterConstraintsToken);

        CompilerOptions.getProfiler().exit(profileToken);
    }

    /**
     * Check for solitary variables in a program
     */
    public static void checkSolitaryVariables(Program p) {
       // The anonymous walk calls checkSolitaryVariables on each node visited top-down; problems
       // are reported by the nodes themselves.
       p.topdownWalk(new Walk() {
          public void apply(ASTNode n) {
             n.checkSolitaryVariables();
          }
       });
    }

    /**
     * Parse an Input of LB source into a Program. If the environment variable
     * LB_BLOXCOMPILER_LOG_CONF is set, log4j is configured from the file it
     * names first.
     *
     * @param inp			The Input to parse.
     *
     * @return The parsed program.
     */
    public static Program parseAndPrepFile(Input inp)
    {
            // When the variable is set, log4j is configured from that file on each call, before
            // parsing.
            String logConfigFile = System.getenv("LB_BLOXCOMPILER_LOG_CONF");
            if (logConfigFile != null)
                PropertyConfigurator.configure(logConfigFile);

            Program p = CompilationUtils.parseAndPrep(inp);
            return p;
    }

   public static MultiResult<ProtoBufResult> compileFrontendLBtoLB(
            Program p,
            InMemoryPredicateInfoTable inMemoryTable, 
            WorkspaceReaderSet wsReaders,             
            Libraries libraries) {
      assert p != null;
      assert inMemoryTable != null;
      assert wsReaders != null;
      assert libraries != null;

      // A program that already has errors is not compiled; the errors and warnings are returned as
      // they are.
      if(p.hasErrors())
         return Result.newError(p.getErrors(), p.getWarnings());

      // Workspace readers are prepared up to the program's highest level before the predicate
      // table is built from them and the in-memory table.
      int maxLevel = p.maxLevel();
      wsReaders.initializeWithLevel(maxLevel);
      PredicateTable ptable = LegacyPredicateTable.newInstance(inMemoryTable,
                                                               wsReaders);
      // The table is attached to p so that compileAndGenerate can hand it to each level's program.
      p.setPredicateTable(ptable);
      return compileMultiLevel(p, inMemoryTable, wsReaders);
   } // compileFrontendLBtoLB(Program, ...)

   public static void checkVarLevelBinding(Program p)
   {
      assert p != null;

      // Level of the program as a whole; variables are checked against it.
      final int progLevel = p.getLevel();

      p.topdownWalk(new Walk() {
            public <T extends ASTNode> void apply(ASTNode<T> n) {
               assert n != null;
               // Every VarName in the tree is visited; one whose level exceeds the program's level
               // is reported, e.g. a variable at level 2 in a level-1 program gets
               // VAR_UNBOUND_LEVEL with the name, 2 and 1.
               if(n instanceof VarName) { // more specific than ExtensionOrName
                  VarName v = (VarName) n;

                  // make sure the var's level is not greater than the program's level
                  int vLevel = v.level();
                  if(vLevel > progLevel)
                     n.problem(ErrorMessages.VAR_UNBOUND_LEVEL, v.getName(),vLevel,progLevel);

              }
            } // apply
         }); // topdownWalk

   } // checkVarLevelBinding

    // compile for each level
    public static void compilePerLevel(Program p)
    {
        // The profiler token must be exited on each return path below.
        Object profileToken = CompilerOptions.getProfiler().enter("compilePerLevel");
            
        checkVarLevelBinding(p);
        // This return happens before duplicateTop, so there is nothing to erase.
        if(p.hasErrors()) {
            CompilerOptions.getProfiler().exit(profileToken);
            return;
        }

        // Literal rewriting is the first rewrite applied, before any names are collected.
        LiteralRewrite.exec(p);

        checkVarDeclAndUses(p, "begin compilePerLevel");

        // Pushes a copy of the current compiler options; each later exit of this method calls
        // erase to drop it again.
        CompilerOptions.duplicateTop();
        assert CompilerOptions.version() != null;
        p.freezeTreeForRewrite();

        p.getLevel();

        // Predicates named in the program are registered and initialized before type hierarchies
        // are built and references are bound.
        collectNewNames(p);
        // Collection attributes are flushed so that the newly registered predicates are seen.
        p.flushCollectionAttributes();
        checkVarDeclAndUses(p, "after collectNewNames");
        if(p.hasErrors()) {
            CompilerOptions.getProfiler().exit(profileToken);
            CompilerOptions.erase();
            return;
        }

        Object initLanguageToken = CompilerOptions.getProfiler().enter("initializeLanguageOptions");
        // Predicate properties must exist before the type hierarchy is established and references
        // are bound.
        initializeLanguageOptions(p);
        p.flushAttributes();
        CompilerOptions.getProfiler().exit(initLanguageToken);
        Object typeHierarchyToken = CompilerOptions.getProfiler().enter("establishTypeHierarchy");
        EstablishTypeHierarchy.exec(p);
        CompilerOptions.getProfiler().exit(typeHierarchyToken);

        Object bindReferencesToken = CompilerOptions.getProfiler().enter("bindPredicateReferences");
        // Binding failures stop compilation, because the later passes work on bound predicate
        // references.
        BindPredicateReferences.exec(p);
        if (p.hasErrors()) {
           CompilerOptions.getProfiler().exit(profileToken);
           CompilerOptions.erase();
           return;
        }
        CompilerOptions.getProfiler().exit(bindReferencesToken);


        Object solitaryVarToken = CompilerOptions.getProfiler().enter("checkSolitaryVariables");
        // Solitary-variable problems are reported without stopping compilation at this point.
        checkSolitaryVariables(p);
        CompilerOptions.getProfiler().exit(solitaryVarToken);

        //conversion from type declarations to argument types
        processPredicateDeclarations(p);
        if (p.hasErrors()) {
           CompilerOptions.getProfiler().exit(profileToken);
           CompilerOptions.erase();
           return;
        }

        checkVarDeclAndUses(p, "after typeConstant");

        // enforce semantics for frozen predicates
        Object freezePredicatesToken = CompilerOptions.getProfiler().enter("freezePredicatesWalk");
        // Runs after processPredicateDeclarations, which marks predicates frozen.
        FreezePredicatesWalk.exec(p);
        CompilerOptions.getProfiler().exit(freezePredicatesToken);

        if (p.hasErrors()) {
           CompilerOptions.getProfiler().exit(profileToken);
           CompilerOptions.erase();
           return;
        }

        checkVarDeclAndUses(p, "after freezePredicate");

        // type constants 
        Object typeConstantsToken = CompilerOptions.getProfiler().enter("typeConstants");
        // Constants are typed after predicate argument types are known.
        p.typeConstants();
        CompilerOptions.getProfiler().exit(typeConstantsToken);

        checkVarDeclAndUses(p, "after typeConstant");

        // delta rewrites
        Object pulseDeltaToken = CompilerOptions.getProfiler().enter("pulseDeltaInsertionRewrite");
        // Delta atoms are inserted bottom-up after constants are typed.
        p.bottomupRewrite(PulseDeltaInsertionRewrite.INSTANCE);
        CompilerOptions.getProfiler().exit(pulseDeltaToken);

        checkVarDeclAndUses(p, "after pulseDeltaInsertion");
      
        Object refreshDerivationToken = CompilerOptions.getProfiler().enter("refreshHasDerivationRule");
        // Cached collections and views are flushed before the has-derivation flags are refreshed,
        // so the flags reflect rules added by the delta insertion.
        p.flushCollectionAttributes();
        p.flushViews();
        p.refreshHasDerivationRule();
        CompilerOptions.getProfiler().exit(refreshDerivationToken);

        checkVarDeclAndUses(p, "after refreshHasDerivationRule");
        Object noDeclarationToken = CompilerOptions.getProfiler().enter("NoDeclarationCheck");
        // These three checks record problems but do not stop compilation; their errors are checked
        // after typeChecking.
        NoDeclarationCheck.checkProgram(p);
        CompilerOptions.getProfiler().exit(noDeclarationToken);
  
        Object similarVarToken = CompilerOptions.getProfiler().enter("SimilarVarCheck");
        SimilarVarCheck.checkProgram(p);
        CompilerOptions.getProfiler().exit(similarVarToken);
 
        Object dynamicConstraintToken = CompilerOptions.getProfiler().enter("DynamicConstraintCheck");
        DynamicConstraintCheck.checkProgram(p);
        CompilerOptions.getProfiler().exit(dynamicConstraintToken);
  
        // Declaration-only constraints are removed after the checks above have used them.
        removeUnneededDeclarations(p);
 
        // type checking
        typeChecking(p);
        checkVarDeclAndUses(p, "after typeChecking");
        // This check catches errors from type checking and from the earlier checks that did not
        // stop compilation.
        if(p.hasErrors()) {
           CompilerOptions.getProfiler().exit(profileToken);
           CompilerOptions.erase();
           return;
        }
        
        // Entity checks
        Object entityCheckToken = CompilerOptions.getProfiler().enter("EntityCheck");
        // The entity check runs before ordering rules are created; errors from either stop
        // compilation.
        EntityCheck.checkProgram(p);
        CompilerOptions.getProfiler().exit(entityCheckToken);

        PredicateUtils.createOrderingRules(p);

        if (p.hasErrors()) {
           CompilerOptions.getProfiler().exit(profileToken);
           CompilerOptions.erase();
           return;

        }

        // Refmode constructors must exist before the pre-normalization rewrites replace refmode
        // references with inverse constructors.
        createRefmodeConstructors(p);

        // Variable declaration types are frozen before pre-normalization, which lifts expressions
        // into new variables.
        FreezeVarDeclTypes.exec(p);
        applyPreNormalizationRewrites(p);
        checkVarDeclAndUses(p, "after preNormalizationRewrites");

        applyPreRecursionRewrites(p);

        checkVarDeclAndUses(p, "after applyPreRecursionRewrites");
        // Errors from the pre-normalization or pre-recursion rewrites stop compilation before the
        // post-recursion rewrites.
        if (p.hasErrors())
        {
           CompilerOptions.getProfiler().exit(profileToken);
           CompilerOptions.erase();
           return;
        }

        applyPostRecursionRewrites(p);

        // perform some global sanity checks
        p.topdownWalk(CasesValidation.INSTANCE);

        checkVarDeclAndUses(p, "after applyPostRecursionRewrites");


        CompilerOptions.getProfiler().exit(profileToken);
        // Matches the duplicateTop call above on the path without errors.
        CompilerOptions.erase();

    }

    public static void processPredicateDeclarations(Program p) {
       Object profileToken = CompilerOptions.getProfiler().enter("processPredicateDeclarations");
       // Each predicate known to the program is processed in the order given by getAllPredicates.
       for (Predicate pred : p.getAllPredicates())
          processPredicateDeclaration(p, pred);
       CompilerOptions.getProfiler().exit(profileToken);
    }

    public static void processPredicateDeclaration(Program p, Predicate pred) {

       // Only predicates with a real type declaration are processed further.
       if (!p.hasRealTypeDeclaration(pred))
          return; 

       // predicate declaration exists - add it to the program
       p.addPredicateWithRealDeclaration(pred);

       // An already frozen predicate keeps its recorded argument types.
       if (pred.isFrozen())   // all set
          return;

       // Without a level no type declarations can be looked up; this also keeps
       // getPredicateErrorNode from unwrapping an empty level.
       if (pred.getLevel().isNone()) // no level known
          return;

       // record declared type in predicate
       for(int i = 0; i < pred.arity().intValue(); i++) {
           Option<InferenceResult> argType = p.declaredArgType(pred, i);
           // No type was inferred at all for this argument position.
           if (!argType.isSome()) {
              // No type information - report error
              ASTNode<?> errorNode = getPredicateErrorNode(p, pred);
              errorNode.problem(ErrorMessages.ARG_TYPE_UNDETERMINED, i, pred.getName());
           } else {
              // Some type information
              InferenceResult argTypeIr = argType.unwrap();

              // A result that is not a type is either inconsistent (several conflicting types) or
              // undetermined.
              if (!argTypeIr.isType()) {
                 // not a type
                 if (argTypeIr.isInconsistent()) {
                    // inconsistent
                    ASTNode<?> errorNode = getPredicateErrorNode(p, pred);
                    // The conflicting types are joined into an English list for the message.
                    errorNode.problem(ErrorMessages.ARG_TYPE_INCONSISTENT, i, pred.getName(),
                          Strings.listConjEnglish(argTypeIr.inconsistentTypes()));
                 } else {
                    // undetermined
                    ASTNode<?> errorNode = getPredicateErrorNode(p, pred);
                    errorNode.problem(ErrorMessages.ARG_TYPE_UNDETERMINED, i, pred.getName());
                 }
              } else {
                 // a type - save for later
                 pred.setArgType(argTypeIr.asType(), i);
              }
           }
       }
       // The predicate is frozen even if some arguments reported problems, so it is not processed
       // again.
       pred.setFrozen();
    }

    // determine error location for problem reporting
    private static ASTNode<?> getPredicateErrorNode(Program p, Predicate pred) {
       // A location that always exists
       ASTNode<?> errorNode = p;

       // clause enclosing the first type declaration at the predicate's level
       for(TypeConstraint tc : p.typeDeclarations(pred, pred.getLevel().unwrap())) {
          // Only the first declaration is used; the loop ends right after it.
          errorNode = tc.enclosingClause(); // go up from TypeAtom to the Constraint
          break;
       }

       // a real type declaration takes precedence
       for(Constraint constraint : p.realTypeDeclarations(pred)) {
          // Overrides any node chosen above, because a real type declaration is the most specific
          // location.
          errorNode = constraint;
          break;
       }

       return errorNode;
    }

    public static void createRefmodeConstructors(Program p) {
       assert p != null;

       Object profileToken = CompilerOptions.getProfiler().enter("createRefmodeConstructors");
       // A constructor is created only for refmode predicates that are not auto-numbered.
       for (Predicate pred : p.getAllPredicates()) {
          if (pred.isRefMode() && !pred.isAutoNumbered())
             p.createRefmodeConstructor(pred);
       }
       CompilerOptions.getProfiler().exit(profileToken);
    }

    public static MultiResult<ProtoBufResult> compileSingleLevel(Program p)
    {
        assert p != null;

        // Predicates are cleared so that compilePerLevel registers them afresh through
        // collectNewNames.
        p.clearPredicates();

        compilePerLevel(p);

        // A failed compile returns the errors and warnings tied to this program and its file name.
        if(p.hasErrors()) {
          return Result.newMultiResultInstance(p, p.getErrors(),
              p.getWarnings(), p.getFileName());
        } 

        ArrayList<ProtoBufResult> resultList = new ArrayList<ProtoBufResult>();
        // State is reset before the result is built from the compiled program.
        p.resetState();
        // The single result has an empty error list and the program's warnings.
        resultList.add(ProtoBufResult.newInstance(p, Collections.emptyList(),
                    p.getWarnings(), p.getFileName()));
        return MultiResult.newInstance(resultList);
    }

    public static void checkVarDeclAndUses(Program p, String label) {
       // A local constant; the debug dumps are printed only if it is changed to true.
       final boolean DEBUG = false;
       if (DEBUG) {
          System.err.println(" ******************** CheckVarDeclUses: "+label+" ********************* ");
          System.err.println(p.dumpTree());
       }
 
       // Only evaluated when assertions are enabled, so without them this method does nothing.
       assert p.checkVarDeclAndUses(); 

       if (DEBUG) {
          System.err.println(" ************************** END CheckVarDeclUses  ***************** ");
       }
    } // checkVarDeclAndUses

    private static MultiResult<ProtoBufResult> compileMultiLevel(
          Program p, 
          InMemoryPredicateInfoTable inMemoryTable, 
          WorkspaceReaderSet workspaceReaderSet)
    {
        Object profileToken = CompilerOptions.getProfiler().enter("compileMultiLevel");
    
        // The finally block exits the profiler token on each return path.
        try {


            checkVarDeclAndUses(p, "after computeScopeAndVarDecls");
            // Level consistency is checked first; any error at this point returns at once.
            p.levelCheck();
    
            // return now if any errors
            if(p.hasErrors()) {
                return Result.newError(p.getErrors(),p.getWarnings());
            }
    
            // Warnings from the whole program; compileAndGenerate appends each level's warnings to
            // this list.
            ArrayList<Problem> allWarnings = new ArrayList<Problem>();
            allWarnings.addAll(p.getWarnings());
    
            MultiResult<ProtoBufResult> generatedCodeResult = null;
            MultiResult<ProtoBufResult> level0Result = null;
    
            java.util.List<Program> level0Programs = new ArrayList<Program>();
            // Highest level used in the program; only a highest level of exactly 1 compiles a
            // separate level-1 program.
            int level = p.maxLevel();

            // The level-0 program is taken before any compilation, whether or not it is empty.
            Program level0Prog = p.programAtLevel(0,false);
            checkVarDeclAndUses(level0Prog,  "after retrieving level0Prog");
    
            if (level == 1) {
               Program maxLevelP = p.programAtLevel(level, false);
               checkVarDeclAndUses(maxLevelP,  "after retrieving maxLevelP");
               // A non-empty level-1 program is compiled before level 0; a failure returns at
               // once, so level 0 is not compiled.
               if (!maxLevelP.isEmpty()) {
                  java.util.List<Program> progsToCompile = new ArrayList<Program>();
                  progsToCompile.add(maxLevelP);
                  MultiResult<ProtoBufResult> result = compileAndGenerate(p,
                        progsToCompile,
                        inMemoryTable, workspaceReaderSet, allWarnings);
                  if (!result.success())
                     return result;
                  generatedCodeResult = result;
               }
            }
            if (!level0Prog.isEmpty())
               level0Programs.add(level0Prog);
           
    
            // A non-empty level-0 program is compiled; otherwise an empty program with p's stage,
            // lifetime, sort and names gives a single result without errors or warnings.
            if (level0Programs.size() > 0) {
               MultiResult<ProtoBufResult> result = compileAndGenerate(p,
                     level0Programs, inMemoryTable, workspaceReaderSet, allWarnings);
               if (!result.success())
                  return result;
               level0Result = result;
            } else {
               java.util.List<ProtoBufResult> results = new ArrayList<ProtoBufResult>();
               results.add(ProtoBufResult.newInstance(emptyProgram(p),
                           Collections.emptyList(), 
                           Collections.emptyList(), 
                           p.getFileName()));
               level0Result = MultiResult.newInstance(results);
            }
    
            // Level-1 results come before level-0 results; when there are no level-1 results, the
            // level-0 result is returned unchanged.
            MultiResult<ProtoBufResult> result = mergeMultiResults(generatedCodeResult, level0Result);
            return result;

        } finally {
            CompilerOptions.getProfiler().exit(profileToken);
        }
    }

    /**
     * Merge two results into a single multiresult, the results of the first
     * followed by those of the second.
     *
     * @param mr1 The first result, may be null
     * @param mr2 The second result, may be null
     * @return The merged result
     */
    protected static MultiResult<ProtoBufResult> mergeMultiResults(MultiResult<ProtoBufResult> mr1, MultiResult<ProtoBufResult> mr2)
    {
        // If either result is null the other is returned as it is; if both are null the result is
        // null.
        if (mr1 == null)
           return mr2;
        if (mr2 == null)
           return mr1;

        // A new list is built so that neither input result is changed.
        java.util.List<ProtoBufResult> results = new ArrayList<ProtoBufResult>();
        results.addAll(mr1.getResults());
        results.addAll(mr2.getResults());

        return MultiResult.newInstance(results);
    }

    // a wrapper for compilePerLevel()
    public static MultiResult<ProtoBufResult> compileAndGenerate(Program mainProgram,
          java.util.List<Program> programsToCompile, InMemoryPredicateInfoTable inMemoryTable, 
          WorkspaceReaderSet workspaceReaderSet, java.util.List<Problem> allWarnings)
    {
       Object profileToken = CompilerOptions.getProfiler().enter("compileAndGenerate");
    
       java.util.List<Program> generatedPrograms = new ArrayList<Program>();
       // -1 means no level seen yet; the first program sets the level, and every other program
       // must share it or an InternalCompilerException is thrown.
       int level = -1;

       // - get proto buffer - check against table - Warnings
       for (Program oneProgram : programsToCompile) {
          if (level == -1)
             level = oneProgram.getLevel();
          else if (oneProgram.getLevel() != level)
             throw new InternalCompilerException(oneProgram, "Program does not have the same level as all other programs passed to compileAndGenerate!");

          // Each level's program shares the main program's display names and predicate table, so
          // names resolve against the same table.
          oneProgram.setPredicateDisplayNameMap(mainProgram.getPredicateDisplayNameMap());
          oneProgram.setPredicateTable(mainProgram.getPredicateTable());

          compilePerLevel(oneProgram);

          // The reader is looked up after compiling; a missing reader for the level throws instead
          // of returning a result.
          Option<WorkspaceReader> optReader = workspaceReaderSet.getWorkspaceReaderForLevel(level);

          if(optReader.isSome()) {

             WorkspaceReader thisLevelReader = optReader.unwrap();

             // Warnings are added before the error check, so an error result still carries them.
             allWarnings.addAll(oneProgram.getWarnings());

             // The first program with errors ends the loop; programs after it are not compiled.
             if (oneProgram.hasErrors())
             {
                CompilerOptions.getProfiler().exit(profileToken);
                return Result.newMultiResultInstance(oneProgram,
                      oneProgram.getErrors(),
                      allWarnings,
                      oneProgram.getFileName());
             }
    
             if(level == 0) {
                // At level 0 the compiled unit's predicate info is added to the in-memory table,
                // so later programs in the same list are checked against it.
                Option<ProtoBuf.CompilationUnit> optProtoUnit = oneProgram.proto(); 
                if (optProtoUnit.isSome()) {
                    ProtoBuf.CompilationUnit pcunit = optProtoUnit.unwrap();
                    Collection<Object[]> errors = inMemoryTable.addPredicateInfo(pcunit);

                    // Each conflict's argument array becomes one PREDICATE_INCONSISTENT problem,
                    // and an error result is returned.
                    if(!errors.isEmpty()) {
                        for (Object[] args : errors)
                           oneProgram.problem(ErrorMessages.PREDICATE_INCONSISTENT, args);

                       return Result.newMultiResultInstance(oneProgram,
                             oneProgram.getErrors(),
                             allWarnings,
                             oneProgram.getFileName());
                    } // if(!errors.isEmpty())
                } // if (optProtoUnit.isSome())
             } // if(level == 0)

             // later levels are not supported
             if(level > 0) {
                // A level above 0 with a workspace reader is not supported and throws.
                throw new InternalCompilerException("No Workspace for level "+level+".  MoReBlox is not supported on DalbeLix 4.x.");
             } // if(level > 0)

        } else { 
                throw new InternalCompilerException(mainProgram, "Could not obtain a WorkspaceReader for level "+level);
            }

       } // for

       // Finally, compile any programs generated at later levels
       if(level > 0) {
          
          if(generatedPrograms.size() > 0)
          {
             MultiResult<ProtoBufResult> r2 = compileAndGenerate(mainProgram, generatedPrograms, inMemoryTable, workspaceReaderSet, allWarnings);
             CompilerOptions.getProfiler().exit(profileToken);
             return r2;
          }
          java.util.List<ProtoBufResult> results = new ArrayList<ProtoBufResult>();
          results.add(ProtoBufResult.newInstance(emptyProgram(mainProgram), Collections.emptyList(), allWarnings, mainProgram.getFileName()));
          CompilerOptions.getProfiler().exit(profileToken);
          return MultiResult.newInstance(results);
       } // if(level > 0)

       // One result per compiled program, each with no errors and the full list of warnings
       // gathered so far; an empty program list gives an empty MultiResult.
       ArrayList<ProtoBufResult> resultList = new ArrayList<ProtoBufResult>();
       for (Program oneProgram : programsToCompile) {
          resultList.add(ProtoBufResult.newInstance(oneProgram, Collections.emptyList(), allWarnings, oneProgram.getFileName()));
       }
        
       CompilerOptions.getProfiler().exit(profileToken);
       return MultiResult.newInstance(resultList);
    } // compileAndGenerate


    /**
     * Collects all the predicate names declared and used in the given newly
     * compiled program and registers the predicates found in the predicate
     * table for the names that are not registered in the program yet. Then
     * initializes severities, optimizer and compiler options, and registers
     * and initializes the predicates of the program.
     *
     * @param newProg A newly compiled program.
     *
     */
    protected static void collectNewNames(Program newProg)
    {
        assert newProg != null; 
        Object profileToken = CompilerOptions.getProfiler().enter("collectNewNames");

        newProg.getLevel();

        // Maps each level to the predicate names collected for it; LinkedHashMap keeps levels in
        // insertion order.
        Map<Integer, Collection<String>> names = new LinkedHashMap<Integer, Collection<String>>();

        //gather up all the predicates declared in the new codes
        Object collectPredicateNamesToken = CompilerOptions.getProfiler().enter("collectPredicateNames");
        newProg.collectPredicateNames(names);

        CompilerOptions.getProfiler().exit(collectPredicateNamesToken);
        // remove the names of predicates that are already registered

        Object checkRegisteredToken = CompilerOptions.getProfiler().enter("checkRegistered");
        Map<Integer, Map<String, Predicate>> predicateMaps = newProg.getAllPredicateMaps();
        // Names already registered at their level are removed, e.g. level 0 names {a, b, c} with a
        // registered leaves {b, c} to look up.
        for (Map.Entry<Integer, Collection<String>> entry : names.entrySet()) {
            Map<String, Predicate> alreadyRegistered = predicateMaps.get(entry.getKey());
            // A level with no predicate map yet keeps all its names.
            if (alreadyRegistered != null)
                  entry.getValue().removeAll(alreadyRegistered.keySet());
        }
        CompilerOptions.getProfiler().exit(checkRegisteredToken);

        // add predicates from the predicate table to the current program
        Object registerWorkspaceToken = CompilerOptions.getProfiler().enter("registerWorkspacePredicates");

        PredicateTable ptable = newProg.getPredicateTable();
        for (Map.Entry<Integer, Collection<String>> entry : names.entrySet()) {
            // Only the remaining names are looked up in the predicate table for their level, and
            // each predicate found is registered in the program.
            Map<String, Predicate> foundPreds = ptable.lookupNames(entry.getValue(),entry.getKey());
            for (Predicate pred : foundPreds.values())
               newProg.registerPredicate(pred);
        }
        CompilerOptions.getProfiler().exit(registerWorkspaceToken);

        Object initializeSeveritiesToken = CompilerOptions.getProfiler().enter("initializeSeverities");
        for(CompilationUnit unit : newProg.getCompilationUnits())
        {
            // Severities are set per compilation unit.
            unit.initializeSeverities();
        }
        CompilerOptions.getProfiler().exit(initializeSeveritiesToken);
      
        Object recordOptionsToken = CompilerOptions.getProfiler().enter("recordCompilerOptions");
        // Optimizer settings are stored before the compiler options are recorded.
        initializeOptimizerOptions(newProg);

        newProg.recordCompilerOptions();

        CompilerOptions.getProfiler().exit(recordOptionsToken);
        Object registerPredicatesToken = CompilerOptions.getProfiler().enter("registerPredicates");

        // Predicates are registered before they are initialized.
        newProg.registerPredicates();

        CompilerOptions.getProfiler().exit(registerPredicatesToken);
        Object initializePredicatesToken = CompilerOptions.getProfiler().enter("initializePredicates");

        newProg.initializePredicates();
        CompilerOptions.getProfiler().exit(initializePredicatesToken);

        CompilerOptions.getProfiler().exit(profileToken);
    }


    /**
     * Returns a program without clauses that has the stage, lifetime, logic
     * sort, block name and file name of the given program.
     *
     * @return The program.
     */
    static Program emptyProgram(Program p)
    {
        Program empty = new Program();
        // Stage and lifetime are copied as they are; the logic sort only when present.
        empty.setRunStage(p.getRunStage());
        empty.setLifetime(p.getLifetime());
        Option<LogicSort> optSort = p.getLogicSort();
        if (optSort.isSome())
        {
           LogicSort sort = optSort.unwrap();
           empty.setLogicSort(sort);
        }
        
        CompilationUnit cu = new CompilationUnit();
        cu.setFromSource(true);
        // Names come from the source units; if there are several, the last one's names are kept,
        // and the file name only when it is set.
        for(CompilationUnit pcu: p.getCompilationUnits())
           if(pcu.fromSource()) {
              cu.setBlockName(pcu.getBlockName());
              if (pcu.getFileName().isSome())
                 cu.setFileName(pcu.getFileName().unwrap());
           }
        empty.addCompilationUnit(cu);
        return empty;
    }

    private static void NNFRewrite(Program p) {
      Object profileToken = CompilerOptions.getProfiler().enter("NNFRewrite");
      // The tree is frozen for rewriting before clauses are replaced.
      p.freezeTreeForRewrite();
      for(CompilationUnit unit: p.getCompilationUnits()) {
         // Only units from source are rewritten; other units keep their clauses.
         if(unit.fromSource()) {
            // The unit gets a fresh list before the loop, and each old clause adds its rewritten
            // clauses to it, so a clause may become several clauses or none.
            List<Clause> oldClauses = unit.getClauses();
            List<Clause> newClauses = new List<Clause>();
            unit.setClauseList(newClauses);
            for(Clause c: oldClauses) {
               c.negatedConstraintRewrite(newClauses);
            }
         }
      }
      CompilerOptions.getProfiler().exit(profileToken);
    }

    /** Reorders the head atoms of the clauses from source.
     */
    private static void reorderHeadAtoms(Program p)
    {
        Object profileToken = CompilerOptions.getProfiler().enter("reorderHeadAtoms");
        for(CompilationUnit unit : p.getCompilationUnits()) {
           // Only units from source have their head atoms reordered.
           if(unit.fromSource()) { 
              for(Clause c: unit.getClauses())
                 c.reorderHeadAtoms();
           }
        }
        CompilerOptions.getProfiler().exit(profileToken);
    }

    /** Eliminate redundant atoms.
     */
    private static void elimRedundantAtoms(Program p)
    {
        // Reads the setting stored by initializeOptimizerOptions; a missing key would throw a
        // NullPointerException here.
        if (p.optimizationSettings.get("elimRedundantAtoms").equals("true")) {
            Object profileToken = CompilerOptions.getProfiler().enter("elimRedundantAtoms");
            // Attributes are cached before atoms are eliminated, and only source units are
            // changed.
            p.cacheAttributes();
            checkVarDeclAndUses(p, "after cacheAttributes");
            for (CompilationUnit unit : p.getCompilationUnits()) {
               if(unit.fromSource()) {
                   unit.elimRedundantAtoms();
               }
            }
            CompilerOptions.getProfiler().exit(profileToken);
            checkVarDeclAndUses(p, "after elimRedundantAtoms");
        }
    }

    /** Simplify equalities in the clauses from source.
     */
    private static void filterEqualities(Program p)
    {
        // Same setting lookup as elimRedundantAtoms; equalities are filtered only in source units.
        if (p.optimizationSettings.get("filterEqualities").equals("true")) {
            Object profileToken = CompilerOptions.getProfiler().enter("filterEqualities");
            p.cacheAttributes();
            for (CompilationUnit unit : p.getCompilationUnits()) {
               if(unit.fromSource()) 
                  unit.filterEqualities();
            }
            CompilerOptions.getProfiler().exit(profileToken);
            checkVarDeclAndUses(p, "after filterEqualities");
        }
    }

    private static void optimization(Program p)
    {
        Object profileToken = CompilerOptions.getProfiler().enter("optimization");

        // The phase is set to 1 and marked final before any optimization runs.
        p.enterRewritePhase(1);
        p.is$Final(1);

        // Redundant atoms are eliminated, equalities filtered and constraints with primitive types
        // removed before constant folding.
        elimRedundantAtoms(p);
        filterEqualities(p);
        removeConstraintsWithPrimitives(p);

        Object preDNFFoldingToken = CompilerOptions.getProfiler().enter("preDNFConstantFolding");
        // With constantFoldLevel "2" the loop runs with runs = 2 and 1, so FoldConstants runs
        // twice; 0 or less skips folding, and a non-numeric value throws NumberFormatException.
        for (int runs = Integer.valueOf(p.optimizationSettings.get("constantFoldLevel")); runs > 0; runs--)
        {
            FoldConstants.exec(p);
        }
        CompilerOptions.getProfiler().exit(preDNFFoldingToken);

        // Internal Flag used to disable DNF rewrite
        if (p.performDNF) {

           p.toDNF();

           checkVarDeclAndUses(p, "after DNF");

        }

        Object postDNFFoldingToken = CompilerOptions.getProfiler().enter("postDNFConstantFolding");
        // Constants are folded again after DNF, the same number of times as before it.
        for (int runs = Integer.valueOf(p.optimizationSettings.get("constantFoldLevel")); runs > 0; runs--)
        {
            FoldConstants.exec(p);
        }
        CompilerOptions.getProfiler().exit(postDNFFoldingToken);
        Object hoistingToken = CompilerOptions.getProfiler().enter("hoisting");
        // A new HoistWalk is used on each call, and the state is reset after hoisting.
        p.topdownWalk(HoistWalk.newInstance());
        p.resetState();
        CompilerOptions.getProfiler().exit(hoistingToken);

        CompilerOptions.getProfiler().exit(profileToken);
    }

    private static void removeConstraintsWithPrimitives(Program p)
    {
        // remove constraints whose right-hand side has primitive types

        for(CompilationUnit cu: p.getCompilationUnits()) {
            List<Clause> list = new List<Clause>();
            for(Clause c: cu.getClauses()) {
                if (c instanceof Constraint) {
                    Constraint ct = (Constraint)c;
                    // A constraint is kept only when its right-hand side has no primitive types.
                    if (!ct.getRhs().hasPrimitiveTypes())
                        list.add(c);
                }
                else
                    list.add(c);
            }
            cu.setClauseList(list);
        }
    }


    private static void extensionRewrites(Program p)
    {
        // Records only a profiler interval named "extensionRewrites".
        Object profileToken = CompilerOptions.getProfiler().enter("extensionRewrites");
        CompilerOptions.getProfiler().exit(profileToken);
    }
}
