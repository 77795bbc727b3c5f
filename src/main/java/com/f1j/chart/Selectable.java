package com.f1j.chart;

import com.f1j.impl.paint.Rgn;
import com.f1j.util.F1Exception;

/**
 * A part of a painted chart that the user can select: it tells its type, item, format and tip,
 * outlines itself for the selection, may be dragged, and is deleted or reformatted through the
 * selection.
 */
public interface Selectable {

    Draggable createSelectionDraggable(Mouser mouser);

    void delete();

    void getAPISelectionParams(int[] params);

    Format getSelectedFormat() throws F1Exception;

    Object getSelectedItem();

    String getSelectedTip();

    short getSelectedType();

    void getSelectionRgn(Rgn rgn);

    boolean isSelectionDraggable();

    boolean isSelectionPaintable();

    void setSelectedFormat(Format format) throws F1Exception;
}
