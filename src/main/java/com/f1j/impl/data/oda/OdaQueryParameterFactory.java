package com.f1j.impl.data.oda;

import com.obvivio.data.oda1.Oda1Param;
import com.obvivio.data.oda1.Oda1ParameterImpl;
import com.f1j.data.query.OdaDataSet;
import com.f1j.data.query.QueryInput;
import com.f1j.data.query.QueryInputLiteralImpl;
import com.f1j.data.query.QueryOutput;
import com.f1j.data.query.QueryOutputDefNameImpl;
import com.f1j.impl.data.query.QueryInputReportParamFactory;
import com.f1j.impl.data.query.QueryOutputReportParamFactory;
import com.f1j.ss.report.ReportParameter;
import com.f1j.util.F1Exception;

/**
 * This class is responsible for creating parameter instances 
 * holding parameters belonging to ODA drivers.
 * 
 */
public class OdaQueryParameterFactory {
	
	/**
	 * The single instance of the factory
	 */
	private static final OdaQueryParameterFactory m_instance =
		new OdaQueryParameterFactory();
	
	/**
	 * Get the single instance of the factory
	 * @return instance
	 */
	public static OdaQueryParameterFactory getInstance() {
		// The single instance holds no state. A binder is built per call for the given data set.
		return m_instance;
	}
	
	/**
	 * Constructs a single factory instance
	 */
	private OdaQueryParameterFactory() {
		super();
	}
	
	/**
	 * Create query input and output parameters out of the
	 * given parameter value.
	 * @param set
	 * @param parameterValue
	 * @return ODA Query parameter wrapper
	 * @throws F1Exception
	 */
    public Oda1ParameterImpl createOdaQueryParameter(OdaDataSet set,
			OdaParameterValue parameterValue) throws F1Exception {
		// create input/output parameters of the ODA query def
		QueryInput queryInput = null;
		// An input-output parameter gets both sides, and one that is neither gets both null.
		// getOdaParam must return an Oda1Param for the final cast.
		QueryOutput queryOutput = null;

		// input parameter
		if (parameterValue.isInput()) {
			// NOTE that structure and table values
			// are always exported.
			if (parameterValue.isExport()) {
				// Take the current data set's report parameters
				OdaParameterBinder binder = new OdaParameterBinder(set);
				// Exported inputs go through report parameters, which may create or rename report
				// parameters in the book.
				queryInput = QueryInputReportParamFactory.getInstance()
						.createQueryInputRPImpl(binder, parameterValue);
			}
			// get the external parameter, if existing
			else if (parameterValue.getExternalParameter() != null) {
				// Without export, an external spreadsheet parameter takes precedence over the
				// literal.
				queryInput = QueryInputReportParamFactory
						.getInstance()
						.createQueryInputRPImpl(
								set,
								parameterValue.getExternalParameter());
			}
			// else it is a literal
			else {
				// The literal's type comes from the SQL type and type name. A null literal is
				// passed on unchanged.
				queryInput = new QueryInputLiteralImpl(
						set.getGroup(), 
						parameterValue.getLiteral(),
						ReportParameter.EType.getTypeFromSQLType(
								parameterValue.getSQLType(),
								parameterValue.getSQLTypeName()));
			}
		}
		
		if (parameterValue.isOutput()) {
			if (parameterValue.isExport()) {
				// Take the current data set's report parameters
				OdaParameterBinder binder = new OdaParameterBinder(set);
				queryOutput = QueryOutputReportParamFactory.getInstance()
						.createQueryOutputRPImpl(binder, parameterValue);
			}
			else {
				// A missing defined name is passed as an empty string.
				queryOutput = 
					new QueryOutputDefNameImpl(
						parameterValue.getDefinedName() != null ?
							parameterValue.getDefinedName() : "",
						set.getBook());
			}
		}
		
		// return query parameter instance
		return new Oda1ParameterImpl((Oda1Param)parameterValue.getOdaParam(),
				queryInput, queryOutput, parameterValue.isExport());
	}
}
