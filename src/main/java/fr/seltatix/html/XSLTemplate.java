/*
 * Holds a parsed stylesheet together with its compiled Templates. The constructor compiles it
 * through a factory using TemplateURIResolver. writeXSL copies the DOM through
 * XSLParamContentHandler so that parameter values are written into the stylesheet text, while
 * transform applies the compiled stylesheet and passes parameters to the transformer instead.
 */
package fr.seltatix.html;

import fr.seltatix.html.helpers.OutputStreamContentHandler;
import fr.seltatix.html.helpers.TemplateURIResolver;
import fr.seltatix.html.helpers.XSLTransformer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

import javax.xml.transform.Result;
import javax.xml.transform.Templates;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;

import org.w3c.dom.Document;

public class XSLTemplate {
  private Document m_xsl;
  private Templates m_template;

  public XSLTemplate(Document xsl) throws TransformerException, IOException {
    m_xsl = xsl;

    try {
      TransformerFactory factory = TransformerFactory.newInstance();
      factory.setURIResolver(new TemplateURIResolver());

      // Compiled once here; each transform call makes a new Transformer from it.
      m_template = factory.newTemplates(new DOMSource(m_xsl));
    } catch (TransformerConfigurationException e) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // On a compile failure the whole serialized stylesheet becomes the exception message, and
      // the original error is kept as the cause.
      this.writeXSL(out, null);

      throw new TransformerConfigurationException(out.toString(), e);
    }
  }

  public void writeXSL(OutputStream out) throws TransformerException, IOException {
    this.writeXSL(out, null);
  }

  public void writeXSL(OutputStream out, Map<String, String> parameters)
    throws TransformerException, IOException {
    XSLParamContentHandler handler = new XSLParamContentHandler(out, parameters);

    SAXResult result = new SAXResult();
    result.setHandler(handler);
    // Registering the handler as the lexical handler too lets comments, CDATA and DTD events
    // through.
    result.setLexicalHandler(handler);

    // The no-argument XSLTransformer is an identity transform, so the DOM is copied unchanged
    // except for the handler's param rewriting.
    new XSLTransformer().transform(new DOMSource(m_xsl), result);
  }

  public void transform(Document xml, OutputStream out) throws TransformerException, IOException {
    this.transform(xml, out, null);
  }

  public void transform(Document xml, OutputStream out, Map<String, String> parameters)
    throws TransformerException, IOException {
    OutputStreamContentHandler handler = new OutputStreamContentHandler(out);

    Result result = new SAXResult(handler);
    this.transform(xml, result, parameters);
  }

  public void transform(Document xml, Result result, Map<String, String> parameters)
    throws TransformerException {
    new XSLTransformer(m_template).transform(new DOMSource(xml), result, parameters);
  }
}
