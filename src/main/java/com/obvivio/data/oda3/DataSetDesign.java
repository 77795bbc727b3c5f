package com.obvivio.data.oda3;

import com.obvivio.data.design.OdaDesignSessionResponse;
import com.obvivio.util.Debug;
import com.f1j.xml.Helper;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Evaluates an XML response from ODA design to extract data set design
 * information. Provides the request for ODA design to export data to the
 * specified file name.
 */
class DataSetDesign extends AbstractDesignImpl
{
    /**
     * Paths into the parsed response. The data set fields are read from dataSetDesign under
     * dataAccessDesign.
     */
    private final static String SESSION_STATUS = "/odaDesignSession/response/sessionStatus";
    private final static String QUERY_NAME = "/odaDesignSession/response/dataAccessDesign/dataSetDesign/name";
    private final static String DATASET_EXTENSION_NAME = "/odaDesignSession/response/dataAccessDesign/dataSetDesign/odaExtensionDataSetId";
    private final static String QUERY_TEXT = "/odaDesignSession/response/dataAccessDesign/dataSetDesign/query/queryText";
    private final static String PUBLIC_PROPERTIES = "/odaDesignSession/response/dataAccessDesign/dataSetDesign/publicProperties";
    private final static String PRIVATE_PROPERTIES = "/odaDesignSession/response/dataAccessDesign/dataSetDesign/privateProperties";
    private final static String PARAMETER_REFS = "/odaDesignSession/response/dataAccessDesign/dataSetDesign/parameters";

    private String m_name;
    private String m_odaExtensionDataSetId;
    private String m_query;
    private DataSourceDef m_dataSourceDef;
    private List<ParameterDef> m_parameterDefs;

    /**
     * Constructor of DataSetDesign.
     * 
     * @param dataSourceDef
     */
    DataSetDesign(DataSourceDef dataSourceDef)
    {
        // The data source definition supplies the dataSourceDesign section of every request, so it
        // must be non-null before a request is written.
        m_dataSourceDef = dataSourceDef;
        m_name = null; // no name is given yet
        m_odaExtensionDataSetId = null;
        m_query = null;
        m_parameterDefs = null;
    }

    /**
     * Copy Constructor of DataSetDesign.
     * 
     * @param dataSourceDef
     * @param dataSetDef
     */
    DataSetDesign(DataSourceDef dataSourceDef, DataSetDef dataSetDef)
    {
        // Replaces the inherited property maps with the definition's maps, so requests written
        // from this design carry the definition's properties.
        m_dataSourceDef = dataSourceDef;
        m_name = dataSetDef.getName();
        m_odaExtensionDataSetId = dataSetDef.getDataSetType();
        m_query = dataSetDef.getQuery();
        m_parameterDefs = dataSetDef.getParameterDefs();
        m_publicProperties = dataSetDef.getPublicProperties();
        m_privateProperties = dataSetDef.getPrivateProperties();
    }

    /**
     * Writes this design session's definition to a request file.
     * 
     * @param file
     *            the file to write to
     * @param name
     *            the data set name.
     * @param odaDataSetExtensionId
     *            the data set extension ID defined for the OdaDataSetExtension
     *            extension point.
     * @param locale
     */
    void writeToRequest(File file, String name,
        String odaDataSetExtensionId, Locale locale)
    {
        // Name and extension ID overwrite any earlier values, including values loaded from a
        // response. Query, properties and parameters are kept as they are.
        m_name = name;
        m_odaExtensionDataSetId = odaDataSetExtensionId;
        super.writeToRequest(file, locale);
    }

    /**
     * Accessor to the data set's name.
     * 
     * @return the data set name.
     */
    @Override
    String getName()
    {
        return m_name;
    }

    /**
     * Accessor to the data source's extension ID.
     * 
     * @return the data source extension ID.
     */
    @Override
    String getDataSourceId()
    {
        return m_dataSourceDef.getExtensionId();
    }

    /**
     * Accessor to the data set's extension ID.
     * 
     * @return the data set extension ID.
     */
    String getOdaExtensionDataSetId()
    {
        return m_odaExtensionDataSetId;
    }

    /**
     * Load the results of the response into the data set's fields.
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
                m_name = evaluator.evalStringExpr(QUERY_NAME);
                m_odaExtensionDataSetId =
                    evaluator.evalStringExpr(DATASET_EXTENSION_NAME);
                m_publicProperties = evaluator.evalODA3Properties(PUBLIC_PROPERTIES);
                m_privateProperties = evaluator.evalODA3Properties(PRIVATE_PROPERTIES);
                m_query = evaluator.evalStringExpr(QUERY_TEXT);
                m_parameterDefs =
                    evaluator.evalParameterAttributes(PARAMETER_REFS);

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
     * Returns a new DataSetDef object based on the information from this
     * datasetdesign. This should only be called if the state is OK which means
     * that a real definition was returned.
     * 
     * @return the data set definition
     */
    DataSetDef getDataSetDef()
    {
        // The maps and list are passed as they are; DataSetDef wraps them.
        return new DataSetDef(m_name, m_odaExtensionDataSetId, m_query,
            m_publicProperties, m_privateProperties, m_parameterDefs);
    }

    /**
     * Returns the data set extension ID.
     */
    @Override
    protected String getOdaDataSetExtensionId()
    {
        return m_odaExtensionDataSetId;
    }

    @Override
    protected void createDataSourceDesign(Element dataSetDesign, Document doc)
    {
        Element dataSourceDesign = doc.createElement("design:dataSourceDesign");
        dataSetDesign.appendChild(dataSourceDesign);

        Element name = doc.createElement("design:name");
        name.setTextContent(m_dataSourceDef.getName());
        dataSourceDesign.appendChild(name);

        Element oda = doc.createElement("design:odaExtensionId");
        // getDataSourceId gives the data source's extension ID. The data set type is written
        // separately, in odaExtensionDataSetId.
        oda.setTextContent(getDataSourceId());
        dataSourceDesign.appendChild(oda);

        // These are the data source's properties, taken from the DataSourceDef. This design's own
        // maps are written by createQueryDetails.
        createProperties(dataSourceDesign, doc, "design:publicProperties",
            m_dataSourceDef.getPublicProperties());
        createProperties(dataSourceDesign, doc, "design:privateProperties",
            m_dataSourceDef.getPrivateProperties());
    }

    @Override
    protected void createQuery(Element dataSourceDesign, Document doc)
    {
        Element query = doc.createElement("design:query");
        dataSourceDesign.appendChild(query);

        Element queryText = doc.createElement("design:queryText");
        // A null query leaves queryText empty, because setting null text content only removes the
        // children.
        queryText.setTextContent(m_query);
        query.appendChild(queryText);
    }

    @Override
    protected void createQueryDetails(Element dataSourceDesign, Document doc)
    {
        // The property sections go under dataSetDesign, after the query element.
        createProperties(dataSourceDesign, doc, "design:publicProperties",
            m_publicProperties);
        createProperties(dataSourceDesign, doc, "design:privateProperties",
            m_privateProperties);
        createParameters(dataSourceDesign, doc);
    }

    /**
     * Creates an list of parameters.
     * 
     * @param dataSetDesign
     * @param doc
     */
    protected void createParameters(Element dataSetDesign, Document doc)
    {
        // If no parameters then don't bother adding the section
        if (m_parameterDefs == null || m_parameterDefs.size() <= 0)
        {
            return;
        }

        // Add the parameters element
        Element parameters = doc.createElement("design:parameters");
        parameters.setAttribute("derivedMetaData", "true");
        dataSetDesign.appendChild(parameters);

        for (ParameterDef param : m_parameterDefs)
        {
            // simple parameter definition
            Element paramDefinition =
                doc.createElement("design:parameterDefinitions");
            parameters.appendChild(paramDefinition);

            Element inOutMode = doc.createElement("design:inOutMode");
            inOutMode.setTextContent(param.getInputOutput());
            paramDefinition.appendChild(inOutMode);

            createPropertyNodes(paramDefinition, doc, "design:attributes",
                param.getBasicAttributes());

            // Input attributes
            Element inputAttrs = doc.createElement("design:inputAttributes");
            paramDefinition.appendChild(inputAttrs);

            createPropertyNodes(inputAttrs, doc, "design:elementAttributes",
                param.getInputAttributes());
        }
    }

}
