/*
 * Builds, as plain strings, the Java source of an evaluator class that a later step compiles and
 * runs against rows of cells. A caller chooses the return type at construction and calls one of
 * the generate*Function methods to put an evaluate method built around an expression into
 * evaluateFunction. It then calls generate, which joins the import block, a fixed set of helper
 * methods, that method and the closing brace. The expression text is pasted in unchanged, so it
 * must be valid Java that can use the helpers and the generated method's parameter.
 */
package milerix.Babel;

import milerix.tools.model.conversion;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExpressionTemplate{
	/**
	 * Written by generate into both the class header and the generated no-argument constructor, so
	 * a change after generate does not affect text already returned.
	 */
	private String evaluatorClassName = "Evaluator";
    /**
     * Header of the generated file: it places the class in package milerix.transform and imports
     * what the helper methods use, including DateUtils from Apache Commons Lang, which must be on
     * the classpath wherever the output is compiled.
     */
    String top = "package milerix.transform;\n\n"+
    		"import org.apache.commons.lang.time.DateUtils;\n"+
    		"import java.util.UUID;\n"+
    		"import java.util.Calendar;\n"+
    		"import java.util.regex.Matcher;\n"+
    		"import java.util.regex.Pattern;\n"+
    		"import java.util.Date;\n" +
    		"import java.util.concurrent.TimeUnit;\n"+
    		"import java.text.SimpleDateFormat;\n"+
    		"import java.util.Arrays;\n"
    		;
    String classClose = "}";
    /**
     * Database column type name given to the constructor; it is looked up in typemap to get the
     * Java type name written into the generated code.
     */
    String returnType = "";
    /**
     * Text of the one evaluate method; each generate*Function call replaces it rather than
     * appending, and until one is called it stays empty, so generate emits only the helpers.
     */
    String evaluateFunction = "";
    /**
     * Set only by the one-argument constructor; the non-split branches of both
     * generateEvaluateFunction overloads call get on it, so an instance made with the no-argument
     * constructor can only produce split or evaluate-all methods.
     */
    conversion typemap = null;

    public ExpressionTemplate(){        
    }

    public ExpressionTemplate(String areturnType){
        this.returnType = areturnType;
        this.typemap = new conversion(conversion.TypeMapping.MySQL2Java);
    }

    public String getEvaluatorClassName() {
		return evaluatorClassName;
	}

	public void setEvaluatorClassName(String evaluatorClassName) {
		this.evaluatorClassName = evaluatorClassName;
	}

	/**
	 * Chooses the method's form from the expression: a split call yields evaluate_split returning
	 * a String[], and anything else yields evaluate returning the value as a String.
	 */
	public void generateEvaluateFunction(String expr){
    	// The split test reads the text after the first dot: for cells[0].split("-",3), res[1] is
    	// split("-",3) and its first five characters are split. An expression with no dot, or a
    	// short second segment such as the 5 in 1.5, leaves prefix empty.
    	String[] res = expr.split("\\.");
    	String prefix = "";
    	if(res.length > 1 && res[1].length() >= 5)
    		prefix = res[1].substring(0, 5);
    	/*if the prefix is "split", then have to get maximum limit from the expr*/
    	if(prefix.equals("split")){
    		// Collects every run of comma, digits and closing parenthesis and keeps the last as
    		// the split limit; in cells[0].split("-",3) the only match is ,3), and dropping its
    		// first and last characters gives 3. A space after the comma prevents a match, and
    		// with no match at all get(-1) throws IndexOutOfBoundsException.
    		String REGEX = "[,]+[0-9]+[)]+";
    		Pattern p = Pattern.compile(REGEX);
    		List<String> allMatches = new ArrayList<String>();
    		Matcher m = p.matcher(expr);
    		while (m.find()) {
    			allMatches.add(m.group());
    		}
    		String limitres = allMatches.get(allMatches.size() -1);
    		String limitParam = limitres.substring(1, limitres.length() - 1);
    		// The generated code copies the split parts into an array sized by the limit and fills
    		// the remaining slots with empty strings; with limit 3 and parts a and b the result is
    		// a, b and an empty string.
    		this.evaluateFunction = "	public String[]  evaluate_split(String[] cells){\n";
    		this.evaluateFunction += "		String[] result = new String[" + limitParam + "];\n";
    		this.evaluateFunction += "		String[] partresult = " + expr + ";\n"; 
    		this.evaluateFunction += "		for (int i = 0 ; i < partresult.length; i++){\n";
    		this.evaluateFunction += "			result[i] = partresult[i];\n";
    		this.evaluateFunction += "		}\n";
    		this.evaluateFunction += "		for (int i = partresult.length ; i < " + limitParam + "; i++){\n";
    		this.evaluateFunction += "			result[i] = \"\";\n";
    		this.evaluateFunction += "		}\n";
    		this.evaluateFunction += "		return result;\n";
    		this.evaluateFunction += "	}\n";
    	}
    	else{
    		this.evaluateFunction = "	public String  evaluate(String[] cells){\n";
    		// Wraps the expression in a constructor of the mapped type, so its value must fit one
    		// of that type's constructors; a String result is returned as is and any other type
    		// through toString.
    		this.evaluateFunction += "		" + this.typemap.get(this.returnType) + " ret = new " + this.typemap.get(this.returnType) + "(" + expr +");\n";
    		if(this.typemap.get(this.returnType).equals("String"))
    			this.evaluateFunction += "		return ret;\n"; 
    		else
    			this.evaluateFunction += "		return ret.toString();\n";
    		this.evaluateFunction += "	}\n";

    	}
    } 
    
    /**
     * Returns the whole row: the generated code copies the input cells into a new array and adds
     * the computed value to it. Exceptions raised by the expression are caught inside the
     * generated code and do not reach its caller. isNewCol and modifiedColIndex are read only in
     * the non-split branch.
     */
    public void generateEvaluateFunction(String expr, Boolean isNewCol, int modifiedColIndex){
    	String[] res = expr.split("\\.");
    	String prefix = "";
    	if(res.length > 1 && res[1].length() >= 5)
    		prefix = res[1].substring(0, 5);
    	/*if the prefix is "split", then have to get maximum limit from the expr*/
    	if(prefix.equals("split")){
    		String REGEX = "[,]+[0-9]+[)]+";
    		Pattern p = Pattern.compile(REGEX);
    		List<String> allMatches = new ArrayList<String>();
    		Matcher m = p.matcher(expr);
    		while (m.find()) {
    			allMatches.add(m.group());
    		}
    		String limitres = allMatches.get(allMatches.size() -1);
    		String limitParam = limitres.substring(1, limitres.length() - 1);
    		this.evaluateFunction = "	public String[]  evaluate(String[] cells){\n";
    		// The output row is the input cells followed by limitParam split slots; 4 cells with
    		// limit 3 give 7 entries, and the last three come from the split.
    		this.evaluateFunction += "		String[] outcells = new String[cells.length + " + limitParam + "];\n";
    		this.evaluateFunction += "		for (int i = 0 ; i < cells.length; i++){\n";
    		this.evaluateFunction += "			outcells[i] = cells[i];\n";
    		this.evaluateFunction += "		}\n";
    		this.evaluateFunction += "		String[] result = new String[" + limitParam + "];\n";
    		this.evaluateFunction += "		String[] partresult = null;\n";
    		this.evaluateFunction += "		try{\n";
    		this.evaluateFunction += "			partresult = " + expr + ";\n";
    		// A failed split becomes an empty part array, so every split slot receives an empty
    		// string.
    		this.evaluateFunction += "		} catch (Exception e) {\n";
    		this.evaluateFunction += "			partresult = new String[0];\n";
    		this.evaluateFunction += "		}\n";
    		this.evaluateFunction += "		for (int i = 0 ; i < partresult.length; i++){\n";
    		this.evaluateFunction += "			result[i] = partresult[i];\n";
    		this.evaluateFunction += "		}\n";
    		this.evaluateFunction += "		for (int i = partresult.length ; i < " + limitParam + "; i++){\n";
    		this.evaluateFunction += "			result[i] = \"\";\n";
    		this.evaluateFunction += "		}\n";
    		this.evaluateFunction += "		for (int i = 0 ; i < " + limitParam + "; i++){\n";
    		this.evaluateFunction += "			outcells[cells.length + i] = result[i];\n";
    		this.evaluateFunction += "		}\n";
    		this.evaluateFunction += "\t\treturn outcells;\n";
    		this.evaluateFunction += "	}\n";
    	}
    	else{
    		/* Generating variable try-catch block*/
    		this.evaluateFunction = "	public String[]  evaluate(String[] cells){\n";
    		// Declared outside the try so the copy code below can read it; any exception from the
    		// expression or the constructor leaves it null.
    		this.evaluateFunction += "		" + this.typemap.get(this.returnType) + " val;\n";
    		this.evaluateFunction += "		try{\n";
    		this.evaluateFunction += "			val = new " +  this.typemap.get(this.returnType) + "(" + expr +");\n";
    		this.evaluateFunction += "		} catch (Exception e) {\n";
    		this.evaluateFunction += "			val = null;\n";
    		this.evaluateFunction += "		}\n";

    		/* Copy the input cells, then either append the value as a new column
    		 * or overwrite the column at modifiedColIndex*/
    		if(isNewCol)
    			this.evaluateFunction += "		String[] outcells = new String[cells.length + 1];\n";
    		else
    			this.evaluateFunction += "		String[] outcells = new String[cells.length];\n";
    		
    		this.evaluateFunction += "		for (int i = 0 ; i < cells.length; i++){\n";
    		this.evaluateFunction += "			outcells[i] = cells[i];\n";
    		this.evaluateFunction += "		}\n";
    		
    		// A null value is stored as null, not as the text null, so a failed evaluation shows
    		// up as a missing cell. For an overwrite, the index is written into the generated text
    		// as a literal and the array keeps the input length.
    		if(isNewCol)
    			this.evaluateFunction += "		outcells[cells.length] = (val != null) ? val.toString() : null;\n";
    		else
    			this.evaluateFunction += "		outcells[" + modifiedColIndex +   "] = (val != null) ? val.toString() : null;\n";
    		this.evaluateFunction += "		return outcells;\n";
    		this.evaluateFunction += "	}\n";
    	}
    } 

    /**
     * Uses expr as the complete method body, so it must include its own return of a String[] and
     * must refer to the parameter as cells0, not cells.
     */
    public void generateEvaluateAllFunction(String expr){
    	this.evaluateFunction = "	public String[]  evaluate(String[] cells0){\n";
        this.evaluateFunction += expr;
        this.evaluateFunction += "	}\n";
    }

    /**
     * Builds a new string from the current evaluatorClassName and evaluateFunction on each call
     * and changes no state. In the generated class, getDateObj tries its formats in list order
     * with lenient parsing off and returns the first date that parses, or null if none does. List
     * order therefore decides which reading wins, and helpers such as daysBetween that call
     * getTime on that result throw NullPointerException for text that does not parse.
     */
    public String generate(){
      	// Helpers for expressions: string functions, where substr clamps its end index to the
      	// length; date functions that parse through getDateObj and format with IW_DATE_FORMAT;
      	// regex tests; numeric conversions that return null on bad text; and UUID generators.
      	// getMonth adds one because Calendar.MONTH counts from zero, and getQuarter divides that
      	// zero-based month by three, so May gives 4 / 3 + 1 = 2. Between and Since use integer
      	// division of a millisecond difference by fixed spans, 30 days per month and 365 per year,
      	// so dates 60 days apart give 2 months and 0 years.
      	String classOpen = "public class " + evaluatorClassName + " extends Object{\n\n"+
      			"	final static SimpleDateFormat IW_DATE_FORMAT = new SimpleDateFormat(\"yyyy-MM-dd HH:mm:ss.SSS\");\n"+
      			"	final static long MILLIS_PER_DAY = 24L * 3600L * 1000L;\n"+
      			"	final static long MILLIS_PER_MONTH = 30L * 24L * 3600L * 1000L;\n"+
      			"	final static long MILLIS_PER_YEAR = 365L * 24L * 3600L * 1000L;\n\n\n" +
      			"	public " + evaluatorClassName + "(){}\n\n"+
      			"	public String trim(String t){\n"+
      			"		return t.trim();\n"+
      			"	}\n\n" +
      			"	public String lower(String t){\n"+
      			"		return t.toLowerCase();\n"+
      			"	}\n\n" +
      			"	public String upper(String t){\n"+
      			"		return t.toUpperCase();\n"+
      			"	}\n\n" +
      			"	public String left(String t, int l) {\n"+
      			"		return t.substring(0, l);\n"+
      			"	}\n\n" +
      			"	public String right(String t, int r) {\n"+
      			"		return t.substring(t.length() - r, t.length());\n"+
      			"	}\n\n"+
                "	public String substr(String t, int l, int r) {\n"+
                "		r = Math.min(r,t.length());\n"+
                "		return t.substring(l, r);\n"+
                "	}\n\n"+
      			"	public String getDate(String t, String format) throws java.text.ParseException {\n"+
      			"		return IW_DATE_FORMAT.format(new SimpleDateFormat(format).parse(t));\n"+
      			"	}\n\n"+
      			"	public String addInterval(String date, int year, int month, int day, int hour, int minute, int second) throws java.text.ParseException {\n"+
      			"		Calendar c = DateUtils.toCalendar(IW_DATE_FORMAT.parse(date));\n"+
      			"		c.add(Calendar.YEAR, year);\n"+
      			"		c.add(Calendar.MONTH, month);\n"+
      			"		c.add(Calendar.DAY_OF_MONTH, day);\n"+
      			"		c.add(Calendar.HOUR_OF_DAY, hour);\n"+
      			"		c.add(Calendar.MINUTE, minute);\n"+
      			"		c.add(Calendar.SECOND, second);\n"+
      			"		return IW_DATE_FORMAT.format(c.getTime());\n"+
      			"	}\n\n"+
      			"	public String subInterval(String date, int year, int month, int day, int hour, int minute, int second) throws java.text.ParseException {\n"+
      			"		return addInterval(date, -year, -month, -day, -hour, -minute, -second);\n"+
      			"	}\n\n"+
      			"	public String getTime(String t){\n"+
      			"		return DateUtils.toCalendar(getDateObj(t)).getTime().toString();\n"+
      			"	}\n\n"+
      			"	public String getMonth(String t){\n"+
      			"		return new Integer(DateUtils.toCalendar(getDateObj(t)).get(Calendar.MONTH) + 1).toString();\n"+
      			"	}\n\n"+
      			"	public String getMonthName(String t){\n"+
      			"		return new String(new SimpleDateFormat(\"MMMMM\").format(DateUtils.toCalendar(getDateObj(t)).getTime()).toString());\n"+
      			"	}\n\n"+
      			"	public String getYear(String t){\n"+
      			"		return new Integer(DateUtils.toCalendar(getDateObj(t)).get(Calendar.YEAR)).toString();\n"+
      			"	}\n\n"+
      			"	public String getDay(String t){\n"+
      			"		return new Integer(DateUtils.toCalendar(getDateObj(t)).get(Calendar.DAY_OF_MONTH)).toString();\n"+
      			"	}\n\n"+
                "	public String getDayOfWeek(String t){\n"+
      			"		return new Integer(DateUtils.toCalendar(getDateObj(t)).get(Calendar.DAY_OF_WEEK)).toString();\n"+
      			"	}\n\n"+
                "	public String getWeekNumber(String t){\n"+
      			"		return new Integer(DateUtils.toCalendar(getDateObj(t)).get(Calendar.WEEK_OF_YEAR)).toString();\n"+
      			"	}\n\n"+
      			"	public String getQuarter(String t){\n"+
      			"		return new Integer((DateUtils.toCalendar(getDateObj(t)).get(Calendar.MONTH) / 3) + 1).toString();\n"+
      			"	}\n\n"+
      			"	public String formatDate(String s1, String s2){\n"+
      			"		return new SimpleDateFormat(s2).format(DateUtils.toCalendar(getDateObj(s1)).getTime());\n"+
      			"	}\n\n"+
      			"	public Long daysBetween(String earlyDateStr, String laterDateStr){\n"+
      			"		return new Long((getDateObj(laterDateStr).getTime() - getDateObj(earlyDateStr).getTime()) / MILLIS_PER_DAY);\n"+
      			"	}\n\n"+
      			"	public Long daysSince(String earlyDateStr){\n"+
      			"		return new Long((new Date().getTime() - getDateObj(earlyDateStr).getTime()) / MILLIS_PER_DAY);\n"+
      			"	}\n\n"+
      			"	public Long monthsBetween(String earlyDateStr, String laterDateStr){\n"+
      			"		return new Long((getDateObj(laterDateStr).getTime() - getDateObj(earlyDateStr).getTime()) / MILLIS_PER_MONTH);\n"+
      			"	}\n\n"+
      			"	public Long monthsSince(String earlyDateStr){\n"+
      			"		return new Long((new Date().getTime() - getDateObj(earlyDateStr).getTime()) / MILLIS_PER_MONTH);\n"+
      			"	}\n\n"+
      			"	public Long yearsBetween(String earlyDateStr, String laterDateStr){\n"+
      			"		return new Long((getDateObj(laterDateStr).getTime() - getDateObj(earlyDateStr).getTime()) / MILLIS_PER_YEAR);\n"+
      			"	}\n\n"+
      			"	public Long yearsSince(String earlyDateStr){\n"+
      			"		return new Long((new Date().getTime() - getDateObj(earlyDateStr).getTime()) / MILLIS_PER_YEAR);\n"+
      			"	}\n\n"+ 
      			//Date Expressions
      			"	public Boolean isTodayBefore(String dateStr) {\n"+
      			"		return getDateObj(today()).before(getDateObj(dateStr));\n"+
      			"	}\n\n"+
      			"	public Boolean isTodayAfter(String dateStr) {\n"+
      			"		return getDateObj(today()).after(getDateObj(dateStr));\n"+
      			"	}\n\n"+
      			"	public Boolean isToday(String dateStr) {\n"+
      			"		return getDateObj(today()).equals(getDateObj(dateStr));\n"+
      			"	}\n\n"+
      			"	public Boolean isTodayBetween(String earlyDateStr, String laterDateStr) {\n"+
      			"		return (isTodayAfter(earlyDateStr) || isToday(earlyDateStr)) && (isTodayBefore(laterDateStr) || isToday(laterDateStr));\n"+
      			"	}\n\n"+
      			"	public Boolean equals(String s1, String s2) {\n"+
      			"		return s1.equals(s2);\n"+
      			"	}\n\n"+
      			"	public Long longFromDate(String dateStr) {\n"+
      			"		return getDateObj(dateStr).getTime();\n"+
      			"	}\n\n"+
      			"	public String uuid(){\n"+
                "		return UUID.randomUUID().toString();\n"+
                "	}\n\n"+
                "	public String pk(){\n"+
                "		return UUID.randomUUID().toString();\n"+
                "	}\n\n"+
                "	public String today(){\n"+
                "		return new SimpleDateFormat(\"yyyy-MM-dd\").format(new Date());\n"+
                "	}\n\n"+
                "	public String dateDiff(String s1, String s2){\n"+
                "		Date date1= getDateObj(s1);\n"+
                "		Date date2= getDateObj(s2);\n"+
                "		long timeDiff = date1.getTime() - date2.getTime();\n"+
                "		long days= (int) TimeUnit.DAYS.convert(timeDiff, TimeUnit.MILLISECONDS);\n"+
                "		Long ret = new Long(days);\n"+
                "		return ret.toString();\n"+
                "	}\n\n"+
                
                "	public static boolean contains(String s, String regex) {\n"+
                "		Pattern pattern=Pattern.compile(regex);\n"+
                "		Matcher matcher=pattern.matcher(s);\n"+
                "		if(matcher.find())\n"+
                "			return true;\n"+
                "		return false;\n"+
                "	}\n\n"+
                
                "	public static String extractmatchgroup(String s, String regex, int group) {\n"+
                "		Pattern pattern=Pattern.compile(regex);\n"+
                "		Matcher matcher=pattern.matcher(s);\n"+
                "		if(matcher.matches())\n"+
                "			return matcher.group(group);\n"+
                "		return null;\n"+
                "	}\n\n"+
                // Convert Functions
                "	public Integer convertInt(String s) {\n"+
                "		try {\n"+
                "			int t = Integer.parseInt(s);\n"+
                "			return t;\n"+
                "		} catch (NumberFormatException e) {\n"+
                "			return null;\n"+
                "		}\n"+
                "	}\n\n"+
                "	public Long convertLong(String s) {\n"+
                "		try {\n"+
                "			long t = Long.parseLong(s);\n"+
                "			return t;\n"+
                "		} catch (NumberFormatException e) {\n"+
                "			return null;\n"+
                "		}\n"+
                "	}\n\n"+
                "	public Float convertFloat(String s) {\n"+
                "		float t;\n"+
                "		try {\n"+
                "			t = Float.parseFloat(s);\n"+
                "			return t;\n"+
                "		} catch (NumberFormatException e) {\n"+
                "			return null;\n"+
                "		}\n"+
                "	}\n\n"+
                "	public Double convertDouble(String s) {\n"+
                "		double t;\n"+
                "		try {\n"+
                "			t = Double.parseDouble(s);\n"+
                "			return t;\n"+
                "		} catch (NumberFormatException e) {\n"+
                "			return null;\n"+
                "		}\n"+
                "	}\n\n"+
      			// Tries each known format strictly, returning the first successful parse
      			"	public Date getDateObj(String dateStr) {\n"+
                "		final String[] DATE_FORMAT_ARRAY = { \"yyyy-MM-dd HH:mm:ss,z\",\n"+
                "		\"yyyy-MM-dd HH:mm:ss.z\", \n"+
                "		\"yyyy-MM-dd HH:mm:ss.SSS\", \n"+
                "		\"yyyy-MM-dd HH:mm:ss\", \n"+
                "		\"yyyy-MM-dd'T'HH:mm:ssz\", \n"+
                "		\"dd-MMM-yy\", \n"+
                "		\"yyyy.MM.dd G 'at' HH:mm:ss z\", \n"+
                "		\"EEE, MMM d, ''yy\", \n"+
                "		\"h:mm a\", \n"+
                "		\"hh 'o''clock' a, zzzz\", \n"+
                "		\"K:mm a, z\", \n"+
                "		\"yyyyy.MMMMM.dd GGG hh:mm aaa\", \n"+
                "		\"EEE, d MMM yyyy HH:mm:ss Z\", \n"+
                "		\"dd.MM.yy\", \n"+
                "		\"yyyy.MM.dd G 'at' hh:mm:ss z\", \n"+
                "		\"EEE d MMM yy\", \n"+
                "		\"yyyy-MM-dd\", \n"+
                "		\"yyyy/MM/dd\", \n"+
                "		\"MM/yyyy\", \n"+
                "		\"mm/yyyy\", \n"+
                "		\"yyyy\", \n"+
                "		\"yyyy-mm-dd\" \n"+
                "		};\n\n"+    
                "		int count = 0;\n"+
                "		Date dateValue = null;\n"+
                "		while (count < DATE_FORMAT_ARRAY.length) {\n"+
                "			count++;\n"+
                "			SimpleDateFormat tm = new SimpleDateFormat(DATE_FORMAT_ARRAY[count - 1]);\n"+
                "			tm.setLenient(false);\n"+
                "			try {\n"+
                "				dateValue = tm.parse(dateStr);\n"+
                "			} catch (Exception e) {\n"+
                "				continue;\n"+
                "			}\n"+
                "			return dateValue;\n"+
                "		}\n"+
                "		return dateValue;\n"+
                "	}\n\n";
        // today() carries no time of day, so isToday holds only when dateStr parses to midnight of
        // the current day, and isTodayBetween counts both ends as inside. contains succeeds on a
        // match anywhere in s, while extractmatchgroup needs the whole string to match and
        // otherwise returns null. dateDiff gives s1 minus s2 in whole days, as text.
        return this.top + classOpen + this.evaluateFunction + this.classClose;
    }
}
