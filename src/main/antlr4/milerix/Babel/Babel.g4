grammar Babel;

// Generated without listener code: BabelRuleContext hands the contexts to the committed BabelListener.
options { contextSuperClass = BabelRuleContext; }

@parser::members {
	// Every syntax error leaves an error node in the tree, so the listener's visitErrorNode rejects the rule.
	@Override
	public void notifyErrorListeners(Token offendingToken, String msg, RecognitionException e) {
		super.notifyErrorListeners(offendingToken, msg, e);
		_ctx.addErrorNode(createErrorNode(_ctx, offendingToken));
	}
}

// One statement: a directive on a target column, optionally "using" an expression, ended by ';'.
prog : ((directive ('using' expr)? | validate) eos)+ EOF ;

directive : (split | derive | removerows | drop | rename | replace | concat) (columnID | columnINT) ;

// '-' binds tighter than '+' and '/' tighter than '*', so a - b + c and a / b * c group from the left.
expr
    : '(' expr ')'                                       # bracexp
    | expr '.' ID '(' exprlist? ')'                      # funcexp
    | (uuid | pk | today) '(' ')'                        # func
    | (abs | exp | log | ceil | ln | sqrt | floor | time | month | monthname | year | day | dayofweek
      | weeknumber | quarter | trim | upper | lower | convertint | convertdouble | convertfloat
      | convertlong | dayssince | monthssince | yearssince | istodaybefore | istodayafter | istoday
      | longfromdate) '(' expr ')'                       # func
    | (pow | date | datediff | formatdate | left | right | contains | equals | daysbetween
      | monthsbetween | yearsbetween | istodaybetween) '(' expr ',' expr ')'   # func
    | (substr | extractmatchgroup) '(' expr ',' expr ',' expr ')'             # func
    | (addinterval | subinterval) '(' expr ',' expr ',' expr ',' expr ',' expr ',' expr ',' expr ')' # func
    | (format | splitter) '(' formallist ')'             # func
    | '[' exprlist? ']'                                  # array
    | <assoc=right> expr '^' expr                        # power
    | ('+' | '-') expr                                   # polarize
    | '!' expr                                           # not
    | expr '%' expr                                      # modulo
    | expr '/' expr                                      # division
    | expr '*' expr                                      # multiplication
    | expr '-' expr                                      # sububtraction
    | expr '+' expr                                      # addition
    | expr '>=' expr                                     # comparege
    | expr '<=' expr                                     # comparele
    | expr '>' expr                                      # compareg
    | expr '<' expr                                      # comparel
    | expr '==' expr                                     # compareeq
    | expr '!=' expr                                     # compareneq
    | expr '=' expr                                      # equal
    | expr '&&' expr                                     # and
    | expr '||' expr                                     # or
    | <assoc=right> expr '?' expr ':' expr               # shortifelse
    | (columnID | columnINT)                             # colterminal
    | STRING                                             # stringterminal
    | FLOAT                                              # floatterminal
    | INT                                                # integerterminal
    | 'true'                                             # trueterminal
    | 'false'                                            # falseterminal
    | 'null'                                             # nullterminal
    | 'NaN'                                              # nanterminal
    | 'Infinity'                                         # infterminal
    ;

exprlist : expr (',' expr)* ;
eos : ';' ;
formallist : parameter (',' parameter)* ;
parameter : expr ;
sublist : sub (',' sub)* ;
sub : ('+' | '-')? (INT | FLOAT) | STRING ;

split : 'split' ;
validate : 'validate' (columnID | columnINT) 'using' (range | iscategory) ;
range : 'range' '(' sub ',' sub ')' ;
iscategory : 'iscategory' '(' sublist ')' ;
derive : 'derive' ;
removerows : 'removerows' ;
drop : 'drop' ;
rename : 'rename' ;
replace : 'replace' ;
concat : 'concat' ;

abs : 'abs' ;
exp : 'exp' ;
pow : 'pow' ;
log : 'log' ;
ceil : 'ceil' ;
ln : 'ln' ;
sqrt : 'sqrt' ;
floor : 'floor' ;
date : 'date' ;
addinterval : 'addinterval' ;
subinterval : 'subinterval' ;
time : 'time' ;
datediff : 'datediff' ;
month : 'month' ;
monthname : 'monthname' ;
year : 'year' ;
day : 'day' ;
dayofweek : 'dayofweek' ;
weeknumber : 'weeknumber' ;
quarter : 'quarter' ;
trim : 'trim' ;
upper : 'upper' ;
lower : 'lower' ;
left : 'left' ;
right : 'right' ;
substr : 'substr' ;
convertint : 'convertint' ;
convertdouble : 'convertdouble' ;
convertfloat : 'convertfloat' ;
convertlong : 'convertlong' ;
contains : 'contains' ;
equals : 'equals' ;
format : 'format' ;
formatdate : 'formatdate' ;
splitter : 'splitter' ;
uuid : 'uuid' ;
pk : 'pk' ;
today : 'today' ;
daysbetween : 'daysbetween' ;
dayssince : 'dayssince' ;
monthsbetween : 'monthsbetween' ;
monthssince : 'monthssince' ;
yearsbetween : 'yearsbetween' ;
yearssince : 'yearssince' ;
istodaybetween : 'istodaybetween' ;
istodaybefore : 'istodaybefore' ;
istodayafter : 'istodayafter' ;
istoday : 'istoday' ;
longfromdate : 'longfromdate' ;
extractmatchgroup : 'extractmatchgroup' ;

// A column by name, or by its 1-based position: $3.
columnID : ID ;
columnINT : COLNUM ;

COLNUM : '$' [0-9]+ ;
ID : [a-zA-Z_] [a-zA-Z0-9_]* ;
FLOAT : [0-9]* '.' [0-9]+ ([eE] [+-]? [0-9]+)? ;
INT : [0-9]+ ;
STRING : '"' ('\\' . | ~["\\\r\n])* '"' ;
WS : [ \t\r\n]+ -> skip ;
// Any other character reaches the parser as a token it rejects, so it is a syntax error.
ERRCHAR : . ;
