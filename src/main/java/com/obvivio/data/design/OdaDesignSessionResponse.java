/*
 * Parses a DesignSessionResponse XML file into a state and, only when that state is Ok, into the
 * external design state, the public and private connection properties and a data stream
 * definition. The data source given to the constructor is passed to the DataStreamDefinition it
 * builds. Parse and I/O errors are only logged.
 */
package com.obvivio.data.design;

import com.obvivio.util.Debug;
import com.f1j.xml.Helper;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class OdaDesignSessionResponse
{
	public static final class State
	{
		/**
		 * Keys are lower-cased names, so lookups ignore case.
		 */
		private static final Hashtable m_name2enumobj = new Hashtable();
		private final String m_value;
		public boolean ok()
		{
			return this == OK;
		}
		public boolean userCancelled()
		{
			return this == USER_CANCELLED;
		}
		public boolean loginFailed()
		{
			return this == LOGIN_FAILED;
		}
		public boolean providerError()
		{
			return this == PROVIDER_ERROR;
		}
		public boolean unknown()
		{
			return !ok() && !userCancelled() && !loginFailed() && !providerError();
		}
		private State( String name )
		{
			m_value = name;
			m_name2enumobj.put( m_value.toLowerCase(), this );
		}
		public String getValue()
		{
			return m_value;
		}
		public static State get( String value )
		{
			State retval = (State) m_name2enumobj.get( value.toLowerCase() );
			if ( retval == null )
			{
				// An unrecognised name yields a new State that also registers itself, so a later
				// lookup of the same name returns that same object, and unknown() is true for it.
				retval = new State( value );
			}
			return retval;
		}
		
		/**
		 * Static initialisers run in textual order, so the map declared above already exists when
		 * each constructor registers its constant.
		 */
		public static final State OK				= new State( "Ok" );
		public static final State USER_CANCELLED	= new State( "UserCancelled" );
		public static final State LOGIN_FAILED		= new State( "LoginFailed" );
		public static final State PROVIDER_ERROR	= new State( "ProviderError" );
	}
	
	private State m_state;
	private ExternalDesignState m_externalDesignState;
	private Properties m_publicConnProps;
	private Properties m_privateConnProps;
	private DataStreamDefinition m_dataStreamDef; 
	private OdaDataSource m_dataSource;
	
	public OdaDesignSessionResponse( OdaDataSource ds, File f )
	{
		m_dataSource = ds;
		read( f );
	}
	
	private void read( File f )
	{
		try
		{
			DocumentBuilderFactory df = Helper.getDocumentBuilderFactory();
			DocumentBuilder db = df.newDocumentBuilder();
			org.w3c.dom.Document doc = db.parse( f );
			XPathEvaluator xpe = new XPathEvaluator( doc );
			// Because lookup ignores case, both "ok" and "OK" give the OK constant, and the
			// identity check below holds.
			m_state = State.get( xpe.evalStringExpr( "/DesignSessionResponse/ResponseState" ));
			if ( m_state == State.OK )
			{
				m_externalDesignState = null;
				Element xml = xpe.evalElementExpr( "/DesignSessionResponse/ExternalDesignState" );
				if ( xml != null )
					m_externalDesignState = new ExternalDesignState( xml );
				m_publicConnProps = xpe.evalProperties( "/DesignSessionResponse/PublicConnectionProperties" );
				m_privateConnProps = xpe.evalProperties( "/DesignSessionResponse/PrivateConnectionProperties" );
				xml = xpe.evalElementExpr( "/DesignSessionResponse/DataStreamDefinition" );
				if ( xml != null )
				{
					m_dataStreamDef = new DataStreamDefinition( m_dataSource, xml );
				}
			}
		}
		catch( SAXException saxe )
		{
			// After any of these errors m_state and the other fields stay null, so
			// getResponseState can return null.
			Debug.logException( saxe );
		}
		catch( IOException ioe )
		{
			Debug.logException( ioe );
		}
		catch ( ParserConfigurationException pce )
		{
			Debug.logException( pce );
		}
	}
	
	public ExternalDesignState getExternalDesignState()
	{
		return m_externalDesignState;
	}
	
	public State getResponseState()
	{
		return m_state;
	}
	
	/**
	 * Call the property getters only after getResponseState().ok(), since the fields they clone
	 * are set only in that case.
	 */
	public Properties getPublicConnectionProperties()
	{
		return (Properties)m_publicConnProps.clone();
	}
	
	public Properties getPrivateConnectionProperties()
	{
		return (Properties)m_privateConnProps.clone();		
	}
	
	public DataStreamDefinition getDataStreamDefinition()
	{
		return m_dataStreamDef;
	}
}
