/*
 * Runs ProductEvaluate against the CST_REL product from the CST library in the working directory
 * and checks its "@"-separated reply: a status, then the comma-separated values, then their names.
 */
package com.syvabex.RPVMS;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syvabex.RPVMS.jna.Product;

import org.junit.jupiter.api.Test;

public class ProductEvaluateTest {
	private final Product product = new ProductLibRepository(System.getProperty("user.dir"), "CST").getProduct("CST_REL");

	@Test
	public void undefinedMeasurementLeavesAnEmptyValue() {
		// Measurement 7 comes back as an empty value named "undefined", while measurement 1 gives
		// 138.83….
		String[] reply = new ProductEvaluate(product, "test").runProductEvaluate("1200,1200,1000,1,1366.6", "7,1").split("@");
		assertEquals("TRUE", reply[0]);
		assertTrue(reply[1].matches(",138\\.83\\d*"));
		assertEquals("undefined,CST_Price", reply[2]);
	}

	@Test
	public void emptyLastInputTakesItsDefault() {
		product.getInputArguments().get(4).setDefaultValue(1366.6);
		assertTrue(new ProductEvaluate(product, "test").runProductEvaluate("1200,1200,1000,1,", "1").startsWith("TRUE@138.83"));
	}

	@Test
	public void unparsableInputNamesItsField() {
		RuntimeException e = assertThrows(RuntimeException.class,
				() -> new ProductEvaluate(product, "test").runProductEvaluate("1200,1200,1000,1,x", "1"));
		assertEquals("CST_Price : invailed argument - SPOT", e.getMessage());
	}
}
