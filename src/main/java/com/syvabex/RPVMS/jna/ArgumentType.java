/*
 * String constants for argument type names, in five groups: int, long, double, dateint and char.
 * Each group has the base literal plus the same literal suffixed _ref, _ptr and _ptr_ptr. They are
 * plain Strings, which fits the String type field of Argument.
 */
package com.syvabex.RPVMS.jna;

public class ArgumentType {
  public static final String INT = "int";
  public static final String INT_REF = "int_ref";
  public static final String INT_PTR = "int_ptr";
  public static final String INT_PTR_PTR = "int_ptr_ptr";

  public static final String LNG = "long";
  public static final String LNG_REF = "long_ref";
  public static final String LNG_PTR = "long_ptr";
  public static final String LNG_PTR_PTR = "long_ptr_ptr";

  public static final String DBL = "double";
  public static final String DBL_REF = "double_ref";
  public static final String DBL_PTR = "double_ptr";
  public static final String DBL_PTR_PTR = "double_ptr_ptr";

  public static final String DTINT = "dateint";
  public static final String DTINT_REF = "dateint_ref";
  public static final String DTINT_PTR = "dateint_ptr";
  public static final String DTINT_PTR_PTR = "dateint_ptr_ptr";

  public static final String CHR = "char";
  public static final String CHR_REF = "char_ref";
  public static final String CHR_PTR = "char_ptr";
  public static final String CHR_PTR_PTR = "char_ptr_ptr";


}
