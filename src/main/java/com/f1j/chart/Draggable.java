package com.f1j.chart;

/**
 * A chart part that the mouse can drag: the drag starts at a point, follows the mouse and ends.
 */
public interface Draggable {

    void drag(int x, int y);

    void endDrag();

    void startDrag(int x, int y);
}
