package com.f1j.ss.pivot;

/**
 * What the pivot mousers need of the view they work in: the pivot selection.
 */
interface PivotView
{
    Selection getSelection();
}
