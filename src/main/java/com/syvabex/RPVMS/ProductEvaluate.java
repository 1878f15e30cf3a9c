/*
 * Evaluates a product's requested measurements by calling native pricing functions through JNA and
 * packs the results into one '@'-separated string. runProductEvaluate loads comma-separated input
 * values into the product's input arguments, then maps each measurement number to a Measurement
 * through getMeasurementFunction. evaluate finds the Measurement's PFunction with getCallFunction,
 * builds native arguments with parseArgument and invokes the function. The function's return value
 * is cached on the PFunction, so measurements that share a function reuse one native call. The
 * reported value is either that return value or a template filled by getValueByParameters from the
 * argument objects the native call may have written into.
 */
package com.syvabex.RPVMS;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.syvabex.RPVMS.common.StringCalculator;
import com.syvabex.RPVMS.jna.Argument;
import com.syvabex.RPVMS.jna.Measurement;
import com.syvabex.RPVMS.jna.PFunction;
import com.syvabex.RPVMS.jna.Product;
import com.sun.jna.Platform;
import com.sun.jna.ptr.DoubleByReference;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.LongByReference;
import com.sun.jna.ptr.PointerByReference;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Each run writes values into the shared Product's arguments and functions, so two runs on the
 * same Product affect each other; pid appears only as a log prefix.
 */
public class ProductEvaluate {
	private static final Logger logger = LogManager.getLogger(ProductEvaluate.class);
	private Gson gson = new GsonBuilder().create();
	private final String pid;
	/**
	 * Separates array elements inside one input value, e.g. "1|2|3"; it is escaped as "\\|"
	 * wherever it is passed to split, because split takes a regex and a bare | means alternation.
	 */
	private static final String delimiter="|";
	private StringCalculator strCalculator = new StringCalculator();
	private Product product;
	public ProductEvaluate(Product product, String pid) {
		this.product = product;
		this.pid = pid;
	}

	public String runProductEvaluate(String inputString, String evaluString) {
		List<String> results = new ArrayList<String>();
		if(product==null) throw new RuntimeException("product undefined.");
		// clear() runs before the input values are assigned, so the values set below are the ones
		// the native calls see.
		product.clear();
		// An empty inputString skips assignment entirely, so arguments keep whatever values they
		// hold after clear().
		if (inputString.length() > 0) {
			// The -1 limit keeps trailing empty fields, so "a,b," yields 3 values, not 2.
			String[] inStr = inputString.split(",", -1);
			List<Argument> params = product.getInputArguments();
			// The count must match exactly: three declared parameters with input "a,b" throw,
			// while "a,b," passes with the third field empty.
			if (inStr.length != params.size()) {
				throw new RuntimeException(" The number of " +product.getProduct() + " parameters does not match.[" + params.size() + "]");
			}else {
				for (int i = 0; i < params.size(); i++) {
					// An empty field falls back to the argument's default value; with no default,
					// the argument's value is left unchanged.
					if(inStr[i].length()>0) {
						params.get(i).setValue(inStr[i]);
					}else if(params.get(i).getDefaultValue()!=null) {
						params.get(i).setValue(params.get(i).getDefaultValue().toString());
					}
				}
			}
		}
		// Timing covers only the measurement loop, not input parsing, and is reported in seconds:
		// 1234 ms becomes 1.234.
		long startTime = System.currentTimeMillis();
		String[] measurementNumbers = evaluString.split(",");
		StringBuffer sbCallFunctionName= new StringBuffer();
		for (int i = 0; i < measurementNumbers.length; i++) {
			Measurement mt = getMeasurementFunction(Integer.parseInt(measurementNumbers[i]));
			// An undefined measurement still adds an empty result and the name "undefined", so
			// output positions line up with the requested numbers.
			if(mt!=null && mt.getCallFunction()!=null) {
				results.add(evaluate(mt));
				sbCallFunctionName.append(sbCallFunctionName.length()>0?",":"").append(mt.getCallFunction());
			}else {
				logger.warn("[{}]* {} measurement number {} function undefined.", pid, product.getName(), measurementNumbers[i]);
				sbCallFunctionName.append(sbCallFunctionName.length()>0?",":"").append("undefined");
				results.add("");
			}
		}
		long timeElapsed = System.currentTimeMillis() - startTime;
		StringBuffer sbResult = new StringBuffer();
		if(results.size()>0) {			
			sbResult.append("TRUE").append("@").append(String.join(",", results));//출력되는 모든 값이 문자열 입니다.
		}else {
			sbResult.append("FALSE").append("@").append("NA");
		}
		return sbResult.append("@").append(sbCallFunctionName).append("@").append(timeElapsed / 1000.0).toString();
	}
	
	private String evaluate(Measurement measurement) {
		try {
			String returnVariable = measurement.getReturnVariable();
			PFunction pricingFunc= getCallFunction(measurement.getCallFunction());
			// A non-null return value means an earlier measurement in this run already called the
			// function; the call is skipped, and the argument objects filled by that call are
			// reused.
			if (pricingFunc.getReturnValue() == null) {
				logger.warn("[{}]* {} measurement call {}().", pid, product.getName(), measurement.getCallFunction());
				Class<?> retClass = void.class;
				// Only "int", "double" and "long" change the JNA return class; any other string
				// leaves void.class, so the result is reported as "void".
				if (pricingFunc.getReturnType().equals("int")) {
					
					retClass = int.class;
					
				} else if (pricingFunc.getReturnType().equals("double")) {
					
					retClass= double.class;
					
				} else if (pricingFunc.getReturnType().equals("long")) {
					
					retClass = long.class;
				}				
				// Arguments are always built from the product's input arguments, never from the
				// Measurement itself.
				Object[] params = parseArgument(pricingFunc,product.getInputArguments());
				Object result= product.getINSTANCE().getFunction(pricingFunc.getName()).invoke(retClass, params);
				String funcReturnValue = "";
				if (retClass == void.class) {
					
					funcReturnValue = "void";
					
				}else if (retClass == int.class) {
					
					if (result != null) funcReturnValue = String.valueOf(((Integer) result).intValue());
					
				}else if (retClass == long.class) {
					
					if (result != null) funcReturnValue = String.valueOf(((Long) result).longValue());
					
				}else if (retClass == double.class) {
					
					// BigDecimal.valueOf goes through Double.toString, so 0.1 is reported as "0.1"
					// rather than its full binary expansion.
					if (result != null) funcReturnValue= String.valueOf(BigDecimal.valueOf(((Double)result).doubleValue()));
					
				}
				pricingFunc.setReturnValue(funcReturnValue);
				logger.info("[{}]* return {}() {} ", pid, pricingFunc.getName(), funcReturnValue);
			}
			String resultValue;
			// Any other template is resolved against the function's parameters, whose values
			// parseArgument replaced with the objects passed to the native call.
			if (returnVariable .equals("%return%")) {
				resultValue = pricingFunc.getReturnValue();
			}else {
				resultValue = getReturnValueByArguement(pricingFunc.getParameters(),measurement);
			}
			return resultValue;
		}catch (Exception e) {
			throw new RuntimeException(measurement.getCallFunction() + " : " + e.getMessage());
		}		
	}
	
	/**
	 * Converts each declared parameter to the Java type JNA marshals for its native type, taking
	 * the value from the input argument with the same field name. Failures are collected across
	 * all parameters before throwing, so the message lists every bad field, e.g. "rate, maturity".
	 * A null entry in the parameter list leaves null in the returned array.
	 */
	private Object[] parseArgument(PFunction pfunc, List<Argument> inputArgs) {
		Object[] arguments = new Object[pfunc.getParameters().size()];
		StringBuffer sbErr = new StringBuffer();
		boolean bSuccess = true;
		for (int i = 0; i < pfunc.getParameters().size(); i++) {
			Argument arg = pfunc.getParameters().get(i);
			if (arg != null) {
				String inputValue=null;
				try {						
					if(inputArgs!=null) {
						for(int j=0;j<inputArgs.size();j++) {
							// The first input argument with the same field wins and its type
							// overrides the parameter's type; with no match, inputValue stays null
							// and a zero or empty default is built below.
							if(arg.getField().equals(inputArgs.get(j).getField())) {
								arg.setType(inputArgs.get(j).getType());
								inputValue = inputArgs.get(j).getValue().toString();
								break;
							}
						}
					}
					logger.debug("[{}]* {}() parameter{} [field={}, type={}, size={}] {}", 
							pid, pfunc.getName(), i, arg.getField()
							, arg.getType(), arg.getSize(), inputValue);					
					// && binds tighter than ||, so this reads int OR (long AND Windows); a Windows
					// C long is 32 bits, so long types are passed as int there.
					if (arg.getType().equals("int") || arg.getType().equals("long") && Platform.isWindows()) {
						
						if (inputValue == null) {
							arguments[i] = Integer.valueOf(0);
						}else {
							arguments[i]= Integer.parseInt(inputValue);
						}
						
					}else if ((arg.getType().equals("int_ref")) || (arg.getType().equals("long_ref") && Platform.isWindows())) { 
						
						if (inputValue == null) {
							arguments[i] = new IntByReference(0);
						} else {
							arguments[i] = new IntByReference(Integer.parseInt(inputValue));
						}
									
					}else if ((arg.getType().equals("int_ptr")) || (arg.getType().equals("long_ptr") && Platform.isWindows())) {
						
						int[] r;
						if (inputValue == null) {
							// With no input, a buffer for the native side to fill is allocated
							// with the declared size, or one element when no size is set.
							int size = arg.getSize()==null?1:Integer.parseInt(arg.getSize());
							r = new int[size];
						} else {
							String[] t = inputValue.split("\\" + delimiter);
							r = new int[t.length];
							for (int j = 0; j < t.length; ++j) {
								r[j] = Integer.parseInt(t[j]);
							}
						}
						arguments[i] = r;
						
					}else if ((arg.getType().equals("int_ptr_ptr")) || (arg.getType().equals("long_ptr_ptr") && Platform.isWindows())) {
						
						int[][] r;
						if (inputValue == null) {
							// A size of "3,2" gives int[2][3] (y rows of x columns); a single
							// value such as "4" gives a square int[4][4].
							int x=1, y=1;
							if(arg.getSize()!=null) {
								String[] z = arg.getSize().split(",");
								if(z.length==1) {
									x=Integer.parseInt(z[0]);
									y=Integer.parseInt(z[0]);
								}else {
									x=Integer.parseInt(z[0]);
									y=Integer.parseInt(z[1]);
								}
							}
							r = new int[y][x];
						} else {
							// Rows are separated by ^ and columns by |, and the column count comes
							// from the first row: "1|2^3|4" becomes {{1,2},{3,4}}. A shorter later
							// row throws, and extra columns in a later row are ignored.
							String[] t = inputValue.split("\\^");
							int clen = t[0].split("\\" + delimiter).length;
							r = new int[t.length][clen];
							for (int j = 0; j < t.length; ++j) {
								String[] t1 = t[j].split("\\" + delimiter);
								for (int c = 0; c < clen; ++c) {
									r[j][c] = Integer.parseInt(t1[c]);
								}
							}
						}
						arguments[i] = r;
						
					}else if (arg.getType().equals("long")) {
						
						if (inputValue == null) {
							arguments[i] = Long.valueOf(0L);
						}else {
							arguments[i] = Long.parseLong(inputValue);
						}
						
					}else if (arg.getType().equals("long_ref")) {
						
						if (inputValue == null) {
							arguments[i] = new LongByReference(0L);
						} else {
							arguments[i] = new LongByReference(Long.parseLong(inputValue));
						}
						
					}else if (arg.getType().equals("long_ptr")) {
						
						long[] r;
						if (inputValue == null) {
							int size = arg.getSize()==null?1:Integer.parseInt(arg.getSize());
							r = new long[size];
						} else {
							String[] t = inputValue.split("\\" + delimiter);
							r = new long[t.length];
							for (int j = 0; j < t.length; ++j) {
								r[j] = Long.parseLong(t[j]);
							}
						}
						arguments[i] = r;							
						
					}else if (arg.getType().equals("long_ptr_ptr")) {
						
						long[][] r;						
						if (inputValue == null) {
							int x=1, y=1;
							if(arg.getSize()!=null) {
								String[] z = arg.getSize().split(",");
								if(z.length==1) {
									x=Integer.parseInt(z[0]);
									y=Integer.parseInt(z[0]);
								}else {
									x=Integer.parseInt(z[0]);
									y=Integer.parseInt(z[1]);
								}
							}
							r = new long[y][x];
						} else {
							String[] t = inputValue.split("\\^");
							int clen = t[0].split("\\" + delimiter).length;
							r = new long[t.length][clen];
							for (int j = 0; j < t.length; ++j) {
								String[] t1 = t[j].split("\\" + delimiter);
								for (int c = 0; c < clen; ++c) {
									r[j][c] = Long.parseLong(t1[c]);
								}
							}
						}
						arguments[i] = r;
						
					}else if (arg.getType().equals("double")) {
						
						if (inputValue == null) {
							arguments[i] = Double.valueOf(0.0);
						} else {
							arguments[i] =Double.parseDouble(inputValue);
						}
						
					}else if (arg.getType().equals("double_ref")) {
						
						if (inputValue == null) {
							arguments[i] = new DoubleByReference(0.0);
						} else {
							arguments[i] =new DoubleByReference(Double.parseDouble(inputValue));
						}
						
					} else if (arg.getType().equals("double_ptr")) {						
						  
						  if (inputValue == null) { 
							  // no input value: output argument, pointer when no size is given
							  if(arg.getSize()==null) {
								    PointerByReference outPtr = new PointerByReference();
									arguments[i] = outPtr;
							  }else {
								    int size = arg.getSize()==null?1:Integer.parseInt(arg.getSize());								    
								    double[] r = new double[size];
									arguments[i] = r;
							  }								
						  } else { 
							    String[] t = inputValue.split("\\" + delimiter);
								double[] r = new double[t.length]; 
								for(int j = 0; j<t.length; ++j) {
							 		r[j] =Double.parseDouble(t[j]); 
								} 
								arguments[i] = r; 
						  }
						  
					}else if (arg.getType().equals("char_ptr")) {
						
						// Splitting gives a String[], which JNA passes as an array of C strings:
						// "a|b" becomes {"a","b"}.
						if (inputValue == null) {
							arguments[i] = "";
						}else {
							arguments[i] = inputValue.split("\\" + delimiter);
						}						
						
					}else if (arg.getType().equals("dateint")) {
						
						if (inputValue == null) {
							arguments[i] = Integer.valueOf(0);
						}else {
							// Date strings are converted to an int by
							// StringCalculator.getExcelDate before being passed to the native
							// call.
							arguments[i] = strCalculator.getExcelDate(inputValue);
						}						

					}else if (arg.getType().equals("dateint_ref")) {
						
						if (inputValue == null) {
							arguments[i] = new IntByReference(0);
						}else {
							arguments[i] = new IntByReference(strCalculator.getExcelDate(inputValue));
						}

					}else if (arg.getType().equals("dateint_ptr")) {
						
						int[] r;
						if (inputValue == null) {
							int size = arg.getSize()==null?1:Integer.parseInt(arg.getSize());
							r = new int[size];
						} else {
							String[] t = inputValue.split("\\" + delimiter);
							r = new int[t.length];
							for (int j = 0; j < t.length; ++j) {
								r[j] = strCalculator.getExcelDate(t[j]);
							}
						}
						arguments[i] = r;
						
					}else if (arg.getType().equals("dateint_ptr_ptr")) {
						
						int[][] r;
						if (inputValue == null) {
							int x=1, y=1;
							if(arg.getSize()!=null) {
								String[] z = arg.getSize().split(",");
								if(z.length==1) {
									x=Integer.parseInt(z[0]);
									y=Integer.parseInt(z[0]);
								}else {
									x=Integer.parseInt(z[0]);
									y=Integer.parseInt(z[1]);
								}
							}
							r = new int[y][x];
						} else {
							String[] t = inputValue.split("\\^");
							int clen = t[0].split("\\" + delimiter).length;
							r = new int[t.length][clen];
							for (int j = 0; j < t.length; ++j) {
								String[] t1 = t[j].split("\\" + delimiter);
								for (int c = 0; c < clen; ++c) {
									r[j][c] = strCalculator.getExcelDate(t1[c]);
								}
							}
						}
						arguments[i] = r;
						
					}else {
						// other types (e.g. char): empty string when there is no input value
						if (inputValue == null) {
							arguments[i] = "";
						}else {
							arguments[i] = inputValue;
						}
					}							
					// The converted object is stored back on the parameter so getValueByParameters
					// can later read what the native call wrote into the same array or reference.
					arg.setValue(arguments[i]);
				} catch (Exception e) {
					// A failure affects only this parameter: the error is logged, the field name
					// is recorded and the loop continues.
					logger.error("[{}]* {} {} {}", pid, arg.getField(), e.getClass().getSimpleName(), e.getMessage());
					sbErr.append(sbErr.length()>0?", ":"").append(arg.getField());
					bSuccess = false;
				}
			}
		}
		if (bSuccess == false) {
			throw new RuntimeException("invailed argument - " + sbErr.toString());
		}
		return arguments;
	}
	
	/**
	 * Numbers 1 through 22 select one field of the product's results; any other number returns
	 * null, which the caller reports as undefined. Each call logs the whole results object as JSON
	 * at debug level.
	 */
	private Measurement getMeasurementFunction(int measureNo) {
		Measurement m = null;
		if(measureNo ==1) {
			m=product.getResults().getPRICE();
		}else if(measureNo ==2) {
			m=product.getResults().getDELTA();
		}else if(measureNo ==3) {
			m=product.getResults().getVEGA();
		}else if(measureNo ==4) {
			m=product.getResults().getGAMMA();
		}else if(measureNo ==5) {
			m=product.getResults().getDURATION();
		}else if(measureNo ==6) {
			m=product.getResults().getCONVEXITY();
		}else if(measureNo ==7) {
			m=product.getResults().getSPREADOVERYIELD();
		}else if(measureNo ==8) {
			m=product.getResults().getPV01();
		}else if(measureNo ==9) {
			m=product.getResults().getFRTB_DELTA_GIRR();
		}else if(measureNo ==10) {
			m=product.getResults().getFRTB_DELTA_CSR();
		}else if(measureNo ==11) {
			m=product.getResults().getFRTB_DELTA_FX();
		}else if(measureNo ==12) {
			m=product.getResults().getFRTB_DELTA_EQ();
		}else if(measureNo ==13) {
			m=product.getResults().getFRTB_DELTA_CM();
		}else if(measureNo ==14) {
			m=product.getResults().getFRTB_VEGA_GIRR();
		}else if(measureNo ==15) {
			m=product.getResults().getFRTB_VEGA_FX();
		}else if(measureNo ==16) {
			m=product.getResults().getFRTB_VEGA_EQ();
		}else if(measureNo ==17) {
			m=product.getResults().getFRTB_VEGA_CM();
		}else if(measureNo ==18) {
			m=product.getResults().getFRTB_CVR_GIRR();
		}else if(measureNo ==19) {
			m=product.getResults().getFRTB_CVR_FX();
		}else if(measureNo ==20) {
			m=product.getResults().getFRTB_CVR_EQ();
		}else if(measureNo ==21) {
			m=product.getResults().getFRTB_CVR_CM();
		}else if(measureNo ==22) {
			m=product.getResults().getCASHFLOW();
		}
		logger.debug("getMeasurementFunction() {}-{}", measureNo, gson.toJson(product.getResults()));	
		return m;
	}
	
	/**
	 * Collects %name% placeholders, replaces each one with its parameter's current value and
	 * evaluates the text as arithmetic if the template has an operator. For example, "%a%+%b%"
	 * with a=1 and b=2 becomes "1+2" and is evaluated by StringCalculator.
	 */
	private String getReturnValueByArguement(List<Argument> args, Measurement measurement) {
		String orgReturnVariable = measurement.getReturnVariable();
		String returnVariable = measurement.getReturnVariable();
		Pattern pattern = Pattern.compile("%(.*?)%");
		Matcher matcher = pattern.matcher(returnVariable);
		List<String> matches = new ArrayList<String>();
		while (matcher.find()) {
			matches.add(matcher.group(1));
		}
		for(int i=0;i<matches.size();i++) {
			for(int j=0; j<args.size();j++) {
				// A placeholder with no matching parameter, or whose parameter value is null,
				// stays in the text literally.
				if(args.get(j)!=null && args.get(j).getField().equals(matches.get(i)) && args.get(j).getValue()!=null) {
					Object v =getValueByParameters(args.get(j),measurement.getVariableIndex(),measurement.getIndex());
					returnVariable =returnVariable.replaceAll("%"+matches.get(i)+"%", String.valueOf(v));
				}
			}
		}
		// The operator test uses the original template, so substituted text such as "-5" or "1|2"
		// does not trigger arithmetic: "%x%" with x=-5 returns "-5" unchanged.
		if(orgReturnVariable.matches(".*[+\\-*/].*")) {
			return String.valueOf(strCalculator.evaluate(returnVariable));
		}else{
			return returnVariable;
		} 
	}	
	
	/**
	 * For pointer types, returnindex > -1 selects one element; otherwise all elements are joined
	 * with |. Doubles pass through BigDecimal.valueOf for plain decimal text. Types not listed
	 * here, such as the dateint and _ptr_ptr types, yield null.
	 */
	private Object getValueByParameters(Argument arg,int returnindex,int resultIndex) {
		if (arg == null || arg.getValue()==null) return null;
		Object returnValue=null;
		try {
			Object param = arg.getValue();
			// Scalar values are returned as stored, since a plain value cannot be changed by the
			// native call.
			if(arg.getType().equals("int") || arg.getType().equals("long") || arg.getType().equals("double") || arg.getType().equals("char")) { 
				returnValue =param; 
			}else if(arg.getType().equals("int_ref")) {
				returnValue = ((IntByReference) param).getValue();
			}else if(arg.getType().equals("int_ptr")) {
				if(returnindex>-1) {
					returnValue=((int[]) param)[returnindex];
				}else {
					StringBuffer sb = new StringBuffer();
					int d[] = (int[]) param;
					for(int i=0;i<d.length;i++) {
						sb.append(i>0?"|":"").append(d[i]);
					}
					returnValue = sb.toString();
				}			
			}else if(arg.getType().equals("long_ref")) {
				returnValue = ((LongByReference) param).getValue();
			}else if(arg.getType().equals("long_ptr")) {
				if(returnindex>-1) {
					returnValue=((long[]) param)[returnindex];
				}else {
					StringBuffer sb = new StringBuffer();
					long d[] = (long[]) param;
					for(int i=0;i<d.length;i++) {
						sb.append(i>0?"|":"").append(d[i]);
					}
					returnValue = sb.toString();
				}
			}else if(arg.getType().equals("double_ref")) {
				returnValue = BigDecimal.valueOf(((DoubleByReference) param).getValue());
			}else if(arg.getType().equals("double_ptr")) {
				if(returnindex>-1) {
					returnValue=BigDecimal.valueOf(((double[]) param)[returnindex]);
				}else {
					StringBuffer sb = new StringBuffer();
					double d[] = (double[]) param;
					// d[0] holds a count n, and only the first 1+2n elements are emitted:
					// d={2,a,b,c,d,x} gives "2|a|b|c|d", and the trailing buffer slots are
					// dropped.
					if(resultIndex ==8 || resultIndex ==9) { // pv01, frtb_delta_girr
						int tenorSize = (int) d[0];
						int max =1 + (tenorSize * 2);
						for(int i=0; i<max; i++) {
							sb.append(i>0?"|":"").append(BigDecimal.valueOf(d[i]));
						}
					}else {
						for(int i=0;i<d.length;i++) {
							sb.append(i>0?"|":"").append(BigDecimal.valueOf(d[i]));
						}	
					}
					returnValue = sb.toString();
				}
			}
		}catch(Exception e) {
			// Errors are logged and swallowed, so the caller receives null for this placeholder
			// instead of an exception.
			logger.error("[{}]* Argument[{}] {}", pid, arg.getField(), e.getMessage());
			e.printStackTrace();
		}
		return returnValue;
	}
	
	
	/**
	 * Linear search for an exact name match; the first match is returned, or null when no function
	 * has that name.
	 */
	private PFunction getCallFunction(String name) {
		List<PFunction> lis = product.getFunctions();
		for (int i = 0; i < lis.size(); ++i) {
			if (lis.get(i).getName().equals(name)) {
				return lis.get(i);
			}
		}
		return null;
	}
}
