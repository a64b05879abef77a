// Stub: replacement of the Jep expression parser, written from this project's calls; exp4j does the arithmetic.
package com.brarovel.jep;

public class JepException extends Exception {
    public JepException(String message) {
        super(message);
    }
}
