/*
 * Holds one transform step (a name, a source column number and an Expression) and turns it into
 * generated evaluator source plus the name of the class that executes it. A caller sets the
 * fields, calls one generate overload, then reads getEval and getExecClass. The overloads differ
 * in the evaluator class name they use and in how they choose the exec class.
 */
package milerix.Babel;

import milerix.tools.config.IWConstants;

import java.util.HashMap;
import java.util.Map;

public class Program {

    private static final String P_DERIVE = "Derive";
    private static final String P_REPLACE = "Replace";
    private static final String P_CONCAT = "Concat";
    private static final String P_SPLIT = "Split";
    private static final String P_VALIDATE = "Validate";
    private String Name = null;
    private int Source = 0;
    private String NewSourceName = "";
    private Expression expr = null;
    private String eval = null;
    private String execClass = null;
    private String evalClass = "Evaluator";
    /**
     * Exec class names keyed by step name for TRANSFORM_DW_MR jobs; a step name not listed here
     * yields a null exec class.
     */
    @SuppressWarnings("serial")
    private Map<String, String> MRMapping = new HashMap<String, String>() {
        {
            put(P_DERIVE, "MathOps");
            put(P_REPLACE, "Replace");
            put(P_CONCAT, "ColumnJoin");
            put(P_SPLIT, "ColumnSplit");
            put(P_VALIDATE, "Validator");
        }
    };
    
    /**
     * The same step names mapped to the classes used for TRANSFORM_DW_LOCAL jobs.
     */
    @SuppressWarnings("serial")
    private Map<String, String> LocalMapping = new HashMap<String, String>() {
        {
            put(P_DERIVE, "MathOpsSampleData");
            put(P_REPLACE, "ReplaceSampleData");
            put(P_CONCAT, "ColumnJoinSampleData");
            put(P_SPLIT, "ColumnSplitSampleData");
            put(P_VALIDATE, "ValidatorSampleData");
        }
    };

    public void setName(String aName){
        this.Name = aName;
    }

    public void setNewSourceName(String aSource){
        this.NewSourceName = aSource;
    }

    public String getNewSourceName(){
        return this.NewSourceName;
    }

    public void setSource(int aSource){
        this.Source =aSource;
    }

    public void setExpression(Expression e){
        this.expr = e;
    }

    public String getName(){
        return this.Name;
    }

    public int getSource(){
        return this.Source;
    }

    public Expression getExpression(){
        return this.expr;
    }

    /**
     * Generates with the default evalClass and leaves execClass unchanged. With TRANSFORM_SS, any
     * step other than Derive throws, but only after eval has been set, and Name must be non-null
     * in that case.
     */
    public void generate(IWConstants.TRANSFORM_JOB_TYPE execType){
        System.out.println(this.Source);
        System.out.println(this.NewSourceName);
        if(this.expr != null){
            /* Apply the internal evaluator where the code is generated*/
            this.expr.setEvaluatorClassName(this.evalClass);
            setEval(this.expr.generate());
        }
        if(execType.equals(IWConstants.TRANSFORM_JOB_TYPE.TRANSFORM_SS) && !this.Name.equals(Program.P_DERIVE)){
            throw new RuntimeException("Only Derive statements are supported for Caclulated Facts");
        }
    }

    public void generate(IWConstants.TRANSFORM_JOB_TYPE execType, String className){
        if(this.expr != null){
            /* Apply the internal evaluator where the code is generated*/
            this.expr.setEvaluatorClassName(className);
            // Passes the step name and the source number minus one. execClass is replaced only for
            // the two DW job types, and any other type keeps the previous value.
            setEval(this.expr.generate(this.Name, this.Source - 1));
        }
        if( execType.equals(IWConstants.TRANSFORM_JOB_TYPE.TRANSFORM_DW_MR))
            setExecClass(this.MRMapping.get(this.Name));
        else if( execType.equals(IWConstants.TRANSFORM_JOB_TYPE.TRANSFORM_DW_LOCAL))
            setExecClass(this.LocalMapping.get(this.Name));
    }

    /**
     * Takes the exec class directly from the argument instead of from either map.
     */
    public void generate(String execClass){
        if(this.expr != null){
            /* Apply the internal evaluator where the code is generated*/
            this.expr.setEvaluatorClassName(this.evalClass);
            setEval(this.expr.generate());
        }
        setExecClass(execClass);
    }

    public String getExecClass(){
        return this.execClass;
    }

    public void setExecClass(String execClass){
        this.execClass = execClass;
    }

    public String getEval(){
        return this.eval;
    }

    public void setEval(String eval){
        this.eval = eval;
    }
    
    public String getEvalClass() {
		return evalClass;
	}

	public void setEvalClass(String evalClass) {
		this.evalClass = evalClass;
	}
}
