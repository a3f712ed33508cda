package com.dalbelix.compiler;

import static com.dalbelix.compiler.ErrorMessages.BLOCK_ALREADY_ACTIVE;
import static com.dalbelix.compiler.ErrorMessages.BLOCK_ALREADY_AFTER_FIXPOINT;
import static com.dalbelix.compiler.ErrorMessages.BLOCK_ALREADY_EXECUTE;
import static com.dalbelix.compiler.ErrorMessages.BLOCK_ALREADY_INACTIVE;
import static com.dalbelix.compiler.ErrorMessages.BLOCK_EXPORT_CONSTRAINT;
import static com.dalbelix.compiler.ErrorMessages.BLOCK_PARSE;
import static com.dalbelix.compiler.ErrorMessages.PROPERTY_SYNTAX;
import static com.dalbelix.datastructure.Option.none;
import static com.dalbelix.datastructure.Option.some;

import com.google.common.collect.ImmutableMap;
import com.dalbelix.common.Region;
import com.dalbelix.datastructure.Option;

import datalog.ast.ASTNode;
import datalog.ast.AbstractAtom;
import datalog.ast.Alias;
import datalog.ast.Atom;
import datalog.ast.Clause;
import datalog.ast.CodeExpr;
import datalog.ast.CompilationUnit;
import datalog.ast.Conjunction;
import datalog.ast.Constraint;
import datalog.ast.Eq;
import datalog.ast.Export;
import datalog.ast.Expr;
import datalog.ast.Formula;
import datalog.ast.HierarchicalFrm;
import datalog.ast.Invocation;
import datalog.ast.Module;
import datalog.ast.ParseName;
import datalog.ast.Program;
import datalog.ast.Rule;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ModuleParse {

  /**
   * All members are static, and the private constructor keeps the class from being instantiated.
   */
  private ModuleParse() {
  }

  /**
   * Checked exception thrown by detectAndParseModule when no module can be built at all; it
   * carries the Problem describing the cause, which callers read with getProblem. Its constructor
   * is private, so only this class creates it.
   */
  public static class ParseException extends Exception {
    private final Problem _problem;

    private ParseException(Problem problem) {
      assert problem != null;
      _problem = problem;
    }

    public Problem getProblem() {
      return _problem;
    }
  }

  /**
   * @return  name of predicate without the leading backtick, or none(), if there was no predicate name
   */
   private static Option<String> parsePredicateName(Expr e) {
     assert e != null;

     // Only a bare name token can be a predicate reference; any other expression, or a name
     // without the leading backtick, gives none(). For example `student yields some("student"),
     // student yields none(), and a lone backtick yields an empty name.
     if (e instanceof ParseName) {
       String name = ((ParseName) e).getName();
       if (name.startsWith("`"))
       {
         return some(name.substring(1));
       }
     }
     
     return none();
   }

   /**
    * Builds the count phrase used in argument-count messages: 0 gives "no arguments", 1 gives "one
    * argument" and 3 gives "3 arguments".
    */
   private static String argNumHelper(int num) {
     switch (num) {
     case 0: return "no arguments";
     case 1: return "one argument";
     default: return num + " arguments";
     }
   }

   /**
    * Reports a BLOCK_PARSE problem on the atom and returns false when its argument count differs
    * from expectedNum; callers use the result to stop handling that atom. An atom with three
    * arguments and expectedNum 1 gives "atom has 3 arguments but one argument are expected".
    */
   private static boolean checkNumArgs(Module mod, AbstractAtom a,
                                       int expectedNum) {
     assert mod != null;
     assert a != null;
     assert expectedNum >= 0;

     int actualNum = a.getNumArg();
     if (actualNum != expectedNum) {
       mod.problem(Regions.fromASTNode(a), BLOCK_PARSE,
                   "atom has " + argNumHelper(actualNum) + " but " +
                   argNumHelper(expectedNum) + " are expected");
       return false;
     }

     return true;
   }

   /**
    * Parses alias(`old, `new) and alias_all(`block) declarations.
    */
   private static void parseAlias(Module mod, Atom a) {
     assert mod != null;
     assert a != null;

     // The atom name is split on underscores to pick the form. "alias" gives one part and the
     // two-argument form, and "alias_all" gives two parts with suffix "all" and the one-argument
     // form. Anything else, such as "alias_x" or a name with three parts, is reported as an
     // unexpected declaration.
     Expr e = a.getExpr();
     assert e instanceof ParseName;
     String name = ((ParseName) e).getName();
     String[] parts = name.split("_");
     String prefix = parts[0];

     if (parts.length ==  1) {
       if (prefix.equals("alias")) {
         if (!checkNumArgs(mod, a, 2)) {
           return;
         }

         // Both arguments must be backtick names; the first one that is not is reported and the
         // declaration is dropped, so no alias is added.
         Option<String> optOldName = parsePredicateName(a.getArg(0));
         if (optOldName.isNone())
         {
           mod.problem(Regions.fromASTNode(a.getArg(0)), BLOCK_PARSE,
                       "expected a predicate name");
           return;
         }

         Option<String> optNewName = parsePredicateName(a.getArg(1));
         if (optNewName.isNone())
         {
           mod.problem(Regions.fromASTNode(a.getArg(1)), BLOCK_PARSE,
                       "expected a predicate name");
           return;
         }

         if (optOldName.isNone() || optNewName.isNone())
         {
           return;
         }
         
         String newName = optNewName.unwrap();
         // A name containing a colon counts as qualified; such a new name is reported with
         // BLOCK_SIMPLE_NAME and the alias is not added.
         if (isQualifiedName(newName))
         {
           mod.problem(Regions.fromASTNode(a.getArg(1)),
                       ErrorMessages.BLOCK_SIMPLE_NAME, newName,
                       "aliased names");
            return;
         }
         
         mod.addAlias(Alias.newEitherInstance(Regions.fromASTNode(a),
                                              optOldName.unwrap(), newName));
       }
       else
       {
         mod.problem(Regions.fromASTNode(a), BLOCK_PARSE,
                     "unexpected declaration");
       }
     }
     else if (parts.length == 2)
     {
       String suffix = parts[1];
       if (suffix.equals("all"))
       {
         if (!checkNumArgs(mod, a, 1))
         {
           return;
         }

         // alias_all takes one backtick block name and records it with Alias.newAllInstance; a
         // missing backtick is reported and nothing is added.
         Option<String> optBlockName = parsePredicateName(a.getArg(0));
         if (optBlockName.isNone())
         {
           mod.problem(Regions.fromASTNode(a.getArg(0)), BLOCK_PARSE,
                       "expected a predicate name");
           return;
         }
         mod.addAlias(Alias.newAllInstance(Regions.fromASTNode(a),
                                           optBlockName.unwrap()));
       }
       else
       {
         mod.problem(Regions.fromASTNode(a), BLOCK_PARSE,
                     "unexpected declaration");
       }
     }
     else
     {
       mod.problem(Regions.fromASTNode(a), BLOCK_PARSE,
                   "unexpected declaration");
     }
   }

   /**
    * A name is qualified exactly when it contains a colon, so lang:ordering is qualified and
    * student is simple; isSimpleName is its negation.
    */
   public static boolean isQualifiedName(String name) {
     assert name != null;
     return name.contains(":");
   }

   public static boolean isSimpleName(String name) {
     assert name != null;
     return !isQualifiedName(name);
   }

   /**
    * This function should parse constraints of the form:
    *
    *   P1(x1,...xN), P2(x1, ... xN) -> PN1(x1), ....
    *
    * and also lang:ordering constraints of the form:
    *
    * export(`{ lang:ordering(`r). })
    */
   private static void parseConstraintExport(Module mod, Clause clause, boolean sealed) {
     assert mod != null;
     assert clause != null;

     if (clause instanceof Constraint) {
       Constraint c = (Constraint) clause;
       Formula lhs = c.getLhs();
       Formula rhs = c.getRhs();

       // Problems are collected instead of returning at the first one, so a single pass reports
       // every problem in the constraint; the flag then suppresses the export at the end.
       boolean error = false;

       // step 1: parse left-hand side of constraint
       //  examples:
       //  - single atoms: student(x)
       //  - combined atoms: employee(x), employee_name[x] = n
       List<Invocation> invList = new LinkedList<Invocation>();

       // Left-hand conjuncts must be predicate invocations: plain atoms, or equalities in
       // functional form in either direction. Other formulas are reported, but the loop goes on.
       for (Formula f : lhs.conjunctiveChildren()) {
         if (f instanceof AbstractAtom ||
             (f instanceof Eq &&
              (((Eq) f).isPredicateInvocation() ||
               ((Eq) f).isPredicateInvocationReverse()))) {
           invList.add((Invocation) f);
         } else {
           mod.problem(Regions.fromASTNode(lhs), BLOCK_EXPORT_CONSTRAINT,
                       "formula on the left-hand side of the constraint is not an atom");
           error = true;
         }
       }

       Option<String> refVar = none();

       // One invocation is the ordinary case, and exactly two is allowed only for a combined
       // entity and refmode declaration; zero or more than two is an error.
       if (invList.size() < 1) {
         mod.problem(Regions.fromASTNode(lhs), BLOCK_EXPORT_CONSTRAINT,
                     "there are no atoms on the left-hand side");
         error = true;
       } else if (invList.size() == 2) {
         Invocation fst = invList.get(0);
         Invocation snd = invList.get(1);

         List<Expr> fstArgs = fst.getInvocationArgs();
         List<Expr> sndArgs = snd.getInvocationArgs();

         // ent .. entity, ref .. refmode
         AbstractAtom ent = null;
         AbstractAtom ref = null;

         // The pair is ordered by arity, so either order works: the unary atom is the entity, and
         // the binary one, which must be a one-to-one atom, is the refmode. If neither order fits,
         // ent and ref stay null and the check below reports it.
         if (fstArgs.size() == 1 && sndArgs.size() == 2 &&
             snd instanceof AbstractAtom && ((AbstractAtom) snd).isOneToOne()) {
           ent = (AbstractAtom) fst;
           ref = (AbstractAtom) snd;
         } else if (fstArgs.size() == 2 && sndArgs.size() == 1 &&
             fst instanceof AbstractAtom && ((AbstractAtom) fst).isOneToOne()) {
           ent = (AbstractAtom) snd;
           ref = (AbstractAtom) fst;
         }

         List<Expr> entArgs = null;
         List<Expr> refArgs = null;
         if (ent != null && ref != null) {
           entArgs = ent.getInvocationArgs();
           refArgs = ref.getInvocationArgs();
         }

         // Both first arguments must be the same variable, such as x in a unary entity atom and a
         // refmode atom starting with x. That shared variable becomes refVar and is excluded from
         // the variable checks below.
         if (ent == null || ref == null ||
             !(entArgs.get(0) instanceof ParseName) ||
             !(refArgs.get(0) instanceof ParseName) ||
             !((ParseName) entArgs.get(0)).getName()
                 .equals(((ParseName) refArgs.get(0)).getName())) {
           mod.problem(Regions.fromASTNode(lhs), BLOCK_EXPORT_CONSTRAINT,
                       "the left-hand side may only have two atoms if it is a combined entity and refmode declaration");
           error = true;
         } else {
           refVar = some(((ParseName) entArgs.get(0)).getName());
         }
       } else if (invList.size() > 2) {
         mod.problem(Regions.fromASTNode(lhs), BLOCK_EXPORT_CONSTRAINT,
                     "there are too many atoms on the left-hand side");
         error = true;
       }

       // step 1.5: parse entity/predicate names on left-hand side
       List<String> nameList = new LinkedList<String>();

       // parse name of entity/predicate
       for (Invocation inv : invList) {
         // Every invocation needs a plain name as its head. A qualified name is still collected,
         // but the error flag then blocks the export; a head that is not a name is reported as
         // higher-order.
         Option<Expr> optHead = inv.getInvocationHead();
         if (optHead.isSome() && optHead.unwrap() instanceof ParseName) {
           String predicateName = ((ParseName) optHead.unwrap()).getName();
           if (isQualifiedName(predicateName)) {
             mod.problem(Regions.fromASTNode(optHead.unwrap()), BLOCK_EXPORT_CONSTRAINT,
                         "exported predicate names must be simple names");
             error = true;
           }

           nameList.add(predicateName);
         } else {
           mod.problem(Regions.fromASTNode(lhs), BLOCK_EXPORT_CONSTRAINT,
                         "higher-order predicates cannot currently be exported");
           error = true;
         }
       }

       // step 2: parse arguments of left-hand side
       //  - examples:
       //      * single atom: student(x)  ->  {"x": ...}
       //      * combination: employee(x), employee_name[x] = n  ->  {"n": ...}
       Map<String, Boolean> args = new LinkedHashMap<String, Boolean>();

       // Each distinct variable is recorded as false, meaning not yet seen on the right; a
       // repeated variable or a non-variable argument is an error. refVar is skipped in both
       // atoms, so in the entity and refmode case only the refmode's second argument is tracked.
       for (Invocation inv : invList) {
         // invocation arguments of left-hand side
         for (Expr e : inv.getInvocationArgList()) {
           if (e instanceof ParseName) {
             String name = ((ParseName) e).getName();
             // check if refmode is defined in left-hand side and this is the corresponding variable
             if (!refVar.isNone() && refVar.unwrap().equals(name))  {
               // the refmode variable is not tracked
               continue;
             }

             if (args.containsKey(name)) {
               mod.problem(Regions.fromASTNode(e), BLOCK_EXPORT_CONSTRAINT,
                       name + " occurs more than once on the left-hand side");
               error = true;
             } else {
               args.put(name, false);
             }
           } else {
             mod.problem(Regions.fromASTNode(e), BLOCK_EXPORT_CONSTRAINT,
                         "arguments must be variables");
             error = true;
           }
         }
       }

       // step 3: parse right-hand side (only unary atoms allowed)
       // counts the right-hand side formulas, so an empty right-hand side can be detected
       int numRhs = 0;
       // Each right-hand atom must be unary over a variable tracked on the left, which is then
       // marked true. Naming refVar here gets its own message, because that variable is not
       // tracked.
       for (Formula f : rhs.conjunctiveChildren()) {
         if (f instanceof AbstractAtom) {
           AbstractAtom a = (AbstractAtom) f;
           if (a.getNumArg() == 1) {
             Expr e = a.getArg(0);
             if (e instanceof ParseName) {
               String name = ((ParseName) e).getName();
               if (args.containsKey(name)) {
                 args.put(name, true);
               } else {
                 if (refVar.isSome() && refVar.unwrap().equals(name)) {
                   mod.problem(Regions.fromASTNode(e), BLOCK_EXPORT_CONSTRAINT,
                               name + " may only appear in the left-hand side as part of the refmode declaration");
                 } else {
                   mod.problem(Regions.fromASTNode(e), BLOCK_EXPORT_CONSTRAINT,
                               name + " is used on right-hand side, but does not appear on the left-hand side");
                 }
                 error = true;
               }
             } else {
               mod.problem(Regions.fromASTNode(e), BLOCK_EXPORT_CONSTRAINT,
                           "arguments must be variables");
               error = true;
             }
           } else {
             mod.problem(Regions.fromASTNode(f), BLOCK_EXPORT_CONSTRAINT,
                         "atoms on the right-hand side must be unary");
             error = true;
           }
         } else {
           mod.problem(Regions.fromASTNode(f), BLOCK_EXPORT_CONSTRAINT,
                       "formulas on the right-hand side of must be atoms");
           error = true;
         }

         // numRhs counts every conjunct, including rejected ones, so only a right-hand side with
         // no conjuncts yields zero.
         numRhs++;
       }

       // step 4: check whether all left hand side variable reappear
       for (Map.Entry<String,Boolean> entry : args.entrySet()) {
         // a single left-hand side atom with a single variable and an empty
         // right-hand side is exempt from this check
         boolean isMarkedForExportNotMaterialization = invList.size() == 1 && args.size() == 1 && numRhs == 0;
         // Unlike the checks above, this one returns at the first variable not marked true. Later
         // unmarked variables then go unreported, and nothing from this clause is exported.
         if (!entry.getValue() && !isMarkedForExportNotMaterialization) {
           mod.problem(Regions.fromASTNode(clause), BLOCK_EXPORT_CONSTRAINT,
                       entry.getKey() + " is used on the left-hand side but does not appear on the right-hand side");
           return;
         }
       }

       if (error) {
         return;
       }

       // Reached only without errors. Each left-hand predicate name becomes an export carrying the
       // sealed flag, so the two-atom form exports both the entity and the refmode predicate, and
       // the constraint itself is kept among the module's clauses.
       for (String name : nameList) {
         mod.addExport(Export.newInstance(Regions.fromASTNode(c), name, sealed));
       }
       mod.getClauses().add(clause);
     } else if (clause.isLangOrdering()) {
       // The qualified name is returned as a ParseName.
       Region r = Regions.fromASTNode(clause);
       // The ordered predicate must be a name token whose first character is dropped as the
       // backtick. A text of length one or less, such as a lone backtick, is a PROPERTY_SYNTAX
       // problem.
       Option<Expr> argOpt = clause.predicatePropertyPredicateExpr();
       if (argOpt.isNone() || !(argOpt.unwrap() instanceof ParseName)) {
         mod.problem(r, PROPERTY_SYNTAX);
         return;
       }
       ParseName pn = (ParseName) argOpt.unwrap();
       String tickPredName = pn.varName();
       assert tickPredName != null;
       if (tickPredName.length() <= 1) {
         mod.problem(Regions.fromASTNode(pn), PROPERTY_SYNTAX);
         return;
       }
       String predName = tickPredName.substring(1);  // trim off backtick

       mod.addExport(Export.newInstance(r, predName + "_first", sealed));
       mod.addExport(Export.newInstance(r, predName + "_last", sealed));
       mod.addExport(Export.newInstance(r, predName + "_next", sealed));
       mod.addExport(Export.newInstance(r, predName + "_prev", sealed));
       mod.getClauses().add(clause);
     } else {
       mod.problem(Regions.fromASTNode(clause), BLOCK_PARSE,
                   "expected a constraint or lang:ordering pragma");
     }
   }

   private static void parseExport(Module mod, Atom a) {
     assert mod != null;
     assert a != null;

     Expr e = a.getExpr();
     assert e instanceof ParseName;
     String name = ((ParseName) e).getName();
     // The atom name alone decides sealing: sealed(...) makes every export found in its code
     // sealed, and export(...) leaves them unsealed. Exactly one argument, a quoted code
     // expression, is required. Each of its clauses is parsed on its own, so one bad clause does
     // not stop the others.
     boolean sealed = name.equals("sealed");
     
     if (!checkNumArgs(mod, a, 1)) {
       return;
     }

     Expr arg = a.getArg(0);
     if (arg instanceof CodeExpr) {
       datalog.ast.List<Clause> clauses =
               ((CodeExpr) arg).getQuotedCompilationUnit().getClauses();
       for (Clause clause : clauses) {
         parseConstraintExport(mod, clause, sealed);
       }
     } else {
       mod.problem(Regions.fromASTNode(arg), BLOCK_PARSE,
                   "expected a code expression here");
     }
   }

   /**
    * Reports reportMessage as a warning if it equals message, otherwise as an error.
    */
   public static void sortError(Module mod, ASTNode f,
                                ErrorMessages reportMessage,
                                ErrorMessages message) {
     assert mod != null;
     assert f != null;
     assert reportMessage != null;
     assert message != null;
     // Compares the two enum values by identity: a match gives a warning, and anything else an
     // error. The body loop passes an earlier lifetime's message as reportMessage and the current
     // one's as message, so repeating a lifetime warns, while combining two different lifetimes is
     // an error.
     Problem.Severity severity =
             (message == reportMessage) ? Problem.Severity.WARNING :
                     Problem.Severity.ERROR;
     mod.problem(Regions.fromASTNode(f), reportMessage, severity);
   }

   /**
    * Maps a lifetime atom name to the message reported when that lifetime was already declared.
    * Its four keys are exactly the names the body loop treats as lifetimes, so get always finds an
    * entry there.
    */
   private static final Map<String, ErrorMessages> lifetimeErrors =
           ImmutableMap.of("active", BLOCK_ALREADY_ACTIVE,
                           "inactive", BLOCK_ALREADY_INACTIVE,
                           "execute", BLOCK_ALREADY_EXECUTE,
                           "after_fixpoint", BLOCK_ALREADY_AFTER_FIXPOINT);

   /**
    *
    * @param moduleName name of the module
    * @param p program containing the module
    * @return a new program containing the parsed module
    */
  public static Program detectAndParseModule(String moduleName,
                                              Program p)
          throws ParseException {
    assert moduleName != null;
    assert p != null;

    // The input must hold exactly one compilation unit, and that unit must not already be a
    // Module; either failure throws.
    datalog.ast.List<CompilationUnit> units = p.getCompilationUnits();
    if (units.getNumChild() != 1) {
      Problem problem = p.createProblem(BLOCK_PARSE,
              "program contains more than a one compilation unit");
      throw new ParseException(problem);
    }

    CompilationUnit unit = units.getChild(0);
    if (unit instanceof Module) {
      Problem problem = p.createProblem(BLOCK_PARSE,
              "program's compilation unit is already a module.");
      throw new ParseException(problem);
    }

    datalog.ast.List<Clause> clauses = unit.getClauses();

    // Count the clauses that are not compiler pragmas.
    int actualClauses = 0;
    Clause blockClause = null;
    for (Clause clause : clauses) {
      if (!clause.isCompilerPragma() && !clause.isLangCompilerOptions()) {
        actualClauses++;
        blockClause = clause;
      }
    }

    if (actualClauses != 1) {
      Problem problem = p.createProblem(BLOCK_PARSE,
              "not exactly one clause." + actualClauses);
      throw new ParseException(problem);
    }

    Clause clause = blockClause;
    // The block clause must be a rule of nonzero level with an empty conjunction as its body and a
    // hierarchical formula as its head. The hierarchical head names the block, and its body holds
    // the declarations.
    if (clause instanceof Rule && clause.getLevel() != 0) {

      Rule rule = (Rule) clause;

      if (!(rule.getBody() instanceof Conjunction) ||
          ((Conjunction) rule.getBody()).getFormulas().getNumChild() != 0) {
        Problem problem = rule.getBody().createProblem(BLOCK_PARSE,
                "rule body is not empty.");
        throw new ParseException(problem);
      }

      if (!(rule.getHead() instanceof HierarchicalFrm)) {
        Problem problem = rule.getHead().createProblem(BLOCK_PARSE,
                "rule head is not a hierarchical formula.");
        throw new ParseException(problem);
      }

      HierarchicalFrm hier = (HierarchicalFrm) rule.getHead();

      Formula head = hier.getHead();
      if (!(head instanceof Atom)) {
        Problem problem = head.createProblem(BLOCK_PARSE,
                "hierarchical head is not an atom.");
        throw new ParseException(problem);
      }

      // The head atom's name picks the module type, block or open_block. Its single argument must
      // be a backtick name, so `m gives the block name m.
      Atom atm = (Atom) head;
      Expr e = atm.getExpr();
      if (!(e instanceof ParseName)) {
        Problem problem = e.createProblem(BLOCK_PARSE,
                "invalid module type.");
        throw new ParseException(problem);
      }
      String blockType = ((ParseName) e).getName();
      if (!blockType.equals("block") && !blockType.equals("open_block")) {
        Problem problem = e.createProblem(BLOCK_PARSE,
                "invalid module type.");
        throw new ParseException(problem);
      }

      datalog.ast.List<Expr> headArgs = atm.getArgs();
      if (headArgs.getNumChild() != 1) {
        Problem problem = atm.createProblem(BLOCK_PARSE,
                "module missing name.");
        throw new ParseException(problem);
      }

      Expr headExpr = headArgs.getChild(0);
      Option<String> optBlockName = parsePredicateName(headExpr);
      
      if (optBlockName.isNone())
      {
        Problem problem = headExpr.createProblem(BLOCK_PARSE,
                                                 "invalid module name");
        throw new ParseException(problem);
      }
      String blockName = optBlockName.unwrap();

      // Structural checks are done. From here the new Program and its level-0 Module are built,
      // and later problems are attached to the module instead of thrown, so the caller receives a
      // program even when the block has errors.
      Program newP = new Program();
      newP.setLevel(0);

      Module mod = new Module();
      mod.setLevel(0);
      mod.setBlockName(blockName);
      if (p.getFileName().isSome()) {
        mod.setFileName(p.getFileName().unwrap());
      }
      mod.setFromSource(true);

      newP.getCompilationUnits().addChild(mod);
      
      // A mismatch between the expected module name and the declared block name, a qualified block
      // name, and use of open_block are each reported on the module without stopping the parse.
      if (!moduleName.equals(blockName))
      {
        mod.problem(Regions.fromASTNode(headExpr), ErrorMessages.BLOCK_NAME,
                    moduleName, blockName);
      }
      // The module's block name is set again here from the input program, replacing the parsed
      // name; the local blockName is still what the qualification check below uses.
      mod.setBlockName(p.getBlockName());
      mod.setModuleName(moduleName);
      
      if (isQualifiedName(blockName))
      {
        mod.problem(Regions.fromASTNode(headExpr),
                    ErrorMessages.BLOCK_SIMPLE_NAME, blockName,
                    "block names");
      }
      if (blockType.equals("open_block"))
      {
        mod.problem(Regions.fromASTNode(e), ErrorMessages.BLOCK_OPEN);
      }


  /* The block body may contain clauses, exports, aliases and lifetime
     declarations (active, inactive, execute, after_fixpoint). */
      Set<String> lifetimeSet = new LinkedHashSet<String>();

          // Body conjuncts are dispatched by atom name. clauses(...) copies the quoted code's
          // clauses into the module as they are, without export or alias checks. Names starting
          // with alias go to parseAlias, export and sealed go to parseExport, the four lifetime
          // names are collected, and every other atom or formula is reported and skipped.
          for (Formula f : hier.getBody().conjunctiveChildren()) {
            if (f instanceof Atom) {
              Atom a = (Atom) f;
              Expr ae = a.getExpr();
              if (ae instanceof ParseName) {
                String name = ((ParseName) ae).getName();
                if (name.equals("clauses")) {

                  if (!checkNumArgs(mod, a, 1)) continue;

                  Expr ce = a.getArg(0);
                  if (ce instanceof CodeExpr) {
                    datalog.ast.List<Clause> mcs = mod.getClauses();
                    for (Clause c : ((CodeExpr) a.getArg(0)).getQuotedCompilationUnit().getClauses())
                      mcs.addChild(c);
                  } else {
                    mod.problem(Regions.fromASTNode(ce), BLOCK_PARSE, 
                                "expected a code expression here");
                  }
                } else if (name.startsWith("alias")) {
                  parseAlias(mod, a);
                } else if (name.equals("export") || name.equals("sealed")) {
                  parseExport(mod, a);
                } else if (name.equals("active") || name.equals("inactive") || name.equals("execute") || name.equals("after_fixpoint")) {
                  // A lifetime atom takes no arguments; a wrong count is reported, but the
                  // lifetime is still recorded. The new name is first checked against each
                  // lifetime already seen, so active then execute reports BLOCK_ALREADY_ACTIVE as
                  // an error, while active twice reports it as a warning; the set keeps each name
                  // once.
                  checkNumArgs(mod, a, 0);
                  for (String lifetime : lifetimeSet)
                    sortError(mod, f, lifetimeErrors.get(lifetime), lifetimeErrors.get(name));
                  lifetimeSet.add(name);
                } else {
                  mod.problem(Regions.fromASTNode(f), BLOCK_PARSE, 
                              "unexpected atom in body");
                }
              } else {
                mod.problem(Regions.fromASTNode(f), BLOCK_PARSE, 
                            "unexpected atom in body");
              }
            } else {
              mod.problem(Regions.fromASTNode(f), BLOCK_PARSE, 
                          "unexpected formula in body");
            }
          }

          // Stage, lifetime and logic sort are set only when at most one lifetime was declared;
          // after conflicting declarations they stay as the new Program has them. inactive and
          // after_fixpoint give database lifetime at the initial stage, execute gives transaction
          // lifetime at the initial stage, and active or no declaration gives the final stage with
          // ACTIVE logic.
          if (lifetimeSet.size() <= 1) {
            if (lifetimeSet.contains("inactive")) {
              newP.setRunStage(Stage.INITIAL);
              newP.setLifetime(Lifetime.DATABASE);
              newP.setLogicSort(LogicSort.INACTIVE);
            } else if (lifetimeSet.contains("execute")) {
              newP.setRunStage(Stage.INITIAL);
              newP.setLifetime(Lifetime.TRANSACTION);
              newP.setLogicSort(LogicSort.EXECUTE);
            } else if (lifetimeSet.contains("after_fixpoint")) {
              newP.setRunStage(Stage.INITIAL);
              newP.setLifetime(Lifetime.DATABASE);
              newP.setLogicSort(LogicSort.INACTIVE_AFTER_FIXPOINT);
            } else {
              newP.setRunStage(Stage.FINAL);
              newP.setLifetime(Lifetime.DATABASE);
              newP.setLogicSort(LogicSort.ACTIVE);
            }
          }

      return newP;
    } else {
      // A clause that is not a rule, or a rule of level zero, cannot be a block declaration, so
      // this throws.
      Problem problem = clause.createProblem(BLOCK_PARSE,
              "clause is not a constraint or level one rule.");
      throw new ParseException(problem);
    }
  }
}
