// Stub: replacement of the Jep expression parser, written from this project's calls; exp4j does the arithmetic.
package com.brarovel.jep;

public class EvaluationException extends JepException {
    public EvaluationException(String message) {
        super(message);
    }
}
