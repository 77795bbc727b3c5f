package com.f1j.ss.styles;

import com.f1j.impl.paint.color.ColorImpl;
import com.f1j.util.RWIndexedSetElement;

/**
 * This interface contains methods for modifying a border object.
 */
public interface RWBorder extends RWIndexedSetElement {
    /**
     * Gets the automatic border color to be used.  This color is dependent
     * on the background color that the border property is likely to be drawn upon.
     */
    public static final ColorImpl automaticColor = SingleBorder.automaticColor;

    /**
     * Gets the bottom single border property that represents the border
     * to be used at the bottom of the cell.
     * @return the bottom single border property for this border
     */
    public SingleBorder getBottom();

    /**
     * Sets the bottom single border property that represents the border
     * to be used at the bottom of the cell.
     * @param singleBorder the new bottom single border property for this border
     */
    public void setBottom(SingleBorder singleBorder);

    /**
     * Gets the diagonal single border property that represents the properties of 
     * the diagonal border to be drawn.
     * @return the diagonal single border property for this border
     */
    public SingleBorder getDiagonal();

    /**
     * Sets the diagonal single border property that represents the properties of 
     * the diagonal border to be drawn.
     * @param diagonal the new diagonal single border property for this border
     */
    public void setDiagonal(SingleBorder diagonal);

    /**
     * Gets the left single border property that represents the border
     * to be used on the left of the cell.
     * @return the left single border property for this border
     */
    public SingleBorder getLeft();

    /**
     * Sets the left single border property that represents the border
     * to be used on the left of the cell.
     * @param singleBorder the new left single border property for this border
     */
    public void setLeft(SingleBorder singleBorder);

    /**
     * Gets the right single border property that represents the border
     * to be used on the right of the cell.
     * @return the right single border property for this border
     */
    public SingleBorder getRight();

    /**
     * Sets the right single border property that represents the border
     * to be used on the right of the cell.
     * @param singleBorder the new right single border property for this border
     */
    public void setRight(SingleBorder singleBorder);

    /**
     * Gets the top single border property that represents the border
     * to be used at the top of the cell.
     * @return the top single border property for this border
     */
    public SingleBorder getTop();

    /**
     * Sets the top single border property that represents the border
     * to be used at the top of the cell.
     * @param singleBorder the new top single border property for this border
     */
    public void setTop(SingleBorder singleBorder);

    /**
     * True if the diagonal border goes down (\).
     * @return true if the diagonal border goes down (\)
     */
    public boolean isDiagonalDown();

    /**
     * Sets if the diagonal border goes down (\) or not.
     * @param diagonalDown if the diagonal border goes down (\) or not
     */
    public void setDiagonalDown(boolean diagonalDown);

    /**
     * True if the diagonal border goes up (/).
     * @return true if the diagonal border goes up (/)
     */
    public boolean isDiagonalUp();

    /**
     * Sets if the diagonal border goes up (/) or not.
     * @param diagonalUp if the diagonal border goes up (/) or not
     */
    public void setDiagonalUp(boolean diagonalUp);
}
