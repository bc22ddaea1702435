/*
 * Turns SVG path data into an android.graphics.Path in one pass of a cursor over the string.
 * readInto reads a command letter, or reuses the previous command for repeated coordinate groups,
 * while number and flag consume tokens. The current point, subpath start and last control point
 * are carried between commands for relative, smooth and close commands. Elliptical arcs are
 * converted to centre form and drawn as cubic segments of at most 90 degrees each. fitPath then
 * scales a parsed path from its SVG canvas into view pixels.
 */
package com.belribex.lolicam;

import android.graphics.Matrix;
import android.graphics.Path;

/**
 * Reads SVG path data ("d" attribute: M L H V C S Q T A Z, absolute and relative) into a Path,
 * and fits a path from its SVG canvas size into a view.
 */
public final class SvgPathParser {

    private final String data;
    /**
     * Read position in data, advanced by number, flag and readInto; each parser instance is used
     * for a single parse.
     */
    private int pos;

    private SvgPathParser(String data) {
        this.data = data;
    }

    /**
     * A null string yields an empty path; a missing number throws IllegalArgumentException.
     */
    public static Path parse(String d) {
        Path path = new Path();
        if (d != null) {
            new SvgPathParser(d).readInto(path);
        }
        return path;
    }

    /**
     * Scales a path drawn on an svgWidth x svgHeight canvas over the whole view, as the HD export
     * does with the same size. dragSvg only picks how the mask is blended, not how it is fitted.
     */
    public static Path fitPath(Path path, float svgWidth, float svgHeight, int viewWidth, int viewHeight, boolean dragSvg) {
        Matrix matrix = new Matrix();
        // Scales each axis on its own, so aspect ratio is not kept: a 100x50 canvas in a 1080x1080
        // view scales by 10.8 and 21.6.
        matrix.setScale(viewWidth / svgWidth, viewHeight / svgHeight);
        Path fitted = new Path();
        // Transforming into a new path leaves the input path unchanged.
        path.transform(matrix, fitted);
        return fitted;
    }

    private void readInto(Path path) {
        // Stays 0 until the first letter; numbers before any command end the parse.
        char command = 0;
        float x = 0, y = 0, startX = 0, startY = 0;
        float ctrlX = 0, ctrlY = 0;
        char last = 0;
        while (true) {
            skipSeparators();
            if (pos >= data.length()) {
                break;
            }
            char c = data.charAt(pos);
            // Letters start a command except e and E, which belong to exponents.
            if (Character.isLetter(c) && c != 'e' && c != 'E') {
                command = c;
                pos++;
            } else if (command == 0) {
                break;
            } else if (command == 'M') {
                command = 'L';
            } else if (command == 'm') {
                command = 'l';
            }
            boolean rel = Character.isLowerCase(command);
            // Origin for this command; e.g. at (10,20), "l5 5" ends at (15,25).
            float ox = rel ? x : 0, oy = rel ? y : 0;
            switch (Character.toUpperCase(command)) {
                case 'M':
                    x = ox + number();
                    y = oy + number();
                    path.moveTo(x, y);
                    startX = x;
                    startY = y;
                    break;
                case 'L':
                    x = ox + number();
                    y = oy + number();
                    path.lineTo(x, y);
                    break;
                case 'H':
                    x = ox + number();
                    path.lineTo(x, y);
                    break;
                case 'V':
                    y = (rel ? y : 0) + number();
                    path.lineTo(x, y);
                    break;
                case 'C': {
                    // The second control point is kept in ctrlX/ctrlY for a following S.
                    float x1 = ox + number(), y1 = oy + number();
                    ctrlX = ox + number();
                    ctrlY = oy + number();
                    x = ox + number();
                    y = oy + number();
                    path.cubicTo(x1, y1, ctrlX, ctrlY, x, y);
                    break;
                }
                case 'S': {
                    // After C or S, the first control point is the previous second one reflected
                    // through the current point: current (10,10), control (8,6) gives (12,14);
                    // otherwise it is the current point.
                    boolean smooth = "CcSs".indexOf(last) >= 0;
                    float x1 = smooth ? 2 * x - ctrlX : x, y1 = smooth ? 2 * y - ctrlY : y;
                    ctrlX = ox + number();
                    ctrlY = oy + number();
                    x = ox + number();
                    y = oy + number();
                    path.cubicTo(x1, y1, ctrlX, ctrlY, x, y);
                    break;
                }
                case 'Q':
                    ctrlX = ox + number();
                    ctrlY = oy + number();
                    x = ox + number();
                    y = oy + number();
                    path.quadTo(ctrlX, ctrlY, x, y);
                    break;
                case 'T': {
                    boolean smooth = "QqTt".indexOf(last) >= 0;
                    // The reflected point is stored back, so a chain of T commands keeps
                    // reflecting.
                    ctrlX = smooth ? 2 * x - ctrlX : x;
                    ctrlY = smooth ? 2 * y - ctrlY : y;
                    x = ox + number();
                    y = oy + number();
                    path.quadTo(ctrlX, ctrlY, x, y);
                    break;
                }
                case 'A': {
                    // Radii and rotation are never offset, even for a lowercase a.
                    float rx = number(), ry = number(), rotation = number();
                    boolean large = flag(), sweep = flag();
                    float ex = ox + number(), ey = oy + number();
                    arcTo(path, x, y, ex, ey, rx, ry, rotation, large, sweep);
                    x = ex;
                    y = ey;
                    break;
                }
                case 'Z':
                    path.close();
                    // Returning to the subpath start makes relative commands after Z start there.
                    x = startX;
                    y = startY;
                    break;
                default:
                    // An unknown command letter stops parsing and keeps what was built so far.
                    return;
            }
            // Records the command after the M-to-L switch, for the smooth checks of S and T.
            last = command;
        }
    }

    private void skipSeparators() {
        while (pos < data.length()) {
            char c = data.charAt(pos);
            if (c == ' ' || c == ',' || c == '\n' || c == '\r' || c == '\t') {
                pos++;
            } else {
                break;
            }
        }
    }

    private boolean flag() {
        skipSeparators();
        // Reads exactly one character, so packed flags like "11" give two flags; anything but '1'
        // is false.
        return data.charAt(pos++) == '1';
    }

    /**
     * Accepts a sign, digits, one dot and an exponent; a second dot ends the number, so "0.5.5"
     * reads as 0.5 then .5.
     */
    private float number() {
        skipSeparators();
        int start = pos;
        if (pos < data.length() && (data.charAt(pos) == '-' || data.charAt(pos) == '+')) {
            pos++;
        }
        boolean dot = false;
        while (pos < data.length()) {
            char c = data.charAt(pos);
            if (Character.isDigit(c)) {
                pos++;
            } else if (c == '.' && !dot) {
                dot = true;
                pos++;
            } else if ((c == 'e' || c == 'E') && pos > start) {
                pos++;
                if (pos < data.length() && (data.charAt(pos) == '-' || data.charAt(pos) == '+')) {
                    pos++;
                }
            } else {
                break;
            }
        }
        // Nothing consumed means no number; a lone sign passes this check and Float.parseFloat
        // throws NumberFormatException instead.
        if (pos == start) {
            throw new IllegalArgumentException("number expected at " + pos + " in " + data);
        }
        return Float.parseFloat(data.substring(start, pos));
    }

    /**
     * Endpoint arc to centre form (SVG implementation notes F.6.5), drawn as cubic segments.
     */
    private static void arcTo(Path path, float x0, float y0, float x1, float y1, float rx, float ry,
                              float angle, boolean large, boolean sweep) {
        // A zero radius draws a straight line to the endpoint.
        if (rx == 0 || ry == 0) {
            path.lineTo(x1, y1);
            return;
        }
        rx = Math.abs(rx);
        ry = Math.abs(ry);
        double phi = Math.toRadians(angle);
        double cos = Math.cos(phi), sin = Math.sin(phi);
        // Half the chord, rotated by -phi into the ellipse's own axes.
        double dx = (x0 - x1) / 2.0, dy = (y0 - y1) / 2.0;
        double x1p = cos * dx + sin * dy;
        double y1p = -sin * dx + cos * dy;
        double lambda = (x1p * x1p) / (rx * rx) + (y1p * y1p) / (ry * ry);
        // Radii too small to reach the endpoint are scaled up together until the arc just fits;
        // lambda 4 doubles them.
        if (lambda > 1) {
            rx *= Math.sqrt(lambda);
            ry *= Math.sqrt(lambda);
        }
        double num = rx * rx * ry * ry - rx * rx * y1p * y1p - ry * ry * x1p * x1p;
        double den = rx * rx * y1p * y1p + ry * ry * x1p * x1p;
        // The sign picks which of the two possible centres is used; max(0, ...) clamps small
        // negative rounding results.
        double coef = (large == sweep ? -1 : 1) * Math.sqrt(Math.max(0, num / den));
        double cxp = coef * rx * y1p / ry;
        double cyp = -coef * ry * x1p / rx;
        double cx = cos * cxp - sin * cyp + (x0 + x1) / 2.0;
        double cy = sin * cxp + cos * cyp + (y0 + y1) / 2.0;
        // Start and end angles on the unit circle after dividing by the radii.
        double theta1 = Math.atan2((y1p - cyp) / ry, (x1p - cxp) / rx);
        double theta2 = Math.atan2((-y1p - cyp) / ry, (-x1p - cxp) / rx);
        double delta = theta2 - theta1;
        // Sweep true needs a positive angle: theta1 0 and theta2 -pi/2 give 3pi/2.
        if (sweep && delta < 0) {
            delta += 2 * Math.PI;
        } else if (!sweep && delta > 0) {
            delta -= 2 * Math.PI;
        }
        // At most 90 degrees per segment, so 3pi/2 takes 3; a zero delta gives no segments and
        // draws nothing.
        int segments = (int) Math.ceil(Math.abs(delta) / (Math.PI / 2));
        double step = delta / segments;
        // Handle length for a cubic approximating a circular arc of this angle; about 0.552 for 90
        // degrees.
        double t = 4.0 / 3.0 * Math.tan(step / 4);
        double a = theta1;
        for (int i = 0; i < segments; i++) {
            double b = a + step;
            double ex1 = Math.cos(a), ey1 = Math.sin(a), ex2 = Math.cos(b), ey2 = Math.sin(b);
            // Control points on the unit circle's tangents, then scaled by the radii, rotated by
            // phi and moved to the centre.
            double[] p1 = {ex1 - t * ey1, ey1 + t * ex1};
            double[] p2 = {ex2 + t * ey2, ey2 - t * ex2};
            double[] p3 = {ex2, ey2};
            float[] out = new float[6];
            double[][] pts = {p1, p2, p3};
            for (int k = 0; k < 3; k++) {
                double px = pts[k][0] * rx, py = pts[k][1] * ry;
                out[k * 2] = (float) (cos * px - sin * py + cx);
                out[k * 2 + 1] = (float) (sin * px + cos * py + cy);
            }
            // Each segment starts at the path's current point, which is the previous segment's
            // end.
            path.cubicTo(out[0], out[1], out[2], out[3], out[4], out[5]);
            a = b;
        }
    }
}
