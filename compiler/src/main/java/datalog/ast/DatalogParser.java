/*
 * Turns Datalog source text into a CompilationUnit syntax tree with beaver's table-driven LR
 * parser, and gathers the problems found along the way. A caller passes a Reader or a
 * DatalogScanner to one of the parse overloads; the block name and optional file name are stored
 * in fields before parsing starts. The beaver engine then calls invokeReduceAction once for each
 * grammar rule it reduces, and each call builds one AST node or list from the values already on
 * the symbol stack. Scanner and syntax failures go through the Events callbacks into the shared
 * _errors list. After parsing ends, those errors, the scanner's warnings and the parser's warnings
 * are copied onto the returned unit.
 */
package datalog.ast;

import beaver.Parser;
import beaver.ParsingTables;
import beaver.Scanner;
import beaver.Symbol;

import com.google.common.base.Strings;
import com.dalbelix.compiler.Delta;
import com.dalbelix.compiler.ErrorMessages;
import com.dalbelix.compiler.Problem;
import com.dalbelix.datastructure.Option;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Its state belongs to one parse at a time: the parse overloads overwrite _blockName, _optFileName
 * and _errors, and the Events callbacks and addWarning read them during that parse.
 */
public class DatalogParser extends beaver.Parser {

	// Token numbers
	public static class Terminals {
		/**
		 * Token ids, which must match the numbering the parsing tables and the scanner use;
		 * syntaxError compares a token's id against these values.
		 */
		public static final short EOF = 0;
		public static final short CASES = 1;
		public static final short LPAREN = 2;
		public static final short ARROW = 3;
		public static final short RPAREN = 4;
		public static final short LBRACE = 5;
		public static final short RBRACE = 6;
		public static final short WHEN = 7;
		public static final short IDENTIFIER = 8;
		public static final short ARGSTRING = 9;
		public static final short NOT = 10;
		public static final short BACKSLASH = 11;
		public static final short COLON = 12;
		public static final short STATIC_WHEN = 13;
		public static final short BACKTICK = 14;
		public static final short REQUIRE = 15;
		public static final short COMMA = 16;
		public static final short LBRACKET = 17;
		public static final short RBRACKET = 18;
		public static final short MINUS = 19;
		public static final short REAL_CONSTANT = 20;
		public static final short DECIMAL_CONSTANT = 21;
		public static final short INTEGER_CONSTANT = 22;
		public static final short DOT = 23;
		public static final short PLUS_EQ = 24;
		public static final short MIN_EQ = 25;
		public static final short MAX_EQ = 26;
		public static final short AND_EQ = 27;
		public static final short OR_EQ = 28;
		public static final short ELSE = 29;
		public static final short PLUS = 30;
		public static final short UPSERT = 31;
		public static final short AT = 32;
		public static final short SEMICOLON = 33;
		public static final short EQ = 34;
		public static final short NE = 35;
		public static final short LT = 36;
		public static final short GT = 37;
		public static final short GE = 38;
		public static final short LE = 39;
		public static final short ORELSE = 40;
		public static final short STAR = 41;
		public static final short SLASH = 42;
		public static final short STRING_CONSTANT = 43;
		public static final short DATETIME_CONSTANT = 44;
		public static final short BOOL_TRUE = 45;
		public static final short BOOL_FALSE = 46;
		public static final short OR = 47;
		public static final short AND = 48;
		public static final short WHERE = 49;
		public static final short BOOLOR = 50;
		public static final short BOOLXOR = 51;
		public static final short BOOLAND = 52;
		public static final short BOOLNOT = 53;
		public static final short KEYWORD_NOT = 54;
		public static final short STATIC_REQUIRE = 55;

		/**
		 * Indexed by token id, so each name has to sit at the position of its constant, e.g.
		 * NAMES[8] is "IDENTIFIER"; syntaxError uses it to print a token that carries no text.
		 */
		public static final String[] NAMES = {
			"EOF",
			"CASES",
			"LPAREN",
			"ARROW",
			"RPAREN",
			"LBRACE",
			"RBRACE",
			"WHEN",
			"IDENTIFIER",
			"ARGSTRING",
			"NOT",
			"BACKSLASH",
			"COLON",
			"STATIC_WHEN",
			"BACKTICK",
			"REQUIRE",
			"COMMA",
			"LBRACKET",
			"RBRACKET",
			"MINUS",
			"REAL_CONSTANT",
			"DECIMAL_CONSTANT",
			"INTEGER_CONSTANT",
			"DOT",
			"PLUS_EQ",
			"MIN_EQ",
			"MAX_EQ",
			"AND_EQ",
			"OR_EQ",
			"ELSE",
			"PLUS",
			"UPSERT",
			"AT",
			"SEMICOLON",
			"EQ",
			"NE",
			"LT",
			"GT",
			"GE",
			"LE",
			"ORELSE",
			"STAR",
			"SLASH",
			"STRING_CONSTANT",
			"DATETIME_CONSTANT",
			"BOOL_TRUE",
			"BOOL_FALSE",
			"OR",
			"AND",
			"WHERE",
			"BOOLOR",
			"BOOLXOR",
			"BOOLAND",
			"BOOLNOT",
			"KEYWORD_NOT",
			"STATIC_REQUIRE"
		};
	}

	// Parsing tables
	static final ParsingTables PARSING_TABLES = new ParsingTables(
		"U9pjN0US5KNIhvbz#pQnR4BtH0chfzvvv$6T0JmzzGCnBg8OG321ESjd05HKK4dcW175W5bHKKyzSq850GKHqvs2Ib3FT8RpFltixr$LtTCzuIqFN9MxswbVTLLNLLTNrrJFcvdtTebMxwHcgyaMw0hQcBPNisbjy3cHpOxa0vsTWQEeIqecSlMLEYh8WvkXhhH0m#2dKSsWF7f7YKnh$wc#eU7Epi2Hy9sKYLnz2JmPt4mroG9yNmdPJFKFz8uKcTO#IDNmFIaEGKX79sNYXLTvENK4FqDT4S4Rq6m4pLlg2keW4j6AzTMUdG3cwvAKYNoOs3yBVgQwoW9rXQOx3QTEuCyLcMYfk$g2#ZWxOpsCnYLbMgwUmogV0tzJ1C$H3j3KG0wU9R1Y#KE8S4VFJW0H79sIRKNV8OvPjA#QXVxr4SoYpj1EelxCiuIk4ldHQWZEx$LnGCpTapAHDwaN4TkBuA#Du4LQ1vf9wYJcMGBFB3z6$LraCH3FrwQ1DbNFmlEpuA#9u5dg1Krd6i8yI#ZlqlPLdo7cQ#80puEICf7lggR3ytJmDqGmdNQ3fhFw7#PPGeT8Uw0wH6GnWEUEIPd8zrTpu7aE#C4Hp26CfmTGV#1PWWhajfeQwN7FJiCxM4TInjRNqmqq1LKrM5qUmKmw79enT2hpBA7NfQrH1wa3FJi1n3miAHFvI3e4TJCS$6KMQ3iw3PfHT3huZY9vNJH$LN#XqSxEm9k0f8p7d4bly0ZmbqRmEk0orCRnwbBQZYMe3MuxGdwyPwVXDK1Ind2SUWtvgmOtCOBZk0$F9wg9z3PBu9dRZke4bYNW16GZAMFhGNGbzK8s9gfBB20R3wF$9Bq0VaUHFIdoNkfFcFEIED1qUZCf4tcrm23m5qVmkFeK$IVK9yApv0bfFrP$KnzvTXe#fAzICW1zIf$JlK4f#8iiO5zNGzCBxKN80qkgfUqbURie3eGZARDoexlGWkvBUo6ZQxKi3baoPoswyorOdsZFPtIjbiKXI#QiHNUk1UiJxRcChjMoE6J9dBNeBh1WVQAzWD6rMXQ7B9cp5jrv5gnFjESnkbRBuf0bSzQYkzg2zOdsQaRNQbaSicJEMdJNMR0#qLx7w5ejYqEMp5cBxaOBrYVQ6nbTgsLno9Jnvo15zbCiM9zefp2wLilYa2dpFKzHjrWmFkz5UmkZRWDhUOiFz7s6R0kwW6wbs#bEkelkGT$hYK##4pcOdg5jwB$fOhg4ZgKjwJtQdEwZFrCTFKGdqmYg5AirQ2ywGARzX3v3MqRbL47laZj2t9EyBTm0MbtjNvnlzGZY0EApnVX6B$Aj7X7TS3gko4Z9nOfFpH8gTP6gcor8dkRGBcXlfbzeYKXVOi$EpjgoDYsBpjVDj4wYNsoi$X6BDTF3$8I7rsBZrwLVelqrvly$1bfFOj7y0k0Pw9ubFN8Qz6BdrkX$Gx#bNz7wj05jIB#ZRlHVzFl8VW3jgHvMtpAO4OO77YqIez6SzDwd9RICFgI$qP6Htg$4TMaEnnxPhsVMD8#kfHlf9aYAoSTOkeWcqiiqDnaxvdn2tQ##Os2UNetuxzJz4YdtzFtHTqRdwkX#esV9fNIP5uFI6j4EeC7gFlM$3CQZuT7U9nAZqPpqt1pt6NrgZY3mx0VGdzJtT0hLMp$q5#e9PeB9rr0wmN3NwSmbTkxDT4jgXgr5mvcxXYPZXiUKSZFGGfv1FKeJrAFg9JS397O6yEWHjFqApC0LrIMQ8NaiBEhSjXEhyn9MvoUi6cpaQYWTdvcRxYutwYdOFQKUG$kOZXozf#WVwAqj6jO$Xbv6vAmhCl8JYx8QNzJwpYdArr#BidgdAAj5nLW5vKLPLHLbLLsKLMrHLlL5MBNtghstrCmUg9b9KZkwPgu2jTKULJqzQAgTFEeuMpF9sbb#pMIlR3DOx9VQExlJ7#Zh5ko$ZEfrjg2sdyGhbZSxCx0smlwUpRj4pGXoM2aV3q9ZTydNsBjkRNfzNLAHk1Nll4BHhxM2ziqhQBzFY$b#XHvIzmeSmMXoTJXuHhxhEaAzfUKiOvtXfmamFS9uOFvmaRwbRVYEHasBpW3hxn40nTFXD0Dy7tOFjs8bzhR7VUZk5W3LbWBCtysjixSziRfRtIK0gYq5cB#BMsTlUs9rbveg0Aej1PYVogspjpsncghcg$dqA5DjAS0yoydPsvvOpLTt2e12y0GzIK$JKyoBz05dBxBnkW$DU2ipbW3iMw8li6ydGTjJw$34UXWD1MfRks#nQqLscDZeQlwdjtzrT8T5rRnYU$6R5kmHOr226FdeYJt8zdm$C5Js87anwkD1zJmYUJwAaRmUxz$dROn11VcVSlhe4ktVpzKBQhPw0QClqIiEAhc7tJzQVB9sj4fVgLWt6Nwwi3O94i5BygcF8sYFzKmmFRCUy3Q2W#NQmvc$s4HG8rUGjTKelHv4CAfW15WBQxCYYCmcUP$qLqKvS9$q1o2RXmPbwb1xreDse5NocGyPaDVpGHI1ypOCDNHevldXfn9NGvo5kaYZOqjxetHi53yIbTXgtdfBQwlFURCUrbo1UFIn$1sIdBC7AjwFUgSV7FNUFrBKzepF0XwKYBhbNC#8oLgr3jGvwXpdZNdfawFQnjYbHyPbPwkpdRtmPrkDRwFjqYCJiWbgWhCNVeBL#3RQBZqoSKZU8ljLOV#iojwuOfyp$2nAxvAVhM9NGM$8bJgsXIlAJnjFzCx6U5ll1tZBU6SJUKjUH#snCglMXtyTZRyJsP9Un7MKy$ndOvirun696GzhZHbRN6DonkTJC$RsHgrSRQmA7f97SNbpCzh3pdZKScVqFmt#TVFMvg6LFAWxd51uUyToXvDgY3jm4dMx9xtTsJkvkbr3maCaKRTvqjkSlPEhspGaF4GITQidlTNPExcwLKF2WvCaCXdP$tnxUUQ$GlsqUMWr3pZKU#ezMesfyy2yoCctI$EWMPNsHrGQnKT7jjicRB#bpTKh3B1uHSrZ03VFzBdLVMvVYNpDipoFiRB4AcFsgNvMtCSWbaLgaMHZaUTd4QClIUiDpV9weMGZDhgWxMsmpPBVKK0#jO3yxWBoQLZX0hM0#1kh1Luq2nXzILflQ9RNHsI52zHS1d1ptHZTb$Pb1g5p8x$WZTIJUVE#h7tuCjysQM$wMJ4kBf2HfGNa7nIGVrH0$Z4okrGjbGYMgiLgiN2BMG8yYNdfBvQ#ZLNhtmVmcFVLCW1RB5FlQxdmIzKoyV2#yRfKwsKyne0k0MZwhf9lt46NG0UvyCjOpdqpB$TPCmB0OqQeLm7yVVghQeIM2x#4vTBNNfTelVWS8PhX0A7U6HWEtN0jOPsC7ovlwiYpdMqi9ijt3z5RFRLGBHGV2yc#tPiCsN0j5tj#kyTsmvJy9W1q8R$rLUDP9lrXqXjlF0vZNloD0p$EZX4w3c3jnbcTj6CDZe7j6D6EvRv8nlWyshCCdcbmh3fB#cFKcG3XMIEwCmoEDdYMEaFwPwhH0E5P8xfH1aytU8OQ9VtHwdI0yAmHtMa6JpKuIfqc$TFLgG3XMIEwaGPFCNYQ6YdzKzKf0E5P8xfd33vjS2HwcuZsQS0ph6CDwvA7ricua4eeHwMKfpBQZFw0NLH5xUJtYJLKItLujcqmyaRw1Qr17MbDMeiwKMUCwafDj3QjWsVXTV44l3wUOd#DfzXQMDR3NxUOxoRg0KqLTDNWdUz6GBSVoNUEcZDyXz1d#TQhh4lupi4tQyhXExVSd3GNYBl9sCTz7oHnTuE$k6#zogJl9epCzXt2HmxeF5T9t8CWguRF6bcnpKXTodEt0XcfXUVwbES#y1o2jvxBZUT6YJiPSxRdyioO1xQ2vu6PdZdcFfxdK3ptAU2vBjDpdnNmlFOAUIxDz5mAptb8ujbe1fVFs2$PsUY0UwRLCskZ4#qTUHuidWV9Nap7t9JfEPIOkoKyby1pBkKv1mXJddbSbcTUIoU0xxb4OjQrKULbemvSEi#5FETXsopN1EUP9TPpJSnpFiDpRO5irA46#gIoSO1upYNEO1$PXUchKdccvsQ1kfXdpcKFQQinodbkp3o3ZGMoqIYQNC9pizHpS#IvsSJSd8vPuSZohCpXUvP#3schWV2C5fwDPPldDizjdZtFbFi1dlrUDxyddlMTo1RqHpmTRKLRurcf9$N2CrDlsfQse#rf1zgHTd9MCiDkj3lQFQa$3Q2zL7JGVXotSBjIFpguIDyXx7bzJTOthfMHRxu7aepiLvmts3gxC1vf8glQSpLYDLa5Qi#nh9grDSKpvn#8Rc2iNsHM4rxYiQwm1$xDCTfA8560jTU8D2#$HTwVAca8UWTIUoq7ts3k1#BdjZEUv9JttHF$dTmcj2brbs#cMCxdDgVdCAlDsxavZw3fELm#cw8v$Bgqu#qSoV75rgaTduWTda8Ni#GZ8sOpLoelDkQi6A3v8NbPcJcY6MIEwAmlRmPxTjCpYAR56P2zIhvhSpDWZvePefsasm8pu4d8pA0InufVWrgqijdFkUpxkP6TRdCZLvxe#iEHyzDk4xV#gh8Yfwwj7dcRrSzbvQezb6elHRM7KZkwPif16#9N1wuYUoLpr9FO$PIedQ9gfg15Qk$iJ7rfbnOyxXjPwbhNzg5yFd2jvsILvQZoIjdJ#r9xS$MeYrRSoBKUNJtqjRjhCX9lnQqM$OzjR$AjxmfoEFDvCuwVqVBchg0MlNgHDjgx1BITpAWcUTzaFyNi#oQvPy1d45$J6xqpxu$gvaRP#pezIi#LFGhz$v1HvZuo6iLNP3EgJZXzjsX7wUhcDoTTKSrwL3aaxVcSyfsvsx$cCq2VHrtDJMx$ckYQMh#QROmcjb3RopMct7Y8hYscfqUO64LMPNgyV#kY66EVSePszVOllvt9UPzo5LJ56JKvhHDeoFoKwmm$3Edt1Ho1#UGqwv4hY5kFVmMHAsj3B8AkEWApdXOYaBKKY22o2bqE#6eToLqE6jmEbmXqdJ6ddwW2UOEIoYWgeRtEVVByHDNfhlqz8es#pspX$AIzHHdlaggiLl1cxefCzNdURBtK5n#FqIntXwJcHCNxKIz$pfyhQbtLsL6td6jRAqQsojL1cxT$Fs#fYatiahQAJUQgy1Nbfut7VqBLxsnMtbkBxsmIrz5ev4giscYMTnrDr6HoHjeZSRUpJslCsD8Qbp#ZkvzOsTfO5JmaZ#BovcQC#09vMpLNtUQXpSE$duVaqRQNspoiQFtejooWPPw7sBiPOzVeyUvRhmALfipJhpUcy9lDA0AFSzzcEiwz7Mhq8eWubJXS1EP9t3r$5n6Bv#UdpSQFBV$HLXZtdFg#svrRTnwhgPFHDXMULxyfzNCNwwrIcPK8oZokY3eslq3gPEg$AJaEwpVZR1tR#WVNv3maPux66Ox7HJbgzPdzQhBZtCxZNm$PSsSyj3FlB6lvZQtznOBsAEUShqVwxLuJFFQ8F9hVGi2ZMsidyzpMv4LVfTzVYYL$IzUDhvYmp9bArlN9ttBOxo$gp5jV7RFztYyqlw$eQZtA66khlmMCR0qrjfh#vzWcZoYpNOc21lcPC#Nd4PMLGFWLKId$TKaJPAkH$llO3O2x45KTHbJ#1VW6y2E9EfmBEWNq8k2ju6T2Tp5H$LBOdGb#FT3FIVzTw73eFm8T1EJ$cF9Rul$7Gy76c6ypp3q2z3NG4ubMQmRk1pm12FbgPmFF1ru7l17u0F1Xu2pWoy1tWKimjXBq6wBsqq2$mzpyg#mrY2fE0fvEb7kAgEPKp7CKv5XZpMJCNmlS4kl#7hGQU0JaJn25VS5ZB2q3tPoetRgWdw2FUSk$n5omBJsOg78wv8U2VW0w4VhjmIFsO7NG0q6t0Mu7H0pjG8d$jmh$hy3na3q6c$j0Xo8tc3UOWDW$1Bq6U3FiSMeQVWN#Qz0DSJuGQmt$jpkE4UlCyvZBWIyWffCHqs3mps8S$mLIJz0vG9pF3bE9gjS2dO5rTOJDR53#ssUSln3h2ZU27d66sy86Ou9tq8VlqawWEBSLOubgaOlgXp3cISHo36pNH3unRoroKu5p6#0yXvs1E7SXpbbu2X3dFKGzLA6E0kI#7ES$70sy0NWJ43KNAgpZIA8Ir4F9G23cAa5EIb0RuLt0rp77tfW3VcfHSnLOIotoKy5pFmwAyrYBU2kGqnpEIGFuAiGMOAqT5cFyMw38QINYvtyHKha9zAZ1O3vg90yPwhok5n3dgkuip5kACKzZhMzWN3lmcAy3$DNnttcXzlDNOnnocDyKlf3Z4EUp4kkgGlm1vbgj6#9u2VBV0S7JAw38KOXp7UuAHAsqXpX4pjgl3#P#qBxoNrmenBdBTy1SRuD$7XIv2U6h7liqH9tNytnpGGy0VHE8ciyV2uhzbhyUSM1TOJyWwZH4JPKDWM$e0uolsGTqPyY$nNZipHnYgiTUoY6UUjHm3hLRUIVqs3CXzauu3clf3HdY3xO0HGxRNmOUru0gn1XS2leRoB2ku5FmUu9#fgyblCzALsU#4EBu9LzlG15N#Uz19t8DEtqPzWzDDVxcQrgwWTENV#Zvccte84$sSKlp5ujOKuscLU#cTVLp7Pz$s1kplcUpb2ckBtESh2BqR75z3JOo$8w6xk7qfK$xSyBFcyP7Hyz7VnD3ttXyxRPqVFj5wVXh7j2qOSEuFFSfNoCrBzUKyxovxeZR1ZSO#f8Nytbn6$uS2N7zAZjUxuiAN6$AiC$3xd6xXhsICJeTxQnfk9UXk5RGGONi2$jfECRGamqTQ#Z5XavEn3ugxIFi0xiPHZ#jXPX7QbhJCIwlkzhpTJJojKrniOT3qxAoAo4V0yfx5pajuy#kSKxVOKr3rpTqOqEtDhGvUwxoSzAoodw67kva#OyC7M3e13D#IaQiyynr4DVjChusFmcApx5mkhxUbLU1uhfTpfyZCqaVrz715019VgUw7#xxBDqDSejxehydv9hcg3$u$k3xKoama5#H9d40v3i9biYlYNO4tG5q1w4Lm1mmf26G3O7iGC60zWVT6nIVIZGO$63mstdO6xBU6Akn5Cya0J3qACjAW3c3fHxcyHmJu4ccH70By1OFCiX$mx8Fw3v26KiYt4Cme6r12#41qFlOIx04Jqg1F2qnzWJVKsW9dgC23qlmVCMOCrYAfwqWXbiPt5emJD5cKCP1m84hYVqGGp$GxH63nZpj2jcku3MMIdzVsEoBEJMMu2wMCQ2T3VP5ls#YNbmTXLXlZdR$Vp#VDnG=");

	// Constructor
	public DatalogParser() {
		// The tables handed to beaver fix the grammar's states and rule numbers, and those rule
		// numbers are the ones invokeReduceAction switches on.
		super(PARSING_TABLES);
		// Replaces beaver's default event handler so that scanner and syntax errors are recorded
		// as Problems instead of only being reported by the library.
		report = new DatalogParser.Events();
		_errors = new ArrayList<Problem>();
		_warnings = new ArrayList<Problem>();
	}

	/**
	 * Block name stamped on every Problem built in this class; set by each parse call before
	 * beaver starts, so the Events callbacks see the current one.
	 */
	private String _blockName;
	/**
	 * Optional source file name copied into each Problem next to the block name.
	 */
	private Option<String> _optFileName;
	/**
	 * Errors collected during the current parse; the scanner-based parse creates a new list before
	 * every run, and the list is copied onto the CompilationUnit afterwards.
	 */
	private Collection<Problem> _errors;
	/**
	 * Warnings added by addWarning; the scanner-based parse copies them onto the returned unit
	 * after the errors.
	 */
	private Collection<Problem> _warnings;

	/**
	 * Wraps the reader in a DatalogScanner that tags its own problems with the same block and file
	 * name, then hands off to the scanner-based overload.
	 */
	public CompilationUnit parse(Reader reader,
								 String blockName,
								 Option<String> optFileName)
		throws IOException {
		assert (reader != null);
		DatalogScanner scanner = new DatalogScanner(reader);
		scanner.setBlockName(blockName);
		// The file name is only passed to the scanner when one is present; otherwise the scanner
		// keeps whatever default it has.
		if (optFileName.isSome())
			scanner.setFileName(optFileName.unwrap());
		return parse(scanner, blockName, optFileName);
	}

	/**
	 * Runs one complete parse and always returns a CompilationUnit, never throwing for bad input:
	 * on failure the unit is empty and carries error Problems. IOException from reading the source
	 * is the only checked exception it declares.
	 */
	public CompilationUnit parse(DatalogScanner scanner,
								 String blockName,
								 Option<String> optFileName)
		throws IOException {
		assert (scanner != null);
		assert (blockName != null);
		assert (optFileName != null);
		CompilationUnit cu;
		// These fields must be set before parse(scanner) runs, because the Events callbacks fire
		// during that call and read them.
		_blockName = blockName;
		_optFileName = optFileName;
		// A fresh list per call keeps errors from an earlier parse off this unit and makes the
		// isEmpty test below reflect this run only.
		_errors = new ArrayList<Problem>();
		try {
			// Rule 0 or 1 is the final reduction and yields a CompilationUnit, so its value can be
			// cast directly.
			cu = (CompilationUnit) parse(scanner);
		} catch (Parser.Exception e) {
			// beaver throws Parser.Exception when it cannot recover from a syntax error; the
			// partial tree is discarded and an empty unit is returned instead.
			cu = new CompilationUnit();
			// syntaxError has usually already recorded a precise UNEXPECTED_TOKEN; the generic
			// UNKNOWN_SYNTAX entry at position 0,0 is only added when nothing more specific was
			// collected, so the same failure is not reported twice.
			if (_errors.isEmpty()) {
				Problem p =
					Problem.newInstance
					  (_blockName,
					   _optFileName,
					   ErrorMessages.UNKNOWN_SYNTAX,
					   0,
					   0,
					   Problem.Severity.ERROR,
					   e.getMessage());
				cu.addParseError(p);
			}
		} catch (java.lang.Throwable e) {
			// Any other failure, including a cast or runtime error inside a reduce action, is
			// turned into an UNKNOWN_SYNTAX error at position 0,0 carrying the exception message;
			// here the error is added even when _errors already has entries.
			cu = new CompilationUnit();
			Problem p =
				Problem.newInstance
				  (_blockName,
				   _optFileName,
				   ErrorMessages.UNKNOWN_SYNTAX,
				   0,
				   0,
				   Problem.Severity.ERROR,
				   e.getMessage());
			cu.addParseError(p);
		}
    // The scanner's warnings come first, then the collected errors, then the parser's warnings; on
    // the Parser.Exception path the recorded errors reach the unit only through this loop.
    for (Problem p : scanner.getWarnings())
      cu.addParseWarning(p);
		for (Problem p : _errors)
			cu.addParseError(p);
		for (Problem p : _warnings)
			cu.addParseWarning(p);
		// Marks the unit as built from source text, including the empty unit returned after a
		// failure.
		cu.setFromSource(true);
		return cu;
	}

	/**
	 * Read once when the class loads. If the variable is set at all, whatever its value,
	 * addWarning records every message as a warning.
	 */
	private static final String _pedantic =
	  System.getenv("LB_BLOXCOMPILER_PEDANTIC");

	/**
	 * Records a message only if its effective severity is WARNING. Normally that is the severity
	 * the ErrorMessages id declares, so ids of any other severity are not stored here; in pedantic
	 * mode every id is downgraded to WARNING and therefore stored.
	 */
	private final void addWarning(ErrorMessages errorId,
								  int line,
								  int column,
								  Object... errorFormatArgs) {
		assert errorId != null;
		assert errorFormatArgs != null;
		Problem.Severity severity = errorId.severity();
		if (_pedantic != null) {
		  severity = Problem.Severity.WARNING;
		}
		if (severity == Problem.Severity.WARNING) {
		  _warnings.add
		    (Problem.newInstance(_blockName,
					   _optFileName,
					   errorId,
					   line,
					   column,
					   severity,
					   errorFormatArgs));
		}
	}

	// Events
	class Events extends beaver.Parser.Events {
		/**
		 * Called by beaver when the scanner fails. Illegal characters become ILLEGAL_CHARACTER
		 * errors; every other scanner exception becomes UNKNOWN_LEXICAL with the exception's
		 * message, both at the position the exception reports.
		 */
		public final void scannerError(Scanner.Exception e) {
		if (e instanceof Scanner.IllegalCharacterException) {
			String c = ((Scanner.IllegalCharacterException)e).getIllegal();
			// Shows the first code point of the offending text in Unicode notation, e.g. 'é'
			// becomes "U+00E9", so invisible or control characters still appear readably in the
			// message.
			c = String.format("U+%04X", c.codePointAt(0));
			_errors.add(Problem.newInstance(_blockName,
											_optFileName,
											ErrorMessages.ILLEGAL_CHARACTER,
											e.line,
											e.column,
											Problem.Severity.ERROR,
											c));
		} else {
			DatalogParser.this._errors.add(Problem.newInstance(_blockName,
															   _optFileName,
															   ErrorMessages.UNKNOWN_LEXICAL,
															   e.line,
															   e.column,
															   Problem.Severity.ERROR,
															   e.getMessage()));

		}
		}
		/**
		 * Records an UNEXPECTED_TOKEN error spanning the token's start and end positions, with a
		 * text form of the token as the single format argument.
		 */
		public final void syntaxError(Symbol token) {
			// beaver packs line and column into one int per position; Symbol.getLine and
			// Symbol.getColumn unpack them.
			int line = Symbol.getLine(token.getStart());
			int column = Symbol.getColumn(token.getStart());
			int endLine = Symbol.getLine(token.getEnd());
			int endColumn = Symbol.getColumn(token.getEnd());
			String str;
			short id = token.getId();
			try {
			// Level-marked arrows carry their dash count as text, so the arrow is rebuilt for the
			// message, e.g. a STATIC_REQUIRE value of "2" prints "--->" and a STATIC_WHEN value of
			// "2" prints "<---".
			if (Terminals.STATIC_REQUIRE == id) {
				str = "-" + Strings.repeat("-", Integer.parseInt( (String) token.value)) + ">";
			} else if (Terminals.STATIC_WHEN == id) {
				str = "<" + Strings.repeat("-", Integer.parseInt( (String) token.value)) + "-";
			} else if (token.value == null ||
					   token.value.equals("")) {
				// A token without text, such as punctuation or EOF, is shown by its terminal name,
				// e.g. "RPAREN".
				str = Terminals.NAMES[token.getId()];
			} else {
				str = token.value.toString();
			}
			} catch (NumberFormatException nfe) {
				// A level-marked token whose value is not an integer falls back to this fixed text
				// so that the error is still recorded.
				str = "NUMBER FORMAT EXCEPTION!!";
			}
			DatalogParser.this._errors.add(Problem.newInstance(_blockName,
															   _optFileName,
															   ErrorMessages.UNEXPECTED_TOKEN,
															   line,
															   column,
															   endLine,
															   endColumn,
															   Problem.Severity.ERROR,
															   new Object[] {str}));
		}
		/**
		 * beaver's recovery notifications are ignored, so only the original syntax error reaches
		 * _errors.
		 */
		public final void unexpectedTokenRemoved(Symbol token) { }
		public final void missingTokenInserted(Symbol token) { }
		public final void misspelledTokenReplaced(Symbol token) { }
		public final void errorPhraseRemoved(Symbol error) { }
	}

	// Parser Actions
	protected Symbol invokeReduceAction(int rule_num, int offset) {
		// Called by beaver for each reduction: rule_num chooses the rule, and the right-hand-side
		// symbols sit at _symbols[offset + 1] up to offset + n, left to right. The returned object
		// becomes the value of the rule's left-hand symbol, which is what later cases read through
		// .value. Locals bound to keyword symbols are left unused and only mirror the rule's
		// shape.
		Symbol _symbol_clause_l, _symbol_clause, _symbol_constraint, _symbol_rule, _symbol_fact, _symbol_l, _symbol_r, _symbol_head, _symbol_body, _symbol_infix_aggregate, _symbol_formula, _symbol_or, _symbol_conjunction, _symbol_and, _symbol_unary, _symbol_unit, _symbol_cs, _symbol_rs, _symbol_c, _symbol_cases_branches, _symbol_branch_gc, _symbol_g, _symbol_cases_vars_ne, _symbol_is, _symbol_atom, _symbol_hier_frm, _symbol_arith_frm, _symbol_predicate_expr, _symbol_argument_list, _symbol_delta, _symbol_expr, _symbol_expr_l, _symbol_hexpr_l, _symbol_name, _symbol_name_piece_l, _symbol_pe1, _symbol_pe2, _symbol_s, _symbol_f, _symbol_i, _symbol_stage, _symbol_n, _symbol_add_expr, _symbol_mult_expr, _symbol_unary_expr, _symbol_hexpr, _symbol_hier_body, _symbol_hier_atom, _symbol_hier_argument_list, _symbol_app_expr, _symbol_hier_expr, _symbol_comp_op, _symbol_constant, _symbol_boolean_constant, _symbol_number, _symbol_cl;

		// Case numbers are the rule numbers fixed by the parsing tables, so changing the grammar
		// means renumbering these cases to match.
		switch (rule_num) {
	 /* 0 */ case 0:
			{
				// Top rule: a non-empty clause list becomes the unit's clauses.
				_symbol_clause_l = _symbols[offset + 1];
				List clause_l = (List)_symbol_clause_l.value;
				return new CompilationUnit(clause_l);
			}
	 /* 1 */ case 1:
			{
				// Empty input still yields a unit, just with no clauses.
				return new CompilationUnit(new List<Clause>());
			}
	 /* 2 */ case 2:
			{
				// Left-recursive clause list: each clause ending in DOT is appended to the list
				// built so far, so clauses keep their source order.
				_symbol_clause_l = _symbols[offset + 1];
				List clause_l = (List)_symbol_clause_l.value;
				_symbol_clause = _symbols[offset + 2];
				Clause clause = (Clause)_symbol_clause.value;
				Symbol DOT = _symbols[offset + 3];
				return clause_l.add(clause);
			}
	 /* 3 */ case 3:
			{
				// The first clause starts a new list.
				_symbol_clause = _symbols[offset + 1];
				Clause clause = (Clause)_symbol_clause.value;
				Symbol DOT = _symbols[offset + 2];
				return new List<Clause>().add(clause);
			}
	 /* 4 */ case 4:
			{
				// Error recovery: beaver replaces the broken text up to the next DOT with the
				// error symbol, and the clauses gathered so far are kept so later clauses can
				// still be parsed; the error itself was already recorded by syntaxError.
				_symbol_clause_l = _symbols[offset + 1];
				List clause_l = (List)_symbol_clause_l.value;
				Symbol error = _symbols[offset + 2];
				Symbol DOT = _symbols[offset + 3];
				return clause_l;
			}
	 /* 5 */ case 5:
			{
				// Recovery at the very start: a broken first clause yields an empty list that
				// later clauses are appended to.
				Symbol error = _symbols[offset + 1];
				Symbol DOT = _symbols[offset + 2];
				return new List<Clause>();
			}
	 /* 6 */ case 6:
			{
				// A clause is a constraint, rule or fact; the chosen node is passed up unchanged.
				_symbol_constraint = _symbols[offset + 1];
				Constraint constraint = (Constraint)_symbol_constraint.value;
				return constraint;
			}
	 /* 7 */ case 7:
			{
				_symbol_rule = _symbols[offset + 1];
				Clause rule = (Clause)_symbol_rule.value;
				return rule;
			}
	 /* 8 */ case 8:
			{
				_symbol_fact = _symbols[offset + 1];
				Clause fact = (Clause)_symbol_fact.value;
				return fact;
			}
	 /* 9 */ case 9:
			{
				// Constraint with only a left side; the missing right side is the formula true.
				_symbol_l = _symbols[offset + 1];
				Formula l = (Formula)_symbol_l.value;
				Symbol REQUIRE = _symbols[offset + 2];
				return new Constraint(l, Formula.getTrue());
			}
	 /* 10 */ case 10:
			{
				// Full constraint, left side REQUIRE right side.
				_symbol_l = _symbols[offset + 1];
				Formula l = (Formula)_symbol_l.value;
				Symbol REQUIRE = _symbols[offset + 2];
				_symbol_r = _symbols[offset + 3];
				Formula r = (Formula)_symbol_r.value;
				return new Constraint(l, r);
			}
	 /* 11 */ case 11:
			{
				// Constraint with only a right side; the left side becomes true.
				Symbol REQUIRE = _symbols[offset + 1];
				_symbol_r = _symbols[offset + 2];
				Formula r = (Formula)_symbol_r.value;
				return new Constraint(Formula.getTrue(), r);
			}
	 /* 12 */ case 12:
			{
				// Constraint form led by WHEN; it builds the same left/right Constraint as rule
				// 10.
				Symbol WHEN = _symbols[offset + 1];
				_symbol_l = _symbols[offset + 2];
				Formula l = (Formula)_symbol_l.value;
				Symbol REQUIRE = _symbols[offset + 3];
				_symbol_r = _symbols[offset + 4];
				Formula r = (Formula)_symbol_r.value;
				return new Constraint(l, r);
			}
	 /* 13 */ case 13:
			{
				// Rule with a head, WHEN, and a body formula.
				_symbol_head = _symbols[offset + 1];
				Formula head = (Formula)_symbol_head.value;
				Symbol WHEN = _symbols[offset + 2];
				_symbol_body = _symbols[offset + 3];
				Formula body = (Formula)_symbol_body.value;
				return new Rule(head, body);
			}
	 /* 14 */ case 14:
			{
				// Rule with WHEN but no body; the body becomes true.
				_symbol_head = _symbols[offset + 1];
				Formula head = (Formula)_symbol_head.value;
				Symbol WHEN = _symbols[offset + 2];
				return new Rule(head, Formula.getTrue());
			}
	 /* 15 */ case 15:
			{
				// External aggregate: lib is the library identifier and arg an ARGSTRING whose two
				// outermost characters on each side are removed, e.g. a value of length 8 leaves
				// its middle 4 characters as the operation text.
				_symbol_head = _symbols[offset + 1];
				Formula head = (Formula)_symbol_head.value;
				Symbol WHEN = _symbols[offset + 2];
				Symbol lib = _symbols[offset + 3];
				Symbol arg = _symbols[offset + 4];
				_symbol_body = _symbols[offset + 5];
				Formula body = (Formula)_symbol_body.value;
				String op = ((String)arg.value).substring(2, ((String)arg.value).length() - 2);
				return new ExternalAggregate(head, body, (String)lib.value, op);
			}
	 /* 16 */ case 16:
			{
				// Infix aggregates (rules 17 to 21) are clauses of their own.
				_symbol_infix_aggregate = _symbols[offset + 1];
				InfixAggregate infix_aggregate = (InfixAggregate)_symbol_infix_aggregate.value;
				return infix_aggregate;
			}
	 /* 17 */ case 17:
			{
				// Rules 17 to 21 map the compound assignment operators to aggregate nodes: += Sum,
				// MIN_EQ Min, MAX_EQ Max, AND_EQ All, OR_EQ Any, each holding the left and right
				// expressions.
				_symbol_l = _symbols[offset + 1];
				Expr l = (Expr)_symbol_l.value;
				Symbol PLUS_EQ = _symbols[offset + 2];
				_symbol_r = _symbols[offset + 3];
				Expr r = (Expr)_symbol_r.value;
				return new Sum(l, r);
			}
	 /* 18 */ case 18:
			{
				_symbol_l = _symbols[offset + 1];
				Expr l = (Expr)_symbol_l.value;
				Symbol MIN_EQ = _symbols[offset + 2];
				_symbol_r = _symbols[offset + 3];
				Expr r = (Expr)_symbol_r.value;
				return new Min(l, r);
			}
	 /* 19 */ case 19:
			{
				_symbol_l = _symbols[offset + 1];
				Expr l = (Expr)_symbol_l.value;
				Symbol MAX_EQ = _symbols[offset + 2];
				_symbol_r = _symbols[offset + 3];
				Expr r = (Expr)_symbol_r.value;
				return new Max(l, r);
			}
	 /* 20 */ case 20:
			{
				_symbol_l = _symbols[offset + 1];
				Expr l = (Expr)_symbol_l.value;
				Symbol AND_EQ = _symbols[offset + 2];
				_symbol_r = _symbols[offset + 3];
				Expr r = (Expr)_symbol_r.value;
				return new All(l, r);
			}
	 /* 21 */ case 21:
			{
				_symbol_l = _symbols[offset + 1];
				Expr l = (Expr)_symbol_l.value;
				Symbol OR_EQ = _symbols[offset + 2];
				_symbol_r = _symbols[offset + 3];
				Expr r = (Expr)_symbol_r.value;
				return new Any(l, r);
			}
	 /* 22 */ case 22:
			{
				// A bare formula is a fact: if it is a negation it becomes a constraint "true
				// requires not ...", otherwise a rule with that formula as head and true as body.
				_symbol_formula = _symbols[offset + 1];
				Formula formula = (Formula)_symbol_formula.value;
				if (formula instanceof Negation)
					return new Constraint(Formula.getTrue(), formula);
				else
					return new Rule(formula, Formula.getTrue());
			}
	 /* 23 */ case 23:
			{
				// Formula precedence: disjunction over conjunction over unary over unit.
				_symbol_conjunction = _symbols[offset + 1];
				Formula conjunction = (Formula)_symbol_conjunction.value;
				return conjunction;
			}
	 /* 24 */ case 24:
			{
				// Flattens left-associated disjunctions: for a; b; c the first reduction builds
				// Disjunction[a, b] and the second appends c, giving one node with three children
				// instead of nested ones. A left operand that is already a Disjunction, including
				// a parenthesised one, is extended in place.
				_symbol_formula = _symbols[offset + 1];
				Formula formula = (Formula)_symbol_formula.value;
				_symbol_or = _symbols[offset + 2];
				String or = (String)_symbol_or.value;
				_symbol_conjunction = _symbols[offset + 3];
				Formula conjunction = (Formula)_symbol_conjunction.value;
				if (formula instanceof Disjunction) {
					((Disjunction)formula).addFormula(conjunction);
					return formula;
				} else {
					return new Disjunction(new List().add(formula).add(conjunction));
				}
			}
	 /* 25 */ case 25:
			{
				_symbol_unary = _symbols[offset + 1];
				Formula unary = (Formula)_symbol_unary.value;
				return unary;
			}
	 /* 26 */ case 26:
			{
				// Same flattening for conjunctions: a, b, c becomes one Conjunction with three
				// children, built by appending to the left operand when it is already a
				// Conjunction.
				_symbol_conjunction = _symbols[offset + 1];
				Formula conjunction = (Formula)_symbol_conjunction.value;
				_symbol_and = _symbols[offset + 2];
				String and = (String)_symbol_and.value;
				_symbol_unary = _symbols[offset + 3];
				Formula unary = (Formula)_symbol_unary.value;
				if (conjunction instanceof Conjunction) {
					((Conjunction)conjunction).addFormula(unary);
					return conjunction;
				} else {
					return new Conjunction(new List().add(conjunction).add(unary));
				}
			}
	 /* 27 */ case 27:
			{
				_symbol_unit = _symbols[offset + 1];
				Formula unit = (Formula)_symbol_unit.value;
				return unit;
			}
	 /* 28 */ case 28:
			{
				// Parentheses only group; no node is created for them.
				Symbol LPAREN = _symbols[offset + 1];
				_symbol_formula = _symbols[offset + 2];
				Formula formula = (Formula)_symbol_formula.value;
				Symbol RPAREN = _symbols[offset + 3];
				return formula;
			}
	 /* 29 */ case 29:
			{
				// Complete cases formula: the branch node built by rules 32 to 35 receives the
				// case variable list and the result variable list here, since those lists appear
				// before the branches in the source and rule 35 created the node with empty lists.
				Symbol CASES = _symbols[offset + 1];
				Symbol LPAREN = _symbols[offset + 2];
				_symbol_cs = _symbols[offset + 3];
				List cs = (List)_symbol_cs.value;
				Symbol ARROW = _symbols[offset + 4];
				_symbol_rs = _symbols[offset + 5];
				List rs = (List)_symbol_rs.value;
				Symbol RPAREN = _symbols[offset + 6];
				Symbol LPAREN_ = _symbols[offset + 7];
				_symbol_c = _symbols[offset + 8];
				Cases c = (Cases)_symbol_c.value;
				Symbol RPAREN_ = _symbols[offset + 9];
				c.setCasesVarList(cs);
				c.setResVarList(rs);
				return c;
			}
	 /* 30 */ case 30:
			{
				// NOT applied to a parenthesised formula.
				Symbol NOT = _symbols[offset + 1];
				Symbol LPAREN = _symbols[offset + 2];
				_symbol_formula = _symbols[offset + 3];
				Formula formula = (Formula)_symbol_formula.value;
				Symbol RPAREN = _symbols[offset + 4];
				return new Negation(formula);
			}
	 /* 31 */ case 31:
			{
				// NOT applied directly to a unit, without parentheses.
				Symbol NOT = _symbols[offset + 1];
				_symbol_unit = _symbols[offset + 2];
				Formula unit = (Formula)_symbol_unit.value;
				return new Negation(unit);
			}
	 /* 32 */ case 32:
			{
				// The chain of branches becomes the Cases node.
				_symbol_cases_branches = _symbols[offset + 1];
				Cases cases_branches = (Cases)_symbol_cases_branches.value;
				return cases_branches;
			}
	 /* 33 */ case 33:
			{
				// A final else formula becomes a branch with guard true, appended after all
				// earlier branches.
				_symbol_cases_branches = _symbols[offset + 1];
				Cases cases_branches = (Cases)_symbol_cases_branches.value;
				Symbol ELSE = _symbols[offset + 2];
				_symbol_formula = _symbols[offset + 3];
				Formula formula = (Formula)_symbol_formula.value;
				cases_branches.addBranch(new Branch(Formula.getTrue(), formula));
				return cases_branches;
			}
	 /* 34 */ case 34:
			{
				// Else followed by another guarded branch is appended in order, which chains
				// else-if style branches onto the same Cases node.
				_symbol_cases_branches = _symbols[offset + 1];
				Cases cases_branches = (Cases)_symbol_cases_branches.value;
				Symbol ELSE = _symbols[offset + 2];
				_symbol_branch_gc = _symbols[offset + 3];
				Branch branch_gc = (Branch)_symbol_branch_gc.value;
				cases_branches.addBranch(branch_gc);
				return cases_branches;
			}
	 /* 35 */ case 35:
			{
				// The first guarded branch creates the Cases node with empty variable lists, which
				// rule 29 replaces.
				_symbol_branch_gc = _symbols[offset + 1];
				Branch branch_gc = (Branch)_symbol_branch_gc.value;
				return new Cases(new List<CaseVarName>(), new List<CaseVarName>(), new List().add(branch_gc));
			}
	 /* 36 */ case 36:
			{
				// A branch is guard ARROW consequence.
				_symbol_g = _symbols[offset + 1];
				Formula g = (Formula)_symbol_g.value;
				Symbol ARROW = _symbols[offset + 2];
				_symbol_c = _symbols[offset + 3];
				Formula c = (Formula)_symbol_c.value;
				return new Branch(g, c);
			}
	 /* 37 */ case 37:
			{
				// Case variable list: either a non-empty list or, through rule 38, an empty one.
				_symbol_cases_vars_ne = _symbols[offset + 1];
				List cases_vars_ne = (List)_symbol_cases_vars_ne.value;
				return cases_vars_ne;
			}
	 /* 38 */ case 38:
			{
				return new List<CaseVarName>();
			}
	 /* 39 */ case 39:
			{
				// Comma-separated identifiers are appended left to right as CaseVarName nodes.
				_symbol_is = _symbols[offset + 1];
				List is = (List)_symbol_is.value;
				Symbol COMMA = _symbols[offset + 2];
				Symbol i = _symbols[offset + 3];
				return is.add(new CaseVarName((String)i.value));
			}
	 /* 40 */ case 40:
			{
				// The first identifier starts the list.
				Symbol i = _symbols[offset + 1];
				return new List<CaseVarName>().add(new CaseVarName((String)i.value));
			}
	 /* 41 */ case 41:
			{
				// Unit alternatives: an atom, a hierarchical formula, or a comparison chain.
				_symbol_atom = _symbols[offset + 1];
				Atom atom = (Atom)_symbol_atom.value;
				return atom;
			}
	 /* 42 */ case 42:
			{
				_symbol_hier_frm = _symbols[offset + 1];
				Formula hier_frm = (Formula)_symbol_hier_frm.value;
				return hier_frm;
			}
	 /* 43 */ case 43:
			{
				// A comparison chain is a list of comparisons (see rule 83), wrapped here so that
				// every comparison must hold.
				_symbol_arith_frm = _symbols[offset + 1];
				List arith_frm = (List)_symbol_arith_frm.value;
				return new Conjunction(arith_frm);
			}
	 /* 44 */ case 44:
			{
				// Atom with empty parentheses: no arguments, zero keys, not a bijection.
				_symbol_predicate_expr = _symbols[offset + 1];
				Expr predicate_expr = (Expr)_symbol_predicate_expr.value;
				Symbol LPAREN = _symbols[offset + 2];
				Symbol RPAREN = _symbols[offset + 3];
				return new Atom(new List<Expr>(), 0, false, predicate_expr);
			}
	 /* 45 */ case 45:
			{
				// Atom with arguments: the ArgList from rules 69 to 74 supplies the argument list,
				// the number of key arguments and the bijection flag.
				_symbol_predicate_expr = _symbols[offset + 1];
				Expr predicate_expr = (Expr)_symbol_predicate_expr.value;
				Symbol LPAREN = _symbols[offset + 2];
				_symbol_argument_list = _symbols[offset + 3];
				ArgList argument_list = (ArgList)_symbol_argument_list.value;
				Symbol RPAREN = _symbols[offset + 4];
				boolean bijection = argument_list.isBijection();
				List args = argument_list.args();
				int keys = argument_list.keys();
				return new Atom(args, keys, bijection, predicate_expr);
			}
	 /* 46 */ case 46:
			{
				// Delta-marked atom with no arguments; the delta kind comes from rules 63 to 65,
				// wrapped in a SymbolWrapper.
				_symbol_delta = _symbols[offset + 1];
				SymbolWrapper delta = (SymbolWrapper)_symbol_delta.value;
				_symbol_predicate_expr = _symbols[offset + 2];
				Expr predicate_expr = (Expr)_symbol_predicate_expr.value;
				Symbol LPAREN = _symbols[offset + 3];
				Symbol RPAREN = _symbols[offset + 4];
				return new DeltaAtom(new List<Expr>(), 0, false, predicate_expr, (Delta)delta.getValue());
			}
	 /* 47 */ case 47:
			{
				// Delta-marked atom with arguments, taking keys and bijection from the ArgList as
				// in rule 45.
				_symbol_delta = _symbols[offset + 1];
				SymbolWrapper delta = (SymbolWrapper)_symbol_delta.value;
				_symbol_predicate_expr = _symbols[offset + 2];
				Expr predicate_expr = (Expr)_symbol_predicate_expr.value;
				Symbol LPAREN = _symbols[offset + 3];
				_symbol_argument_list = _symbols[offset + 4];
				ArgList argument_list = (ArgList)_symbol_argument_list.value;
				Symbol RPAREN = _symbols[offset + 5];
				boolean bijection = argument_list.isBijection();
				List args = argument_list.args();
				int keys = argument_list.keys();
				return new DeltaAtom(args, keys, bijection, predicate_expr, (Delta)delta.getValue());
			}
	 /* 48 */ case 48:
			{
				// A predicate expression is either a plain name or a name with a stage suffix.
				_symbol_name = _symbols[offset + 1];
				ParseName name = (ParseName)_symbol_name.value;
				return name;
			}
	 /* 49 */ case 49:
			{
				// Rebuilds the name as a StagedParseName from the name's text and the stage.
				_symbol_name = _symbols[offset + 1];
				ParseName name = (ParseName)_symbol_name.value;
				_symbol_stage = _symbols[offset + 2];
				StageSuffix stage = (StageSuffix)_symbol_stage.value;
				return new StagedParseName(name.getName(), stage);
			}
	 /* 50 */ case 50:
			{
				// Single identifier as a predicate name.
				Symbol i = _symbols[offset + 1];
				return new ParseName((String)i.value);
			}
	 /* 51 */ case 51:
			{
				// Identifier immediately followed by a stage suffix.
				Symbol i = _symbols[offset + 1];
				_symbol_stage = _symbols[offset + 2];
				StageSuffix stage = (StageSuffix)_symbol_stage.value;
				return new StagedParseName((String)i.value, stage);
			}
	 /* 52 */ case 52:
			{
				// Parenthesised pair separated by a backslash builds a DiffExpr of the two
				// predicate expressions.
				Symbol LPAREN = _symbols[offset + 1];
				_symbol_pe1 = _symbols[offset + 2];
				Expr pe1 = (Expr)_symbol_pe1.value;
				Symbol BACKSLASH = _symbols[offset + 3];
				_symbol_pe2 = _symbols[offset + 4];
				Expr pe2 = (Expr)_symbol_pe2.value;
				Symbol RPAREN = _symbols[offset + 5];
				return new DiffExpr(pe1, pe2);
			}
	 /* 53 */ case 53:
			{
				// Rules 53 to 59 build functional applications p[...]: empty brackets, an
				// expression list, a single name, or a staged name, optionally followed by a stage
				// suffix that wraps the whole application in a StagedExpr.
				_symbol_predicate_expr = _symbols[offset + 1];
				Expr predicate_expr = (Expr)_symbol_predicate_expr.value;
				Symbol LBRACKET = _symbols[offset + 2];
				Symbol RBRACKET = _symbols[offset + 3];
				return new Application(predicate_expr, new List<Expr>());
			}
	 /* 54 */ case 54:
			{
				_symbol_predicate_expr = _symbols[offset + 1];
				Expr predicate_expr = (Expr)_symbol_predicate_expr.value;
				Symbol LBRACKET = _symbols[offset + 2];
				_symbol_hexpr_l = _symbols[offset + 3];
				List hexpr_l = (List)_symbol_hexpr_l.value;
				Symbol RBRACKET = _symbols[offset + 4];
				return new Application(predicate_expr, hexpr_l);
			}
	 /* 55 */ case 55:
			{
				// A single name inside brackets is kept as its ParseName rather than going through
				// the general expression list.
				_symbol_predicate_expr = _symbols[offset + 1];
				Expr predicate_expr = (Expr)_symbol_predicate_expr.value;
				Symbol LBRACKET = _symbols[offset + 2];
				_symbol_name = _symbols[offset + 3];
				ParseName name = (ParseName)_symbol_name.value;
				Symbol RBRACKET = _symbols[offset + 4];
				return new Application(predicate_expr, (new List()).add(name));
			}
	 /* 56 */ case 56:
			{
				// A staged name inside brackets is rebuilt as a StagedParseName, as in rule 49.
				_symbol_predicate_expr = _symbols[offset + 1];
				Expr predicate_expr = (Expr)_symbol_predicate_expr.value;
				Symbol LBRACKET = _symbols[offset + 2];
				_symbol_name = _symbols[offset + 3];
				ParseName name = (ParseName)_symbol_name.value;
				_symbol_stage = _symbols[offset + 4];
				StageSuffix stage = (StageSuffix)_symbol_stage.value;
				Symbol RBRACKET = _symbols[offset + 5];
				return new Application(predicate_expr, (new List()).add(new StagedParseName(name.getName(), stage)));
			}
	 /* 57 */ case 57:
			{
				// Expression list in brackets with a stage suffix after the closing bracket; the
				// stage applies to the whole application.
				_symbol_predicate_expr = _symbols[offset + 1];
				Expr predicate_expr = (Expr)_symbol_predicate_expr.value;
				Symbol LBRACKET = _symbols[offset + 2];
				_symbol_hexpr_l = _symbols[offset + 3];
				List hexpr_l = (List)_symbol_hexpr_l.value;
				Symbol RBRACKET = _symbols[offset + 4];
				_symbol_stage = _symbols[offset + 5];
				StageSuffix stage = (StageSuffix)_symbol_stage.value;
				return new StagedExpr(new Application(predicate_expr, hexpr_l), stage);
			}
	 /* 58 */ case 58:
			{
				// Single name in brackets with a stage suffix after the brackets.
				_symbol_predicate_expr = _symbols[offset + 1];
				Expr predicate_expr = (Expr)_symbol_predicate_expr.value;
				Symbol LBRACKET = _symbols[offset + 2];
				_symbol_name = _symbols[offset + 3];
				ParseName name = (ParseName)_symbol_name.value;
				Symbol RBRACKET = _symbols[offset + 4];
				_symbol_stage = _symbols[offset + 5];
				StageSuffix stage = (StageSuffix)_symbol_stage.value;
				return new StagedExpr(new Application(predicate_expr, (new List()).add(name)), stage);
			}
	 /* 59 */ case 59:
			{
				// Two stages: stage belongs to the name inside the brackets and s to the whole
				// application.
				_symbol_predicate_expr = _symbols[offset + 1];
				Expr predicate_expr = (Expr)_symbol_predicate_expr.value;
				Symbol LBRACKET = _symbols[offset + 2];
				_symbol_name = _symbols[offset + 3];
				ParseName name = (ParseName)_symbol_name.value;
				_symbol_stage = _symbols[offset + 4];
				StageSuffix stage = (StageSuffix)_symbol_stage.value;
				Symbol RBRACKET = _symbols[offset + 5];
				_symbol_s = _symbols[offset + 6];
				StageSuffix s = (StageSuffix)_symbol_s.value;
				return new StagedExpr(new Application(predicate_expr, (new List()).add(new StagedParseName(name.getName(), stage))), s);
			}
	 /* 60 */ case 60:
			{
				// A name made of colon-joined pieces passes through as one ParseName.
				_symbol_name_piece_l = _symbols[offset + 1];
				ParseName name_piece_l = (ParseName)_symbol_name_piece_l.value;
				return name_piece_l;
			}
	 /* 61 */ case 61:
			{
				// Colon-joined names are built left to right by editing the text in place: for
				// a:b:c, rule 62 makes "a:b" and this rule then makes "a:b:c" on the same node.
				_symbol_f = _symbols[offset + 1];
				ParseName f = (ParseName)_symbol_f.value;
				Symbol COLON = _symbols[offset + 2];
				_symbol_i = _symbols[offset + 3];
				String i = (String)_symbol_i.value;
				f.setName(f.getName() + ":" + i);
				return f;
			}
	 /* 62 */ case 62:
			{
				// The first two pieces of a colon-joined name form a new ParseName.
				Symbol l = _symbols[offset + 1];
				Symbol COLON = _symbols[offset + 2];
				_symbol_r = _symbols[offset + 3];
				String r = (String)_symbol_r.value;
				return new ParseName((String)l.value + ":" + r);
			}
	 /* 63 */ case 63:
			{
				// Rules 63 to 65 map the delta prefix to a Delta value: PLUS to INSERT, MINUS to
				// DELETE, UPSERT to UPSERT. It is wrapped in a SymbolWrapper so it can travel as a
				// symbol value.
				Symbol PLUS = _symbols[offset + 1];
				return SymbolWrapper.newInstance(Delta.INSERT);
			}
	 /* 64 */ case 64:
			{
				Symbol MINUS = _symbols[offset + 1];
				return SymbolWrapper.newInstance(Delta.DELETE);
			}
	 /* 65 */ case 65:
			{
				Symbol UPSERT = _symbols[offset + 1];
				return SymbolWrapper.newInstance(Delta.UPSERT);
			}
	 /* 66 */ case 66:
			{
				// Name piece from a single identifier.
				Symbol i = _symbols[offset + 1];
				return new ParseName((String)i.value);
			}
	 /* 67 */ case 67:
			{
				// The name after AT becomes the stage suffix; rule 67 passes a name through
				// unchanged.
				_symbol_n = _symbols[offset + 1];
				ParseName n = (ParseName)_symbol_n.value;
				return n;
			}
	 /* 68 */ case 68:
			{
				Symbol AT = _symbols[offset + 1];
				_symbol_n = _symbols[offset + 2];
				ParseName n = (ParseName)_symbol_n.value;
				return new StageSuffix(n.getName());
			}
	 /* 69 */ case 69:
			{
				// Argument list with no semicolon: every expression is a key and the value list is
				// empty.
				_symbol_expr_l = _symbols[offset + 1];
				List expr_l = (List)_symbol_expr_l.value;
				return new ArgList(expr_l, new List<Expr>(), false);
			}
	 /* 70 */ case 70:
			{
				// A trailing semicolon with nothing after it gives the same result as rule 69.
				_symbol_expr_l = _symbols[offset + 1];
				List expr_l = (List)_symbol_expr_l.value;
				Symbol SEMICOLON = _symbols[offset + 2];
				return new ArgList(expr_l, new List<Expr>(), false);
			}
	 /* 71 */ case 71:
			{
				// Leading semicolon: no keys, all expressions are values.
				Symbol SEMICOLON = _symbols[offset + 1];
				_symbol_l = _symbols[offset + 2];
				List l = (List)_symbol_l.value;
				return new ArgList(new List<Expr>(), l, false);
			}
	 /* 72 */ case 72:
			{
				// Keys before the semicolon and values after it.
				_symbol_l = _symbols[offset + 1];
				List l = (List)_symbol_l.value;
				Symbol SEMICOLON = _symbols[offset + 2];
				_symbol_r = _symbols[offset + 3];
				List r = (List)_symbol_r.value;
				return new ArgList(l, r, false);
			}
	 /* 73 */ case 73:
			{
				// Colon form l:r with two identifiers sets the bijection flag, with one key and
				// one value.
				Symbol l = _symbols[offset + 1];
				Symbol COLON = _symbols[offset + 2];
				Symbol r = _symbols[offset + 3];
				return new ArgList(new List().add(new ParseName((String)l.value)),
								   new List().add(new ParseName((String)r.value)),
								   true);
			}
	 /* 74 */ case 74:
			{
				// Colon form whose right side is a constant; also sets the bijection flag.
				Symbol l = _symbols[offset + 1];
				Symbol COLON = _symbols[offset + 2];
				_symbol_r = _symbols[offset + 3];
				Constant r = (Constant)_symbol_r.value;
				return new ArgList(new List().add(new ParseName((String)l.value)),
								   new List().add(r),
								   true);
			}
	 /* 75 */ case 75:
			{
				// Comma-separated expressions are appended in source order.
				_symbol_expr_l = _symbols[offset + 1];
				List expr_l = (List)_symbol_expr_l.value;
				Symbol COMMA = _symbols[offset + 2];
				_symbol_expr = _symbols[offset + 3];
				Expr expr = (Expr)_symbol_expr.value;
				return expr_l.add(expr);
			}
	 /* 76 */ case 76:
			{
				// The first expression starts the list.
				_symbol_expr = _symbols[offset + 1];
				Expr expr = (Expr)_symbol_expr.value;
				return new List<Expr>().add(expr);
			}
	 /* 77 */ case 77:
			{
				// Rules 77 to 82 each produce a one-element list holding a single comparison, so
				// that rule 83 can extend it into a chain.
				_symbol_l = _symbols[offset + 1];
				Expr l = (Expr)_symbol_l.value;
				Symbol EQ = _symbols[offset + 2];
				_symbol_r = _symbols[offset + 3];
				Expr r = (Expr)_symbol_r.value;
				return new List<>().add(new Eq(l, r));
			}
	 /* 78 */ case 78:
			{
				// Inequality as a one-element comparison list.
				_symbol_l = _symbols[offset + 1];
				Expr l = (Expr)_symbol_l.value;
				Symbol NE = _symbols[offset + 2];
				_symbol_r = _symbols[offset + 3];
				Expr r = (Expr)_symbol_r.value;
				return new List<>().add(new Ne(l, r));
			}
	 /* 79 */ case 79:
			{
				// Less-than as a one-element comparison list.
				_symbol_l = _symbols[offset + 1];
				Expr l = (Expr)_symbol_l.value;
				Symbol LT = _symbols[offset + 2];
				_symbol_r = _symbols[offset + 3];
				Expr r = (Expr)_symbol_r.value;
				return new List<>().add(new Lt(l, r));
			}
	 /* 80 */ case 80:
			{
				// Greater-than as a one-element comparison list.
				_symbol_l = _symbols[offset + 1];
				Expr l = (Expr)_symbol_l.value;
				Symbol GT = _symbols[offset + 2];
				_symbol_r = _symbols[offset + 3];
				Expr r = (Expr)_symbol_r.value;
				return new List<>().add(new Gt(l, r));
			}
	 /* 81 */ case 81:
			{
				// Greater-or-equal as a one-element comparison list.
				_symbol_l = _symbols[offset + 1];
				Expr l = (Expr)_symbol_l.value;
				Symbol GE = _symbols[offset + 2];
				_symbol_r = _symbols[offset + 3];
				Expr r = (Expr)_symbol_r.value;
				return new List<>().add(new Ge(l, r));
			}
	 /* 82 */ case 82:
			{
				// Less-or-equal as a one-element comparison list.
				_symbol_l = _symbols[offset + 1];
				Expr l = (Expr)_symbol_l.value;
				Symbol LE = _symbols[offset + 2];
				_symbol_r = _symbols[offset + 3];
				Expr r = (Expr)_symbol_r.value;
				return new List<>().add(new Le(l, r));
			}
	 /* 83 */ case 83:
			{
				// Extends a chain a < b < c into pairwise comparisons that share one fresh name.
				// Start: list [Lt(a,b)], comp_op an empty Lt, expr c.
				_symbol_arith_frm = _symbols[offset + 1];
				List arith_frm = (List)_symbol_arith_frm.value;
				_symbol_comp_op = _symbols[offset + 2];
				Comparison comp_op = (Comparison)_symbol_comp_op.value;
				_symbol_expr = _symbols[offset + 3];
				Expr expr = (Expr)_symbol_expr.value;
			
					// Chain the comparison: bind the previous right-hand side to a fresh name
					int last = arith_frm.getNumChildNoTransform() - 1;
					// The last comparison in the list is the one whose right side is shared with
					// the new comparison.
					ASTNode node = arith_frm.getChildNoTransform(last);
					Comparison c = (Comparison)node;
					// The copy of b is taken before setRhs replaces it, so b survives as its own
					// node; the trace continues with fresh name t.
					Expr e = (Expr)c.getRhsNoTransform().fullCopy();
					String tmpName = ASTNode.globalFreshName();
					// The previous comparison becomes Lt(a, t), and the empty operator from rules
					// 84 to 87 becomes Lt(t, c).
					c.setRhs(new ParseName(tmpName));
                	comp_op.setLhs(new ParseName(tmpName));
                	comp_op.setRhs(expr);
					// The result is [Lt(a,t), Eq(b,t), Lt(t,c)], so b is written once and later
					// chain links compare against t.
					return arith_frm.add(new Eq(e, new ParseName(tmpName))).add(comp_op);

			}
	 /* 84 */ case 84:
			{
				// Rules 84 to 87 build comparison nodes without operands; rule 83 is the only
				// place that fills them in.
				Symbol LT = _symbols[offset + 1];
				return new Lt();
			}
	 /* 85 */ case 85:
			{
				Symbol GT = _symbols[offset + 1];
				return new Gt();
			}
	 /* 86 */ case 86:
			{
				Symbol LE = _symbols[offset + 1];
				return new Le();
			}
	 /* 87 */ case 87:
			{
				Symbol GE = _symbols[offset + 1];
				return new Ge();
			}
	 /* 88 */ case 88:
			{
				// Expression precedence: orelse over additive over multiplicative over unary.
				_symbol_add_expr = _symbols[offset + 1];
				Expr add_expr = (Expr)_symbol_add_expr.value;
				return add_expr;
			}
	 /* 89 */ case 89:
			{
				// Orelse of two expressions.
				_symbol_l = _symbols[offset + 1];
				Expr l = (Expr)_symbol_l.value;
				Symbol ORELSE = _symbols[offset + 2];
				_symbol_r = _symbols[offset + 3];
				Expr r = (Expr)_symbol_r.value;
				return new Orelse(l, r);
			}
	 /* 90 */ case 90:
			{
				_symbol_mult_expr = _symbols[offset + 1];
				Expr mult_expr = (Expr)_symbol_mult_expr.value;
				return mult_expr;
			}
	 /* 91 */ case 91:
			{
				// Addition of two expressions.
				_symbol_l = _symbols[offset + 1];
				Expr l = (Expr)_symbol_l.value;
				Symbol PLUS = _symbols[offset + 2];
				_symbol_r = _symbols[offset + 3];
				Expr r = (Expr)_symbol_r.value;
				return new Plus(l, r);
			}
	 /* 92 */ case 92:
			{
				// Subtraction of two expressions.
				_symbol_l = _symbols[offset + 1];
				Expr l = (Expr)_symbol_l.value;
				Symbol MINUS = _symbols[offset + 2];
				_symbol_r = _symbols[offset + 3];
				Expr r = (Expr)_symbol_r.value;
				return new Minus(l, r);
			}
	 /* 93 */ case 93:
			{
				_symbol_unary_expr = _symbols[offset + 1];
				Expr unary_expr = (Expr)_symbol_unary_expr.value;
				return unary_expr;
			}
	 /* 94 */ case 94:
			{
				// Multiplication of two expressions.
				_symbol_l = _symbols[offset + 1];
				Expr l = (Expr)_symbol_l.value;
				Symbol STAR = _symbols[offset + 2];
				_symbol_r = _symbols[offset + 3];
				Expr r = (Expr)_symbol_r.value;
				return new Multiply(l, r);
			}
	 /* 95 */ case 95:
			{
				// Division of two expressions.
				_symbol_l = _symbols[offset + 1];
				Expr l = (Expr)_symbol_l.value;
				Symbol SLASH = _symbols[offset + 2];
				_symbol_r = _symbols[offset + 3];
				Expr r = (Expr)_symbol_r.value;
				return new Divide(l, r);
			}
	 /* 96 */ case 96:
			{
				// Unary expression alternatives: constant, variable name, application, or
				// parenthesised expression.
				_symbol_constant = _symbols[offset + 1];
				Constant constant = (Constant)_symbol_constant.value;
				return constant;
			}
	 /* 97 */ case 97:
			{
				// A variable becomes a ParseName holding the token text.
				Symbol v = _symbols[offset + 1];
				return new ParseName((String)v.value);
			}
	 /* 98 */ case 98:
			{
				_symbol_app_expr = _symbols[offset + 1];
				Application app_expr = (Application)_symbol_app_expr.value;
				return app_expr;
			}
	 /* 99 */ case 99:
			{
				// Parentheses only group expressions.
				Symbol LPAREN = _symbols[offset + 1];
				_symbol_expr = _symbols[offset + 2];
				Expr expr = (Expr)_symbol_expr.value;
				Symbol RPAREN = _symbols[offset + 3];
				return expr;
			}
	 /* 100 */ case 100:
			{
				// Rules 100 to 103 are the application forms used inside expressions, with and
				// without a delta prefix; the delta forms build DeltaApplication nodes.
				_symbol_predicate_expr = _symbols[offset + 1];
				Expr predicate_expr = (Expr)_symbol_predicate_expr.value;
				Symbol LBRACKET = _symbols[offset + 2];
				Symbol RBRACKET = _symbols[offset + 3];
				return new Application(predicate_expr, new List<Expr>());
			}
	 /* 101 */ case 101:
			{
				// Delta-prefixed application with empty brackets.
				_symbol_delta = _symbols[offset + 1];
				SymbolWrapper delta = (SymbolWrapper)_symbol_delta.value;
				_symbol_predicate_expr = _symbols[offset + 2];
				Expr predicate_expr = (Expr)_symbol_predicate_expr.value;
				Symbol LBRACKET = _symbols[offset + 3];
				Symbol RBRACKET = _symbols[offset + 4];
				return new DeltaApplication(predicate_expr, new List<Expr>(), (Delta)delta.getValue());
			}
	 /* 102 */ case 102:
			{
				// Application with bracketed expressions.
				_symbol_predicate_expr = _symbols[offset + 1];
				Expr predicate_expr = (Expr)_symbol_predicate_expr.value;
				Symbol LBRACKET = _symbols[offset + 2];
				_symbol_hexpr_l = _symbols[offset + 3];
				List hexpr_l = (List)_symbol_hexpr_l.value;
				Symbol RBRACKET = _symbols[offset + 4];
				return new Application(predicate_expr, hexpr_l);
			}
	 /* 103 */ case 103:
			{
				// Delta-prefixed application with bracketed expressions.
				_symbol_delta = _symbols[offset + 1];
				SymbolWrapper delta = (SymbolWrapper)_symbol_delta.value;
				_symbol_predicate_expr = _symbols[offset + 2];
				Expr predicate_expr = (Expr)_symbol_predicate_expr.value;
				Symbol LBRACKET = _symbols[offset + 3];
				_symbol_hexpr_l = _symbols[offset + 4];
				List hexpr_l = (List)_symbol_hexpr_l.value;
				Symbol RBRACKET = _symbols[offset + 5];
				return new DeltaApplication(predicate_expr, hexpr_l, (Delta)delta.getValue());
			}
	 /* 104 */ case 104:
			{
				// Literal constants keep their token, or for date-times its trimmed text.
				Symbol STRING_CONSTANT = _symbols[offset + 1];
				return new StringConstant(STRING_CONSTANT);
			}
	 /* 105 */ case 105:
			{
				_symbol_boolean_constant = _symbols[offset + 1];
				Constant boolean_constant = (Constant)_symbol_boolean_constant.value;
				return boolean_constant;
			}
	 /* 106 */ case 106:
			{
				_symbol_number = _symbols[offset + 1];
				Constant number = (Constant)_symbol_number.value;
				return number;
			}
	 /* 107 */ case 107:
			{
				Symbol dt = _symbols[offset + 1];
				// Removes the first and last character of the token text, e.g. a value of length
				// 12 keeps the 10 characters in between.
				return new DateTimeConstant(((String)dt.value).substring(1, ((String)dt.value).length() - 1));
			}
	 /* 108 */ case 108:
			{
				// Boolean literal true, kept with its token.
				Symbol BOOL_TRUE = _symbols[offset + 1];
				return new BooleanConstant(BOOL_TRUE);
			}
	 /* 109 */ case 109:
			{
				// Boolean literal false, kept with its token.
				Symbol BOOL_FALSE = _symbols[offset + 1];
				return new BooleanConstant(BOOL_FALSE);
			}
	 /* 110 */ case 110:
			{
				// Real literal built from the token text.
				Symbol c = _symbols[offset + 1];
				return new RealConstant((String)c.value);
			}
	 /* 111 */ case 111:
			{
				Symbol MINUS = _symbols[offset + 1];
				Symbol c = _symbols[offset + 2];
				// A leading MINUS is folded into the literal text, e.g. "2.5" becomes "-2.5", so
				// negative constants need no unary minus node; rules 113 and 115 do the same for
				// decimals and integers.
				return new RealConstant("-" + (String)c.value);
			}
	 /* 112 */ case 112:
			{
				Symbol c = _symbols[offset + 1];
				// Decimal literal built from the token text.
				return new DecimalConstant((String)c.value);
			}
	 /* 113 */ case 113:
			{
				Symbol MINUS = _symbols[offset + 1];
				Symbol c = _symbols[offset + 2];
				// Negative decimal literal, folded into the text as in rule 111.
				return new DecimalConstant("-" + (String)c.value);
			}
	 /* 114 */ case 114:
			{
				// Integer literal built from the token text.
				Symbol c = _symbols[offset + 1];
				return new IntegerConstant((String)c.value);
			}
	 /* 115 */ case 115:
			{
				Symbol MINUS = _symbols[offset + 1];
				Symbol c = _symbols[offset + 2];
				// Negative integer literal, folded into the text as in rule 111.
				return new IntegerConstant("-" + (String)c.value);
			}
	 /* 116 */ case 116:
	 /* 117 */ case 117:
	 /* 118 */ case 118:
	 /* 119 */ case 119:
	 /* 120 */ case 120:
	 /* 121 */ case 121:
	 /* 122 */ case 122:
	 /* 123 */ case 123:
	 /* 124 */ case 124:
	 /* 125 */ case 125:
	 /* 126 */ case 126:
	 /* 127 */ case 127:
	 /* 128 */ case 128:
	 /* 129 */ case 129:
	 /* 130 */ case 130:
	 /* 131 */ case 131:
	 /* 132 */ case 132:
			// Single-symbol productions pass their symbol through unchanged
			return _symbols[offset + 1];
	 /* 133 */ case 133:
			{
				// Hierarchical body: comma-separated hierarchical atoms appended in order.
				_symbol_hier_body = _symbols[offset + 1];
				List hier_body = (List)_symbol_hier_body.value;
				Symbol COMMA = _symbols[offset + 2];
				_symbol_hier_atom = _symbols[offset + 3];
				HierarchicalAtom hier_atom = (HierarchicalAtom)_symbol_hier_atom.value;
				return hier_body.add(hier_atom);
			}
	 /* 134 */ case 134:
			{
				// The first hierarchical atom starts the body list.
				_symbol_hier_atom = _symbols[offset + 1];
				HierarchicalAtom hier_atom = (HierarchicalAtom)_symbol_hier_atom.value;
				return new List<HierarchicalAtom>().add(hier_atom);
			}
	 /* 135 */ case 135:
			{
				// An atom followed by a braced body becomes a HierarchicalFrm whose body atoms are
				// joined as one Conjunction.
				_symbol_atom = _symbols[offset + 1];
				Atom atom = (Atom)_symbol_atom.value;
				Symbol LBRACE = _symbols[offset + 2];
				_symbol_hier_body = _symbols[offset + 3];
				List hier_body = (List)_symbol_hier_body.value;
				Symbol RBRACE = _symbols[offset + 4];
				return new HierarchicalFrm(atom, new Conjunction(hier_body));
			}
	 /* 136 */ case 136:
			{
				// A comparison chain can also head a hierarchical formula, with both sides wrapped
				// as conjunctions.
				_symbol_arith_frm = _symbols[offset + 1];
				List arith_frm = (List)_symbol_arith_frm.value;
				Symbol LBRACE = _symbols[offset + 2];
				_symbol_hier_body = _symbols[offset + 3];
				List hier_body = (List)_symbol_hier_body.value;
				Symbol RBRACE = _symbols[offset + 4];
				return new HierarchicalFrm(new Conjunction(arith_frm), new Conjunction(hier_body));
			}
	 /* 137 */ case 137:
			{
				// A parenthesised formula followed by a braced body becomes a HierarchicalFrm with
				// that formula as head.
				Symbol LPAREN = _symbols[offset + 1];
				_symbol_formula = _symbols[offset + 2];
				Formula formula = (Formula)_symbol_formula.value;
				Symbol RPAREN = _symbols[offset + 3];
				Symbol LBRACE = _symbols[offset + 4];
				_symbol_hier_body = _symbols[offset + 5];
				List hier_body = (List)_symbol_hier_body.value;
				Symbol RBRACE = _symbols[offset + 6];
				return new HierarchicalFrm(formula, new Conjunction(hier_body));
			}
	 /* 138 */ case 138:
			{
				// Hierarchical atoms follow the atom rules 44 to 47, but the bijection flag is
				// always false here.
				_symbol_predicate_expr = _symbols[offset + 1];
				Expr predicate_expr = (Expr)_symbol_predicate_expr.value;
				Symbol LPAREN = _symbols[offset + 2];
				Symbol RPAREN = _symbols[offset + 3];
				return new HierarchicalAtom(new List<Expr>(), 0, false, predicate_expr);
			}
	 /* 139 */ case 139:
			{
				// Hierarchical atom with arguments; keys come from the hierarchical argument list.
				_symbol_predicate_expr = _symbols[offset + 1];
				Expr predicate_expr = (Expr)_symbol_predicate_expr.value;
				Symbol LPAREN = _symbols[offset + 2];
				_symbol_hier_argument_list = _symbols[offset + 3];
				ArgList hier_argument_list = (ArgList)_symbol_hier_argument_list.value;
				Symbol RPAREN = _symbols[offset + 4];
				List args = hier_argument_list.args();
				int keys = hier_argument_list.keys();
				return new HierarchicalAtom(args, keys, false, predicate_expr);
			}
	 /* 140 */ case 140:
			{
				// Delta-prefixed hierarchical atom with no arguments.
				_symbol_delta = _symbols[offset + 1];
				SymbolWrapper delta = (SymbolWrapper)_symbol_delta.value;
				_symbol_predicate_expr = _symbols[offset + 2];
				Expr predicate_expr = (Expr)_symbol_predicate_expr.value;
				Symbol LPAREN = _symbols[offset + 3];
				Symbol RPAREN = _symbols[offset + 4];
				return new HierarchicalDeltaAtom(new List<Expr>(), 0, false, predicate_expr, (Delta)delta.getValue());
			}
	 /* 141 */ case 141:
			{
				// Delta-prefixed hierarchical atom with arguments.
				_symbol_delta = _symbols[offset + 1];
				SymbolWrapper delta = (SymbolWrapper)_symbol_delta.value;
				_symbol_predicate_expr = _symbols[offset + 2];
				Expr predicate_expr = (Expr)_symbol_predicate_expr.value;
				Symbol LPAREN = _symbols[offset + 3];
				_symbol_hier_argument_list = _symbols[offset + 4];
				ArgList hier_argument_list = (ArgList)_symbol_hier_argument_list.value;
				Symbol RPAREN = _symbols[offset + 5];
				List args = hier_argument_list.args();
				int keys = hier_argument_list.keys();
				return new HierarchicalDeltaAtom(args, keys, false, predicate_expr, (Delta)delta.getValue());
			}
	 /* 142 */ case 142:
			{
				// Functional form f[k1,k2] = v inside a hierarchy becomes an atom with arguments
				// [k1, k2, v] and 2 keys, keeping any delta from the application.
				_symbol_app_expr = _symbols[offset + 1];
				Application app_expr = (Application)_symbol_app_expr.value;
				Symbol EQ = _symbols[offset + 2];
				_symbol_hexpr = _symbols[offset + 3];
				Expr hexpr = (Expr)_symbol_hexpr.value;
			
					// The application's arguments become the keys, the right-hand side the value
					List args = new List<Expr>();
					// The key expressions are deep copies, so the new atom gets its own nodes
					// instead of moving them out of the application.
					for (Expr e : app_expr.getArgs()) {
						args.addChild((Expr)e.fullCopy());
					}
					// The key count is taken before the value is appended, so the value is never
					// counted as a key.
					int keys = args.getNumChild();
					args.addChild(hexpr);
					if (app_expr instanceof DeltaApplication) {
                        return new HierarchicalDeltaAtom(args, keys, false, app_expr.getExpr(), ((DeltaApplication)app_expr).getDelta());
                    } else {
                    	return new HierarchicalAtom(args, keys, false, app_expr.getExpr());
                    }

			}
	 /* 143 */ case 143:
			{
				// Rules 143 to 146 split hierarchical arguments into keys and values by semicolon,
				// in the same way as rules 69 to 72.
				_symbol_hexpr_l = _symbols[offset + 1];
				List hexpr_l = (List)_symbol_hexpr_l.value;
				return new ArgList(hexpr_l, new List<Expr>(), false);
			}
	 /* 144 */ case 144:
			{
				// A trailing semicolon gives only keys.
				_symbol_hexpr_l = _symbols[offset + 1];
				List hexpr_l = (List)_symbol_hexpr_l.value;
				Symbol SEMICOLON = _symbols[offset + 2];
				return new ArgList(hexpr_l, new List<Expr>(), false);
			}
	 /* 145 */ case 145:
			{
				// A leading semicolon gives only values.
				Symbol SEMICOLON = _symbols[offset + 1];
				_symbol_hexpr_l = _symbols[offset + 2];
				List hexpr_l = (List)_symbol_hexpr_l.value;
				return new ArgList(new List<Expr>(), hexpr_l, false);
			}
	 /* 146 */ case 146:
			{
				// Keys before the semicolon and values after it.
				_symbol_l = _symbols[offset + 1];
				List l = (List)_symbol_l.value;
				Symbol SEMICOLON = _symbols[offset + 2];
				_symbol_r = _symbols[offset + 3];
				List r = (List)_symbol_r.value;
				return new ArgList(l, r, false);
			}
	 /* 147 */ case 147:
			{
				// Comma-separated hierarchical expressions are appended in source order.
				_symbol_hexpr_l = _symbols[offset + 1];
				List hexpr_l = (List)_symbol_hexpr_l.value;
				Symbol COMMA = _symbols[offset + 2];
				_symbol_hexpr = _symbols[offset + 3];
				Expr hexpr = (Expr)_symbol_hexpr.value;
				return hexpr_l.add(hexpr);
			}
	 /* 148 */ case 148:
			{
				// The first hierarchical expression starts the list.
				_symbol_hexpr = _symbols[offset + 1];
				Expr hexpr = (Expr)_symbol_hexpr.value;
				return new List<Expr>().add(hexpr);
			}
	 /* 149 */ case 149:
			{
				// A hierarchical expression is either an ordinary expression or a braced
				// hierarchical one.
				_symbol_expr = _symbols[offset + 1];
				Expr expr = (Expr)_symbol_expr.value;
				return expr;
			}
	 /* 150 */ case 150:
			{
				_symbol_hier_expr = _symbols[offset + 1];
				Expr hier_expr = (Expr)_symbol_hier_expr.value;
				return hier_expr;
			}
	 /* 151 */ case 151:
			{
				// A braced body with no head gets the variable name "_".
				Symbol LBRACE = _symbols[offset + 1];
				_symbol_hier_body = _symbols[offset + 2];
				List hier_body = (List)_symbol_hier_body.value;
				Symbol RBRACE = _symbols[offset + 3];
				HierarchicalExpr expr = new HierarchicalExpr();
				expr.setVar(new ParseName("_"));
				expr.setBody(new Conjunction(hier_body));
				return expr;
			}
	 /* 152 */ case 152:
			{
				// An atom followed by a braced body becomes a HierarchicalExpr with that atom as
				// its head.
				_symbol_atom = _symbols[offset + 1];
				Atom atom = (Atom)_symbol_atom.value;
				Symbol LBRACE = _symbols[offset + 2];
				_symbol_hier_body = _symbols[offset + 3];
				List hier_body = (List)_symbol_hier_body.value;
				Symbol RBRACE = _symbols[offset + 4];
				HierarchicalExpr expr = new HierarchicalExpr();
				expr.setHead(atom);
				expr.setBody(new Conjunction(hier_body));
				return expr;
			}
	 /* 153 */ case 153:
			{
				// Rules 153 to 158 repeat the rule, external-aggregate and constraint forms with a
				// level-marked arrow; the token text is parsed as the integer level, e.g. "2"
				// gives level 2, and a non-numeric text throws NumberFormatException, which parse
				// turns into UNKNOWN_SYNTAX.
				_symbol_head = _symbols[offset + 1];
				Formula head = (Formula)_symbol_head.value;
				Symbol level = _symbols[offset + 2];
				_symbol_body = _symbols[offset + 3];
				Formula body = (Formula)_symbol_body.value;
				Rule r = new Rule(head, body, Integer.parseInt((String)level.value));
				return r;
			}
	 /* 154 */ case 154:
			{
				// Level-marked rule with no body; the body becomes true.
				_symbol_head = _symbols[offset + 1];
				Formula head = (Formula)_symbol_head.value;
				Symbol level = _symbols[offset + 2];
				Rule r = new Rule(head, Formula.getTrue(), Integer.parseInt((String)level.value));
				return r;
			}
	 /* 155 */ case 155:
			{
				// Level-marked external aggregate; the operation text is trimmed as in rule 15 and
				// the level is set after construction.
				_symbol_head = _symbols[offset + 1];
				Formula head = (Formula)_symbol_head.value;
				Symbol level = _symbols[offset + 2];
				Symbol lib   = _symbols[offset + 3];
				Symbol arg   = _symbols[offset + 4];
				_symbol_body = _symbols[offset + 5];
				Formula body = (Formula)_symbol_body.value;
				String op = ((String)arg.value).substring(2, ((String)arg.value).length() - 2);
				ExternalAggregate extAgg = new ExternalAggregate(head, body, (String)lib.value, op);
				extAgg.setLevel(Integer.parseInt((String)level.value));
				return extAgg;
			}
	 /* 156 */ case 156:
			{
				// Level-marked constraint with both sides.
				_symbol_l = _symbols[offset + 1];
				Formula l = (Formula)_symbol_l.value;
				Symbol level = _symbols[offset + 2];
				_symbol_r = _symbols[offset + 3];
				Formula r = (Formula)_symbol_r.value;
				Constraint c = new Constraint(l, r, Integer.parseInt((String)level.value));
				return c;
			}
	 /* 157 */ case 157:
			{
				// Level-marked constraint with only a left side; the right side becomes true.
				_symbol_l = _symbols[offset + 1];
				Formula l = (Formula)_symbol_l.value;
				Symbol level = _symbols[offset + 2];
				return new Constraint(l, Formula.getTrue(), Integer.parseInt((String)level.value));
			}
	 /* 158 */ case 158:
			{
				// Level-marked constraint with only a right side; the left side becomes true.
				Symbol level = _symbols[offset + 1];
				_symbol_r = _symbols[offset + 2];
				Formula r = (Formula)_symbol_r.value;
				Constraint c = new Constraint(Formula.getTrue(), r, Integer.parseInt((String)level.value));
				return c;
			}
	 /* 159 */ case 159:
			{
				// Backtick followed by a braced clause list quotes code: the clauses are wrapped
				// in a QuotedCompilationUnit and returned as an expression value.
				Symbol BACKTICK = _symbols[offset + 1];
				Symbol LBRACE = _symbols[offset + 2];
				_symbol_cl = _symbols[offset + 3];
				List cl = (List)_symbol_cl.value;
				Symbol RBRACE = _symbols[offset + 4];
				QuotedCompilationUnit quotedCU = new QuotedCompilationUnit(cl);
				return new CodeExpr(quotedCU);
			}
			// A rule number with no case means the tables and this switch disagree; parse reports
			// the exception as UNKNOWN_SYNTAX.
			default:
				throw new IllegalArgumentException("unknown production #" + rule_num);
		}
	}
}
