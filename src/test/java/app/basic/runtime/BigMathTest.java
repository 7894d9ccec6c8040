/*
 * Tests BigMath's string-based remainder, factorial and formatting helpers and its BigDecimal math
 * functions against fixed expected digits. Formatting depends on static settings (scientific,
 * outputScale, padLength, decimalSeparator) that tests change in place, so a teardown puts them
 * back after each test. One test swaps the cached LN2 value and restores it in a finally block.
 */
package app.basic.runtime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.math.BigDecimal;

import org.junit.After;
import org.junit.Test;

public class BigMathTest {
	@After
	public void tearDown() {
		// Settings are static and shared by every test, so leaving one changed would alter later
		// format results.
		BigMath.scientific = false;
		BigMath.outputScale = -1;
		BigMath.padLength = -1;
		BigMath.decimalSeparator = '.';
	}

	private static String plain(BigDecimal x) {
		return x.toPlainString();
	}

	@Test
	public void remaindersKeepTheirSignRulesForAnyQuotientSize() {
		// Truncating remainder takes the dividend's sign: 7 / -2 truncates to -3, and 7 - (-3)(-2)
		// = 1. Floor modulo takes the divisor's: the quotient floors to -4, and 7 - (-4)(-2) = -1.
		assertEquals("1", BigMath.truncRemainder("7", "-2"));
		assertEquals("-1", BigMath.floorModulo("7", "-2"));
		assertEquals("0", BigMath.truncRemainder("7", "0"));
		assertEquals("1", BigMath.truncRemainder("1E+30", "7"));
		// 10 mod 7 is 3 and 3^6 is 1 mod 7, so 10^30 is 1 mod 7; floored for -10^30 this gives 6.
		assertEquals("6", BigMath.floorModulo("-1E+30", "7"));
		assertEquals("0.0000000000000000005", BigMath.truncRemainder("123", "0.0000000000000000007"));
		assertArrayEquals(new String[] {"3", "1"}, BigMath.divRem("7", "2", 0));
		// The same huge dividend that works with the third argument 0 gives ERROR in both slots
		// with 2.
		assertArrayEquals(new String[] {"ERROR", "ERROR"}, BigMath.divRem("1E+30", "7", 2));
	}

	@Test
	public void factorialIsExactAndRejectsNegatives() {
		assertEquals("2432902008176640000", BigMath.factorial(20));
		assertEquals("1", BigMath.factorial(0));
		assertEquals("ERROR", BigMath.factorial(-1));
	}

	@Test
	public void formattingFollowsScaleScientificPaddingAndSeparator() {
		// Trailing zeros are dropped under the default settings: 2.500 prints as 2.5.
		assertEquals("2.5", BigMath.format(new BigDecimal("2.500")));
		BigMath.scientific = true;
		assertEquals("1.2345678E+4", BigMath.format(new BigDecimal("12345.678")));
		BigMath.outputScale = 2;
		assertEquals("1.23E-3", BigMath.format(new BigDecimal("0.0012345")));
		BigMath.scientific = false;
		BigMath.padLength = 6;
		// outputScale is still 2 here, so -5 becomes -5.00 and is zero-filled after the sign to
		// six characters.
		assertEquals("-05.00", BigMath.format(new BigDecimal("-5")));
		BigMath.padLength = -1;
		BigMath.decimalSeparator = ',';
		// The comma is accepted by parse and printed by format, and outputScale 2 adds the
		// trailing zero.
		assertEquals("1,50", BigMath.format(BigMath.parse("1,5")));
	}

	@Test
	public void functionsMatchKnownValues() {
		assertEquals("1.41421356237309504880", plain(BigMath.sqrt(BigMath.TWO, 20)));
		assertEquals("0.00000", plain(BigMath.sqrt(BigDecimal.ZERO, 5)));
		assertEquals("0.00000", plain(BigMath.hypot(BigDecimal.ZERO, BigDecimal.ZERO, 5)));
		assertEquals("5.00000", plain(BigMath.hypot(new BigDecimal(3), new BigDecimal(-4), 5)));
		assertEquals("2.30258509299404568402", plain(BigMath.ln(BigDecimal.TEN, 20)));
		assertEquals("2.71828182845904523536", plain(BigMath.exp(BigDecimal.ONE, 20)));
		assertEquals("0.84147098480789650665", plain(BigMath.sin(BigDecimal.ONE, 20)));
		assertEquals("0.78539816339744830962", plain(BigMath.atan(BigDecimal.ONE, 20)));
		assertEquals("0.52359877559829887308", plain(BigMath.asin(new BigDecimal("0.5"), 20)));
		assertEquals("1.57079632679489661923", plain(BigMath.asin(BigDecimal.ONE, 20)));
		try {
			BigMath.sqrt(BigDecimal.ONE.negate(), 5);
			fail();
		} catch (ArithmeticException e) {
			// no real root
		}
	}

	/**
	 * If ln never finishes once it needs more digits than LN2 holds, the timeout fails the test
	 * instead of hanging the run.
	 */
	@Test(timeout = 10000)
	public void lnBeyondTheCachedLn2Returns() {
		BigDecimal cached = BigMath.LN2;
		// a short cache stands for a precision past the stored digits
		BigMath.LN2 = new BigDecimal("0.69314718055994530942");
		try {
			assertEquals("1.098612288668110", plain(BigMath.ln(new BigDecimal(3), 15)));
		} finally {
			// Restoring the original cache keeps later ln calls in other tests on the full stored
			// digits.
			BigMath.LN2 = cached;
		}
	}
}
