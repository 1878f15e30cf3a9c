/*
 * Converts a yyyyMMdd string to a spreadsheet day serial in the Asia/Seoul zone, and evaluates
 * arithmetic strings with two stacks. In evaluate, one stack holds operand values and the other
 * holds pending operator chars. performOperation applies a popped operator to the two top values,
 * and hasPrecedence decides whether a stacked operator runs before a new one is pushed. No state
 * is kept between calls.
 */
package com.syvabex.RPVMS.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Stack;
import java.util.TimeZone;

public class StringCalculator {

	/**
	 * Counts days from 1899-12-31 to the date, so 19000101 gives 1. Null input returns -100 and
	 * unparseable text returns -101.
	 */
	public int getExcelDate(String dateString) {
		double diffDays = 0;
		try {
			if (dateString == null) {
                throw new IllegalArgumentException("Date must not be null");
			} else {
				// Yyyymmdd
				SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMdd");

				// The formatter is lenient by default, so out-of-range fields roll over instead of
				// failing; like both calendars it uses Asia/Seoul.
				dateFormatter.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));
				Date date = dateFormatter.parse(dateString);
				Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Seoul"));
		        // Month 11 is December, as Calendar months start at 0.
		        calendar.set(1899, 11, 31, 0, 0, 0);
		        // getInstance carries the current time's milliseconds, which would otherwise shift
		        // the origin off midnight.
		        calendar.set(Calendar.MILLISECOND, 0);
		        
				Calendar calendar2 = Calendar.getInstance(TimeZone.getTimeZone("Asia/Seoul"));
		        calendar2.setTime(date);
		        
		        long diffMillis = calendar2.getTimeInMillis() - calendar.getTimeInMillis();
		        // Rounded, as a change of the zone's offset since 1899 leaves up to an hour over or
		        // under the whole days.
		        diffDays = Math.round((double) diffMillis / (24 * 60 * 60 * 1000));
		        
		        // excel treats 1900 as a leap year
		        if (diffDays >= 60) {
		        	// Example: 19000301 is 31 + 28 + 1 = 60 days after the origin and becomes 61.
		        	// 19000228 stays 59, so 60 is left for the nonexistent 29 February.
		        	diffDays = diffDays + 1;
		        }
			}
		} catch (ParseException e) {
			diffDays = -101; // parse exception error code
		} catch (Exception ex) {
			diffDays = -100; // exception error code
		}

		return (int) diffDays;
	}
   

    /**
     * Handles +, -, *, /, ^, parentheses, sqrt and abs over decimal literals, and skips any other
     * character. Null input throws NullPointerException. An empty or operand-short expression
     * throws EmptyStackException from Stack.pop.
     */
    public double evaluate(String expression) {
        Stack<Double> stack = new Stack<>();
        Stack<Character> operators = new Stack<>();
        // Whitespace is dropped first so that it cannot make a binary minus look unary.
        expression=expression.toLowerCase().replaceAll("\\s", "");
        for (int i = 0; i < expression.length(); i++) {
            char c = expression.charAt(i);

            if (c == '(') {
                operators.push(c);
            } else if (c == ')') {
                // With no '(' on the stack, peek eventually throws EmptyStackException.
                while (operators.peek() != '(') {
                    char operator = operators.pop();
                    double operand2 = stack.pop();
                    double operand1 = stack.pop();
                    double result = performOperation(operand1, operand2, operator);
                    stack.push(result);
                }
                if (operators.size() != 0) {
                    if (operators.peek() == '(') {
                        operators.pop();
                    }
                }
            }
            else if (c == '-' && (i == 0 || (!Character.isDigit(expression.charAt(i - 1)) && (expression.charAt(i - 1) != ')')))) {
                // unary minus operator
                stack.push(0.0);
                // The 0.0 becomes the left operand, so -3 is computed as 0 - 3. Nothing is popped
                // first, so in 2*-3 the '-' is applied before the '*', giving 2 * -3 = -6.
                operators.push('-');
            }
            else if (c == 's' && expression.charAt(i + 1) == 'q' && expression.charAt(i + 2) == 'r' && expression.charAt(i + 3) == 't') {
                // sqrt function
                stack.push(0.0);
                // The 0.0 is a left operand that performOperation ignores for 's'. The 's' stays
                // stacked until a later operator or the end applies it, so sqrt(16) yields 4 once
                // the parentheses reduce to 16.
                operators.push('s');
                // Skips "qrt", and the loop's i++ moves past the 't'; abs below skips "bs" the
                // same way.
                i += 3;
            }
            else if (c == 'a' && expression.charAt(i + 1) == 'b' && expression.charAt(i + 2) == 's') {
                // abs function
                stack.push(0.0);
                operators.push('a');
                i += 2;
            }
            else if (Character.isDigit(c) || c == '.') {
                // Digits accumulate as a whole number and are divided by 10 for each digit after a
                // dot, so 12.5 is read as 125 / 10. Later dots are skipped, so 1.2.3 reads as 123
                // / 100 = 1.23.
                double number = 0;
                int decimalPlaces = 0;
                boolean isDecimal = false;
                while (i < expression.length() && (Character.isDigit(expression.charAt(i)) || expression.charAt(i) == '.'))
                {
                    char currentChar = expression.charAt(i);
                    if (currentChar == '.')
                    {
                        isDecimal = true;
                        i++;
                        continue;
                    }
                    if (isDecimal)
                    {
                        decimalPlaces++;
                    }
                    number = number * 10 + (currentChar - '0');
                    i++;
                }
                if (isDecimal)
                {
                    number /= Math.pow(10, decimalPlaces);
                }
                // The inner loop stops on the first char after the number; stepping back keeps the
                // for loop's i++ from skipping it.
                i--;
                stack.push(number);
            }
            else if (c == '+' || c == '-' || c == '*' || c == '/' || c == '^') {
                // In 1+2*3 the '*' waits above '+', and the end gives 2*3 = 6, then 1+6 = 7. In
                // 8-3-2 the first '-' is applied before the second is pushed, giving 5-2 = 3.
                while (!operators.isEmpty() && hasPrecedence(c, operators.peek())) {
                    double operand2 = stack.pop();
                    double operand1 = stack.pop();
                    char operator = operators.pop();
                    double result = performOperation(operand1, operand2, operator);
                    stack.push(result);
                }
                operators.push(c);
            }
        }

        while (!operators.isEmpty()) {
            double operand2 = stack.pop();
            double operand1 = stack.pop();
            char operator = operators.pop();
            double result = performOperation(operand1, operand2, operator);
            stack.push(result);
        }

        return stack.pop();
    }

    /**
     * 's' and 'a' use only operand2. Division by zero yields Infinity or NaN instead of throwing,
     * and any other char returns 0.
     */
    private static double performOperation(double operand1, double operand2, char operator) {
        switch (operator) {
            case '+':
                return operand1 + operand2;
            case '-':
                return operand1 - operand2;
            case '*':
                return operand1 * operand2;
            case '/':
                return operand1 / operand2;
            case '^':
                return Math.pow(operand1, operand2);
            case 's':
                return Math.sqrt(operand2);
            case 'a':
                return Math.abs(operand2);
        }
        return 0;
    }

    /**
     * Returns true, meaning the stacked op2 is applied before op1 is pushed, for every pair except
     * when op2 is a parenthesis or when op1 is * or / over + or -.
     */
    private static boolean hasPrecedence(char op1, char op2) {
        if (op2 == '(' || op2 == ')') {
            return false;
        }
        if ((op1 == '*' || op1 == '/') && (op2 == '+' || op2 == '-')) {
            return false;
        } else {
            return true;
        }
    }
}
