/*
 * Picks the import script for a shapefile by comparing its lowercase, extension-less name with a
 * fixed list of raw resources whose entry names begin with "aml_import_shp_". The lookup asks the
 * import context for each resource's entry name, removes that prefix and returns the first
 * resource whose remainder equals the shapefile name. A private factory, exposed as
 * DEFAULT_FACTORY, creates this task type so the lookup replaces the one in ShpFileImportTask.
 */
package pl.com.norveno.android.libs.mlasextension.amldataimport;

import pl.com.norveno.android.amldata.dataimport.AMLDatabaseImportContext;
import pl.com.norveno.android.amldata.dataimport.ShpFileImportTask;
import pl.com.norveno.android.amldata.dataimport.ShpFileImportTaskFactory;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mlasextension.R;

public class ShpFileImportExtendedTask extends ShpFileImportTask {

	public static final ShpFileImportTaskFactory DEFAULT_FACTORY = new Factory();

	/**
	 * Scanned in array order and the first match wins, so a new shapefile type needs its raw
	 * resource added here or it will not be found.
	 */
	private static final Integer[] SHP_IMPORT_SCRIPT_RAW_RES_IDS = new Integer[] {
		R.raw.aml_import_shp_bud_pol,
		R.raw.aml_import_shp_ciek_lin,
		R.raw.aml_import_shp_gen_pkt,
		R.raw.aml_import_shp_inz_pkt,
		R.raw.aml_import_shp_kom_lin,
		R.raw.aml_import_shp_komp_lin,
		R.raw.aml_import_shp_les_pol,
		R.raw.aml_import_shp_low_pkt,
		R.raw.aml_import_shp_nadl_pol,
		R.raw.aml_import_shp_od_pkt,
		R.raw.aml_import_shp_oddz_pol,
		R.raw.aml_import_shp_ol_pkt,
		R.raw.aml_import_shp_oprz_pkt,
		R.raw.aml_import_shp_os_p_pkt,
		R.raw.aml_import_shp_os_p_pol,
		R.raw.aml_import_shp_ow_pkt,
		R.raw.aml_import_shp_pnsw_pol,
		R.raw.aml_import_shp_ppoz_pkt,
		R.raw.aml_import_shp_sied_pol,
		R.raw.aml_import_shp_syt_pkt,
		R.raw.aml_import_shp_syt_pol,
		R.raw.aml_import_shp_tur_lin,
		R.raw.aml_import_shp_tur_pkt,
		R.raw.aml_import_shp_uzbr_lin,
		R.raw.aml_import_shp_wydz_pol,
		R.raw.aml_import_shp_gr_pkt,
		R.raw.aml_import_shp_zreb_pol
	};


	@Override
	protected Integer findImportScriptResIdByShpName(AMLDatabaseImportContext importContext, String shpNameLcWoExtension) {
		for (Integer integer : SHP_IMPORT_SCRIPT_RAW_RES_IDS) {
			final String scriptName = importContext.getResourceEntryName(integer);
			// Example: entry name "aml_import_shp_bud_pol" becomes "bud_pol", which matches a
			// shapefile named "BUD_POL.shp" once it is lowercased and its extension removed.
			final String shpName = scriptName.replace("aml_import_shp_", "");

			if (StringUtils.equals(shpName, shpNameLcWoExtension)) {
				return integer;
			}
		}
		// Null tells the caller that no script in the list fits the shapefile name.
		return null;
	}


	private static class Factory extends ShpFileImportTaskFactory {

		protected Factory() {

		}

		@Override
		public ShpFileImportTask createTask() {
			return new ShpFileImportExtendedTask();
		}
	}

}
