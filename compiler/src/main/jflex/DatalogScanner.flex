package datalog.ast;

import beaver.Scanner;
import beaver.Symbol;

import com.dalbelix.compiler.CompilerOptions;
import com.dalbelix.compiler.ErrorMessages;
import com.dalbelix.compiler.Problem;
import com.dalbelix.datastructure.Option;

import datalog.ast.DatalogParser.Terminals;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Lexer for DatalogParser. Every token carries its text as a String value and its position as
 * 1-based line and column, the end position being the last character of the token. Lexical
 * errors are thrown as Scanner.Exception after the offending text has been consumed, so the
 * parser can report them and go on reading tokens.
 */
%%

%public
%class DatalogScanner
%extends Scanner
%function nextToken
%type Symbol
%yylexthrow Scanner.Exception
%unicode
%line
%column

%{
  private String _blockName;
  private Option<String> _optFileName = Option.<String>none();
  private final Collection<Problem> _warnings = new ArrayList<Problem>();

  private boolean _registerComments = false;
  /**
   * Comment text, delimiters included, keyed by the 1-based line the comment starts on. Comments
   * starting on the same line are joined in one entry.
   */
  private final Map<Integer, String> _comments = new LinkedHashMap<Integer, String>();

  public void setBlockName(String blockName) {
    _blockName = blockName;
  }

  public void setFileName(String fileName) {
    _optFileName = Option.some(fileName);
  }

  /**
   * The problems this scanner reports as warnings, in the order they were met.
   */
  public Collection<Problem> getWarnings() {
    return _warnings;
  }

  /**
   * When set, the comments met while scanning are kept, to be read back with comments().
   */
  public void setRegisterCommentsOption(boolean register) {
    _registerComments = register;
  }

  public Map<Integer, String> comments() {
    return _comments;
  }

  private void comment(String text) {
    if (_registerComments) {
      Integer line = yyline + 1;
      String previous = _comments.get(line);
      _comments.put(line, previous == null ? text : previous + text);
    }
  }

  /**
   * Same rule as the parser's warnings: in pedantic mode every id is reported as a WARNING,
   * otherwise only ids whose severity is WARNING are kept.
   */
  private void addWarning(ErrorMessages errorId, int line, int column, Object... errorFormatArgs) {
    Problem.Severity severity = errorId.severity();
    if (CompilerOptions.pedantic) {
      severity = Problem.Severity.WARNING;
    }
    if (severity == Problem.Severity.WARNING) {
      _warnings.add(Problem.newInstance(_blockName,
                                        _optFileName,
                                        errorId,
                                        line,
                                        column,
                                        severity,
                                        errorFormatArgs));
    }
  }

  /**
   * A Symbol position holds the column in 12 bits, so longer lines are cut at the last column it
   * can hold.
   */
  private static int position(int line, int column) {
    return Symbol.makePosition(line, Math.min(column, 4095));
  }

  private Symbol sym(short id) {
    return sym(id, yytext());
  }

  /**
   * The token just matched, with the given value. A token spanning lines (an argument string)
   * ends on its own last line.
   */
  private Symbol sym(short id, String value) {
    String text = yytext();
    int line = yyline + 1;
    int column = yycolumn + 1;
    int endLine = line;
    int endColumn = column + text.length() - 1;
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if (c == '\n' || (c == '\r' && (i + 1 == text.length() || text.charAt(i + 1) != '\n'))) {
        endLine++;
        endColumn = text.length() - 1 - i;
      }
    }
    return new Symbol(id, position(line, column), position(endLine, endColumn), value);
  }

  /**
   * The level of a static arrow such as "<--" or "--->": one less than its number of dashes.
   */
  private String level() {
    return Integer.toString(yylength() - 2);
  }

  /**
   * The content of a string literal, its quotes removed and the escapes StringConstant.pp writes
   * decoded. A backslash before any other character is kept with it.
   */
  private String string() {
    String text = yytext();
    StringBuilder sb = new StringBuilder(text.length());
    for (int i = 1; i < text.length() - 1; i++) {
      char c = text.charAt(i);
      if (c != '\\') {
        sb.append(c);
        continue;
      }
      c = text.charAt(++i);
      switch (c) {
        case 'n': sb.append('\n'); break;
        case 't': sb.append('\t'); break;
        case 'r': sb.append('\r'); break;
        case '"': sb.append('"'); break;
        case '\\': sb.append('\\'); break;
        default: sb.append('\\').append(c);
      }
    }
    return sb.toString();
  }

  private Scanner.Exception error(String message) {
    return new Scanner.Exception(yyline + 1, yycolumn + 1, message);
  }
%}

%eofval{
  return new Symbol(Terminals.EOF, position(yyline + 1, yycolumn + 1), position(yyline + 1, yycolumn + 1), "");
%eofval}

LineTerminator = \r | \n | \r\n
WhiteSpace     = {LineTerminator} | [ \t\f]

LineComment         = "//" [^\r\n]*
BlockComment        = "/*" ~"*/"
/* A block comment never closed: the rest of the input. */
UnterminatedComment = "/*" !([^]* "*/" [^]*)

Identifier  = [A-Za-z_] [A-Za-z0-9_]*
/* A predicate literal, such as `person or `lib:bar, is one name token. */
QuotedName  = "`" {Identifier} (":" {Identifier})*

Digits      = [0-9]+
Exponent    = [eE] [+-]? {Digits}
Integer     = {Digits} | "0x" [0-9A-Fa-f]+ | "0b" [01]+
Decimal     = {Digits} ("." {Digits})? "d"
Real        = {Digits} "." {Digits} {Exponent}? "f"? | {Digits} {Exponent} "f"? | {Digits} "f"

StringChar  = [^\"\\\r\n] | \\ [^\r\n]
String      = \" {StringChar}* \"
/* A string cut off by the end of its line or of the input. */
UnterminatedString = \" {StringChar}* \\?

DateTime    = "#" [^#\r\n]* "#"
ArgString   = "<<" ~">>"

%%

<YYINITIAL> {
  {WhiteSpace}          { }
  {LineComment}         { comment(yytext()); }
  {BlockComment}        { comment(yytext()); }
  {UnterminatedComment} { throw error("unterminated comment"); }

  "cases"               { return sym(Terminals.CASES); }
  "else"                { return sym(Terminals.ELSE); }
  "orelse"              { return sym(Terminals.ORELSE); }
  "true"                { return sym(Terminals.BOOL_TRUE); }
  "false"               { return sym(Terminals.BOOL_FALSE); }
  "or"                  { return sym(Terminals.OR); }
  "and"                 { return sym(Terminals.AND); }
  "not"                 { return sym(Terminals.KEYWORD_NOT); }
  "where"               { return sym(Terminals.WHERE); }
  "bitor"               { return sym(Terminals.BOOLOR); }
  "bitxor"              { return sym(Terminals.BOOLXOR); }
  "bitand"              { return sym(Terminals.BOOLAND); }
  "bitnot"              { return sym(Terminals.BOOLNOT); }

  "+="                  { return sym(Terminals.PLUS_EQ); }
  "min="                { return sym(Terminals.MIN_EQ); }
  "max="                { return sym(Terminals.MAX_EQ); }
  "and="                { return sym(Terminals.AND_EQ); }
  "or="                 { return sym(Terminals.OR_EQ); }

  {Identifier}          { return sym(Terminals.IDENTIFIER); }
  {QuotedName}          { return sym(Terminals.IDENTIFIER); }
  "`"                   { return sym(Terminals.BACKTICK); }

  {Integer}             { return sym(Terminals.INTEGER_CONSTANT); }
  {Decimal}             { return sym(Terminals.DECIMAL_CONSTANT); }
  {Real}                { return sym(Terminals.REAL_CONSTANT); }
  {String}              { return sym(Terminals.STRING_CONSTANT, string()); }
  {UnterminatedString}  { throw error("unterminated string"); }
  {DateTime}            {
                          addWarning(ErrorMessages.DATETIMELIT_DEPRECATED, yyline + 1, yycolumn + 1);
                          return sym(Terminals.DATETIME_CONSTANT);
                        }
  {ArgString}           { return sym(Terminals.ARGSTRING); }

  "<-"                  { return sym(Terminals.WHEN); }
  "<--" "-"*            { return sym(Terminals.STATIC_WHEN, level()); }
  "->"                  { return sym(Terminals.REQUIRE); }
  "--" "-"* ">"         { return sym(Terminals.STATIC_REQUIRE, level()); }
  "=>"                  { return sym(Terminals.ARROW); }

  "("                   { return sym(Terminals.LPAREN); }
  ")"                   { return sym(Terminals.RPAREN); }
  "{"                   { return sym(Terminals.LBRACE); }
  "}"                   { return sym(Terminals.RBRACE); }
  "["                   { return sym(Terminals.LBRACKET); }
  "]"                   { return sym(Terminals.RBRACKET); }
  "!"                   { return sym(Terminals.NOT); }
  "\\"                  { return sym(Terminals.BACKSLASH); }
  ":"                   { return sym(Terminals.COLON); }
  ","                   { return sym(Terminals.COMMA); }
  ";"                   { return sym(Terminals.SEMICOLON); }
  "."                   { return sym(Terminals.DOT); }
  "@"                   { return sym(Terminals.AT); }
  "^"                   { return sym(Terminals.UPSERT); }
  "+"                   { return sym(Terminals.PLUS); }
  "-"                   { return sym(Terminals.MINUS); }
  "*"                   { return sym(Terminals.STAR); }
  "/"                   { return sym(Terminals.SLASH); }
  "="                   { return sym(Terminals.EQ); }
  "!="                  { return sym(Terminals.NE); }
  "<"                   { return sym(Terminals.LT); }
  ">"                   { return sym(Terminals.GT); }
  "<="                  { return sym(Terminals.LE); }
  ">="                  { return sym(Terminals.GE); }
}

[^]                     { throw new Scanner.IllegalCharacterException(yyline + 1, yycolumn + 1, yytext()); }
