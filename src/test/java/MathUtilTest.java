/*
 * Pins MathUtil to known integer results: angleOf gives whole degrees measured from the positive y
 * axis toward negative x, sin and cos use the x4096 fixed-point scale, and sqrt returns the floor.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MathUtilTest {
  @Test
  public void angleOfCountsDegreesWithTheYAxisUpInAllFourQuadrants() {
    assertEquals(0, MathUtil.angleOf(0, 10));
    assertEquals(45, MathUtil.angleOf(-10, 10));
    assertEquals(90, MathUtil.angleOf(-10, 0));
    // atan(10/20) is 26.57 degrees, so the vector points at 180 - 26.57 = 153.4 degrees, which
    // becomes 153; by the same sum, (10,20) gives 333.
    assertEquals(153, MathUtil.angleOf(-10, -20));
    assertEquals(225, MathUtil.angleOf(10, -10));
    assertEquals(270, MathUtil.angleOf(10, 0));
    assertEquals(333, MathUtil.angleOf(10, 20));
  }

  @Test
  public void fixedPointSinCosAndIntegerSqrtGiveKnownValues() {
    // radians x4096 in (25736 = 2 pi), value x4096 out
    assertEquals(4096, MathUtil.cos(0));
    assertEquals(0, MathUtil.sin(0));
    assertEquals(4096, MathUtil.sin(25736 / 4));
    assertEquals(-4096, MathUtil.cos(25736 / 2));
    // 30 * 25736 / 360 = 2144 after integer division, and sin(2144/4096) * 4096 is about 2047.3.
    assertEquals(2047, MathUtil.sin(30 * 25736 / 360)); // sin(0.5234 rad) = 0.4998
    assertEquals(3, MathUtil.sqrt(15));
    assertEquals(4, MathUtil.sqrt(16));
    // The true root is 46340.95, so the result is floored, and 46340 squared (2147395600) still
    // fits in an int.
    assertEquals(46340, MathUtil.sqrt(Integer.MAX_VALUE));
  }
}
