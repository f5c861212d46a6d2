package com.fensara.mapsdk.location.Trilateration;

/**
 * Constant-velocity Kalman filter over 2-D fixes (state x, y, vx, vy; measurement x, y), with a
 * fixed step of one ranging cycle. The caller resets it with init after a gap.
 */
public class KF {
    private static final double DT = 1.0;
    /** process noise (acceleration variance) and measurement noise, in map units squared */
    private static final double Q = 1.0;
    private static final double R = 100.0;

    private static double[] state = new double[4];
    private static double[][] p = new double[4][4];

    public static synchronized void init(Location location) {
        state = new double[]{location.getX(), location.getY(), 0, 0};
        p = new double[4][4];
        p[0][0] = p[1][1] = R;
        p[2][2] = p[3][3] = R;
    }

    public static synchronized Location tracking(Location measurement) {
        // predict: x' = F x, P' = F P F^T + Q, with F = [I dt*I; 0 I]
        double[] s = {state[0] + DT * state[2], state[1] + DT * state[3], state[2], state[3]};
        double[][] f = {{1, 0, DT, 0}, {0, 1, 0, DT}, {0, 0, 1, 0}, {0, 0, 0, 1}};
        double[][] pp = mul(mul(f, p), transpose(f));
        double q4 = DT * DT * DT * DT / 4, q3 = DT * DT * DT / 2, q2 = DT * DT;
        for (int axis = 0; axis < 2; axis++) {
            pp[axis][axis] += q4 * Q;
            pp[axis][axis + 2] += q3 * Q;
            pp[axis + 2][axis] += q3 * Q;
            pp[axis + 2][axis + 2] += q2 * Q;
        }

        // update with H = [I 0]: S = H P' H^T + R, K = P' H^T S^-1
        double s11 = pp[0][0] + R, s12 = pp[0][1], s21 = pp[1][0], s22 = pp[1][1] + R;
        double det = s11 * s22 - s12 * s21;
        double i11 = s22 / det, i12 = -s12 / det, i21 = -s21 / det, i22 = s11 / det;
        double[][] k = new double[4][2];
        for (int r = 0; r < 4; r++) {
            k[r][0] = pp[r][0] * i11 + pp[r][1] * i21;
            k[r][1] = pp[r][0] * i12 + pp[r][1] * i22;
        }
        double yx = measurement.getX() - s[0], yy = measurement.getY() - s[1];
        for (int r = 0; r < 4; r++) {
            s[r] += k[r][0] * yx + k[r][1] * yy;
        }
        double[][] np = new double[4][4];
        for (int r = 0; r < 4; r++) {
            for (int c = 0; c < 4; c++) {
                np[r][c] = pp[r][c] - k[r][0] * pp[0][c] - k[r][1] * pp[1][c];
            }
        }
        state = s;
        p = np;
        return new Location(s[0], s[1], 0, 0);
    }

    private static double[][] mul(double[][] a, double[][] b) {
        double[][] c = new double[a.length][b[0].length];
        for (int i = 0; i < a.length; i++)
            for (int j = 0; j < b[0].length; j++)
                for (int k = 0; k < b.length; k++)
                    c[i][j] += a[i][k] * b[k][j];
        return c;
    }

    private static double[][] transpose(double[][] a) {
        double[][] t = new double[a[0].length][a.length];
        for (int i = 0; i < a.length; i++)
            for (int j = 0; j < a[0].length; j++)
                t[j][i] = a[i][j];
        return t;
    }
}
