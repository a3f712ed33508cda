/*
 * Defines the compiler's fixed catalogue of diagnostics as enum constants, each pairing a
 * java.text.MessageFormat pattern with a Problem.Severity. Entries that give only a pattern get
 * Severity.ERROR through the one-argument constructor; the others name WARNING, NONE or ERROR
 * explicitly. format fills a constant's numbered placeholders with the values passed in,
 * severity() reports how the entry is classed, and getMessageFormat returns the unexpanded
 * pattern. The constants hold no mutable state, and each call to format parses the pattern again.
 * Inside every pattern a pair of single quotes renders as one apostrophe, and {n} marks the slot
 * for the n-th argument, counting from zero.
 */
package com.dalbelix.compiler;

import java.text.MessageFormat;

import com.dalbelix.compiler.Problem.Severity;

/**
 * Each entry is either NAME(pattern), which takes the default ERROR severity, or NAME(pattern,
 * severity). The line comments between entries only group them by topic. Enum constructors are
 * private, so this list is the complete set of messages, and a new diagnostic is added by
 * inserting a constant with its pattern and, if needed, a severity.
 */
public enum ErrorMessages
{
	/**
	 * Unlike every other entry, this name is lowercase. Its pattern has no placeholder, so format
	 * returns the same text whatever arguments are passed, and it carries the default ERROR
	 * severity.
	 */
	pedantic("<<not explicitly used>>"),

	// Lexical errors
	UNEXPECTED_TOKEN("unexpected token ''{0}''"),
	/**
	 * Worked example of the quote rule: ILLEGAL_CHARACTER.format("$") yields illegal character
	 * '$', because each doubled quote in the pattern prints as a single apostrophe and {0} is
	 * replaced by the string form of the first argument.
	 */
	ILLEGAL_CHARACTER("illegal character ''{0}''"),
	/**
	 * Here {0} is not wrapped in quotes, so the argument appears bare after the colon. A null
	 * argument prints as the word null.
	 */
	UNKNOWN_LEXICAL("unknown lexical error: {0}"),
	
	// General syntax errors
	UNKNOWN_SYNTAX("unknown syntax error: {0}"),
	
	// Logic errors
	ILLEGAL_HEAD_ELEMENT("''{0}'' is not allowed in the head of a rule"),
	/**
	 * No placeholder appears in this text, so calling format with or without arguments gives the
	 * same sentence. MessageFormat silently ignores arguments that have no matching slot.
	 */
	ILLEGAL_HEAD_DISJUNCTION("disjunction is not supported in the head of a rule"),
	/**
	 * The built-in's name arrives as {0} and prints between apostrophes, in the same way as the
	 * neighbouring head-element messages.
	 */
	CALC_HEAD("built-in calculated predicate ''{0}'' is not allowed in the head of a rule"),
	FUNCTION_DEF_IN_BODY("''{0}'' may only appear in a rule head"),
	/**
	 * A fixed sentence with the default ERROR severity. Nothing from the rule is interpolated, so
	 * the reporting site has to carry the location context.
	 */
	ILLEGAL_INFIX_HEAD("a function is expected on the left-hand side of this aggregate"),
	MIXED_DELTA_RULE("cannot use normal and delta predicates in the same rule head"),
	/**
	 * Both this entry and the next are plain errors. Only the predicate-declaration variant
	 * interpolates a name, placed in quotes at the end of the sentence.
	 */
	NON_LOCAL_RULE_HEAD("every head predicate in a command or query must be either delta or local"),
	NON_LOCAL_PREDICATE_DECLARATION("every predicate declared in transaction lifetime logic (executed, queried, or inactive) must be local: ''{0}''"),
	/**
	 * This sentence is capitalised and ends with a full stop, unlike most of the lowercase
	 * logic-error texts around it. The predicate name is still the only argument.
	 */
	EDB_RULE("Predicate ''{0}'' is an EDB predicate, with derivation type ''extensional'', but this rule uses it as an IDB."),
	NON_FUNCTIONAL_UPDATE("Predicate ''{0}'' is not a functional predicate. The update and upsert deltas may only be used with functional predicates."),
	DELTA_UNGUARDED("Installed delta rules must be guarded by a delta or pulse predicate in the body of the rule."),
	/**
	 * CONCAT_IDB, TOP_IDB and BOTTOM_IDB pass Severity.WARNING explicitly, so they do not take the
	 * ERROR default that the surrounding logic messages use. None of the three has a placeholder.
	 */
	CONCAT_IDB("concat aggregations are not incrementally maintained, therefore will be fully re-evaluated on allchanges.  Therefore this rule could have a significant negative impact on performance.", Severity.WARNING),
	TOP_IDB("top aggregations are not incrementally maintained, therefore will be fully re-evaluated on allchanges.  Therefore this rule could have a significant negative impact on performance.", Severity.WARNING),
	BOTTOM_IDB("bottom aggregations are not incrementally maintained, therefore will be fullcpy re-evaluated on allchanges.  Therefore this rule could have a significant negative impact on performance.", Severity.WARNING),

	// Errors on expressions
	DATETIME_FORMAT("Date-time constant ''{0}'' cannot be parsed. Examples: ''11/23/2009'', ''11/23/2009 22:10'', ''11/23/2009 22:10 EST''"),
	/**
	 * Uses three slots. {0} and {2} appear without quotes, so any delimiters the reader should see
	 * must be part of those arguments. Only {1} is wrapped in apostrophes. For example,
	 * format("A", "B", "C") gives ...constant A does not specify a timezone, and defaults to local
	 * timezone 'B'. ... Consider writing C instead.
	 */
	DATETIME_TIMEZONE("Date-time constant {0} does not specify a timezone, and defaults to local timezone ''{1}''. Date-time constants are evaluated to an absolute point in time at compile-time, which can lead to unexpected behavior when the logic is later evaluated in a different local timezone (for example, January 1, might suddenly be December 31). Consider writing {2} instead.", Severity.WARNING),
	/**
	 * When a Number is passed for {0}, MessageFormat renders it with the default locale's
	 * grouping, so Integer 1234567 shows as '1,234,567' in an English locale. A String argument is
	 * copied verbatim.
	 */
	INT_TOO_BIG("Integer constant ''{0}'' is too large to represent as a {1}"),
  /**
   * Fixed text with default ERROR severity. The message claims the divisor is always zero, so it
   * carries no argument naming the expression.
   */
  DIV_ZERO("This division always divides by zero"),

	// Bulk Data Import
	BULK_IMPORT("Predicate ''{0}'' is used {1} times in the head of a rule in this block.  This strongly suggests you are attempting to do bulk data import via logic.  Importing data should be performed via other mechanisms as described in the core reference.  If you really meant to do this, you can set the environment variable LB_MAX_USES to the number you would like the compiler to use as a limit before starting the DalbeLix services."),

	// Privacy
	PRIVATE_PREDICATE("predicate ''{0}'' is intended to be private to block ''{1}'' and should be not be used here.", Severity.WARNING),

	// Typing
	NO_DECLARATION("predicate ''{0}'' has no constraint that provides an explicit type declaration.", Severity.NONE),
	
	/**
	 * {1} is a level. If it is passed as an Integer, small values such as 0 or 1 print without
	 * grouping separators, so the output reads ...is not declared at level 1.
	 */
	PREDICATE_UNDECLARED("predicate ''{0}'' is not declared at level {1}"),
	/**
	 * {2} and {3} sit next to each other with no separator. Whatever spacing or punctuation should
	 * appear between them must come from the arguments: format("p","a","b","!") ends ...previously
	 * defined differently in b!.
	 */
	PREDICATE_INCONSISTENT("predicate ''{0}'' defined in {1} was previously defined differently in {2}{3}"),
	/**
	 * This entry needs three arguments. If only two are passed, MessageFormat prints the unfilled
	 * slot literally, giving ...used here with {2} arguments.
	 */
	PREDICATE_WRONG_ARITY("predicate ''{0}'' has arity {1}, but is used here with {2} arguments"),
	/**
	 * Same shape as the arity message above, but it counts keys. Argument order is name, declared
	 * key count, used key count.
	 */
	PREDICATE_WRONG_KEY_ARITY("predicate ''{0}'' has {1} keys, but is used here with {2} keys"),
	/**
	 * Like NO_DECLARATION, this entry is marked Severity.NONE rather than WARNING or ERROR. Its
	 * two variable names fill {0} and {1}, each in apostrophes.
	 */
	SIMILAR_VAR("variables ''{0}'' and ''{1}'' have very similar names, which could mean one of the uses is a typo.", Severity.NONE),
	
	/**
	 * A plain error naming the predicate. The two colon-syntax entries below cover the related
	 * one-to-one misuse.
	 */
	PREDICATE_NOT_FUNCTION("predicate ''{0}'' is not a function, but is used here as a function"),
	/**
	 * The text names the predicate once. The WARNING severity is stated explicitly here.
	 */
	DECL_ONETOONE("predicate ''{0}'' is declared to be one-to-one, but one-to-one constraints are only enforced for reference-mode predicates", Severity.WARNING),
	/**
	 * {0} is used twice, and the square brackets are literal text. format("f","x","y") gives
	 * ...function 'f' is not a one-to-one predicate... Try 'f[x] = y' instead.
	 */
	FUNCTION_NOT_ONETOONE("function ''{0}'' is not a one-to-one predicate, but is used with colon syntax.  Try ''{0}[{1}] = {2}'' instead.", Severity.WARNING),
	/**
	 * It takes the same three arguments as the warning above but keeps the default ERROR severity.
	 * With ("f","x","y") the suggestion reads Try 'f(x, y)' instead.
	 */
	PREDICATE_NOT_ONETOONE("predicate ''{0}'' is not a one-to-one predicate, but is used with colon syntax. Try ''{0}({1}, {2})'' instead."),	
	
	/**
	 * This entry and the constructor variant below differ only in the kind of predicate named.
	 * Both take just the predicate name.
	 */
	ONETOONE_DEFAULT_VALUE("predicate ''{0}'' is a one-to-one predicate, but has a default value"),
	CONSTRUCTOR_DEFAULT_VALUE("predicate ''{0}'' is a constructor predicate, but has a default value"),
	
	// variable scoping
	FUNCTOR_UNDEFINED("undefined predicate: ''{0}''"),
	/**
	 * Each variable-scoping message in this group takes the variable name as {0} and shows it in
	 * apostrophes. Some add further slots for levels or predicate names.
	 */
	HEAD_VAR_UNBOUND("variable ''{0}'' is not bound; it must appear in the rule body"),
	/**
	 * Three arguments: the variable name, its level and the program's level. Integer levels are
	 * printed through number formatting.
	 */
	VAR_UNBOUND_LEVEL("variable ''{0}'' is not bound because it is at level {1} in a level {2} program"),
	VAR_UNBOUND_IN_DISJUNCT("variable ''{0}'' is not bound; it must be bound in every disjunct"),
	CONSTRAINT_VAR_UNBOUND_IN_DISJUNCT("variable ''{0}'' is not bound; it must be bound in every left-hand-side disjunct or right-hand-side conjunct"),
	VAR_UNBOUND_WITH_NEGATION("variable ''{0}'' is not bound; it must be used outside a negation"),
	CONSTRAINT_VAR_UNBOUND_WITH_NEGATION("variable ''{0}'' is not bound; it must appear in a positive left-hand-side or negative right-hand-side context"),
	/**
	 * The doubled quotes around := and = make them print as ':=' and '='. The colon has no special
	 * meaning in MessageFormat, so it needs no escaping.
	 */
	VAR_UNBOUND_WITH_FUNCTION_DEF("variable ''{0}'' is not bound; it appears in the body, but only as the value of a '':='' definition.  If it is meant to appear only in the head, use ''='' instead."),
	VAR_UNBOUND_WITH_BUILT_IN("variable ''{0}'' is not bound; its value(s) from the referenced built-in predicate cannot be calculated"),
	/**
	 * The second slot names the ref-mode predicate, and it is also quoted. Argument order is
	 * variable first, then predicate.
	 */
	VAR_UNBOUND_REFMODE_NO_ENT("variable ''{0}'' is used in insertion of ref-mode ''{1}'' in the head with no corresponding entity insertion"),
	/**
	 * Same argument layout as the ref-mode entry above: the variable name, then the constructor
	 * function's name.
	 */
	VAR_UNBOUND_CONSTRUCTOR_NO_ENT("variable ''{0}'' is used as the value of constructor function ''{1}'' in the head with no corresponding entity binding in the head"),
	/**
	 * Only the higher-order variable's name is interpolated. The severity is the default ERROR.
	 */
	VAR_UNDECLARED_HIGHER_ORDER("higher-order variable ''{0}'' is not declared"),

	// refmode insertion
	NONIDEMPOTENT_INSERTION("Entity insertions must either be positively bound in the rule body, or be accompanied by an insertion into either a constructor or refmode.", Severity.ERROR),
	/**
	 * This entry carries WARNING, while NONIDEMPOTENT_INSERTION above passes ERROR explicitly,
	 * although ERROR is also the default. Neither entry has a placeholder.
	 */
	NONIDEMPOTENT_INSERTION_DEPRECATED("In DalbeLix 4.x, entity insertions must either be positively bound in the rule body, or be accompanied by an insertion into either a constructor or refmode. Entity insertions that do not meet these requerements will be disallowed.", Severity.WARNING),

	// Entity vs. predicate
	LANGENTITY_INCONSISTENT("inconsistent entity declaration for predicate ''{0}''"),
	/**
	 * This entry and the next are opposite workspace mismatches for the same entity flag. Each
	 * takes only the predicate name.
	 */
	LANGENTITY_ENTITY_WS("predicate ''{0}'' is declared not to be an entity, but is an entity in the workspace. Entities cannot be changed into normal predicates after their initial declaration."),
	LANGENTITY_PREDICATE_WS("predicate ''{0}'' is declared to be an entity, but is not an entity in the workspace. Predicates cannot be changed into entities after their initial declaration."),
	/**
	 * {1} receives the arity. A Number argument here is rendered through the default locale's
	 * number format.
	 */
	ENTITY_WRONG_ARITY("predicate ''{0}'' is declared to be an entity, but has arity {1}"),
	/**
	 * It takes the key count as {1}. Unlike the arity message above, the sentence ends with a full
	 * stop.
	 */
	ENTITY_WRONG_KEY_ARITY("predicate ''{0}'' is declared to be an entity, but has {1} key arguments."),
	
	/**
	 * Two quoted slots: the entity first, then its reference-mode predicate.
	 */
	ENTITY_INSERT("cannot insert into entity ''{0}'' without a simultaneous insert into its reference mode ''{1}''"),	
	ENTITY_DERIVED_INSERT("cannot insert into entity ''{0}'' because it is derived"),	
	ENTITY_CREATE_CONSTRUCTOR("cannot create entity ''{0}'' without using a constructor function"),	
	/**
	 * Explicitly a WARNING. It interpolates only the inferred entity's name.
	 */
	ENTITY_ONLY_USED_AS("predicate ''{0}'' inferred to be an entity because it is used as one, but this kind of declaration is deprecated. Add an explicit entity declaration", Severity.WARNING),

	// predicate properties
	BUILTIN_PREDICATE_PROPERTY("predicate properties cannot be specified for a built-in predicate: ''{0}''"),

	// Head ordering errors
	UNABLE_TO_ORDER_HEAD("it is not possible to order the insertions in the head of this rule to satisfy the requirements imposed by the runtime: {0}"),
	
	// default value
	DEFAULTVALUE_WS("function ''{0}'' already has a different default value in the workspace, ''{1}'', and this value cannot be changed to ''{2}''."),
	/**
	 * This entry and the default-value messages after it each take the function or predicate name
	 * as {0}. DEFAULTVALUE_WS just above needs three arguments: the name, the workspace value and
	 * the new value.
	 */
	DEFAULTVALUE_NOT_WS("function ''{0}'' is already in the workspace and has no default value. Setting a default value after the initial declaration of a function is not supported"),
	DEFAULTVALUE_PREDICATE("predicate ''{0}'' is not a function. Only functions can have default values."),
	DEFAULTVALUE_KEYS("predicate ''{0}'' has a default value and a key with a primitive type, a combination which is not currently supported. Predicates with default values may only have entity typed keys."),
	DEFAULTVALUE_DERONLY("predicate ''{0}'' is a derived-only predicate and has a default value, a combination which is not supported."),
	/**
	 * Only the predicate that lacks a default value is named. The others in the rule head are not
	 * interpolated.
	 */
	DEFAULTVALUE_MULTI_HEAD("some predicates in the head of this rule have default values defined, while predicate ''{0}'' does not have a default value. If one predicate in the head of a rule has a default value, all of them must."),
	DEFAULTVALUE_INCONSISTENT("inconsistent default value declaration for function ''{0}''"),
	NEGATED_DEFAULTVALUE("function ''{0}'' has a default value. Negation of a function with a default value is always false"),
	UPDATE_DEFAULTVALUE("function ''{0}'' has a default value. Since a function with a default value is defined for all inputs, only updates are possible"),
	/**
	 * The \n escapes put the supplied {1} on its own line, between the first sentence and the
	 * closing note about linear recursion.
	 */
	DEFAULT_RECURSION("rule recursively computes predicate ''{0}'', which has a default value: \n{1}\n Recursion with default values is only supported if the rule is linearly recursive."),
	/**
	 * {0} appears twice, so a single argument fills both mentions of the predicate name.
	 */
	DEFAULT_DISJOINT("predicate ''{0}'' has a default value, but is defined by multiple rules or disjuncts.  The compiler could not determine whether these rules or disjuncts overlap.  Consequently, the compiler did not analyze the logic to determine whether ''{0}'' is functionally determined."),
	/**
	 * This entry and the WARNING variant below share their wording apart from functionally versus
	 * uniquely. Each takes only the predicate name.
	 */
	DEFAULT_FUNCTIONAL("predicate ''{0}'' has a default value, but this rule does not functionally determine its value from its keys"),
	/**
	 * This entry is marked Severity.WARNING, while the functional variant above keeps the default
	 * ERROR.
	 */
	DEFAULT_UNIQUE("predicate ''{0}'' has a default value, but this rule does not uniquely determine its value from its keys", Severity.WARNING),

	// Hierarchical syntax
	HIER_NO_ENCLOSING("this hierarchical expression does not have an enclosing hierarchical formula."),
	/**
	 * {0} is inserted bare into the phrase hierarchical {0}, so the argument supplies the noun
	 * that follows.
	 */
	HIER_HEAD_NOT_ATOM("in the current implementation of hierarchical syntax, the head of a hierarchical {0}, must consist entirely of conjunctions of atoms."),
	/**
	 * {0} completes the same hierarchical phrase, and {1} names the predicate without quotes.
	 */
	HIER_NO_CANDIDATES("there are no candidate expressions in the head of the enclosing hierarchical {0}, but there are fewer user supplied arguments than the predicate {1} expects."),
	HIER_CANDIDATE_NO_TYPE("candidate expression {0} does not have a type"),
	/**
	 * {0} occurs twice, once in each of the two hierarchical phrases. {1} and {2} are the two
	 * expressions whose types overlap.
	 */
	HIER_AMBIGUOUS_HEAD_BINDING("the head of this hierarchical {0} contains two binding with non-disjoint types: {1} and {2}.  Therefore, it is not possible to unambiguously determine which expression should be used for insertion in the body of the hierarchical {0}."),
	/**
	 * {0} is a count of positions, {1} the expression and {2} the noun for hierarchical {2}. A
	 * Number for {0} is formatted by locale.
	 */
	HIER_AMBIGUOUS_BODY_ATOM("there are {0} possible positions where the expression {1} could be inserted into the atom in this hierarchical {2}.  Therefore, it is not possible to unambiguously determine where to insert the expression."),
	HIER_EXPR_NOT_ENTITY("the head of this this hierarchical expression, {0}, is not an entity."),
	/**
	 * Both slots are key counts. This entry and the TOO_FEW variant below share the same argument
	 * order: supplied count, then needed count.
	 */
	HIER_ATOM_TOO_MANY_SUPPLIED("this hierarchial atom contains {0} user supplied key(s), yet only {1} user supplied key(s) are needed in this context"),
	HIER_ATOM_TOO_FEW_SUPPLIED("this hierarchial atom contains {0} user supplied key(s), yet {1} user supplied key(s) are needed in this context"),
	HIER_UNSUPPORTED_EXPR("currently only variables and constants may be used as candidate expressions."),
	/**
	 * The predicate name is unquoted here, unlike most predicate messages in this enum.
	 */
	HIER_ARG_TYPE_NOT_KNOWN("predicate {0} is used in a hierarchical atom before its argument types are known. Perhaps add a declaration for this predicate."),
	
	// pulse predicates
	LANGPULSE_INCONSISTENT("inconsistent pulse predicate declaration for predicate ''{0}''"),
	/**
	 * This entry and the next are opposite workspace mismatches for the pulse flag. Both take only
	 * the predicate name.
	 */
	LANGPULSE_WS("predicate ''{0}'' is declared not to be a pulse predicate, but it is a pulse predicate in the workspace. Pulse predicates cannot be changed into normal predicates after their initial declaration."),
	LANGPULSE_NOT_WS("predicate ''{0}'' is declared to be an a pulse , but is not a pulse predicate in the workspace. Predicates cannot be changed into pulse predicates after their initial declaration."),
	/**
	 * The head and body variants name the pulse predicate the same way. They differ only in which
	 * rule contexts the sentence lists.
	 */
	DELTA_PULSE_HEAD("This rule is not an event rule, so pulse predicate ''{0}'' should be used with a delta modifier"),
	DELTA_PULSE_BODY("This rule is not an event rule or part of a query or inactive block, so pulse predicate ''{0}'' should be used with a delta modifier"),
	/**
	 * A single quoted slot for the pulse predicate. The severity is the default ERROR.
	 */
	PULSE_RETRACT("pulse predicate ''{0}'' cannot be used with retract or upsert operation"),
	
	// reference mode
	REFMODE_CONVERT("expression ''{0}'' has type ''{1}'', but a value of type ''{2}'' is needed. The compiler has inserted a use of the predicate ''{3}'' to allow the code to compile. Such conversions will be removed in DalbeLix 4.3.2", Severity.ERROR), 
	/**
	 * Two quoted slots: the ref-mode predicate, then the entity type used for its value.
	 */
	REFMODE_VALUE_ENTITY("reference-mode predicate ''{0}'' uses an entity type ''{1}'' for its value, which is not supported."), 
	PULSE_REFMODE("reference-mode predicate ''{0}'' is pulse but its entity ''{1}'' is not."), 
	MULTIPLE_REFMODES("entity ''{0}'' already has the reference-mode predicate ''{1}''"),
	/**
	 * Three quoted names in order: the ref-mode predicate, the top-most supertype and the subtype.
	 */
	SUBTYPE_REFMODE("reference-mode predicate ''{0}'' must be declared on ''{1}'' -- the top-most supertype of ''{2}''"),
	/**
	 * It takes three arguments in order: the sub-type, its super-type, and that super-type's
	 * ref-mode.
	 */
	SUBTYPE_REFMODE_REDECL("the type ''{0}'' may not have a ref-mode, because it is a sub-type (i.e. of ''{1}'' with ref-mode (''{2}'')"),
	REFMODE_KEY_NOENTITY("reference-mode predicate ''{0}'' cannot be declared for predicate ''{1}'', which is not an entity"),
	/**
	 * Entity name first, then the ref-mode predicate that the new declaration tries to add.
	 */
	REFMODELESS_WS("entity ''{0}'' has no reference-mode predicate in the workspace, and cannot be re-declared with reference-mode predicate ''{1}''"),

	// predicate properties
	PROPERTY_SYNTAX("not allowed in a predicate property"),
	/**
	 * Mirrors PREDICATE_WRONG_ARITY, but {0} is the property name. The two counts follow as {1}
	 * and {2}.
	 */
	PROPERTY_WRONG_ARITY("property ''{0}'' has arity {1}, but is used here with {2} arguments"),
	/**
	 * Property name first, predicate second. The workspace variant below keeps the same order.
	 */
	PROPERTY_INCONSISTENT("inconsistent ''{0}'' property for predicate ''{1}''"),
	PROPERTY_INCONSISTENT_WS("inconsistent ''{0}'' property for predicate ''{1}'': it is declared differently in the workspace. Predicate properties cannot be changed after their initial declaration."),
	PROPERTY_OWN_RULE("predicate property must be specified in its own rule"),
	/**
	 * The colon in lang:defaultValue is ordinary text for MessageFormat. The message takes no
	 * arguments.
	 */
	PROPERTY_DEFAULT_BODY("lang:defaultValue rules may only have a body if it is possible for compiler to optimize it away."),
	
	// non-recursive retraction
	VALUE_RETRACTION("when retracting from functional predicates, value arguments must be single use head existential variables (generally ''{0}'' should instead be ''_'').  If you wish to only retract from ''{1}'' for particular values, join with ''{1}@prev'' in the body of the rule.", Severity.ERROR),
	BODY_RETRACTION_VALUE("when joining on a predicate retraction, the value arguments must never participate in join and only have a single occurrence in the clause (generally ''{0}'' should instead be ''_'').  If you wish to join on the retracted value of ''{1}'', obtain it by joining with ''{1}@prev''.", Severity.ERROR),

	// Type errors
	TYPE_ERROR("an expression of type ''{0}'' is used where type ''{1}'' is needed"),
	/**
	 * A single quoted slot for the expression whose type could not be inferred.
	 */
	TYPE_INFER("could not infer a type for the expression ''{0}'' in this scope."),
	TYPE_PRIM_ERROR("an entity type ''{0}'' is used where a primitive type is needed"),
	/**
	 * {1} is unquoted and follows the article a, so the argument supplies the kind of type named
	 * there.
	 */
	TYPE_INCONSISTENT("''{0}'' cannot be typed: it cannot be a {1}"),
	TYPE_MISMATCH("the inferred type of ''{0}'' is ''{1}'', which is bigger than or incomparable with the declared type ''{2}''"),
	/**
	 * {0} is the argument position, {1} the predicate and {2} the conflicting types, printed bare
	 * after cannot be both a.
	 */
	ARG_TYPE_INCONSISTENT("argument {0} of predicate ''{1}'' cannot be typed: it cannot be both a {2}"),
	ARG_TYPE_UNDETERMINED("argument {0} of predicate ''{1}'' must be given a type"),
	/**
	 * Argument position and predicate name, in the same order as the two entries above.
	 */
	ARG_TYPE_NO_BASE("argument {0} of predicate ''{1}'' has no base case to establish its type"),
	
	// Type-hierarchy errors
	TYPE_CYCLE("there is a cycle in the type-hierarchy involving ''{0}''"),
	/**
	 * Predicate first, then the supertype it also names.
	 */
	TOP_TYPE_SUBTYPE("predicate ''{0}'' cannot be declared as a top type entity, as well as a subtype of ''{1}''."),
	SUBTYPE_PRIM("predicate ''{0}'' cannot be declared as a subtype of primitive type ''{1}''."),
	/**
	 * Explicitly a WARNING. It takes only the entity's name.
	 */
	SUBTYPE_MULTI("entity ''{0}'' is declared with more than one superentity. This will eventually become a compile error.", Severity.WARNING),
	/**
	 * Predicate first, then the type lacking an instantiation.
	 */
	NO_INSTANTIATION("polymorphic predicate ''{0}'' does not have an instantiation for type ''{1}''"),

	// constants expected
	CONST_EXPECTED("a constant is expected."),
	/**
	 * The literal-expected messages in this group are fixed sentences, except PREDLIT_EXPECTED and
	 * POLYMORPHIC_LITERAL.
	 */
	CONST_OR_VAR_EXPECTED("a constant or variable is expected."),
	STRINGLIT_EXPECTED("a string literal is expected."),
	INTEGERLIT_EXPECTED("an integer literal is expected."),
	BOOLLIT_EXPECTED("a boolean literal ''true'' or ''false'' is expected."),
	/**
	 * The pattern ends with an unquoted {0} after a space, so the argument is appended as a
	 * further sentence. Called with no arguments, the text ends with the literal {0}.
	 */
	PREDLIT_EXPECTED("a predicate literal is expected. {0}"),
	/**
	 * One quoted slot for the polymorphic predicate's name.
	 */
	POLYMORPHIC_LITERAL("polymoprhic predicates, such as ''{0}'', cannot be used as predicate literals."),
	
	// deprecated
	FLOATLIT_DEPRECATED("In DalbeLix 4.0, decimal numbers are encouraged over floating-point numbers: a literal of the form 1.2 will be parsed as a decimal instead of as a float, and literals of the form 1.2e3 or 1e3 will not parse at all.  It is recommended to change existing code to use decimals.", Severity.NONE),
	/**
	 * The #...# and string:datetime:convert[] fragments are literal: neither # nor square brackets
	 * are special in MessageFormat. This entry passes Severity.ERROR explicitly.
	 */
	DATETIMELIT_DEPRECATED("As of DalbeLix 4.1, date time literals are deprecated.  Use string:datetime:convert[] instead. Support for #...# syntax will be removed entirely in 4.3.6.", Severity.ERROR),
	
	// comparisons errors
	COMP_UNORDERED("an entity ''{0}'' is in a comparison, but only primitive types are allowed"),

	// Typing debug messages
	DYNAMIC_TYPE_CONSTRAINT("this constraint may appear to be a type declaration, but has the following formula that must be checked dynamically, incurring a run-time cost: {0}", Severity.NONE),
	/**
	 * Three quoted slots: the argument, the predicate and the type to declare. The severity is
	 * WARNING.
	 */
	UNARY_TYPE_DEPRECATED("argument ''{0}'' of predicate ''{1}'' does not have an explicit type declaration. In the future, this will be a compilation error. Try adding an explicit declaration that the argument is type ''{2}''.", Severity.WARNING),
	
	// pulse entities
	PULSE_ENTITY_IN_DB_LIFETIME("event entity ''{0}'' cannot be used as an argument of database lifetime predicate ''{1}''"),
	/**
	 * This entry and the next mirror each other. Each takes the subtype entity first and the
	 * supertype second.
	 */
	PULSE_NONPULSE_SUPER("pulse entity ''{0}'' cannot be declared as a subtype of a non-pulse entity ''{1}''"),
	NONPULSE_PULSE_SUPER("non-pulse entity ''{0}'' cannot be declared as a subtype of a pulse entity ''{1}''"),

	// diff predicate
	INCR_DIFF("diff predicates cannot be used in an installed non-delta rule."),
	/**
	 * No placeholders here. The three diff-predicate sentences around it are fixed text.
	 */
	DIFF_DELTA("it is not possible to request the deltas of diff predicates."),
	HEAD_DIFF_PRED("Diff predicates cannot appear in the head of a rule."),
  DIFF_PRED_MISMATCH("It is not possible to compute the diff of two distinct predicates, only different versions of the same predicate."),
	/**
	 * {0} is the stage, printed without quotes.
	 */
	FUTURE_DIFF_PRED("It is not possible to compute the diff of a predicate with a version at stage {0}, which has not yet been computed yet."),
	
	// ghost entity problems
	GHOST_FUNCTION_STAGE_HEAD("When used in a rule head, entity-typed functions with initial or previous annotations can cause ghost entities."),
	/**
	 * Only the variable name is interpolated. The branch variant below has the same shape.
	 */
	GHOST_NON_CORPOREAL_HEAD_VAR("Variable ''{0}'' inserted in the head, but the body does not guarantee it will exist at transaction end."),

	// branch problems    
	FOREIGN_FUNCTION_HEAD("Entity-typed functions from another branch cannot be used in the head of a rule."),
	FOREIGN_HEAD_VAR("Variable ''{0}'' inserted in the head, but the body does not guarantee it exists in the current branch."),
	/**
	 * Predicate first, then the branch it is referenced from.
	 */
	FOREIGN_FINAL("Predicate ''{0}'' is being referenced from branch ''{1}'', which is not allowed from installed logic."),
	
	// Aggregation errors
	AGG_PARSE("it was not possible to parse the following aggregate operation: {0}. Make sure that all arguments are variable names.  Aggregates do not yet support literals or complex expressions as operation arguments"),
	/**
	 * {0} is the aggregate text, printed bare in the middle of the sentence.
	 */
	AGG_INVALID_OP("there is no aggregate operation named {0}"),
	/**
	 * Three slots: the operation, the count given, and {2}, a phrase that completes but it {2}.
	 * The word argument after {1} is literal and stays singular.
	 */
	AGG_INVALID_ARGS("the aggregate operation {0} was given {1} argument, but it {2}"),
	AGG_DISJ("disjunction is not supported in aggregation.  Try defining a separate predicate with the disjunction and use that predicate in this aggregation."),
	/**
	 * Both type slots are unquoted and follow the word type.
	 */
	AGG_TYPE_NOT_EXACT("Aggregation produces value of type {0}, which is not the same as the destination type {1}.  Aggregation must produce the exact same type as expected."),
	COMPLEX_EXP_IN_AGG_HEAD("''{0}'' is a complex expression which is not allowed in the head of an aggregation"),
	/**
	 * This entry and the next each name the offending argument in quotes.
	 */
	AGG_KEY_OUTPUT("the aggregation output ''{0}'' appears as a key in this predicate"),
	AGG_VALUE_NON_OUTPUT("value argument ''{0}'' of this predicate is not an output of the aggregation"),
	/**
	 * Passes Severity.ERROR explicitly, although ERROR is also the default. It takes the predicate
	 * name.
	 */
	AGG_MULTI_VALUE("cannot aggregate into predicate ''{0}'' with multiple value arguments", Severity.ERROR),
	
	// Entity ordering
	ORDERING_ONLY_FOR_ENTITY("only entity predicates can be used with lang:ordering. ''{0}'' is not an entity predicate."),
	
	// Recursion and negation errors
	NEGATION_RECURSION("the following predicates are recursively defined using negation:\n{0}"),
	/**
	 * As with the negation message above, the \n puts the supplied list of predicates on a new
	 * line after the colon.
	 */
	DELTA_RECURSION("the following predicates are recursively defined using a predicate and its own delta predicate at the same or a later stage:\n{0}"),
	/**
	 * Two slots: the quoted predicate on the first line, then {1} on the line after the colon.
	 */
	ENTITY_CREATION_RECURSION("recursive entity creation of predicate ''{0}'' is disallowed: \n{1}"),
	AGGREGATE_RECURSION("the following predicates are recursively defined through aggregation:\n{0}"),
	/**
	 * The calculated subtype name goes in quotes. The supplied {1} follows on its own line.
	 */
	CALC_SUB_RECURSION("calculated subtype ''{0}'' is recursively defined. This is not supported for non-scalable entities: \n{1}"),
	NEGATED_DNF("formula contains a disjunction, but DNF is not possible in this context."),
	/**
	 * The sentence begins with {0}, so the argument is the first thing shown.
	 */
	NEGATED_ITERABLE("{0} occurs negatively in an iterable position."),
	/**
	 * DELTA_UNGUARDED appears here only as words. Nothing in the pattern links to that constant's
	 * own text.
	 */
	NEGATED_UNGUARDED("evaluating this negated atom would result in the evaluation of an unguarded delta rule (see DELTA_UNGUARDED). See the core reference manual for more information on how you may rewrite this logic to avoid the problem."),
	
	// cases errors
	NEGATED_CASES("Cases is not allowed to occur negatively (under negation or in the right hand side of a constraint)."),
	/**
	 * The variable name fills the first slot only. The sentence does not repeat it.
	 */
	CASES_IN_OUT_VARIABLE("Variable ''{0}'' is both a cases input and output variable.  Try making it either an input or output variable."),
	/**
	 * doesn''t must keep both quotes: a lone apostrophe would begin a quoted section in
	 * MessageFormat, dropping the apostrophe itself from the output.
	 */
	CASES_ITERABLE_EXISTENTIAL("Branch existential variable ''{0}'' occurs in an iterable position in the guard.  Try adding it as a cases input variable, or rewriting the guard so it doesn''t occur in an iterable position."),
	/**
	 * The guard and consequence variants take only the variable name. They differ in which kind of
	 * cases variable they suggest.
	 */
	CASES_GUARD_VARIABLE("Variable ''{0}'' is free in the guard but not a cases input variable.  Try adding it as a cases input variable, or ensuring it only occurs in this branch."),
	CASES_CONSEQ_VARIABLE("Variable ''{0}'' is free in the consequence but not a cases input or output variable.  Try adding it as either a cases input or output variable, or ensuring it only occurs in this branch."),
	/**
	 * A fixed sentence with the default ERROR severity.
	 */
	CASES_NESTED("Cases is not allowed to occur under another cases."),

	// Stages
	CALCULATED_STAGE("predicate ''{0}'' is a calculated predicate. Calculated predicates do not support stages"),
	/**
	 * This entry and CALCULATED_STAGE above take only the calculated predicate's name.
	 */
	CALCULATED_DELTA("predicate ''{0}'' is a calculated predicate. Calculated predicates cannot have deltas"),
	/**
	 * Explicit ERROR. {0} is the requested stage and {1} the stage the block itself names.
	 */
	INCONSISTENT_STAGE("it has been requested that this block be compiled with stage ''{0}'' but the block itself has specified a stage of ''{1}''", Severity.ERROR),
	STAGE_UNKNOWN("unknown stage ''{0}'' used by ''{1}''"),
	/**
	 * This entry and the next share the argument order: stage, then predicate, then run-stage.
	 */
	STAGE_PAST("stage ''{0}'' of ''{1}'' is earlier than run-stage ''{2}''; deriving facts for past stages is not allowed"),
	STAGE_FUTURE("stage ''{0}'' of ''{1}'' is later than run-stage ''{2}''; referring to future stages is not possible"),
	/**
	 * The predicate name is unquoted here.
	 */
	STAGE_INITIAL_IDB_DELTA("predicate {0} is an IDB, therefore deltas for it will not be available until stage final."),
	STAGE_PREV_DELTA("it is not possible to use deltas on predicates from stage previous"),
	FOREIGN_DELTA("it is not possible to use deltas on predicates from another branch"),
	/**
	 * Only the database-lifetime predicate's name is interpolated.
	 */
	AFTER_FIXPOINT_UPDATE("Predicate ''{0}'' has database lifetime and cannot be updated after stage final."),
	/**
	 * Passes Severity.ERROR explicitly and takes no arguments.
	 */
	PULSE_CONSTRAINT("A constraint with a pulse or delta on its RHS very likely needs a pulse or delta in its LHS", Severity.ERROR),
	
	/**
	 * No placeholder. The next three entries each take one quoted name.
	 */
	INCR_STAGE("stage predicates cannot be used in an installed non-delta rule"),
	/**
	 * {0} appears twice, so one argument fills both mentions of the pulse predicate. INCR_NONDET
	 * and INCR_DELTA below follow the same pattern.
	 */
	INCR_PULSE("pulse predicate ''{0}'' changes in every transaction and should not be used in an installed non-delta rule. Installed non-delta rules are re-evaluated incrementally in every transaction. Incremental evaluation assumes that only changes in predicate ''{0}'' need to be considered in re-evaluation, which is logically incorrect for pulse predicates."),
	INCR_NONDET("non-deterministic built-in predicate ''{0}'' changes in every transaction and should not be used in an installed non-delta rule. Installed non-delta rules are re-evaluated incrementally in every transaction. Incremental evaluation assumes that only changes in predicate ''{0}'' need to be considered in re-evaluation, which is logically incorrect for non-deterministic built-in predicates."),
	INCR_DELTA("delta predicate ''{0}'' changes in every transaction and should not be used in an installed non-delta rule. Installed non-delta rules are re-evaluated incrementally in every transaction. Incremental evaluation assumes that only changes in predicate ''{0}'' need to be considered in re-evaluation, which is logically incorrect for delta predicates."),
	/**
	 * A fixed sentence with no placeholder.
	 */
	INCR_CHOICE("choice is non-deterministic and should not be used in an installed non-delta rule. Installed non-delta rules are re-evaluated incrementally in every transaction, which requires deterministic results."),
	
	// One-to-one restrictions
	ONETOONE_ONLY_FUNCTIONAL("predicate ''{0}'' cannot be declared as one-to-one. Only predicates with an arity of two and a single key can be declared to be one-to-one."),
	/**
	 * This entry and the next are opposite workspace mismatches for the one-to-one flag. Each
	 * takes the predicate name.
	 */
	ONETOONE_WS("predicate ''{0}'' is declared to not be one-to-one, but it is one-to-one in the workspace. One-to-one predicates cannot be changed after their initial declaration."),
	ONETOONE_NOT_WS("predicate ''{0}'' is declared to be one-to-one, but is not one-to-one in the workspace. Predicates cannot be made one-to-one after their initial declaration."),
	
	// derivation types
	DERTYPE_UNKNOWN("not a derivation-type: ''{1}''"),
	DERTYPE_INCONSISTENT("derivation-type for predicate ''{0}'' was previously declared to be ''{1}''"),
	/**
	 * The slots are out of index order in the text. format("p","a","b") gives declared
	 * derivation-type 'a' for predicate 'p' is different from the derivation-type 'b' in the
	 * workspace.
	 */
	DERTYPE_WS_INCONSISTENT("declared derivation-type ''{1}'' for predicate ''{0}'' is different from the derivation-type ''{2}'' in the workspace"),
	
	//Circuits
	CIRCUIT_PROJECTION("*Stub for runtime error*"),
	
	// derived-only predicates
	DERONLY_DELTA("predicate ''{0}'' is derived-only but not a pulse predicate.  Delta modifiers are only allowed on derived-only pulse predicates if they are pulse predicates used within the body of delta rules.  Rules defining derived-only pulse predicates must be event rules.  If your intent was for this to be a view update rule to propagates changes back to the extensional (EDB) predicates from which ''{0}'' is computed, then you can use a pulse predicate with an arbitrary different name instead."),
	/**
	 * Like most derived-only messages in this group, it takes only the predicate name.
	 */
	DERONLY_PULSE("predicate ''{0}'' is a derived-only pulse predicate.  Derived-only pulse predicates may only be defined by event rules."),
	DERONLY_STAGE("predicate ''{0}'' is a derived-only predicate. Derived-only predicates do not support stages"),
	DERONLY_IN_AGG("predicate ''{0}'' is a derived-only predicate with more than one rules. Only a single rule is currently supported in aggregates"),
	DERONLY_AGG("predicate ''{0}'' is a derived-only predicate. Derived-only predicates cannot be computed using aggregates."),
	DERONLY_SINGLE("rules for derived-only predicates can have only a single atom in the head of the rule."),
	DERONLY_NO_RULES("predicate ''{0}'' is a derived-only predicate that needs to be unfolded, but no rules are defined for this predicate."),
	/**
	 * The predicate name goes in the first sentence. {1}, the rule listing, follows on its own
	 * line after the colon.
	 */
	DERONLY_RECURSION("predicate ''{0}'' is a derived-only predicate recursively defined using its own values, through the following rules:\n{1}"),
	DERONLY_NEGATIVE("predicate ''{0}'' is a derived-only predicate, but is used in negation. Derived-only predicates are currently not supported in negation."),
	DERONLY_CONSTRUCTOR("predicate ''{0}'' is a derived-only predicate. Derived-only predicates cannot be constructor predicates."),
	/**
	 * A fixed sentence with no arguments.
	 */
	DERONLY_INACTIVE("Rules defining non-local derived-only predicates may only appear in active blocks, not inactive blocks."),
	
	//IDB predicate cannot be updated.
	IDB_DELTA("predicate ''{0}'' is a derived predicate (intensional, IDB) and should not be used in the head of a delta rule (extensional, EDB). The only legitimate use of an IDB predicate in the head of a delta rule is a view update. View updates are only applicable to database lifetime predicates, need to happen at stage initial, and require delta rules that propagate the changes back to the EDB predicates where the IDB predicate is computed from."),
		  
	//File predicates
	FILE_PREDICATE_STAGES("file predicate ''{0}'' is used with a stage modifier, but file predicates do not support stages"),
	/**
	 * Each file-predicate message in this group takes the predicate name, except
	 * FILE_PREDICATE_INACTIVE, which takes none.
	 */
	FILE_PREDICATE_DELTA("file predicate ''{0}'' cannot have a delta modifier in the body of a rule"),
	/**
	 * The \n places the supplied {1} below the first line.
	 */
	FILE_PREDICATE_RECURSION("file predicate ''{0}'' cannot be used in recursion: \n{1}"),
	FILE_PREDICATE_INACTIVE("file predicate can only be used in an inactive block"),

	// life times
	INCONSISTENT_LIFETIME("it has been requested that this block be compiled with lifetime ''{0}'' but the block itself has specified a lifetime of ''{1}''", Severity.ERROR),
	/**
	 * A single quoted slot for the rejected lifetime name.
	 */
	LIFETIME_UNKNOWN("not a lifetime: ''{0}''"),
	
	// upserts into constructors and refmodes
	CONSTRUCTOR_UPSERT("For a given set of keys, the entity value of a constructor will be unique. Therefore, upserting into a constructor is meaningless and insert should be used instead."),
	/**
	 * This entry and CONSTRUCTOR_UPSERT above are fixed sentences.
	 */
	REFMODE_UPSERT("For a given value, the entity key of a refmode will be unique. Therefore, upserting into a refmode is meaningless and insert should be used instead."),

  // constructor predicates
	CONSTRUCTOR_NOVALUE("predicate ''{0}'' is declared to be a constructor predicate, but has no value.  Constructor predicates must have a value"),
  /**
   * Predicate first, then its sealed value type.
   */
  CONSTRUCTOR_SEALED("predicate ''{0}'' is declared to be a constructor function, but its value type, ''{1}'' is sealed."),
  LANGCONSTRUCTOR_INCONSISTENT("inconsistent constructor predicate declaration for predicate ''{0}''"),
  LANGCONSTRUCTOR_WS("predicate ''{0}'' is declared not to be a constructor predicate, but it is a constructor predicate in the workspace. Constructor predicates cannot be changed into normal predicates after their initial declaration."),
  LANGCONSTRUCTOR_NOT_WS("predicate ''{0}'' is declared to be an a constructor , but is not a constructor predicate in the workspace. Predicates cannot be changed into constructor predicates after their initial declaration."),
  /**
   * Predicate name, then its value type. Both are quoted.
   */
  CONSTRUCTOR_ILLEGAL_VALUETYPE("predicate ''{0}'' is declared to be a constructor, but has value type ''{1}''.  Constructor predicates must have an entity value type, and may only have autonumbered refmodes"),
  CONSTRUCTOR_VALUE_NONEXISTENTIAL("''{0}'' is a constructor function. Constructor functions in the head can only be used with a value that is a head existential variable"),
  REFMODE_KEY_NONEXISTENTIAL("''{0}'' is a refmode. Refmodes in the head can only be used with a key that is a head existential variable"),
  /**
   * Variable name in quotes, then {1}, printed bare after the colon.
   */
  MULTI_ENTITY_MODIFICATION("variable ''{0}'' is used to modify more than one constructor function and/or refmode: {1}.  Only one constructor function or refmode can be used for a given varaible in the head"),
  
  // binary annotations
  UNKNOWN_ANNOTATION("Unknown annotation ''{0}''"),
	/**
	 * Refmode''s prints as Refmode's. A lone apostrophe would instead start a quoted section and
	 * be dropped. The same holds in the next entry.
	 */
	ANNOTATED_REFMODE_WRONG_KEY_ARITY("''{0}'' is annotated to be a refmode, but has key arity ''{1}''. Refmode''s must have the key arity of 1"), 
	ANNOTATED_REFMODE_WRONG_ARITY("''{0}'' is annotated to be a refmode, but has arity ''{1}''.  Refmode''s must have the arity of 2"), 
	/**
	 * Predicate name, then the type of its first argument.
	 */
	ANNOTATED_REFMODE_WRONG_TYPE("''{0}'' is annotated to be a refmode, but has the first argument type of ''{1}''.  The first argument type must be an entity."), 

	//meta-model or otherwise
	UNTYPABLE_EXPRESSION("Type signature not allowed on expression ''{0}''"), 
	/**
	 * Both slots are unquoted: the feature, then the level.
	 */
	WRONG_LEVEL("Feature {0} is not supported at level {1}."),
	MIXED_LEVEL_RULE_DECL("Level 0 declarations must be declared in separate blocks from level 1 LogiQL."),
	/**
	 * Only the level number is interpolated. An Integer prints through number formatting.
	 */
	UNSUPPORTED_LEVEL("Level {0} is not supported."), 
	/**
	 * Variable name, then its type. Both are in quotes.
	 */
	ILLEGAL_PREDICATE_VARIABLE("Variable ''{0}'' is of type ''{1}'', and cannot be used as a predicate"), 
	ILLEGAL_EXISTENTIAL("Only variables of type (or subtype of) predicate are allowed to be existential in the head of a rule. Variable ''{0}'' is of type ''{1}''"), 
	PREDICATE_UNKNOWN_ARITY("''{0}'' may not have arity ''{1}''"), 
	/**
	 * This entry and PREDICATE_UNKNOWN_ARITY above take the name, then the arity or key arity.
	 */
	PREDICATE_UNKNOWN_KEY_ARITY("''{0}'' may not have key arity ''{1}''"), 
	PREDSIG_DISALLOWED("Predicate signature cannot appear in the head of a rule or the LHS of a constraint"), 
	BOUNDED_PRED_DISALLOWED("Bounded predicate variable cannot appear in the head of a rule or the LHS of a constraint"), 
	BOUNDED_PRED_ARITY("Predicate variable bound can only be declared on single-arity atoms that subtype ''entity''"), 
	BOUNDED_PRED_TYPE("Predicate variable bound can only be declared on type variables"), 
	ILLEGAL_TYPE_BOUND("Predicate variable bound must either by a concrete primitive or entity, or a predicate variable of some subtype of ''type''"), 
	/**
	 * The predicate variable name and its type fill {0} and {1}.
	 */
	ILLEGAL_PRED_SIG("Predicate signature must only use concrete types, or predicate variables of some subtype of ''type''. ''{0}'' has type ''{1}''"), 
	PRIVILEDGED_PREDICATE_WRITE("Predicate is part of the MoReBlox meta-model ''{0}'' and to prevent the construction of invalid programs may only be populated by the compiler."), 
	EXISTENTIAL_PREDICATE_VARIABLE_UNDEFINED("''{0}'' is a generated predicate but no definition is provided. To define the predicate, use a code-quoting construct in the head of the rule."), 
	/**
	 * The arrows <-- and --> are literal text. Angle brackets and dashes are not special in
	 * MessageFormat.
	 */
	PREDNAME_AS_ARG("Predicate name ''{0}'' is used as an argument, inside of a level 0 clause. Try explicitly indicating that clause is level 1 using <-- or -->."), 
	CODEGEN_RULE_NONCONJUNCTIVE("A rule that generates code must have only conjunctive formulas in the head and body. No negation or disjunction is allowed"), 
	UNKNOWN_INSTANTIATED_PREDICATE("Instantiated generic predicate ''{0}'' does not exist"), 
	UNRESOLVABLE_INSTANTIATED_PREDICATE("Generic predicate expression ''{0}'' cannot be resolved to a concrete predicate.  You can fix this by lifting out the expressions into a level 1 clause, assign to a predicate variable, and use the predicate variable instead"), 
	CODEEXPR_ONLY_IN_RULE_HEAD("Quoted code can only appear in the head of a rule"), 
	/**
	 * Three quoted slots in order: the name, its actual signature, then the expected signature.
	 */
	PREDICATE_SIGNATURE_TOO_BIG("The type signature of ''{0}'' is ''{1}'', which is larger with the expected type signature: ''{2}''"), 
	PREDICATE_SIGNATURE_INCONSISTENT("The type signature of ''{0}'' is inconsistent.  It cannot be both {1}"), 
	/**
	 * This entry and the two after it take a level as {0} and an error detail as {1}. The detail
	 * is printed bare after the colon.
	 */
	META_INSTALL("Error in installing level {0} program and data: {1}"), 
	PREDDATA_RETRIEVAL("Error retrieving predicate data from the level {0} workspace: {1}"), 
	META_EXTRACT("Error extracting code from the level {0} workspace: {1}"), 
	ILLEGAL_LIFTED_VAR("Variable ''{0}'' is lifted from level ''{1}'', but does not have a primitive type"), 
	/**
	 * {0} appears twice, first as the variable and then in the quoted level phrase. {1} is the
	 * level and {2} the conversion type.
	 */
	ILLEGAL_LIFTED_ENTITYREFMODE("Variable ''{0}'' is lifted from level ''{1}'', but has a entity-refmode conversion type ''{2}''.  If you wish to lift the primitive value into quoted level ''{0}'' code, please make refmode-conversion explicit"), 
	/**
	 * Explicitly a WARNING. The \n escapes split the text so the two edge endpoints and the rule
	 * text each appear on their own lines.
	 */
	SPECIFIC_STARRED_EDGE_IN_SAFETY_GRAPH_CYCLE("Program is not guaranteed to terminate due to unsafe use of existential(s) and/or calculated values in the head\n (Starred edge between ''{0}'' and ''{1}''\n in rule: ''{2}''\n is part of a cycle in safety dependency graph\n)", Severity.WARNING),

  // Autonumbered predicate validation
  AUTONUMBERED_WRONG_ARITY("''{0}'' cannot be declared to be auto-numbered. An auto-numbered predicate must be binary, with one key, and one value"),
	/**
	 * Predicate name, then its key type.
	 */
	AUTONUMBERED_ENTITY_KEY("An auto-numbered predicate must have an entity as its key. ''{0}'' has key type ''{1}''"),
	AUTONUMBERED_VALUE("An auto-numbered predicate must have a value type of ''int''. ''{0}'' has value type ''{1}''"),
	/**
	 * Predicate name, then the key entity it is not a ref-mode of.
	 */
	AUTONUMBERED_NOT_REFMODE("Predicate ''{0}'' cannot be an auto-numbered predicate, since it is not a refmode of its key entity ''{1}''"),
	
  /**
   * This entry and the workspace pair below take the predicate name only.
   */
  LANGAUTONUMBERED_INCONSISTENT("inconsistent auto-numbered predicate declaration for predicate ''{0}''"),
	LANGAUTONUMBERED_WS("predicate ''{0}'' is declared not to be an auto-numbered predicate, but it is an auto-numbered predicate in the workspace. "),
	LANGAUTONUMBERED_NOT_WS("predicate ''{0}'' is declared to be an an auto-numbered predicate , but is not an auto-numbered predicate in the workspace."),
  /**
   * A single quoted slot for the auto-numbered predicate.
   */
  AUTONUMBERED_HEAD("Auto-numbered predicate ''{0}'' is not allowed in the head of a rule"),
	
	
	//misc warnings
	DEBUG("Debug message: {0}", Severity.WARNING),
	/**
	 * The underscore is inside doubled quotes, so it prints as '_'. The name of the lone variable
	 * fills {0}.
	 */
	VARIABLE_SOLITARY("variable ''{0}'' is only used once. Try using ''_'' instead", Severity.WARNING), 
	/**
	 * This entry and the next are WARNING and take an unquoted problem identifier as {0}.
	 */
	SEVERITY_INCONSISTENT("inconsistent severity declaration for problem {0}", Severity.WARNING),
	ERROR_CODE_UNKNOWN("severity declaration for unknown problem {0}", Severity.WARNING),
	/**
	 * No placeholder and no explicit severity, so it is an ERROR, unlike the unknown-option entry
	 * below.
	 */
	ILL_FORMED_COMPILER_OPTION("This compiler option does not have the expected shape or structure"), 
	/**
	 * Explicitly a WARNING. The option name is printed bare.
	 */
	UNKNOWN_COMPILER_OPTION("There is no compiler option {0}", Severity.WARNING), 
    /**
     * The Java escapes put double quotes around the semicolon. Double quotes have no meaning to
     * MessageFormat and print as written.
     */
    FUNC_SEMICOLON_DEPRECATED("The use of \";\" is deprecated for functional predicates.  It will be removed in Release 4.0.  Please use the functional syntax instead", Severity.WARNING), 
	/**
	 * In ''uint[N]'', N is ordinary text, not a slot. Only braces mark placeholders, and the
	 * square brackets print unchanged.
	 */
	NUMERIC_TYPE_PRECISION_DEPRECATED("As of DalbeLix 4.0, numeric types with precision of the form ''uint[N]'' and ''int[N]'' are deprecated in favor of ''int'', and ''float[N]'' is deprecated in favor of ''float''.  In DalbeLix 4.3.6, support will end for numeric types with explicit precision.", Severity.ERROR), 
	NUMERIC_PRIMITIVE_PRECISION_DEPRECATED("As of DalbeLix 4.0, Standard Library paths of the form ''uintN:...'' and ''intN:...'' are deprecated in favor of ''int:...'', and ''floatN:...'' is deprecated in favor of ''float:...''.  In DalbeLix 4.3.6, support will end for numeric primitives with explicit precision.", Severity.ERROR),

	// Optimization errors
	ONLY_ONE_DIRECTION("Only one kind of solver direction allowed for optimized block. ", Severity.ERROR),
	/**
	 * This entry and the next each end with a space and take no arguments.
	 */
	ONLY_ONE_OBJECTIVE_FUNCTION("Only one objective function allowed for optimized block. ", Severity.ERROR),
	OBJECTIVE_FUNCTION_NUMERIC("Objective function value must have numeric type. ", Severity.ERROR),
	
	/**
	 * {1} is the degree. Integer 2 renders as (degree = 2). The constraint variant below uses the
	 * same layout.
	 */
	NONLINEAR_OBJECTIVE("Unsupported construct: objective function with non-linear terms: ''{0}'' (degree = {1}).", Severity.ERROR),
	NONLINEAR_CONSTRAINT("Unsupported construct: constraint with non-linear terms: ''{0}'' (degree = {1}).", Severity.ERROR),

	/**
	 * The pattern has no slot, so format returns it ending in ": " and drops any arguments. The
	 * next entry behaves the same way.
	 */
	AGGREGATION_LIBRARY_UNKNOWN("Unknown Aggregation library: ", Severity.ERROR),
	AGGREGATION_OPERATOR_UNSUPPORTED("Unsupported aggregation operator: ", Severity.ERROR),
	
	/**
	 * ''noDisjunction[]=true.'' prints in apostrophes with its brackets and equals sign unchanged.
	 * The constraint fills {0}.
	 */
	UNHANDLED_DISJUNCTION("Unsupported construct: explicit disjunction in constraint ''{0}''. Remove from the program the ''noDisjunction[]=true.'' directive to enable transformation of the constraint into supported form.", Severity.ERROR),
	/**
	 * {0} is printed bare after the colon.
	 */
	COLORED_DIVISION("Unsupported operation: division involving solver variable predicate: {0}.", Severity.ERROR),
	/**
	 * The expression goes in quotes. The severity is explicitly ERROR.
	 */
	INFINITE_EXPRESSION_BOUNDS("Infinite bounds for expression ''{0}'' detected during big-M transformation", Severity.ERROR),
	
	/**
	 * Only the constraint text is interpolated.
	 */
	INDEX_VARIABLE_CANNOT_BE_PRIMITIVE("Index variable cannot have a primitive type in constraint ''{0}''.", Severity.ERROR),
	
	// Machine Learning
	MLPACK_PARSE_ERROR("Error parsing the mlpack specification ''{0}''", Severity.ERROR),
	/**
	 * The error variant and the WARNING variant below each take the compiler's detail as a quoted
	 * {0}.
	 */
	MLPACK_COMPILER_ERROR("Error in machine learning compiler ''{0}''", Severity.ERROR),
	MLPACK_COMPILER_WARNING("Machine learning compiler warning ''{0}''", Severity.WARNING),
	
	// project files
	BLOCK_PARSE("error parsing block: {0}", Severity.ERROR),
	/**
	 * The slots are out of index order: {1}, the block's own name, comes first in the sentence,
	 * and {0}, the file's name, comes second.
	 */
	BLOCK_NAME("the name of this block ''{1}'' does not match the name the enclosing logic file ''{0}''", Severity.ERROR),
	BLOCK_UNKNOWN_PREDICATE("Could not resolve predicate {0}.", Severity.ERROR),
	/**
	 * The unresolved name comes first, then the suggested alternative. Both are unquoted.
	 */
	BLOCK_UNKNOWN_PREDICATE_TYPO("Could not resolve predicate {0}, maybe you meant {1}?", Severity.ERROR), 
	BLOCK_PREDICATE_SEALED("Cannot derive or insert into the predicate {0} because it is exported as sealed.", Severity.ERROR),
	/**
	 * Predicate first, then its sealed supertype.
	 */
	BLOCK_PREDICATE_SEALED_SUPERTYPE("Cannot derive or insert into the predicate {0} because its supertype {1} is exported as sealed.", Severity.ERROR),
	BLOCK_NO_MODULE("This file does not contain a module.", Severity.ERROR),
	BLOCK_OPEN("open_block is not presently supported for standalone modules", Severity.ERROR),
	/**
	 * This entry and the four BLOCK_ALREADY entries below are WARNING.
	 */
	BLOCK_REDUNDANT_EXPORT("The predicate {0} has already been declared as exported, making this declaration redundant.", Severity.WARNING),
	BLOCK_EXPORT_CONSTRAINT("This constraint is not of the correct form for an export declaration: {0}.", Severity.ERROR),
	/**
	 * {1} completes the sentence after but and is printed bare.
	 */
	BLOCK_EXPORT_INCONSISTENT("The predicate {0} has already been declared as exported, but {1}", Severity.ERROR),
	BLOCK_ALREADY_ACTIVE("The block was already declared as being active", Severity.WARNING),
	BLOCK_ALREADY_INACTIVE("The block was already declared as being inactive", Severity.WARNING),
	BLOCK_ALREADY_EXECUTE("The block was already declared as being execute", Severity.WARNING),
	BLOCK_ALREADY_AFTER_FIXPOINT("The block was already declared as being after fixpoint", Severity.WARNING),
	BLOCK_SEPARATE_COMPILATION("Currently modules must be compiled as part of a separate compilation project.", Severity.ERROR), 
	/**
	 * The qualified name is quoted. {1} names what must be simple and is printed bare.
	 */
	BLOCK_SIMPLE_NAME("''{0}'' is a qualified name, while {1} must be a simple names -- a name containing no colons.", Severity.ERROR), 
	/**
	 * The block's qualified name is quoted, and {1}, its existing location, is not.
	 */
	BLOCK_EXISTS("A block with the fully-qualified name ''{0}'' already defined in {1}.", Severity.ERROR), 
	
	// aliases
	ALIAS_PREDICATE("Unable to alias predicate {0} as {1} because there is already a predicate with that name.", Severity.ERROR),
	ALIAS_NAMESPACE("Unable to alias namespace {0} as {1} because there is already a namespace with that name.", Severity.ERROR),
	/**
	 * {1} appears twice. The arguments are the predicate, the alias and the other predicate
	 * already using that alias. ALIAS_NAMESPACE_AMBIG has the same shape.
	 */
	ALIAS_PREDICATE_AMBIG("Unable to alias predicate {0} as {1} because {2} has also been aliased as {1}.", Severity.ERROR),
	ALIAS_NAMESPACE_AMBIG("Unable to alias namespace {0} as {1} because {2} has also been aliased as {1}.", Severity.ERROR),
	ALIAS_UNKNOWN_ALL("Tried to alias the contents of the non-existent namespace {0}.", Severity.ERROR),
	/**
	 * The three ALIAS_UNKNOWN entries with an alias take the missing name, then the alias.
	 */
	ALIAS_UNKNOWN_PREDICATE("Tried to alias non-existent predicate {0} as {1}.", Severity.ERROR),
	ALIAS_UNKNOWN_NAMESPACE("Tried to alias non-existent namespace {0} as {1}.", Severity.ERROR),
	ALIAS_UNKNOWN_EITHER("Tried to alias non-existent predicate or namespace {0} as {1}.", Severity.ERROR),

	PROJECT_NO_NAME("No name was given for the project.", Severity.ERROR),
	/**
	 * The rejected project name goes in quotes.
	 */
	PROJECT_INVALID_NAME("The given project name, ''{0}'', contains a comma or whitespace.", Severity.ERROR),
	/**
	 * Explicitly a WARNING, unlike the other name checks around it.
	 */
	DEPRECATED_PROJECT_NAME("The given project name, ''{0}'', contains a colon.  Support for project names with colons will be removed in a future release.", Severity.WARNING),
	/**
	 * The version string is quoted. A comma follows the closing quote in the output.
	 */
	PROJECT_INVALID_VERSION("The given runtime version ''{0}'', is not a valid version number", Severity.ERROR),
	PROJECT_DUPLICATE_VERSION("The project version was already specified to be ''{0}''.", Severity.ERROR),
	PROJECT_INVALID_LEVEL("{0} is not a valid local workspace level.", Severity.ERROR),
	PROJECT_DUPLICATE_LOCAL("The level {0} workspace was already specified to be local.", Severity.ERROR),
	PROJECT_DUPLICATE_NAME("The project name was already specified to be ''{0}''.", Severity.ERROR),
	PROJECT_NOT_FOUND("The specified project file does not exist: {0}.", Severity.ERROR),
	PROJECT_NOT_FILE("The specified project file is not a regular file.", Severity.ERROR),
	PROJECT_CLOSE("Encountered an I/O exception while closing the project file.", Severity.ERROR),
	PROJECT_NOT_ACCESSIBLE("The specified project file cannot be opened for reading.", Severity.ERROR),
	PROJECT_FILE_NOT_FOUND("The file ''{0}'' cannot be found.", Severity.ERROR),
	/**
	 * The file name is quoted. The ''.logic'' fragments print as '.logic'.
	 */
	PROJECT_LOGIC_FILENAME("Logic file ''{0}'' does not end in ''.logic''.  As of 3.10 support for files not ending in .logic was removed.", Severity.ERROR),
	PROJECT_FILENAME("The project file ''{0}'' does not end in ''.project''.", Severity.ERROR),
	PROJECT_OUTDIR_ERROR("Error creating the specified output directory for project: {0}", Severity.ERROR),
	/**
	 * The file first, then the project directory. Both are in quotes.
	 */
	PROJECT_EXTERNAL("''{0}'' is not contained within the project directory ''{1}''. All logic files in a project must within the project directory or one of its subdirectories.", Severity.ERROR),
	/**
	 * {0} is printed bare before the quoted {1}, so it supplies the word that names what was
	 * duplicated.
	 */
	PROJECT_DUPLICATE("{0} ''{1}'' has already been included once in this project.", Severity.ERROR),
	PROJECT_MULTIPLE_SEVERITY_FILE("The project already contains multiple severity declaration files", Severity.ERROR),
	PROJECT_DESCRIPTOR_NAME("The protocol buffer descriptor name ''{0}'' contains whitespace.", Severity.ERROR),
	PROJECT_IO_EXCEPTION("Encountered an I/O exception: {0}", Severity.ERROR),
	/**
	 * A fixed sentence. The reporting site has to point at the offending line.
	 */
	PROJECT_FORMAT("This line of the project file is not in the correct format.  Each line should have either two or three fields, each separated by a comma, and the second field must be a qualifier.", Severity.ERROR),
	/**
	 * The bad qualifier is quoted. {1}, the list of accepted qualifiers, follows the colon
	 * unquoted.
	 */
	PROJECT_QUALIFIER("''{0}'' is not a valid qualifier, the second field on this line must be one of the following: {1}.", Severity.ERROR),
	/**
	 * ''LB_SUMMARY.lbp'' prints as a quoted literal file name. Only {0}, the directory, is
	 * interpolated.
	 */
	PROJECT_SUMMARY_CONFLICT("Could not write project summary file to directory {0} because there is already file with the name ''LB_SUMMARY.lbp'' but that is not a valid project summary file", Severity.ERROR),
	/**
	 * Explicitly a WARNING. All quoted fragments are literal, and there are no slots.
	 */
	PROJECT_DESCRIPTOR_TRIPLE_DEPRECATED("Project file lines for form  ''name, file, descriptor'' are deprecated and will be disallowed in a future platform release.  Use notation ''file, descriptor, descName=name'' instead.", Severity.WARNING),
	/**
	 * Program name, then the failure detail. Both are quoted.
	 */
	PROJECT_UTILITY_INVOCATION_FAILED("External program ''{0}'' failed to start.  Details: ''{1}''.", Severity.ERROR),
	PROJECT_UTILITY_ERROR("External program ''{0}'' failed with message ''{1}''", Severity.ERROR),
	/**
	 * The option text, then the repeated key.
	 */
	PROJECT_OPTION_PARSE_DUPLICATE("Could not parse ''{0}'' as project file option.  Duplicate key ''{1}'' found.", Severity.ERROR),
	PROJECT_OPTION_PARSE_FAIL("Could not parse ''{0}'' as project file option(s).", Severity.ERROR),
	PROJECT_OPTION_UNKNOWN("Project option ''{0}'' unexpected.", Severity.ERROR),
	PROJECT_OPTION_MISSING("Required project option ''{0}'' not found.", Severity.ERROR),
	/**
	 * Three slots: the option name, the expected form printed bare, and the value found.
	 */
	PROJECT_OPTION_BAD("Project option ''{0}'' expects {1}, but ''{2}'' found.", Severity.ERROR),
	/**
	 * {0} is printed bare, so the argument carries its own list formatting.
	 */
	PROJECT_OPTION_CONFLICT("The project options {0} are mutually exclusive.", Severity.ERROR),
	PROJECT_MODULE_NOT_FOUND("The specified module project directory, {0}, does not exist.", Severity.ERROR),
	PROJECT_MODULE_NOT_DIRECTORY("The specified module project directory, {0}, is not a directory.", Severity.ERROR),
	/**
	 * Explicitly a WARNING, unlike the other module-directory checks beside it.
	 */
	PROJECT_MODULE_UNKNOWN_FILE("The file {0} is not a directory or a file.", Severity.WARNING),
	PROJECT_DEPENDENCY_CYCLE("The files in the project have a cyclic dependency: {0}", Severity.ERROR),
	/**
	 * A fixed sentence with explicit ERROR severity.
	 */
	PROJECT_INCREMENTAL_FAIL("The compiler attempted to optimistically incrementally recompile this project.  However, given the changes made, an incremental recompile was not possible.  Recompiling again will return the project to a valid state.", Severity.ERROR),
	/**
	 * This entry and the next give no severity, so they take the ERROR default. Each takes one
	 * quoted argument.
	 */
	PROJECT_EXISTDIR_RESOURCE_GIVEN("Directive ensureDirExists expects no resource, but ''{0}'' found."),
	PROJECT_EXISTDIR_FAILED("Directory ''{0}'' not found and creation failed."),
	
	// libraries
	LIBRARY_MISMATCH("Two different versions of library ''{0}'' have been scheduled for loading.", Severity.ERROR),
	/**
	 * Three slots: the library, a level and the other library. The level is unquoted and printed
	 * by number formatting if numeric.
	 */
	LIBRARY_NON_LINEAR_DEPENDENCY("The library ''{0}'' includes a level {1} compilation workspace that is not an ancestor or descendant of the compilation workspace from the included library {2}.  Presently, only linear chains of compilation workspaces are allowed.", Severity.ERROR),
	LIBRARY_NOT_FOUND("The specified library {0} cannot be found.", Severity.ERROR),
	/**
	 * Library name, then the suggested alternative.
	 */
	LIBRARY_NOT_FOUND_TYPO("The specified library {0} cannot be found, maybe you meant {1}?", Severity.ERROR),
	LIBRARY_WS_MISSING("library {0} transitively depends on the library {1} which missing its compilation workspace ''{2}''.", Severity.ERROR), 
	/**
	 * {0} and {1} each appear twice. format("A","B") gives ...The library A transitively depends
	 * on the library B... You must recompile the library A...
	 */
	LIBRARY_INCOMPATIBLE("The library {0} transitively depends on the library {1}, but the version of {1} that is available does not match version {0} was compiled with.  You must recompile the library {0} before compiling this project.", Severity.ERROR),
	/**
	 * The whole pattern is {0}, so the message is exactly the argument's string form. Called with
	 * no arguments, it is the literal {0}.
	 */
	INVALID_LIBRARY("{0}", Severity.ERROR),
	
	// This is a place-holder. It is here so that we don't have to
	// comment/uncomment the last line for each error message.
	PLACEHOLDER("", Severity.NONE);

	
	/**
	 * Holds the raw pattern exactly as written in the constant, with doubled quotes and {n} slots
	 * still unexpanded. It is assigned once in the constructor.
	 */
	private final String messageFormat;
	/**
	 * Set once from the constructor argument. Entries that give only a pattern hold ERROR here.
	 */
	private final Problem.Severity severity;
	
	/**
	 * Delegates to the two-argument constructor, which makes ERROR the severity of every entry
	 * written with a pattern alone.
	 */
	private ErrorMessages(String msg) { this(msg, Severity.ERROR); }

	/**
	 * Both fields are assigned only here, so every constant, whichever form it is declared with,
	 * goes through these checks.
	 */
	private ErrorMessages(String msg, Severity severity)
	{
		// These assert statements run only when the JVM has assertions enabled. Otherwise a null
		// pattern or severity would be stored without complaint.
		assert msg != null;
    assert severity != null;
		this.messageFormat = msg;
		this.severity = severity;
	}
	
	/**
	 * Returns the unexpanded pattern. For ILLEGAL_CHARACTER this is illegal character ''{0}'',
	 * with both quotes of each pair still present, so text shown directly from here keeps the
	 * doubled apostrophes.
	 */
	public String getMessageFormat()
	{
		return messageFormat;
	}
	
	/**
	 * Builds a MessageFormat from the pattern on each call, using the default locale. Arguments
	 * fill slots by index. A missing index prints as {n}, extra arguments are ignored, null prints
	 * as null, and Numbers or Dates are formatted for the locale.
	 */
	public String format(Object... args)
	{
		// Worked example: PREDICATE_WRONG_ARITY.format("p", 2, 3) returns predicate 'p' has arity
		// 2, but is used here with 3 arguments. A pattern that MessageFormat cannot parse makes
		// this call throw IllegalArgumentException.
		return MessageFormat.format(messageFormat, args);
	}
	
	// severity
	public Severity severity() { return severity; };
}
