// Stub: replacement of the Jep expression parser, written from this project's calls; exp4j does the arithmetic.
package com.brarovel.jep.functions;

import com.brarovel.jep.EvaluationException;

/** id: 0 &lt;, 1 &gt;, 2 &lt;=, 3 &gt;=, 4 !=, 5 ==. */
public class Comparative extends BinaryFunction {
    private final int id;

    public Comparative(int id) {
        this.id = id;
    }

    public boolean compare(Object param1, Object param2) throws EvaluationException {
        int order = Double.compare(number(this, 0, param1), number(this, 1, param2));
        switch (id) {
            case 0: return order < 0;
            case 1: return order > 0;
            case 2: return order <= 0;
            case 3: return order >= 0;
            case 4: return order != 0;
            default: return order == 0;
        }
    }

    @Override
    public Object eval(Object left, Object right) throws EvaluationException {
        return compare(left, right);
    }
}
