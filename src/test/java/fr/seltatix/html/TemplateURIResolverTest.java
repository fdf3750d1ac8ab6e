/*
 * Tests how stylesheets built through XSLTemplateFactory resolve document() hrefs and how the two
 * resolver classes handle hrefs when called directly. Hrefs under /resource/ and the properties
 * file engine/html.properties are read, other plain names fail with a message listing the accepted
 * prefixes, and /lavoisier/ hrefs are fetched from a local HTTP server whose port comes from the
 * lavoisier.http.port system property.
 */
package fr.seltatix.html;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;

import fr.seltatix.html.helpers.ResourcesURIResolver;
import fr.seltatix.html.helpers.TemplateURIResolver;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import javax.xml.transform.TransformerException;

import org.junit.jupiter.api.Test;

public class TemplateURIResolverTest {
  /**
   * Each test passes its own key because the factory caches templates by key, so a reused key
   * would return the earlier stylesheet and leave the new body unread.
   */
  static String render(String key, String body) throws Exception {
    XSLTemplate template = XSLTemplateFactory.getTemplate(key, new ByteArrayInputStream(
      ("<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
        + "<xsl:template match=\"/\">" + body + "</xsl:template></xsl:stylesheet>").getBytes()));
    return XSLTemplateTest.render(template, "<a>x</a>", null);
  }

  @Test
  public void readsResourcesAndProperties() throws Exception {
    assertEquals("included", render("r", "<xsl:value-of select=\"document('/resource/lavoisier/doc.xml')\"/>"));
    // The expected "hello" shows the properties file reaches XPath as entry elements keyed by a
    // key attribute.
    assertEquals("hello", render("p", "<xsl:value-of select=\"document('engine/html.properties')//entry[@key='greeting']\"/>"));
    TransformerException e = assertThrows(TransformerException.class,
      () -> render("o", "<xsl:value-of select=\"document('other.xml')\"/>"));
    assertTrue(e.getMessage().contains("URL must start with /lavoisier/, /resource/ or http[s]://"), e.getMessage());
  }

  @Test
  public void readsFromLavoisierServer() throws Exception {
    // Port 0 lets the system pick a free port; the real port is read back from the bound address.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/lavoisier/", exchange -> {
      byte[] body = "<doc>served</doc>".getBytes();
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
    // The property is set before rendering so the /lavoisier/ href reaches this server; the
    // finally block clears it and stops the server so later tests are not affected.
    System.setProperty("lavoisier.http.port", String.valueOf(server.getAddress().getPort()));
    try {
      assertEquals("served", render("l", "<xsl:value-of select=\"document('/lavoisier/doc.xml')\"/>"));
    } finally {
      System.clearProperty("lavoisier.http.port");
      server.stop(0);
    }
  }

  @Test
  public void resolvesHrefs() throws Exception {
    assertNotNull(new TemplateURIResolver().resolve("/resource/hello.xsl", null));
    // ResourcesURIResolver takes names without the /resource/ prefix and throws on a missing
    // resource rather than returning null.
    assertNotNull(new ResourcesURIResolver().resolve("hello.xsl", null));
    assertThrows(TransformerException.class, () -> new ResourcesURIResolver().resolve("missing.xml", null));
  }
}
