// Stub: replacement of the Jep expression parser, written from this project's calls; exp4j does the arithmetic.
package com.brarovel.jep.functions;

import com.brarovel.jep.EvaluationException;

public abstract class BinaryFunction extends PostfixMathCommand {
    protected BinaryFunction() {
        numberOfParameters = 2;
    }

    public abstract Object eval(Object left, Object right) throws EvaluationException;
}
