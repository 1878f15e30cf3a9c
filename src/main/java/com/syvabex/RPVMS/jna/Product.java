/*
 * Groups a product's input arguments, its functions, its result slots and a JNA NativeLibrary.
 * clear() resets the values produced by a run: every argument value, every function parameter
 * value and return value, and the resultValue of each Measurement slot that is set. Names, types,
 * sizes, default values, measurement indexes and the library itself are left as they are, so the
 * same Product can be filled and run again.
 */
package com.syvabex.RPVMS.jna;

import com.sun.jna.NativeLibrary;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Product {
  	String name; //instrumemnt Type
  	String product; // instrument sub Type
	List<Argument> inputArguments;
	List<PFunction> functions; 
	ResultValue results;
  	
	/**
	 * The JNA handle is not touched by clear().
	 */
	NativeLibrary INSTANCE; //Dyamic Library
	
  	public void clear() {
  		if (inputArguments != null) {
			for(Argument a : inputArguments) {
				// Only the value is reset; defaultValue is kept.
				a.setValue(null);
			}
		}
		if (functions != null) {
		  for(PFunction func : functions) {
			// Iterated without a null check. PFunction starts this list empty, but a null set
			// through its setter would throw NullPointerException here.
			List<Argument> params = func.getParameters();
			for(Argument a : params) {
				a.setValue(null);
			}
			func.setReturnValue(null);
		  }
		}
  		
		// All 22 ResultValue slots are checked one by one, because any of them may be null.
		if (results != null) {
			if (results.getPRICE() != null) {
				results.getPRICE().setResultValue(null);
			}
			if (results.getDELTA() != null) {
				results.getDELTA().setResultValue(null);
			}
			if (results.getVEGA() != null) {
				results.getVEGA().setResultValue(null);
			}
			if (results.getGAMMA() != null) {
				results.getGAMMA().setResultValue(null);
			}
			if (results.getDURATION() != null) {
				results.getDURATION().setResultValue(null);
			}
			if (results.getCONVEXITY() != null) {
				results.getCONVEXITY().setResultValue(null);
			}
			if (results.getSPREADOVERYIELD() != null) {
				results.getSPREADOVERYIELD().setResultValue(null);
			}
			if (results.getPV01() != null) {
				results.getPV01().setResultValue(null);
			}
			if (results.getFRTB_DELTA_GIRR() != null) {
				results.getFRTB_DELTA_GIRR().setResultValue(null);
			}
			if (results.getFRTB_DELTA_CSR() != null) {
				results.getFRTB_DELTA_CSR().setResultValue(null);
			}
			if (results.getFRTB_DELTA_FX() != null) {
				results.getFRTB_DELTA_FX().setResultValue(null);
			}
			if (results.getFRTB_DELTA_EQ() != null) {
				results.getFRTB_DELTA_EQ().setResultValue(null);
			}
			if (results.getFRTB_DELTA_CM() != null) {
				results.getFRTB_DELTA_CM().setResultValue(null);
			}
			if (results.getFRTB_VEGA_GIRR() != null) {
				results.getFRTB_VEGA_GIRR().setResultValue(null);
			}
			if (results.getFRTB_VEGA_FX() != null) {
				results.getFRTB_VEGA_FX().setResultValue(null);
			}
			if (results.getFRTB_VEGA_EQ() != null) {
				results.getFRTB_VEGA_EQ().setResultValue(null);
			}
			if (results.getFRTB_VEGA_CM() != null) {
				results.getFRTB_VEGA_CM().setResultValue(null);
			}
			if (results.getFRTB_CVR_GIRR() != null) {
				results.getFRTB_CVR_GIRR().setResultValue(null);
			}
			if (results.getFRTB_CVR_FX() != null) {
				results.getFRTB_CVR_FX().setResultValue(null);
			}
			if (results.getFRTB_CVR_EQ() != null) {
				results.getFRTB_CVR_EQ().setResultValue(null);
			}
			if (results.getFRTB_CVR_CM() != null) {
				results.getFRTB_CVR_CM().setResultValue(null);
			}
			if (results.getCASHFLOW() != null) {
				results.getCASHFLOW().setResultValue(null);
			}
		}
  	}
	
}
