/*
 * Writes one trace block listing the refresh jobs a refresh iterator selected, headed by the
 * source name, the reason and whether that reason broadcasts results, and closed with "end".
 */
package com.f1j.data;

import com.f1j.data.source.DataSetRefreshJob;
import com.f1j.ss.reports.Report;

import java.util.Collection;

public class Logger extends com.obvivio.util.Logger {

    public void log(String target, Report.Reason reason,
            Collection<DataSetRefreshJob> jobs) {
        trace("\nQueries selected to refresh by refresh iterator:\n");
        trace("Source := " + target + "\nreason := " + reason.toString()
        + " : broadcasting := " + reason.isBroadcastingResults()
        + " :\n");
        for (final DataSetRefreshJob job : jobs) {
            trace(job.toString());
        }
        trace("end\n");
    }

}
