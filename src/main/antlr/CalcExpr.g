header {
package quararix.freequery.querydata.calc;

import java.util.ArrayList;
import java.util.List;

import quararix.freequery.querydata.Calculator;
}

/**
 * The expressions of calculated fields that are not built into SQL, evaluated on the current row
 * of a result through a Calculator:
 * - numbers (1, 2.5, 1e3), strings ('it''s', "text"), null, true, false;
 * - fields: ^C_id^ (as expressions mark them), [name] or a bare name (name or alias of an output
 *   field); parameters: ^P_id^;
 * - + - * / % with parentheses, || (text concatenation), = <> != < <= > >=, and, or, not;
 * - functions: name(argument, ...), as the Calculator knows them.
 * expr() gives the value: Integer, Long, Double, java.util.Date, String, Boolean or null.
 */
class CalcExprParser extends Parser;
options {
	k = 2;
	exportVocab = CalcExpr;
	defaultErrorHandler = false;
}

tokens {
	AND = "and";
	OR = "or";
	NOT = "not";
	NULL_LITERAL = "null";
	TRUE_LITERAL = "true";
	FALSE_LITERAL = "false";
	LE;
	GE;
}

{
	private Calculator calculator;

	private String expr;

	public void setCalculator(Calculator calculator) {
		this.calculator = calculator;
	}

	/**
	 * The text being parsed, for messages.
	 */
	public void setExpr(String expr) {
		this.expr = expr;
	}

	public String getExpr() {
		return expr;
	}
}

expr returns [Object v = null]
	: v = orExpr EOF
	;

orExpr returns [Object v = null]
{ Object r; }
	: v = andExpr ( OR r = andExpr { v = calculator.or(v, r); } )*
	;

andExpr returns [Object v = null]
{ Object r; }
	: v = notExpr ( AND r = notExpr { v = calculator.and(v, r); } )*
	;

notExpr returns [Object v = null]
	: NOT v = notExpr { v = calculator.not(v); }
	| v = compareExpr
	;

compareExpr returns [Object v = null]
{ Object r; String op = null; }
	: v = addExpr
		( ( EQ { op = "="; } | NE { op = "<>"; } | LT { op = "<"; } | LE { op = "<="; }
		  | GT { op = ">"; } | GE { op = ">="; } )
		  r = addExpr { v = calculator.compare(op, v, r); }
		)?
	;

addExpr returns [Object v = null]
{ Object r; }
	: v = mulExpr
		( PLUS r = mulExpr { v = calculator.add(v, r); }
		| MINUS r = mulExpr { v = calculator.subtract(v, r); }
		| CONCAT r = mulExpr { v = calculator.concat(v, r); }
		)*
	;

mulExpr returns [Object v = null]
{ Object r; }
	: v = unaryExpr
		( STAR r = unaryExpr { v = calculator.multiply(v, r); }
		| SLASH r = unaryExpr { v = calculator.divide(v, r); }
		| PERCENT r = unaryExpr { v = calculator.mod(v, r); }
		)*
	;

unaryExpr returns [Object v = null]
	: MINUS v = unaryExpr { v = calculator.negate(v); }
	| PLUS v = unaryExpr
	| v = atom
	;

atom returns [Object v = null]
{ List args = new ArrayList(); Object a; }
	: n:NUMBER { v = calculator.number(n.getText()); }
	| s:STRING { v = calculator.string(s.getText()); }
	| b:BRACKETED { v = calculator.fieldByName(b.getText()); }
	| m:MARKER { v = calculator.marker(m.getText()); }
	| f:IDENT LPAREN
		( a = orExpr { args.add(a); } ( COMMA a = orExpr { args.add(a); } )* )?
	  RPAREN { v = calculator.call(f.getText(), args); }
	| i:IDENT { v = calculator.fieldByName(i.getText()); }
	| NULL_LITERAL { v = null; }
	| TRUE_LITERAL { v = Boolean.TRUE; }
	| FALSE_LITERAL { v = Boolean.FALSE; }
	| LPAREN v = orExpr RPAREN
	;

class CalcExprLexer extends Lexer;
options {
	k = 2;
	exportVocab = CalcExpr;
	charVocabulary = '\u0003'..'\uFFFE';
	caseSensitiveLiterals = false;
	testLiterals = false;
}

WS
	: ( ' ' | '\t' | '\r' | '\n' | '\f' ) { $setType(Token.SKIP); }
	;

LPAREN : '(' ;
RPAREN : ')' ;
COMMA : ',' ;
PLUS : '+' ;
MINUS : '-' ;
STAR : '*' ;
SLASH : '/' ;
PERCENT : '%' ;
CONCAT : "||" ;
EQ : '=' ( '=' )? ;
NE : "!=" ;
LT : '<' ( '=' { $setType(LE); } | '>' { $setType(NE); } )? ;
GT : '>' ( '=' { $setType(GE); } )? ;

NUMBER
	: ( DIGIT )+ ( '.' ( DIGIT )* )? ( EXPONENT )?
	| '.' ( DIGIT )+ ( EXPONENT )?
	;

protected DIGIT : '0'..'9' ;

protected EXPONENT : ( 'e' | 'E' ) ( '+' | '-' )? ( DIGIT )+ ;

STRING
	: '\'' ( ~'\'' | "''" )* '\''
	| '"' ( ~'"' | "\"\"" )* '"'
	;

BRACKETED : '[' ( ~']' )* ']' ;

MARKER : '^' ( ~'^' )+ '^' ;

IDENT
options { testLiterals = true; }
	: ( 'a'..'z' | 'A'..'Z' | '_' | '$' | '\u0080'..'\uFFFE' )
	  ( 'a'..'z' | 'A'..'Z' | '_' | '$' | '.' | '0'..'9' | '\u0080'..'\uFFFE' )*
	;
