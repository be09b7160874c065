/*
 * Keeps a viewer's position and heading over a world of 50-unit cube cells, projects world points
 * to screen pixels with a perspective divide, and draws a wireframe cube around the cell 150 units
 * ahead. All angle work uses a packed decimal number held in a plain int. add, subtract, multiply
 * and divide are built on normalize, and exp, sqrt, sin, cos and acos are power series on top of
 * those. project turns a point into a distance and bearing from the camera, rotates it by the
 * heading and divides by depth; drawGrid passes the cursor cube's corners through project.
 */
import javax.microedition.lcdui.Graphics;

public class Camera {
    /**
     * x, y and z are plain world units with y as height; angle is a packed number in radians,
     * which the turn methods keep in [0, TWO_PI) when it starts there.
     */
    public int x, z, y, angle;
    private final int da = Camera.divide(PI, Camera.fromInt(18));
    private int windowWidth;
    private int windowHeight;
    
    public Camera(int x, int y, int z, int a, int w, int h) {
        this.x = x;
        this.z = z;
        this.y = y;
        angle = a;
        windowWidth = w;
        windowHeight = h;
    }

    /**
     * The cursor cell lies 150 units ahead along the heading, in cells of 50 units.
     */
    public final Cell getCell() {
        // sin feeds x and cos feeds z, so angle 0 looks along +z and a quarter turn along +x, the
        // same axes GameCanvas moves on.
        int _x = x + Camera.toInt(Camera.multiply(Camera.fromInt(150), Camera.sin(angle)));
        int _z = z + Camera.toInt(Camera.multiply(Camera.fromInt(150), Camera.cos(angle)));
        return new Cell(cellIndex(_x), cellIndex(y), cellIndex(_z));
    }

    /**
     * Division truncates toward zero, so a negative coordinate is first moved down by 49 to round
     * it down: -1 falls in cell -1, as the cell's cube spans -50 to 0.
     */
    private static int cellIndex(int coordinate) {
        return (coordinate < 0 ? coordinate - 49 : coordinate) / 50;
    }

    /**
     * Draws the cursor cell as a red wireframe cube: corner 4*i+j has i 0 for the bottom face and
     * 1 for the face one cell up, and j picks a BlockMap corner offset; both faces are drawn as
     * quads, then four lines join bottom corner j to top corner j.
     */
    public final void drawGrid(Graphics g) {
        g.setColor(0xFF0000);
        Cell cell = getCell();
        int x0 = cell.getX();
        int y0 = cell.getY();
        int z0 = cell.getZ();

        int[] x = new int[8];
        int[] y = new int[8];
        int[] z = new int[8];
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 4; j++) {
                x[4*i+j] = (x0 + BlockMap.cornerDx(j)) * 50;
                y[4*i+j] = (y0 + i) * 50;
                z[4*i+j] = (z0 + BlockMap.cornerDy(j)) * 50;
            }
        }

        int[] _x = new int[4];
        int[] _y = new int[4];
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 4; j++) {
                // The Cell carries world coordinates here, not cell indices, because project reads
                // it as a point.
                int[] pos = project(new Cell(x[4*i+j], y[4*i+j], z[4*i+j]));
                _x[j] = pos[0];
                _y[j] = pos[1];
            }
            PolygonDrawer.drawQuad(4, _x, _y, g);
        }
        for (int j = 0; j < 4; j++) {
            for (int i = 0; i < 2; i++) {
                int[] pos = project(new Cell(x[4*i+j], y[4*i+j], z[4*i+j]));
                _x[i] = pos[0];
                _y[i] = pos[1];
            }
            g.drawLine(_x[0], _y[0], _x[1], _y[1]);
        }
    }

    /**
     * Finds the point's distance r and bearing in the x-z plane, adds the heading, and splits r
     * into a sideways part r*cos and a depth part r*sin pushed 200 back; both are scaled by 320 /
     * (320 + depth), so at depth 320 a point 100 units aside lands 50 pixels from centre.
     */
    public final int[] project(Cell c) {
        int x = c.getX(), y = c.getY(), z = c.getZ();

        int r;
        try {
            r = Camera.sqrt(Camera.fromInt((x - this.x) * (x - this.x) + (z - this.z) * (z - this.z)));
        } catch (RangeException e) {
            r = 0;
        }
        int a;
        int ac;
        if (Camera.compare(r, 0) == 0) {
            a = 0;
        } else {
            try {
                // If dx / r falls outside [-1, 1] and acos throws, the bearing snaps to 0 or PI by
                // the sign of dx.
                a = Camera.acos(Camera.divide(Camera.fromInt(x - this.x), r));
            } catch (RangeException e) {
                a = x > this.x ? 0 : PI;
            }
            // acos only gives [0, PI], so points with smaller z get the negative bearing to cover
            // the full circle.
            if (z < this.z) {
                a = Camera.negate(a);
            }
        }
        ac = Camera.add(a, angle);
        x = Camera.toInt(Camera.multiply(r, Camera.cos(ac)));
        y = y - this.y;
        z = Camera.toInt(Camera.multiply(r, Camera.sin(ac))) - 200;
        // Clamping to -319 keeps the divisor at least 1, so points far behind cannot divide by
        // zero or flip sign.
        if(z < -320 + 1) {
            z = -320 + 1;
        }
        int[] proj = new int[2];
        proj[0] = windowWidth / 2 + x * 320 / (320 + z);
        proj[1] = windowHeight / 2 - y * 320 / (320 + z);
        return proj;
    }

    public final void turnLeft() {
        angle = Camera.subtract(angle, da);
        if (Camera.compare(angle, 0) < 0) {
            angle = Camera.add(angle, TWO_PI);
        }
    }

    public final void turnRight() {
        angle = Camera.add(angle, da);
        if(Camera.compare(angle, TWO_PI) >= 0) {
            angle = Camera.subtract(angle, TWO_PI);
        }
    }
    
    // Numbers are packed as a decimal mantissa of 7 digits in the upper bits and a signed
    // exponent in the low 7 bits: value = mantissa / 10^6 * 10^exponent.
    public static final int precision = 7;

    /**
     * Scales the mantissa into 1000000..9999999 in magnitude, moving exponent b one step per
     * factor of 10 when eq is true, then packs mantissa << 7 with b in the low 7 bits; extra
     * digits are truncated, zero packs to 0, and a negative b is stored as b + 128, which readers
     * undo for values above 63.
     */
    public static int normalize(long a, int b, boolean eq) {
        while (Math.abs(a) > 9999999L) {
            a /= 10;
            if(eq) {
                b++;
            }
        }
        if (Math.abs(a) > 0) {
            while (Math.abs(a) < 1000000L) {
                a *= 10;
                if(eq) {
                    b--;
                }
            }
        }
        else {
            a = 0;
            b = 0;
        }
        if (b < 0) {
            b += 128;
        }
        return (int)a << 7 | b;
    }

    /**
     * Exponent precision - 1 makes the mantissa read as the integer itself: 150 becomes 1500000
     * with exponent 2.
     */
    public static int fromInt(int n) {
        return normalize(n, precision - 1, true);
    }

    /**
     * Shifts the mantissa by precision - 1 - e decimal places, so 1500000 at exponent 2 is divided
     * by 10^4 to give 150; fractions truncate toward zero.
     */
    public static int toInt(int n) {
        long m = n >> 7;
        int e = n & 127;
        if (e > 63) {
            e -= 128;
        }
        int diff = precision - 1 - e;
        while (diff > 0) {
            m = m / 10;
            --diff;
        }
        while (diff < 0) {
            m = m * 10;
            ++diff;
        }
        return (int)m;
    }

    /**
     * Divides the mantissa with the smaller exponent by 10 per step until exponents match, then
     * sums: 150 plus 3 turns 3000000 into 30000 at exponent 2, giving 1530000, which is 153.
     */
    public static int add(int a, int b) {
        long ma = a >> 7;
        long mb = b >> 7;
        int ea = a & 127;
        int eb = b & 127;
        if (ea > 63) {
            ea -= 128;
        }
        if (eb > 63) {
            eb -= 128;
        }
        while (ea > eb) {
            mb = mb / 10;
            ++eb;
        }
        while (ea < eb) {
            ma = ma / 10;
            ++ea;
        }
        long m = ma + mb;
        return normalize(m, ea, true);
    }

    public static int subtract(int a, int b) {
        long ma = a >> 7;
        long mb = b >> 7;
        int ea = a & 127;
        int eb = b & 127;
        if (ea > 63) {
            ea -= 128;
        }
        if (eb > 63) {
            eb -= 128;
        }
        while (ea > eb) {
            mb = mb / 10;
            ++eb;
        }
        while (ea < eb) {
            ma = ma / 10;
            ++ea;
        }
        long m = ma - mb;
        return normalize(m, ea, true);
    }

    /**
     * Each mantissa has six fractional digits, so the product is divided by 10^6: 2 * 3 gives
     * 2000000 * 3000000 / 10^6 = 6000000.
     */
    public static int multiply(int a, int b) {
        long ma = a >> 7;
        long mb = b >> 7;
        int ea = a & 127;
        int eb = b & 127;
        if (ea > 63) {
            ea -= 128;
        }
        if (eb > 63) {
            eb -= 128;
        }
        long m = ma * mb / 1000000L;
        return normalize(m, ea + eb, true);
    }

    /**
     * The dividend is scaled by 10^6 to keep six fractional digits; a zero divisor's mantissa is
     * 0, and long division by it throws ArithmeticException.
     */
    public static int divide(int a, int b) {
        long ma = a >> 7;
        long mb = b >> 7;
        int ea = a & 127;
        int eb = b & 127;
        if (ea > 63) {
            ea -= 128;
        }
        if (eb > 63) {
            eb -= 128;
        }
        long m = ma * 1000000L / mb;
        return normalize(m, ea - eb, true);
    }

    /**
     * The mantissa occupies the top bits, so the packed difference's sign is the int's sign.
     */
    public static int compare(int a, int b) {
        if (a == b) {
            return 0;
        }
        else {
            int d = subtract(a, b);
            if (d < 0) {
                return -1;
            }
            else {
                return 1;
            }
        }
    }

    public static int negate(int a) {
        long a_m = a >> 7;
        int a_e = a & 127;
        if (a_e > 63) {
            a_e -= 128;
        }
        long m = -a_m;
        return normalize(m, a_e, true);
    }

    // exponential function by its power series
    public static int exp(int a) {
        int sum = fromInt(1);
        int b_i = a;
        int q_i = fromInt(1);
        int q_j = fromInt(1);
        // b_i holds the next power of a and q_i the next factorial; sum_old starts as raw 1,
        // unlike the first sum, so the loop runs until a term stops changing the sum or 1002 terms
        // are used.
        int sum_old = 1;
        int i;
        for (i = 0; sum != sum_old && i <= 1001; ++i) {
            sum_old = sum;
            sum = add(sum, divide(b_i, q_i));
            b_i = multiply(b_i, a);
            q_j = add(q_j, fromInt(1));
            q_i = multiply(q_i, q_j);
        }
        if (compare(sum, 0) < 0) {
            return 0;
        }
        else {
            return sum;
        }
    }

    // square root computed as exp(ln(a) / 2)
    public static int sqrt(int a) {
        // Scales c by E into (1/e, 1], counting steps in b, so ln(a) = b + ln(c); a = 10 is
        // divided three times, leaving c near 0.498 and b = 3.
        int b = 0;
        if (compare(a, 0) > 0) {
            int c = a;
            while (compare(c, fromInt(1)) <= 0) {
                c = multiply(c, E);
                b = subtract(b, fromInt(1));
            }
            while (compare(c, fromInt(1)) > 0) {
                c = divide(c, E);
                b = add(b, fromInt(1));
            }
            // Series d - d^2/2 + d^3/3 - ... for ln(1 + d), with d = c - 1 between about -0.63 and
            // 0.
            int d = subtract(c, fromInt(1));
            int b_i = negate(multiply(d, d));
            int sum = d;
            int q_i = fromInt(2);
            int sum_old = 1;
            int i;
            for (i = 0; sum != sum_old && i <= 1001; i++) {
                sum_old = sum;
                sum = add(sum, divide(b_i, q_i));
                b_i = negate(multiply(b_i, d));
                q_i = add(q_i, fromInt(1));
            }
            sum = add(b, sum);
            // Half of ln(a) fed to exp gives the square root: ln 10 / 2 is about 1.151, and exp
            // gives about 3.162.
            sum = divide(sum, fromInt(2));
            // A negative exponent goes through 1 / exp(-sum), which keeps the series terms positive
            // and avoids cancellation.
            if(compare(sum, 0) < 0) {
                sum = divide(fromInt(1), exp(negate(sum)));
            } else {
                sum = exp(sum);
            }
            return sum;
        }
        else if (compare(a, 0) == 0) {
            return 0;
        }
        else {
            throw new RangeException(1);
        }
    }

    public static final int PI = 402123904;           // 3.141593
    private static final int HALF_PI = 201061888;     // 1.570796
    private static final int TWO_PI = 804247680;      // 6.283185
    private static final int QUARTER_PI = 1005309823; // 0.7853982
    private static final int E = 347940096;           // 2.718282

    /**
     * Removing whole turns via toInt truncates toward zero, so a keeps the sign of angle within
     * (-TWO_PI, TWO_PI): 7 becomes about 0.717; the Taylor series then advances q_i by two factors
     * per term.
     */
    public static int sin(int angle) {
        int a = Camera.subtract(
            angle,
            Camera.multiply(
                TWO_PI,
                Camera.fromInt(Camera.toInt(Camera.divide(angle, TWO_PI)))));

        int sum = 0;
        int b_i = a;
        int q_i = fromInt(1);
        int q_j = fromInt(1);
        int sum_old = 1;
        int i;
        for (i = 0; sum != sum_old && i <= 1001; ++i) {
            sum_old = sum;
            sum = add(sum, divide(b_i, q_i));
            b_i = negate(multiply(b_i, multiply(a, a)));
            q_j = add(q_j, fromInt(1));
            q_i = multiply(q_i, q_j);
            q_j = add(q_j, fromInt(1));
            q_i = multiply(q_i, q_j);
        }
        return sum;
    }

    public static int cos(int a) {
        return Camera.sin(add(a, HALF_PI));
    }

    // arc cosine of x for -1 <= x <= 1
    public static int acos(int x) {
        if(Camera.compare(x, Camera.negate(Camera.fromInt(1))) >= 0
        && Camera.compare(x, Camera.fromInt(1)) <=0) {
            int c = Camera.sqrt(
                Camera.subtract(
                    Camera.fromInt(1),
                    Camera.multiply(x, x)));

            int d;
            if(Camera.compare(c, 0) != 0) {
                // arc sine through the arc tangent of x / sqrt(1 - x * x)
                d = Camera.divide(x, c);
                int one = Camera.fromInt(1);

                // The arctan series fails beyond |d| = 1, so ±1 map straight to ±QUARTER_PI and
                // larger values use ±HALF_PI - arctan(1/d): x = 0.8 gives c = 0.6, d about 1.333,
                // and asin about 0.927.
                if(Camera.compare(d, Camera.negate(one)) == 0) {
                    d = Camera.negate(QUARTER_PI);
                } else if(Camera.compare(d, one) == 0) {
                    d = QUARTER_PI;
                } else if(Camera.compare(d, Camera.negate(one)) < 0) {
                    d = Camera.divide(one, d);
                    d = Camera.subtract(Camera.negate(HALF_PI), Camera.arctanSeries(d));
                } else if(Camera.compare(d, one) > 0) {
                    d = Camera.divide(one, d);
                    d = Camera.subtract(HALF_PI, Camera.arctanSeries(d));
                }
                else {
                     d = arctanSeries(d);
                }
            } else {
                // c is zero only when x is ±1, so asin is ±HALF_PI without dividing by c.
                if(Camera.compare(x, 0) < 0) {
                    d = Camera.negate(HALF_PI);
                } else {
                    d = HALF_PI;
                }
            }
            // acos(0.8) is then about 1.571 - 0.927 = 0.644.
            return Camera.subtract(HALF_PI, d);
        }
        throw new RangeException(1);
    }

    /**
     * Sums x - x^3/3 + x^5/5 - ...; callers pass |x| below 1, where it converges.
     */
    private static int arctanSeries(int x) {
        int sum = 0;
        int b_i = x;
        int q_i = fromInt(1);
        int sum_old = 1;
        int i;
        for (i = 0; sum != sum_old && i <= 1001; ++i) {
            sum_old = sum;
            sum = add(sum, divide(b_i, q_i));
            b_i = negate(multiply(b_i, multiply(x, x)));
            q_i = add(q_i, fromInt(2));
        }
        return sum;
    }
}
