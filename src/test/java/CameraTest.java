/*
 * Checks Camera's packed decimal numbers, where each int holds a signed mantissa of up to seven
 * digits in its upper 25 bits and an exponent in its low 7 bits. value() turns a packed number
 * into a double so it can be compared. Operands come from fromInt, and fractions come through
 * Camera's own divide. Each arithmetic and series method runs on exact and inexact values, and
 * sqrt and acos are probed just past the edges of their domains. The last test drives a Camera
 * instance's turns.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

/** Camera's packed decimal fixed-point arithmetic and its RangeException domains. */
public class CameraTest {
    /** The packed number as a double: mantissa / 10^6 * 10^exponent. */
    private static double value(int n) {
        // The low seven bits are a two's-complement exponent: 1 means 10^1, while 122 is above 63
        // and so means 122 - 128 = -6.
        int e = n & 127;
        // The arithmetic shift keeps the mantissa's sign. For fromInt(20) the mantissa 2000000 /
        // 1e6 = 2, times 10^1, gives 20.
        return (n >> 7) / 1e6 * Math.pow(10, e > 63 ? e - 128 : e);
    }

    /**
     * Building the fraction with Camera.divide means it carries Camera's own rounding rather than
     * an exact double.
     */
    private static int fraction(int numerator, int denominator) {
        return Camera.divide(Camera.fromInt(numerator), Camera.fromInt(denominator));
    }

    private static void assertNear(double expected, int actual) {
        // The tolerance is 1e-5 plus 2e-5 of the expected size. For 3.25 it allows 7.5e-5, so
        // series results may differ in their last digits.
        assertEquals(expected, value(actual), 1e-5 + Math.abs(expected) * 2e-5);
    }

    @Test
    public void normalizePacksMantissaAndExponent() {
        assertEquals(2000000 << 7 | 1, Camera.fromInt(20));
        assertEquals(-2000000 << 7 | 1, Camera.fromInt(-20));
        assertEquals(0, Camera.fromInt(0));
        // A negative exponent is stored plus 128; eq false keeps the exponent given.
        assertEquals(5000000 << 7 | 122, Camera.normalize(5, 0, true));
        assertEquals(2000000 << 7, Camera.normalize(20, 0, false));
        // Eight digits don't fit: 12345678 keeps 1234567, and the exponent rises from 6 to 7 so
        // the value stays 1.234567e7.
        assertEquals(1234567 << 7 | 7, Camera.normalize(12345678L, 6, true));
    }

    @Test
    public void toIntTruncatesTowardZero() {
        assertEquals(2, Camera.toInt(fraction(5, 2)));
        assertEquals(-2, Camera.toInt(fraction(-5, 2)));
        // Only seven digits survive packing, so 123456789 comes back as 123456700.
        assertEquals(123456700, Camera.toInt(Camera.fromInt(123456789)));
        assertEquals(0, Camera.toInt(fraction(1, 1000)));
    }

    @Test
    public void addSubtractMultiplyDivideAndNegate() {
        assertNear(3.25, Camera.add(fraction(5, 2), fraction(3, 4)));
        // Equal and opposite values must sum to the packed zero 0, not to a zero mantissa with a
        // leftover exponent.
        assertEquals(0, Camera.add(Camera.fromInt(20), Camera.fromInt(-20)));
        assertNear(-0.001, Camera.subtract(fraction(1, 1000), fraction(2, 1000)));
        // Operands seven or more decades apart: the smaller one's digits all drop.
        assertEquals(Camera.fromInt(10000000), Camera.add(Camera.fromInt(10000000), Camera.fromInt(1)));
        assertEquals(Camera.fromInt(6), Camera.multiply(Camera.fromInt(2), Camera.fromInt(3)));
        assertNear(-0.0625, Camera.multiply(fraction(-1, 4), fraction(1, 4)));
        assertNear(0.25, fraction(1, 4));
        assertEquals(Camera.fromInt(-7), Camera.negate(Camera.fromInt(7)));
        assertEquals(0, Camera.negate(0));
        try {
            Camera.divide(Camera.fromInt(1), 0);
            fail("division by zero");
        } catch (ArithmeticException expected) {
        }
    }

    @Test
    public void compareOrdersBySignAndSize() {
        // compare orders by value, so two different fractions of one half compare as equal.
        assertEquals(0, Camera.compare(fraction(1, 2), fraction(2, 4)));
        assertEquals(-1, Camera.compare(Camera.fromInt(-3), Camera.fromInt(2)));
        assertEquals(1, Camera.compare(Camera.fromInt(100), fraction(99, 1)));
        // Both values are below one, with negative exponents, and the one with the smaller
        // exponent must come first.
        assertEquals(-1, Camera.compare(fraction(1, 1000), fraction(1, 100)));
    }

    @Test
    public void expAndSqrtFollowTheirSeries() {
        assertEquals(Camera.fromInt(1), Camera.exp(0));
        assertNear(Math.E, Camera.exp(Camera.fromInt(1)));
        assertNear(Math.exp(-2), Camera.exp(Camera.fromInt(-2)));
        // e^a is never negative: a series that sums below zero reports 0.
        assertEquals(0, Camera.exp(Camera.fromInt(-30)));
        assertNear(4, Camera.sqrt(Camera.fromInt(16)));
        assertNear(0.5, Camera.sqrt(fraction(1, 4)));
        assertNear(Math.sqrt(22500), Camera.sqrt(Camera.fromInt(22500)));
        assertEquals(0, Camera.sqrt(0));
        try {
            Camera.sqrt(Camera.fromInt(-1));
            fail("sqrt of a negative number");
        } catch (RangeException expected) {
        }
    }

    @Test
    public void sinAndCosRemoveWholeTurns() {
        assertEquals(0, Camera.sin(0));
        assertNear(1, Camera.cos(0));
        // 7 radians is more than a full turn, so these check the removal of whole turns for both
        // signs.
        assertNear(Math.sin(7), Camera.sin(Camera.fromInt(7)));
        assertNear(Math.sin(-7), Camera.sin(Camera.fromInt(-7)));
        assertNear(Math.sin(0.5), Camera.sin(fraction(1, 2)));
        assertNear(Math.cos(2), Camera.cos(Camera.fromInt(2)));
    }

    @Test
    public void acosCoversEachBranchOfItsDomain() {
        // 1 and -1 are the ends, 0 is the middle, and 0.5 and ±0.9 lie between them, so each
        // branch of acos's domain gets one value.
        assertEquals(0, Camera.acos(Camera.fromInt(1)));
        assertNear(Math.PI, Camera.acos(Camera.fromInt(-1)));
        assertNear(Math.PI / 2, Camera.acos(0));
        assertNear(Math.acos(0.5), Camera.acos(fraction(1, 2)));
        assertNear(Math.acos(0.9), Camera.acos(fraction(9, 10)));
        assertNear(Math.acos(-0.9), Camera.acos(fraction(-9, 10)));
        try {
            // Values just past 1 and -1 must throw RangeException rather than return a value.
            Camera.acos(fraction(3, 2));
            fail("acos above 1");
        } catch (RangeException expected) {
        }
        try {
            Camera.acos(fraction(-11, 10));
            fail("acos below -1");
        } catch (RangeException expected) {
        }
    }

    @Test
    public void turnsStepTenDegreesAndWrapAtAFullTurn() {
        // Starting at angle 0, one left turn wraps to 350 degrees (2π − π/18), and one right turn
        // returns exactly to the packed 0.
        Camera camera = new Camera(0, 0, 0, 0, 176, 176);
        camera.turnLeft();
        assertNear(2 * Math.PI - Math.PI / 18, camera.angle);
        camera.turnRight();
        assertEquals(0, camera.angle);
    }
}
