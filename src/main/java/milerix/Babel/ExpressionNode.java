/*
 * Tree node that renders itself in pre-order: generate appends its own type to the incoming text,
 * then threads that text through each non-null child in insertion order.
 */
package milerix.Babel;

import java.util.ArrayList;
import java.util.List;

public class ExpressionNode {
	
	List< ExpressionNode> terminals = null;
	String type = null;
	
	public ExpressionNode(String aType)
	{
		type = aType;
		terminals = new ArrayList<ExpressionNode>();
	}
	
	public String getType()
	{
		return type;
	}
	
	public void add(ExpressionNode node)
	{
		terminals.add(node);
		
	}
	
	public List<ExpressionNode> get()
	{
		return terminals;
		
	}
	
	public ExpressionNode getAt(int i)
	{
		return terminals.get(i);
		
	}
	
	/**
	 * Example: node a with children b and c, called with x, returns xabc.
	 */
	public String generate(String in)
	{
		in = in + type;
		for(ExpressionNode t : terminals)
		{
			if(t != null)
				in = t.generate(in);
		}
		
		return in;
	}
}
