/*
 * Carries the design-time security and locale settings of an ess document that DesignRW reads and
 * writes: open and modify passwords, an encryption choice and two locale codes. Fields start as
 * null passwords, AUTO encryption and locale 0, and initEss replaces all five in one call.
 */
package com.f1j.ooxml.actuate;

import com.f1j.ss.DocumentEncryption;
import com.f1j.util.Disposable;

public class Design implements Disposable {

	private String m_openPassword	=	null;
	private String m_modifyPassword	=	null;
	
	private DocumentEncryption m_essEncryption	=	DocumentEncryption.AUTO;
	
	/**
	 * Boxed so that null can mean "not set"; DesignRW.write then omits the matching ess_ui or
	 * ess_format element.
	 */
	private Integer m_essUILocale 		=	0;
	private Integer m_essFormatLocale	=	0;
	
	@Override
	public void dispose() {
	
		
	}
	
	/**
	 * Overwrites every ess setting, nulls included; a null encryption or locale is later skipped
	 * when written.
	 */
	public void initEss(Integer uiLocale, Integer formatLocale,
						String openPassword, String modifyPassword,
						DocumentEncryption essEncryption) {
		
		m_essUILocale = uiLocale;
		m_essFormatLocale = formatLocale;
		
		m_openPassword = openPassword;
		m_modifyPassword = modifyPassword;
		m_essEncryption = essEncryption;
	}


	public String getOpenPassword() {
		return m_openPassword;
	}


	public void setOpenPassword(String openPassword) {
		m_openPassword = openPassword;
	}


	public String getModifyPassword() {
		return m_modifyPassword;
	}


	public void setModifyPassword(String modifyPassword) {
		m_modifyPassword = modifyPassword;
	}


	public DocumentEncryption getEssEncryption() {
		return m_essEncryption;
	}


	public void setEssEncryption(DocumentEncryption essEncryption) {
		m_essEncryption = essEncryption;
	}


	public Integer getEssUILocale() {
		return m_essUILocale;
	}


	public void setEssUILocale(Integer uiLocale) {
		m_essUILocale = uiLocale;
	}


	public Integer getEssFormatLocale() {
		return m_essFormatLocale;
	}


	public void setEssFormatLocale(Integer formatLocale) {
		m_essFormatLocale = formatLocale;
	}
	
	
}
