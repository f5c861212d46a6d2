package com.fensara.mapsdk.location.Trilateration;

/**
 * Non-linear least-squares position from three or more ranged anchors: minimises
 * sum((|p - a_i| - r_i)^2) over the 2-D point p by Levenberg-Marquardt, starting from the
 * range-weighted centroid.
 */
public class NonLinear {
    private static final int MAX_ITERATIONS = 100;

    /**
     * @return the position (range 0), or null when fewer than 3 anchors are given or the problem
     * is degenerate (all anchors on one spot, no usable ranges, or no finite solution).
     */
    public static Location determine(Location[] anchors) {
        if (anchors == null || anchors.length < 3)
            return null;

        // start at the centroid, weighted towards the nearest anchors
        double px = 0, py = 0, wsum = 0;
        for (Location a : anchors) {
            double w = 1.0 / Math.max(a.getRange(), 1e-6);
            px += a.getX() * w;
            py += a.getY() * w;
            wsum += w;
        }
        px /= wsum;
        py /= wsum;

        double spread = 0;
        for (Location a : anchors) {
            spread = Math.max(spread, Math.hypot(a.getX() - px, a.getY() - py));
        }
        if (spread == 0 || Double.isNaN(spread))
            return null;

        double lambda = 1e-3;
        double cost = cost(anchors, px, py);
        for (int it = 0; it < MAX_ITERATIONS; it++) {
            // normal equations J^T J d = -J^T f of the residuals f_i = |p - a_i| - r_i
            double a11 = 0, a12 = 0, a22 = 0, b1 = 0, b2 = 0;
            for (Location a : anchors) {
                double dx = px - a.getX(), dy = py - a.getY();
                double d = Math.hypot(dx, dy);
                if (d < 1e-9)
                    continue;
                double jx = dx / d, jy = dy / d, f = d - a.getRange();
                a11 += jx * jx;
                a12 += jx * jy;
                a22 += jy * jy;
                b1 -= jx * f;
                b2 -= jy * f;
            }
            double m11 = a11 * (1 + lambda), m22 = a22 * (1 + lambda);
            double det = m11 * m22 - a12 * a12;
            if (Math.abs(det) < 1e-12)
                break;
            double sx = (b1 * m22 - b2 * a12) / det;
            double sy = (m11 * b2 - a12 * b1) / det;
            double newCost = cost(anchors, px + sx, py + sy);
            if (newCost < cost) {
                px += sx;
                py += sy;
                lambda /= 10;
                boolean converged = cost - newCost < 1e-12 * (1 + cost);
                cost = newCost;
                if (converged)
                    break;
            } else {
                lambda *= 10;
                if (lambda > 1e12)
                    break;
            }
        }

        if (Double.isNaN(px) || Double.isNaN(py) || Double.isInfinite(px) || Double.isInfinite(py))
            return null;
        return new Location(px, py, 0, 0);
    }

    private static double cost(Location[] anchors, double px, double py) {
        double c = 0;
        for (Location a : anchors) {
            double f = Math.hypot(px - a.getX(), py - a.getY()) - a.getRange();
            c += f * f;
        }
        return c;
    }
}
