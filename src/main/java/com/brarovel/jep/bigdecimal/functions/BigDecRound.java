/*
 * Rounds numbers to a whole number or to a given number of decimal places for BigDecimal
 * evaluation. Both round overloads convert a Double, Integer, Float, Short or Long first argument
 * to BigDecimal and call themselves again. They then apply setScale with the configured mode, or
 * with a default that depends on the sign when mode is null.
 */
package com.brarovel.jep.bigdecimal.functions;

import com.brarovel.jep.EvaluationException;
import com.brarovel.jep.functions.IllegalParameterException;
import com.brarovel.jep.functions.Round;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * The round function.
 */
public class BigDecRound extends Round {
	
	private static final long serialVersionUID = 350L;

	/** Rounding mode to use with round functions*/
	RoundingMode mode;

	/** default constructor */
	public BigDecRound() {}

	/** Construct an BigDecRound function with the given rounding mode.
	 * @param mode rounding mode
	 */
	public BigDecRound(RoundingMode mode) {
		this.mode = mode;
	}

	@Override
	public Object round(Object param1) throws EvaluationException {
		if(param1 instanceof BigDecimal) {
			// A mode of UNNECESSARY makes setScale throw ArithmeticException whenever digits would
			// be lost.
			if(mode != null)
				return (((BigDecimal) param1).setScale(0, mode));
			// Without a mode, positive values use HALF_UP and negative values HALF_DOWN, so ties
			// go toward positive infinity: 2.5 becomes 3 and -2.5 becomes -2.
			if( ((BigDecimal) param1).signum() >= 0 ) {
				return ((BigDecimal) param1).setScale(0,RoundingMode.HALF_UP);
			} else {
				return ((BigDecimal) param1).setScale(0,RoundingMode.HALF_DOWN);
			}
		} else if(param1 instanceof Double) {
			BigDecimal val = BigDecimal.valueOf(((Double)param1).doubleValue());
			return round(val);
		} else if(param1 instanceof Integer) {
			BigDecimal val = BigDecimal.valueOf(((Integer)param1).intValue());
			return round(val);
		} else if(param1 instanceof Float) {
			// The float is widened to double, so its binary error shows in the digits that get
			// rounded.
			BigDecimal val = BigDecimal.valueOf(((Float)param1).floatValue());
			return round(val);
		} else if(param1 instanceof Short) {
			BigDecimal val = BigDecimal.valueOf(((Short)param1).shortValue());
			return round(val);
		} else if(param1 instanceof Long) {
			BigDecimal val = BigDecimal.valueOf(((Long)param1).longValue());
			return round(val);
		} else
			throw new IllegalParameterException(this,0,BigDecimal.class,param1);
	}

	@Override
	public Object round(Object param1, Object param2) throws EvaluationException {
		if(param1 instanceof BigDecimal) {
			// The places argument may be any Number, while the value itself must be one of the
			// types listed below.
			if(param2 instanceof Number) {
				// intValue drops any fraction of the places argument, so 2.7 means 2 places. A
				// negative count rounds to the left of the point, so 1234 with -2 gives 1.2E+3.
				int dp = ((Number)param2).intValue();
				if(mode!=null) {
					return ((BigDecimal) param1).setScale(dp, mode);
				}
				if ( ((BigDecimal) param1).signum() >= 0 ) {
					return ((BigDecimal) param1).setScale(dp, RoundingMode.HALF_UP);
				} else {
					return ((BigDecimal) param1).setScale(dp, RoundingMode.HALF_DOWN);
				}	
			} else
				throw new IllegalParameterException(this,1,Number.class,param2);
		} else if(param1 instanceof Double) {
			BigDecimal val = BigDecimal.valueOf(((Double)param1).doubleValue());
			return round(val,param2);
		} else if(param1 instanceof Integer) {
			BigDecimal val = BigDecimal.valueOf(((Integer)param1).intValue());
			return round(val,param2);
		} else if(param1 instanceof Float) {
			BigDecimal val = BigDecimal.valueOf(((Float)param1).floatValue());
			return round(val,param2);
		} else if(param1 instanceof Short) {
			BigDecimal val = BigDecimal.valueOf(((Short)param1).shortValue());
			return round(val,param2);
		} else if(param1 instanceof Long) {
			BigDecimal val = BigDecimal.valueOf(((Long)param1).longValue());
			return round(val,param2);
		} else
			throw new IllegalParameterException(this,0,BigDecimal.class,param1);
	}
}
