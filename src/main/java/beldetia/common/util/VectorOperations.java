/*
 * Static helpers for vectors and point sets held as double arrays, mostly 3D coordinates:
 * distances, angles, averages, sums and differences, cross products, normalization, a check of
 * four bonds around a centre, and a generator of evenly spaced points. Methods whose names contain
 * WriteBack change one of their array arguments in place, while the others mostly return new
 * arrays. Pairwise methods differ on length mismatches: some work over the shorter length or pad
 * with zeros, while others throw UnsupportedOperationException or return null. The higher-level
 * routines are built from the low-level ones, e.g. genCubeRaster centers its grid through
 * moveMCToOrigo, which uses avg, minus and plusWriteBackToAllA, and isSP3Deformed combines minus,
 * vectLen, angle, vectProd, dot and signum.
 */
package beldetia.common.util;

import java.util.Arrays;

public class VectorOperations {

    /**
     * Sum of the squares of the components (v dot v).
     */
    public static double dot(double[] v) {
        // The result is the squared length; vectLen and vectLenSquare take it from here, and an
        // empty array gives 0.0.
        double ret = 0.0;
        for (int i = 0; i < v.length; i++) {
            ret += v[i] * v[i];
        }
        return ret;
    }

    /**
     * res = c1*scalar1 + c2*(1 - scalar1)
     */
    public static void linComb(double[] res, double[] c1, double[] c2, double scalar1) {
        // The two weights sum to one, so scalar1 = 1 gives c1, 0 gives c2 and 0.5 the midpoint;
        // e.g. c1 = {2}, c2 = {4}, scalar1 = 0.25 gives 0.5 + 3.0 = 3.5.
        double scalar2 = 1.0 - scalar1;
        // The bound is res.length, so c1 and c2 must be at least as long as res.
        for (int i = 0; i < res.length; i++) {
            res[i] = c1[i] * scalar1 + c2[i] * scalar2;
        }
    }

    /**
     * Average or minimal distance of the used points (or of the midpoints of consecutive used points) from the center.
     */
    public static double calcRadius(double[] center, double[][] points, int[] use, boolean average, boolean bEdges) {
        double retVal = 0.0;
        // All selected points are checked before any distance is computed; entries of use index
        // into points, and a repeated index is counted again.
        for (int i = 0; i < use.length; i++) {
            if (points[use[i]].length != center.length) {
                throw new UnsupportedOperationException();
            }
        }
        for (int i = 0; i < use.length; i++) {
            double[] point;
            if (bEdges) {
                // The modulo pairs the last used point with the first, treating use as a closed
                // ring; e.g. use = {0,1,2} gives midpoints of 0-1, 1-2 and 2-0, and a single index
                // pairs a point with itself.
                point = avg(points[use[i]], points[use[(i + 1) % use.length]]);
            } else {
                point = points[use[i]];
            }
            double curr = vectLen(point, center);
            if (average) {
                retVal += curr;
            } else {
                // The first distance seeds the minimum, after which only smaller distances replace
                // it.
                if (i == 0 || retVal > curr) {
                    retVal = curr;
                }
            }
        }
        if (average) {
            // With an empty use array the average mode gives 0.0 / 0, which is NaN, while the
            // minimum mode returns 0.0.
            retVal /= use.length;
        }
        return retVal;
    }

    /**
     * Moves the mean center of the points to the origin.
     */
    public static void moveMCToOrigo(double[][] mat) {
        // The mean row is negated and added to every row in place; e.g. rows {1,0} and {3,2} have
        // mean {2,1} and become {-1,-1} and {1,1}.
        plusWriteBackToAllA(mat, minus(avg(mat)));
    }

    /**
     * Generates atomCount points on a grid centered on the origin.
     */
    public static double[][] genCubeRaster(double cellSizeInAngstrom, int atomCount) {
        // Zero atoms yield null rather than an empty array.
        if (atomCount == 0) {
            return null;
        }
        double[][] coord = new double[atomCount][3];
        int x, y, z, n;
        // number of cells in x,y,z axises (nx,ny,nz)
        if (atomCount > 9) {
            // exp(log(n)/3) is the cube root, truncated, so the starting box never exceeds the
            // count; e.g. 20 gives 2.71, truncated to 2.
            n = (int) Math.exp((1.0 / 3.0) * Math.log(atomCount));
            x = n;
            y = n;
            z = n;
        } else {
            // Up to nine atoms are laid out in a single layer; e.g. 5 gives n = 2 and a 2 x 2 x 1
            // start.
            n = (int) Math.sqrt(atomCount);
            x = n;
            y = n;
            z = 1;
        }
        // Axes grow in x, y, z order, one step at a time with a recheck after each, until the box
        // holds every atom; e.g. 5 atoms: 2*2*1 = 4, x = 3 gives 6, done (3 x 2 x 1); 20 atoms: 8,
        // then 12, 18, 27, giving 3 x 3 x 3.
        while (x * y * z < atomCount) {
            if (x * y * z < atomCount) {
                x++;
            }
            if (x * y * z < atomCount) {
                y++;
            }
            if (x * y * z < atomCount) {
                z++;
            }
        }
        n = 0;
        // x varies fastest, then y, then z, and filling stops at atomCount, so the last row or
        // layer may be only partly filled; points start at the origin with spacing
        // cellSizeInAngstrom.
        for (int k = 0; (n < atomCount) && (k < z); k++) {
            for (int j = 0; (n < atomCount) && (j < y); j++) {
                for (int i = 0; (n < atomCount) && (i < x); i++, n++) {
                    coord[n][0] = cellSizeInAngstrom * i;
                    coord[n][1] = cellSizeInAngstrom * j;
                    coord[n][2] = cellSizeInAngstrom * k;
                }
            }
        }
        // Centering uses the mean of the points actually placed, so a partly filled layer shifts
        // the whole grid.
        moveMCToOrigo(coord);
        return coord;
    }

    /**
     * Average of the rows of the matrix.
     */
    public static double[] avg(double[][] mat) {
        // A null or empty matrix yields null; the first row fixes the dimension, and any row of
        // another length throws.
        if (mat == null || mat.length == 0) {
            return null;
        }
        double[] dim = new double[mat[0].length];
        for (int i = 0; i < mat.length; i++) {
            if (mat[i].length != dim.length) {
                throw new UnsupportedOperationException();
            }
            for (int j = 0; j < dim.length; j++) {
                dim[j] += mat[i][j];
            }
        }
        for (int i = 0; i < dim.length; i++) {
            // Each component sum is divided by the row count.
            dim[i] /= mat.length;
        }
        return dim;
    }

    /**
     * Average of the selected rows of the matrix.
     */
    public static double[] avg(double[][] mat, int[] atCords) {
        // A null or empty index list yields null rather than a zero vector.
        if (atCords == null || atCords.length == 0) {
            return null;
        }

        double[] dim = new double[mat[0].length];
        // Row 0 sets the dimension, so checking starts at row 1; every row of mat is checked,
        // including rows that are not selected.
        for (int i = 1; i < mat.length; i++) {
            if (mat[i].length != dim.length) {
                throw new UnsupportedOperationException();
            }
        }

        for (int i = 0; i < atCords.length; i++) {
            for (int j = 0; j < dim.length; j++) {
                // A repeated index adds that row again; e.g. {0,0,1} weights row 0 by 2/3 and row
                // 1 by 1/3.
                int atCord = atCords[i];
                dim[j] += mat[atCord][j];
            }
        }

        for (int i = 0; i < dim.length; i++) {
            dim[i] /= atCords.length;
        }
        return dim;
    }

    /**
     * Average of four vectors, or null if their lengths differ.
     */
    public static double[] avg(double[] v1, double[] v2, double[] v3, double[] v4) {
        // A length mismatch returns null here, whereas the two-vector avg throws.
        if (v1.length == v2.length && v1.length == v3.length && v1.length == v4.length) {
            double[] r = new double[v1.length];
            for (int i = 0; i < v1.length; i++) {
                r[i] = (v1[i] + v2[i] + v3[i] + v4[i]) / 4.0;
            }
            return r;
        } else {
            return null;
        }
    }

    /**
     * Average of two vectors.
     */
    public static double[] avg(double[] v1, double[] v2) {
        // Unlike the four-vector form, a mismatch throws UnsupportedOperationException.
        if (v1.length != v2.length) {
            throw new UnsupportedOperationException();
        }
        double[] ret = new double[v1.length];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = (v1[i] + v2[i]) / 2.0;
        }
        return ret;
    }

    /**
     * Midpoint of rows a and b, under the same length rule as the two-vector avg.
     */
    public static double[] avg(double[][] mat, int a, int b) {
        return avg(mat[a], mat[b]);
    }

    /**
     * Largest distance between any two points.
     */
    public static double findMaxExtension(double[][] mat) {
        // With fewer than two points there is no pair, so the extent is 0.
        if (mat.length < 2) {
            return 0;
        }
        // Squared distances are never negative, so the -1 sentinel is always replaced by the first
        // pair; comparing squares means one square root at the end, and j < i visits each
        // unordered pair once.
        double max = -1.0;
        for (int i = 1; i < mat.length; i++) {
            double[] curr = mat[i];
            for (int j = 0; j < i; j++) {
                double dist = vectLenSquare(curr, mat[j]);
                if (max < 0 || max < dist) {
                    max = dist;
                }
            }
        }
        return Math.sqrt(max);
    }

    /**
     * Zero, negative zero and NaN all fail both comparisons and give 0.0.
     */
    public static double signum(double val) {
        if (val > 0.0) {
            return 1.0;
        }
        if (val < 0.0) {
            return -1.0;
        }
        return 0.0;
    }

    /**
     * Checks whether the four spokes around the hub deviate from a tetrahedral arrangement.
     */
    public static boolean isSP3Deformed(double[] hub, double[][] spokes, double minDistance, double maxAngleVals, double bondPairTolerance) {
        // Exactly four spokes are required; any other count throws IndexOutOfBoundsException.
        if (spokes.length != 4) {
            throw new IndexOutOfBoundsException();
        }
        // Each spoke becomes a bond vector measured from the hub.
        double[][] rel = minus(spokes, hub);
        for (int i = 0; i < rel.length; i++) {
            // Any bond shorter than minDistance counts as deformed at once.
            if (vectLen(rel[i]) < minDistance) {
                return true;
            }
        }
        boolean anyCoplanar = false;
        boolean allSeparated = true;
        // The two loops visit each of the six unordered bond pairs once.
        for (int i1 = 0; i1 < 3; i1++) {
            double[] bond1 = rel[i1];
            for (int i2 = i1 + 1; i2 < 4; i2++) {
                double[] bond2 = rel[i2];
                // angle returns radians, so maxAngleVals is compared in radians.
                if (angle(bond1, bond2) > maxAngleVals) {
                    return true;
                }
                // find the two remaining indices
                int k1 = -1;
                int k2 = -1;
                // The first index outside the pair goes into k1 and the second into k2, then the
                // loop stops; e.g. pair (0,2) gives k1 = 1 and k2 = 3.
                for (int i = 0; i < 4; i++) {
                    if (i == i1 || i == i2) {
                        continue;
                    }
                    if (k1 != -1) {
                        if (k2 == -1) {
                            k2 = i;
                        }
                        break;
                    }
                    k1 = i;
                }
                // The cross product is normal to the plane of the pair, and the sign of each dot
                // product tells which side of that plane a remaining bond lies on.
                double[] prodS = vectProd(bond1, bond2);
                double dot1 = dot(prodS, rel[k1]);
                double dot2 = dot(prodS, rel[k2]);
                double s1 = signum(dot1);
                double s2 = signum(dot2);
                // The product is -1 only when the two remaining bonds lie strictly on opposite
                // sides; same-side cases and zero dots (product 1 or 0) go on to the angle test.
                if (s1 * s2 > -0.5) {
                    double ang1 = angle(prodS, rel[k1]);
                    double ang2 = angle(prodS, rel[k2]);
                    // An angle to the normal within bondPairTolerance of pi/2 means that bond lies
                    // nearly in the pair's plane.
                    boolean right1 = Math.abs(ang1 - Math.PI / 2.0) < bondPairTolerance;
                    boolean right2 = Math.abs(ang2 - Math.PI / 2.0) < bondPairTolerance;
                    // Both bonds near the plane set anyCoplanar, both clearly off it clear
                    // allSeparated, and a mixed result changes neither flag.
                    if (right1 && right2) {
                        anyCoplanar = true;
                    } else if (!right1 && !right2) {
                        allSeparated = false;
                    }
                }
            }
        }
        // The arrangement counts as not deformed if some pair had both remaining bonds near its
        // plane, or no same-side pair had both bonds clearly off the plane.
        if (anyCoplanar || allSeparated) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Distance between two points.
     */
    public static double vectLen(double[] v1, double[] v2) {
        return Math.sqrt(vectLenSquare(v1, v2));
    }

    /**
     * Squared distance, same as dot(minus())
     */
    public static double vectLenSquare(double[] v1, double v2[]) {
        // minus pads the shorter vector with zeros, so a length mismatch is measured as if the
        // missing components were zero.
        return dot(minus(v1, v2));
    }

    /**
     * Euclidean length of the vector.
     */
    public static double vectLen(double[] v) {
        return Math.sqrt(dot(v));
    }

    /**
     * Squared distance between the normalized directions a-b and c-d.
     */
    public static double normDistSq(double[] a, double[] b, double[] c, double[] d) {
        // minus returns fresh arrays, so normalizing them leaves a, b, c and d untouched; for
        // nonzero directions the result runs from 0 (same direction) to 4 (opposite).
        double[] s_1 = minus(a, b);
        double[] s_2 = minus(c, d);
        normalize(s_1);
        normalize(s_2);
        double[] s_ = minus(s_1, s_2);
        return dot(s_);
    }

    /**
     * Dot product over the length of the shorter vector.
     */
    public static double dot(double[] v, double[] u) {
        int ln0 = v.length;
        int ln1 = u.length;
        double ret = 0.0;
        // Components of the longer vector beyond the shorter length are ignored.
        int ln = (ln0 < ln1) ? ln0 : ln1;
        for (int i = 0; i < ln; i++) {
            ret += v[i] * u[i];
        }
        return ret;
    }

    /**
     * Scalar multiple of the vector.
     */
    public static double[] dot(double scalar, double[] v) {
        // This returns a new scaled array and leaves v unchanged.
        int ln = v.length;
        double[] ret = new double[ln];
        for (int i = 0; i < ln; i++) {
            ret[i] = scalar * v[i];
        }
        return ret;
    }

    /**
     * Each component of v is scaled in place.
     */
    public static void dotWriteBackToA(double scalar, double[] v) {
        for (int i = 0; i < v.length; i++) {
            v[i] *= scalar;
        }
    }

    /**
     * 3D cross product; null or shorter vectors are padded with zeros.
     */
    public static double[] vectProd(double[] v1, double[] v2) {
        // Shorter inputs are zero-padded and components past index 2 are ignored; e.g. {1,0} and
        // {0,1} become {1,0,0} and {0,1,0}, giving {0,0,1}.
        double[] ret = new double[3];
        double[] a;
        if (v1 == null) {
            a = new double[3];
        } else if (v1.length < 3) {
            a = new double[3];
            for (int i = 0; i < v1.length; i++) {
                a[i] = v1[i];
            }
        } else {
            a = v1;
        }
        double[] b;
        if (v2 == null) {
            b = new double[3];
        } else if (v2.length < 3) {
            b = new double[3];
            for (int i = 0; i < v2.length; i++) {
                b[i] = v2[i];
            }
        } else {
            b = v2;
        }
        ret[0] = a[1] * b[2] - a[2] * b[1];
        ret[1] = a[2] * b[0] - a[0] * b[2];
        ret[2] = a[0] * b[1] - a[1] * b[0];
        return ret;
    }

    public static double[] plus(double[] v1, double[] v2) {
        return plus(v1, v2, null);
    }

    // returns v1+v2
    public static double[] plus(double[] v1, double[] v2, double[] buffer) {
        // On equal lengths shortVect is v2 and longVect is v1; components up to the shorter length
        // are summed and the rest are copied from the longer vector.
        double[] shortVect = (v1.length < v2.length) ? v1 : v2;
        double[] longVect = (shortVect == v1) ? v2 : v1;
        double[] ret = buffer;
        // The buffer is reused only if it is long enough, so callers must use the returned array;
        // entries of a longer buffer past longVect.length keep their old values.
        if (ret == null || ret.length < longVect.length) {
            ret = new double[longVect.length];
        }
        for (int i = 0; i < shortVect.length; i++) {
            ret[i] = v1[i] + v2[i];
        }
        for (int i = shortVect.length; i < longVect.length; i++) {
            ret[i] = longVect[i];
        }
        return ret;
    }

    public static void plusWriteBackToa(double[] target, double[] summand) {
        double[] shortVect;
        // Only components up to the shorter length are added; extra summand components are
        // ignored.
        if (target.length < summand.length) {
            shortVect = target;
        } else {
            shortVect = summand;
        }
        for (int i = 0; i < shortVect.length; i++) {
            target[i] += summand[i];
        }
    }

    public static void plusWriteBackToAllA(double[][] targets, double[] summand) {
        for (int i = 0; i < targets.length; i++) {
            // The same summand is added to every row in place.
            plusWriteBackToa(targets[i], summand);
        }
    }

    /**
     * Angle between the vectors origo-pv1 and pv2-pv3.
     */
    public static double angle(double[] origo, double[] pv1, double[] pv2, double[] pv3) {
        // The first vector is origo minus pv1, i.e. it points from pv1 to origo.
        return angle(minus(origo, pv1), minus(pv2, pv3));
    }

    /**
     * Angle between two vectors, in radians.
     */
    public static double angle(double[] vector1, double[] vector2) {
        // The copies keep normalize from changing the caller's vectors.
        double[] vector1copy = Arrays.copyOf(vector1, vector1.length);
        double[] vector2copy = Arrays.copyOf(vector2,vector2.length);
        normalize(vector1copy);
        normalize(vector2copy);
        double buff = VectorOperations.dot(vector1copy, vector2copy);
        double ret;
        // Rounding can push the dot of two unit vectors just outside [-1, 1], where acos would
        // give NaN; if either vector is zero it stays zero, the dot is 0 and the angle is pi/2.
        if (buff < -1.0) {
            ret = Math.PI;
        } else if (buff > 1.0) {
            ret = 0.0;
        } else {
            ret = Math.acos(buff);
        }
        return ret;
    }

    /**
     * Subtracts vect from every row; null if any row length differs from the vector length.
     */
    public static double[][] minus(double[][] mat, double[] vect) {
        // Every row is checked before anything is allocated, so a mismatch yields null and no
        // partial result.
        for (int i = 0; i < mat.length; i++) {
            if (mat[i].length != vect.length) {
                return null;
            }
        }
        double[][] ret = new double[mat.length][];
        for (int i = 0; i < mat.length; i++) {
            ret[i] = minus(mat[i], vect);
        }
        return ret;
    }

    /**
     * v1 - v2; missing components are taken as zero.
     */
    public static double[] minus(double[] v1, double[] v2) {
        double[] shortVect;
        // shortVect and longVect are pointing to shared (not copied) vectors!!!
        shortVect = (v1.length < v2.length) ? v1 : v2;
        // With equal lengths shortVect is v2 and longVect is v1.
        double[] longVect = (shortVect == v1) ? v2 : v1;
        // ret must be a new object!!!
        double[] ret = new double[longVect.length];
        for (int i = 0; i < shortVect.length; i++) {
            ret[i] = v1[i] - v2[i];
        }
        // Missing components count as zero: extra components of v1 are copied, while extra
        // components of v2 are negated; e.g. {1,2} minus {1,2,3} gives {0,0,-3}.
        if (longVect == v1) {
            for (int i = shortVect.length; i < longVect.length; i++) {
                ret[i] = longVect[i];
            }
        } else {
            for (int i = shortVect.length; i < longVect.length; i++) {
                ret[i] = -longVect[i];
            }
        }
        return ret;
    }

    /**
     * Negated copy of the vector.
     */
    public static double[] minus(double[] v1) {
        // A new array is returned and v1 is left unchanged.
        double[] ret = new double[v1.length];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = -v1[i];
        }
        return ret;
    }

    /**
     * Component-wise equality, NaN equals NaN.
     */
    public static boolean equals(double[] v0, double[] v1) {
        // Vectors of different lengths throw instead of comparing unequal.
        if (v0.length != v1.length) {
            throw new UnsupportedOperationException("Array size mismatch");
        } else {
            int i = 0;
            // The scan stops at the first differing component; two NaNs count as equal, and 0.0
            // equals -0.0 under ==.
            while (i < v0.length && (v0[i] == v1[i] || Double.isNaN(v0[i]) && Double.isNaN(v1[i]))) {
                i++;
            }
            return i == v0.length;
        }
    }

    /**
     * a -= b
     */
    public static void minusWriteBackToa(double[] a, double[] b) {
        // Only components up to the shorter length are subtracted from a.
        double[] s = (a.length < b.length) ? a : b;
        for (int i = 0; i < s.length; i++) {
            a[i] -= b[i];
        }
    }

    public static double dotUsingMetric(double a[], double b[], double w[]) {
        double r = 0;
        // The weighted sum runs over the shortest of the three arrays; e.g. a = {1,2}, b = {3,4},
        // w = {2,1} gives 6 + 8 = 14.
        for (int i = 0; i < Math.min(Math.min(a.length, b.length), w.length); i++) {
            r += a[i] * b[i] * w[i];
        }
        return r;
    }

    public static double dotUsingMetric(double a[], double w[]) {
        // Weighted squared length of a.
        return dotUsingMetric(a, a, w);
    }

    public static double dot(double a[], double b[], double w[]) {
        double r = 0;
        // The bound is w.length alone, so a and b must be at least that long.
        for (int i = 0; i < w.length; i++) {
            r += a[i] * b[i] * w[i];
        }
        return r;
    }

    /**
     * Fills with 0.0.
     */
    public static void nullVector(double[] vector) {
        for (int i = 0; i < vector.length; i++) {
            vector[i] = 0.0;
        }
    }

    /**
     * Same as normalizeSafe(vector, true).
     */
    public static void normalizeSafe(double[] vector) {
        normalizeSafe(vector, true);
    }

    /**
     * Normalize with _possible_ exception...
     */
    public static void normalizeSafe(double[] vector, boolean ee) {
        // Any NaN or infinite component is rejected up front, with the vector and the ee flag in
        // the message.
        if (!isDoubleOK(vector)) {
            throw new UnsupportedOperationException("Error with given vector: " + Arrays.toString(vector) + " ee: " + ee);
        }
        final double EPSILON = 1e-6;
        final double ONE_THOUSANDTH = 1e-3;
        double oldLength = vectLen(vector);
        // A zero vector cannot be divided; the lenient mode leaves it all zeros, and the strict
        // mode throws.
        if (oldLength == 0) { // it would divide by zero
            if (ee) {
                nullVector(vector);
            } else {
                throw new UnsupportedOperationException("Error with given vector");
            }
        } else {
            for (int i = 0; i < vector.length; i++) {
                vector[i] /= oldLength;
            }
            // Dividing by a tiny length can overflow to infinity, which this check catches.
            if (!isDoubleOK(vector)) {
                if (ee) {
                    // In lenient mode only vectors shorter than 1e-6 are zeroed after such an
                    // overflow.
                    if (oldLength < EPSILON) {
                        nullVector(vector);
                    } else {
                        throw new UnsupportedOperationException("Error during vector normalization");
                    }
                } else {
                    throw new UnsupportedOperationException("Error during vector normalization");
                }
            } else {
                double newLength = vectLen(vector);
                // A result whose length is off from 1 by more than 1e-3 counts as a failed
                // normalization.
                if (Math.abs(1.0 - newLength) > ONE_THOUSANDTH) {
                    if (ee) {
                        // Only short vectors are retried, with ee = false, so a second failure
                        // throws rather than retrying again.
                        if (oldLength < ONE_THOUSANDTH) { // let's try another time or refuse it
                            if (newLength < ONE_THOUSANDTH) {
                                nullVector(vector);
                            } else {
                                normalizeSafe(vector, false); // we don't allow this to happen twice, because it could start a recursion...
                            }
                        } else {
                            throw new UnsupportedOperationException("Error during vector normalization");
                        }
                    } else {
                        throw new UnsupportedOperationException("Error during vector normalization");
                    }
                }
            }
        }
    }

    /**
     * False for NaN and for both infinities.
     */
    private static boolean isDoubleOK(double d) {
        return !Double.isInfinite(d) && !Double.isNaN(d);
    }

    private static boolean isDoubleOK(double[] d) {
        boolean ret = true;
        // Every component is checked; the scan does not stop at the first bad value.
        for (int i = 0; i < d.length; i++) {
            if (!isDoubleOK(d[i])) {
                ret = false;
            }
        }
        return ret;
    }

    public static void normalize(double[] vect, double length) {
        for (int i = 0; i < vect.length; i++) {
            // A zero length is replaced by 1, leaving the vector unchanged; any other length is
            // used as the divisor, so normalize(v, 2) halves v.
            vect[i] /= ((length == 0.0) ? 1.0 : length);
        }
    }

    public static void normalize(double[] vect) {
        // A zero vector stays zero here without an exception, unlike normalizeSafe(vector, false).
        normalize(vect, Math.sqrt(dot(vect)));
    }

    public static void normalize(double[][] matrix) {
        for (int i = 0; i < matrix.length; i++) {
            // Each row is scaled to unit length on its own, in place.
            normalize(matrix[i]);
        }
    }

    public static void setZero(double[] vect) {
        for (int i = 0; i < vect.length; i++) {
            vect[i] = 0.0;
        }
    }

    public static void copyV(double[] dest, double[] orig) {
        // copies orig into dest, padding the rest of dest with zeros
        for (int i = 0; i < dest.length; i++) {
            // If orig is longer than dest, its extra components are dropped.
            if (i < orig.length) {
                dest[i] = orig[i];
            } else {
                dest[i] = 0.0;
            }
        }
    }

    // result = vect * scale, where
    // length of result vector is equal the minimum
    // of length of parameter vector {vect} and
    // length of result vector {result}
    public static double[] scale(double[] vect, double scale, double[] result) {
        // A null result is allocated at vect's length; a shorter result truncates, and a longer
        // one keeps its trailing entries.
        if (result == null) {
            result = new double[vect.length];
        }
        int len = Math.min(vect.length, result.length);
        for (int i = 0; i < len; i++) {
            result[i] = scale * vect[i];
        }
        return result;
    }

    public static double[] scale(double[] vect, double scale) {
        return scale(vect, scale, null);
    }

    public static void avgWriteBackToA(double[] arr, double[] avg2) {
        // arr is replaced by its midpoint with avg2, so avg2 must be at least as long as arr.
        for (int i = 0; i < arr.length; i++) {
            arr[i] = (arr[i] + avg2[i]) / 2.0;
        }
    }
}
