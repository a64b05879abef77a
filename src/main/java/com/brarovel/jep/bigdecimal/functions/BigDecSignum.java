/*
 * Returns the sign of a number as a BigDecimal -1, 0 or 1. A Double, Integer, Float, Short or Long
 * is first converted to BigDecimal, and eval calls itself again.
 */
package com.brarovel.jep.bigdecimal.functions;

import com.brarovel.jep.EvaluationException;
import com.brarovel.jep.bigdecimal.BigDecNumberFactory;
import com.brarovel.jep.functions.IllegalParameterException;
import com.brarovel.jep.functions.Signum;

import java.math.BigDecimal;

/**
 * The signum function.
 */
public class BigDecSignum extends Signum {
	
	private static final long serialVersionUID = 350L;

	@Override
	public Object eval(Object param1) throws EvaluationException {
		if(param1 instanceof BigDecimal) {
			// signum ignores scale, so 0.000 maps to BigDecimal.ZERO, and a Double -0.0 also
			// becomes zero.
			int res = ((BigDecimal)param1).signum();
			// A negative result reuses the MINUSONE constant from BigDecNumberFactory, while zero
			// and one come from BigDecimal itself.
			if(res==-1)
				return BigDecNumberFactory.MINUSONE;
			else if(res==0)
				return BigDecimal.ZERO;
			else if(res==1)
				return BigDecimal.ONE;
		} else if(param1 instanceof Double) {
			BigDecimal val = BigDecimal.valueOf(((Double)param1).doubleValue());
			return eval(val);
		} else if(param1 instanceof Integer) {
			BigDecimal val = BigDecimal.valueOf(((Integer)param1).intValue());
			return eval(val);
		} else if(param1 instanceof Float) {
			BigDecimal val = BigDecimal.valueOf(((Float)param1).floatValue());
			return eval(val);
		} else if(param1 instanceof Short) {
			BigDecimal val = BigDecimal.valueOf(((Short)param1).shortValue());
			return eval(val);
		} else if(param1 instanceof Long) {
			BigDecimal val = BigDecimal.valueOf(((Long)param1).longValue());
			return eval(val);
		} else
			throw new IllegalParameterException(this,0,BigDecimal.class,param1);
		
		// should never reach here
		return BigDecimal.ONE;
	}
}
