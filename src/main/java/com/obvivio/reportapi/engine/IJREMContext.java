package com.obvivio.reportapi.engine;

import java.util.Locale;

/**
 * What the report engine manager knows of a task: its type and locale.
 */
public interface IJREMContext
{
	public Locale getLocale();

	public int getTaskType();
}
