/*
 * Lombok bean for a function: name, return type, ordered Argument list and a string return value;
 * the list starts empty, not null.
 */
package com.syvabex.RPVMS.jna;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class PFunction {
	String name;
	String returnType;
	List<Argument> parameters = new ArrayList<Argument>();
	String returnValue;

}
