/*
 * Resolves hrefs that stylesheets request during compilation or transformation.
 * "engine/html.properties" is loaded as a properties file and returned as XML. Paths under
 * /lavoisier/ go to a localhost base, /resource/ paths have their prefix removed, http and https
 * URLs are opened as given, and anything else raises TransformerException. I/O failures are also
 * wrapped as TransformerException.
 */
package fr.seltatix.html.helpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Properties;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

public class TemplateURIResolver implements URIResolver {
  private String m_base;

  public TemplateURIResolver() {
    m_base = "http://localhost:" + System.getProperty("lavoisier.http.port", "8080");
  }

  public Source resolve(String href, String base) throws TransformerException {
    try {
      if (href.equals("engine/html.properties")) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        Properties properties = new Properties();
        try (InputStream in = openStream(href)) {
          // A missing or unreadable file leaves the Properties empty, so the stylesheet still gets
          // a valid XML properties document.
          properties.load(in);
        } catch (IOException e) {
          // ignore properties file
        }
        properties.storeToXML(out, "HTML properties");

        // The DOCTYPE is dropped so that the engine does not download the properties DTD.
        return new StreamSource(new StringReader(out.toString("UTF-8").replaceFirst("<!DOCTYPE[^>]*>", "")));
      } else if (href.startsWith("/lavoisier/")) {
        return new StreamSource(m_base + href);
      } else if (href.startsWith("/resource/")) {
        // "/resource/a/b.xsl" becomes "a/b.xsl" before being passed to URLFactory.
        String resource = href.substring("/resource/".length());

        return new StreamSource(openStream(resource));
      } else if (href.startsWith("http://") || href.startsWith("https://")) {
        return new StreamSource(openStream(href));
      } else
        throw new TransformerException("URL must start with /lavoisier/, /resource/ or http[s]:// [" + href + "]");
    } catch (IOException e) {
      throw new TransformerException(e);
    }
  }

  private static InputStream openStream(String url) throws IOException {
    return URLFactory.create(url).openStream();
  }
}
