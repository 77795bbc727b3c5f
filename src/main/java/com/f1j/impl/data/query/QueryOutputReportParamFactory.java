/*
 * Wraps, in a query output wrapper, the spreadsheet output parameter that an ODA binder assigns
 * for a given ODA parameter value; one eagerly built shared instance serves all callers.
 */
package com.f1j.impl.data.query;

import com.f1j.data.query.QueryOutputRPImpl;
import com.f1j.impl.data.oda.OdaParameterBinder;
import com.f1j.impl.data.oda.OdaParameterValue;
import com.f1j.ss.report.ReportParameter;
import com.f1j.ss.report.ReportParameterImpl;
import com.f1j.util.F1Exception;

public class QueryOutputReportParamFactory
{
   private static final QueryOutputReportParamFactory m_instance;
   
   static
   {
      m_instance = new QueryOutputReportParamFactory();
   }
   
   public static QueryOutputReportParamFactory getInstance()
   {
      return m_instance;
   }
   
   private QueryOutputReportParamFactory()
   {
   }

   public QueryOutputRPImpl createQueryOutputRPImpl(OdaParameterBinder parameterBinder, OdaParameterValue odaParamValue) throws F1Exception
   {
      // The binder returns a public report parameter, so fromAPI obtains its implementation before
      // wrapping.
      ReportParameter rp = parameterBinder.setSpreadsheetOutputParam(odaParamValue.getOdaParam());
      return new QueryOutputRPImpl(ReportParameterImpl.fromAPI(rp));
   }
}
