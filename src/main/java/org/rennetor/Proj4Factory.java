/*
 * Contract for a projection factory. Three accessors return raw LinkedHashMaps of projection info,
 * and transform acts on ProjectionData with a long and an int.
 */
package org.rennetor;

import java.util.LinkedHashMap;

@Deprecated
public interface Proj4Factory {
    @SuppressWarnings("rawtypes")
    LinkedHashMap getDestProjInfo();

    @SuppressWarnings("rawtypes")
    LinkedHashMap getProjInfo();

    @SuppressWarnings("rawtypes")
    LinkedHashMap getSrcProjInfo();

    void transform(final ProjectionData dataTP, long longValue, int intValue);
}
