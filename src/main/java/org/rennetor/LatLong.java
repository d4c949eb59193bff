/*
 * Keeps the projection string it is given. prepareData passes the data's x and y to
 * degreeToRadiant, and prepareTransformedData passes them to radiantToDegree.
 */
package org.rennetor;

@Deprecated
public class LatLong extends Projections {

    public LatLong(String src) {
        proj = src;
    }

    @Override
    public void prepareData(final ProjectionData dataTP) {
        degreeToRadiant(dataTP.x, dataTP.y);
    }

    @Override
    public void prepareTransformedData(final ProjectionData dataTP) {
        radiantToDegree(dataTP.x, dataTP.y);
    }
}
