package org.ow2.choreos.xsa.xsb.specifications.parsers.dl.utils;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.dom4j.io.DOMReader;
import org.ow2.choreos.xsa.xsb.specifications.parsers.dl.TSystemID;
import org.w3c.dom.Document;

/**
 * A description read once and kept for look-ups.
 */
public abstract class CachedDefinition<T> {
	protected final T definition;

	public CachedDefinition(T definition) {
		this.definition = definition;
	}

	public T getDefinition() {
		return definition;
	}

	/**
	 * The id of the described system.
	 */
	public abstract TSystemID getId();

	/**
	 * Gives a JAXB value as XML text, under an element named after its class.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public String marshall(Object value) throws ParserConfigurationException, JAXBException {
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		QName name = new QName(value.getClass().getSimpleName());
		JAXBContext.newInstance(value.getClass()).createMarshaller()
				.marshal(new JAXBElement(name, value.getClass(), value), document);
		return new DOMReader().read(document).getRootElement().asXML();
	}
}
