// Stub: replacement of the Jep expression parser, written from this project's calls; exp4j does the arithmetic.
package com.brarovel.jep.functions;

import com.brarovel.jep.EvaluationException;

public class IllegalParameterException extends EvaluationException {
    public IllegalParameterException(PostfixMathCommand function, int position, Class<?> expected, Object actual) {
        super(function.getClass().getSimpleName() + ": parameter " + position + " should be " + expected.getSimpleName()
                + ", got " + (actual == null ? "null" : actual.getClass().getSimpleName()));
    }
}
