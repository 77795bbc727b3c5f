/*
 * Builds query input wrappers around spreadsheet report parameters. It gets the parameter either
 * through an ODA parameter binder or by finding or creating one by name in the query's book. The
 * external-parameter and integer-type overloads translate their arguments and pass them to the
 * full overload. That overload creates the parameter, optionally updates it, optionally clears it,
 * and then links it to the query. One eagerly built shared instance serves every caller.
 */
package com.f1j.impl.data.query;

import com.f1j.data.jdbc.querydef.ExternalParameter;
import com.f1j.data.query.DataQueryImpl;
import com.f1j.data.query.QueryInputRPImpl;
import com.f1j.impl.data.oda.OdaParameterBinder;
import com.f1j.impl.data.oda.OdaParameterValue;
import com.f1j.ss.report.ReportParameter;
import com.f1j.ss.report.ReportParameterCollection;
import com.f1j.ss.report.ReportParameterImpl;
import com.f1j.util.F1Exception;
import com.f1j.util.StringHelpers;

public class QueryInputReportParamFactory
{
   private static final QueryInputReportParamFactory m_instance;
   
   static
   {
      m_instance = new QueryInputReportParamFactory();
   }
   
   public static QueryInputReportParamFactory getInstance()
   {
      return m_instance;
   }
   
   private QueryInputReportParamFactory()
   {
   }

   public QueryInputRPImpl createQueryInputRPImpl(OdaParameterBinder parameterBinder, OdaParameterValue odaParamValue) throws F1Exception
   {
      ReportParameter rp = parameterBinder.setSpreadsheetInputParam(odaParamValue.getOdaParam());
      return new QueryInputRPImpl(ReportParameterImpl.fromAPI(rp));
   }
   
   public QueryInputRPImpl createQueryInputRPImpl(DataQueryImpl dataQuery, ExternalParameter extParam) throws F1Exception
   {
      ReportParameter.EType type = ReportParameter.EType.getETypeFromDataType(extParam.getType());
      
      // Blank values are forbidden exactly when the external parameter disallows them; the result
      // is never raw, hidden, preferring a defined name, updating an existing parameter, or
      // clearing its value.
      return createQueryInputRPImpl(dataQuery, extParam.getName(), type, false, extParam.getAllowNullValue(), !extParam.getAllowBlankValue(), false, extParam.isDefaultValueSet(), extParam.getDefaultValue(), false, false, false);
   }
   
   public QueryInputRPImpl createQueryInputRPImpl(DataQueryImpl dataQuery, String name, int intType, boolean rawValue, boolean allowNull, boolean hidden, String defaultValue, boolean preferDefinedName, boolean updateExisting, boolean clearValue) throws F1Exception
   {
      ReportParameter.EType type = ReportParameter.EType.getType((short)intType);
      // Non-raw values forbid blanks, and a default is flagged when a default string is given or
      // nulls are allowed, so defaultValue null with allowNull false means no default.
      return createQueryInputRPImpl(dataQuery, name, type, rawValue, allowNull, !rawValue, hidden, (defaultValue != null || allowNull), defaultValue, preferDefinedName, updateExisting, clearValue);
   }
      
   public QueryInputRPImpl createQueryInputRPImpl(DataQueryImpl dataQuery, String name, ReportParameter.EType type, boolean rawValue, boolean allowNull,
                                                  boolean blankNotAllowed, boolean hidden, boolean hasDefault, String defaultValue,
                                                  boolean preferDefinedName, boolean updateExisting, boolean clearValue) throws F1Exception
   {
      ReportParameterCollection repParamCollection = dataQuery.getBook().getReportParameterCollection();
      ReportParameter rp = repParamCollection.findParameter(name);
         
      if(rp == null)
      {
         rp = repParamCollection.factory(name, null, type, defaultValue, hasDefault, false, false, blankNotAllowed, false, allowNull);
         // Hidden is applied only to newly created parameters; existing ones keep their
         // visibility, and are left untouched when updateExisting is false.
         rp.setHidden(hidden);
      }
      else if(updateExisting)
      {
         if(!preferDefinedName && rp.hasDefinedName())
         {
            rp.setUpdateValueAndType(defaultValue, type);
         }
         else
         {
            // Compares against the raw stored value when rawValue is set, otherwise the
            // locale-formatted one; values are rewritten only on a value or type difference,
            // keeping the existing blank rule and stripped flag.
            String currentValue = rawValue ? rp.getValue() : rp.getFormattedValueLocal();
            if(!StringHelpers.equals(defaultValue, currentValue) || type != rp.getType())
            {
               rp.setParameterValues(defaultValue, type, !rp.getAllowBlankValue(), rp.isStripped());
            }
         }
      }
      
      if(clearValue)
      {
         rp.clearValue();
      }

      // Runs for new and existing parameters alike, after any clearing.
      rp.addQueryAssociation(dataQuery);
      
      return new QueryInputRPImpl(rp.getImpl());
   }
}
