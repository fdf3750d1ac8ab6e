package fr.seltatix.html.helpers;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

/**
 * Keeps one exception from the engine, so it can be rethrown in place of the one from transform.
 */
public class XSLErrorListener implements ErrorListener {
  private TransformerException m_exception;

  public TransformerException getException() {
    return m_exception;
  }

  public void warning(TransformerException e) throws TransformerException {
    // A warning always overwrites; errors only fill an empty slot, so a later warning replaces a
    // recorded error.
    m_exception = e;
  }

  public void error(TransformerException e) throws TransformerException {
    if (m_exception == null) {
      m_exception = e;
    }
  }

  public void fatalError(TransformerException e) throws TransformerException {
    if (m_exception == null) {
      m_exception = e;
    }
  }
}
