/*
 * Lists the possible outcomes of a database import and maps each one to the id of its user-facing
 * message string.
 */
package pl.com.norveno.android.amldata.dataimport;

import pl.com.norveno.android.libs.mlas.R;

public enum AMLDatabaseImportResult {
	SUCCESS,
	CANCELLED,
	FAILED_ON_INITIALIZATION,
	FAILED_ON_SILP_DATA_DUPLICATES_CHECK,
	FAILED_ON_REMOVE_EXISTING_DATA,
	FAILED_ON_GEOMETRY,
	FAILED_ON_GEOMETRY_FINALIZE,
	FAILED_ON_SILP_DATA,
	FAILED_ON_SILP_DATA_PRIMARY_KEY,
	FAILED_ON_SILP_DATA_MALFORMED_DB;

	/**
	 * Looks up the message resource for a result; every constant has its own case. A null argument
	 * makes the switch throw NullPointerException before any case is tried.
	 */
	public static int getInfoResourceId(AMLDatabaseImportResult result) {
		switch (result) {
		case SUCCESS:
			return R.string.data_import_result_success;
		case CANCELLED:
			return R.string.data_import_result_cancelled;
		case FAILED_ON_INITIALIZATION:
			return R.string.data_import_result_failed_on_initialization;
		case FAILED_ON_SILP_DATA_DUPLICATES_CHECK:
			return R.string.data_import_result_failed_on_silp_data_duplicates_check;
		case FAILED_ON_REMOVE_EXISTING_DATA:
			return R.string.data_import_result_failed_on_remove_existing_data;
		case FAILED_ON_GEOMETRY:
			return R.string.data_import_result_failed_on_geometry;
		case FAILED_ON_GEOMETRY_FINALIZE:
			return R.string.data_import_result_failed_on_geometry_finalize;
		case FAILED_ON_SILP_DATA:
			return R.string.data_import_result_failed_on_silp_data;
		case FAILED_ON_SILP_DATA_PRIMARY_KEY:
			return R.string.data_import_result_failed_on_silp_data_primary_key;
		case FAILED_ON_SILP_DATA_MALFORMED_DB:
			return R.string.data_import_result_failed_on_silp_data_malformed_db;
		// Reached only by a constant that is added to the enum without a matching case here.
		default:
			throw new IllegalArgumentException(String.format("Unexpected result code: %d", result));
		}
	}
}
