/*
 * Imports measurement-layer shapefiles from a folder into the database by filling SQL script
 * templates from raw resources and running them in sequence. importGeometry walks the .shp files
 * and keeps those whose lowercased base name matches a layer of type "measure" captured in the
 * constructor. It mounts each kept file into a temporary table named after the layer plus "_t" and
 * compares that table's columns with the layer's metadata. The private builders turn the matched
 * columns into the comma-separated name and value lists that replace ${attributes} and
 * ${new_attributes}; each value list must have one entry per column in the same order as the
 * names. After the data scripts it runs the index-recovery script and calls AMLDatabase's
 * multimedia and guid fix-ups for the layer.
 */
package pl.com.norveno.android.amldata.dataimport;

import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import dorvoza.Database;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.AttributeTypeValue;
import pl.com.norveno.android.amldata.AttributeTypes;
import pl.com.norveno.android.amldata.MetaAttribute;
import pl.com.norveno.android.amldata.MetaDatabase;
import pl.com.norveno.android.amldata.MetaLayer;
import pl.com.norveno.android.geo.GeometryType;
import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.mlas.R;

public class AMLDatabaseImportMeasurements{
    private static final boolean DEBUG = false;

    /**
     * Suffix appended to a layer name to get the temporary table that the mount script fills, so
     * layer "plots" is read from "plots_t".
     */
    private static final String TEMP_TABLE_APPENDIX = "_t";

    /**
     * Log tag taken from ShpFileImportTask's simple name, so messages from this class appear under
     * that tag.
     */
    private static final String tag = ShpFileImportTask.class.getSimpleName();

    /**
     * All three columns must be present both in the shapefile and in the layer's metadata; if any
     * one is missing, the file goes through the geometry-only script instead of the update
     * scripts.
     */
    private static final String[] SHP_IMPORT_REQ_COLUMNS = {
        "guid",
        "mod_date",
        "add_date"};

    /**
     * Copy of the "measure" layers taken once in the constructor; isSupported checks only this
     * list, so layers added to MetaDatabase later are not seen by this instance.
     */
    private final ArrayList<MetaLayer> measurementLayers;

    public AMLDatabaseImportMeasurements() {

        measurementLayers = new ArrayList<MetaLayer>(MetaDatabase.getInstance().getLayersOfType("measure"));
    }

    /**
     * Imports each supported shapefile in shapefilesFolder into dataDb. dataDb must be an
     * AMLDatabase, because the column lookup and the final fix-ups cast it to that type.
     * shapefilesFolder must name a readable directory so that listFiles returns an array.
     */
    public void importGeometry(Database dataDb,
            String shapefilesFolder, File dstMedia, AMLDatabaseImportContext importContext) throws dorvoza.Exception {

        File f = new File(shapefilesFolder);
        // Matches names ending in .shp in any letter case; the English locale keeps the
        // lowercasing independent of the device language.
        FilenameFilter shpFilter = new FilenameFilter() {

            @Override
            public boolean accept(File dir, String filename)
            {
                return filename.toLowerCase(Locale.ENGLISH).endsWith(".shp");
            }
        };

        File[] shpFiles = f.listFiles(shpFilter);
        String shpName = null;
        // Format string with one integer placeholder, filled with the percentage published before
        // each file.
        final String importProgressFormat = importContext.getStringResources(R.string.shp_import_import_data);
        try {
            // Counts every .shp file, supported or not, so the percentage reflects the position in
            // the whole listing.
            int fileIndex = -1;
            for (File shpFile : shpFiles) {
                // Cancellation is checked only between files; once a file has started, all of its
                // scripts run.
                if (importContext.isCancelled()) {
                    break;
                }
                fileIndex++;
                shpName = shpFile.getName();
                String shpNameLc = shpName.toLowerCase(Locale.ENGLISH);
                // The layer name is the lowercased file name with ".shp" removed, so "Plots.SHP"
                // becomes "plots".
                String layerName = shpNameLc.replace(".shp", "");

                boolean supported = isSupported(layerName);
                if (supported) {

                    // Skips the file with a warning unless the .shx and .dbf files sit beside it
                    // under the same base name.
                    if (!new File(shpFile.getParentFile(), shpName.replace(".shp", ".shx")).exists()) {
                        Log.w(tag, "Lack of SHX file for shapefile: " + shpName);
                        continue;
                    }
                    if (!new File(shpFile.getParentFile(), shpName.replace(".shp", ".dbf")).exists()) {
                        Log.w(tag, "Lack of DBF file for shapefile: " + shpName);
                        continue;
                    }


                    // Percentage reached before this file, by integer division: the third of four
                    // files gives 2*100/4 = 50.
                    importContext.publishProgress(String.format(importProgressFormat, Integer.valueOf((fileIndex * 100) / shpFiles.length)));
                    String shpScript;

                    //Import Shapefile to temporary table
                    Integer rawResIdMount = R.raw.aml_import_shp_universal_measurement_mount_shp;
                    if (rawResIdMount != null) {
                        // The mount script gets the folder and layer name; the column lookup below
                        // reads the temporary table this script fills.
                        shpScript = importContext.getTextFromRawResources(rawResIdMount);
                        shpScript = shpScript.replace("${path}", shapefilesFolder);
                        shpScript = shpScript.replace("${table}", layerName);
                        dataDb.exec(shpScript, null);
                    }

                    //List defined columns
                    ArrayList<MetaAttribute> layerColumns =
                            new ArrayList<MetaAttribute>(MetaDatabase.getInstance().getAttributesWithTypes(layerName, false));

                    //List columns from shapefile
                    ArrayList<String> shpColumns =
                            ((AMLDatabase) dataDb).getColumnNames(layerName + TEMP_TABLE_APPENDIX);

                    boolean inconsistent = false;

                    GeometryType geometryType = null;

                    ArrayList<MetaAttribute> consistentColumns = new ArrayList<MetaAttribute>();
                    // Keeps each metadata attribute whose name exactly equals a shapefile column,
                    // in shapefile column order; names compare case-sensitively, and columns
                    // unmatched on either side are dropped.
                    for (String s : shpColumns) {
                        for(MetaAttribute metaAttr : layerColumns) {
                            if (metaAttr.attrName.equals(s)) {
                                consistentColumns.add(metaAttr);
                                break;
                            }
                        }
                    }
                    
                    // If guid, mod_date or add_date is missing from the matched columns, the file
                    // is marked inconsistent.
                    for(String req : SHP_IMPORT_REQ_COLUMNS) {
                        boolean hasAttr = false;
                        for (MetaAttribute metaAttr : consistentColumns) {
                            if (metaAttr.attrName.equals(req)) {
                                hasAttr = true;
                                break;
                            }
                        }
                        
                        if (!hasAttr){
                            inconsistent = true;
                            break;
                        }
                    }

                    // The geometry type comes from the metadata attribute named Geometry; its type
                    // text must equal a GeometryType constant name, or valueOf throws
                    // IllegalArgumentException.
                    for (MetaAttribute metaAttr : layerColumns) {
                        if (metaAttr.attrName.equals("Geometry")) {
                            String geomString = metaAttr.attrType.toString();
                            geometryType = GeometryType.valueOf(geomString);
                            break;
                        }
                    }

                    // Without a Geometry attribute the method returns, which skips index recovery
                    // for this file and every remaining shapefile.
                    if (geometryType == null) {
                        return;
                    }

                    // An inconsistent file gets only the geometry-only script, whose lists cover
                    // every defined column; columns the shapefile lacks are filled with empty
                    // strings or defaults.
                    if (inconsistent) {
                        String[] attrPairs =
                                prepareAttributesForSimpleGeom(layerName, importContext, geometryType, layerColumns, consistentColumns);
                        shpScript = importContext.getTextFromRawResources(R.raw.aml_import_shp_universal_measurement_only_geom);
                        shpScript = shpScript.replace("${attributes}", attrPairs[0]);
                        shpScript = shpScript.replace("${new_attributes}", attrPairs[1]);
                        shpScript = shpScript.replace("${table}", layerName);
                        shpScript = shpScript.replace("${path}", shapefilesFolder);
                        dataDb.exec(shpScript, null);
                    } else {
                        // The consistent path runs three scripts in order, each with the name list
                        // attrPairs[0] and a different value list. The update script gets
                        // prepareNewAttributeValues, the no_guid script gets the
                        // prepareAttributesString values, and the new_guids script gets
                        // prepareValuesForCopy.
                        String[] attrPairs =
                                prepareAttributesString(importContext, consistentColumns, geometryType);
                        shpScript = importContext.getTextFromRawResources(R.raw.aml_import_shp_universal_measurement_update);
                        shpScript = shpScript.replace("${attributes}", attrPairs[0]);
                        shpScript = shpScript.replace("${new_attributes}",
                                prepareNewAttributeValues(importContext, consistentColumns, layerName, geometryType));
                        shpScript = shpScript.replace("${table}", layerName);
                        shpScript = shpScript.replace("${path}", shapefilesFolder);
                        dataDb.exec(shpScript, null);

                        shpScript = importContext.getTextFromRawResources(R.raw.aml_import_shp_universal_measurement_no_guid);
                        shpScript = shpScript.replace("${attributes}", attrPairs[0]);
                        shpScript = shpScript.replace("${new_attributes}", attrPairs[1]);
                        shpScript = shpScript.replace("${table}", layerName);
                        dataDb.exec(shpScript, null);

                        shpScript = importContext.getTextFromRawResources(R.raw.aml_import_shp_universal_measurement_new_guids);
                        shpScript = shpScript.replace("${attributes}", attrPairs[0]);
                        shpScript = shpScript.replace("${new_attributes}",
                                prepareValuesForCopy(importContext, consistentColumns, layerName, geometryType));
                        shpScript = shpScript.replace("${table}", layerName);
                        dataDb.exec(shpScript, null);

                        // Copies media from the subfolder of shapefilesFolder named like dstMedia.
                        // The boolean result is ignored, so a failed copy does not stop the
                        // import.
                        copyMedia(new File(shapefilesFolder, dstMedia.getName()), dstMedia);
                    }

                    // Recover index
                    shpScript = importContext.getTextFromRawResources(R.raw.aml_import_shp_universal_measurement_recover_index);
                    shpScript = shpScript.replace("${table}", layerName);
                    // Runs for both branches; afterwards fixMultimedia with dstMedia and
                    // fillGuidFields are called for the layer.
                    dataDb.exec(shpScript, null);

                    ((AMLDatabase) dataDb).fixMultimedia(layerName, dstMedia);
                    // Fill guid fields
                    ((AMLDatabase) dataDb).fillGuidFields(layerName);
                }
            }
        } catch (dorvoza.Exception ex) {
            // shpName holds the file being processed when the error was raised. The database's
            // last error code and message are logged before the exception is rethrown, so the
            // caller still sees the failure.
            Log.e(tag, String.format("DorvoZa Exception for shape (%s): %s", shpName, ex.getMessage()));
            Log.e(tag, String.format("Last DB error(%d): %s", dataDb.last_error(), dataDb.error_message()));
            throw ex;
        }
    }

    /**
     * Copies each entry of srcDir into dstFile unless an entry of the same name already exists
     * there, so existing files are never overwritten. Returns false when srcDir does not exist or
     * when a copy throws IOException; in that case the remaining files are not attempted.
     */
    public boolean copyMedia(File srcDir, File dstFile){
        boolean result = true;
        if (srcDir.exists()){
            // Creates the destination directory chain when it is absent; the mkdirs result is not
            // checked.
            if (!dstFile.exists())
                dstFile.mkdirs();
            for (File f : srcDir.listFiles()) { //copy only new media files
                try {
                    // Despite its name, srcFile is the target path inside the destination
                    // directory.
                    File srcFile = new File(dstFile, f.getName());
                    if (!srcFile.exists()) {
                        FileHelper.copy(f, srcFile);
                    }
                } catch (IOException e) {
                    result = false;
                    e.printStackTrace();
                    break;
                }
            }  
        }
        else
            result = false;
        
        return result;       
    }
    
    /**
     * Returns [0] the comma-joined column names and [1] the matching value expressions, one per
     * column in list order. A non-editable UUID column gets NULL, other non-editable columns get a
     * quoted value from AttributeTypeValue, and Geometry gets the geometry expression. Every other
     * editable column gets its own unqualified value, with NULL turned into ''. For example, a
     * non-editable UUID column id and an editable column note give "id,note" and
     * "NULL,ifnull(note,'')".
     */
    private String[] prepareAttributesString(AMLDatabaseImportContext importContext, 
            ArrayList<MetaAttribute> consistentColumns, GeometryType geometryType) {

        String[]returnStrings = new String[2];
        ArrayList<MetaAttribute> columnsToUpdate = 
                new ArrayList<MetaAttribute>(consistentColumns);

        StringBuilder colNames = new StringBuilder();
        StringBuilder colValues = new StringBuilder();
        for (MetaAttribute col : columnsToUpdate) {
            if (!col.attrType.canBeEdited) {
                if (col.attrType.equals(AttributeTypes.UUID)) {
                    colValues.append("NULL,");
                } else {
                    colValues.append("'");
                    colValues.append(AttributeTypeValue.getAttributeValue(col.attrType, null));
                    colValues.append("',");
                }
            } else {
                if (col.attrName.equals("Geometry")) {
                    colValues.append(getGeometryString(importContext, geometryType));
                    colValues.append(",");
                } else {
                    colValues.append("ifnull(");
                    colValues.append(col.attrName);
                    colValues.append(",''),");
                }
            }
            colNames.append(col.attrName);
            colNames.append(",");
        }

        // Strips the trailing comma. An empty column list would make substring(0, -1) throw; the
        // consistent path avoids this because its list holds the three required columns.
        String names = colNames.toString();
        String values = colValues.toString();
        returnStrings[0] = names.substring(0, names.length() - 1);
        returnStrings[1] = values.substring(0, values.length() - 1);

        return returnStrings;
    }

    /**
     * Works like prepareAttributesString but over every defined layer column. An editable
     * non-geometry column found in the shapefile reads its trimmed value from the temporary table,
     * qualified by table name; any other editable non-geometry column gets the empty literal ''.
     */
    private String[] prepareAttributesForSimpleGeom(String layerName,
            AMLDatabaseImportContext importContext, GeometryType geometryType,
            ArrayList<MetaAttribute> allColumns, ArrayList<MetaAttribute> consistentColumns) {

        String[]returnStrings = new String[2];
        ArrayList<MetaAttribute> columnsToUpdate = new ArrayList<MetaAttribute>(allColumns);

        StringBuilder colNames = new StringBuilder();
        StringBuilder colValues = new StringBuilder();
        for (MetaAttribute col : columnsToUpdate) {
            if (!col.attrType.canBeEdited) {
                if (col.attrType.equals(AttributeTypes.UUID)) {
                    colValues.append("NULL,");
                } else {
                    colValues.append("'");
                    colValues.append(AttributeTypeValue.getAttributeValue(col.attrType, null));
                    colValues.append("'");
                    colValues.append(",");
                }
            } else {
                if (col.attrName.equals("Geometry")) {
                    colValues.append(getGeometryString(importContext, geometryType));
                    colValues.append(",");
                } else {                    
                    // contains finds these columns because consistentColumns was filled with the
                    // same MetaAttribute objects that allColumns holds.
                    if (consistentColumns.contains(col)) {
                        colValues.append(" trim(ifnull(" + layerName + TEMP_TABLE_APPENDIX + "." + col.attrName + ",''))");
                        colValues.append(",");
                    } else {
                        colValues.append("'");
                        colValues.append("'");
                        colValues.append(",");
                    }
                }
            }
            colNames.append(col.attrName);
            colNames.append(",");
        }

        String names = colNames.toString();
        String values = colValues.toString();
        returnStrings[0] = names.substring(0, names.length() - 1);
        returnStrings[1] = values.substring(0, values.length() - 1);

        return returnStrings;
    }
    
    /**
     * POINT layers use the point geometry expression and every other type uses the multi-geometry
     * one; the text is reread from resources on each call.
     */
    private String getGeometryString(AMLDatabaseImportContext importContext, GeometryType geometryType) {
        return geometryType.equals(GeometryType.POINT) ? 
                importContext.getTextFromRawResources(
                        R.raw.aml_import_shp_universal_measurement_pointgeometry) :
                importContext.getTextFromRawResources(
                        R.raw.aml_import_shp_universal_measurement_multigeometry);
    }

    /**
     * Builds the value list for the new_guids script, aligned with attrPairs[0] because it walks
     * the same columns in the same order. MOD_DATE is tested before the Geometry name: MOD_DATE
     * columns get a quoted value from AttributeTypeValue and Geometry gets the geometry
     * expression. Every other column, non-editable ones included, gets its trimmed temporary-table
     * value.
     */
    private String prepareValuesForCopy(AMLDatabaseImportContext importContext,
            ArrayList<MetaAttribute> columns,
            String layerName, GeometryType geometryType) {

        StringBuilder builder = new StringBuilder();
        ArrayList<MetaAttribute> columnsToUpdate =
                new ArrayList<MetaAttribute>(columns);
        for (MetaAttribute col : columnsToUpdate) {
            String tempAttr;

            if (col.attrType.equals(AttributeTypes.MOD_DATE)) {
                tempAttr = "'";
                tempAttr += AttributeTypeValue.getAttributeValue(AttributeTypes.MOD_DATE, null);
                tempAttr += "',";
            } else {
                if (col.attrName.equals("Geometry")) {
                    tempAttr = getGeometryString(importContext, geometryType);
                    tempAttr += ",";
                } else {
                    tempAttr = " trim(ifnull(" +
                            layerName + TEMP_TABLE_APPENDIX +
                            "." + col.attrName + ",'')),";
                }
            }

            builder.append(tempAttr);
        }

        String values = builder.toString();
        values = values.substring(0, values.length() - 1);

        return values;
    }

    /**
     * Builds the value list for the update script. Non-editable columns take the trimmed
     * temporary-table value, editable MOD_DATE columns a quoted generated value, Geometry the
     * geometry expression, and other editable columns the temporary-table value.
     */
    private String prepareNewAttributeValues(AMLDatabaseImportContext importContext,
            ArrayList<MetaAttribute> consistentColumns,
            String layerName, GeometryType geometryType) {

        StringBuilder builder = new StringBuilder();
        ArrayList<MetaAttribute> columnsToUpdate =
                new ArrayList<MetaAttribute>(consistentColumns);
        for (MetaAttribute col : columnsToUpdate) {
            String tempAttr;

            if (!col.attrType.canBeEdited) {
                tempAttr = " trim(ifnull(" +
                        layerName + TEMP_TABLE_APPENDIX +
                        "." + col.attrName + ",'')),";
            } else {
                if (col.attrType.equals(AttributeTypes.MOD_DATE)) {
                    tempAttr = "'";
                    tempAttr += AttributeTypeValue.getAttributeValue(AttributeTypes.MOD_DATE, null);
                    tempAttr += "',";
                } else {
                    if (col.attrName.equals("Geometry")) {
                        tempAttr = getGeometryString(importContext, geometryType);
                        tempAttr += ",";
                    } else {
                        // Multimedia values join the shapefile value and the layer's current value
                        // with ';': 'a.jpg' and 'b.jpg' give 'a.jpg;b.jpg', and a NULL current
                        // value gives 'a.jpg;'. The script must therefore have both the layer
                        // table and its temporary table in scope.
                        if (AttributeTypes.isMultimediaAttribute(col.attrType)) {
                            tempAttr = " trim(ifnull(" +
                                    layerName + TEMP_TABLE_APPENDIX +
                                    "." + col.attrName + ",''))||';'||ifnull(" +
                                    layerName + "." + col.attrName + ",''),";

                        } else {
                            tempAttr = " trim(ifnull(" +
                                    layerName + TEMP_TABLE_APPENDIX +
                                    "." + col.attrName + ",'')),";
                        }

                    }
                }
            }

            builder.append(tempAttr);
        }

        String values = builder.toString();
        values = values.substring(0, values.length() - 1);

        return values;
    }

    /**
     * Returns true when the name exactly equals a "measure" layer name from the constructor's
     * copy. Callers pass the lowercased file name, so a layer name containing capitals never
     * matches.
     */
    protected boolean isSupported(String layerName) {
        for (MetaLayer layer : measurementLayers) {
            if (layer.layerName.equals(layerName)) {
                return true;
            }
        }
        return false;
    }
}
