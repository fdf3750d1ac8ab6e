import fr.seltatix.html.XSLTemplateFactory;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Renders an XML file through a template (.xsl, .xslt, .htm or .html) to standard output.
 * Usage: java -cp target/classes examples/Render.java TEMPLATE XML [name=value ...]
 */
public class Render {
  public static void main(String[] args) throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    Document xml = factory.newDocumentBuilder().parse(new File(args[1]));

    Map<String, String> parameters = new HashMap<String, String>();
    for (int i = 2; i < args.length; i++) {
      String[] pair = args[i].split("=", 2);
      parameters.put(pair[0], pair[1]);
    }
    XSLTemplateFactory.getTemplate(args[0]).transform(xml, System.out, parameters);
    System.out.println();
  }
}
