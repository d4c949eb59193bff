/*
 * Fills a string list adapter with subarea addresses for one forest range and compartment.
 * fillDataForCompartment hands both addresses to an AsyncTask. Its background step runs
 * requestForData, and its post-execute step passes the result to handleDataResponse, which clears
 * the adapter and adds each string. Rows use the adress_forest_string_row layout.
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

class SubareaAdressAdapter extends ArrayAdapter<String> {

    private static final boolean DEBUG = false;
    private static final String TAG = SubareaAdressAdapter.class.getSimpleName();

    public SubareaAdressAdapter(Context context) {
        super(context, R.layout.adress_forest_string_row, new ArrayList<String>());
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void fillDataForCompartment(String forestRangeAdress, String compartmentAdress) {
        AsyncTask<String, Void, ArrayList<String>> fillDataTask = new AsyncTask<String, Void, ArrayList<String>>() {
            @Override
            protected ArrayList<String> doInBackground(String... params) {
                return requestForData(params[0], params[1]);
            }

            @Override
            protected void onPostExecute(ArrayList<String> result) {
                handleDataResponse(result);
            }

        };
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            fillDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, forestRangeAdress, compartmentAdress);
        } else {
            fillDataTask.execute(forestRangeAdress, compartmentAdress);
        }
    }

    private ArrayList<String> requestForData(String forestRangeAdress, String compartmentAdress) {
        ArrayList<String> result = new ArrayList<String>();
        // If either address is null or empty, the method returns an empty list without touching
        // the database, so the adapter is then cleared.
        if(StringUtils.isNullOrEmpty(forestRangeAdress) || StringUtils.isNullOrEmpty(compartmentAdress)) {
            return result;
        }
        // Rows match when characters 1-10 of adr_les equal the forest range address and characters
        // 12-17 equal the compartment; the returned value is everything from character 19 on. The
        // LEFT JOIN keeps subareas that have no f_arodes row, with a null order_key, and adress
        // breaks ties within one order_key.
        String sql = "SELECT adress FROM ( " +
                "SELECT SUBSTR(adr_les, 19) AS adress, fa.order_key FROM wydz_pol " +
                "LEFT JOIN f_arodes fa ON  fa.arodes_int_num=wydz_pol.id_adres " +
                "WHERE SUBSTR(adr_les, 1, 10) = ? AND SUBSTR(adr_les, 12, 6) = ? " +
                ") ORDER BY order_key, adress ;";
        try{
            Stmt queryStmt = AMLDatabase.getInstance().prepare(sql);
            try{
                // Placeholders are numbered from 1, in the order the two ? marks appear.
                queryStmt.bind(1, forestRangeAdress);
                queryStmt.bind(2, compartmentAdress);
                while(queryStmt.step()) {
                    result.add(queryStmt.column_string(0));
                }

                // With two or more results an empty string is put first as a blank choice, so the
                // logged count includes it.
                if(result.size() > 1) {
                    result.add(0, StringUtils.EMPTY);
                }

                Log.d(TAG, "records count="+result.size());
            } finally{
                queryStmt.close();
            }
            return result;
        }catch(dorvoza.Exception ex){
            Log.i(TAG, "SQL="+sql);
            throw new IllegalStateException("dorvoza.Exception: "+ex.getMessage(), ex);
        }
    }

    private void handleDataResponse(ArrayList<String> records) {
        clear();
        if(records != null) {
            for(String item : records) {
                add(item);
            }
        }
    }
}
