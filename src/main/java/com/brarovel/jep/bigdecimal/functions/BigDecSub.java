/*
 * Subtracts two numbers for BigDecimal evaluation. sub converts the first argument to BigDecimal
 * if needed, otherwise the second, and calls itself again until both are BigDecimal. It then
 * subtracts, rounding to mc when that is set.
 */
package com.brarovel.jep.bigdecimal.functions;

import com.brarovel.jep.EvaluationException;
import com.brarovel.jep.functions.IllegalParameterException;
import com.brarovel.jep.functions.Subtract;

import java.math.BigDecimal;
import java.math.MathContext;

/**
 * The subtraction operator '-'.
 */
public class BigDecSub extends Subtract {
	
	private static final long serialVersionUID = 300L;


	/**
	 * MathContext for correct digits precision
	 */
	MathContext mc;

	/**
	 * Constructor
	 * @param mci MathContext
	 */
	public BigDecSub(MathContext mci) {
		mc = mci;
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
	 * @param mci MathContext
	 */
	public void setMathContext(MathContext mci) {
		mc = mci;
	}

	/**
	 * Override super method.
	 */
	@Override
	public Object sub(Object param1, Object param2) throws EvaluationException {
		if(param1 instanceof BigDecimal) {
			BigDecimal arg1 = (BigDecimal) param1;
			if(param2 instanceof BigDecimal) {
				BigDecimal arg2 = (BigDecimal) param2;
				// With a null context the difference is exact. With precision 3 and HALF_UP, 1000
				// minus 0.001 gives 1.00E+3 instead of 999.999.
				if( mc != null)
					return arg1.subtract(arg2, mc);
				return arg1.subtract(arg2);
			} else if(param2 instanceof Double) 
				param2 = BigDecimal.valueOf((Double)param2);
			else if(param2 instanceof Integer)
				param2 = BigDecimal.valueOf((Integer)param2);
			else if(param2 instanceof Float)
				param2 = BigDecimal.valueOf((Float)param2);
			else if(param2 instanceof Short)
				param2 = BigDecimal.valueOf((Short)param2);
			else if(param2 instanceof Long)
				param2 = BigDecimal.valueOf((Long)param2);
			else
				throw new IllegalParameterException(this,1,BigDecimal.class,param2);
		} else {
			// Integer, Short and Long unbox and go through valueOf(long), so they convert exactly.
			// Double and Float go through the decimal string of a double.
			if(param1 instanceof Double) 
				param1 = BigDecimal.valueOf((Double)param1);
			else if(param1 instanceof Integer)
				param1 = BigDecimal.valueOf((Integer)param1);
			else if(param1 instanceof Float)
				param1 = BigDecimal.valueOf((Float)param1);
			else if(param1 instanceof Short)
				param1 = BigDecimal.valueOf((Short)param1);
			else if(param1 instanceof Long)
				param1 = BigDecimal.valueOf((Long)param1);
			else
				throw new IllegalParameterException(this,0,BigDecimal.class,param1);
		}
		// There are at most two further calls, one for each argument that still needs converting.
		return sub(param1,param2);
	}
}
