package com.obvivio.reportapi.engine;

/**
 * defines a filter condition  
 *  
 */
public class FilterCondition 
{
    /**
     * Every field stays null until it is set. The default constructor assigns none of them.
     */
    protected String coloumnName = null;
    protected String operation = null;
    protected String operand1 = null;
    protected String operand2 = null;
    protected String operand3[] = null;
    protected String expression = null;
    protected String scriptId = null;
    
	/**
	 * @param colName The name of the column, bind columns must be 
	 * preceded by "row" operator. For example: "row"."CustomerName"
	 * @param function The function to apply to the relation
	 * @param operand1 The first operand
	 * @param operand2 The second operand
	 * @param operand3 The third operand
	 */
	public FilterCondition( String colName, 
					   String function, 
					   String operand1,
					   String operand2,
					   String[] operand3)
	{
		// This constructor leaves expression and scriptId null.
		this.coloumnName = colName;
		this.operation = function;
		this.operand1  = operand1;
		this.operand2  = operand2;
		// The array is stored by reference, not copied.
		this.operand3  = operand3;
	}

	/**
	 * @param colName The name of the column, bind columns must be 
	 * preceded by "row" operator. For example: "row"."CustomerName"
	 * @param function The function to apply to the relation
	 * @param operand1 The first operand
	 * @param operand2 The second operand
	 * @param operand3 The third operand
	 * @param expression javascript expression
	 */
	public FilterCondition( String colName, 
					   String function, 
					   String operand1,
					   String operand2,
					   String[] operand3,
					   String expression)
	{
		this.coloumnName = colName;
		this.operation = function;
		this.operand1  = operand1;
		this.operand2  = operand2;
		this.operand3  = operand3;
		// The expression is stored alongside the operands, and nothing here checks that the two
		// agree.
		this.expression  = expression;
	}

	/**
	 * default 
	 */
	public FilterCondition( )
	{
    }
	
	/**
	 * @param coloumnName set Column names. 
	 */
    public void setColumnName( String coloumnName ) 
    {
        this.coloumnName = coloumnName;
    }


	/**
	 * @return Colunm name 
	 */
    public String getColumnName(  ) 
    {
        return this.coloumnName;
    }

	/**
	 * Sets the operand of the relation (<, <=, ==, are possible relations)
	 */
    public void setOperation( String operation ) 
    {
        // The operation string is stored without any validation.
        this.operation = operation;
    }

	/**
	 * @return the operand of the relation (<, <=, ==, are possible relations)
	 */
    public String getOperation(  ) 
    {
        return this.operation;
    }

    /**
	 * Sets the first operand. For a unary operand type, only the operand1 is 
	 * required. For a binary operand type, operand1 and operand2 are required. 
	 * For a ternary operand type, operand1, operand2, and operand3n are required
	 * @param operand1 The first operand of a relation
	 */
    public void setOperand1( String operand1 ) 
    {
        this.operand1 = operand1;
    }

	/**
	 * @return the first operand
	 */
    public String getOperand1(  ) 
    {
        return this.operand1;
    }

    /**
	 * Sets the second operand. For a unary operand type, only the operand1 is 
	 * required. For a binary operand type, operand1 and operand2 are required. 
	 * For a ternary operand type, operand1, operand2, and operand3n are required
	 * @param operand2 The second operand of a relation
	 */
    public void setOperand2( String operand2 ) 
    {
        this.operand2 = operand2;
    }

	/** 
	 * @return the second operand
	 */
    public String getOperand2(  ) 
    {
        return this.operand2 ;
    }

    /**
	 * Sets the third operand. For a unary operand type, only the operand1 is 
	 * required. For a binary operand type, operand1 and operand2 are required. 
	 * For a ternary operand type, operand1, operand2, and operand3n are required
	 * @param operand3 The operand 3
	 */
    public void setOperand3( String[] operand3 ) 
    {
        // Stored by reference, so later edits to the caller's array show through getOperand3.
        this.operand3 = operand3;
    }

	/** 
	 * @return the operand3
	 */
    public String[] getOperand3(  ) 
    {
        return this.operand3 ;
    }
    
	/**
	 * @param expression Javascript expression that is 
	 * equivalent to the filter definition
	 */
    public void setExpression( String expression ) 
    {
        this.expression = expression;
    }

	/**
	 * @return the javascript expression 
	 */
    public String getExpression(  ) 
    {
        return this.expression;
    }
/*
 * Set script id for the filter condition.
 */
	public void setScriptId( String id )
	{
		// No constructor sets scriptId. It stays null until this method is called.
		this.scriptId = id;
	}
	public String getScriptId(  )
	{
		return this.scriptId;
	}
}
