package com.f1j.ss;

import com.f1j.impl.paint.Rect;

/**
 * Reader/Writer interface for the settings of a book view. It is not exposed to an end user.
 */
public interface RWBookView {
  void init(int nVisibleSheet, int nOnScreenSheetID, int nWindowHeight, int nWindowWidth, int nLeftEdgeOfSheetWindow, int nTopEdgeOfSheetWindow, double dHSplitRatio, boolean bHidden, boolean bIconic, short eShowTabs);
  int getActiveSheetIndex();
  int getFirstShownSheetTab();
  boolean isIconic();
  short getShowTabs();
  double getSheetTabRatio();
  boolean isHidden();
  Rect getWindowRect();
}
