package org.rennetor;

/**
 * A projection's handling of the data around a transformation: prepareData before it,
 * prepareTransformedData after it.
 */
@Deprecated
public abstract class Projections {
    protected String proj;

    public abstract void prepareData(ProjectionData dataTP);

    public abstract void prepareTransformedData(ProjectionData dataTP);

    /**
     * Converts in place. The loop runs over x.length and indexes y with the same i.
     */
    protected void degreeToRadiant(double[] x, double[] y) {
        for (int i = 0; i < x.length; i++) {
            x[i] = Math.toRadians(x[i]);
            y[i] = Math.toRadians(y[i]);
        }
    }

    /**
     * The inverse of degreeToRadiant, with the same length rule.
     */
    protected void radiantToDegree(double[] x, double[] y) {
        for (int i = 0; i < x.length; i++) {
            x[i] = Math.toDegrees(x[i]);
            y[i] = Math.toDegrees(y[i]);
        }
    }
}
