package com.obvivio.data.oda3;

import com.obvivio.data.design.OdaDesignSessionResponse;
import com.obvivio.util.Debug;
import com.obvivio.util.OrderedMap;
import com.f1j.xml.Helper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Abstract class containing functionality common to setting up ODA requests for
 * the design sessions involving data sets and data source definitions.
 * Subcalsses override the abstract methods to provide the details that differ
 * for each type of definition.
 */
abstract class AbstractDesignImpl
{
    /**
     * Null until loadFromResponse in a subclass parses a response; it is then set to the status
     * read from it, whether or not that status is OK.
     */
    protected OdaDesignSessionResponse.State m_state = null;
    /**
     * Subclasses replace these maps with ones taken from a definition or from a parsed response.
     */
    protected Map<String, String> m_publicProperties = new OrderedMap<String, String>();
    protected Map<String, String> m_privateProperties = new OrderedMap<String, String>();

    /**
     * Subclasses must provide a name for the definition (data source or data
     * set)
     *
     * @return the name of the definition
     */
    abstract String getName();

    /**
     * Subclasses must provide a data source ID for the extension. For a data
     * source definition this is the extension ID. For a data set definition,
     * the data source extension ID is returned.
     *
     * @return the data source extension ID
     */
    abstract String getDataSourceId();

    /**
     * Creates the root element of an ODA design session request, declaring
     * the namespaces and schema location used by all ODA requests.
     *
     * @param doc
     * @return the odaDesignSession root element
     */
    protected Element createOdaDesignSession(Document doc)
    {
        // The element is created by qualified name only. The "design:" prefix that every element
        // in the request uses is bound by the xmlns:design attribute written below, so that
        // declaration must stay on this root.
        Element root = doc.createElement("design:odaDesignSession");
        root.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
        root.setAttribute("xmlns:design", "http://www.w3.org/2001/XMLSchema-instance");
        root.setAttribute("xmlns:design", "http://www.eclipse.org/datatools/connectivity/oda/design");
        root.setAttribute("xsi:schemaLocation", "http://www.eclipse.org/datatools/connectivity/oda/design java://org.eclipse.datatools.connectivity.oda.design.DesignPackage");

        return root;
    }

    /**
     * Writes this design session's definition to a request file.
     * 
     * @param file
     *            the file to write to
     * @param locale
     *            the locale for the oda data provider to use in constructing its
     *            messages.
     */
    void writeToRequest(File file, Locale locale)
    {
        // The wrapper is handed to methods that take org.w3c.dom.Document, so it must implement
        // that interface.
        com.obvivio.data.design.Document doc = null;

        try
        {
            // Set up the XML DOM document
            DocumentBuilderFactory dbf = Helper.getDocumentBuilderFactory();
            DocumentBuilder db;
            db = dbf.newDocumentBuilder();

            doc = new com.obvivio.data.design.Document(db.newDocument());
        }
        catch (ParserConfigurationException e)
        {
            // If no builder can be configured, no request file is written and the caller is not
            // told; the exception is only logged.
            Debug.logException(e);
            return;
        }

        // Create the skeleton for the datasource request
        Element root = createOdaDesignSession(doc);

        // Append the new child
        doc.appendChild(root);

        // The root is attached before it is filled in, so the subclass hooks run against a
        // document that already has its root element.
        createRequest(root, doc, locale);

        // Write the request out to the file
        try
        {
            Transformer transformer = Helper.getTransformerFactory().newTransformer();

            // Prepare the XML for output, pretty printed with an indent of 2.
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            // This key is in the Apache XSLT namespace. Transformers that don't recognise it
            // ignore it and use their own indent.
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");

            // Only the document element is serialized. Nothing outside the root is written.
            Source source = new DOMSource(doc.getDocumentElement());
            // Creates the file, or truncates it if it already exists.
            OutputStream os = new FileOutputStream(file);
            try
            {
                Result result = new StreamResult(os);
                transformer.transform(source, result);
                os.flush();
            }
            finally
            {
                os.close();
            }
        }
        catch (TransformerException e)
        {
            // Transform and I/O failures are only logged. The file may be left partly written.
            Debug.logException(e);
        }
        catch (IOException e)
        {
            Debug.logException(e);
        }
    }

    /**
     * Create the request section of the ODA request, holding the data access
     * design and the session locale (2 letter language and country code).
     * 
     * @param root
     * @param doc
     * @param locale
     */
    protected void createRequest(Element root, Document doc, Locale locale)
    {
        Element request = doc.createElement("design:request");
        root.appendChild(request);

        // Child order in the output follows call order: dataAccessDesign first, then
        // sessionLocale.
        createDataAccessDesign(request, doc);
        createSessionLocale(request, doc, locale);
    }

    protected void createDataSetDesign(Element dataAccessDesign, Document doc)
    {
        // Children are appended in this order: name, odaExtensionDataSetId, dataSourceDesign,
        // query, then whatever the subclass adds in createQueryDetails.
        Element dataSetDesign = doc.createElement("design:dataSetDesign");
        dataAccessDesign.appendChild(dataSetDesign);

        Element name = doc.createElement("design:name");
        name.setTextContent(getName());
        dataSetDesign.appendChild(name);

        Element oda = doc.createElement("design:odaExtensionDataSetId");
        oda.setTextContent(getOdaDataSetExtensionId());
        dataSetDesign.appendChild(oda);

        createDataSourceDesign(dataSetDesign, doc);
        createQuery(dataSetDesign, doc);

        createQueryDetails(dataSetDesign, doc);
    }

    /**
     * This is where the interesting difference is. Subclasses will
     * differentiate this method depending on whether the request is to access
     * data source attributes or data attributes.
     * 
     * @param dataSource
     * @param doc
     */
    protected abstract void createQueryDetails(Element dataSource, Document doc);

    /**
     * Provides the oda data set extension ID. This is necessary only for data
     * set type requests.
     *
     * @return the oda data set extension ID or an empty string.
     */
    protected abstract String getOdaDataSetExtensionId();

    protected abstract void createDataSourceDesign(Element dataSetDesign, Document doc);

    protected abstract void createQuery(Element dataSourceDesign, Document doc);

    /**
     * Each call wraps a single name/value pair in its own design:properties element, so three
     * properties produce three properties elements. publicPrivate is written as the property name.
     */
    protected void createProperty(Element design, Document doc, String publicPrivate, String value)
    {
        Element properties = doc.createElement("design:properties");
        design.appendChild(properties);

        Element nameValue = doc.createElement("design:nameValue");
        properties.appendChild(nameValue);

        Element name = doc.createElement("design:name");
        nameValue.appendChild(name);
        name.setTextContent(publicPrivate);

        // A null value leaves out the value element entirely instead of writing an empty one.
        if (value != null)
        {
            Element valueElement = doc.createElement("design:value");
            nameValue.appendChild(valueElement);
            valueElement.setTextContent(value);
        }
    }

    private void createSessionLocale(Element request, Document doc, Locale locale)
    {
        Element sessionLocale = doc.createElement("design:sessionLocale");
        request.appendChild(sessionLocale);

        Element lang = doc.createElement("design:language");
        // Either part may be an empty string. Locale.ENGLISH writes language "en" and an empty
        // country element. A null locale throws here.
        lang.setTextContent(locale.getLanguage());
        sessionLocale.appendChild(lang);

        Element country = doc.createElement("design:country");
        country.setTextContent(locale.getCountry());
        sessionLocale.appendChild(country);
    }

    private void createDataAccessDesign(Element request, Document doc)
    {
        Element dataAccessDesign = doc.createElement("design:dataAccessDesign");
        request.appendChild(dataAccessDesign);

        createDataSetDesign(dataAccessDesign, doc);
    }
    
    protected void createProperties(Element parent, Document doc, String nodeName, Map<String, String> props)
    {
        Set<String> propNames = props.keySet();
        
        // An empty map adds no wrapper element at all. Otherwise entries are written in the map's
        // iteration order.
        if( propNames.size() > 0 )
        {
            Element elt = doc.createElement(nodeName);
            parent.appendChild(elt);
            for( String name : propNames )
            {
                createProperty(elt, doc, name, props.get(name));
            }            
        }
    }
    
    protected void createPropertyNodes(Element parent, Document doc, String nodeName,
            Properties properties)
    {
        // Every key must be a String, or the cast below throws ClassCastException. Properties
        // gives no defined iteration order, so sibling order in the output can vary.
        Set<Object> keys = properties.keySet();

        if (keys.size() > 0)
        {
            Map<String, Element> subElements = new HashMap<String, Element>();

            Element elt = doc.createElement(nodeName);
            parent.appendChild(elt);
            for (Object keyName : keys)
            {
                String key = (String) keyName;

                // If there's a semi-colon and a dot in the key then there's a
                // subnode. e.g. base.leaf;n will create an element named base,
                // a sub element named leaf, and assign the value to the
                // subelement.
                Element subelt;
                // Only the text before the first ';' is used, split at its first '.'.
                // "base.leaf;2"="x" gives <design:base><design:leaf>x</design:leaf></design:base>,
                // and "a.b.c;1" gives base "a" and leaf "b.c". The dot must come before the
                // semicolon: for "a;b.c" the part before ';' has no dot, and substring throws.
                if (key.indexOf(";") > -1 && key.indexOf(".") > -1)
                {
                    String temp = key.substring(0, key.indexOf(";"));
                    String baseNode = temp.substring(0, temp.indexOf("."));
                    String leafNode = temp.substring(temp.indexOf(".") + 1);

                    Element leafElt = doc.createElement("design:" + leafNode);
                    leafElt.setTextContent(properties.getProperty(key));

                    // Reuse the element already created for this base node
                    Element subEltParent = subElements.get(baseNode);
                    // Keys that share a base node share one element, so their leaves are collected
                    // under it.
                    if (subEltParent == null)
                    {
                        subEltParent = doc.createElement("design:" + baseNode);
                        subElements.put(baseNode, subEltParent);
                    }
                    subEltParent.appendChild(leafElt);
                    subelt = subEltParent;
                }
                else
                {
                    subelt = doc.createElement("design:" + key);
                    subelt.setTextContent(properties.getProperty(key));
                }
                // Appending a node that is already in the tree moves it. A shared base element
                // therefore appears once, at the position of the last key that used it.
                elt.appendChild(subelt);
            }
        }
    }    
}
