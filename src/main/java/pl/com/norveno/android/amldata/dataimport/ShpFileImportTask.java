/*
 * Loads shapefile geometry into the database by running one bundled SQL script per recognised
 * shapefile, with ${path} replaced by the folder. importGeometry lists the folder's .shp files and
 * maps each base name to a script through SHP_IMPORT_SCRIPT_RAW_RES_IDS. It requires matching .shx
 * and .dbf files beside each one and reports progress before running its script. Instances come
 * from a ShpFileImportTaskFactory or a subclass, since the constructor is protected.
 */
package pl.com.norveno.android.amldata.dataimport;

import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Locale;

import dorvoza.Database;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mlas.R;

public class ShpFileImportTask  {

	private static final boolean DEBUG = false;
	protected static final String SHP_IMPORT_RES_NAME_PREFIX = "aml_import_shp_";
	/**
	 * Creates plain ShpFileImportTask instances; nothing here registers it with
	 * ShpFileImportTaskFactory.
	 */
	public static final ShpFileImportTaskFactory DEFAULT_FACTORY = new ShpFileImportTaskFactory(){

		@Override
		public ShpFileImportTask createTask() {
			return new ShpFileImportTask();
		}
	};
	
	protected final static String tag = ShpFileImportTask.class.getSimpleName();
	
	protected ShpFileImportTask() {
	}

	/**
	 * A shapefile is imported only when its lowercased base name equals one of these resource
	 * names with the aml_import_shp_ prefix removed.
	 */
	private static final Integer[] SHP_IMPORT_SCRIPT_RAW_RES_IDS = {
		R.raw.aml_import_shp_bud_pol, R.raw.aml_import_shp_ciek_lin, R.raw.aml_import_shp_gen_pkt, R.raw.aml_import_shp_inz_pkt, R.raw.aml_import_shp_kom_lin,
		R.raw.aml_import_shp_komp_lin, R.raw.aml_import_shp_les_pol, R.raw.aml_import_shp_low_pkt, R.raw.aml_import_shp_nadl_pol, R.raw.aml_import_shp_od_pkt,
		R.raw.aml_import_shp_oddz_pol, R.raw.aml_import_shp_ol_pkt, R.raw.aml_import_shp_oprz_pkt, R.raw.aml_import_shp_os_p_pkt, R.raw.aml_import_shp_os_p_pol,
		R.raw.aml_import_shp_ow_pkt, R.raw.aml_import_shp_pnsw_pol, R.raw.aml_import_shp_ppoz_pkt, R.raw.aml_import_shp_sied_pol,
		R.raw.aml_import_shp_syt_pkt, R.raw.aml_import_shp_syt_pol, R.raw.aml_import_shp_tur_lin, R.raw.aml_import_shp_tur_pkt, R.raw.aml_import_shp_uzbr_lin,
		R.raw.aml_import_shp_wydz_pol, R.raw.aml_import_shp_wydz_pol_insert_full, R.raw.aml_import_shp_wydz_pol_insert_simple};
	
	public void importGeometry(Database dataDb, String shapefilesFolder,
			final AMLDatabaseImportContext importContext) throws dorvoza.Exception {
		final File folder = new File(shapefilesFolder);
		// The extension test is case-insensitive, so both a.shp and A.SHP are listed.
		final File[] shpFiles = folder.listFiles(new FilenameFilter() {
			
			@Override
			public boolean accept(File dir, String filename) {
				return filename.toLowerCase(Locale.ENGLISH).endsWith(".shp");
			}
		});
		// Declared outside the loop so the error log can name the shapefile in progress; it stays
		// null if the failure comes before the first file.
		String shpName = null;
		
		final String importProgressFormat = importContext.getStringResources(R.string.shp_import_import_data);
		
		try {
			// Counts every listed .shp file, skipped ones included, so the percentage follows the
			// position in the listing.
			int fileIndex = -1;
			for (final File shpFile : shpFiles) {
				// Cancellation is checked only between files, not while a script runs.
				if (importContext.isCancelled()) break;
				fileIndex++;
				shpName = shpFile.getName();
				
				final Integer rawResId = findImportScriptResIdByShpName(importContext,shpName.toLowerCase(Locale.ENGLISH).replace(".shp", ""));
				if (rawResId == null) continue;
				
				// A shapefile without its .shx or .dbf companion is skipped with a warning instead
				// of failing the import.
				if (!(new File(shpFile.getParentFile(), shpName.replace(".shp", ".shx"))).exists()) {
					Log.w(tag, "Lack of SHX file for shapefile: "+shpName);
					continue;
				}
				
				if (!(new File(shpFile.getParentFile(), shpName.replace(".shp", ".dbf"))).exists()) {
					Log.w(tag, "Lack of DBF file for shapefile: "+shpName);
					continue;
				}
				
				// Integer percentage done before this file: with 4 files, the third one (index 2)
				// reports 2*100/4 = 50.
				importContext.publishProgress(String.format(importProgressFormat, fileIndex*100/shpFiles.length));
				String shpScript = importContext.getTextFromRawResources(rawResId);
				shpScript = shpScript.replace("${path}", shapefilesFolder);
				dataDb.exec(shpScript, null);
				// wydz_pol needs a second script, chosen by whether wydz_pol_t has both map_tsl
				// and map_spec.
				if (rawResId == R.raw.aml_import_shp_wydz_pol) {
					if(((AMLDatabase) dataDb).checkIfColumnExist("wydz_pol_t", "map_tsl") && ((AMLDatabase) dataDb).checkIfColumnExist("wydz_pol_t", "map_spec"))
						shpScript = importContext.getTextFromRawResources(R.raw.aml_import_shp_wydz_pol_insert_full);//wstawiamy dane z polami map_tsl i map__spec 
					else
						shpScript = importContext.getTextFromRawResources(R.raw.aml_import_shp_wydz_pol_insert_simple);//wstawiamy dane bez tych kolumn
					shpScript = shpScript.replace("${path}", shapefilesFolder);
					dataDb.exec(shpScript, null);
				}
			}
		}
		catch (dorvoza.Exception ex) {
			// Logs the shape name and the database's last error code and message, then rethrows so
			// the caller sees the failure.
			Log.e(tag, String.format("DorvoZa Exception for shape (%s): %s", shpName, ex.getMessage()));
			Log.e(tag, String.format("Last DB error(%d): %s", dataDb.last_error(), dataDb.error_message()));
			throw ex;
		}
	}


	/**
	 * Linear search of the script table by resource entry name, e.g. "les_pol" matches
	 * aml_import_shp_les_pol; returns null when nothing matches.
	 */
	protected Integer findImportScriptResIdByShpName(final AMLDatabaseImportContext importContext,
			String shpNameLcWoExtension) {
		for (int rawResId : SHP_IMPORT_SCRIPT_RAW_RES_IDS) {
			final String rawResName = importContext.getResourceEntryName(rawResId).replace(SHP_IMPORT_RES_NAME_PREFIX, "");
			if (StringUtils.equals(rawResName, shpNameLcWoExtension)) {
				return rawResId;
			}
		}
		return null;
	}
}
