// Stub: replacement of the Jep expression parser, written from this project's calls; exp4j does the arithmetic.
package com.brarovel.jep.functions;

import com.brarovel.jep.EvaluationException;

public class Signum extends PostfixMathCommand {
    public Object eval(Object param1) throws EvaluationException {
        return Math.signum(number(this, 0, param1));
    }
}
