/*
 * Loads forest-range address and name pairs from the AML database and exposes them as a list
 * adapter. fillWithData starts an AsyncTask. Its background step runs requestForData, and its
 * post-execute step passes the resulting list to handleResponse, which swaps the backing list and
 * notifies observers. Until that finishes the adapter reports an empty list, and each later call
 * to fillWithData replaces the list again. getView binds each record's address and name to a row,
 * and shows a null record as two blank fields.
 */
package pl.com.norveno.android.libs.mlas.adressforestsearch;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import dorvoza.Stmt;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.mlas.R;

class ForestRangeDataAdapter extends BaseAdapter {

    private static final String TAG = ForestRangeDataAdapter.class.getSimpleName();
    
    /**
     * Starts empty rather than null so getCount works before the first load; handleResponse later
     * replaces it with the loaded list, which may begin with a null entry.
     */
    private ArrayList<ForestRangeRecord> forestRanges = new ArrayList<ForestRangeRecord>();
    
    public ForestRangeDataAdapter() {
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void fillWithData() {
        AsyncTask<Void, Void, ArrayList<ForestRangeRecord>> fillDataTask = new AsyncTask<Void, Void, ArrayList<ForestRangeRecord>>() {
            @Override
            protected ArrayList<ForestRangeRecord> doInBackground(Void... params) {
                return requestForData();
            }

            @Override
            protected void onPostExecute(ArrayList<ForestRangeRecord> result) {
                handleResponse(result);
            }
            
        };
        // From Honeycomb on, plain execute() runs tasks one at a time on a shared serial executor,
        // so the thread pool executor is used to let this load run alongside other tasks.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            fillDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            fillDataTask.execute();
        }
    }
    
    private ArrayList<ForestRangeRecord> requestForData() {
        // The UNION merges both tables, keeping only the first ten characters of adr_les. The
        // outer RTRIM then lets DISTINCT fold names that differ only by trailing spaces, e.g.
        // "Las" and "Las  " under one address become one row.
        String sql = "SELECT DISTINCT adress, RTRIM(name) AS name FROM ( " +
                "SELECT SUBSTR(lp.adr_les, 1, 10) AS adress, lp.nzw_les AS name FROM les_pol lp " +
                "UNION " +
                "SELECT fr.f_range_adress AS adress, fr.forest_range_name AS name FROM f_forest_range fr " +
                ") ORDER BY adress;";
        try{
            Stmt queryStmt = AMLDatabase.getInstance().prepare(sql);    
            ArrayList<ForestRangeRecord> records = new ArrayList<ForestRangeRecord>();
            try{
                while(queryStmt.step()) {
                    records.add(new ForestRangeRecord(queryStmt.column_string(0), queryStmt.column_string(1)));
                }
                // With two or more ranges a null entry is put first so the list starts with a
                // blank row; e.g. 3 rows become 4, while 1 or 0 rows are left as they are.
                if(records.size() > 1) {
                    records.add(0, null);
                }
                
                Log.d(TAG, "requestForData() - result: "+records.size());
            } finally{
                queryStmt.close();
            }
            return records;
        }catch(dorvoza.Exception ex){
            Log.d(TAG, "SQL="+sql);
            throw new IllegalStateException("dorvoza.Exception: "+ex.getMessage(), ex);
        }
    }
    
    private void handleResponse(ArrayList<ForestRangeRecord> records) {
        Log.d(TAG, "handleResponse() - result: "+records.size());
        this.forestRanges = records;
        notifyDataSetChanged();
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount() {
        return forestRanges.size();
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public Object getItem(int position) {
        return getRecord(position);
    }

    /**
     * Returns null for the leading blank entry, so callers must check for null.
     */
    public ForestRangeRecord getRecord(int position) {
        return forestRanges.get(position);
    }
    
    /* (non-Javadoc)
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.adress_forest_forest_range_row, parent, false);    
        }
        ForestRangeRecord record = getRecord(position);
        TextView adressView = (TextView) convertView.findViewById(R.id.forest_range_item_adress);
        TextView nameView = (TextView) convertView.findViewById(R.id.forest_range_item_name);
        adressView.setText( record != null && record.adress != null ? record.adress : "");
        nameView.setText( record != null && record.name != null ? record.name : "" );
        return convertView;
    }
}
