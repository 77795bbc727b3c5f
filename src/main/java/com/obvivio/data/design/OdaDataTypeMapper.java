/*
 * Holds a set of native-type-to-DataType pairs read from DataTypeMapping elements and looks up
 * either side of a pair by the other. HashSet iteration order is unspecified, so when several
 * pairs share a type, which one matches is not fixed.
 */
package com.obvivio.data.design;

import com.obvivio.util.AcDataTypeInstance;
import com.obvivio.util.DataType;
import com.obvivio.util.NativeDataType;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

class OdaDataTypeMapper
{
	private Set<AcDataTypeInstance> m_acDataTypeInstances = new HashSet<AcDataTypeInstance>();

	OdaDataTypeMapper( Element xml, String namespace )
	{
		fromXml( xml, namespace );
	}

	private void fromXml( Element xml, String namespace )
	{
		m_acDataTypeInstances.clear();
		final XPathEvaluator xpe = new XPathEvaluator( xml );
		for ( Iterator i = xpe.evalNodeIterator( "DataTypeMapping" ); i.hasNext(); )
		{
			// Moving the evaluator's context to each mapping makes the relative paths below read
			// that mapping's children.
			xpe.setContextNode( (Node)i.next() );
			String name = xpe.evalStringExpr( "NativeTypeName" );
			// The cast to int drops any fraction, so 3.7 becomes 3.
			int code = (int)xpe.evalNumberExpr( "NativeDataTypeCode" );
			NativeDataType ndt = new NativeDataType( namespace, code, name );
			DataType adt = DataType.getDataTypeFromOda1Element( xpe.evalStringExpr( "OdaScalarDataType" ) );
			AcDataTypeInstance acti = new AcDataTypeInstance( adt, ndt );
			m_acDataTypeInstances.add( acti );
		}
	}
	
	AcDataTypeInstance getAcDataTypeInstance( NativeDataType qry )
	{
		AcDataTypeInstance found = null;
		for ( Iterator i = m_acDataTypeInstances.iterator(); found == null && i.hasNext(); )
		{
			AcDataTypeInstance acti = (AcDataTypeInstance)i.next();
			if ( acti.getNativeDataType().equals( qry ) )
			{
				// Builds a new instance that carries the query object rather than the stored one;
				// a non-null found ends the loop at the first match.
				found = new AcDataTypeInstance( acti .getAcDataType(), qry );				
			}
		}
		return found;
	}
	
	NativeDataType getNativeDataType( DataType qry )
	{
		for ( Iterator i = m_acDataTypeInstances.iterator(); i.hasNext(); )
		{
			AcDataTypeInstance acti = (AcDataTypeInstance)i.next();
			if ( acti.getAcDataType().equals( qry ) )
			{
				return acti.getNativeDataType();
			}
		}
		// Returns null when no pair has the requested DataType.
		return null;		
	}
}
