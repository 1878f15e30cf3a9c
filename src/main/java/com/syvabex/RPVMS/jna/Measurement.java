/*
 * Lombok bean for one result slot: an index, callFunction, returnVariable, variableIndex and a
 * string resultValue.
 */
package com.syvabex.RPVMS.jna;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Measurement {
	int index;
	String callFunction;
	String returnVariable;
	int variableIndex;
	String resultValue;
  	
}
