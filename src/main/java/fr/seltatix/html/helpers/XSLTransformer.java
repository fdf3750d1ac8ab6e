/*
 * Wraps one Transformer, either an identity transform or one made from compiled Templates. Each
 * transform call installs TemplateURIResolver, sets any parameters, attaches a new
 * XSLErrorListener, and runs the transformation. On failure it rethrows the error the engine
 * recorded rather than the exception that transform threw.
 */
package fr.seltatix.html.helpers;

import java.util.Map;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;

public class XSLTransformer {
  private Transformer m_transformer;

  public XSLTransformer() throws TransformerConfigurationException {
    m_transformer = TransformerFactory.newInstance().newTransformer();
  }

  public XSLTransformer(Templates template) throws TransformerConfigurationException {
    m_transformer = template.newTransformer();
  }

  public void transform(Source source, Result result) throws TransformerException {
    this.transform(source, result, null);
  }

  public void transform(Source source, Result result, Map<String, String> parameters)
    throws TransformerException {
    // Set on every call so that includes and document() in each run resolve through the template
    // rules.
    m_transformer.setURIResolver(new TemplateURIResolver());

    if (parameters != null) {
      for (String name : parameters.keySet()) {
        m_transformer.setParameter(name, parameters.get(name));
      }
    }

    // A new listener per call keeps an error from an earlier run from being reported again.
    XSLErrorListener error = new XSLErrorListener();
    m_transformer.setErrorListener(error);
    try {
      m_transformer.transform(source, result);
    } catch (TransformerException e) {
      // Throw original exception from XSL engine, not from transform method.
      TransformerException original = error.getException();
      // The listener holds the first error, or the latest warning if there was no error; the
      // caught exception is used only when nothing was recorded.
      throw original != null ? original : e;
    }
  }
}
