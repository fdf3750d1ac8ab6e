/*
 * A static cache of compiled XSLTemplate objects, keyed either by path or by a key the caller
 * supplies. A template is loaded and compiled only when its key is absent, and clear() empties the
 * cache so the next lookup reloads. Paths ending in .xsl or .xslt are parsed directly, .htm and
 * .html pages are converted by the shared HTMLTemplateBuilder, and any other extension is
 * rejected.
 */
package fr.seltatix.html;

import fr.seltatix.html.helpers.URLFactory;

import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class XSLTemplateFactory {
  private static final Map<String, XSLTemplate> s_templates = Collections.synchronizedMap(new HashMap<String, XSLTemplate>());
  private static final HTMLTemplateBuilder s_htmlBuilder = new HTMLTemplateBuilder();

  public static void clear() {
    s_templates.clear();
  }

  public static XSLTemplate getTemplate(String path) throws Exception {
    if (!s_templates.containsKey(path)) {
      Document xsl = getXSLDocument(path);

      s_templates.put(path, new XSLTemplate(xsl));
    }
    return s_templates.get(path);
  }

  /**
   * The stream is read only when the key is missing; otherwise it is ignored, and it is never
   * closed here.
   */
  public static XSLTemplate getTemplate(String key, InputStream stream) throws Exception {
    if (!s_templates.containsKey(key)) {
      Document xsl = getXSLDocument(stream);

      s_templates.put(key, new XSLTemplate(xsl));
    }
    return s_templates.get(key);
  }

  private static Document getXSLDocument(String path) throws Exception {
    URL u = URLFactory.create(path);
    if (u != null) {
      // For "page.txt" the error names ".txt"; with no dot, lastIndexOf gives -1, max makes it 0,
      // and the whole path is reported.
      if (path.endsWith(".xsl") || path.endsWith(".xslt")) {
        try (InputStream stream = u.openStream()) {
          return getXSLDocument(stream);
        }
      } else if (path.endsWith(".htm") || path.endsWith(".html"))
        return s_htmlBuilder.build(u);
      else
        throw new Exception("Unsupported file extension: " + path.substring(Math.max(path.lastIndexOf('.'), 0)));
    } else
      throw new Exception("Template not found: " + path);
  }

  private static Document getXSLDocument(InputStream stream) throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // Namespace awareness gives elements the XSL namespace URI and local names that
    // XSLParamContentHandler checks.
    factory.setNamespaceAware(true);

    return factory.newDocumentBuilder().parse(stream);
  }
}
