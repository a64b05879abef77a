// Stub: replacement of the Jep expression parser, written from this project's calls; exp4j does the arithmetic.
package com.brarovel.jep.functions;

/** Base of the functions: the number of parameters they take. */
public abstract class PostfixMathCommand {
    protected int numberOfParameters;

    static double number(PostfixMathCommand function, int position, Object param) throws IllegalParameterException {
        if (param instanceof Number) return ((Number) param).doubleValue();
        throw new IllegalParameterException(function, position, Number.class, param);
    }
}
