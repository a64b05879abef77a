package com.brarovel.jep.bigdecimal.functions;

import com.brarovel.jep.EvaluationException;
import com.brarovel.jep.functions.BinaryFunction;
import com.brarovel.jep.functions.IllegalParameterException;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

/**
 * The round to a number of significant figures function.
 */
public class BigDecRoundSigFig extends BinaryFunction {
	
	private static final long serialVersionUID = 350L;

	/** Rounding mode to use with round functions*/
	RoundingMode mode;


	/** The constructor 
	 * @param mode  Rounding mode to use with round functions
	 */
	public BigDecRoundSigFig(RoundingMode mode) {
		this.mode = mode;
	}
	
	@Override
	public Object eval(Object param1, Object param2) throws EvaluationException {
		if(param1 instanceof BigDecimal) {
			if(param2 instanceof Number) {
				int sigFigs = ((Number)param2).intValue();
				// if the significant figures is greater than the specified precision set the scale instead
				if(((BigDecimal)param1).precision()<sigFigs) {
					// Asking for more figures than the value has only pads with zeros: 1.5 to four
					// figures gives scale 1+(4-2)=3, that is 1.500, and nothing is rounded.
					return (((BigDecimal) param1).setScale(
							((BigDecimal) param1).scale()+(sigFigs-((BigDecimal) param1).precision()),
							mode));					
				}
				// otherwise round to set number of significant figures
				MathContext mc = new MathContext(sigFigs, mode);
				// For example 12345 to two figures with HALF_UP gives 1.2E+4; mode must be
				// non-null here, as there is no default.
				return (((BigDecimal) param1).round(mc));
			} else
				throw new IllegalParameterException(this,1,Number.class,param2);
		} else if(param1 instanceof Double) {
			BigDecimal val = BigDecimal.valueOf(((Double)param1).doubleValue());
			return eval(val,param2);
		} else if(param1 instanceof Integer) {
			BigDecimal val = BigDecimal.valueOf(((Integer)param1).intValue());
			return eval(val,param2);
		} else if(param1 instanceof Float) {
			BigDecimal val = BigDecimal.valueOf(((Float)param1).floatValue());
			return eval(val,param2);
		} else if(param1 instanceof Short) {
			BigDecimal val = BigDecimal.valueOf(((Short)param1).shortValue());
			return eval(val,param2);
		} else if(param1 instanceof Long) {
			BigDecimal val = BigDecimal.valueOf(((Long)param1).longValue());
			return eval(val,param2);
		} else
			throw new IllegalParameterException(this,0,BigDecimal.class,param1);
	}

}
