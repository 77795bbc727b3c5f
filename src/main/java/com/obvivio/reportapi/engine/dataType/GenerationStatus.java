package com.obvivio.reportapi.engine.dataType;

/**
 * Status of the generation of a dashboard gadget.
 */
public enum GenerationStatus
{
	INITIAL,
	FINISHED
}
