/*
 * Raises a BigDecimal to a whole-number power for BigDecimal evaluation. power converts whichever
 * argument is not yet a BigDecimal, the base first and then the exponent, and calls itself again.
 * Once both are BigDecimal, the exponent must be an exact int. mc, when not null, sets the
 * precision and rounding of the result.
 */
package com.brarovel.jep.bigdecimal.functions;

import com.brarovel.jep.EvaluationException;
import com.brarovel.jep.functions.IllegalParameterException;
import com.brarovel.jep.functions.Power;

import java.math.BigDecimal;
import java.math.MathContext;

/**
 * The power operator '^'.
 */
public class BigDecPow extends Power {
	
	private static final long serialVersionUID = 300L;

	/**
	 * MathContext for correct digits precision
	 */
	MathContext mc;
	
	/**
	 * Constructor 
	 * @param mci MathContext
	 */
	public BigDecPow(MathContext mci) {
		mc = mci;
		numberOfParameters = 2;
	}

	/**
	 * Get the MathContext.
	 * @return mc
	 */
	public MathContext getMathContext() {
		return mc;
	}
	
	/**
	 * Override super method.
	 */
	@Override
	public Object power(Object param1, Object param2) throws EvaluationException {
		if(param1 instanceof BigDecimal) {
			BigDecimal arg1 = (BigDecimal) param1;
			if(param2 instanceof BigDecimal) {
				BigDecimal arg2 = (BigDecimal) param2;
				// intValueExact throws ArithmeticException for an exponent with a fraction or
				// outside the int range, so 2^0.5 fails instead of being truncated, while 2^3.0
				// still gives 8.
				int p = arg2.intValueExact();
				// Without a context, BigDecimal.pow rejects a negative exponent. With one, a
				// negative exponent is accepted and the result is rounded to the context's
				// precision.
				if(mc != null)
					return arg1.pow(p,mc);
				return arg1.pow(p);
			} else if(param2 instanceof Double) {
				param2 = BigDecimal.valueOf(((Double)param2).doubleValue());
			} else if(param2 instanceof Integer) {
				param2 = BigDecimal.valueOf(((Integer)param2).intValue());
			} else if(param2 instanceof Float) {
				param2 = BigDecimal.valueOf(((Float)param2).floatValue());
			} else if(param2 instanceof Short) {
				param2 = BigDecimal.valueOf(((Short)param2).shortValue());
			} else if(param2 instanceof Long) {
				param2 = BigDecimal.valueOf(((Long)param2).longValue());
			} else
				throw new IllegalParameterException(this,1,BigDecimal.class,param2);
		} else {
			if(param1 instanceof Double) {
				param1 = BigDecimal.valueOf(((Double)param1).doubleValue());
			} else if(param1 instanceof Integer) {
				param1 = BigDecimal.valueOf(((Integer)param1).intValue());
			} else if(param1 instanceof Float) {
				param1 = BigDecimal.valueOf(((Float)param1).floatValue());
			} else if(param1 instanceof Short) {
				param1 = BigDecimal.valueOf(((Short)param1).shortValue());
			} else if(param1 instanceof Long) {
				param1 = BigDecimal.valueOf(((Long)param1).longValue());
			} else
				throw new IllegalParameterException(this,0,BigDecimal.class,param1);
		}
		// Each pass converts one argument, so this recursion ends after at most two more calls.
		return power(param1, param2);
	}

	/**
	 * Set the MathContext.
	 * @param mci
	 */
	public void setMathContext(MathContext mci) {
		mc = mci;
	}
	
}
