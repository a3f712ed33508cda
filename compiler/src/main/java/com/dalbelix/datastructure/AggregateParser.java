/*
 * Splits an external aggregate's operation string into operations, checks each against a static
 * table of known operation names and allowed argument counts, and exposes the accepted ones by
 * index and by variable. The constructor does all the parsing. It builds an Operation for each
 * piece and reports any unparseable piece, unknown name or wrong argument count to the AST node,
 * clearing the valid flag. Only libraries present in the table are parsed, and setting
 * LB_AGG_NO_PARSE makes every library unknown, which leaves the operation list empty. Every
 * accessor reads only operations that passed all checks.
 */
package com.dalbelix.datastructure;

import com.dalbelix.compiler.ErrorMessages;

import datalog.ast.ExternalAggregate;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Parser for external aggregation calls.
 */
public class AggregateParser {
    
    /**
     * Known aggregates paired with their map of all known operations
     */
    private static final Map<String, Map<String, OpDef>> knownAggs = new LinkedHashMap<String, Map<String,OpDef>>();
    
    /**
     * Whether any problems were encountered during parsing.
     */
    private boolean _valid = false;
    
    /**
     * AST node for error handling.
     */
    private final ExternalAggregate _eagg;
    
    /**
     * Name of the aggregate.
     */
    private final String _library;
    
    /**
     * List of operations in this aggregate.
     */
    private List<Operation> ops = new ArrayList<Operation>();

    // initialize knownAggs
    static {
        // Built once at class load. "agg" is the only library registered, with its operations
        // taken from AggOps keyed by opName, so a repeated opName would replace the earlier entry.
        Map<String, OpDef> aggOps = new LinkedHashMap<String, OpDef>();
        
        for (OpDef opd : AggOps.values()) {
            aggOps.put(opd.opName(), opd);
        }
        
        knownAggs.put("agg", aggOps);
    }
    
    /**
     * Create an appropriate message when only a set of allowed argument
     * lengths exist for an operation.
     * 
     * @param allowedArgs allowed numbers of arguments
     * @return the message
     */
    private static String choiceMessage(Set<Integer> allowedArgs) {
        assert allowedArgs != null;
        
        StringBuilder message = new StringBuilder();
        int numOpts = allowedArgs.size();
        
        // An empty set gives the same text as a set holding only 0.
        if (numOpts == 0) {
            message.append("takes no arguments");
        }
        else if (numOpts == 1){
            int num = allowedArgs.iterator().next();
            if (num == 0) {
                message.append("takes no arguments");
            }
            else if (num == 1) {
                message.append("takes only a single argument");
            }
            else {
                message.append("takes " + num + " arguments");
            }
        }
        else {
            // With two choices the joiner is a space, giving "takes 1 or 2 arguments". With more
            // it is a comma, so {0, 1, 2} gives "takes 0, 1, or 2 arguments", in the set's
            // iteration order.
            String optComma = numOpts == 2 ? " " : ", ";
            message.append("takes ");
            Iterator<Integer> it = allowedArgs.iterator();
            while (it.hasNext()) {
                String next = it.next().toString();
                if (it.hasNext()) {
                    message.append(next + optComma);
                }
                else {
                    message.append("or " + next);
                }
            }
            message.append(" arguments");
        }
        
        return message.toString();
    }

    /**
     * Parse a value with the agg library.
     * 
     * @param eagg       AST to report errors
     * @param library    name of the external aggregate
     * @param opString   value to test
     */
    public AggregateParser(ExternalAggregate eagg, String library, String opString) {
        assert eagg != null;
        assert library != null;
        assert opString != null;

        this._eagg = eagg;
        this._library = library;
        // Valid starts true and is only cleared by a failing piece, so an unknown library stays
        // valid with no operations.
        this._valid = true;
        
        // only parse known aggregates.
        if (knownAggregate()) {
            Map<String, OpDef> knownOps = knownAggs.get(_library);
            
            // each operation is separated with ' )\s*,'
            for (String s : opString.replaceAll("\\)[ ]*,[ ]*", ")#").split("#")) {
                // The split above rewrites each ")" followed by an optional-space comma to ")#"
                // and splits on "#", so "x = sum(a), y = max(b)" gives two pieces. Commas inside
                // brackets or parentheses don't follow ")" and stay in place. A failing piece
                // doesn't stop the loop, so every bad piece is reported.
                Operation op = new Operation(s);
                if (op.parsed()) {
                    // Operation's getters return a value only when parsed, which was just checked,
                    // so unwrap has something to return here.
                    String opName = op.operation().unwrap();
                    if (knownOps.containsKey(opName)) {
                        int numArgs = op.arguments().unwrap().size();
                        OpDef opd = knownOps.get(opName);
                        // The argument count must be one of the OpDef's allowed counts. If only
                        // {1} is allowed, "x = sum(a, b)" has 2 and is reported as taking "only a
                        // single argument".
                        if (opd.allowedArgs().contains(numArgs)) {
                            ops.add(op);
                        }
                        else {
                            _eagg.problem(ErrorMessages.AGG_INVALID_ARGS,
                                          opName,
                                          numArgs,
                                          choiceMessage(opd.allowedArgs()));
                            _valid = false;
                        }
                    }
                    else {
                        _eagg.problem(ErrorMessages.AGG_INVALID_OP, opName);
                        _valid = false;
                    }
                }
                else {
                    // The whole raw piece goes into the message, since no name could be extracted
                    // from it.
                    _eagg.problem(ErrorMessages.AGG_PARSE, s);
                    _valid = false;
                }                    
            }            
        }
    }
    
    /**
     * Whether no problems were encountered during parsing.
     */
    public boolean valid() {
        return _valid;

    }
    
    /**
     * Whether the aggregate is known / supported by the agg library
     * (set LB_AGG_NO_PARSE to treat all aggregates as unsupported)
     */
    public boolean knownAggregate() {
        // The environment is read on every call, so the constructor and later callers each see the
        // variable as it is at their call.
        return knownAggs.containsKey(_library) &&
               System.getenv("LB_AGG_NO_PARSE") == null;
    }
    
    public int numOperations() { 
        return ops.size();
    }
    
    /**
     * i must also be below numOperations(); only the lower bound is asserted, and beyond the end
     * the list's get throws.
     */
    public String operation(int i) {
        assert i >= 0;
        return ops.get(i).operation().unwrap();      
    }

    public List<String> results(int i) {
        assert i >= 0;
        return ops.get(i).results().unwrap();
    }

    public List<String> dimensions(int i) {
        assert i >= 0;
        return ops.get(i).dimensions().unwrap();
    }

    public List<String> arguments(int i) {
        assert i >= 0;
        return ops.get(i).arguments().unwrap();
    }
    
    public Set<String> variables() {
        // Gathers results, then dimensions, then arguments of each accepted operation in
        // first-seen order; the set drops names used more than once.
        Set<String> vars = new LinkedHashSet<String>();
        for (Operation op : ops) {
            vars.addAll(op.results().unwrap());
            vars.addAll(op.dimensions().unwrap());
            vars.addAll(op.arguments().unwrap());
        }
        return vars;
    }
    
    public boolean hasOperationResult(String op, 
                                      String var) 
    {
        assert op != null;
        assert var != null;
        
        // True only when an operation with exactly this name lists var as a result; var produced
        // by a different operation does not count.
        for (Operation candidate : ops) {
            if (candidate.results().unwrap().contains(var)) {
                if (candidate.operation().unwrap().equals(op)) {
                    return true;
                }
            }
        }
        
        return false;
    }
    
    public boolean isOutputVariable(String var) {
        assert var != null;
        
        for (Operation candidate : ops) {
            if (candidate.results().unwrap().contains(var)) {
                return true;
            }
        }
        return false;
    }
    
    public Set<String> sourceVariables(String var) {
        assert var != null;
        
        // For each operation producing var, its last argument is added; operations with no
        // arguments add nothing. For example, "x = sum(a, b)" gives {b} for "x".
        Set<String> vars = new LinkedHashSet<String>();
        for (Operation op : ops) {
            if (op.results().unwrap().contains(var)) {
                if (op.sourceArgument().isSome()) {
                    vars.add(op.sourceArgument().unwrap());
                }
            }
        }
        return vars;
    }
    
    @Override
    public String toString() {
        return ops.toString();
    }
    
    ////////////////////////////////////////////////////////////
    ///////////////////  Operation detail  /////////////////////
    ////////////////////////////////////////////////////////////
    static class Operation {
        
        /**
         * Whether the operation was successfully parsed.
         */
        private boolean _parsed = false;
        
        /**
         * Input string.
         */
        private final String _input;
        
        /**
         * Operation 'y_sum'
         */
        private String _op = null;
        
        /**
         * Results 'x', 'y'
         */
        private List<String> _results = null;
        
        /**
         * Dimensions 'z', 'w'
         */
        private List<String> _dimensions = null;
        
        /**
         * Arguments 'u', 'v'
         */
        private List<String> _args = null;
        
        /**
         * After an optional first character, a name must start with a letter, underscore or colon
         * and continue with letters, digits, underscores, colons or dollar signs, so "a:b1" passes
         * and "1x" fails.
         */
        private boolean validIdentifier(String id) {
            assert id != null;
            return id.matches("\\u003f?[a-zA-Z_:][a-zA-Z_:$0-9]*");
        }
        
        public Operation(String input) {
            assert input != null;
            _input = input;
            
            int posEq      = _input.indexOf("=");
            int posLBracket = -1;
            int posRBracket = -1;
            int posLParen = -1;
            int posRParen = -1;
            
            // results
            _results = new ArrayList<String>();
            // Without "=" the piece fails. Otherwise results are the comma-separated names before
            // it, with empty entries skipped, so "x, y = f(a)" gives [x, y].
            if (posEq == -1) { 
                return;
            }
            else {
                for (String res : _input.substring(0, posEq).trim().split(",")) {
                    if (res.trim().length() > 0) {
                        if (validIdentifier(res.trim())) {
                            _results.add(res.trim());
                        }
                        else {
                            return;
                        }
                    }
                }
            }
            
            // dimensions
            posLBracket  = _input.indexOf("[");
            // Each position is the first occurrence of that character anywhere in the piece.
            posLParen = _input.indexOf("(");
            posRParen = _input.indexOf(")");
            _dimensions = new ArrayList<String>();
            if (posLBracket != -1) {
                posRBracket = _input.indexOf("]");
                // A missing "]" gives -1, which is also below posLBracket, so it fails the same
                // way.
                if (posRBracket < posLBracket) {
                    return;
                }
                // Dimensions are the names between "[" and "]". When brackets exist, the operation
                // name is the text between "=" and "[", so "x = sum[z](a)" gives op "sum", dims
                // [z] and args [a].
                for (String dim : _input.substring(posLBracket + 1, posRBracket).split(",")) {
                    if (dim.trim().length() > 0) {
                        if (validIdentifier(dim.trim())) {
                            _dimensions.add(dim.trim());
                        }
                        else {
                            return;
                        }
                    }
                }
                // operation
                _op = _input.substring(posEq+1, posLBracket).trim();
            }

            // arguments
            _args = new ArrayList<String>();
            // Parentheses must be both present or both absent; having only one falls through to
            // the failing branch below.
            if (posLParen != -1 && posRParen != -1) {
                if (posRParen < posLParen) {
                    return;
                }
                if (_op == null) {
                    // Without brackets the name is the text between "=" and "(".
                    _op = _input.substring(posEq+1, posLParen).trim();
                }
                for (String arg : _input.substring(posLParen + 1, posRParen).split(",")) {
                    if (arg.trim().length() > 0) {
                        if (validIdentifier(arg.trim())) {
                            _args.add(arg.trim());
                        }
                        else {
                            return;
                        }
                    }
                }
            }
            else if (posLParen == -1 && posRParen == -1){
                if (_op == null) {
                    // With neither brackets nor parentheses, the whole text after "=" is the name.
                    _op = _input.substring(posEq+1).trim();
                }
            }
            else {
                return;
            }
            
            // Reached only after every check; _dimensions and _args are always assigned before
            // this point, so the getters never return null lists.
            _parsed = true;
        }
        
        public boolean parsed() {
            return _parsed;
        }
        
        public Option<List<String>> dimensions() {
            return _parsed ? Option.some(_dimensions) : Option.<List<String>>none();
        }
        
        public Option<String> operation() {
            return _parsed ? Option.some(_op) : Option.<String>none();
        }
        
        public Option<List<String>> results() {
            return _parsed ? Option.some(_results) : Option.<List<String>>none();
        }
        
        public Option<List<String>> arguments() {
            return _parsed ? Option.some(_args) : Option.<List<String>>none();
        }
        
        /**
         * The last argument: "x = sum(a, b)" gives b, and "x = count()" gives none.
         */
        public Option<String> sourceArgument() {
            if (_parsed) {
                if (_args.size() > 0) {
                    return Option.some(_args.get(_args.size() - 1));
                }
                else {
                    return Option.<String>none();
                }
            }
            else {
                return Option.<String>none();
            }
        }
        
        @Override
        public String toString() {
            if (!_parsed) {
                return "(could not parse: '" + _input + "')";
            }
            // Prints as, for example, "[x] = sum[[z]]([a])", since each list brings its own
            // brackets.
            return _results + " = " + _op + "[" + _dimensions + "](" + _args + ")";
        }
    }
}
