// Stub: replacement of the Jep expression parser, written from this project's calls; exp4j does the arithmetic.
package com.brarovel.jep.bigdecimal;

import java.math.BigDecimal;

public class BigDecNumberFactory {
    public static final BigDecimal MINUSONE = BigDecimal.ONE.negate();
}
