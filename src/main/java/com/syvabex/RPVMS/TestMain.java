/*
 * Evaluates one sample input for product file CST in debug mode and prints the result.
 */
package com.syvabex.RPVMS;

public class TestMain {
	
	public static void main(String[] args) {

		RpvmRunProcess rp = new RpvmRunProcess("CST", true);
		String inputData = "CST_REL@1200,1200,1000,1,1366.6@1";
		String r = rp.evalue(inputData);
		
		System.out.println("RESULT>" + r);
	}
	
}
