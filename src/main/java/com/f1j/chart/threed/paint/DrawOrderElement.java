package com.f1j.chart.threed.paint;

/**
 * An element of a 3D plot's draw order. The plot sorts its elements by descending view distance,
 * draws them back to front and hit-tests them front to back.
 */
public interface DrawOrderElement {

  // returns true if the element's device shape contains the point
  public boolean contains(int x, int y);

  // draws the element in the primary pass
  public void drawPrimary(DC dc);

  // draws the element in the secondary pass, after every primary draw
  public void drawSecondary(DC dc);

  // returns the distance from the eye used to sort the draw order
  public float getViewDistance();

}
