package com.obvivio.server.idapi.impl;

import com.obvivio.schemas.v11.ActuateAPILocator;
import com.obvivio.schemas.v11.ActuateSoapPort;

import java.net.URL;

import javax.xml.rpc.Call;
import javax.xml.rpc.ServiceException;

import org.apache.axis.message.SOAPHeaderElement;

/**
 * This class adds Actuate-specific custom headers and target Encyclopedia
 * volume to an outgoing message.
 */
public class ActuateAPILocatorEx extends ActuateAPILocator 
{
	public Call createCall() throws ServiceException 
	{
		org.apache.axis.client.Call _call = (org.apache.axis.client.Call) super.createCall();
		
		_call.setTargetEndpointAddress(url);
		if (authId != null)
			_call.addHeader(new SOAPHeaderElement(null, "AuthId", authId));
		
		if (locale != null)
			_call.addHeader(new SOAPHeaderElement(null, "Locale", locale));
		
		if (targetVolume != null)
			_call.addHeader(new SOAPHeaderElement(null, "TargetVolume", targetVolume));
		
		return _call;
	}

	/*
	 * We implement this method so we can capture the current URL.
	 * 
	 * @see com.obvivio.schemas.v11.ActuateAPILocator#getActuateSoapPort(java.net.URL)
	 */
	public ActuateSoapPort getActuateSoapPort(URL portAddress) throws ServiceException
	{
		url = portAddress;
		return super.getActuateSoapPort(portAddress);
	}
	
	/**
	 * Tells whether an AuthId has been set yet.
	 */
	public boolean isAuthenticated()
	{
		return authId != null;
	}
	
	/**
	 * Get the AuthId for this session
	 * 
	 * @return	the AuthId
	 */
	public String getAuthId() 
	{
		return authId;
	}
	
	
	public void setAuthId(String authId) 
	{
		this.authId = authId;
	}
	
	
	public String getTargetVolume() 
	{
		return targetVolume;
	}
	
	
	public void setTargetVolume(String targetVolume) 
	{
		this.targetVolume = targetVolume;
	}

	/**
	 * Set the Actuate message locale so errors will come in the correct language.
	 */
	public void setLocale(String _locale)
	{
		this.locale = _locale;
	}
	
	/**
	 * Return the current message locale
	 */
	public String getLocale()
	{
		return this.locale;
	}
	
	private URL url;
	private String authId;
	private String targetVolume;
	private String locale = "en_US"; // default to English
}
