/*
 * Models a rule whose head is computed from its body by an operation of an external library,
 * printed as `head <- library<<op>> body`. The library and op strings feed a lazily built
 * AggregateParser. Before anything else asks about them, extractOpVars runs once, either from the
 * phase-1 rewrite or from a query, and adds the parser's variables as VarName children in the
 * third child slot. The semantic checks, the protobuf P2P mapping and the attribute equations for
 * those operation variables all read the same cached parser and extraction flag. Unknown
 * aggregates, ones the parser does not recognise, skip optimization, variable checks and
 * per-operation serialization.
 */
package datalog.ast;

import com.dalbelix.compiler.CompilerOptions;
import com.dalbelix.compiler.VarDecl;
import com.dalbelix.compiler.inference.InferenceResult;
import com.dalbelix.compiler.inference.InferenceResults;
import com.dalbelix.datastructure.AggregateParser;
import com.dalbelix.datastructure.Option;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;

/**
 * Child slots are fixed: 0 holds the head formula, 1 the body formula, and 2 the list of operation
 * variables. The library and op lexemes live in token fields outside the child array.
 */
public class ExternalAggregate extends Rule implements Cloneable {
    @Override
  public void flushCache() {
    // Clears the memoized existentialsInHead result as well as the base caches, so the next call
    // recomputes it against the current tree.
    super.flushCache();
    existentialsInHead_computed = false;
  }
    @Override
  public void flushCollectionCache() {
    super.flushCollectionCache();
  }
    @Override
  public ExternalAggregate clone() throws CloneNotSupportedException {
    // The clone starts with no memoized existentialsInHead value and with its circular and final
    // flags reset, so attributes are evaluated afresh for it.
    ExternalAggregate node = (ExternalAggregate) super.clone();
    node.existentialsInHead_computed = false;
    node.in$Circle(false);
    node.is$Final(0);
    return node;
  }
    @Override
  public ExternalAggregate copy() {
      try {
          // A shallow copy: the child array is cloned so setChild on the copy leaves the
          // original's array alone, but both arrays still point at the same child nodes until
          // fullCopy replaces them.
          ExternalAggregate node = (ExternalAggregate) clone();
          node.parent = null;
          if(children != null)
              node.children = (ASTNode[]) children.clone();
          return node;
      } catch (CloneNotSupportedException e) {
          throw new Error("Error: clone not supported for " +
              this.getClass().getName());
      }
  }
  /**
   * Create a deep copy of the AST subtree at this node.
   * The copy is dangling, i.e. has no parent.
   * @return dangling copy of the subtree at this node
   */
    @Override
  public ExternalAggregate fullCopy() {
    ExternalAggregate tree = copy();
    if (children != null) {
      // Null slots are left as they are. Each non-null child is replaced by its own deep copy, so
      // no node is shared with the original subtree.
      for (int i = 0; i < children.length; ++i) {
        ASTNode child = (ASTNode) children[i];
        if(child != null) {
          child = child.fullCopy();
          tree.setChild(child, i);
        }
      }
    }
    return tree;
  }
     @Override
  public void toDNF(List<Clause> list) 
  {
    // An aggregate rule is never split into disjuncts; the whole rule is added as one clause.
    list.add(this);
  }    
    @Override
  public String dumpString()
  { 
    // For example, library "agg", op "x" and level 2 produce the common dump followed by " [agg,
    // x, level=2]".
    return dumpStringCommon() + " [" + getLibrary() + ", " + getOp() + ", level=" + getLevel() + "]";
  }
  @Override
  boolean canEquiv(Object that) 
  {
    return that instanceof ExternalAggregate;
  }
  @Override
  public boolean equiv(Object that) 
  {
    if (that instanceof ExternalAggregate) 
    {
      ExternalAggregate e = (ExternalAggregate) that;
      // Beyond base-rule equivalence, the library and op strings must match exactly and the
      // operation-variable lists must be equivalent. The getters return "" for unset tokens, so
      // equals never sees null here.
      return super.equiv(e)
          && getLibrary().equals(e.getLibrary())
          && getOp().equals(e.getOp())
          && getOpVars().equiv(e.getOpVars());
    }
    return false;
  }
    @Override
  public void optimize()
  {
    // Unknown aggregates are left unoptimized, because nothing is known about how their operation
    // uses the body.
    if (isUnknownAggregate()) return;

    super.optimize();
  }
    @Override
  public com.dalbelix.compiler.ProtoBuf.Clause protoClause() {
    // An aggregate rule is always serialized as a clause of kind P2P, carrying the full mapping.
    return com.dalbelix.compiler.ProtoBuf.Clause.newBuilder()
            .setKind(com.dalbelix.compiler.ProtoBuf.Clause.Kind.P2P)
            .setP2P(protoP2PMapping())
            .build();
  }
  public com.dalbelix.compiler.ProtoBuf.P2PMapping protoP2PMapping() {
    final com.dalbelix.compiler.ProtoBuf.P2PMapping.Builder p2p =
        com.dalbelix.compiler.ProtoBuf.P2PMapping.newBuilder();
    final com.dalbelix.compiler.ProtoBuf.ClauseHead.Builder headBuilder =
        com.dalbelix.compiler.ProtoBuf.ClauseHead.newBuilder();
    final com.dalbelix.compiler.ProtoBuf.ClauseBody.Builder bodyBuilder =
        com.dalbelix.compiler.ProtoBuf.ClauseBody.newBuilder();

    // Each of the three scopes appends declarations to a different builder: the mapping itself,
    // the head, or the body. splitVarDeclHelper decides which declaration goes where.
    ProtoScope p2pScope = new ProtoScope() {
      @Override
      public void add(com.dalbelix.compiler.VarDecl decl) {
        p2p.addVar(decl.protoVariableDeclaration());
      }
    };

    ProtoScope headScope = new ProtoScope() {
      @Override
      public void add(com.dalbelix.compiler.VarDecl decl) {
        headBuilder.addVar(decl.protoVariableDeclaration());
      }
    };

    ProtoScope bodyScope = new ProtoScope() {
      @Override
      public void add(com.dalbelix.compiler.VarDecl decl) {
        bodyBuilder.addVar(decl.protoVariableDeclaration());
      }
    };

    Formula head = getHead();
    Formula body = getBody();

    // Runs before the head and body are serialized, so the head and body builders already hold
    // their declarations when they are handed to protoClauseHead and protoClauseBody.
    splitVarDeclHelper(getVarDecls(), p2pScope, headScope, bodyScope);

    p2p.setHead(head.protoClauseHead(headBuilder, headScope));
    p2p.setBody(body.protoClauseBody(bodyBuilder, bodyScope));
    p2p.setLibrary(getLibrary());
    p2p.setArgument(getOp());
    p2p.setPosition(protoPosition());

    protoP2PKnownAggHelper(p2p);

    return p2p.build();    
  }
  public void protoP2PKnownAggHelper(com.dalbelix.compiler.ProtoBuf.P2PMapping.Builder p2p) {
    // Reads _parser directly, so the parser must already exist, as it does once extractOpVars or
    // getAggregateParser has run. For a known aggregate, each parsed operation becomes one
    // AggregateOperation with its name, result variables, dimensions, argument count and argument
    // variables. An operation with three arguments, for instance, gets numvar "3".
    if (_parser.knownAggregate()) {
      p2p.setKnownAgg(true);
      for (int i=0; i<_parser.numOperations(); i++) {
        com.dalbelix.compiler.ProtoBuf.AggregateOperation.Builder aggOp =
            com.dalbelix.compiler.ProtoBuf.AggregateOperation.newBuilder();
        aggOp.setName(_parser.operation(i));
        java.util.List<String> results = _parser.results(i);
        for (int j=0; j<results.size(); j++)
          aggOp.addResult(results.get(j));
        java.util.List<String> dimensions = _parser.dimensions(i);
        for (int j=0; j<dimensions.size(); j++)
          aggOp.addDim(dimensions.get(j));

        java.util.List<String> args = _parser.arguments(i);
        // the argument count is sent as a string
        aggOp.setNumvar(String.valueOf(args.size()));

        for (int j=0; j<args.size(); j++)
          aggOp.addVar(args.get(j));

        p2p.addAggOp(aggOp);
      }
    }
    else {
      // For an unknown aggregate only the flag is sent, with no operation details.
      p2p.setKnownAgg(false);
    }
  }
    @Override
  boolean _nameHasBodyUse(String name) {
    if (super._nameHasBodyUse(name))
      return true;

    // Operation variables count as body uses of a name, on top of the uses the base rule finds.
    for (VarName opVar : getOpVars())
      if (opVar._nameHasBodyUse(name)) return true;

    return false;
  }
    @Override
  public void statelogCheck()
  {
    super.statelogCheck();

    // A non-delta rule using the "choice" library in the FINAL run stage is reported with
    // INCR_CHOICE.
    if (getProgram().getRunStage() == com.dalbelix.compiler.Stage.FINAL &&
        "choice".equals(getLibrary()) &&
        !isDeltaRule()) {
      problem(com.dalbelix.compiler.ErrorMessages.INCR_CHOICE);
    }
  }
  public  @Override
  int structHash() 
  {
    // Mixes the base hash, the class, the library and the op with multiplier 439. Operation
    // variables are not included, which keeps the hash consistent with equiv, since nodes
    // equivalent under equiv always share library and op.
    int result = 587;
    result = 439 * result + super.structHash();
    result = 439 * result + ExternalAggregate.class.hashCode();
    result = 439 * result + getLibrary().hashCode();
    result = 439 * result + getOp().hashCode();
    return result;
  }
  /**
   * Perform structural checks on the AST subtree at this node.
   */
    @Override
  public void structureCheck()
  {
    super.structureCheck();

    // Only non-delta rules in a program with DATABASE lifetime at the FINAL stage are checked.
    // There, every concat, top or bottom operation is reported with its matching error.
    if (!isDeltaRule()) {
      Program p = getProgram();
      com.dalbelix.compiler.Stage runStage = p.getRunStage();
      com.dalbelix.compiler.Lifetime lifetime = p.getLifetime();
      if (lifetime == com.dalbelix.compiler.Lifetime.DATABASE &&
          runStage == com.dalbelix.compiler.Stage.FINAL) {
        AggregateParser aggInfo = getAggregateParser();

        // Holds the errors not yet raised, so each is raised at most once per rule. For operations
        // concat, concat and top, CONCAT_IDB and TOP_IDB are each reported exactly once.
        Collection<com.dalbelix.compiler.ErrorMessages> unReported =
            new LinkedHashSet<com.dalbelix.compiler.ErrorMessages>(
                Arrays.asList(new com.dalbelix.compiler.ErrorMessages[]{
                    com.dalbelix.compiler.ErrorMessages.CONCAT_IDB,
                    com.dalbelix.compiler.ErrorMessages.TOP_IDB,
                    com.dalbelix.compiler.ErrorMessages.BOTTOM_IDB}));

        for (int i=0; i < aggInfo.numOperations(); i++) {
          String op = aggInfo.operation(i);
          com.dalbelix.datastructure.Option<com.dalbelix.compiler.ErrorMessages> optError;

          // Starts as none, so any operation other than concat, top or bottom yields no error.
          optError = com.dalbelix.datastructure.Option.none();
          if ("concat".equals(op)) {
            optError = com.dalbelix.datastructure.Option.some(com.dalbelix.compiler.ErrorMessages.CONCAT_IDB);
          } else if ("top".equals(op)) {
            optError = com.dalbelix.datastructure.Option.some(com.dalbelix.compiler.ErrorMessages.TOP_IDB);
          } else if ("bottom".equals(op)) {
            optError = com.dalbelix.datastructure.Option.some(com.dalbelix.compiler.ErrorMessages.BOTTOM_IDB);
          }

          if (optError.isSome()) {
            com.dalbelix.compiler.ErrorMessages error = optError.unwrap();
            if (unReported.contains(error)) {
              problem(error);
              unReported.remove(error);
            }
          }
        }
      }
    }
  }
    @Override
  public void nameCheck()
  {
    super.nameCheck();

    for (int j=0; j < _parser.numOperations(); j++) {
      _parser.operation(j);
    }
  }
    @Override
  public void checkSolitaryVariables()
  {
    // Solitary-variable checks run only for known aggregates, whose operation variables account
    // for uses in the op text.
    if (!isUnknownAggregate())
      super.checkSolitaryVariables();
  }
    @Override
  public void variableBindingCheck()
  {
    // The profiler exit at the end runs on every normal path, because the method has no early
    // return.
    Object profilerToken =
        CompilerOptions.getProfiler().enter("ExternalAggregate.variableBindingCheck");
    if (!isUnknownAggregate()) {
      super.variableBindingCheck();

      // When the op text is invalid or unrecognised, the head is not checked against the
      // operation's outputs.
      if (!_parser.valid() || !_parser.knownAggregate()) {
        // if the parser doesn't know anything about the aggregate,
        // we don't check variables
      }
      else {
        for (Formula f : getHead().conjunctiveChildren()) {
          if (f instanceof Invocation) {
            Invocation inv = (Invocation) f;
            if (inv.hasDecl()) {
              com.dalbelix.compiler.predicates.Predicate p = inv.decl();
              java.util.List<Expr> args = inv.getInvocationArgs();

              int num = args.size();
              // Only applies when the argument count equals the predicate's arity, i.e. a
              // functional predicate. The key arguments must not be aggregate outputs, and every
              // value argument must be one. For arity 3 with key arity 2 and args (a, b, c), a and
              // b must be non-output and c must be output. With key arity 1, two value positions
              // remain and AGG_MULTI_VALUE is raised.
              if (p.arity().intValue() == num) {
                // in the case of same arity this is a functional
                // predicate or a functional aggregate

                int keys = p.keyArity().intValue();
                if (num - keys > 1)
                  inv.problem(com.dalbelix.compiler.ErrorMessages.AGG_MULTI_VALUE, p.displayName());

                // Key positions run from index 0 to keys-1. Only plain names are checked; other
                // expressions pass.
                for (int i=0; i < keys; i++) {
                  final Expr e = args.get(i);
                  if (e instanceof Name) {
                    Name n = (Name) e;
                    if (hasOutputVar(n.getName())) {
                      inv.problem(com.dalbelix.compiler.ErrorMessages.AGG_KEY_OUTPUT, n.getName());
                    }
                  }
                }

                // Value positions run from keys to the last argument. A name there that the parser
                // does not list as an output is reported.
                for (int i=keys; i < num; i++) {
                  final Expr e = args.get(i);
                  if (e instanceof Name) {
                    Name n = (Name) e;
                    if (!hasOutputVar(n.getName())) {
                      inv.problem(com.dalbelix.compiler.ErrorMessages.AGG_VALUE_NON_OUTPUT, n.getName());
                    }
                  }
                }
              }
              else {
                // this isn't a functional predicate, an error occurred
                // earlier.
              }
            }
            else {
              // we did not find a head predicate, an error occurred
              // earlier.
            }
          }
          else {
            // head is not an invocation... that's an error.
          }
        }
      }
    }

    CompilerOptions.getProfiler().exit(profilerToken);
  }
  /**
   * Starts with an empty operation-variable list, which extractOpVars fills in later.
   */
  public ExternalAggregate(Formula p0, Formula p1, String p2, String p3) {
    this(p0, p1, p2, p3, new List<VarName>());
  }
  public ExternalAggregate(Formula p0, Formula p1, beaver.Symbol p2, beaver.Symbol p3) {
    this(p0, p1, p2, p3, new List<VarName>());
  }
  /**
   * @apilevel internal
   */
  private boolean _opVarsExtracted = false;
  /**
   * @apilevel internal
   */
  private AggregateParser _parser = null;
  /** <p>Returns an AggregateParser for the aggregate.  One will be
   * created on the first call and that parser will be reused and
   * returned for all future calls.
   */
  public AggregateParser getAggregateParser() {
    // The parser is built from the library and op values at the time of the first call. Changing
    // them later does not rebuild it.
    if (_parser == null)
      _parser = new AggregateParser(this,getLibrary(),getOp());

    return _parser;
  }
  /** <p>Returns true iff opvars have been extracted from this object.
   */
  public boolean opVarsExtracted() {
    return _opVarsExtracted;
  }
  /** <p>Extracts the known variables from the
   * args field after parsing.
   */
  public final void extractOpVars() {
    // Idempotent. An unknown aggregate adds no variables but is still marked as extracted, so the
    // parser is not consulted again.
    if (_opVarsExtracted) return;

    AggregateParser parser = getAggregateParser();
    if (parser.knownAggregate()) {
      for (String name : parser.variables()) {
        addOpVar(new VarName(name));
      }
    }

    _opVarsExtracted = true;
  }
  /** <p>Returns true iff var is an operation variable and it is an
   * output variable in return position of the LB aggregate definition.
   */
  public boolean hasOutputVar(String var) {
    // Extraction first guarantees that _parser is non-null before it is queried.
    extractOpVars();
    return _parser.isOutputVariable(var);
  }
    @Override
  public ExternalAggregate rewriteToInsertion() {
    // Builds a fresh node with the head rewritten, a deep copy of the body and the same library,
    // op and level. Its operation-variable list starts empty and it has its own parser, so
    // extraction happens again on the new node.
    ExternalAggregate e = new ExternalAggregate(getHeadNoTransform().rewriteToInsertion(), (Formula) getBodyNoTransform().fullCopy(), getLibrary(), getOp());
    e.setLevel(getLevel());
    return e;
  }
  /**
   * Constructor
   */
  public ExternalAggregate() {
  }
  /** @apilevel low-level 
   */
    @Override
  public void init$Children() {
    // Slot 2 starts as an empty list; the head and body slots stay null until they are set.
    children = new ASTNode[3];
    setChild(new List(), 2);
  }
  /**
   * Constructor
   */
  public ExternalAggregate(Formula p0, Formula p1, String p2, String p3, List<VarName> p4) {
    // The library and op are stored as plain tokens, so no source start or end positions are
    // recorded.
    setChild(p0, 0);
    setChild(p1, 1);
    setLibrary(p2);
    setOp(p3);
    setChild(p4, 2);
  }
  /**
   * Constructor
   */
  public ExternalAggregate(Formula p0, Formula p1, beaver.Symbol p2, beaver.Symbol p3, List<VarName> p4) {
    setChild(p0, 0);
    setChild(p1, 1);
        setLibrary(p2);
        setOp(p3);
    setChild(p4, 2);
  }
  /** @apilevel low-level 
   */
    @Override
  protected int numChildren() {
    return 3;
  }
  /** @apilevel internal 
   */
    @Override
  public boolean mayHaveRewrite() {
    // Rewrites are possible only in phases 1 and 11. rewriteTo handles phase 1 itself and leaves
    // every other phase to the superclass.
    if(inExactRewritePhase(1))
      return true;
    if(inExactRewritePhase(11))
      return true;
    return false;
  }
  /**
   * Setter for Head
   * @apilevel high-level
   */
    @Override
  public void setHead(Formula node) {
    setChild(node, 0);
  }
  /**
   * Getter for Head
   * @apilevel high-level
   */
    @Override
  public Formula getHead() {
    return (Formula) getChild(0);
  }
  /**
   * Getter for Head
   * @apilevel low-level
   */
    @Override
  public Formula getHeadNoTransform() {
    return (Formula) getChildNoTransform(0);
  }
  /**
   * Setter for Body
   * @apilevel high-level
   */
    @Override
  public void setBody(Formula node) {
    setChild(node, 1);
  }
  /**
   * Getter for Body
   * @apilevel high-level
   */
    @Override
  public Formula getBody() {
    return (Formula) getChild(1);
  }
  /**
   * Getter for Body
   * @apilevel low-level
   */
    @Override
  public Formula getBodyNoTransform() {
    return (Formula) getChildNoTransform(1);
  }
  /**
   * Setter for Library
   * @apilevel high-level
   */
  public void setLibrary(String value) {
    // The String overload leaves Librarystart and Libraryend unchanged.
    tokenString_Library = value;
  }
  public int Librarystart;
  public int Libraryend;
  /**
   * @apilevel internal
   */
  protected String tokenString_Library;
  /**
   * Setter for lexeme Library using the Symbol class
   * to transfer both lexeme and start/end column information.
   * @apilevel internal
   */
  public void setLibrary(beaver.Symbol symbol) {
    // A null lexeme is accepted and later reads back as "". Any non-String value is rejected. The
    // symbol's start and end positions are recorded with the text.
    if(symbol.value != null && !(symbol.value instanceof String))
      throw new UnsupportedOperationException("setLibrary is only valid for String lexemes");
    tokenString_Library = (String)symbol.value;
    Librarystart = symbol.getStart();
    Libraryend = symbol.getEnd();
  }
  /**
   * Getter for Library
   * @apilevel high-level
   */
  public String getLibrary() {
    // Never returns null, so callers such as equiv, structHash and the printers can use the result
    // directly.
    return tokenString_Library != null ? tokenString_Library : "";
  }
  /**
   * Setter for Op
   * @apilevel high-level
   */
  public void setOp(String value) {
    tokenString_Op = value;
  }
  public int Opstart;
  public int Opend;
  /**
   * @apilevel internal
   */
  protected String tokenString_Op;
  /**
   * Setter for lexeme Op using the Symbol class
   * to transfer both lexeme and start/end column information.
   * @apilevel internal
   */
  public void setOp(beaver.Symbol symbol) {
    // Same contract as setLibrary(Symbol): null is allowed, non-String values throw, and positions
    // are kept.
    if(symbol.value != null && !(symbol.value instanceof String))
      throw new UnsupportedOperationException("setOp is only valid for String lexemes");
    tokenString_Op = (String)symbol.value;
    Opstart = symbol.getStart();
    Opend = symbol.getEnd();
  }
  /**
   * Getter for Op
   * @apilevel high-level
   */
  public String getOp() {
    // Never returns null; an unset op reads as "".
    return tokenString_Op != null ? tokenString_Op : "";
  }
  /**
   * Setter for OpVarList
   * @apilevel high-level
   */
  public void setOpVarList(List<VarName> list) {
    setChild(list, 2);
  }
  /**
   * @return number of children in OpVar list
   * @apilevel high-level
   */
  public int getNumOpVar() {
    return getOpVarList().getNumChild();
  }
  /**
   * Retrieves the number of children in the OpVar list.
   * Calling this method will not trigger rewrites.
   * @return number of children in OpVar list
   * @apilevel low-level
   */
  public int getNumOpVarNoTransform() {
    return getOpVarListNoTransform().getNumChildNoTransform();
  }
  /**
   * Getter for element in OpVar list
   * @param i the index of the element in the list
   * @return the node at position i in the list
   * @apilevel high-level
   */
  public VarName getOpVar(int i) {
    return (VarName) getOpVarList().getChild(i);
  }
  /**
   * Add element to OpVar list
   * @apilevel high-level
   */
  public void addOpVar(VarName node) {
    // When the node is detached or has no evaluation state, the list is read without triggering
    // rewrites. This is the path extractOpVars takes while the node is being rewritten.
    List<VarName> list = (parent == null || state == null) ? getOpVarListNoTransform() : getOpVarList();
    list.addChild(node);
  }
  /** @apilevel internal
   */
  public void addOpVarNoTransform(VarName node) {
    List<VarName> list = getOpVarListNoTransform();
    list.addChild(node);
  }
  /**
   * Setter for element in OpVar list
   * @apilevel high-level
   */
  public void setOpVar(VarName node, int i) {
    List<VarName> list = getOpVarList();
    list.setChild(node, i);
  }
  /**
   * Getter for OpVar list.
   * @return list node
   * @apilevel high-level
   */
  public List<VarName> getOpVars() {
    return getOpVarList();
  }
  /**
   * Getter for OpVar list.
   * @return list node
   * @apilevel low-level
   */
  public List<VarName> getOpVarsNoTransform() {
    return getOpVarListNoTransform();
  }
  /**
   * Getter for OpVar list.
   * @return the list node
   * @apilevel high-level
   */
  public List<VarName> getOpVarList() {
    List<VarName> list = (List<VarName>) getChild(2);
    list.getNumChild();
    return list;
  }
  /**
   * Getter for OpVar list.
   * @return the list node
   * @apilevel low-level
   */
  public List<VarName> getOpVarListNoTransform() {
    return (List<VarName>) getChildNoTransform(2);
  }
   @Override
  public StringBuilder pp(StringBuilder sb, boolean verbose) 
  {
    state();
    if (verbose && getVarDecls().size() > 0) {
      sb.append("/*forall ");
      ASTNode.ppCollection(getVarDecls(), ",", sb, verbose);
      sb.append("*/ ");
    }

    getHead().pp(sb, verbose);
    sb.append(" <- ");
    sb.append(getLibrary());
    sb.append("<<");
    sb.append(getOp());
    sb.append(">> ");
    getBody().pp(sb, verbose);

    return sb;
  }
  @Override
  public boolean isAggregate() 
  {
    state();
    return true;
  }
  @Override
  public boolean hasUse(String varName) 
  {
    state();
    // A name counts as used if it matches an operation variable exactly, or if any child uses it.
    for (VarName v : getOpVars()) {
      if (v.getName().equals(varName))
        return true;
    }
    return childHasUse(varName);
  }
    @Override
  public boolean isUnknownAggregate() {
    state();
    { 
    // Computed fresh on each call. Extraction runs first, so the parser is guaranteed to exist
    // when it is asked.
    final boolean value = _isUnknownAggregate_compute();
    return (boolean) value; }
  }
  /**
   * @apilevel internal
   */
  private boolean _isUnknownAggregate_compute() {  extractOpVars();  return !_parser.knownAggregate();  }
  /**
   * @apilevel internal
   */
  protected boolean existentialsInHead_computed = false;
  /**
   * @apilevel internal
   */
  protected boolean existentialsInHead_value;
  @SuppressWarnings({"unchecked", "cast"})
    @Override
  public boolean existentialsInHead() {
    // The value is memoized only if this node is final and no rewrite boundary was crossed during
    // the computation. Otherwise it is recomputed on the next call.
    if (existentialsInHead_computed) {
      return existentialsInHead_value;
    }
    ASTNode$State state = state();
    int num = state.boundariesCrossed;
    boolean isFinal = this.is$Final();
    existentialsInHead_value = existentialsInHead_compute();
    if (isFinal && num == state().boundariesCrossed) {
      existentialsInHead_computed = true;
    }
    return existentialsInHead_value;
  }
  /**
   * @apilevel internal
   */
  private boolean existentialsInHead_compute() {
    extractOpVars();
      // Unknown aggregates always report false; known ones defer to the base rule.
      return _parser.knownAggregate() && super.existentialsInHead();
    }
  @Override
  public StringBuilder ppNoLevel(StringBuilder sb) 
  {
    state();
    // Same layout as pp but never verbose, with no forall prefix and no level information.
    getHead().pp(sb, false);
    sb.append(" <- ");
    sb.append(getLibrary());
    sb.append("<<");
    sb.append(getOp());
    sb.append(">> ");
    getBody().pp(sb, false);

    return sb;
  }
    @Override
  public boolean Define_boolean_ruleHead(ASTNode caller, ASTNode child) {
    // Nodes under the operation-variable list are never treated as part of the rule head, even
    // though they sit beside it in the tree.
    if (caller == getOpVarListNoTransform()) {/*opvar can have no path back to ruleHead*/
      int childIndex = caller.getIndexOfChild(child);
      {
              return false;
          }
    }
    else {
      return super.Define_boolean_ruleHead(caller, child);
    }
  }
    @Override
  public boolean Define_boolean_syntacticRuleHead(ASTNode caller, ASTNode child) {
    if (caller == getOpVarListNoTransform()) {/*opvar can have no path back to ruleHead*/
      int childIndex = caller.getIndexOfChild(child);
      {
              return false;
          }
    }
    else {
      return super.Define_boolean_syntacticRuleHead(caller, child);
    }
  }
    @Override
  public boolean Define_boolean_constraintPremise(ASTNode caller, ASTNode child) {
    if (caller == getOpVarListNoTransform()) {/*opvar can have no path back to constraintPremise*/
      int childIndex = caller.getIndexOfChild(child);
      {
                          return false;
                      }
    }
    else {
      return super.Define_boolean_constraintPremise(caller, child);
    }
  }
    @Override
  public boolean Define_boolean_inConstraintConclusion(ASTNode caller, ASTNode child) {
    if (caller == getOpVarListNoTransform()) {/*opvar can have no path back to inConstraintConclusion*/
      int childIndex = caller.getIndexOfChild(child);
      {
                          return false;
                      }
    }
    else {
      return super.Define_boolean_inConstraintConclusion(caller, child);
    }
  }
    @Override
  public boolean Define_boolean_isAggregateOutput(ASTNode caller, ASTNode child) {
    // The operation variable at index i is an aggregate output exactly when the parser lists its
    // name as an output.
    if (caller == getOpVarListNoTransform()) {
      int i = caller.getIndexOfChild(child);
      {
              return hasOutputVar(getOpVar(i).getName());
          }
    }
    else {
      return super.Define_boolean_isAggregateOutput(caller, child);
    }
  }
    @Override
  public Clause Define_Clause_enclosingClause(ASTNode caller, ASTNode child) {
    // The operation variables, the body and the head all resolve their enclosing clause to this
    // rule.
    if (caller == getOpVarListNoTransform()) {
      int i = caller.getIndexOfChild(child);
      {
                return this;
            }
    }
    else if (caller == getBodyNoTransform()) {
      return this;
    }
    else if (caller == getHeadNoTransform()) {
      return this;
    }
    else {
      return super.Define_Clause_enclosingClause(caller, child);
    }
  }
    @Override
  public Option<ExternalAggregate> Define_Option_ExternalAggregate__enclosingAggregate(ASTNode caller, ASTNode child) {
    if (caller == getOpVarListNoTransform()) {
      int i = caller.getIndexOfChild(child);
      {
                    // Only operation variables see this node as their enclosing aggregate. Head
                    // and body nodes get whatever the ancestors define.
                    return Option.some(this);
                }
    }
    else {
      return super.Define_Option_ExternalAggregate__enclosingAggregate(caller, child);
    }
  }
    @Override
  public boolean Define_boolean_isScopePoint(ASTNode caller, ASTNode child) {
    // The body is reported as not being a scope point. Any other child defers to the superclass.
    if (caller == getBodyNoTransform()) {
      return false;
    }
    else {
      return super.Define_boolean_isScopePoint(caller, child);
    }
  }
  /**
   * Expected types
   */
    @Override
  public InferenceResult Define_InferenceResult_expectedType(ASTNode caller, ASTNode child) {
    if (caller == getOpVarListNoTransform()) {
      int i = caller.getIndexOfChild(child);
      {
                // Results of a concat operation are typed as strings and results of count as
                // integers. Any other operation variable gets the least upper bound of the types
                // of its source variables, looked up at this rule's level. For example, two int
                // sources give int. If no source is declared, the result stays BOTTOM and is
                // widened to TOP.
                assert i >= 0;
                VarName var = getOpVar(i);
                String name = var.getName();

                if (_parser.hasOperationResult("concat", name)) {
                    return InferenceResults.type(com.dalbelix.compiler.predicates.StringType.INSTANCE);
                }
                else if (_parser.hasOperationResult("count", name)) {
                    var.decl().type();
                    return InferenceResults.type(com.dalbelix.compiler.predicates.IntType.INSTANCE);
                }
                else {
                    InferenceResult result = InferenceResults.BOTTOM;

                    /*
                     * the opVar type is the LUB over the types over all source variables (
                     * e.g, the dimensions + value(s))
                     */
                    for (String sourceVar : _parser.sourceVariables(name)) {
                        Option<VarDecl> optDecl = var.lookupVarName(sourceVar, getLevel());
                        if( optDecl.isSome() ) {
                            result = result.lub(optDecl.unwrap().type());
                        }
                    }
                    if(result.isBottom()) {
                        result = InferenceResults.TOP;
                    }
                    return result;
                }
            }
    }
    else {
      // Children other than operation variables ask the parent, passing this node as the child.
      return getParent().Define_InferenceResult_expectedType(this, caller);
    }
  }
    @Override
  public boolean Define_boolean_inPredicatePosition(ASTNode caller, ASTNode child) {
    // Operation variables are never in predicate position.
    if (caller == getOpVarListNoTransform()) {/*opvars always put out of pred pos*/
      int childIndex = caller.getIndexOfChild(child);
      {
              return false;
          }
    }
    else {
      return getParent().Define_boolean_inPredicatePosition(this, caller);
    }
  }
    @Override
  public boolean Define_boolean_inBindingContext(ASTNode caller, ASTNode child) {
    if (caller == getOpVarListNoTransform()) {
      int i = caller.getIndexOfChild(child);
      {
                // An operation variable is in a binding context if it is a result or a dimension
                // of any operation. Otherwise it is in one if some other use of the same declared
                // variable is, with this use itself skipped.
                VarName v = getOpVar(i);
                String name = v.getName();

                // First check if the operation variable is an operation result
                // or one of its dimensions.
                AggregateParser aggInfo = getAggregateParser();


                for (int j=0; j < aggInfo.numOperations(); j++) {
                    if (aggInfo.results(j).contains(name) ||
                            aggInfo.dimensions(j).contains(name))
                        return true;
                }

                Option<VarDecl> optVD = lookupVarName(name, v.getLevel());
                if (optVD.isSome()) {
                    VarDecl vd = optVD.unwrap();
                    java.util.Collection<VarName> uses = vd.allUses();

                    for (VarName use : uses) {
                        if (!use.equals(v) && use.inBindingContext())
                            return true;
                    }
                }
                return false;
            }
    }
    else {
      return getParent().Define_boolean_inBindingContext(this, caller);
    }
  }
    @Override
  public boolean Define_boolean_inAggregate(ASTNode caller, ASTNode child) {
    // Every child of this node is inside an aggregate, whatever its index.
    int childIndex = this.getIndexOfChild(caller);
    {
            return true;
        }
  }
    @Override
  public boolean Define_boolean_insideSignature(ASTNode caller, ASTNode child) {
    if (caller == getOpVarListNoTransform()) {
      int i = caller.getIndexOfChild(child);
      // Operation variables are never inside a signature; other children ask the parent.
      return false;
    }
    else {
      return getParent().Define_boolean_insideSignature(this, caller);
    }
  }
    @Override
  public ASTNode rewriteTo() {
    // In phase 1, a node that has not been extracted yet rewrites to itself after extraction. The
    // duringAggregates counter is raised only for the length of that step. Once extracted, the
    // condition fails, so the rewrite settles instead of repeating.
    if(inExactRewritePhase(1) && !opVarsExtracted()) {
      state().duringAggregates++;
    ASTNode result = rewriteRule0();
      state().duringAggregates--;
    return result;
    }
    return super.rewriteTo();
  }
  /**
   * @apilevel internal
   */
  private ExternalAggregate rewriteRule0() {
{
		// Extraction is the only change; the node returned is this same node, now holding its
		// operation variables.
		extractOpVars();
		return this;
	}
  }
}
