package com.f1j.ss;

/**
 * Reader/Writer interface for the conditional formats of a range. It is not exposed to an end user.
 */
public interface RWConditionalFormatInfo {
  RWConditionalFormat createConditionalFormat(RWConditionalFormat dst);
  void addConditionalFormat(RWConditionalFormat cf);
  int getAreaCount();
  TAreaConst [] getAreas();
  void add(Region region);
  RWConditionalFormat getConditionalFormat(RWConditionalFormat dst, int index);
  int getConditionalFormatCount();
  int getTopRow();
  int getLeftColumn();
  EUnsupportedFeature getUnsupportedTypeFeatureEnum();
}
