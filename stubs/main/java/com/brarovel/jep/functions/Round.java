// Stub: replacement of the Jep expression parser, written from this project's calls; exp4j does the arithmetic.
package com.brarovel.jep.functions;

import com.brarovel.jep.EvaluationException;

public class Round extends PostfixMathCommand {
    public Object round(Object param1) throws EvaluationException {
        return (double) Math.round(number(this, 0, param1));
    }

    public Object round(Object param1, Object param2) throws EvaluationException {
        double scale = Math.pow(10, (int) number(this, 1, param2));
        return Math.round(number(this, 0, param1) * scale) / scale;
    }
}
