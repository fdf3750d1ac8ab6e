package fr.seltatix.html.helpers;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

/**
 * Keeps one exception from the engine, so it can be rethrown in place of the one from transform.
 */
public class XSLErrorListener implements ErrorListener {
  private TransformerException m_exception;
  private boolean m_error;

  public TransformerException getException() {
    return m_exception;
  }

  public void warning(TransformerException e) throws TransformerException {
    // A warning replaces an earlier warning but never a recorded error; errors only fill an empty
    // slot.
    if (!m_error) {
      m_exception = e;
    }
  }

  public void error(TransformerException e) throws TransformerException {
    if (m_exception == null) {
      m_exception = e;
      m_error = true;
    }
  }

  public void fatalError(TransformerException e) throws TransformerException {
    if (m_exception == null) {
      m_exception = e;
      m_error = true;
    }
  }
}
