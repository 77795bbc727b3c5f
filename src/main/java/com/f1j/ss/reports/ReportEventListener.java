/*
 * Callbacks invoked before and after a report run or view, each receiving a status that may carry
 * the failure.
 */
package com.f1j.ss.reports;

import com.f1j.util.F1Exception;

import java.util.EventListener;

public interface ReportEventListener extends EventListener
{
	void onBeforeRun(ReportStatus status) throws F1Exception;
	void onAfterRun(ReportStatus status) throws F1Exception;
	void onBeforeView(ReportStatus status) throws F1Exception;
	void onAfterView(ReportStatus status) throws F1Exception;
}
