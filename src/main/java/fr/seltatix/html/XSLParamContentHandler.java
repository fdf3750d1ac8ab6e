/*
 * Re-emits an XSL stylesheet as SAX events to an OutputStreamContentHandler, putting supplied
 * values in place of top-level xsl:param elements. Every event is passed on to m_out. startElement
 * tracks depth: the root must be xsl:stylesheet, and a direct child xsl:param whose name is a key
 * in the map loses its select attribute. The value is stored in m_current, which makes characters
 * drop the original text. endElement then writes the value and clears it.
 */
package fr.seltatix.html;

import fr.seltatix.html.helpers.OutputStreamContentHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.AttributesImpl;

public class XSLParamContentHandler
  implements ContentHandler, LexicalHandler {
  private static final String NS = "http://www.w3.org/1999/XSL/Transform";

  private OutputStreamContentHandler m_out;
  private Map<String, String> m_parameters;

  /**
   * Number of open elements; it is read before it is incremented, so 0 means the root and 1 means
   * its direct children.
   */
  private int m_depth;
  /**
   * Replacement text for the xsl:param being rewritten, or null when nothing is pending.
   */
  private String m_current;

  public XSLParamContentHandler(OutputStream out, Map<String, String> parameters) throws IOException {
    m_out = new OutputStreamContentHandler(out);

    // A null map becomes empty, so the depth-1 lookup needs no null check and no param is
    // replaced.
    m_parameters = parameters != null ? parameters : new HashMap<String, String>();

    m_depth = 0;
    m_current = null;
  }

  public void setDocumentLocator(Locator locator) {
    m_out.setDocumentLocator(locator);
  }

  public void startDocument() throws SAXException {
    m_out.startDocument();
  }

  public void endDocument() throws SAXException {
    m_out.endDocument();
  }

  public void startPrefixMapping(String prefix, String uri) throws SAXException {
    m_out.startPrefixMapping(prefix, uri);
  }

  public void endPrefixMapping(String prefix) throws SAXException {
    m_out.endPrefixMapping(prefix);
  }

  public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
    m_out.ignorableWhitespace(ch, start, length);
  }

  public void processingInstruction(String target, String data) throws SAXException {
    m_out.processingInstruction(target, data);
  }

  public void skippedEntity(String name) throws SAXException {
    m_out.skippedEntity(name);
  }

  public void startElement(String ns, String localName, String qName, Attributes attributes)
    throws SAXException {
    // For <xsl:stylesheet><xsl:param name="a"/>, the root sees 0, the param sees 1, and the depth
    // is then 2.
    switch (m_depth++) {
      case 0:
        if (NS.equals(ns) && "stylesheet".equals(localName)) {
          m_out.startElement(ns, localName, qName, attributes);
        } else {
          throw new SAXException("Document is not a XSL stylesheet: " + localName);
        }
        break;

      case 1:
        // With the map {title=Home}, <xsl:param name="title"> sets m_current to "Home"; params
        // whose names are not keys pass through unchanged.
        if (NS.equals(ns) && "param".equals(localName) && m_parameters.containsKey(attributes.getValue("name"))) {
          m_current = m_parameters.get(attributes.getValue("name"));

          if (attributes.getIndex("select") > -1) {
            AttributesImpl newAttributes = toAttributesImpl(attributes);
            // XSLT forbids a binding element from having both a select attribute and content, so
            // the value is carried only as text.
            newAttributes.removeAttribute(newAttributes.getIndex("select"));
            m_out.startElement(ns, localName, qName, newAttributes);
          } else {
            m_out.startElement(ns, localName, qName, attributes);
          }
        } else {
          m_out.startElement(ns, localName, qName, attributes);
        }
        break;

      default:
        m_out.startElement(ns, localName, qName, attributes);
    }
  }

  public void endElement(String ns, String localName, String qName) throws SAXException {
    // At the first end tag after a match, the stored value is written as text just before closing.
    // For example, <xsl:param name="title" select="'x'"/> with title=Home comes out as <xsl:param
    // name="title">Home</xsl:param>.
    if (m_current != null) {
      m_out.characters(m_current.toCharArray(), 0, m_current.length());
      m_current = null;
    }
    m_out.endElement(ns, localName, qName);

    m_depth--;
  }

  public void characters(char[] ch, int start, int length) throws SAXException {
    // While a replacement is pending, the param's original text content is dropped.
    if (m_current == null) {
      m_out.characters(ch, start, length);
    }
  }

  public void startDTD(String name, String publicId, String systemId) throws SAXException {
    m_out.startDTD(name, publicId, systemId);
  }

  public void endDTD() throws SAXException {
    m_out.endDTD();
  }

  public void startEntity(String name) throws SAXException {
    m_out.startEntity(name);
  }

  public void endEntity(String name) throws SAXException {
    m_out.endEntity(name);
  }

  public void startCDATA() throws SAXException {
    m_out.startCDATA();
  }

  public void endCDATA() throws SAXException {
    m_out.endCDATA();
  }

  public void comment(char[] ch, int start, int length) throws SAXException {
    m_out.comment(ch, start, length);
  }

  /**
   * An existing AttributesImpl is returned as it is, so a later removeAttribute changes the
   * caller's object; other implementations are copied.
   */
  private static AttributesImpl toAttributesImpl(Attributes attributes) {
    if (attributes == null) {
      return new AttributesImpl();
    } else if (attributes instanceof AttributesImpl) {
      return (AttributesImpl) attributes;
    } else {
      return new AttributesImpl(attributes);
    }
  }
}
