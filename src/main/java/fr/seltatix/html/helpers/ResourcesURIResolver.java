/*
 * Lets a transformer load documents referenced by href: the href goes to URLFactory, the base is
 * ignored, and the returned source reads from a stream opened on the resulting URL.
 */
package fr.seltatix.html.helpers;

import java.io.IOException;
import java.net.URL;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

public class ResourcesURIResolver implements URIResolver
{

    /**
     * Resolve the URI to get the source
     */
    public Source resolve(String href, String base) throws TransformerException {
        try {
            URL u = URLFactory.create(href);
            if (u == null)
                throw new TransformerException("Resource not found: " + href);
            else
                return new StreamSource(u.openStream());
        } catch (IOException e) {
            // A MalformedURLException from URLFactory for a missing resource is an IOException, so
            // it also ends up wrapped here.
            throw new TransformerException(e);
        }
    }

}
