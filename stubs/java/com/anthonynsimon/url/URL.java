// Stand-in for the anthonynsimon URL parser, which can't be had here: hands on to java.net.URI.
package com.anthonynsimon.url;

import com.anthonynsimon.url.exceptions.MalformedURLException;

import java.net.URI;
import java.net.URISyntaxException;

public class URL {
    private final URI uri;

    private URL(URI uri) {
        this.uri = uri;
    }

    public static URL parse(String url) throws MalformedURLException {
        try {
            return new URL(new URI(url));
        } catch (URISyntaxException e) {
            throw new MalformedURLException(e.getMessage());
        }
    }

    public String getScheme() {
        return uri.getScheme();
    }

    public String getHost() {
        return uri.getHost();
    }

    public String getPath() {
        return uri.getPath();
    }

    /** The query as written in the link (not decoded), so that it can go into another URL. */
    public String getQuery() {
        return uri.getRawQuery();
    }
}
