package com.f1j.ss;

/**
 * An undoable edit of the calc engine's state.
 */
public interface CalcUndoableEdit
{
    /**
     * Drops the pending snapshot, so the held state stays the one from before the failed step.
     */
    public void cleanupAfterSwapError();

    public void rollbackStep();

    /**
     * This must run before rollbackStep, which overwrites the engine state captured here.
     */
    public void saveStep();

    public void visitAllFormulas(boolean bReset, boolean bConvertQNaNs, boolean bPreserveFormats, short iCalcMode) throws InterruptedException;
}
