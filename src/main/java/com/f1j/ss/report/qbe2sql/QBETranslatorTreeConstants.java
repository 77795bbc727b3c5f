/*
 * Node kind ids. The condition nodes compare a child's id against these, for example
 * JJTLITERALSTRING and JJTEXPRESSIONSTRING. jjtNodeName gives the name for each id.
 */
package com.f1j.ss.report.qbe2sql;

public interface QBETranslatorTreeConstants
{
  public int JJTVOID          = 0;
  public int JJTVALUE         = 1;
  public int JJTLITERALSTRING = 2;
  public int JJTEXPRESSIONSTRING = 3;  
  public int JJTNULLCONDITION = 4;
  public int JJTNOT           = 5;
  public int JJTNULL          = 6;
  public int JJTGTCONDITION   = 7;
  public int JJTGECONDITION   = 8;
  public int JJTLTCONDITION   = 9;
  public int JJTLECONDITION   = 10;
  public int JJTNOTCONDITION  = 11;
  public int JJTNOTEQCONDITION = 12;
  public int JJTRANGECONDITION = 13;
  public int JJTEQCONDITION = 14;  
  public int JJTEQ            = 15;
  public int JJTOR            = 16;
  public int JJTAND           = 17;  
  public int JJTSTART         = 18;  


  /**
   * This array is indexed by node id, so its order must follow the constants above; a new node
   * kind needs both a constant and a name here.
   */
  public String[] jjtNodeName = {
    "void",
    "Value",
    "LiteralString",
    "ExpressionString",    
    "NULLCondition",
    "NOT",
    "NULL",
    "GTCondition",
    "GECondition",
    "LTCondition",
    "LECondition",
    "NOTCondition",
    "NOTEQCondition",
    "RANGECondition",
    "EQCondition",    
    "EQ",
    "Or",
    "And",
    "Start",          
  };
}
