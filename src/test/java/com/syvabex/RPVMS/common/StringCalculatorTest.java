/*
 * Checks StringCalculator's expression evaluation and its conversion of yyyyMMdd text to Excel
 * serial day numbers.
 */
package com.syvabex.RPVMS.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.TimeZone;

import org.junit.jupiter.api.Test;

public class StringCalculatorTest {
	private final StringCalculator calculator = new StringCalculator();

	@Test
	public void evaluateKeepsPrecedenceParenthesesAndFunctions() {
		assertEquals(14.0, calculator.evaluate("2+3*4"));
		assertEquals(20.0, calculator.evaluate("(2+3)*4"));
		assertEquals(4.0, calculator.evaluate("-2*3+10"));
		assertEquals(7.0, calculator.evaluate("sqrt(16)+abs(-3)"));
		assertEquals(-1.0, calculator.evaluate("2 - 3"));
	}

	@Test
	public void excelDateSkipsTheMissingLeapDay() {
		assertEquals(1, calculator.getExcelDate("19000101"));
		// 1 March 1900 is 61, not 60: 1 + 31 + 29, counting the nonexistent 29 February 1900 as
		// Excel does; text that is not a date gives -101.
		assertEquals(61, calculator.getExcelDate("19000301"));
		assertEquals(-101, calculator.getExcelDate("abc"));
	}

	@Test
	public void excelDateDoesNotDependOnTheDefaultZone() {
		TimeZone zone = TimeZone.getDefault();
		try {
			// Sydney is ahead of UTC, so a zone-dependent conversion could land on a different
			// day; the finally block restores the original default.
			TimeZone.setDefault(TimeZone.getTimeZone("Australia/Sydney"));
			assertEquals(43831, calculator.getExcelDate("20200101"));
		} finally {
			TimeZone.setDefault(zone);
		}
	}
}
