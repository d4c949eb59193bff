/*
 * Creates a table in the AML database for each layer listed in MetaDatabase that the database
 * lacks. createSchema and upgradeSchema both go through createNotExistingLayers, under their own
 * version checks. Each table gets PK_UID, one plain column per non-geometry attribute, then a
 * geometry column added by AddGeometryColumn, then a spatial index. Attribute types become SQL
 * column types through a static lookup table, and any unmapped type throws.
 */
package pl.com.norveno.android.amldata;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import pl.com.norveno.android.libs.commons.lang.StringUtils;

class AMLDatabaseLayersSchema {
    static final String TAG = AMLDatabaseLayersSchema.class.getSimpleName();
    static final boolean DEBUG = false;

    private static final String GEOMETRY_FIELD_NAME = "Geometry";
    private static final String NILLABLE_TRUE = "true";

    private final AMLDatabase amlDb;
    private final MetaDatabase metaDb;

    public AMLDatabaseLayersSchema(AMLDatabase amlDb) {
        this.amlDb = amlDb;
        this.metaDb = MetaDatabase.getInstance();
    }

    /**
     * Keys are case-sensitive: the scalar types are lowercase and the geometry types uppercase.
     * For example, "integer" maps to INTEGER, but "INTEGER" finds nothing.
     */
    private static final HashMap<String, String> attrTypeToFieldTypeMap = prepareAttrTypeToFieldType();

    private static HashMap<String, String> prepareAttrTypeToFieldType() {
        HashMap<String, String> attrTypeToFieldType = new HashMap<String, String>();

        attrTypeToFieldType.put("integer", "INTEGER");
        attrTypeToFieldType.put("string", "TEXT");
        attrTypeToFieldType.put("double", "DOUBLE");
        attrTypeToFieldType.put("MULTILINESTRING", "MULTILINESTRING");
        attrTypeToFieldType.put("MULTIPOLYGON", "MULTIPOLYGON");
        attrTypeToFieldType.put("POINT", "POINT");

        return attrTypeToFieldType;
    }

    public void createSchema(int dbVersion) throws dorvoza.Exception {
        if (dbVersion >= 11)
            createNotExistingLayers();
    }

    /**
     * Returns true only when at least one table was created. When oldVersion is 11 or more,
     * nothing is created and the result is false.
     */
    public boolean upgradeSchema(int oldVersion, int newVersion) throws dorvoza.Exception {
        if (oldVersion >= newVersion)
            return false;

        if (oldVersion < 11) {
            return createNotExistingLayers();
        }

        return false;
    }

    /**
     * Tables reported present by containsTable are skipped. Calling this again therefore creates
     * only the layers that are still missing, and it returns false when none were missing.
     */
    private boolean createNotExistingLayers() throws dorvoza.Exception {
        List<MetaLayer> allLayers = metaDb.getAllLayers();
        boolean wasTableCreated = false;
        for (MetaLayer layer : allLayers) {
            if (!DorvoZaDatabaseHelper.containsTable(amlDb, layer.layerName)) {
                createLayerTable(layer);
                wasTableCreated = true;
            }
        }

        return wasTableCreated;
    }

    private void createLayerTable(MetaLayer layer) throws dorvoza.Exception {
        // A layer without a geometry attribute throws here, before any SQL runs. No half-built
        // table is left behind in that case.
        MetaAttribute geometryAttr = layer.findAttribute(GEOMETRY_FIELD_NAME, true);
        if (geometryAttr == null)
            throw new IllegalStateException(String.format("Layer '%s' haven't field " + GEOMETRY_FIELD_NAME, layer.layerName));

        List<MetaAttribute> attributes = layer.getAttributes();

        StringBuilder sqlCmdBldr = new StringBuilder();
        sqlCmdBldr.append(String.format("CREATE TABLE %s ( %n", layer.layerName));

        // Every table starts with PK_UID, so each later column is written with a leading comma.
        // Attributes name (string, nillable "true") and count (integer, not nillable) give PK_UID
        // ..., name TEXT, count INTEGER NOT NULL.
        sqlCmdBldr.append("PK_UID INTEGER PRIMARY KEY AUTOINCREMENT");
        for (MetaAttribute attr : attributes) {
            // The geometry attribute is skipped by identity. Its column is added separately
            // through AddGeometryColumn.
            if (attr == geometryAttr) {
                //pass
            } else {
                sqlCmdBldr.append(',');
                sqlCmdBldr.append(StringUtils.NEW_LINE);
                String attrFieldDef = generateCreateTableFieldFromAttribute(attr);
                sqlCmdBldr.append(attrFieldDef);
            }
        }
        sqlCmdBldr.append(StringUtils.NEW_LINE);

        sqlCmdBldr.append(String.format(");"));
        String createSql = sqlCmdBldr.toString();
        amlDb.exec(createSql, null);

        // The SRID is the crs with its first five characters removed, so "EPSG:4326" yields 4326.
        // The 2 is the dimension argument. The last argument is 0 when nillable equals "true" and
        // 1 otherwise. The table must already exist when this runs.
        String addFieldCmd = String.format(Locale.ENGLISH, "SELECT AddGeometryColumn('%s', '%s', %s, '%s', 2, %d);", layer.layerName,
                geometryAttr.attrName, layer.crs.substring("EPSG:".length()),
                getFieldTypeFromAttrType(geometryAttr.attrType.toString()), StringUtils.equals(geometryAttr.nillable, NILLABLE_TRUE, true) ? 0 : 1);
        amlDb.exec(addFieldCmd, null);

        // Runs after the geometry column has been added, since the index is built on that column.
        String spatialIndexCmd = String.format(Locale.ENGLISH, "SELECT CreateSpatialIndex('%s', '%s');", layer.layerName, GEOMETRY_FIELD_NAME);
        amlDb.exec(spatialIndexCmd, null);
    }

    /**
     * Builds a definition such as "count INTEGER NOT NULL". NOT NULL is omitted only when nillable
     * matches "true".
     */
    private String generateCreateTableFieldFromAttribute(MetaAttribute attr) {
        StringBuilder fieldBldr = new StringBuilder();
        fieldBldr.append(attr.attrName);
        fieldBldr.append(' ');
        String fieldType = getFieldTypeFromAttrType(attr.attrType.toString());
        fieldBldr.append(fieldType);
        if (!StringUtils.equals(attr.nillable, NILLABLE_TRUE, true)) {
            fieldBldr.append(" NOT NULL");
        }

        return fieldBldr.toString();
    }

    /**
     * Throws IllegalArgumentException for any type string missing from the map, for example
     * "PHOTO".
     */
    private static String getFieldTypeFromAttrType(String attrType) {
        String fieldType = attrTypeToFieldTypeMap.get(attrType);
        if (fieldType == null)
            throw new IllegalArgumentException(String.format("There is not field type defined for attrType=%s.", attrType));

        return fieldType;
    }
}
