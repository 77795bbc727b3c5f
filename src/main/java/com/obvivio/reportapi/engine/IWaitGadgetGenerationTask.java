package com.obvivio.reportapi.engine;

/**
 * This interface must be implemented for the Java server to run the "Wait Gadget Generation" task.
 */
public interface IWaitGadgetGenerationTask extends ITask
{
}
