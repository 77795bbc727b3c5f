package com.obvivio.data.oda3;

import com.obvivio.data.design.OdaDesignSessionResponse;
import com.obvivio.util.Debug;
import com.obvivio.util.OrderedMap;
import com.f1j.xml.Helper;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Evaluates an XML response from ODA design to extract data source design
 * information. Provides the request for ODA design to export data to the
 * specified file name.
 */
class DataSourceDesign extends AbstractDesignImpl
{
    private final static String SESSION_STATUS = "/odaDesignSession/response/sessionStatus";
    private final static String SOURCE_NAME = "/odaDesignSession/response/dataAccessDesign/dataSetDesign/dataSourceDesign/name";
    private final static String EXTENSION_NAME = "/odaDesignSession/response/dataAccessDesign/dataSetDesign/dataSourceDesign/odaExtensionId";
    private final static String PUBLIC_PROPERTIES = "/odaDesignSession/response/dataAccessDesign/dataSetDesign/dataSourceDesign/publicProperties";
    private final static String PRIVATE_PROPERTIES = "/odaDesignSession/response/dataAccessDesign/dataSetDesign/dataSourceDesign/privateProperties";

    private String m_name;
    private String m_odaDataSourceId;
    /**
     * These hide the same-named fields of AbstractDesignImpl. Every method in this class reads and
     * writes these, not the inherited ones.
     */
    private Map<String, String> m_publicProperties = new OrderedMap<String, String>();
    private Map<String, String> m_privateProperties = new OrderedMap<String, String>();

    /**
     * Name and extension ID stay null until loadFromResponse succeeds.
     */
    DataSourceDesign()
    {
    }

    /**
     * Copy Constructor of DataSourceDesign.
     * 
     * @param dataSourceDef
     */
    DataSourceDesign(DataSourceDef dataSourceDef)
    {
        m_name = dataSourceDef.getName();
        m_odaDataSourceId = dataSourceDef.getExtensionId();
        m_publicProperties = dataSourceDef.getPublicProperties();
        m_privateProperties = dataSourceDef.getPrivateProperties();
    }

    /**
     * Accessor to the data source's name. Implemented for the sake of the
     * parent method.
     * 
     * @return the data source's name.
     */
    @Override
    String getName()
    {
        return m_name;
    }

    /**
     * Accessor to the data source ID.
     * 
     * @return the extension ID.
     */
    @Override
    String getDataSourceId()
    {
        return m_odaDataSourceId;
    }

    /**
     * A data source request has no query details.
     */
    @Override
    protected void createQueryDetails(Element dataSetDesign, Document doc)
    {
    }

    @Override
    protected String getOdaDataSetExtensionId()
    {
        // An empty string writes an empty odaExtensionDataSetId element in the request.
        return "";
    }

    /**
     * Load the results of the response into the data source's fields.
     * 
     * @param responseFile
     * @return if the state is OK (valid) or not.
     */
    boolean loadFromResponse(File responseFile)
    {
        try
        {
            DocumentBuilder builder =
                Helper.getDocumentBuilderFactory().newDocumentBuilder();
            // Do not resolve external entities
            builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            Document doc = builder.parse(responseFile);
            Oda3XPathEvaluator evaluator = new Oda3XPathEvaluator(doc);
            
            // The state is recorded before the check, so it also holds non-OK statuses. If parsing
            // throws, the previous state is left unchanged.
            m_state = OdaDesignSessionResponse.State.get(evaluator.evalStringExpr(SESSION_STATUS));

            // Fields are replaced only on an OK status. Otherwise they keep whatever values they
            // had before.
            if (m_state == OdaDesignSessionResponse.State.OK)
            {
                m_name = evaluator.evalStringExpr(SOURCE_NAME);
                m_odaDataSourceId = evaluator.evalStringExpr(EXTENSION_NAME);
                m_publicProperties = evaluator.evalODA3Properties(PUBLIC_PROPERTIES);
                m_privateProperties = evaluator.evalODA3Properties(PRIVATE_PROPERTIES);

                return true;
            }
            else
            {
                return false;
            }
        }
        catch (IOException e)
        {
            Debug.logException(e);
            return false;
        }
        catch (SAXException e)
        {
            Debug.logException(e);
            return false;
        }
        catch (ParserConfigurationException e)
        {
            Debug.logException(e);
            return false;
        }
    }

    /**
     * Returns a new DataSourceDef object based on the information from this
     * datasourcedesign. This should only be called if the state is OK which
     * means that a real definition was returned.
     * 
     * @return the data source definition
     */
    DataSourceDef getDataSourceDef()
    {
        // Call only after an OK load or after the copy constructor; otherwise name and ID may be
        // null.
        return new DataSourceDef(m_name, m_odaDataSourceId, m_publicProperties,
            m_privateProperties);
    }

    @Override
    protected void createDataSourceDesign(Element dataSetDesign, Document doc)
    {
        Element dataSourceDesign = doc.createElement("design:dataSourceDesign");
        dataSetDesign.appendChild(dataSourceDesign);

        Element name = doc.createElement("design:name");
        name.setTextContent(getName());
        dataSourceDesign.appendChild(name);

        Element oda = doc.createElement("design:odaExtensionId");
        oda.setTextContent(getDataSourceId());
        dataSourceDesign.appendChild(oda);
        
        // These properties come from this design's own maps, unlike DataSetDesign, which takes
        // them from its DataSourceDef.
        createProperties(dataSourceDesign, doc, "design:publicProperties", m_publicProperties);
        createProperties(dataSourceDesign, doc, "design:privateProperties", m_privateProperties);
    }

    @Override
    protected void createQuery(Element dataSourceDesign, Document doc)
    {
        Element query = doc.createElement("design:query");
        dataSourceDesign.appendChild(query);

        // A data source request carries an empty query text
        Element queryText = doc.createElement("design:queryText");
        query.appendChild(queryText);
    }
}
