/*
 * Turns a string into a URL by trying three readings in order: text containing "://" is parsed as
 * a URL, an existing file path becomes a file URL, and anything else is looked up as a class path
 * resource.
 */
package fr.seltatix.html.helpers;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class URLFactory {

    public static URL create(String url) throws MalformedURLException {
        // if the url is already an url, just parse it
        if (url.contains("://")) {
            return new URL(url);
        }
        else if (new File(url).exists()) {
            return new File(url).toURI().toURL();
        }
        else {
            // A leading slash makes getResource search from the class path root rather than from
            // this class's package, so "xsl/a.xsl" is looked up as "/xsl/a.xsl".
            String path = url.startsWith("/") ? url : "/" + url;
            URL resource = URLFactory.class.getResource(path);
            if (resource != null) {
                return resource;
            }
            else {
                // Failure is reported by throwing, so this method never returns null.
                throw new MalformedURLException("File not found: " + url);
            }
        }
    }

}
