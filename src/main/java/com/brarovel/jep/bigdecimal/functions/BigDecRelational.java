/*
 * Compares two values for the relational operators, choosing the test by the id given to the
 * constructor. compare dispatches on the type of the first argument: a BigDecimal is compared
 * numerically, a String only when allowStrings is set, and a Boolean only with another Boolean.
 * Any other supported number type is converted to BigDecimal and compare is called again, and the
 * second argument is converted the same way. eval wraps compare, so the operator yields a boxed
 * Boolean.
 */
package com.brarovel.jep.bigdecimal.functions;

import com.brarovel.jep.EvaluationException;
import com.brarovel.jep.functions.Comparative;
import com.brarovel.jep.functions.IllegalParameterException;

import java.math.BigDecimal;

/**
 * The relational operators <,>,>=,<=,!= and ==
 */
public class BigDecRelational extends Comparative {
	
	private static final long serialVersionUID = 340L;
	/** determines type of operation: 0 &lt;, 1 &gt;, 2 &lt;=, 3 &gt;=, 4 !=, 5 == */
	protected int id;
	
	/** Constructor allow selection of operation */
	public BigDecRelational(int id) {
		// The id goes to the parent constructor and is also kept here, because compare switches on
		// this copy.
		super(id);
		this.id=id;
		numberOfParameters = 2;
	}
	
	/**
	 * Override super method and add support of BigDecimal.
	 */
	@Override
	public boolean compare(Object param1, Object param2) throws EvaluationException {
		// Mixed types end in an exception: for 1 == "a", the 1 is converted to BigDecimal and "a"
		// is then rejected as the second parameter.
		if((param1 instanceof BigDecimal)) {
			BigDecimal arg1 = (BigDecimal) param1;
			if(param2 instanceof BigDecimal) {
				BigDecimal arg2 = (BigDecimal) param2;
				// compareTo ignores scale, so 2.0 and 2.00 count as equal under ==. An id outside
				// 0 to 5 matches no case and falls through to return false.
				switch (id) {
				case 0:
					return arg1.compareTo(arg2)<0;
				case 2:
					return arg1.compareTo(arg2)<=0;
				case 1:
					return arg1.compareTo(arg2)>0;
				case 3:
					return arg1.compareTo(arg2)>=0;
				case 4:
					return arg1.compareTo(arg2)!=0;
				case 5:
					return arg1.compareTo(arg2)==0;
				}
			} else if(param2 instanceof Double)
				return compare(param1, BigDecimal.valueOf(((Double)param2).doubleValue()));
			else if(param2 instanceof Integer)
				return compare(param1, BigDecimal.valueOf(((Integer)param2).intValue()));
			else if(param2 instanceof Float)
				return compare(param1, BigDecimal.valueOf(((Float)param2).floatValue()));
			else if(param2 instanceof Short)
				return compare(param1, BigDecimal.valueOf(((Short)param2).shortValue()));
			else if(param2 instanceof Long)
				return compare(param1, BigDecimal.valueOf(((Long)param2).longValue()));
			else
				throw new IllegalParameterException(this,1,BigDecimal.class,param2);
		} else if( allowStrings && (param1 instanceof String)) {
			// Strings compare by char value, so "B" < "a" is true. A String on the left with
			// anything else on the right is rejected.
			if(!(param2 instanceof String))
				throw new IllegalParameterException(this,1,String.class,param2);
			String arg1 = (String) param1;
			String arg2 = (String) param2;
			switch (id) {
			case 0:
				return arg1.compareTo(arg2)<0;
			case 2:
				return arg1.compareTo(arg2)<=0;
			case 1:
				return arg1.compareTo(arg2)>0;
			case 3:
				return arg1.compareTo(arg2)>=0;
			case 4:
				return arg1.compareTo(arg2)!=0;
			case 5:
				return arg1.compareTo(arg2)==0;
			}
		} else if(param1 instanceof Boolean) {
			// In the Boolean order false comes before true, so false < true holds.
			if(!(param2 instanceof Boolean))
				throw new IllegalParameterException(this,1,BigDecimal.class,param2);
			Boolean arg1 = (Boolean)param1;
			Boolean arg2 = (Boolean)param2;
			switch (id) {
			case 0:
				return arg1.compareTo(arg2)<0;
			case 2:
				return arg1.compareTo(arg2)<=0;
			case 1:
				return arg1.compareTo(arg2)>0;
			case 3:
				return arg1.compareTo(arg2)>=0;
			case 4:
				return arg1.compareTo(arg2)!=0;
			case 5:
				return arg1.compareTo(arg2)==0;
			}
		} else if(param1 instanceof Double)
			return compare(BigDecimal.valueOf(((Double)param1).doubleValue()), param2);
		else if(param1 instanceof Integer)
			return compare(BigDecimal.valueOf(((Integer)param1).intValue()), param2);
		else if(param1 instanceof Float)
			return compare(BigDecimal.valueOf(((Float)param1).floatValue()), param2);
		else if(param1 instanceof Short)
			return compare(BigDecimal.valueOf(((Short)param1).shortValue()), param2);
		else if(param1 instanceof Long)
			return compare(BigDecimal.valueOf(((Long)param1).longValue()), param2);
		else
			throw new IllegalParameterException(this,0,BigDecimal.class,param1);

		// Reached only when id is outside 0 to 5 in one of the three switches.
		return false;
	}

	/**
	 * Override super method and add support of BigDecimal using compare.
	 */
	@Override
	public Object eval(Object left, Object right) throws EvaluationException {
		return compare(left,right);
	}

	/**
	 * Defaults to false, so a String on the left falls to the last branch and is rejected as an
	 * illegal first parameter until setAllowStrings(true) is called.
	 */
	private boolean allowStrings=false;
	/** 
	 * Should we allow <, >, <= and >= to work for String? 
	 * @return true if comparisons of strings are valid
	 */
	public boolean getAllowStrings() {return allowStrings;}
	/**
	 * Comparisons between strings (<,<=,>,>=) are valid.
	 * @param allowStrings true if comparisons of strings are valid
	 */
	public void setAllowStrings(boolean allowStrings) {this.allowStrings = allowStrings;}
}
