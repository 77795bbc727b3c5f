package com.f1j.data.query;

import com.obvivio.util.Debug;

/**
 * Class ParamJDBCConverter converts the parameters in the SQL for use with
 * JDBC: adhoc parameters become conditions, all others become "?" placeholders.
 */
class ParamJDBCConverter
{
    private static final String TRUE_CONDITION = "1=1";
    private static final String FALSE_CONDITION = "1=2";
    
	private final DatabaseQueryParamCollection m_parameters;

	ParamJDBCConverter(DatabaseQueryParamCollection parameters)
	{
		m_parameters = parameters;
	}

	/**
	 * Every parameter becomes either "?" or an adhoc condition, one output per input in order;
	 * parameterInfo must be parallel.
	 */
	ParamParserData[] convertParameters(ParamParserData[] rawParameters, ParameterInfo[] parameterInfo)
	{
		ParamParserData[] rval = new ParamParserData[rawParameters.length];
		
		for (int i = 0; i < rawParameters.length; i++) 
		{
			ParamParserData pp = rawParameters[i];
			
			ParameterInfo pi = parameterInfo[i];
			
			// Convert adhoc parameters to conditions, others to placeholders
			if (pi.isAdHocParameter())
				rval[i] = new ParamParserData(pp, generateAdHocJDBCSQL(pi));
			else
				rval[i] = new ParamParserData(pp, Character.toString(ParamParserConstants.PARAM_MARKER));
		}
		
		return rval;
	}

	private String generateAdHocJDBCSQL(ParameterInfo parameterInfo)
	{
		String rval = null;
		
		DatabaseQueryParameter dqp = m_parameters.getNamedParameter(parameterInfo.getName());
		
		if (dqp != null) {
			DatabaseQueryParameterImpl dqpi = (DatabaseQueryParameterImpl)dqp;
			
			// A condition is built only for a valid parameter with a value. Errors are logged only
			// with assertions enabled and then fall back to the constant below.
			if (isAdHocParameterHasValue(dqpi)) {
				try {
					rval = dqpi.makeAdHocCondition();
				}
				catch (Exception ex) {
					assert Debug.logException(ex);
				}
			}
		}
			
		// fall back to a constant condition when no adhoc condition was made
		if (rval == null || rval.length() <= 0) {
			// ":?" parameters become "1=1", which always holds; ":!" parameters become "1=2",
			// which never holds.
			rval = parameterInfo.isAdHocTrueParameter() ? TRUE_CONDITION : FALSE_CONDITION;
		}
		
		return rval;
	}

	private boolean isAdHocParameterHasValue(DatabaseQueryParameterImpl dqpi)
	{
		return dqpi.isValid() && dqpi.getValue() != null;
	}
}
