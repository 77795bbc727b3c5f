/*
 * Holds a list of volume path strings for a Book and turns them into URLs for loading classes. The
 * paths are the specification, written as path elements under a volume_paths root. The URLs are
 * the execution data, written as url elements under a volume_urls root. updateVolumeUrls rebuilds
 * the URLs from the paths before each URL write and before createClassLoader.
 * readExecutionDataFrom replaces the URLs directly, and the next rebuild overwrites them. Both
 * arrays start empty, and clone, getVolumePaths and setVolumePaths copy them.
 */
package com.f1j.ss.resources;

import com.obvivio.util.Xml;
import com.f1j.ss.Book;
import com.f1j.xml.Helper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class VolumePack extends Pack implements PackOrganizer.CorePack
{
	/**
	 * Deep-copies both arrays because updateVolumeUrls can overwrite URL entries in place, which
	 * would otherwise change the clone as well.
	 */
	public Object clone() {
		VolumePack pack = (VolumePack)super.clone();
		
		pack.m_volumePaths = new String[m_volumePaths.length];
		System.arraycopy(m_volumePaths, 0, pack.m_volumePaths, 0, m_volumePaths.length);
		
		pack.m_volumeUrls = new URL[m_volumeUrls.length];
		System.arraycopy(m_volumeUrls, 0, pack.m_volumeUrls, 0, m_volumeUrls.length);
		
		return pack;
	}
	
	public String[] getVolumePaths() {
		String[] pathsCopy = new String[m_volumePaths.length];
		System.arraycopy(m_volumePaths, 0, pathsCopy, 0, pathsCopy.length);
		
		return pathsCopy;
	}
	
	public boolean hasExecutionData() {
		return true;
	}

	public boolean hasSpecification() {
		return true;
	}

	/**
	 * Parses the stream through an identity transform into a fresh DOM. It takes every url element
	 * at any depth, in document order, and joins only its direct text-node children, so "a", a
	 * comment, then "b" yields "ab". An empty element gives an empty string, which the URL
	 * constructor rejects with MalformedURLException, as it rejects a string with no known
	 * protocol. On any failure the previous URLs stay.
	 */
	public void readExecutionDataFrom(InputStream strmExecutionData, Book book) throws Exception {
		List urls = new ArrayList();
		
		Document d = Helper.getDocumentBuilderFactory().newDocumentBuilder().newDocument();
		DOMResult domr = new DOMResult(d);
		StreamSource strms = new StreamSource(strmExecutionData);
		Helper.getTransformerFactory().newTransformer().transform(strms, domr);
		NodeList urlNodes = d.getElementsByTagName(XmlNames.URL);
		for (int i = 0; i < urlNodes.getLength(); ++i) {
			Element urlEl = (Element)urlNodes.item(i);
			NodeList textNodes = urlEl.getChildNodes();
			String val = "";
			
			for (int j = 0; j < textNodes.getLength(); ++j) {
				if (textNodes.item(j).getNodeType() == Node.TEXT_NODE) {
					val += ((Text)textNodes.item(j)).getData();
				}
			}
			
			urls.add(new URL(val));
		}
		
		m_volumeUrls = (URL[])urls.toArray(new URL[urls.size()]);
	}

	/**
	 * Parses the same way as readExecutionDataFrom but over path elements, keeping plain strings,
	 * so an empty element becomes an empty path. The URLs follow the new paths only at the next
	 * updateVolumeUrls.
	 */
	public void readSpecificationFrom(InputStream strmSpecification, Book book) throws Exception {
		List paths = new ArrayList();
		
		Document d = Helper.getDocumentBuilderFactory().newDocumentBuilder().newDocument();
		DOMResult domr = new DOMResult(d);
		StreamSource strms = new StreamSource(strmSpecification);
		Helper.getTransformerFactory().newTransformer().transform(strms, domr);
		NodeList pathNodes = d.getElementsByTagName(XmlNames.PATH);
		for (int i = 0; i < pathNodes.getLength(); ++i) {
			Element pathEl = (Element)pathNodes.item(i);
			NodeList textNodes = pathEl.getChildNodes();
			String val = "";
			
			for (int j = 0; j < textNodes.getLength(); ++j) {
				if (textNodes.item(j).getNodeType() == Node.TEXT_NODE) {
					val += ((Text)textNodes.item(j)).getData();
				}
			}
			
			paths.add(val);
		}
		
		m_volumePaths = (String[])paths.toArray(new String[paths.size()]);
	}

	public void setVolumePaths(String[] volumePaths) {
		m_volumePaths = new String[volumePaths.length];
		System.arraycopy(volumePaths, 0, m_volumePaths, 0, m_volumePaths.length);
	}
	
	public void writeExecutionDataTo(OutputStream strmExecutionData, Book book) throws Exception {
		updateVolumeUrls();
		
		Document d = Helper.getDocumentBuilderFactory().newDocumentBuilder().newDocument();
		Element volumeUrlsEl = d.createElement(XmlNames.VOLUME_URLS);
		Xml.appendListToElement(volumeUrlsEl, XmlNames.URL, Arrays.asList(m_volumeUrls).iterator());
		d.appendChild(volumeUrlsEl);
		DOMSource domsOutput = new DOMSource(d);
		StreamResult strmres = new StreamResult(strmExecutionData);
		Helper.getTransformerFactory().newTransformer().transform(domsOutput, strmres);
	}

	public void writeSpecificationTo(OutputStream strmSpecification, Book book) throws Exception {
		Document d = Helper.getDocumentBuilderFactory().newDocumentBuilder().newDocument();
		Element volumePathsEl = d.createElement(XmlNames.VOLUME_PATHS);
		Xml.appendListToElement(volumePathsEl, XmlNames.PATH, new VolumePathsIterator());
		d.appendChild(volumePathsEl);
		DOMSource domsOutput = new DOMSource(d);
		StreamResult strmres = new StreamResult(strmSpecification);
		Helper.getTransformerFactory().newTransformer().transform(domsOutput, strmres);
	}
	
	/**
	 * Element names shared by the readers and the writers; renaming one stops streams written
	 * earlier from being read back.
	 */
	private static class XmlNames {
		public final static String URL = "url";
		public final static String PATH = "path";
		public final static String VOLUME_URLS = "volume_urls";
		public final static String VOLUME_PATHS = "volume_paths";
	}
	
	public ClassLoader createClassLoader(ClassLoader parent, Book book) throws Exception {
		updateVolumeUrls();
		return new URLClassLoader(m_volumeUrls, parent);
	}
	
	/**
	 * Reuses the URL array when its length matches the path count and only replaces its entries.
	 * Two paths give two URLs, each the path prefixed with the custom scheme; no paths leave an
	 * empty URL array.
	 */
	private void updateVolumeUrls() throws Exception {
		if (m_volumeUrls.length != m_volumePaths.length) {
			m_volumeUrls = new URL[m_volumePaths.length];
		}
		
		for (int i = 0; i < m_volumePaths.length; ++i) {
			m_volumeUrls[i] = new URL("actuate:" + m_volumePaths[i]);
		}
	}

	private String[] m_volumePaths = new String[0];
	private URL[] m_volumeUrls = new URL[0];
	
	/**
	 * Walks the enclosing instance's current path array from index 0; removal is unsupported.
	 */
	private class VolumePathsIterator implements Iterator {
		public void remove() {
			throw new UnsupportedOperationException();
		}
		
		public boolean hasNext() {
			return m_index < m_volumePaths.length;
		}
		
		public Object next() {
			return m_volumePaths[m_index++];
		}
		
		int m_index = 0;
	}
}
