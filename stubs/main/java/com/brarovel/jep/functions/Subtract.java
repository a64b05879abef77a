// Stub: replacement of the Jep expression parser, written from this project's calls; exp4j does the arithmetic.
package com.brarovel.jep.functions;

import com.brarovel.jep.EvaluationException;

public class Subtract extends PostfixMathCommand {
    public Object sub(Object param1, Object param2) throws EvaluationException {
        return number(this, 0, param1) - number(this, 1, param2);
    }
}
