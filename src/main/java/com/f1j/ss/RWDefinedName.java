package com.f1j.ss;

/**
 * Reader/Writer interface for a defined name. It is not exposed to an end user.
 */
public interface RWDefinedName {
  void setSheet(RWSheet sheet);
  void setBuiltIn(boolean builtIn);
  void setName(String name);
  boolean gotName();
  void setHidden(boolean hidden);
  void setFunction(boolean function);
  void setFunctionGroup(int grp);
  void setProc(boolean proc);
  void setFormula(RWFormula formula);
  RWSheet getSheet();
  boolean isBuiltIn();
  String getName();
  boolean isHidden();
  RWFormula getFormula();
  boolean isStripped();
}
