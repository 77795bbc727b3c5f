package com.f1j.ss;

import com.f1j.ss.styles.RWDifferentialFormat;
import com.f1j.util.F1Exception;

/**
 * Reader/Writer interface for one conditional format. It is not exposed to an end user.
 */
public interface RWConditionalFormat {
  void setOperator(short p0);
  void setType(short p0);
  void setFormula1(RWFormula p0) throws F1Exception;
  void setFormula2(RWFormula p0) throws F1Exception;
  RWFormula getFormula1();
  RWFormula getFormula2();
  short getOperator();
  short getType();
  void setDifferentialFormat(RWDifferentialFormat p0);
  RWDifferentialFormat getDifferentialFormat();
}
