package org.rennetor;

/**
 * Coordinates for a transformation: x and y of each point.
 */
@Deprecated
public class ProjectionData {
    /**
     * x[i] and y[i] form point i. Code iterating over x.length needs y to be at least as long.
     */
    public double[] x;
    public double[] y;
}
