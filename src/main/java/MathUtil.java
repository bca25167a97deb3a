// Integer math for the "step toward a point" code: angles in whole degrees,
// sin/cos in fixed point (radians x4096 in, value x4096 out; 25736 = 2*PI*4096).
public final class MathUtil {

    // Floor of the square root of v (0 for v <= 0).
    public static int sqrt(int v) {
        if (v <= 0) {
            return 0;
        }
        // Math.sqrt's double result can be one off the floor root for large v. The two loops
        // correct it, in long because (r + 1)^2 exceeds int near 46341.
        int r = (int) Math.sqrt(v);
        while ((long) r * r > v) {
            r--;
        }
        while ((long) (r + 1) * (r + 1) <= v) {
            r++;
        }
        return r;
    }

    // Direction of the vector (dx, dy) in whole degrees 0..359, with the y axis pointing up
    // (screen y grows downward, so a target straight below gives 270).
    public static int angleOf(int dy, int dx) {
        int x = dx;
        int y = -dy;
        int ax = Math.abs(x);
        int ay = Math.abs(y);
        // angle of (ax, ay) rounded to whole degrees: the count of k in 0..89 with tan(k + 0.5 deg) < ay / ax
        int lo = 0;
        int hi = 90;
        while (lo < hi) {
            int mid = (lo + hi) >> 1;
            // Binary search over the rounded angle. ax = 0 makes the test true whenever ay > 0,
            // giving 90. For dx = 1, dy = -1: tan(44.5) < 1 < tan(45.5), so 45.
            if (ax * Math.tan(Math.toRadians(mid + 0.5)) < ay) {
                lo = mid + 1;
            } else {
                hi = mid;
            }
        }
        int deg = lo;
        if (x < 0) {
            deg = y < 0 ? 180 + deg : 180 - deg;
        } else if (y < 0) {
            // % 360 maps an angle of 0 to 0 rather than 360.
            deg = (360 - deg) % 360;
        }
        return deg;
    }

    // sin of an angle in radians x4096, result x4096
    public static int sin(int a) {
        return (int) Math.floor(Math.sin(a / 4096.0) * 4096 + 0.5);
    }

    // cos of an angle in radians x4096, result x4096
    public static int cos(int a) {
        return (int) Math.floor(Math.cos(a / 4096.0) * 4096 + 0.5);
    }
}
