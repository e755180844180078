// Stand-in for the anthonynsimon URL parser's exception: thrown by URL.parse for text that is
// no URL.
package com.anthonynsimon.url.exceptions;

public class MalformedURLException extends Exception {
    public MalformedURLException(String message) {
        super(message);
    }
}
