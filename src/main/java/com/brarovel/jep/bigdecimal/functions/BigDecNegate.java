/*
 * Negates a number for BigDecimal evaluation, in place of the parent unary minus. umin turns a
 * Double, Integer, Float, Short or Long into a BigDecimal and calls itself again, so only the
 * BigDecimal branch does the negation. The MathContext held in mc, when it is not null, decides
 * how the result is rounded.
 */
package com.brarovel.jep.bigdecimal.functions;

import com.brarovel.jep.EvaluationException;
import com.brarovel.jep.functions.IllegalParameterException;
import com.brarovel.jep.functions.UMinus;

import java.math.BigDecimal;
import java.math.MathContext;

/**
 * The negative of a number.
 */
public class BigDecNegate extends UMinus {
	
	private static final long serialVersionUID = 300L;

	/**
	 * MathContext for correct digits precision and rounding mode.
	 */
	MathContext mc;
	
	
	/**
	 * Constructor 
	 * @param mci MathContext
	 */
	public BigDecNegate(MathContext mci) {
		mc = mci;
		numberOfParameters = 1;
	}

	/**
	 * Get the MathContext.
	 * @return mc
	 */
	public MathContext getMathContext() {
		return mc;
	}

	/**
	 * Set the MathContext.
	 * @param mci
	 */
	public void setMathContext(MathContext mci) {
		mc = mci;
	}

	/**
	 * Override the parent function.
	 */
	@Override
	public Object umin(Object param1) throws EvaluationException {
		if(param1 instanceof BigDecimal) {
			BigDecimal arg1 = (BigDecimal) param1;
			// A null context gives the exact negation. With a context the result is rounded to its
			// precision, so precision 3 turns 12345 into -1.23E+4.
			if( mc != null)
				return arg1.negate(mc);
			return arg1.negate();
		} else if(param1 instanceof Double) {
			BigDecimal val = BigDecimal.valueOf(((Double)param1).doubleValue());
			return umin(val);
		} else if(param1 instanceof Integer) {
			BigDecimal val = BigDecimal.valueOf(((Integer)param1).intValue());
			return umin(val);
		} else if(param1 instanceof Float) {
			// The float is widened to double first, so 0.1f becomes 0.10000000149011612 rather
			// than 0.1.
			BigDecimal val = BigDecimal.valueOf(((Float)param1).floatValue());
			return umin(val);
		} else if(param1 instanceof Short) {
			BigDecimal val = BigDecimal.valueOf(((Short)param1).shortValue());
			return umin(val);
		} else if(param1 instanceof Long) {
			BigDecimal val = BigDecimal.valueOf(((Long)param1).longValue());
			return umin(val);
		} else
			throw new IllegalParameterException(this,0,BigDecimal.class,param1);
	}
}
