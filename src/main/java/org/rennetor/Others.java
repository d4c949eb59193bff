/*
 * A Projections subclass that only stores the projection string. Both preparation hooks leave the
 * data untouched.
 */
package org.rennetor;

@Deprecated
public class Others extends Projections {
    public Others(String src) {
        proj = src;
    }

    @Override
    public void prepareData(final ProjectionData dataTP) {
    }

    @Override
    public void prepareTransformedData(final ProjectionData dataTP) {
    }
}
