package fr.seltatix.html;

import static org.junit.jupiter.api.Assertions.*;

import fr.seltatix.html.helpers.OutputStreamContentHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.xml.sax.SAXParseException;

public class XSLTemplateTest {
  /**
   * Shared namespace declaration, used both to build inline stylesheets and to match writeXSL
   * output.
   */
  private static final String XSL = "xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"";

  /**
   * JUnit supplies a fresh directory for each test; file() writes into it and returns the full
   * path, whose extension decides how the factory reads the template.
   */
  @TempDir
  Path m_dir;

  static Document xml(String text) throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // Namespace awareness keeps the namespace URIs of parsed elements, which the transforms and
    // the expected outputs depend on.
    factory.setNamespaceAware(true);
    return factory.newDocumentBuilder().parse(new ByteArrayInputStream(text.getBytes("UTF-8")));
  }

  /**
   * params may be null, as several tests pass, which leaves stylesheet defaults in place.
   */
  static String render(XSLTemplate template, String xml, Map<String, String> params) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    template.transform(xml(xml), out, params);
    return out.toString("UTF-8");
  }

  static String writeXSL(XSLTemplate template, Map<String, String> params) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    template.writeXSL(out, params);
    return out.toString("UTF-8");
  }

  String file(String name, String text) throws Exception {
    return Files.writeString(m_dir.resolve(name), text).toString();
  }

  @Test
  public void rendersStylesheetFromFileResourceAndURL() throws Exception {
    // Clearing first drops templates cached by other tests; the copy gets a .xslt extension so one
    // stylesheet is checked through three kinds of source.
    XSLTemplateFactory.clear();
    String path = file("hello.xslt", new String(getClass().getResourceAsStream("/hello.xsl").readAllBytes(), "UTF-8"));
    for (String p : new String[] { path, "hello.xsl", "file://" + path }) {
      XSLTemplate template = XSLTemplateFactory.getTemplate(p);
      assertEquals("<p>nobody:x</p>", render(template, "<a>x</a>", null));
      // Example: who = "me & you" replaces the default "nobody", and the ampersand comes out
      // escaped as &amp;.
      assertEquals("<p>me &amp; you:x</p>", render(template, "<a>x</a>", Map.of("who", "me & you")));
    }
  }

  @Test
  public void cachesTemplates() throws Exception {
    // The same name returns the same instance until clear() empties the cache.
    XSLTemplate first = XSLTemplateFactory.getTemplate("hello.xsl");
    assertSame(first, XSLTemplateFactory.getTemplate("hello.xsl"));
    XSLTemplateFactory.clear();
    assertNotSame(first, XSLTemplateFactory.getTemplate("hello.xsl"));

    XSLTemplate keyed = XSLTemplateFactory.getTemplate("key", getClass().getResourceAsStream("/hello.xsl"));
    InputStream unread = new ByteArrayInputStream("not read".getBytes());
    assertSame(keyed, XSLTemplateFactory.getTemplate("key", unread));
    // available() still reports 8, the byte count of "not read", proving that a cached key never
    // reads the second stream.
    assertEquals(8, unread.available());
  }

  @Test
  public void refusesUnknownExtensionAndMissingFile() throws Exception {
    Exception e = assertThrows(Exception.class, () -> XSLTemplateFactory.getTemplate(file("a.txt", "x")));
    assertEquals("Unsupported file extension: .txt", e.getMessage());
    // A name found neither as a file nor as a resource reports "File not found" with the name as
    // given.
    e = assertThrows(Exception.class, () -> XSLTemplateFactory.getTemplate("missing.xsl"));
    assertEquals("File not found: missing.xsl", e.getMessage());
  }

  @Test
  public void writesStylesheetWithParameters() throws Exception {
    XSLTemplate template = XSLTemplateFactory.getTemplate("hello.xsl");
    String copy = writeXSL(template, null);
    assertTrue(copy.startsWith("<xsl:stylesheet version=\"1.0\" " + XSL + ">"), copy);
    // With no parameters the default select is written back, its apostrophes escaped as &apos;.
    assertTrue(copy.contains("<xsl:param name=\"who\" select=\"&apos;nobody&apos;\"></xsl:param>"), copy);

    String filled = writeXSL(template, Map.of("who", "me", "inner", "changed"));
    assertTrue(filled.contains("<xsl:param name=\"who\">me</xsl:param>"), filled);
    // The param named inner keeps its value "kept" although the map supplies "changed", so not
    // every xsl:param named in the map is replaced.
    assertTrue(filled.contains("<xsl:param name=\"inner\">kept</xsl:param>"), filled);

    // An xsl:transform root compiles as a template, but writeXSL rejects it as not a stylesheet.
    XSLTemplate transform = XSLTemplateFactory.getTemplate("t", new ByteArrayInputStream(
      ("<xsl:transform version=\"1.0\" " + XSL + "/>").getBytes()));
    TransformerException e = assertThrows(TransformerException.class, () -> writeXSL(transform, null));
    assertTrue(e.getMessage().contains("Document is not a XSL stylesheet"), e.getMessage());
  }

  @Test
  public void serializesXHTMLCommentsAndCDATA() throws Exception {
    XSLTemplate template = XSLTemplateFactory.getTemplate("s", new ByteArrayInputStream(
      ("<xsl:stylesheet version=\"1.0\" " + XSL + " xmlns=\"http://www.w3.org/1999/xhtml\">"
        + "<xsl:template match=\"/\"><html><br/>"
        + "<input value=\"a&quot;&lt;\"/><link/><p>1 &lt; 2</p><script>a &lt; b</script>"
        + "<xsl:comment>c</xsl:comment></html></xsl:template></xsl:stylesheet>").getBytes()));
    // The expected output shows empty elements self-closed, quote and less-than escaped in
    // attributes, script text still escaped, the comment kept and the XHTML namespace declared on
    // the root.
    assertEquals("<html xmlns=\"http://www.w3.org/1999/xhtml\"><br/><input value=\"a&quot;&lt;\"/><link/>"
      + "<p>1 &lt; 2</p><script>a &lt; b</script><!--c--></html>", render(template, "<a/>", null));
    // Drives the handler directly because the transform above never emits CDATA; text between
    // startCDATA and endCDATA is written unescaped inside the markers.
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    OutputStreamContentHandler handler = new OutputStreamContentHandler(out);
    handler.startCDATA();
    handler.characters("a < b".toCharArray(), 0, 5);
    handler.endCDATA();
    handler.endDocument();
    assertEquals("<![CDATA[a < b]]>", out.toString("UTF-8"));
  }

  @Test
  public void reportsEngineErrors() throws Exception {
    String bad = "<xsl:stylesheet version=\"1.0\" " + XSL + "><xsl:template match=\"/\"><xsl:value-of select=\"((\"/>"
      + "</xsl:template></xsl:stylesheet>";
    // The invalid XPath "((" fails when the template is built, and the message quotes the
    // offending attribute.
    TransformerConfigurationException e = assertThrows(TransformerConfigurationException.class,
      () -> XSLTemplateFactory.getTemplate("bad", new ByteArrayInputStream(bad.getBytes())));
    assertTrue(e.getMessage().contains("select=\"((\""), e.getMessage());

    XSLTemplate stop = XSLTemplateFactory.getTemplate("stop", new ByteArrayInputStream(("<xsl:stylesheet version=\"1.0\" "
      + XSL + "><xsl:template match=\"/\"><xsl:message terminate=\"yes\">stop</xsl:message></xsl:template>"
      + "</xsl:stylesheet>").getBytes()));
    // A terminating xsl:message fails only at transform time, as a TransformerException carrying
    // the message text.
    TransformerException t = assertThrows(TransformerException.class, () -> render(stop, "<a/>", null));
    assertTrue(t.getMessage().contains("stop"), t.getMessage());
  }

  @Test
  public void rendersHTMLPage() throws Exception {
    // An .html file is a literal result page using the xsl namespace; its title param defaults to
    // T and is overridden with Items.
    XSLTemplate page = XSLTemplateFactory.getTemplate(file("page.html", "<html " + XSL
      + "><xsl:param name=\"title\">T</xsl:param><body><h1><xsl:value-of select=\"$title\"/></h1>"
      + "<xsl:for-each select=\"/l/i\"><xsl:value-of select=\".\"/><br/></xsl:for-each></body></html>"));
    String html = render(page, "<l><i>a</i><i>b</i></l>", Map.of("title", "Items"));
    // Output elements carry an explicit xhtml prefix instead of a default namespace.
    assertEquals("<xhtml:html xmlns:xhtml=\"http://www.w3.org/1999/xhtml\"><xhtml:body><xhtml:h1>Items</xhtml:h1>"
      + "a<xhtml:br/>b<xhtml:br/></xhtml:body></xhtml:html>", html);
    // writeXSL wraps the page in an xsl:stylesheet and writes the supplied title value into the
    // param.
    String xsl = writeXSL(page, Map.of("title", "Items"));
    assertTrue(xsl.startsWith("<xsl:stylesheet"), xsl);
    assertTrue(xsl.contains(">Items</xsl:param>"), xsl);

    // The unclosed body makes the file not well-formed, so the parser's SAXParseException passes
    // straight out of getTemplate.
    String broken = file("broken.html", "<html><body></html>");
    assertThrows(SAXParseException.class, () -> XSLTemplateFactory.getTemplate(broken));
  }
}
