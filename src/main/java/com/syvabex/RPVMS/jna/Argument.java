/*
 * Lombok bean holding an argument's field name, type and size strings, its current value and a
 * default value.
 */
package com.syvabex.RPVMS.jna;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Argument {
	String field;
	String type;
	String size;
	Object value;
	Object defaultValue;
  	
}
