package fr.seltatix.html;

import fr.seltatix.html.helpers.XSLTransformer;

import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;

/**
 * Builds an XSL stylesheet document from an HTML page by applying two classpath stylesheets in
 * order: html-to-html, then html-to-xsl.
 */
public class HTMLTemplateBuilder {
  private DocumentBuilder m_builder;
  private Templates m_html2html;
  private Templates m_html2xsl;

  public HTMLTemplateBuilder() {
    try {
      m_builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
    } catch (ParserConfigurationException e) {
      throw new RuntimeException(e);
    }

    try {
      InputStream html2html = XSLTemplateFactory.class.getResourceAsStream("/xsl/html-to-html.xsl");
      m_html2html = TransformerFactory.newInstance().newTemplates(new StreamSource(html2html));

      InputStream html2xsl = XSLTemplateFactory.class.getResourceAsStream("/xsl/html-to-xsl.xsl");
      m_html2xsl = TransformerFactory.newInstance().newTemplates(new StreamSource(html2xsl));
    } catch (TransformerConfigurationException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * The URL is opened a second time when the first pass fails, so it must be readable more than
   * once. Synchronized, as the one DocumentBuilder is not thread-safe.
   */
  public synchronized Document build(URL url) throws Exception {
    Document preprocessed;
    try (InputStream page = url.openStream()) {
      preprocessed = this.transform(m_html2html, new StreamSource(page));
    } catch (TransformerException e) {
      // Try to launch an exception from XML parser, not from XSL template
      try (InputStream page = url.openStream()) {
        m_builder.parse(page);
      }

      // Builder succeeds, so there were real errors
      throw e;
    }
    // The second pass reads the first pass's DOM directly, so the page is parsed only once on
    // success.
    return this.transform(m_html2xsl, new DOMSource(preprocessed));
  }

  /**
   * Each call writes into a new empty document from the shared builder.
   */
  private Document transform(Templates template, Source source) throws TransformerException {
    Document result = m_builder.newDocument();
    new XSLTransformer(template).transform(source, new DOMResult(result));
    return result;
  }
}
