/*
 * Serializes SAX content and lexical events back into markup text, encoded as UTF-8 into the given
 * stream. Prefix mappings reported before an element are held in a list and written as xmlns
 * attributes on the next start tag, then cleared, while xmlns attributes carried by the event
 * itself are skipped. Elements in the XHTML namespace whose local name is in the leaf list are
 * self-closed and get no end tag. A CDATA flag set by startCDATA and cleared by endCDATA turns off
 * escaping of text. Output is flushed only in endDocument, and every IOException is rethrown as a
 * SAXException.
 */
package fr.seltatix.html.helpers;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;

public class OutputStreamContentHandler implements ContentHandler, LexicalHandler {

    /**
     * Compared against the ns argument of start and end element events; elements in any other
     * namespace always get a separate end tag.
     */
    private final static String NS = "http://www.w3.org/1999/xhtml";
    /**
     * Lookup is case-sensitive, so a local name "meta" is not found here and is written with a
     * full start and end tag.
     */
    private final static List<String> LEAFS = Arrays.asList(new String[] { "META", "link", "input", "br" });
    
    /**
     * Protected so subclasses can write through the same writer; text may sit in its buffer until
     * endDocument flushes it.
     */
    protected OutputStreamWriter m_out;
    
    /**
     * Mappings reported since the last start tag, waiting to be attached to the next element
     * written.
     */
    private List<NSMapping> m_nsMapping;
    /**
     * True only between startCDATA and endCDATA; characters reads it to decide whether to escape.
     */
    private boolean m_isCDATA;
    
    public OutputStreamContentHandler(OutputStream out) throws UnsupportedEncodingException {
        // The charset is looked up by name, which is why the constructor can throw
        // UnsupportedEncodingException.
        m_out = new OutputStreamWriter(out, "UTF8");
        m_nsMapping = new ArrayList<NSMapping>();
        m_isCDATA = false;
    }

    @Override
    public void setDocumentLocator(Locator locator) {}

    @Override
    public void startDocument() throws SAXException {}

    @Override
    public void endDocument() throws SAXException {
        try {
            // Flushes without closing, so the caller still owns the underlying stream and must
            // close it.
            m_out.flush();
        } catch (IOException e) {
            throw toSAXException(e);
        }
    }

    @Override
    public void startPrefixMapping(String prefix, String uri) throws SAXException {
        // keep the prefix mapping to be able to write it when the element is written
        m_nsMapping.add(new NSMapping(prefix, uri));
    }
    
    @Override
    public void endPrefixMapping(String prefix) throws SAXException {}

    /**
     * Writes "<", the qName, the attributes and the pending xmlns declarations, but not the
     * closing bracket, so the public startElement can choose between "/>" and ">".
     */
    protected void startElement(String qName, Attributes attributes) throws SAXException {
        try {
            // write the element
            m_out.write("<" +  qName);
            // write the attributes
            for (int i=0 ; attributes!=null && i<attributes.getLength() ; i++) {
                // don't write the "xmlns:..." attributes
                if (!attributes.getQName(i).startsWith("xmlns")) {
                    // replace forbidden characters
                    String value = attributes.getValue(i);
                    // "&" must be replaced first; otherwise the "&" inside entities added later
                    // would be escaped again, e.g. "<" would become "&lt;" and then "&amp;lt;".
                    value = value.replace("&", "&amp;");
                    value = value.replace("<", "&lt;");
                    value = value.replace(">", "&gt;");
                    value = value.replace("\"", "&quot;");
                    value = value.replace("'", "&apos;");
                    // write the qname and the value in the stream
                    m_out.write(" " + attributes.getQName(i) + "=\"" + value + "\"");
                }
            }
            // write the prefix mapping we kept
            for (NSMapping entry : m_nsMapping) {
                // A prefix "svg" with URI U gives xmlns:svg="U", and a null or empty prefix gives
                // the default declaration xmlns="U"; the URI is written without escaping.
                m_out.write(" xmlns");
                if (entry.prefix != null && !"".equals(entry.prefix)) 
                    m_out.write(":" + entry.prefix);
                m_out.write("=\"" + entry.uri + "\"");
            }
            // Clearing here ties each batch of mappings to exactly one element, the first one
            // started after they were reported.
            m_nsMapping.clear();
        } catch (IOException e) {
            throw toSAXException(e);
        }
    }

    @Override
    public void startElement(String ns, String localName, String qName, Attributes attributes) throws SAXException {
        this.startElement(qName, attributes);
        try {
            // For example, ns equal to the XHTML namespace with local name "br" gives "<br/>", and
            // endElement then writes nothing for it.
            if (NS.equals(ns) && LEAFS.contains(localName))
                m_out.write("/>");
            else
                m_out.write(">");
        } catch (IOException e) {
            throw toSAXException(e);
        }
    }

    @Override
    public void endElement(String ns, String localName, String qName) throws SAXException {
        try {
            // Mirrors the test in startElement, so a self-closed element never also gets an end
            // tag.
            if (!NS.equals(ns) || !LEAFS.contains(localName)) {
                m_out.write("</" + qName + ">");
            }
        } catch (IOException e) {
            throw toSAXException(e);
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        try {
            String value = new String(ch, start, length);
            // substitute html special characters if not in a CDATA section
            if (!m_isCDATA) {
                value = value.replace("&", "&amp;");
                value = value.replace("<", "&lt;");
                value = value.replace(">", "&gt;");
            }
            m_out.write(value);
        } catch (IOException e) {
            throw toSAXException(e);
        }
    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
        try {
            m_out.write(new String(ch, start, length));
        } catch (IOException e) {
            throw toSAXException(e);
        }
    }

    @Override
    public void processingInstruction(String target, String data) throws SAXException {
        // Each processing instruction is followed by a newline; target and data are joined by a
        // single space.
        final String EOL = "\n";
        try {
            m_out.write("<?" + target + " " + data + "?>" + EOL);
        } catch (IOException e) {
            throw toSAXException(e);
        }
    }

    @Override
    public void skippedEntity(String name) throws SAXException {}

    /**
     * Writes the DOCTYPE without its closing bracket, which endDTD adds. PUBLIC is written when
     * publicId is set and SYSTEM only when systemId alone is set, so a null publicId with systemId
     * "x.dtd" and name "html" gives <!DOCTYPE html SYSTEM 'x.dtd'.
     */
    @Override
    public void startDTD(String name, String publicId, String systemId) throws SAXException {
        try {
            m_out.write("<!DOCTYPE");
            if (name != null) {
                m_out.write('\u0020');
                m_out.write(name);
            }
            // identifiers?
            if (publicId != null) {
                m_out.write('\u0020');
                m_out.write("PUBLIC");
            } else if (systemId != null) {
                m_out.write('\u0020');
                m_out.write("SYSTEM");
            }
            if (publicId != null) {
                m_out.write('\u0020');
                m_out.write('\'');
                m_out.write(publicId);
                m_out.write('\'');
            }
            if (systemId != null) {
                m_out.write('\u0020');
                m_out.write('\'');
                m_out.write(systemId);
                m_out.write('\'');
            }
        } catch (IOException e) {
            throw toSAXException(e);
        }
    }

    @Override
    public void endDTD() throws SAXException {
        try {
            m_out.write(">\n");
        } catch (IOException e) {
            throw toSAXException(e);
        }
    }

    @Override
    public void startEntity(String name) throws SAXException {}

    @Override
    public void endEntity(String name) throws SAXException {}

    @Override
    public void startCDATA() throws SAXException {
        // The flag is set before the opening marker is written, so it is already true when the
        // first characters call inside the section arrives.
        m_isCDATA = true;
        try {
            m_out.write("<![CDATA[");
        } catch (IOException e) {
            throw toSAXException(e);
        }
    }

    @Override
    public void endCDATA() throws SAXException {
        m_isCDATA = false;
        try {
            m_out.write("]]>");
        } catch (IOException e) {
            throw toSAXException(e);
        }
    }

    @Override
    public void comment(char[] ch, int start, int length) throws SAXException {
        try {
            m_out.write("<!--");
            // Comment text is copied as it is, with no escaping.
            m_out.write(new String(ch, start, length));
            m_out.write("-->");
        } catch (IOException e) {
            throw toSAXException(e);
        }
    }

    /**
     * Pairs a prefix, which may be null or empty for the default namespace, with its URI until the
     * next start tag is written.
     */
    class NSMapping {
        String prefix;
        String uri;
        NSMapping(String prefix, String uri) {
            this.prefix = prefix;
            this.uri = uri;
        }
    }
    
    /**
     * Initialize a SAXException from another exception
     * @param e The cause of the exception
     */
    protected static SAXException toSAXException(Exception e) {
        // Every writer failure in this class passes through here, so callers of the SAX methods
        // only ever see SAXException.
        SAXException sax = new SAXException(e);
        sax.initCause(e);
        return sax;
    }
}
