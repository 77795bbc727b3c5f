package com.f1j.ss;

/**
 * An object drawn over a cell, such as the button of an in-cell combo box.
 */
public interface CellDecoration
{
    public int getHeight();

    public int getWidth();

    public boolean hit(int row, int col);
}
