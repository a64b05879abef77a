// Stub: replacement of the Jep expression parser, written from this project's calls; exp4j does the arithmetic.
package com.brarovel.jep;

import net.objecthunter.exp4j.Expression;
import net.objecthunter.exp4j.ExpressionBuilder;

import java.util.HashMap;
import java.util.Map;

public class Jep {
    private final Map<String, Double> variables = new HashMap<>();
    private Expression expression;

    public void addVariable(String name, double value) {
        variables.put(name, value);
    }

    public void parse(String text) throws JepException {
        try {
            expression = new ExpressionBuilder(text).variables(variables.keySet()).build();
        } catch (RuntimeException e) {
            throw new JepException(e.getMessage());
        }
    }

    public double evaluateD() throws EvaluationException {
        if (expression == null) throw new EvaluationException("nothing parsed");
        try {
            return expression.setVariables(variables).evaluate();
        } catch (RuntimeException e) {
            throw new EvaluationException(e.getMessage());
        }
    }
}
