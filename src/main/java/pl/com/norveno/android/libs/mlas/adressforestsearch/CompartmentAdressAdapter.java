/*
 * Holds compartment address strings for the dialog's compartment spinner. fillDataWithForestRange
 * queries the database on a background thread and replaces the contents on the main thread through
 * handleDataResponse. Each clear and add notifies the dialog's data-set observer, which enables or
 * disables the spinner.
 */
package pl.com.norveno.android.libs.mlas.adressforestsearch;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

import dorvoza.Stmt;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mlas.R;

class CompartmentAdressAdapter extends ArrayAdapter<String> {

	private static final String TAG = CompartmentAdressAdapter.class.getSimpleName();

	public CompartmentAdressAdapter(Context context) {
		super(context, R.layout.adress_forest_string_row, new ArrayList<String>());
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void fillDataWithForestRange(String forestRangeAdress) {
		if(StringUtils.isNullOrEmpty(forestRangeAdress)) {
			handleDataResponse(new ArrayList<String>());
		} else {
			AsyncTask<String, Void, ArrayList<String> > fillDataTask = new AsyncTask<String, Void, ArrayList<String> >() {

				@Override
				protected ArrayList<String> doInBackground(String... params) {
					ArrayList<String> result = requestForData(params[0]);
					if(result.size() <= 0) {
						result = requestForDataFromSubarea(params[0]);
					}
					return result;
				}
				
				@Override
				protected void onPostExecute(ArrayList<String> result) {
					handleDataResponse(result);
				}

			};
			
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				fillDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{forestRangeAdress});
			} else {
				fillDataTask.execute(new String[]{forestRangeAdress});
			}
		}
	}

	/**
	 * Combines compartments found in oddz_pol polygons with f_arodes records of type ODDZ.
	 * Characters 12 to 17 of the forest address are taken as the compartment. Both placeholders
	 * are bound to the same range address.
	 */
	private ArrayList<String> requestForData(String forestRangeAdress) {
		String sql = "SELECT DISTINCT adress FROM ("
				+ " SELECT SUBSTR(adr_les, 12, 6) AS adress, fa.order_key"
				+ " FROM oddz_pol"
				+ " LEFT JOIN f_arodes fa ON fa.arodes_int_num = id_adres"
				+ " WHERE SUBSTR(adr_les, 1, 10) = ?"
				+ " UNION SELECT SUBSTR(adress_forest, 12, 6) AS adress, order_key"
				+ " FROM f_arodes"
				+ " WHERE SUBSTR(adress_forest, 1, 10) = ?"
					+ " AND arodes_typ_cd = 'ODDZ'"
				+ ") ORDER BY order_key, adress"
				+ " ;";
		try {
			Stmt queryStmt = AMLDatabase.getInstance().prepare(sql);

			try {
				queryStmt.bind(1, forestRangeAdress);
				queryStmt.bind(2, forestRangeAdress);
				ArrayList<String> records = new ArrayList<String>();
				while(queryStmt.step()) {
					records.add(queryStmt.column_string(0));
				}
				// A blank first row is added only when there are two or more compartments, so the
				// spinner starts on "no compartment", which the dialog reads as the empty string.
				// For example, three rows give four items starting with "". A single compartment
				// gets no blank row and is the spinner's only choice.
				if(records.size() > 1) {
					records.add(0, "");
				}
				return records;
			} finally {
				queryStmt.close();
			}

		} catch (dorvoza.Exception ex) {
			Log.d(TAG, "SQL=" + sql);
			throw new IllegalStateException("dorvoza.Exception" + ex.getMessage(), ex);
		}
	}

	/**
	 * Fallback that derives distinct compartment codes from WYDZIEL records of the range, ordered
	 * by the first 12 characters of order_key. The same blank-row rule applies.
	 */
	private ArrayList<String> requestForDataFromSubarea(String forestRangeAdress) {
		String sql = "SELECT DISTINCT SUBSTR(adress_forest, 12, 6) AS adress"
				+ " FROM f_arodes"
				+ " WHERE SUBSTR(adress_forest, 1, 10) = ?"
					+ " AND arodes_typ_cd = 'WYDZIEL'"
				+ " ORDER BY SUBSTR(order_key, 1, 12)"
				+ " ;";
		try {
			Stmt queryStmt = AMLDatabase.getInstance().prepare(sql);

			try {
				queryStmt.bind(1, forestRangeAdress);
				ArrayList<String> records = new ArrayList<String>();
				while(queryStmt.step()) {
					records.add(queryStmt.column_string(0));
				}
				if(records.size() > 1) {
					records.add(0, "");
				}
				return records;
			} finally {
				queryStmt.close();
			}

		} catch (dorvoza.Exception ex) {
			Log.d(TAG, "SQL=" + sql);
			throw new IllegalStateException("dorvoza.Exception" + ex.getMessage(), ex);
		}
	}

	/**
	 * Replaces the whole contents; a null list leaves the adapter empty.
	 */
	private void handleDataResponse(ArrayList<String> records) {
		clear();
		
		if(records != null) {
			for (String item : records) {
				add(item);
			}
		}
	}
}
