/*
 * Folds constant subexpressions of the program AST, bottom-up. A single rewrite object is handed
 * to the program's bottom-up rewrite. For each node, that object replaces integer binary
 * arithmetic on two integer literals with the literal result. It also rewrites calls to built-in
 * predicates, named like namespace:op or from:to:convert, into a simpler equality, a false
 * formula, or whatever the argument expression's own folding helpers produce. After the rewrite,
 * exec filters equalities in compilation units that come from source and then resets program
 * state.
 */
package com.dalbelix.compiler.passes;

import com.dalbelix.common.Tuple2;
import com.dalbelix.common.Tuples;
import com.dalbelix.compiler.ErrorMessages;
import com.dalbelix.compiler.generic.Rewrite;
import com.dalbelix.compiler.predicates.FloatType;
import com.dalbelix.compiler.predicates.IntType;
import com.dalbelix.compiler.predicates.NumberType;
import com.dalbelix.datastructure.Option;

import datalog.ast.ASTNode;
import datalog.ast.AbstractAtom;
import datalog.ast.BinaryExpr;
import datalog.ast.BooleanConstant;
import datalog.ast.CompilationUnit;
import datalog.ast.DateTimeConstant;
import datalog.ast.DecimalConstant;
import datalog.ast.Divide;
import datalog.ast.Eq;
import datalog.ast.Expr;
import datalog.ast.Formula;
import datalog.ast.IntegerConstant;
import datalog.ast.Invocation;
import datalog.ast.Minus;
import datalog.ast.Multiply;
import datalog.ast.Plus;
import datalog.ast.Program;
import datalog.ast.RealConstant;
import datalog.ast.StringConstant;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.List;

/** Perform constant folding on an AST.  For example, change (7 + 3) to 10. */
public class FoldConstants
{
	/** Helper enum for fold operation. */
	public static enum FoldRewrite implements Rewrite
	{
		/**
		 * The single enum constant gives one stateless rewrite object that every node visit
		 * shares.
		 */
		INSTANCE;

		/** Fold expressions when possible. */
		public ASTNode<?> apply(ASTNode<?> node)
		{
			if (node instanceof BinaryExpr) {
				BinaryExpr binary = (BinaryExpr)node;

				// The right operand is checked before the left so that division by a literal zero,
				// such as x / 0, is reported even when the left side is not constant.
				if (!(binary.getRhs() instanceof IntegerConstant))
					return node;

				BigInteger right = ((IntegerConstant)binary.getRhs()).integerValue();

				if (binary instanceof Divide &&
				    right.equals(BigInteger.valueOf(0))) {
					// The node is reported and returned unchanged rather than folded, so the
					// division stays in the tree.
					binary.problem(ErrorMessages.DIV_ZERO);
					return node;
				}

				if (!(binary.getLhs() instanceof IntegerConstant))
					return node;

				BigInteger left = ((IntegerConstant)binary.getLhs()).integerValue();

				BigInteger result;
				// For example, Plus(7, 3) becomes 10. BigInteger.divide truncates toward zero, so
				// -7 / 2 folds to -3. Any other binary operator is left as it is.
				if (node instanceof Plus)
					result = left.add(right);
				else if (node instanceof Minus)
					result = left.subtract(right);
				else if (node instanceof Multiply)
					result = left.multiply(right);
				else if (node instanceof Divide)
					result = left.divide(right);
				else
					return node;

				return new IntegerConstant(result.toString());
			} else if (node instanceof Eq) {
				Eq eq = (Eq)node;
				// Only equalities in predicate-invocation form, in either direction, are passed
				// on. Other equalities fall through and are returned unchanged.
				if (eq.isPredicateInvocation() ||
				    eq.isPredicateInvocationReverse())
					return foldInvocation(eq);
			} else if (node instanceof AbstractAtom) {
				return foldInvocation((AbstractAtom)node);
			}

			return node;
		}

		/** Fold expressions from invocations.  Return the invocation itself if none. */
		public ASTNode<?> foldInvocation(Invocation inv)
		{
			assert(inv != null);

			Option<String> optName = inv.name();
			if (optName.isNone()) return (ASTNode<?>)inv;

			// For example, "int:string:convert" splits into three parts and goes to foldConvert
			// with "int" and "string", while "int:add" goes to foldIntegerOp with "add". A name
			// matching no pattern is returned unchanged.
			String[] parts = optName.unwrap().split(":");

			if (parts.length == 3 &&
				("convert".equals(parts[2]) || "eq".equals(parts[2])))
				return foldConvert(inv, parts[0], parts[1]);

			if (parts.length == 2 && "boolean".equals(parts[0]))
				return foldBooleanOp(inv, parts[1]);

			if (parts.length == 2 && "string".equals(parts[0]))
				return foldStringOp(inv, parts[1]);

			if (parts.length == 2 && integerTypeNamespace(parts[0]))
				return foldIntegerOp(inv, parts[1]);

			if (parts.length == 2 && floatTypeNamespace(parts[0]))
				return foldFloatOp(inv, parts[1]);

			return (ASTNode<?>)inv;
		}

		// helper functions for foldInvocation:

		/** Split a comparison op like "lt_2" into its name and arity (2 or 3). */
		private static Option<Tuple2<String, Integer>> comparisonOp(String op)
		{
			assert(op != null);

			// For example, "lt_2" yields ("lt", 2). An arity other than 2 or 3, or an unknown
			// operator name, yields none.
			String[] parts = op.split("_");

			if (parts.length == 2 &&
				("eq".equals(parts[0]) || "ne".equals(parts[0]) ||
				 "le".equals(parts[0]) || "ge".equals(parts[0]) ||
				 "lt".equals(parts[0]) || "gt".equals(parts[0])))
			{
				int num = Integer.valueOf(parts[1]);
				if (num == 2 || num == 3)
					return Option.some(Tuples.create(parts[0], num));
			}

			return Option.<Tuple2<String, Integer>>none();
		}

		/** Is this a type with an integer namespace? */
		private static boolean integerTypeNamespace(String type)
		{
			assert(type != null);
			return "int".equals(type);
		}

		/** Is this a type with a float namespace? */
		private static boolean floatTypeNamespace(String type)
		{
			assert(type != null);
			return "float".equals(type);
		}

		/** Is this a type with a decimal namespace? */
		private static boolean decimalTypeNamespace(String type)
		{
			assert(type != null);
			return "decimal".equals(type);
		}

		/** Is this type represented directly (as a constant) by the expr? */
		private static boolean constantTypeNamespace(Expr e, String type)
		{
			assert(e != null);
			assert(type != null);
			// Only literal node kinds count. An unknown type name gives false, so foldConvert
			// leaves the invocation as it is.
			if ("string".equals(type))
				return e instanceof StringConstant;
			else if ("boolean".equals(type))
				return e instanceof BooleanConstant;
			else if ("datetime".equals(type))
				return e instanceof DateTimeConstant;
			else if (integerTypeNamespace(type))
				return e instanceof IntegerConstant;
			else if (floatTypeNamespace(type))
				return e instanceof RealConstant;
			else if (decimalTypeNamespace(type))
				return e instanceof DecimalConstant;
			else
				return false;
		}

		/** Process conversion operations. */
		public ASTNode<?> foldConvert(Invocation inv, String from, String to)
		{
			assert(inv != null);
			assert(from != null);
			assert(to != null);

			// assume that we're dealing with a conversion
			List<Expr> args = inv.getInvocationArgs();

			// A conversion is folded only when it has exactly two arguments: the input and the
			// output.
			if (args.size() != 2)
				return (ASTNode<?>)inv;

			Expr e0 = args.get(0);
			Expr e1 = args.get(1);

			// Nothing is folded unless the first argument is a literal of the source type.
			if (!constantTypeNamespace(e0, from))
				return (ASTNode<?>)inv;

			if ("string".equals(from) && e0 instanceof StringConstant) {
				StringConstant s0 = (StringConstant)e0;

				String s = s0.getString();

				if (floatTypeNamespace(to)) {
					Option<NumberType> optToType = NumberType.fromTypeName(to);
					FloatType flTo = (FloatType)optToType.unwrap();

					boolean safe;

					try {
						// A string that is not a number throws NumberFormatException here or in
						// the BigDecimal constructor, and the invocation is then kept.
						double dbl = Double.parseDouble(s);

						// round-trip test
						BigDecimal dec = new BigDecimal(s).stripTrailingZeros();
						BigDecimal decdbl = BigDecimal.valueOf(dbl).stripTrailingZeros();
						// Both values are brought to the same scale so that equals compares value
						// and not representation. For example, "0.5" round-trips exactly and is
						// folded. "0.12345678901234567890" has more digits than a double holds, so
						// its round-trip value differs, and the invocation is kept.
						int scale = Math.max(dec.scale(), decdbl.scale());
						dec = dec.setScale(scale);
						decdbl = decdbl.setScale(scale);
						safe = dec.equals(decdbl);
					} catch (NumberFormatException nfe) {
						return (ASTNode<?>)inv;
					}

					// When the round trip is not exact, control falls through to the final return,
					// which keeps the invocation.
					if (safe) {
						RealConstant rc = new RealConstant(s);
						Option<NumberType> optType = NumberType.fromTypeName(to);
						if (optType.isNone())
							return (ASTNode<?>)inv;
						rc.setFixedType((NumberType)optType.unwrap());
						return new Eq(rc, e1);
					}
				} else if (integerTypeNamespace(to)) {
					try {
						// Unparsable or out-of-range text folds to false, so the conversion can
						// never hold. For example, "12a" gives false.
						BigInteger bi = new BigInteger(s);
						Option<NumberType> optToType = NumberType.fromTypeName(to);
						IntType itTo = (IntType)optToType.unwrap();
						if (itTo.inRange(bi)) {
							IntegerConstant ic = new IntegerConstant(s);
							ic.setFixedType((NumberType)itTo);
							return new Eq(ic, e1);
						} else {
							return Formula.getFalse();
						}
					} catch (NumberFormatException nfe) {
						return Formula.getFalse();
					}
				} else if ("datetime".equals(to)) {
					// If the text yields no date value, control falls through and the invocation
					// is kept.
					DateTimeConstant dt = new DateTimeConstant(s);
					if (dt.getDateValue() != null)
						return new Eq(dt, e1);
				} else if ("boolean".equals(to)) {
					// Matching ignores case, so "TRUE" folds to true. Any other text folds to
					// false.
					String sb = s.toLowerCase();
					if ("true".equals(sb))
						return new Eq(new BooleanConstant(true), e1);
					else if ("false".equals(sb))
						return new Eq(new BooleanConstant(false), e1);
					else
						return Formula.getFalse();
				}
			} else if (integerTypeNamespace(from) &&
			           e0 instanceof IntegerConstant) {
				if (integerTypeNamespace(to)) {
					IntegerConstant i0 = (IntegerConstant)e0;
					Option<NumberType> optToType = NumberType.fromTypeName(to);
					if (optToType.isNone())
						return (ASTNode<?>)inv;
					IntType itTo = (IntType)optToType.unwrap();
					BigInteger bi0 = i0.integerValue();
					// The value is checked against the target integer type's range, and an
					// out-of-range value folds to false.
					if (itTo.inRange(bi0)) {
						IntegerConstant ic = new IntegerConstant(bi0);
						ic.setFixedType((NumberType)itTo);
						return new Eq(ic, e1);
					} else
						return Formula.getFalse();
				} else if ("string".equals(to)) {
					// The integer becomes its decimal text, so 42 folds to the equality "42" = e1.
					return new Eq(new StringConstant(((IntegerConstant)e0).integerValue().toString()), e1);
				}
			}

			return (ASTNode<?>)inv;
		}

		/** Fold floating point operations. */
		public ASTNode<?> foldFloatOp(Invocation inv, String op)
		{
			assert(inv != null);
			assert(op != null);

			List<Expr> args = inv.getInvocationArgs();

			// Of the float operations, only cond is folded, and it needs four arguments. For
			// example, cond(true, a, b, r) becomes a = r.
			if (args.size() < 4)
				return (ASTNode<?>)inv;

			Expr e0 = args.get(0);
			Expr e1 = args.get(1);
			Expr e2 = args.get(2);
			Expr e3 = args.get(3);

			if ("cond".equals(op)) {
				if (e0 instanceof BooleanConstant)
					return new Eq(((BooleanConstant)e0).booleanValue() ? e1 : e2 , e3);
			}

			return (ASTNode<?>)inv;
		}

		/** Fold integer operations. */
		public ASTNode<?> foldIntegerOp(Invocation inv, String op)
		{
			assert(inv != null);
			assert(op != null);

			List<Expr> args = inv.getInvocationArgs();
			int numArgs = args.size();

			if (numArgs < 2)
				return (ASTNode<?>)inv;

			Expr e0 = args.get(0);
			Expr e1 = args.get(1);
			// we assume that we're dealing with an integer operation

			Option<Tuple2<String, Integer>> optCompare = comparisonOp(op);
			if (optCompare.isSome()) {
				Tuple2<String, Integer> pair = optCompare.unwrap();

				int num = pair.get2();

				// A comparison folds only when both operands are integer literals. Arity 2 returns
				// the comparison result directly, and arity 3 also passes the third argument to
				// compare.
				if (!(e0 instanceof IntegerConstant) ||
				    !(e1 instanceof IntegerConstant))
					return (ASTNode<?>)inv;

				IntegerConstant i0 = (IntegerConstant)e0;
				IntegerConstant i1 = (IntegerConstant)e1;
				if (num == 2)
					return i0.compare(pair.get1(), i1);
				else if (num == 3) {
					if (numArgs < 3)
						return (ASTNode<?>)inv;
					Expr e2 = args.get(2);
					return i0.compare(pair.get1(), i1, e2);
				}
			}

			// Arithmetic operations need three arguments. Each Expr helper returns none when it
			// cannot fold, and in that case the cond check below still runs.
			if (numArgs < 3)
				return (ASTNode<?>)inv;

			Expr e2 = args.get(2);

			Option<? extends Formula> optForm = Option.none();

			if ("add".equals(op)) {
				optForm = e0.intAdd(e1, e2);
			} else if ("subtract".equals(op)) {
				optForm = e0.intSubtract(e1, e2);
			} else if ("multiply".equals(op)) {
				optForm = e0.intMultiply(e1, e2);
			} else if ("divide".equals(op)) {
				optForm = e0.intDivide(e1, e2);
			} else if ("mod".equals(op)) {
				optForm = e0.intMod(e1, e2);
			}

			if (optForm.isSome())
				return optForm.unwrap();

			if (numArgs < 4)
				return (ASTNode<?>)inv;

			Expr e3 = args.get(3);

			if ("cond".equals(op)) {
				if (e0 instanceof BooleanConstant)
					return new Eq(((BooleanConstant)e0).booleanValue() ? e1 : e2 , e3);
			}

			return (ASTNode<?>)inv;
		}

		/** Fold boolean operations. */
		public ASTNode<?> foldBooleanOp(Invocation inv, String op)
		{
			assert(inv != null);
			assert(op != null);

			List<Expr> args = inv.getInvocationArgs();
			int numArgs = args.size();

			if (numArgs < 2)
				return (ASTNode<?>) inv;

			Expr e0 = args.get(0);
			Expr e1 = args.get(1);
			// we assume that we're dealing with an operation

			if ("bitnot".equals(op)) {
				Option<? extends Formula> optForm = e0.bitNot(e1);
				if (optForm.isSome())
					return optForm.unwrap();
				return (ASTNode<?>) inv;
			}

			if (numArgs < 3)
				return (ASTNode<?>) inv;

			Expr e2 = args.get(2);

			Option<? extends Formula> optForm = Option.none();

			if ("bitand".equals(op)) {
				optForm = e0.bitAnd(e1, e2);
			} else if ("bitor".equals(op)) {
				optForm = e0.bitOr(e1, e2);
			} else if ("bitxor".equals(op)) {
				optForm = e0.bitXor(e1, e2);
			}

			if (optForm.isSome())
				return optForm.unwrap();

			return (ASTNode<?>) inv;
		}

		/** Fold string operations. */
		public ASTNode<?> foldStringOp(Invocation inv, String op)
		{
			assert(inv != null);
			assert(op != null);

			List<Expr> args = inv.getInvocationArgs();
			int numArgs = args.size();

			if (numArgs < 2)
				return (ASTNode<?>) inv;

			Expr e0 = args.get(0);
			Expr e1 = args.get(1);
			// we assume that we're dealing with an operation

			if ("length".equals(op)) {
				Option<? extends Formula> optForm = e0.stringLength(e1);
				if (optForm.isSome())
					return optForm.unwrap();
			}

			if (numArgs < 3)
				return (ASTNode<?>)inv;

			Expr e2 = args.get(2);

			if ("add".equals(op)) {
				Option<? extends Formula> optForm = e0.stringAdd(e1, e2);
				if (optForm.isSome())
					return optForm.unwrap();
			}

			if (numArgs < 4)
				return (ASTNode<?>)inv;

			Expr e3 = args.get(3);

			if ("substring".equals(op)) {
				Option<? extends Formula> optForm = e0.stringSubstring(e1, e2, e3);
				if (optForm.isSome())
					return optForm.unwrap();
			}

			return (ASTNode<?>)inv;
		}
	}

	// exported functions:

	/** Replace constants arithmetic expressions with their values. */
	public static void exec(Program program) {
		assert(program != null);
		// The rewrite runs over the whole program first. Equality filtering then touches only
		// compilation units from source, and resetState runs last, after both steps have changed
		// the tree.
		program.bottomupRewrite(FoldRewrite.INSTANCE);
		for (CompilationUnit unit : program.getCompilationUnits())
			if (unit.fromSource())
				unit.filterEqualities();
		program.resetState();
	}
}
