/*
 * Turns a product-type code into the root of a license XML document. The constructor picks one of
 * four root tag names and builds the matching SystemLicense subclass through an overridable
 * factory method. It then hands both to the XMLDocument base through the two overridden hooks.
 * Both fields are assigned only in the constructor, so the root object and its tag always belong
 * to the same type.
 */
package com.obvivio.common.license;

import com.obvivio.common.xml.datatype.XMLDataType;
import com.obvivio.common.xml.datatype.XMLDocument;
import com.obvivio.common.xml.schema.QName;

/**
 * Class to craft license file 
 */
public class LicenseFile extends XMLDocument
{
	/**
	 * Integer codes accepted by the constructor; LicenseReader.main maps its command-line flags
	 * onto 1, 2 and 4.
	 */
	public class Type
	{	
		public final static int AJC		= 1;
		public final static int ESS		= 2;
		public final static int BRD		= 3;
		public final static int IHUB	= 4;
	}
	
	
	public static String AC_XML_LICENSEFILE_NAMESPACE = "http://schemas.vendor.example/license/v8";
	public static String AC_XML_LICENSEFILE_NAMESPACE_PREFIX = "";
	public static String AC_XML_LICENSEFILE_AJC_LICENSE = "ActuateJavaComponentLicense";
	public static String AC_XML_LICENSEFILE_BRD_LICENSE = "BIRTReportDesignerLicense";
	public static String AC_XML_LICENSEFILE_ESS_LICENSE = "eSpreadsheetEngineLicense";
	public static String AC_XML_LICENSEFILE_IHUB_LICENSE = "SystemLicense";
	
	private SystemLicense m_systemLicense;
	private QName m_rootTagName;	
	
	/**
	 * Any code other than the four Type values throws IllegalStateException, so no instance is
	 * left without a root. The create methods run from this constructor, so a subclass override
	 * executes before that subclass's own fields are initialized.
	 */
	public LicenseFile(int eLicenseFileType)
	{
		switch (eLicenseFileType)
		{
		case Type.AJC:
			m_rootTagName = new QName(AC_XML_LICENSEFILE_AJC_LICENSE);
			m_systemLicense = createAJCLicense();			
			break;
		case Type.ESS:
			m_rootTagName = new QName(AC_XML_LICENSEFILE_ESS_LICENSE);
			m_systemLicense = createESSLicense();
			break;
		case Type.BRD:
			m_rootTagName = new QName(AC_XML_LICENSEFILE_BRD_LICENSE);
			m_systemLicense = createBRDLicense();
			break;
		case Type.IHUB:
			m_rootTagName = new QName(AC_XML_LICENSEFILE_IHUB_LICENSE);
			m_systemLicense = createiHubLicense();			
			break;
		default:
			throw new IllegalStateException("Unknown license file type");
		}
	}
	
	protected SystemLicense createAJCLicense() {
		return new AJCSystemLicense();
	}
	protected SystemLicense createESSLicense() {
		return new ESSSystemLicense();
	}
	protected SystemLicense createBRDLicense() {
		return new BRDSystemLicense();
	}
	protected SystemLicense createiHubLicense() {
		return new iHubSystemLicense();
	}

	public SystemLicense GetSystemLicense() {
		return m_systemLicense;		
	}

	   
	
	/**
	 * Returns the same instance GetSystemLicense returns, so whatever the base class fills into
	 * the root is visible to callers such as LicenseReader through GetSystemLicense.
	 */
	@Override
	protected XMLDataType createRootObj() {
		return m_systemLicense;
	}
	

	@Override
	protected QName getRootElementTagName() {		
		return m_rootTagName;
		
	}

}
