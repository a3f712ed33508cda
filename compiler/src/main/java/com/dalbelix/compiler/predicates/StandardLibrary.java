/*
 * Builds, once during class initialization, a static registry of the language's primitive types,
 * bootstrap meta-predicates, built-in predicates, polymorphic predicate signatures, special
 * binding patterns and comparison inversions. The static block registers the primitive types
 * first, then hand-builds the bootstrap predicates, then runs the initialize* methods. Those
 * methods record built-ins as PredicateInfo records keyed by qualified names such as "int:add",
 * polymorphic signatures keyed by bare names such as "add", and binding patterns keyed by
 * qualified name. After initialization, getPredicate turns a built-in's info into a
 * BuiltInPredicate on first request through makeBuiltIn and caches it, while getPolymorphic builds
 * a new Polymorphic on every call, resolving its bounds through getPredicate. The remaining public
 * methods derive type names, build PredicateInfo records, create ordered-entity helper predicates
 * and print the built-ins as clauses.
 */
package com.dalbelix.compiler.predicates;

import com.google.common.collect.Iterables;
import com.dalbelix.common.Function2;
import com.dalbelix.common.Function3;
import com.dalbelix.common.Tuple2;
import com.dalbelix.common.Tuples;
import com.dalbelix.common.protocol.CommonProto;
import com.dalbelix.compiler.DerivationType;
import com.dalbelix.compiler.InternalCompilerException;
import com.dalbelix.compiler.PolymorphicInfo;
import com.dalbelix.compiler.inference.InferenceResult;
import com.dalbelix.compiler.inference.InferenceResults;
import com.dalbelix.datastructure.Option;
import com.dalbelix.datastructure.Pattern;
import com.dalbelix.datastructure.Strings;
import com.dalbelix.datastructure.Voids;

import datalog.ast.Clause;
import datalog.ast.CompilationUnit;
import datalog.ast.Conjunction;
import datalog.ast.Constraint;
import datalog.ast.Expr;
import datalog.ast.Program;
import datalog.ast.SimpleAtom;
import datalog.ast.VarName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import scala.collection.immutable.Set$;

/**
 * Registry of the primitive and built-in predicates of the system.
 */
public final class StandardLibrary {

	private StandardLibrary() { }

	/**
	 * Qualified built-in name (for example "int:add") to its PredicateInfo. Only the private
	 * addBuiltIn writes it, and only the initializers call that during class initialization.
	 * Insertion order is kept, and printBootstrapLogic emits clauses in that order. Registering
	 * the same qualified name again replaces the value but keeps the key's original position.
	 */
	private static final Map<String, CommonProto.PredicateInfo> _predicateInfos =
	new LinkedHashMap<String, CommonProto.PredicateInfo>();

	private static final ConcurrentMap<String, Predicate> _predicates =
	new ConcurrentHashMap<String, Predicate>();

	/**
	 * Maps each two-argument comparison name to its negation: eq_2 and ne_2, lt_2 and ge_2, gt_2
	 * and le_2. It covers both the bare polymorphic names and the names prefixed with each of
	 * typeNames; constructInversionMap fills it.
	 */
	private static final Map<String, String> _inversionMap =
	new LinkedHashMap<String, String>();

	/**
	 * Qualified built-in name to the binding patterns that replace its default ones.
	 * addSpecialPatterns throws if a name gets patterns twice, so each qualified name may be given
	 * patterns by only one initializer call.
	 */
	private static final Map<String, Collection<Pattern>> _patterns =
	new LinkedHashMap<String, Collection<Pattern>>();

	/**
	 * Bare polymorphic name (for example "add", "eq_2" or "blox:lang:toInt") to its signature and
	 * argument bounds. Each addPolymorphic overload asserts the name is new, so with assertions
	 * enabled a second registration under the same name fails.
	 */
	private static Map<String, PolymorphicInfo> _polymorphicInfos =
	new LinkedHashMap<String, PolymorphicInfo>();

	//------------------------------------------------------------------
	// Pretty Name Fragments
	//------------------------------------------------------------------
    
	public final static String intName = "int";
	/**
	 * These plain names are compile-time constants. They are therefore usable from the static
	 * block regardless of where they are declared.
	 */
	public final static String floatName = "float";
    public final static String decimalName = "decimal";

	public final static String stringName = "string";
	public final static String int128Name = "int128";
	public final static String boolName = "boolean";
	public final static String datetimeName = "datetime";

	/**
	 * The pretty names hold the same strings as the plain names declared above.
	 */
	public final static String intPrettyName = "int";
	public final static String floatPrettyName = "float";
    public final static String decimalPrettyName = "decimal";
    public final static String int128PrettyName = "int128";
    
    /**
     * The six types (boolean, datetime, string, int, float, decimal) that get comparisons,
     * polymorphic conversions and inversion entries. int128 is in _primitives but not here, so
     * those loops skip it.
     */
    public final static Set<String> typeNames;

	//------------------------------------------------------------------
	// Bootstrap Predicates
	//------------------------------------------------------------------
	public final static WorkspacePredicate PREDICATE;
	/**
	 * Refmode of PREDICATE, assigned to it right after both are built. getLevelOneBootstrap does
	 * not return it.
	 */
	public final static WorkspacePredicate PREDICATE_ID;

	public final static WorkspacePredicate TYPE;
	public final static WorkspacePredicate ENTITY;
	public final static WorkspacePredicate PRIMITIVE_TYPE;
	public final static WorkspacePredicate NUMERIC_TYPE;

	/**
	 * Primitive type name to its singleton type object. It holds seven entries in insertion order
	 * and cannot be modified after the static block.
	 */
	private static final Map<String, PrimitiveType> _primitives;
  
	static {
		// The insertion order here fixes the iteration order of primitiveTypes() and so the order
		// in which initializeStandardTypes caches them.
		Map<String, PrimitiveType> preds =
		new LinkedHashMap<String, PrimitiveType>();
		preds.put(BooleanType.INSTANCE.getName(),
		BooleanType.INSTANCE);
		preds.put(DateTimeType.INSTANCE.getName(),
		DateTimeType.INSTANCE);
		preds.put(StringType.INSTANCE.getName(),
		StringType.INSTANCE);
		preds.put(IntType.INSTANCE.getName(),
		IntType.INSTANCE);
		preds.put(FloatType.INSTANCE.getName(),
		FloatType.INSTANCE);
        preds.put(DecimalType.INSTANCE.getName(),
		          DecimalType.INSTANCE);
        preds.put(Int128Type.INSTANCE.getName(),
                  Int128Type.INSTANCE);
		_primitives = Collections.unmodifiableMap(preds);
		// The strings must equal the getName() results of the primitive singletons. The assertion
		// below checks this only when assertions are enabled.
		typeNames = Collections.unmodifiableSet(new LinkedHashSet<String>(Arrays.asList("boolean", "datetime",
                                stringName, intName, floatName, decimalName)));
		assert _primitives.keySet().containsAll(typeNames);

		// Caches every primitive in _predicates before anything else runs. getPredicate asserts
		// this holds, and makeBuiltIn resolves argument types such as "int" through that cache.
		initializeStandardTypes();

		//------------------------------------------------------------
		// Hand create the bootstrap predicates
		//------------------------------------------------------------
		PREDICATE = WorkspacePredicate.createScalableEntityWithRefmode
		("predicate", "predicateId", DerivationType.DERIVED_AND_STORED,
		1);

		// The refmode is created with PREDICATE as its entity, so PREDICATE must exist first.
		// setRefMode then closes the cycle from the entity back to its refmode.
		PREDICATE_ID = WorkspacePredicate.createAutoNumberedRefmode
		("predicateId", PREDICATE, IntType.INSTANCE, 1);
    
		// Assign after creating refmode
		PREDICATE.setRefMode(PREDICATE_ID);
    
		// Forms the subtype chain predicate > type > {entity, primitive_type}, and primitive_type
		// > numeric_type. Each parent is created before its child.
		TYPE = WorkspacePredicate.createSubtype
		("type", PREDICATE, DerivationType.DERIVED_AND_STORED, 1);

		ENTITY = WorkspacePredicate.createSubtype
		("entity", TYPE, DerivationType.DERIVED_AND_STORED, 1);
    
		PRIMITIVE_TYPE = WorkspacePredicate.createSubtype
		("primitive_type", TYPE, DerivationType.DERIVED_AND_STORED, 1);

		NUMERIC_TYPE = WorkspacePredicate.createSubtype
		("numeric_type", PRIMITIVE_TYPE, DerivationType.DERIVED_AND_STORED, 1);
    
		// Every initializer writes through addBuiltIn, addPolymorphic and addSpecialPatterns. A
		// polymorphic name or a pattern key registered by two initializers fails, while a repeated
		// built-in registration silently replaces the earlier info.
		initializeStandardArithmetics();
        initializeIntegerArithmetics();
        initializeStandardBitwiseFunctions();
		initializeStandardComparisons();
		initializeStandardConversions();
		initializeStandardHash();
		initializeStandardRange();
		initializeStandardFloatFunctions();
        initializeStandardDecimalFunctions();
        initializeStandardInt128Functions();
		initializeStandardStringFunctions();
		initializeStandardBooleanFunctions();
		initializeStandardDatetimeFunctions();
		initializeStandardMisc();

		// Derived from typeNames, so it needs only that set, not the built-ins.
		constructInversionMap();

		initializeCompilerPragmas();
	}

	//------------------------------------------------------------------
	// Methods For Creating And Managing Predicates
	//------------------------------------------------------------------

    static public Option<Predicate> getLevelOneBootstrap(String name) {
        // Resolves only the five named bootstrap predicates (predicate, type, primitive_type,
        // entity, numeric_type). Any other name, including "predicateId", gives none. getPredicate
        // calls this only when the level is above zero.
        assert(name != null);
        assert(name.length() > 0);
        if ("predicate".equals(name)) {
            return Option.some(PREDICATE);
        } else if ("type".equals(name)) {
            return Option.some(TYPE);
        } else if ("primitive_type".equals(name)) {
            return Option.some(PRIMITIVE_TYPE);
        } else if ("entity".equals(name)) {
            return Option.some(ENTITY);
        } else if ("numeric_type".equals(name)) {
            return Option.some(NUMERIC_TYPE);
        } else {
            return Option.none();
        }
    }

	/**
	 * Returns the primitive or built-in predicate with the given name, or
	 * above level 0 a bootstrap predicate; none if there is no such predicate.
	 */
	public static Option<Predicate> getPredicate(String name, int level) {
		// Lookup order: the materialized cache first, then a registered built-in info that is
		// materialized now, then, for level > 0, the bootstrap predicates. A name found in none of
		// these gives none.
		assert (name != null) : "Name argument to getPredicate is null";
		assert (name.length() > 0) :
		"Name argument to getPredicate is zero length";
		assert (level >= 0) : 
		"Level argument to getPredicate is less than zero";
		assert (_predicates.keySet().containsAll(_primitives.keySet())) :
		"_predicates does not contain all of _primitives";
		// A cached predicate is returned whatever level is asked for now. A built-in therefore
		// keeps the level it was first materialized at.
		if (_predicates.containsKey(name)) {
			Predicate p = _predicates.get(name);
			assert p != null : "Stored predicate for " + name + " is null";
			return Option.some(p);
		} else if (_predicateInfos.containsKey(name)) {
			// makeBuiltIn is synchronized and resolves each argument type by calling back into
			// getPredicate at the same level. For example, "int:add" resolves "int" three times
			// from the cache.
			Predicate p = makeBuiltIn(_predicateInfos.get(name), level);
			assert p != null : 
			"Created built-in for " + name + " is null";
			// putIfAbsent keeps whichever instance reached the cache first. This call still
			// returns the instance it just built.
			_predicates.putIfAbsent(name, p);
			return Option.some(p);
		} else if (level > 0) {
		    return getLevelOneBootstrap(name);
		} else  {
			return Option.none();
		}
	}

	public static Option<CommonProto.PredicateInfo> getPredicateInfo(String name) {
		assert (name != null) : 
		"Argument to getPredicateInfo is null";
		assert (name.length() > 0) : 
		"Argument to getPredicateInfo is zero length";
		if (_predicateInfos.containsKey(name)) {
			return Option.some(_predicateInfos.get(name));
		} else {
			return Option.none();
		}
	}

	/**
	 * Matches bare polymorphic names only. For example, "add" gives true while "int:add" gives
	 * false.
	 */
	public static boolean isPolymorphic(String name) {
		assert (name != null) : 
		"Argument to isPolymorphic is null";
		assert (name.length() > 0) : 
		"Argument to isPolymorphic is zero length";
		return _polymorphicInfos.containsKey(name);
	}

	public static Option<Predicate> getPolymorphic(Program p, String name, int level) {
		assert (p != null);
		assert (name != null);
		assert (name.length() > 0);
		assert (level >= 0);
		// No caching: each call builds a new Polymorphic and resolves its bounds against the given
		// level. The Program is used only in the error raised when a bound type cannot be found.
		if (_polymorphicInfos.containsKey(name)) {
			return Option.some((Predicate)makePolymorphic(p, _polymorphicInfos.get(name), level));
		} else {
			return Option.none();
		}
	}

	/**
	 * Returns a read-only view of the live map. It is complete once class initialization has
	 * finished.
	 */
	public static Map<String, Collection<Pattern>> getBindingPatterns() {
	    assert (_patterns != null) : "_patterns is null";
        return Collections.unmodifiableMap(_patterns);
	}

	public static boolean hasSpecialPatterns(String name) {
	    assert (name != null) :
	        "Argument to hasSpecialPatterns is null";
	    assert (name.length() > 0) :
	        "Argument to hasSpecialPatterns is zero length";
	    
	    return _patterns.containsKey(name);
	}

	/**
	 * Returns the stored collection itself, or an empty set for names without special patterns.
	 * Use hasSpecialPatterns to tell these two cases apart.
	 */
	public static Collection<Pattern> specialPatterns(String name) {
		assert (name != null) : 
		"Argument to specialPatterns is null";
		assert (name.length() > 0) : 
		"Argument to specialPatterns is zero length";
		if (_patterns.containsKey(name)) {
			return _patterns.get(name);
		} else {
			return Collections.emptySet();
		}
	}

	/**
	 * Builds a new, unfrozen predicate from the info, sets one argument type per key and value
	 * position, then freezes it. Key arguments come first, so for "int:divDefault" with keys int,
	 * int, int and value int the positions are 0 to 3.
	 */
	public static synchronized BuiltInPredicate makeBuiltIn(CommonProto.PredicateInfo info, int level) {
		assert (info != null) : 
		"PredicateInfo argument to makeBuiltIn is null";
		assert (level >= 0) : 
		"Level argument to makeBuiltIn is less than zero";
		BuiltInPredicate pred = 
		new BuiltInPredicate(info, level);
		String name = pred.getName();
		// The index i below follows this concatenated order: positions of key arguments first,
		// then value arguments.
		Iterable<String> arguments = Iterables.<String>concat(info.getKeyArgumentList(),
		                                                      info.getValueArgumentList());
		int i = 0;
		for (String arg : arguments) {
		    // Recursive lookup. An argument type that is itself a registered built-in would be
		    // materialized here too; the synchronized lock is reentrant, so nested calls do not
		    // block.
		    Option<Predicate> optArgPred = getPredicate(arg, level);
		    if (optArgPred.isSome()) {
			    pred.setArgType(optArgPred.unwrap(), i);
			    i++;
            } else {
                // An argument type that cannot be resolved at this level aborts construction. The
                // error names its position and type.
                throw new InternalCompilerException("While constructing built-in predicate " + name +
                                                    " could not find argument " + i + " of type " +
                                                    arg + " at level " + level);
            }
		}
        // Freezing comes after all argument types are set, so later set calls are not expected on
        // the returned predicate.
        pred.setFrozen();
		return pred;
	}

	/**
	 * Returns the unmodifiable map of the seven primitives built in the static block.
	 */
	public static Map<String, PrimitiveType> primitiveTypes() {
		assert (_primitives != null) : 
		"_primitives is null";
		assert (_primitives.size() > 0) : 
		"_primitives is empty";
		return _primitives;
	}

	//------------------------------------------------------------------
	// Methods for Initializing the built-in predicates of the system.
	//------------------------------------------------------------------

	private static void initializeCompilerPragmas() {
	    ConcretePredicate variable =
	        ConcretePredicate.newInstance("lang:solver:variable", 1, 1, false,
                                          Option.<Integer>none());
        variable.setArgType(PREDICATE, 0);
        variable.setSuperTypes((Set$.MODULE$.<Predicate>empty()));
        variable.setFrozen();
        ConcretePredicate minimal =
            ConcretePredicate.newInstance("lang:solver:minimal", 1, 1, false,
                                          Option.<Integer>none());
	    minimal.setArgType(PREDICATE, 0);
	    minimal.setSuperTypes((Set$.MODULE$.<Predicate>empty()));
	    minimal.setFrozen();

	    ConcretePredicate maximal =
	        ConcretePredicate.newInstance("lang:solver:maximal", 1, 1, false,
                                          Option.<Integer>none());
        maximal.setArgType(PREDICATE, 0);
        maximal.setSuperTypes((Set$.MODULE$.<Predicate>empty()));
        maximal.setFrozen();

        // putIfAbsent leaves any entry already cached under the same name.
        _predicates.putIfAbsent(variable.getName(), variable);
        _predicates.putIfAbsent(minimal.getName(), minimal);
        _predicates.putIfAbsent(maximal.getName(), maximal);
	}

	private static void initializeStandardTypes() {
		assert (primitiveTypes().size() > 0) : 
		"primitiveTypes() is empty";
		for (Map.Entry<String, PrimitiveType> entry :
			primitiveTypes().entrySet())
		{
			PrimitiveType p = entry.getValue();      
			assert p != null : 
			"PrimitiveType " + entry.getKey() + " in primitiveTypes() is null";
			// Cached under each type's own getName(), which the static block asserts matches the
			// keys of typeNames.
			_predicates.putIfAbsent(p.getName(), p);
		}
	}

	private static void initializeStandardArithmetics() {

		// Each of these four names gets a polymorphic signature with two keys and one value. Each
		// also gets a typed built-in per numeric type, for example "float:divide" (float, float →
		// float).
		List<String> funs =
			Arrays.asList(
                          "add",
                          "subtract",
                          "multiply",
                          "divide"
			              );

		// Registered only as a polymorphic signature; no typed built-ins are added for it here.
		addPolymorphic("orelse_functor?", 2, 1);
    
		for (String fun : funs) {
			addPolymorphic(fun, 2, 1);      
		}

		// cond is a special case in its standard form
		List<Tuple2<Option<String>, Option<String>>> bounds = new ArrayList<Tuple2<Option<String>, Option<String>>>();
		// Bounds for the four argument positions of cond. The first (the condition) has both lower
		// and upper bound boolean; the other three have neither bound.
		bounds.add(Tuples.create(Option.<String>some("boolean"), Option.<String>some("boolean")));
		bounds.add(Tuples.create(Option.<String>none(), Option.<String>none()));
		bounds.add(Tuples.create(Option.<String>none(), Option.<String>none()));
		bounds.add(Tuples.create(Option.<String>none(), Option.<String>none()));
		addPolymorphic("cond", 3, 1, bounds);

		// but we provide ways of creating specialized versions of it
		for (String type: Arrays.asList("boolean", "string")) {
			// Typed cond for boolean and string, for example "string:cond" with keys boolean,
			// string, string and value string.
			addBuiltIn(type, "cond", 3, 1,
			           "boolean", type, type, type);
		}

		addPolymorphic("abs", 1, 1);
    
		// Gives int, float, decimal and int128 the full numeric set: cond, abs, negate and the
		// four arithmetic functions, plus special patterns for negate, add and subtract under
		// names such as "int128:add".
		for (String type : Arrays.asList(intName, floatName, decimalName, int128Name)) {

			String namespace = typeNamespace(type); 
			addBuiltIn(namespace, "cond", 3, 1,
			           "boolean", type, type, type);

			addBuiltIn(namespace, "abs", 1, 1, type, type);

			addBuiltIn(namespace, "negate", 1, 1, type, type);
			// negate is marked one-to-one, a different binding shape from the default one for a
			// one-key function.
			addSpecialPatterns(namespace, "negate", Pattern.oneToOne());

			for (String fun : funs) {
				addBuiltIn(namespace, fun, 2, 1, type, type, type);
			}

			// add and subtract get the ternaryFunctional pattern; multiply and divide keep the
			// defaults.
			addSpecialPatterns(namespace, "add", Pattern.ternaryFunctional());
			addSpecialPatterns(namespace, "subtract", Pattern.ternaryFunctional());
		}

        // cross type multiply for decimals
		for (String decName : Arrays.asList(decimalName)) {
            // Mixed-type multiply uses a two-part namespace, giving "int:decimal:multiply" (int,
            // decimal → decimal) and "decimal:int:multiply" (decimal, int → decimal).
            String intNs = typeNamespace(intName);
            String decimalNs = typeNamespace(decName);
            addBuiltIn(intNs + ":" + decimalNs, "multiply", 2, 1,
                       intName, decName, decName);
            addBuiltIn(decimalNs + ":" + intNs, "multiply", 2, 1,
                       decName, intName, decName);
        }

        // divDefault takes three keys (two operands and a third of the same type) and one value,
        // for int and float only.
        for (String type : Arrays.asList(intName, floatName)) {
			String namespace = typeNamespace(type);
            addBuiltIn(namespace, "divDefault", 3, 1,
                       type, type, type, type);
		}

        // "decimal:negate" was already registered by the numeric loop above. This call replaces
        // its info with an identical signature and adds no patterns, so the pattern check does not
        // fire.
        for (String decName : Arrays.asList(decimalName)) {
			addBuiltIn(typeNamespace(decName), "negate", 1, 1, decName, decName);
		}
    
	}

    // Used to special case int int 
	private static void initializeIntegerArithmetics() {
		// mod has an upper bound of int and no lower bound, and int is its only typed built-in.
		addPolymorphic("mod", 2, 1,
		               Option.<String>none(), Option.<String>some("int"));
        for (String type : Arrays.asList(intName)) {
            String namespace = typeNamespace(type); 

            addBuiltIn(typeNamespace(type), "mod", 2, 1, type, type, type);
        }
    
	}

	/** A special method for transforming bare types names into the names
	 * that are used during type resolution of polymorphic predicates.
	 * <pre>
	 * shortName("string") --> "toString"
	 * shortName("int") --> "toInt"
	 * </pre>
	 */ 
	public static String shortName(String s) {
		// Example: "int[]" → typeNamespace gives "int" → "toInt". This relies on
		// Strings.firstToUpperCase upper-casing the first character.
		assert s != null;
		assert s.length() > 0;
		return "to" + Strings.firstToUpperCase(typeNamespace(s));
	}

	/**
	 * A special method for transforming bare types names into their qualified
	 * names, which specialize the polymorphic conversion names into actual
	 * built-in predicates.
	 * <pre>
	 * longName("string") --> "blox:lang:toString"
	 * longName("int") --> "blox:lang:toInt"
	 * </pre>
	 */
	public static String longName(String s) {
		assert s != null;
		assert s.length() > 0;
		// bloxLangPath is a constant, so using it during class initialization is fine although it
		// is declared at the end of the class.
		return bloxLangPath + shortName(s);
	}

	/**
	 * Folds f over typeNames, starting from b.
	 */
	public static <T> T forPolymorphicConversions(Function2<String, T, T> f,
                                                  T b) {
		assert f != null:
		"Function argument to forPolymorphicConversions is null";
		// A left fold in typeNames order (boolean, datetime, string, int, float, decimal). With f
		// appending the type to a list and b empty, the result lists those six names in that
		// order.
		T acc = b;
		assert typeNames != null:
		"typeNames is null";
		assert typeNames.size() > 0:
		"typeNames is empty";
		for (String type : typeNames) {
			acc = f.apply(type, acc);
		}
		return acc;
	}

	private static void initializeStandardConversions() {

		// Registers "<src>:<tgt>:convert" with one key of type src and one value of type tgt. For
		// example, ("int", "float") gives "int:float:convert".
		Function2<String, String, Void> addConvert = 
			new Function2<String, String, Void>() {
			public Void apply(String src, String tgt) {
				assert src != null;
				assert tgt != null;
				String namespace = typeNamespace(src) +
					":" + typeNamespace(tgt);
				addBuiltIn(namespace, "convert", 1, 1, src, tgt); 
				return Voids.INSTANCE;
			}
		};

		// Registers a one-to-one "<src>:<tgt>:eq" built-in together with a oneToOne pattern.
		// Calling it twice for the same pair would throw from addSpecialPatterns.
		Function2<String, String, Void> addEq =
			new Function2<String, String, Void>() {
			public Void apply(String src, String tgt) {
				assert src != null;
				assert tgt != null;
				String namespace = typeNamespace(src) +
					":" + typeNamespace(tgt);
				addBuiltInOneToOne(namespace, "eq", src, tgt);
				addSpecialPatterns(namespace, "eq", Pattern.oneToOne());
				return Voids.INSTANCE;
			}
		};

		List<String> types =
			Arrays.asList
			(intName, floatName, stringName);
    
		// All nine ordered pairs over int, float and string get a convert, including identity
		// pairs such as "int:int:convert".
		for (String src : types) {
			for (String tgt : types) {
				addConvert.apply(src, tgt);
				// Pairs involving string get no eq, leaving four eq built-ins here: int:int,
				// int:float, float:int and float:float.
				if (!(src.equals(stringName) || tgt.equals(stringName))) {
					addEq.apply(src, tgt);
				}
			}
		}

		// string:string:convert was already added by the pair loop; this replaces it with the same
		// signature.
		for (String tgt : Arrays.asList(stringName)) {
			addConvert.apply(tgt, tgt);
		}

		// boolean and datetime convert only to and from string.
		addConvert.apply(stringName, boolName);
		addConvert.apply(boolName, stringName);

		addConvert.apply(stringName, datetimeName);
		addConvert.apply(datetimeName, stringName);

        // decimal converts both ways with string, float and int, and to itself. Only int gets eq
        // with decimal, in both directions, under separate keys such as "int:decimal:eq" and
        // "decimal:int:eq".
        for (String decName : Arrays.asList(decimalName)) {
            for (String src : Arrays.asList(stringName, floatName, intName)) {
                String tgt = decName;
                addConvert.apply(src, tgt);
                addConvert.apply(tgt, src);
            }

            addConvert.apply(decName, decName);

            for (String src : Arrays.asList(intName)) {
                String tgt = decName;
                addEq.apply(src, tgt);
                addEq.apply(tgt, src);
            }
		}

        // The loop variable shadows the static int128Name with the same value. The registrations
        // mirror the decimal block: converts with string, float and int, identity, and eq with
        // int.
        for (String int128Name : Arrays.asList(int128Name)) {
            for (String src : Arrays.asList(stringName, floatName, intName)) {
                String tgt = int128Name;
                addConvert.apply(src, tgt);
                addConvert.apply(tgt, src);
            }

            addConvert.apply(int128Name, int128Name);

            for (String src : Arrays.asList(intName)) {
                String tgt = int128Name;
                addEq.apply(src, tgt);
                addEq.apply(tgt, src);
            }
		}
    
		// Adds a polymorphic conversion per type, named by longName. For example "int" gives
		// "blox:lang:toInt" with one key, one value, no bounds and result type int.
		Function2<String, Void, Void> addPolyConvert =
			new Function2<String, Void, Void>() {
			public Void apply(String type, Void v) {
				assert type != null;
				addPolymorphic(longName(type), 1, 1,
                        Option.<String>none(), Option.<String>none(), type);
				return Voids.INSTANCE;
			}};

		// Goes through typeNames, so int128 gets no polymorphic conversion.
		forPolymorphicConversions(addPolyConvert, Voids.INSTANCE);
	}

	private static void initializeStandardComparisons() {

		// Each comparison gets two forms. "<op>_2" is a test over two values; "<op>_3" has two
		// keys and a boolean value, for example "int:lt_3" (int, int → boolean).
		for (String fun : Arrays.asList("eq", "ne", "le", "ge", "lt", "gt")) {

			String f2 = fun + "_2";
			String f3 = fun + "_3";

			// eq_2 alone is registered as one key and one value with oneToOne set. The other _2
			// forms have two keys and no value.
			if (fun.equals("eq")) {
				addPolymorphic(f2, 1, 1, true);
			} else {
				addPolymorphic(f2, 2, 0);            
			}

			// The _3 forms are polymorphic with no bounds and a fixed boolean result type.
			addPolymorphic(f3, 2, 1,
			               Option.<String>none(), Option.<String>none(), "boolean"); 
      
			// Typed versions are created for the six typeNames only, for example "datetime:ge_2".
			// The eq_2 versions also get the oneToOne pattern.
			for (String type : typeNames) {
				String namespace = typeNamespace(type);
				addBuiltIn(namespace, f3, 2, 1, type, type, "boolean");
				if (fun.equals("eq")) {
					addBuiltInOneToOne(namespace, f2, type, type);
					addSpecialPatterns(namespace, f2, Pattern.oneToOne());
				} else {
					addBuiltIn(namespace, f2, 2, 0, type, type);
				}
			}
		}
	}

	private static void initializeStandardHash() {

		// The polymorphic hash always yields int. Typed versions exist for int, float, string,
		// boolean and datetime, not decimal or int128.
		addPolymorphic("hash", 1, 1,
		               Option.<String>none(), Option.<String>none(), intName);

		for (String type :
                 Arrays.asList(intName, floatName, stringName, boolName, datetimeName))
		{
			addBuiltIn(typeNamespace(type), "hash", 1, 1,
			           type, intName);
		}
	}

	private static void initializeStandardRange() {
    
		for (String type :
                 Arrays.asList(intName, floatName, decimalName)) {

			String namespace = typeNamespace(type);
			// range has four keys and no value, so it is a test. Its special pattern marks the
			// first three arguments BOUND and the fourth FINITE.
			addBuiltIn(namespace, "range", 4, 0,
			           type, type, type, type);
			addSpecialPatterns(
			                   namespace, "range",
			                   Pattern.create
			                   (Pattern.Mode.BOUND,
			                    Pattern.Mode.BOUND,
			                    Pattern.Mode.BOUND,
			                    Pattern.Mode.FINITE));
		}
		// min and max are two-key, one-value functions for the four numeric types.
		for (String type : Arrays.asList(intName, floatName, decimalName, int128Name)) {
            String namespace = typeNamespace(type);
            addBuiltIn(namespace, "min", 2, 1,
                   type, type, type);
            addBuiltIn(namespace, "max", 2, 1,
                   type, type, type);
		}
	}

	private static void initializeStandardFloatFunctions() {
		List<String> binaryFuns = 
			Arrays.asList("pow", "round2");

		List<String> unaryFuns =
			Arrays.asList("ln", "log", "log10", "exp", "sqrt",
                          "tan", "cos", "sin", "gamma",
                          "arccos", "arcsin", "arctan");

		List<String> unaryFunsFrac =
			Arrays.asList("ceil", "floor", "round");

		// The typed versions of these polymorphic functions are created for float only. The
		// polymorphic signatures carry an upper bound of float.
		List<String> types = Arrays.asList(floatName);

		for (String fun : binaryFuns) {
			addPolymorphic(fun, 2, 1,
			               Option.<String>none(), Option.<String>some(floatName));
      
			for (String type : types) {
				addBuiltIn(typeNamespace(type), fun,
				           2, 1, type, type, type);
			}
		}
    
		for (String fun : unaryFuns) {
			addPolymorphic(fun, 1, 1,
			               Option.<String>none(), Option.<String>some(floatName));
			for (String type : types) {
				addBuiltIn(typeNamespace(type), fun,
				           1, 1, type, type);
			}
		}

		// ceil, floor and round get unbounded polymorphic signatures, with typed versions for both
		// float and decimal.
		for (String fun : unaryFunsFrac) {
			addPolymorphic(fun, 1, 1);
			for (String type : Arrays.asList(floatName, decimalName)) {
				addBuiltIn(typeNamespace(type), fun,
				           1, 1, type, type);
			}
		}
		for (String type : Arrays.asList(floatName)) {
		    addBuiltIn(typeNamespace(type), "roundHalfUp",
                           1, 1, type, type);
		}

		// The namespace is "float" and the name contains a colon, giving the qualified name
		// "float:currency:string" with keys string and float and value string.
		addBuiltIn(floatName, "currency:string", 2, 1, stringName, floatName, stringName);
	}

	/**
	 * Decimal-only functions with no polymorphic signatures. Here exp takes two arguments, unlike
	 * the unary float exp. ceil, floor and round overwrite the decimal entries from the float
	 * initializer with identical signatures.
	 */
	private static void initializeStandardDecimalFunctions() {
		List<String> binaryFuns =
			Arrays.asList("pow", "exp");

		List<String> unaryFuns =
			Arrays.asList("ln", "log", "log10", "sqrt", "ceil", "floor");

		List<String> types = Arrays.asList(decimalName);

		for (String fun : binaryFuns) {
			for (String type : types) {
				addBuiltIn(typeNamespace(type), fun,
				           2, 1, type, type, type);
			}
		}
    
		for (String fun : unaryFuns) {
			for (String type : types) {
				addBuiltIn(typeNamespace(type), fun,
				           1, 1, type, type);
			}
		}
        // Each rounding mode gets a unary form and a form with suffix "2" that takes an int second
        // key. For example, "decimal:roundHalfUp2" is (decimal, int → decimal).
        for (String roundFun : Arrays.asList("round", "roundBankers", "roundHalfAwayFromZero", "roundHalfDown", "roundHalfToEven", "roundHalfToOdd", "roundHalfUp", "roundHalfTowardZero")) {
            for (String type : types) {
                addBuiltIn(typeNamespace(type), roundFun, 1, 1, type, type);
                addBuiltIn(typeNamespace(type), roundFun + "2", 2, 1, type, intName, type);
            }
        }
	}

	private static void initializeStandardInt128Functions() {
	    // uuid converters
	    addBuiltIn(int128Name, "from_uuid_string", 1, 1, stringName, int128Name);
	    // Both functions live in the int128 namespace and convert between string and int128 in
	    // opposite directions.
	    addBuiltIn(int128Name, "to_uuid_string", 1, 1, int128Name, stringName);
	}


	private static void initializeStandardStringFunctions() {

		// string:add -- check to see if this produces multiple values for the
		// value side of this function. Do we have to satisfy multiple keys?
		addBuiltIn("string", "add", 2, 1,
		           stringName, stringName, stringName);

		addBuiltIn("string", "at", 2, 1,
		           stringName, intName, intName);
		// string:at gets two patterns: the plain functional one, and one where only the string is
		// bound and the other two arguments are FINITE.
		addSpecialPatterns("string", "at", Pattern.functional(2, 1),
		                   Pattern.create
		                   (Pattern.Mode.BOUND,
		                    Pattern.Mode.FINITE,
		                    Pattern.Mode.FINITE));

		// split and matches share a signature of string, string, int → string. Their extra pattern
		// binds the first two arguments and leaves the index and result FINITE.
		for (String name : Arrays.asList("split", "matches")) {
			addBuiltIn("string", name, 3, 1,
			           stringName, stringName, intName, stringName);
			addSpecialPatterns("string", name, Pattern.functional(3, 1),
			                   Pattern.create
			                   (Pattern.Mode.BOUND,
			                    Pattern.Mode.BOUND,
			                    Pattern.Mode.FINITE,
			                    Pattern.Mode.FINITE));
		}

		addBuiltIn("string", "substring", 3, 1,
		           stringName, intName, intName,
		           stringName);
		// substring gets two extra patterns, each binding the string and one of the two int
		// arguments while leaving the other int and the result FINITE.
		addSpecialPatterns("string", "substring", Pattern.functional(3, 1),
		                   Pattern.create
		                   (Pattern.Mode.BOUND,
		                    Pattern.Mode.FINITE,
		                    Pattern.Mode.BOUND,
		                    Pattern.Mode.FINITE),
		                   Pattern.create
		                   (Pattern.Mode.BOUND,
		                    Pattern.Mode.FINITE,
		                    Pattern.Mode.FINITE,
		                    Pattern.Mode.BOUND));

		addBuiltIn("string", "length", 1, 1,
		           stringName, intName);
		// like, match, notlike and alpha_num have no value argument, so they are tests rather than
		// functions.
		addBuiltIn("string", "like", 2, 0,
		           stringName, stringName);
		addBuiltIn("string", "match", 2, 0,
		           stringName, stringName);
		addBuiltIn("string", "notlike", 2, 0,
		           stringName, stringName);
		addBuiltIn("string", "alpha_num", 1, 0,
		           stringName);
		addBuiltIn("string", "upper", 1, 1,
		           stringName, stringName);
		addBuiltIn("string", "lower", 1, 1,
		           stringName, stringName);
		addBuiltIn("string", "trim", 1, 1,
		           stringName, stringName);
		addBuiltIn("string", "rewrite", 3, 1,
		           stringName, stringName, stringName, stringName);
		addBuiltIn("string", "replace", 3, 1,
		           stringName, stringName, stringName, stringName);
		addBuiltIn("string", "getenv", 1, 1,
		           stringName, stringName);
	}

	private static void initializeStandardBitwiseFunctions() {
		// Setup ints
		for (String name :
                 Arrays.asList("bit_and", "bit_or", "bit_xor", "bit_lshift",
                               "bit_rshift", "bit_rshiftse"))
		{
			// Six binary bitwise operations on int in the "int" namespace; bit_not below is the
			// only unary one.
			addBuiltIn(intName, name, 2, 1,
			           intName, intName, intName);
		}
		addBuiltIn(intName, "bit_not", 1, 1,
		           intName, intName);
	}

	private static void initializeStandardBooleanFunctions() {

		for (String name : Arrays.asList("bitand", "bitor", "bitxor",
		                                 "and", "or"))
		{
			// Registered under the "boolean" namespace, for example "boolean:and" with keys
			// boolean, boolean and value boolean.
			addBuiltIn(boolName, name, 2, 1,
			           boolName, boolName, boolName);
		}

		for (String name: Arrays.asList("bitnot", "not"))
		{
			addBuiltIn(boolName, name, 1, 1,
			           boolName, boolName);
		}
		// bitxor gets the ternaryFunctional pattern, and the two negations get oneToOne. The other
		// boolean functions keep the default patterns.
		addSpecialPatterns(boolName, "bitxor", Pattern.ternaryFunctional());
		addSpecialPatterns(boolName, "bitnot", Pattern.oneToOne());
		addSpecialPatterns(boolName, "not", Pattern.oneToOne());
	}

	private static void initializeStandardMisc() {
		// Zero keys and one int value, giving qualified name "transaction:id".
		addBuiltIn("transaction", "id", 0, 1,
		           intName);
	}

	private static void initializeStandardDatetimeFunctions() {

		addBuiltIn("datetime", "add", 3, 1,
		           datetimeName, intName, stringName,
		           datetimeName);

		// create takes six int keys and yields a datetime; createTZ adds a seventh string key.
		addBuiltIn("datetime", "create", 6, 1,
		           intName, intName, intName, intName,
		           intName, intName, datetimeName);

		addBuiltIn("datetime", "createTZ", 7, 1,
		           intName, intName, intName, intName,
		           intName, intName, stringName, datetimeName);

		addBuiltIn("datetime", "format", 2, 1,
		           datetimeName, stringName, stringName);
		// format and parse each get a second pattern that binds both keys and marks the result
		// UNIQUE.
		addSpecialPatterns("datetime", "format",
		                   Pattern.functional(2, 1),
		                   Pattern.create
		                   (Pattern.Mode.BOUND,
		                    Pattern.Mode.BOUND,
		                    Pattern.Mode.UNIQUE));

		addBuiltIn("datetime", "parse", 2, 1,
		           stringName, stringName, datetimeName);
		addSpecialPatterns("datetime", "parse",
		                   Pattern.functional(2, 1),
		                   Pattern.create
		                   (Pattern.Mode.BOUND,
		                    Pattern.Mode.BOUND,
		                    Pattern.Mode.UNIQUE));

		addBuiltIn("datetime", "formatTZ", 3, 1,
		           datetimeName, stringName, stringName,
		           stringName);
		addSpecialPatterns("datetime", "formatTZ",
		                   Pattern.functional(3, 1),
		                   Pattern.create(Pattern.Mode.BOUND,
		                                  Pattern.Mode.BOUND,
		                                  Pattern.Mode.BOUND,
		                                  Pattern.Mode.UNIQUE));

		// Each part such as "year" gets a plain form (datetime → int) and a "TZ" form (datetime,
		// string → int), for example "datetime:hourTZ".
		for (String part : Arrays.asList("year", "month", "day",
		                                 "hour", "minute", "second"))
		{
			addBuiltIn("datetime", part, 1, 1,
			           datetimeName, intName);
			addBuiltIn("datetime", (part + "TZ"), 2, 1,
			           datetimeName, stringName, intName);
		}

		addBuiltIn("datetime", "now", 0, 1,
		           datetimeName);
		addBuiltIn("datetime", "import", 1, 1,
		           intName, datetimeName);
		addBuiltIn("datetime", "export", 1, 1,
		           datetimeName, intName);
		addBuiltIn("datetime", "offset", 3, 1,
		           datetimeName, datetimeName, stringName,
		           intName);
		addBuiltIn("datetime", "part", 2, 1,
		           datetimeName, stringName, intName);
		addBuiltIn("datetime", "partTZ", 3, 1,
		           datetimeName, stringName, stringName,
		           intName);
		addBuiltIn("datetime", "subtract", 3, 1,
		           datetimeName, intName, stringName,
		           datetimeName);
		// Only export gets a special pattern (oneToOne); import keeps the default.
		addSpecialPatterns("datetime", "export", Pattern.oneToOne());
	}


	//------------------------------------------------------------------
	// Graph Helper Methods
	//------------------------------------------------------------------

	/**
	 * take the argument type, which is the name of a primitive or built-in
	 * type, and return the namespace that the type is valid in. Most types are
	 * unqualified. Arrays are allowed, and are system implicit. For example,
	 * for int:
	 *
	 * int -> int
	 *
	 * For arrays:
	 *
	 * int[] -> int
	 *
	 */
	public static String typeNamespace(String s) {
		assert s != null;
		// Without '[' the string is returned unchanged, even if it contains ']'.
		if (s.indexOf('[') == -1) {
			return s;
		} else {
			// Drops every '[' and ']' wherever they appear. "int[]" gives "int" and "a[b]c" gives
			// "abc".
			StringBuilder buf = new StringBuilder(s.length());
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				switch(c) {
					case '[': case ']' : break;
					default: buf.append(c);
				}
			}
			return buf.toString();
		}
	}

	private static void addBuiltIn(String namespace,
                                   String name,
                                   int keys,
                                   int values,
                                   String... types) {
		assert namespace != null;
		assert namespace.length() > 0;
		assert name != null;
		assert name.length() > 0;
		assert keys >= 0;
		assert values >= 0;
		assert types != null;
		assert types.length == (keys + values);
		// Delegates with oneToOne false; only addBuiltInOneToOne passes true.
		addBuiltIn(namespace, name, keys, values, false, types);
	}

	public static CommonProto.PredicateInfo createBuiltIn(String namespace,
	                                                String name,
	                                                int keys,
	                                                int values,
	                                                boolean oneToOne,
	                                                String... types) {
		// Returns the info without registering it; the private addBuiltIn stores it.
		assert namespace != null;
		assert namespace.length() > 0;
		assert name != null;
		assert name.length() > 0;
		assert keys >= 0;
		assert values >= 0;
		assert types != null;
		// Checked only with assertions enabled. Without them, fewer types than keys + values fails
		// inside the split loop below, and extra types are ignored.
		assert types.length == (keys + values);

		String qualName = namespace + ":" + name;
		int arity = keys + values;

		List<String> keyArgs = new ArrayList<String>(keys);
		List<String> valueArgs = new ArrayList<String>(values);

		// The first `keys` types become key arguments and the rest value arguments. Example: keys
		// 2, values 1 with (int, decimal, decimal) gives keys [int, decimal] and values [decimal].
		for (int i = 0; i < arity; i++) {
			if (i < keys) {
				keyArgs.add(types[i]);
			} else {
				valueArgs.add(types[i]);
			}
		}

		// The info's name is the bare name, and its qualified name is namespace:name.
		CommonProto.PredicateInfo.Builder builder = createBuiltInInfo(name, qualName, keyArgs, valueArgs);

		// Set after createBuiltInInfo, which initializes the one-to-one flag to false.
		builder.setIsOneToOne(oneToOne);
		
		return builder.build();
	}

	private static void addBuiltIn(String namespace,
                                   String name,
                                   int keys,
                                   int values,
                                   boolean oneToOne,
                                   String... types) {
        String qualName = namespace + ":" + name;
        CommonProto.PredicateInfo info = createBuiltIn(namespace, name, keys, values, oneToOne, types);
        // put replaces any info already stored under this qualified name, unlike
        // addSpecialPatterns, which throws on a repeat.
        _predicateInfos.put(qualName, info);
	}

	private static void addBuiltInOneToOne(String namespace,
	                                       String name,
	                                       String keyType,
	                                       String valueType) {
		assert namespace != null;
		assert namespace.length() > 0;
		assert name != null;
		assert name.length() > 0;
		assert keyType != null;
		assert valueType != null;
		// Always one key and one value with the one-to-one flag set; callers add the matching
		// oneToOne pattern separately.
		addBuiltIn(namespace, name, 1, 1, true,
		           new String[] {keyType, valueType});
	}

	private static void addPolymorphic(String name,
                                       int keys,
                                       int values) {
		assert name != null;
		assert name.length() > 0;
		assert keys >= 0;
		assert values >= 0;
		// Prevents two initializers from claiming the same polymorphic name, but only when
		// assertions are enabled.
		assert !_polymorphicInfos.containsKey(name);
		_polymorphicInfos.put
		(name,
         (PolymorphicInfo)PolymorphicInfo.newInstance
				(name, keys, values,
						Option.<String>none(), Option.<String>none()));
	}

	private static void addPolymorphic(String name,
	                                   int keys,
	                                   int values,
	                                   List<Tuple2<Option<String>, Option<String>>> bounds) {
		assert name != null;
		assert name.length() > 0;
		assert keys >= 0;
		assert values >= 0;
		assert !_polymorphicInfos.containsKey(name);
		// This overload stores the per-argument bounds list itself, as cond uses; the others pass
		// a single lower and upper bound option.
		_polymorphicInfos.put(name, PolymorphicInfo.newInstance(name, keys, values, bounds));
	}

	private static void addPolymorphic(String name,
                                       int keys,
                                       int values,
                                       boolean oneToOne) {
		assert name != null;
		assert name.length() > 0;
		assert keys >= 0;
		assert values >= 0;
		assert !_polymorphicInfos.containsKey(name);
		_polymorphicInfos.put
		(name,
                (PolymorphicInfo) PolymorphicInfo.newInstance
				(name, keys, values,
						Option.<String>none(), Option.<String>none(), oneToOne));
	}

	private static void addPolymorphic(String name,
	                                   int keys,
	                                   int values,
	                                   Option<String> lowerBound,
	                                   Option<String> upperBound) {
		assert name != null;
		assert name.length() > 0;
		assert keys >= 0;
		assert values >= 0;
		assert lowerBound != null;
		assert upperBound != null;
		assert !_polymorphicInfos.containsKey(name);
		_polymorphicInfos.put
		(name,
                (PolymorphicInfo) PolymorphicInfo.newInstance
				(name, keys, values, lowerBound, upperBound));
	}

	private static void addPolymorphic(String name,
	                                   int keys,
	                                   int values,
	                                   Option<String> lowerBound,
	                                   Option<String> upperBound,
	                                   String resultType) {
		assert name != null;
		assert name.length() > 0;
		assert keys >= 0;
		assert values >= 0;
		assert lowerBound != null;
		assert upperBound != null;
		assert resultType != null;
		assert !_polymorphicInfos.containsKey(name);
		_polymorphicInfos.put
		(name,
                (PolymorphicInfo) PolymorphicInfo.newInstance
				(name, keys, values,
						lowerBound, upperBound, resultType));
	}

	private static void addSpecialPatterns(String namespace,
	                                       String name,
	                                       Pattern... pats) {
		assert namespace != null;
		assert namespace.length() > 0;
		assert name != null;
		assert name.length() > 0;
		assert pats != null;
		// Joins to a qualified name, as namespace "int" and name "add" give "int:add", so keys
		// match those in _predicateInfos.
		addSpecialPatterns(namespace  + ":" + name, pats);
	}

	private static void addSpecialPatterns(String namespace,
	                                       String name,
	                                       Collection<Pattern> pats) {
		assert namespace != null;
		assert namespace.length() > 0;
		assert name != null;
		assert name.length() > 0;
		assert pats != null;
		addSpecialPatterns(namespace  + ":" + name, pats);
	}

	private static void addSpecialPatterns(String qualName,
	                                       Pattern...pats) {
		assert qualName != null;
		assert qualName.length() > 0;
		assert pats != null;
		// The varargs array becomes a fixed-size list, which is the collection stored and later
		// returned by specialPatterns.
		addSpecialPatterns(qualName, Arrays.asList(pats));
	}

	private static void addSpecialPatterns(String qualName, 
	                                       Collection<Pattern> pats)
	{
		assert qualName != null;
		assert qualName.length() > 0;
		assert pats != null;
		// A second registration for the same qualified name throws instead of merging or
		// replacing.
		if (!_patterns.containsKey(qualName)) {
			_patterns.put(qualName, pats);
		} else {
			throw new InternalCompilerException
				("Built-in predicate " + qualName +
				 " already has specialized binding patterns specified!");
		}
	}

	private static void constructInversionMap() {
		Set<String> types = new LinkedHashSet<String>();
		// The empty prefix yields the bare polymorphic names such as "eq_2". The other prefixes
		// yield names such as "int:eq_2", matching the typed comparisons.
		types.add("");
		for (String name : typeNames) {
			types.add(name + ":");
		}
		// Each prefix adds six entries, so seven prefixes give 42. Each pair is stored in both
		// directions, so a lookup on either name finds its negation.
		for (String type : types) {

			String eq = type + "eq_2";
			String ne = type + "ne_2";      
			_inversionMap.put(eq, ne);
			_inversionMap.put(ne, eq);

			String lt = type + "lt_2";
			String ge = type + "ge_2";
			_inversionMap.put(lt, ge);
			_inversionMap.put(ge, lt);

			String gt = type + "gt_2";
			String le = type + "le_2";
			_inversionMap.put(gt, le);
			_inversionMap.put(le, gt);
		}     
	}

	private static Polymorphic makePolymorphic(final Program p,
	                                           final PolymorphicInfo info,
	                                           final int level) {
		
		assert p != null;
		assert info != null;
		assert level >= 0;
		// Turns an optional bound type name into an inference result. A present name is resolved
		// through getPredicate at the polymorphic's level; an absent one returns the given
		// default.
		Function3<Option<String>, String, InferenceResult, InferenceResult>
			polymorphicHelper
			= new Function3<Option<String>, String, InferenceResult, InferenceResult>() 
		{
			public InferenceResult apply(Option<String> optName, 
			                             String sort,
			                             InferenceResult deflt) {
				assert optName != null;
				assert sort != null;
				assert deflt != null;
				if (optName.isSome()) {
					String name = optName.unwrap();
					Option<Predicate> optPred = StandardLibrary.getPredicate(name, level);
					if (optPred.isSome()) {
						return InferenceResults.type(optPred.unwrap());
					} else {
						// A named bound that getPredicate cannot find is a compiler error,
						// reported against the program and naming which bound and polymorphic
						// failed.
						throw new InternalCompilerException
							(p, "Could not find " + sort + " predicate " + name + 
							 " while attempting to " +
							 "construct polymorphic predicate " + info.name());
					}
				} else {
					return deflt;
				}
			}
		};

		List<PredicateBound> bounds = new ArrayList<PredicateBound>();
    
		// One PredicateBound per argument position. Missing lower bounds become BOTTOM and missing
		// upper bounds TOP. For cond, position 0 becomes boolean..boolean and positions 1 to 3
		// become BOTTOM..TOP.
		for (Tuple2<Option<String>, Option<String>> argBounds: info.getBound()) {
			InferenceResult lower = 
				polymorphicHelper.apply(argBounds.get1(), "lower bound", InferenceResults.BOTTOM);
			InferenceResult upper = 
				polymorphicHelper.apply(argBounds.get2(), "upper bound", InferenceResults.TOP);
			PredicateBound keyBound = new PredicateBound(lower, upper);
			bounds.add(keyBound);
		}
		// Arity, keys, one-to-one flag and level all come from the info and the caller. The bounds
		// list is in argument order.
		Polymorphic poly =
			(Polymorphic)Polymorphic.newInstance(info.name(),
			                                     info.arity(), info.keys(),
			                                     info.isOneToOne(),
			                                     level, bounds);
		// A polymorphic predicate is given an empty supertype set.
		poly.setSuperTypes((scala.collection.Set<Predicate>)Set$.MODULE$.<Predicate>empty());
		return poly;
	}

	/**
	 * T_first[]=T
	 */
	public static Predicate createOrderedFirst(Predicate entity, int level) {
		assert entity != null;
		assert entity.isEntity():
		"predicate " + entity.pp() + " is not an entity!";
		assert level >= 0;

		// The name is derived from the entity's name. For example, an entity "person" gives
		// "person_first". Each call builds a new predicate; nothing is cached or registered.
		String entityName = entity.getName();
		String name = entityName + "_first";
		Predicate result = 
			TypedPredicate.newInstance(name, 1L, 0L,
			                           false, 
			                           Arrays.asList(entity), 
			                           level);
		return result;
	}

	/**
	 * T_last[]=T 
	 */
	public static Predicate createOrderedLast(Predicate entity, int level) {
		assert entity != null;
		assert entity.isEntity():
		"predicate " + entity.pp() + " is not an entity!";
		assert level >= 0;
		// Same construction as createOrderedFirst with suffix "_last" and the same counts.
		String name = entity.getName() + "_last";
		Predicate result = 
			TypedPredicate.newInstance(name, 1L, 0L,
			                           false, 
			                           Arrays.asList(entity), 
			                           level);
		return result;
	}

	/**
	 * T_prev[s]=p
	 */
	public static Predicate createOrderedPrev(Predicate entity, int level) {
		assert entity != null;
		assert entity.isEntity():
		"predicate " + entity.pp() + " is not an entity!"; 
		assert level >= 0;
		// Uses the entity twice, for the key and the value, matching the T_prev[s]=p form; the
		// name gets suffix "_prev".
		String name = entity.getName() + "_prev"; 
		Predicate result = 
			TypedPredicate.newInstance(name, 2L, 1L,
                                       false, 
			                           Arrays.asList(entity, entity), 
			                           level );
		return result;
	}

	/**
	 * T_next[p]=q
	 */
	public static Predicate createOrderedNext(Predicate entity, int level) {
		assert entity != null; 
		assert entity.isEntity():
		"predicate " + entity.pp() + " is not an entity!"; 
		assert level >= 0;
		// Same shape as createOrderedPrev with suffix "_next"; also built fresh on each call.
		String name = entity.getName() + "_next"; 
		Predicate result = 
			TypedPredicate.newInstance(name, 2L, 1L,
			                           false, 
			                           Arrays.asList(entity, entity), 
			                           level);
		return result;
	}
    
	public static void printBootstrapLogic() {
		datalog.ast.List<Clause> clauses =
			new datalog.ast.List<Clause>();
		for (Map.Entry<String, CommonProto.PredicateInfo> entry :
			_predicateInfos.entrySet())
		{
			String name = entry.getKey();
			CommonProto.PredicateInfo info = entry.getValue();
      
			// The head atom gets variables x0 to x(arity-1) and the key count. For "int:add" that
			// is int:add(x0, x1, x2) with two keys.
			long numKeys = info.getKeyArity();
			long numArgs = info.getArity();
			datalog.ast.List<Expr> lhsArgs =
				new datalog.ast.List<Expr>();
			for (long i = 0; i < numArgs; i++) {
				lhsArgs.add(new VarName("x" + i));
			}
			Constraint c = new Constraint();

			// Guards the cast of the key count to int in the head atom.
			if (numKeys >= Integer.MAX_VALUE) {
				throw new InternalCompilerException("Too many keys, " + numKeys);  	
			}
			SimpleAtom lhsAtom =
				new SimpleAtom
				(lhsArgs, (int) numKeys,
                 false, name);
			c.setLhs(lhsAtom);
			Conjunction conj = new Conjunction();
			// The body types each key variable with its key argument type. For "int:add" that
			// gives int(x0) and int(x1).
			for (int i = 0; i < numKeys; i++) {
				SimpleAtom argAtom =
					new SimpleAtom
					(new datalog.ast.List<Expr>().
					 add(new VarName("x" + i)), 1,
                     false,
					 info.getKeyArgument(i));
				conj.addFormula(argAtom);
			}
			// Only the first value argument is typed, using variable x(numKeys). Every built-in
			// registered here has at most one value.
			if (numArgs > numKeys) {
				SimpleAtom argAtom =
					new SimpleAtom
					(new datalog.ast.List<Expr>().
					 add(new VarName("x" + numKeys)), 1,
                     false,
					 info.getValueArgument(0));
				conj.addFormula(argAtom);
			}
			c.setRhs(conj);
			clauses.add(c);
		}
		CompilationUnit unit = new CompilationUnit();
		unit.setClauseList(clauses);
		// The pretty-printed unit goes straight to System.out; nothing is returned.
		System.out.println(unit.pp());
	}
    
	public static CommonProto.PredicateInfo.Builder createWorkspacePredInfo(String name,
	                                                              String qualName,
	                                                              String[] keyTypes,
	                                                              String[] valTypes) {
		assert name != null;
		assert qualName != null;
		assert keyTypes != null;
		assert valTypes != null;
    
		// Builds the info for a derived, database-lifetime workspace predicate. Every flag is
		// false and it is not marked built-in or calculated. The arity is the number of key types
		// plus value types.
		CommonProto.PredicateInfo.Builder builder = CommonProto.PredicateInfo.newBuilder();
		int keyArity = keyTypes.length;
		int valueArity = valTypes.length;
		int arity = keyArity + valueArity;
		builder.setName(name);
		builder.setQualifiedName(qualName);
		builder.setArity(arity);
		builder.setKeyArity(keyArity);
		builder.setValueArity(valueArity);
		builder.setIsEntity(false);
		builder.setIsRefMode(false);
		// The builder is returned unbuilt so callers can change flags such as this one before
		// calling build().
		builder.setIsOneToOne(false);
		builder.setIsOrdered(false);
		builder.setHasDefaultValue(false);
		builder.setIsSubtype(false);
		builder.setHasRefMode(false);
		builder.setIsPulsePredicate(false);
		builder.setIsCalculated(false);
		builder.setIsMetaPredicate(false);
		builder.setIsAutoNumbered(false);
    
		builder.setDerivationType(CommonProto.DerivationType.DERIVED);
		builder.addAllKeyArgument(Arrays.asList(keyTypes));
		builder.addAllValueArgument(Arrays.asList(valTypes));
		builder.setLifetime(CommonProto.Lifetime.DATABASE);

		return builder;
	}

	public static CommonProto.PredicateInfo.Builder createBuiltInInfo(String name,
	                                                                  String qualName,
	                                                                  List<String> keyTypes,
	                                                                  List<String> valTypes) {
		assert name != null;
		assert qualName != null;
		assert keyTypes != null;
		assert valTypes != null;
    
		// Differs from createWorkspacePredInfo only in marking the predicate calculated and
		// built-in, and in taking lists rather than arrays. createBuiltIn then sets the one-to-one
		// flag and builds it.
		CommonProto.PredicateInfo.Builder builder = CommonProto.PredicateInfo.newBuilder();
		int keyArity = keyTypes.size();
		int valueArity = valTypes.size();
		int arity = keyArity + valueArity;
		builder.setName(name);
		builder.setQualifiedName(qualName);
		builder.setArity(arity);
		builder.setKeyArity(keyArity);
		builder.setValueArity(valueArity);
		builder.setIsEntity(false);
		builder.setIsRefMode(false);
		builder.setIsOneToOne(false);
		builder.setIsOrdered(false);
		builder.setHasDefaultValue(false);
		builder.setIsSubtype(false);
		builder.setHasRefMode(false);
		builder.setIsPulsePredicate(false);
		builder.setIsCalculated(true);
		builder.setIsAutoNumbered(false);
		builder.setIsMetaPredicate(false);
		builder.setIsBuiltIn(true);
    
		builder.setDerivationType(CommonProto.DerivationType.DERIVED);
		builder.addAllKeyArgument(keyTypes);
		builder.addAllValueArgument(valTypes);
		builder.setLifetime(CommonProto.Lifetime.DATABASE);

		return builder;
	}

	/**
	 * Prefix that longName puts in front of conversion names, giving names such as
	 * "blox:lang:toString".
	 */
	public static final String bloxLangPath = "blox:lang:";
  
}
