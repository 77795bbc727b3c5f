/*
 * Declares callbacks for a query's open, close and metadata events; only before-open receives the
 * query context and may throw SQLException or F1Exception.
 */
package com.f1j.data.query;

import com.f1j.util.F1Exception;

import java.sql.SQLException;
import java.util.EventListener;

//  Listener to query open, close and metadata events.

public interface QueryListener extends EventListener
{
	void onBeforeOpen(QueryContext context) throws F1Exception, SQLException;
	void onAfterOpen();
	void onOpenFailed();
	void onMetadata() throws F1Exception;
	void onBeforeClose();
	void onAfterClose();
	void onCloseFailed();
}
