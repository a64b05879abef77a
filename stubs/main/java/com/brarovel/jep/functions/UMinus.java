// Stub: replacement of the Jep expression parser, written from this project's calls; exp4j does the arithmetic.
package com.brarovel.jep.functions;

import com.brarovel.jep.EvaluationException;

public class UMinus extends PostfixMathCommand {
    public Object umin(Object param1) throws EvaluationException {
        return -number(this, 0, param1);
    }
}
