/*
 * Translates protocol-buffer compilation units into a datalog AST Program whose predicates come
 * from a supplied PredicateTable. addAll first gathers every predicate name the units mention and
 * registers the matching predicates in the program in one batch, then converts each unit into a
 * CompilationUnit and adds it. The recursive read methods share one name-keyed symbol table: each
 * scope declares its variables before reading its children and removes them afterwards, so
 * readVariable can resolve a variable's type only while its scope is open. In printing mode the
 * reader also rebuilds declaration constraints, metalogic property facts and view rules from the
 * declarations.
 */
package com.dalbelix.compiler;

import com.dalbelix.common.protocol.CommonProto;
import com.dalbelix.compiler.inference.InferenceResults;
import com.dalbelix.compiler.predicates.BooleanType;
import com.dalbelix.compiler.predicates.DateTimeType;
import com.dalbelix.compiler.predicates.DecimalType;
import com.dalbelix.compiler.predicates.FloatType;
import com.dalbelix.compiler.predicates.IntType;
import com.dalbelix.compiler.predicates.Predicate;
import com.dalbelix.compiler.predicates.PredicateUtils;
import com.dalbelix.compiler.predicates.StringType;
import com.dalbelix.compiler.util.LevelConversions;
import com.dalbelix.datastructure.Arity;
import com.dalbelix.datastructure.Option;

import datalog.ast.ASTNode;
import datalog.ast.AbstractAtom;
import datalog.ast.Application;
import datalog.ast.BooleanConstant;
import datalog.ast.CaseVarName;
import datalog.ast.Cases;
import datalog.ast.Clause;
import datalog.ast.CompilationUnit;
import datalog.ast.Conjunction;
import datalog.ast.Constant;
import datalog.ast.Constraint;
import datalog.ast.DateTimeConstant;
import datalog.ast.DecimalConstant;
import datalog.ast.Disjunction;
import datalog.ast.Expr;
import datalog.ast.ExternalAggregate;
import datalog.ast.Formula;
import datalog.ast.FunctionDef;
import datalog.ast.IntegerConstant;
import datalog.ast.Negation;
import datalog.ast.PredicateName;
import datalog.ast.Program;
import datalog.ast.RealConstant;
import datalog.ast.ResolvedAtom;
import datalog.ast.ResolvedBranch;
import datalog.ast.ResolvedExists;
import datalog.ast.ResolvedRule;
import datalog.ast.Rule;
import datalog.ast.SimpleAtom;
import datalog.ast.StringConstant;
import datalog.ast.TypedVarName;
import datalog.ast.VarName;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ProtoBufReader
{
  /**
   * Level passed to every predicate lookup, both in the program and in the predicate table.
   */
  private static final int LEVEL = 0;
  
  /**
   * Variables currently in scope, keyed by name only; filled by declare and emptied by undeclare
   * as the readers enter and leave each clause, head, body, negation or branch.
   */
  private Map<String, ProtoBuf.VariableDeclaration> _symbolTable = new LinkedHashMap<String, ProtoBuf.VariableDeclaration>();
  /**
   * When true, readCompilationUnit also emits clauses rebuilt from predicate declarations and the
   * rules of views; off by default.
   */
  private boolean _forPrinting = false;
  
  private final Program _program;

  /**
   * The Program is created empty and owns the given table; predicates read later are registered
   * into it by loadPredicates and fetchPredicate.
   */
  public ProtoBufReader(PredicateTable ptable)
  {
    assert ptable != null;
    this._program = new Program();
    this._program.setPredicateTable(ptable);
  }

  public Program getProgram()
  {
    return _program;
  }

  public void setPrinting(boolean p)
  {
    _forPrinting = p;
  }
  
  /**
   * Returns null when the name is not in scope, which readVariable turns into an exception.
   */
  private ProtoBuf.VariableDeclaration lookup(ProtoBuf.Variable var)
  {
    return _symbolTable.get(var.getName());
  }

  /**
   * put overwrites any entry with the same name, so a nested declaration replaces an outer one
   * while it is in scope.
   */
  private void declare(List<ProtoBuf.VariableDeclaration> decls)
  {
    for (ProtoBuf.VariableDeclaration decl : decls)
    {
      _symbolTable.put(decl.getName(), decl);
    }
  }
  
  /**
   * remove drops the name outright; an outer declaration that the same name had replaced is not
   * put back.
   */
  private void undeclare(List<ProtoBuf.VariableDeclaration> decls)
  {
    for (ProtoBuf.VariableDeclaration decl : decls)
    {
      _symbolTable.remove(decl.getName());
    }
  }
  
  /**
   * Predicates are loaded for all units before any unit is read, so most fetchPredicate calls
   * during reading find them already registered and skip the per-name table lookup. Profiler
   * tokens from enter must be handed back to exit in the same order.
   */
  public void addAll(Collection<ProtoBuf.CompilationUnit> protoUnits)
  {
    loadPredicates(protoUnits);

    for (ProtoBuf.CompilationUnit protoUnit : protoUnits)
    {
      Object token0 = CompilerOptions.getProfiler().enter("readCompilationUnit");
      CompilationUnit unit = readCompilationUnit(protoUnit);
      CompilerOptions.getProfiler().exit(token0);
      
      Object token1 = CompilerOptions.getProfiler().enter("addCompilationUnit");
      _program.addCompilationUnit(unit);
      CompilerOptions.getProfiler().exit(token1);
    }
    // Runs once after all units have been added, not after each one.
    _program.resetState();
  }

  /**
   * The level flag becomes an int that is stamped on every clause and on the unit itself.
   * Declaration-derived clauses are added before the source clauses, and view rules after them, so
   * the unit's clause order depends on this sequence.
   */
  public CompilationUnit readCompilationUnit(ProtoBuf.CompilationUnit protoUnit)
  {
    CompilationUnit cu = new CompilationUnit();
    cu.setFromSource(true);
    cu.setBlockName(protoUnit.getName());
    if (protoUnit.hasFileName())
      {
        cu.setFileName(protoUnit.getFileName());
      }
    int cuLevel = LevelConversions.levelBoolAsInt(protoUnit.getLevel());
    
    if (_forPrinting)
      createPredicateDeclarations(protoUnit, cu); 
    
    for (ProtoBuf.Clause protoClause : protoUnit.getClauseList())
    {
      Clause c = readClause(protoClause);
      c.setLevel(cuLevel);
      cu.addClause(c);
      // Runs after the clause is placed in the unit and has its level set.
      c.collectVarUses();
    }
    
    // The problem code must match an ErrorMessages constant by name, otherwise valueOf throws
    // IllegalArgumentException.
    for (ProtoBuf.SeverityDeclaration decl : protoUnit.getSeverityList())
      cu.setSeverity(ErrorMessages.valueOf(decl.getProblemCode()), ProtoBufConversion.convert(decl.getSeverity()));

    if (_forPrinting)
      {
        for (ProtoBuf.View protoView : protoUnit.getViewList())
          {
            for (ProtoBuf.Rule protoRule : protoView.getRuleList())
              {
                Rule r = readRule(protoRule);
                r.setLevel(cuLevel);
                cu.addClause(r);
              }
          }
      }

    cu.setLevel(cuLevel);
    // Any unit read at a level above zero switches on a global compiler option, and nothing here
    // switches it back off.
    if (cuLevel > 0)
      CompilerOptions.setMoreBloxCompiler(true);
    
    return cu;
  }

  /**
   * Dispatches on the clause kind; a kind other than rule, P2P or constraint raises a
   * RuntimeException.
   */
  public Clause readClause(ProtoBuf.Clause protoClause)
  {
    switch (protoClause.getKind())
    {
      case RULE:
        return readRule(protoClause.getRule());
      case P2P:
        return readP2P(protoClause.getP2P());
      case CONSTRAINT:
        return readConstraint(protoClause.getConstraint());
      default:
        throw new RuntimeException("Unreachable code reached in readClause");
    }
  }

  /**
   * The rule's own variables stay declared while both head and body are read, so either side can
   * refer to them. The head is read with quantification on, so head-local variables get an
   * existential wrapper, while the rule-level variables get ResolvedVarDecl entries owned by the
   * rule itself. Types are resolved through readType, which may fetch unary predicate types that
   * were not preloaded.
   */
  public Rule readRule(ProtoBuf.Rule protoRule)
  {
    List<ProtoBuf.VariableDeclaration> protoVarDecls = protoRule.getVarList();
    
    declare(protoVarDecls);

    Formula head = readHead(protoRule.getHead(), true);
    Formula body = readBody(protoRule.getBody());
    ResolvedRule r = new ResolvedRule(head, body);
    
    Map<String, VarDecl> varDeclMap = new LinkedHashMap<String, VarDecl>();
    for (ProtoBuf.VariableDeclaration decl : protoVarDecls)
    {
      ResolvedVarDecl v = new ResolvedVarDecl(decl.getName(), r, readType(decl.getType()));
      varDeclMap.put(decl.getName(), v);
    }
    r.setVarDecls(varDeclMap);

    if (protoRule.hasPosition())
      setPosition(r, protoRule.getPosition());
    
    if (protoRule.hasLinearlyRecursive())
      r.executeLinearlyRecursive = protoRule.getLinearlyRecursive();
    
    undeclare(protoVarDecls);
    
    return r;
  }

  /**
   * Strips a '$'-prefixed qualifier up to the first colon: "$abc:foo:bar" becomes "foo:bar". Names
   * without a leading '$', or without any colon, come back unchanged.
   */
  private String localize(String pname)
  {
    if (pname.startsWith("$"))
      {
        String[] res = pname.split(":", 2);
        if (res.length > 1)
          {
            return res[1];
          }
      }
    return pname;
  }

  
  /**
   * Every declaration in the unit is converted at the unit's level, turning its boolean level flag
   * into an int as readCompilationUnit does.
   */
  public void createPredicateDeclarations(ProtoBuf.CompilationUnit protoUnit, CompilationUnit cu)
  {
    for (ProtoBuf.PredicateDeclaration protoDecl : protoUnit.getPredicateList())
    {
      createDeclaration(protoDecl, cu, LevelConversions.levelBoolAsInt(protoUnit.getLevel()));   
    }
  }

  /**
   * After the kind-specific clauses, adds metalogic facts that all kinds share, keyed by the
   * localized predicate name written as a backtick-prefixed VarName. Kinds outside the four
   * handled ones get only these shared facts.
   */
  public void createDeclaration(ProtoBuf.PredicateDeclaration protoDecl, CompilationUnit cu, int level)
  {
    ProtoBuf.PredicateDeclaration.Kind kind = protoDecl.getKind();
    switch(kind)
    {
    case ENTITY:
      createEntityDeclaration(protoDecl, cu, level);
      break;
    case SUBENTITY:
      createSubEntityDeclaration(protoDecl, cu, level);
      break;
    case PREDICATE:
      createPredicateDeclaration(protoDecl, cu, level);
      break;
    case FILE:
      createFileDeclaration(protoDecl, cu, level);
      break;
    default:
      // Do nothing
      break;        
    }
    
    // The declared predicate is fetched again here because the shared properties below (pulse,
    // default value, derivation type) are read from the Predicate object, not from the protobuf
    // declaration.
    Predicate pred = fetchPredicate(protoDecl.getName());
    
    // We set the pulse property using the metalogic
    // The 'lang:pulse' predicate is defined to hold for
    // predicate names that are pulse predicate.
    String predName = pred.getName();
    String locPredName = localize(predName);
    if (pred.isPulse())
      {
        SimpleAtom propertyAtom = new SimpleAtom(new datalog.ast.List().add(new VarName("`" + locPredName)),
                                      1,
                                      false,
                                      "lang:pulse");
        Rule propertyRule = new Rule(propertyAtom, new Conjunction());
        cu.addClause(propertyRule);
      }

    // We set the default value using the metalogic
    if (protoDecl.hasDefaultValue())
      {
        Application propertyApplication =  new Application(new PredicateName("lang:defaultValue"),
                                                           new datalog.ast.List().add(new VarName("`" + locPredName)));
        Rule propertyRule = new Rule(new FunctionDef(propertyApplication, pred.getDefaultValue()),
                                 new Conjunction());
        cu.addClause(propertyRule);
      }
    
    // We set the derivation type using the metalogic
    String der = pred.getDerivationType().toSourceString();
    // Only derivation types other than these two produce a lang:derivationType fact, whose value
    // is the source-string form of the type.
    if (der.equals("NotDerived") || der.equals("DerivedAndStored"))
      ;  // Nothing
    else
      {
        Application propertyApplication =  new Application(new PredicateName("lang:derivationType"),
                                                           new datalog.ast.List().add(new VarName("`" + locPredName)));
        Rule propertyRule = new Rule(new FunctionDef(propertyApplication, new StringConstant(der)),
                                 new Conjunction());
        cu.addClause(propertyRule);
      }
  }
  
  /**
   * Emits an entity type constraint over variable x at the given level. With a refmode, the left
   * side is the base atom together with the refmode atom, and the right side is a unary atom on
   * the refmode's second argument type over x1. Without one, the constraint is the base atom
   * implying an empty conjunction.
   */
  public void createEntityDeclaration(ProtoBuf.PredicateDeclaration protoDecl, CompilationUnit cu, int level)
  {
    Predicate base = fetchPredicate(protoDecl.getName());
    ResolvedAtom baseType = PredicateUtils.genAtom(base, "x", level); 
    Constraint c;
    if (protoDecl.hasRefmode())
      {
        Predicate ref = fetchPredicate(protoDecl.getRefmode());
        ResolvedAtom refmode = PredicateUtils.genAtom(ref, "x", level);
        datalog.ast.List<Formula> atomList = new datalog.ast.List<Formula>();
        atomList.setChild(baseType, 0);
        atomList.setChild(refmode, 1);

        Conjunction cj =  new Conjunction(atomList);
        
        // now, generate the refmode type as well
        Predicate refmodetype = (Predicate) ref.argType(1).unwrap();
        ResolvedAtom refmodetypeatom = PredicateUtils.genUnaryAtom(refmodetype, "x1", level);  
        
        c =  new Constraint(cj, refmodetypeatom);
      }
    else
      {
        c = new Constraint(baseType, new Conjunction());
      }
    c.setLevel(level);
    
    cu.addClause(c);

    // We set the autonumbered property using the metalogic
    // The 'lang:autoNumbered' predicate is defined to hold for
    // predicate names that are autonumbered predicate.
    String predName = base.getName();
    String locPredName = localize(predName);
    // The autonumbered fact is added only when the base predicate reports it; the pulse, default
    // value and derivation facts come later from createDeclaration.
    if (base.isAutoNumbered())
      {
        SimpleAtom propertyAtom = new SimpleAtom(new datalog.ast.List().add(new VarName("`" + locPredName)),
                                      1,
                                      false,
                                      "lang:autoNumbered");
        Rule propertyRule = new Rule(propertyAtom, new Conjunction());
        cu.addClause(propertyRule);
      }
  }

  /**
   * Builds the subtype constraint sub(x) implies super(x), where the supertype comes from the
   * declaration's super name. The sub-entity is then marked with a lang:entity fact.
   */
  public void createSubEntityDeclaration(ProtoBuf.PredicateDeclaration protoDecl, CompilationUnit cu, int level)
  {
    Predicate sub = fetchPredicate(protoDecl.getName());
    ResolvedAtom subType = PredicateUtils.genUnaryAtom(sub, "x", level);
    Predicate base = fetchPredicate(protoDecl.getSuper());
    ResolvedAtom baseType = PredicateUtils.genUnaryAtom(base, "x", level);
    
    Constraint c = new Constraint(subType, baseType);
    c.setLevel(level);
    
    cu.addClause(c);
    
    // We set the entity property using the metalogic
    // The 'lang:entity' predicate is defined to hold for
    // predicate names that are entities
    SimpleAtom propertyAtom = new SimpleAtom(new datalog.ast.List().add(new VarName("`" + localize(sub.getName()))),
                                  1,
                                  false,
                                  "lang:entity");
    Rule propertyRule = new Rule(propertyAtom, new Conjunction());
    cu.addClause(propertyRule);
    
  }

  /**
   * Emits a type constraint saying the predicate's atom implies one unary type atom per argument.
   * For an arity-2 predicate typed (A, B), the right side is A(x0), B(x1). The arity must be
   * concrete, which is asserted, and each argument type must unwrap to a Predicate, or the cast
   * fails.
   */
  public void createPredicateDeclaration(ProtoBuf.PredicateDeclaration protoDecl, CompilationUnit cu, int level)
  {
    Predicate pred = fetchPredicate(protoDecl.getName());
    ResolvedAtom predAtom = PredicateUtils.genAtom(pred, "x", level); 
    datalog.ast.List atomList = new datalog.ast.List();
    Arity arity = pred.arity();
    assert arity.isConcrete();
    for (int i=0; i < arity.intValue(); i++)
      {
        Predicate tp = (Predicate)pred.argType(i).unwrap();
        ResolvedAtom at = PredicateUtils.genUnaryAtom(tp, "x" + Integer.toString(i), level);
        // Positions follow the argument index, so the conjunction lists argument types in
        // declaration order.
        atomList.setChild(at, i);
      }

    Conjunction cj = new Conjunction(atomList);
    Constraint c = new Constraint(predAtom, cj);
    c.setLevel(level);
    
    cu.addClause(c);
    
    // Constructor predicates also get a lang:constructor fact naming them.
    if (pred.isConstructor())
    {
      // we create metalogic for constructor predicates
      SimpleAtom propertyAtom = new SimpleAtom(new datalog.ast.List().add(new VarName("`" + localize(pred.getName()))),
                                               1,
                                               false,
                                               "lang:constructor");
      Rule propertyRule = new Rule(propertyAtom, new Conjunction());
      cu.addClause(propertyRule);
    }
  }

  
  /**
   * Builds the same per-argument type constraint as createPredicateDeclaration, then records the
   * physical file settings as functional metalogic facts. The file path is always emitted; the
   * delimiter, column names and file mode are emitted only when set, and the has-column-names flag
   * only when it is true.
   */
  public void createFileDeclaration(ProtoBuf.PredicateDeclaration protoDecl, CompilationUnit cu, int level)
  {
    Predicate pred = fetchPredicate(protoDecl.getName());
    ResolvedAtom predAtom = PredicateUtils.genAtom(pred, "x", level); 
    datalog.ast.List atomList = new datalog.ast.List();
    Arity arity = pred.arity();
    assert arity.isConcrete();
    for (int i=0; i < arity.intValue(); i++)
      {
        Predicate tp = (Predicate)pred.argType(i).unwrap();
        ResolvedAtom at = PredicateUtils.genUnaryAtom(tp, "x" + Integer.toString(i), level);
        atomList.setChild(at, i);
      }

    Conjunction cj = new Conjunction(atomList);
    Constraint c = new Constraint(predAtom, cj);
    c.setLevel(level);
    
    cu.addClause(c);
    
    // We set the physical file properties using the metalogic
    String predName = pred.getName();
    String locPredName = localize(predName);

    Application propertyApplication =  new Application(new PredicateName("lang:physical:filePath"),
					               new datalog.ast.List().add(new VarName("`" + locPredName)));
    // The path comes from the fetched Predicate, while the remaining settings below come from the
    // protobuf declaration.
    Rule propertyRule = new Rule(new FunctionDef(propertyApplication, new StringConstant(pred.getFilePath())), new Conjunction());
    cu.addClause(propertyRule);
    
    if (protoDecl.hasDelimiter())
      {
        propertyApplication =  new Application(new PredicateName("lang:physical:delimiter"),
                                                           new datalog.ast.List().add(new VarName("`" + locPredName)));
        propertyRule = new Rule(new FunctionDef(propertyApplication, new StringConstant(protoDecl.getDelimiter())), new Conjunction());
        cu.addClause(propertyRule);
      }

    if (protoDecl.hasDelimColumnNames())
          {
            propertyApplication =  new Application(new PredicateName("lang:physical:columnNames"),
                                                   new datalog.ast.List().add(new VarName("`" + locPredName)));
            propertyRule = new Rule(new FunctionDef(propertyApplication, new StringConstant(protoDecl.getDelimColumnNames())), new Conjunction());
            cu.addClause(propertyRule);
    }
    
    if (protoDecl.getHasColumnNames())
          {
            propertyApplication =  new Application(new PredicateName("lang:physical:hasColumnNames"),
                                                   new datalog.ast.List().add(new VarName("`" + locPredName)));
            propertyRule = new Rule(new FunctionDef(propertyApplication, new BooleanConstant("true")), new Conjunction());
            cu.addClause(propertyRule);
          }

    if (protoDecl.hasFileMode())
          {
            propertyApplication =  new Application(new PredicateName("lang:physical:fileMode"),
                                                   new datalog.ast.List().add(new VarName("`" + locPredName)));
            propertyRule = new Rule(new FunctionDef(propertyApplication, new StringConstant(protoDecl.getFileMode())), new Conjunction());
            cu.addClause(propertyRule);
          }
    
    
  }
  
  

  /**
   * A constraint holds the forbidden body: it is built as an empty left side implying the negation
   * of the body, so any match of the body violates it. Only the body's own variables are declared;
   * the constraint's own var-decl map is set empty.
   */
  public Constraint readConstraint(ProtoBuf.Constraint protoConstraint)
  {
    Formula bodyForm = readBody(protoConstraint.getBody());
    Constraint constraint = new Constraint(new Conjunction(), new Negation(bodyForm)); 
    constraint.setVarDecls(Collections.EMPTY_MAP);
    if (protoConstraint.hasPosition())
      setPosition(constraint, protoConstraint.getPosition());
    return constraint;
  }

  /**
   * The mapping's variables are declared for the whole read. Head and body are read with
   * quantification off, so their variables are not put under an existential wrapper; instead they
   * are added to the mapping's own var-decl map together with the mapping-level ones.
   */
  public ExternalAggregate readP2P(ProtoBuf.P2PMapping protoP2P)
  {
    List<ProtoBuf.VariableDeclaration> protoVarDecls = protoP2P.getVarList();
    
    declare(protoVarDecls);
    
    ExternalAggregate p2p = new ExternalAggregate();
    // Called with quantify false; otherwise head variables would be owned by a ResolvedExists
    // instead of the mapping.
    p2p.setHead(readHead(protoP2P.getHead(), false));
    p2p.setBody(readBody(protoP2P.getBody(), false));
    p2p.setLibrary(protoP2P.getLibrary());
    p2p.setOp(protoP2P.getArgument());
    if (protoP2P.hasPosition())
      setPosition(p2p, protoP2P.getPosition());
    
    // Set var decl map
    Map<String, VarDecl> varDeclMap = new LinkedHashMap<String, VarDecl>();
    for (ProtoBuf.VariableDeclaration decl : protoVarDecls)
    {
      ResolvedVarDecl v = new ResolvedVarDecl(decl.getName(), p2p, readType(decl.getType()));
      varDeclMap.put(decl.getName(), v);
    }
    // Head and body declarations are added after the mapping-level ones, so on a name clash the
    // later put wins and ownership stays with the mapping.
    List<ProtoBuf.VariableDeclaration> headBodyVarDecls = new LinkedList<ProtoBuf.VariableDeclaration>();
    headBodyVarDecls.addAll(protoP2P.getHead().getVarList());
    headBodyVarDecls.addAll(protoP2P.getBody().getVarList());
    for (ProtoBuf.VariableDeclaration decl : headBodyVarDecls)
    {
      ResolvedVarDecl v = new ResolvedVarDecl(decl.getName(), p2p, readType(decl.getType()));
      varDeclMap.put(decl.getName(), v);
    }
    p2p.setVarDecls(varDeclMap);
    
    // Only mapping-level variables are removed here; readHead and readBody already removed their
    // own.
    undeclare(protoP2P.getVarList());

    return p2p;
  }

  /**
   * A head with exactly one atom is returned as that atom; any other count, zero included, becomes
   * a Conjunction of the atoms in order. When quantify is set and the head declares variables, the
   * result is wrapped in a ResolvedExists whose var decls are ResolvedHeadVarDecl entries.
   */
  public Formula readHead(ProtoBuf.ClauseHead protoHead, boolean quantify)
  {
    declare(protoHead.getVarList());
    
    Formula result;
    if (protoHead.getHeadAtomCount() == 1)
    {
      result = readAtom(protoHead.getHeadAtom(0).getAtom());
    } 
    else
    {
      Conjunction conj = new Conjunction();
      for (ProtoBuf.HeadAtom protoHeadAtom : protoHead.getHeadAtomList())
      {
        conj.addFormula(readAtom(protoHeadAtom.getAtom()));
      }
      result = conj;
    }
    
    List<ProtoBuf.VariableDeclaration> protoHeadVarDecls = protoHead.getVarList();
    
    if (quantify && protoHeadVarDecls.size() > 0)
    {
      ResolvedExists re = new ResolvedExists(result);
      
      // Set var decl map
      Map<String, VarDecl> varDeclMap = new LinkedHashMap<String, VarDecl>();
      declare(protoHeadVarDecls);
      for (ProtoBuf.VariableDeclaration decl : protoHeadVarDecls)
      {
        ResolvedHeadVarDecl v = new ResolvedHeadVarDecl(decl.getName(), re, readType(decl.getType()));
        varDeclMap.put(decl.getName(), v);
      }
      re.setVarDecls(varDeclMap);
      
      result = re;
    }
    
    undeclare(protoHead.getVarList());

    return result;
  }

  /**
   * Bodies are quantified by default; only readP2P passes false.
   */
  public Formula readBody(ProtoBuf.ClauseBody protoBody)
  {
    return readBody(protoBody, true);
  }
  
  /**
   * Mirrors readHead: body variables are declared while the formula is read, and when quantify is
   * set and there are any, they are bound by a ResolvedExists with ResolvedBodyVarDecl entries.
   * Otherwise the formula is returned bare.
   */
  public Formula readBody(ProtoBuf.ClauseBody protoBody, boolean quantify)
  {
    List<ProtoBuf.VariableDeclaration> protoBodyVarDecls = protoBody.getVarList();

    declare(protoBodyVarDecls);
    
    Formula bodyForm = null;
    Formula f = readFormula(protoBody.getFormula());
    
    if (quantify && protoBodyVarDecls.size() > 0)
    {
      ResolvedExists re = new ResolvedExists(f);
      Map<String, VarDecl> varDeclMap = new LinkedHashMap<String, VarDecl>();
      for (ProtoBuf.VariableDeclaration decl : protoBodyVarDecls)
      {
        ResolvedBodyVarDecl v = new ResolvedBodyVarDecl(decl.getName(), re, readType(decl.getType()));
        varDeclMap.put(decl.getName(), v);
      }
      re.setVarDecls(varDeclMap);
      
      bodyForm = re;
    } 
    else
      bodyForm = f;
      
    undeclare(protoBodyVarDecls);
    return bodyForm;
  }

  /**
   * Dispatches on the formula kind and recurses through the readers below; an unknown kind raises
   * a RuntimeException.
   */
  public Formula readFormula(ProtoBuf.Formula protoFormula)
  {
    switch (protoFormula.getKind())
    {
      case ATOM:
        return readAtom(protoFormula.getAtom());
      case NEGATION:
        return readNegation(protoFormula.getNegation());
      case CONJUNCTION:
        return readConjunction(protoFormula.getConjunction());
      case DISJUNCTION:
        return readDisjunction(protoFormula.getDisjunction());
      case CASES:
        return readCases(protoFormula.getCases());
      case CASES2:
        return readCases2(protoFormula.getCases2());
      default:
        throw new RuntimeException("unreachable code reached in readFormula");
    }
  }

  /**
   * Variables declared on the negation are bound inside it: with any present, the result is
   * not(exists vars: formula), so they never escape the negation.
   */
  public Negation readNegation(ProtoBuf.Negation protoNegation)
  {
    List<ProtoBuf.VariableDeclaration> protoVarDecls = protoNegation.getVarList();
    
    declare(protoVarDecls);
    
    Formula negatedFormula = readFormula(protoNegation.getFormula());
    
    Negation neg = null;
    if (protoVarDecls.size() > 0)
    {
      ResolvedExists re = new ResolvedExists(negatedFormula);
      
      // Set var decl map
      Map<String, VarDecl> varDeclMap = new LinkedHashMap<String, VarDecl>();
      for (ProtoBuf.VariableDeclaration decl : protoVarDecls)
      {
        varDeclMap.put(decl.getName(), new ResolvedBodyVarDecl(decl.getName(), re, readType(decl.getType())));
      }
      re.setVarDecls(varDeclMap);
      
      neg = new Negation(re);
    }
    else 
    {
      neg = new Negation(negatedFormula);
    }
    
    undeclare(protoVarDecls);
    
    return neg;
  }

  /**
   * Sub-formulas are read in order; an empty list yields an empty Conjunction.
   */
  public Conjunction readConjunction(ProtoBuf.Conjunction protoConjunction)
  {
    Conjunction conj = new Conjunction();
    for (ProtoBuf.Formula protoFormula : protoConjunction.getFormulaList())
    {
      conj.addFormula(readFormula(protoFormula));
    }

    return conj;
  }

  /**
   * Sub-formulas are read in order; an empty list yields an empty Disjunction.
   */
  public Disjunction readDisjunction(ProtoBuf.Disjunction protoDisjunction)
  {
    Disjunction disj = new Disjunction();
    for (ProtoBuf.Formula protoFormula : protoDisjunction.getFormulaList())
    {
      disj.addFormula(readFormula(protoFormula));
    }

    return disj;
  }
  
  /**
   * Reads the guardless case form: each formula becomes a branch whose guard is Formula.getTrue().
   * These branches declare no variables, so each gets an empty var-decl map. Key variables are
   * recorded by name only and are not looked up in the symbol table.
   */
  public Cases readCases(ProtoBuf.Cases protoCases)
  {
    Cases cases = new Cases();

    for (ProtoBuf.Variable protoVar : protoCases.getKeyVariablesList()) 
    {
      cases.addCasesVar(new CaseVarName(protoVar.getName()));
    } 
    
    int count = protoCases.getFormulaCount();
    // A case expression with no branches is rejected before any branch is built.
    if (count == 0) 
    {
      throw new RuntimeException("Cases should have at least one branch");
    } 

    // Read guardless branches
    for (int i = 0; i < count; i++)
    {
      ResolvedBranch b = new ResolvedBranch(Formula.getTrue(), readFormula(protoCases.getFormula(i)));
      Map<String, VarDecl> varDeclMap = new LinkedHashMap<String, VarDecl>();
      b.setVarDecls(varDeclMap);
      cases.addBranch(b);
    }

    return cases;
  }

  /**
   * Reads the guarded case form: case and result variables are recorded by name, then each branch
   * is read in its own scope. Its declared variables are visible to both guard and consequence and
   * are owned by that branch. An empty branch list raises a RuntimeException.
   */
  public Cases readCases2(ProtoBuf.Cases2 protoCases)
  {
    Cases cases = new Cases();

    // Read case variables 
    for (ProtoBuf.Variable protoVar : protoCases.getCaseVariablesList()) 
    {
      cases.addCasesVar(new CaseVarName(protoVar.getName()));
    } 
    
    // Read result variables 
    for (ProtoBuf.Variable protoVar : protoCases.getResultVariablesList()) 
    {
      cases.addResVar(new CaseVarName(protoVar.getName()));
    } 
    
    int count = protoCases.getBranchesCount();
    if (count == 0) 
    {
      throw new RuntimeException("Cases should have at least one branch");
    } 

    // Read explicit branches
    for (ProtoBuf.CaseBranch protoBranch : protoCases.getBranchesList())
    {
      List<ProtoBuf.VariableDeclaration> protoVarDecls = protoBranch.getVarList();
      
      declare(protoVarDecls);

      ResolvedBranch b = new ResolvedBranch(readFormula(protoBranch.getGuard()), 
                                            readFormula(protoBranch.getConsequence())); 
      
      Map<String, VarDecl> varDeclMap = new LinkedHashMap<String, VarDecl>();
      for (ProtoBuf.VariableDeclaration decl : protoVarDecls)
      {
        ResolvedVarDecl v = new ResolvedVarDecl(decl.getName(), b, readType(decl.getType()));
        varDeclMap.put(decl.getName(), v);
      }
      b.setVarDecls(varDeclMap);
      
      undeclare(protoVarDecls);
      
      cases.addBranch(b);
    }

    return cases;
  }

  /**
   * The predicate is resolved first, then optional stage, delta, one-to-one and negated-inverse
   * markers are copied. Key arguments are appended before value arguments and the key count is
   * recorded separately: keys [a, b] and value [c] give args a, b, c with keys = 2.
   */
  public AbstractAtom readAtom(ProtoBuf.Atom protoAtom)
  {
    Predicate p = fetchPredicate(protoAtom.getPredicateName());
    ResolvedAtom atom = new ResolvedAtom();

    atom.setPredicateDeclaration(p);
    
    if (protoAtom.hasStage())
      atom.setStage(Stage.convert(protoAtom.getStage()));
    
    if (protoAtom.hasDelta())
      atom.setDeltaModifier(readDelta(protoAtom.getDelta()));
    
    atom.setKeys(protoAtom.getKeyArgumentCount());
    
    if (protoAtom.hasOneToOne())
      atom.setOneToOne(protoAtom.getOneToOne());
    
    // Only a true flag is copied; false leaves the atom's default untouched.
    if (protoAtom.getNegatedInverse())
      atom.setIsNegatedInverse(true);
    
    for (ProtoBuf.Term protoTerm : protoAtom.getKeyArgumentList())
    {
      atom.addArg(readTerm(protoTerm));
    }
    for (ProtoBuf.Term protoTerm : protoAtom.getValueArgumentList())
    {
      atom.addArg(readTerm(protoTerm));
    }
    
    return atom;
  }

  /**
   * Maps the four delta kinds one to one; any other value returns null, which readAtom then passes
   * on to the atom.
   */
  public Delta readDelta(ProtoBuf.DeltaModifier protoDelta)
  {
    switch(protoDelta)
    {
      case DELTA_UPSERT:
        return Delta.UPSERT;
      case DELTA_UPSERT_DEFAULT:
        return Delta.UPSERT_DEFAULT;
      case DELTA_INSERT:
        return Delta.INSERT;
      case DELTA_DELETE:
        return Delta.DELETE;
      default:
        return null;
    }
  }
  
  /**
   * Terms are either constants or variables; any other kind raises a RuntimeException.
   */
  public Expr readTerm(ProtoBuf.Term protoTerm)
  {
    switch (protoTerm.getKind())
    {
      case CONSTANT:
        return readConstant(protoTerm.getConstant());
      case VARIABLE:
        return readVariable(protoTerm.getVariable());
      default:
        throw new RuntimeException("unreachable code reached in readTerm");
    }
  }

  /**
   * The variable must be in the symbol table at this point, so it can only be read while some
   * enclosing reader has it declared. Its declared type is resolved and wrapped as an inference
   * result, and the name is kept as written.
   */
  public Expr readVariable(ProtoBuf.Variable protoVariable)
  {
    ProtoBuf.VariableDeclaration decl = lookup(protoVariable);
    
    if (decl == null)
    {
      throw new RuntimeException("undeclared variable in protocol buffer: " + protoVariable);
    }
    
    Predicate type = readType(decl.getType());
    
    return new TypedVarName(protoVariable.getName(), InferenceResults.type(type), 0);
  }

  /**
   * Static, so it needs no reader state; each constant gets a fixed type, taken from the protobuf
   * for int, float and decimal and fixed by kind for the rest.
   */
  public static Constant readConstant(CommonProto.Constant protoConstant)
  {
    switch (protoConstant.getKind())
    {
      case BOOL:
        return readBoolConstant(protoConstant.getBoolConstant());
      case INT:
        return readIntConstant(protoConstant.getIntConstant());
      case FLOAT:
        return readFloatConstant(protoConstant.getFloatConstant());
      case DECIMAL:
        return readDecimalConstant(protoConstant.getDecimalConstant());
      case STRING:
        return readStringConstant(protoConstant.getStringConstant());
      case DATETIME:
        return readDateTimeConstant(protoConstant.getDateTimeConstant());
      default:
        throw new RuntimeException("unreachable code reached in readConstant");
    }
  }

  public static Constant readBoolConstant(CommonProto.BoolConstant protoConstant)
  {
    // The boolean is rendered as "true" or "false" for the constant's text.
    Constant c = new BooleanConstant(String.valueOf(protoConstant.getValue()));
    c.setFixedType(BooleanType.INSTANCE);
    return c;
  }

  public static Constant readIntConstant(CommonProto.IntConstant protoConstant)
  {
    // The integer is stored as its decimal string, for example -42 becomes "-42".
    Constant c = new IntegerConstant(String.valueOf(protoConstant.getValue()));
    c.setFixedType(readPrimitiveType(protoConstant.getType()));
    return c;
  }

  public static Constant readFloatConstant(CommonProto.FloatConstant protoConstant)
  {
    Constant c = new RealConstant(protoConstant.getValue());
    c.setFixedType(readPrimitiveType(protoConstant.getType()));
    return c;
  }

  public static Constant readDecimalConstant(CommonProto.DecimalConstant protoConstant)
  {
    Constant c = new DecimalConstant(protoConstant.getValue());
    c.setFixedType(readPrimitiveType(protoConstant.getType()));
    return c;
  }

  public static Constant readStringConstant(CommonProto.StringConstant protoConstant)
  {
    Constant c = new StringConstant(protoConstant.getValue());
    c.setFixedType(StringType.INSTANCE);
    return c;
  }

  public static Constant readDateTimeConstant(CommonProto.DateTimeConstant protoConstant)
  {
    // The protobuf value is in seconds and Date takes milliseconds: 90 becomes 90000 ms, 1:30 past
    // the epoch, which is then formatted into the literal text.
    Date date = new Date(1000L * protoConstant.getValue());
    String literal = DateTimeConstant.getPreciseDateFormat().format(date);
    Constant c = new DateTimeConstant(literal);
    c.setFixedType(DateTimeType.INSTANCE);
    
    return c;
  }

  /**
   * Primitive kinds map to the built-in type singletons; unary kinds resolve to a named predicate
   * through fetchPredicate.
   */
  public Predicate readType(CommonProto.Type protoType)
  {
    switch (protoType.getKind())
    {
      case PRIMITIVE:
        return readPrimitiveType(protoType);
      case UNARY:
        return readUnaryPredicateType(protoType.getUnary());
      default:
        throw new RuntimeException("unreachable code reached in readType");
    }
  }

  /**
   * Rejects types that are not primitive or lack the primitive descriptor with
   * IllegalArgumentException before delegating to the descriptor overload.
   */
  private static Predicate readPrimitiveType(CommonProto.Type type)
  {
    if (type.getKind() != CommonProto.Type.Kind.PRIMITIVE) 
    {
      throw new IllegalArgumentException("Expected a primitive type but got: " + type);
    }
    if (!type.hasPrimitive()) 
    {
      throw new IllegalArgumentException("Protobuf type " + type + " does not have a primitive type descriptor");
    }
    return readPrimitiveType(type.getPrimitive());
  }

  /**
   * Each primitive kind maps to the matching built-in type singleton; an unknown kind raises a
   * RuntimeException.
   */
  public static Predicate readPrimitiveType(CommonProto.PrimitiveType protoPrim)
  {
    assert protoPrim != null;
    switch (protoPrim.getKind())
    {
      case BOOL:
        return BooleanType.INSTANCE;
      case DATETIME:
        return DateTimeType.INSTANCE;
      case INT:
        return IntType.INSTANCE;
      case FLOAT:
        return FloatType.INSTANCE;
      case DECIMAL:
        return DecimalType.INSTANCE;
      case STRING:
        return StringType.INSTANCE;
      default:
        throw new RuntimeException("unreachable code reached in readPrimitiveType");
    }
  }

  public Predicate readUnaryPredicateType(CommonProto.UnaryPredicateType protoType)
  {
    return fetchPredicate(protoType.getName());
  }

  /**
   * The program is checked first. On a miss, the predicate table is queried with just this name,
   * and every predicate it returns is registered in the program, so the next call for the same
   * name hits the program. A name the table does not know raises InternalCompilerException. The
   * name must be non-empty, which is asserted.
   */
  public Predicate fetchPredicate(String qualifiedName)
  {
    assert qualifiedName != null;
    assert qualifiedName.length() > 0;

    // first try to look up in program
    Option<Predicate> optPred = _program.lookupPredicate(qualifiedName, LEVEL);
    if (optPred.isSome())
      return optPred.unwrap();
    
    PredicateTable ptable = _program.getPredicateTable();
    Map<String, Predicate> map = ptable.lookupNames(Collections
        .singleton(qualifiedName), LEVEL);

    if (map.containsKey(qualifiedName))
    {
      Predicate p = map.get(qualifiedName);
      for (Predicate pred : map.values())
      {
        _program.registerPredicate(pred);
      }
      return p;
    }
    else
      throw new InternalCompilerException("Unable to obtain predicate '"
                                        + qualifiedName + "'");
  }
  
  /**
   * Deduplicates names in first-seen order with a LinkedHashSet, resolves them all in one
   * predicate-table call and registers every hit. Names the table does not return are skipped here
   * and only fail later, when fetchPredicate asks for them.
   */
  protected void loadPredicates(Iterable<ProtoBuf.CompilationUnit> protoUnits)
  {
    Object token = CompilerOptions.getProfiler().enter("loadPredicates");
    Collection<String> names = new LinkedHashSet<String>();

    Object token0 = CompilerOptions.getProfiler().enter("collectPredicateNames");
    for (ProtoBuf.CompilationUnit protoUnit : protoUnits)
    {
      collectPredicateNames(protoUnit, names);
    }
    CompilerOptions.getProfiler().exit(token0);

    Object token1 = CompilerOptions.getProfiler().enter("readPredicates");
    PredicateTable ptable = _program.getPredicateTable();
    Map<String, Predicate> foundPreds = ptable.lookupNames(names, LEVEL);
    CompilerOptions.getProfiler().exit(token1);

    Object token2 = CompilerOptions.getProfiler().enter("registerPredicates");
    for (Predicate pred : foundPreds.values())
    {
      _program.registerPredicate(pred);
    }
    CompilerOptions.getProfiler().exit(token2);

    CompilerOptions.getProfiler().exit(token);
  }

  /**
   * Collects declared names and those used in clauses. Names that appear only in view rules,
   * refmode or super references, or variable types are not gathered, so they are fetched one by
   * one later.
   */
  protected void collectPredicateNames(ProtoBuf.CompilationUnit protoUnit, Collection<String> names)
  {
    for (ProtoBuf.PredicateDeclaration decl : protoUnit.getPredicateList())
    {
      names.add(decl.getName());
    }
    for (ProtoBuf.Clause protoClause : protoUnit.getClauseList())
    {
      collectPredicateNames(protoClause, names);
    }
  }

  /**
   * Walks head atoms and the body formula of rules and P2P mappings, and the body of constraints;
   * an unknown clause kind raises a RuntimeException.
   */
  public void collectPredicateNames(ProtoBuf.Clause protoClause, Collection<String> names)
  {
    switch (protoClause.getKind())
    {
      case RULE:
      {
        ProtoBuf.Rule protoRule = protoClause.getRule();
        for (ProtoBuf.HeadAtom protoHeadAtom : protoRule.getHead().getHeadAtomList())
        {
          collectPredicateNames(protoHeadAtom.getAtom(), names);
        }
        collectPredicateNames(protoRule.getBody().getFormula(), names);
        break;
      }
      case P2P:
      {
        ProtoBuf.P2PMapping protoP2P = protoClause.getP2P();
        
        for (ProtoBuf.HeadAtom protoHeadAtom : protoP2P.getHead().getHeadAtomList())
        {
          collectPredicateNames(protoHeadAtom.getAtom(), names);
        }

        collectPredicateNames(protoP2P.getBody().getFormula(), names);
        break;
      }
      case CONSTRAINT:
      {
        collectPredicateNames(protoClause.getConstraint().getBody().getFormula(), names);
        break;
      }
      default:
        throw new RuntimeException("Unreachable code reached in readClause");
    }
  }

  /**
   * Besides the atom's own name, a ":last" or ":first" suffix also adds the base name: "p:last"
   * adds both "p:last" and "p".
   */
  private void collectPredicateNames(ProtoBuf.Atom protoAtom, Collection<String> names)
  {
    String name = protoAtom.getPredicateName();
    names.add(name);
    
    if (name.endsWith(":last"))
      names.add(name.substring(0, name.length() - ":last".length()));
    else if (name.endsWith(":first"))
      names.add(name.substring(0, name.length() - ":first".length()));
  }

  /**
   * Follows the same formula shapes as readFormula, including both guard and consequence of each
   * guarded branch, so that preloading reaches the same atoms that reading will fetch.
   */
  private void collectPredicateNames(ProtoBuf.Formula protoFormula, Collection<String> names)
  {
    switch (protoFormula.getKind())
    {
      case ATOM:
        collectPredicateNames(protoFormula.getAtom(), names);
        break;
      case NEGATION:
        collectPredicateNames(protoFormula.getNegation().getFormula(), names);
        break;
      case CONJUNCTION:
        for (ProtoBuf.Formula proto : protoFormula.getConjunction().getFormulaList())
        {
          collectPredicateNames(proto, names);
        }
        break;
      case DISJUNCTION:
        for (ProtoBuf.Formula proto : protoFormula.getDisjunction().getFormulaList())
        {
          collectPredicateNames(proto, names);
        }
        break;
      case CASES:
        for (ProtoBuf.Formula proto : protoFormula.getCases().getFormulaList())
        {
          collectPredicateNames(proto, names);
        }
        break;
      case CASES2:
        for (ProtoBuf.CaseBranch b : protoFormula.getCases2().getBranchesList())
        {
          collectPredicateNames(b.getGuard(), names);
          collectPredicateNames(b.getConsequence(), names);
        }
        break;
      default:
        throw new RuntimeException("unreachable code reached in readFormula");
    }
  }

  /**
   * Copies the character offsets and the start and end line/column pairs from the protobuf
   * position onto the node.
   */
  public static void setPosition(ASTNode node, CommonProto.Position position)
  {
    node.setStartOffset(position.getStartOffset());
    node.setEndOffset(position.getEndOffset());
    node.setStart(position.getStartLine(), position.getStartColumn());
    node.setEnd(position.getEndLine(), position.getEndColumn());
  }

}
