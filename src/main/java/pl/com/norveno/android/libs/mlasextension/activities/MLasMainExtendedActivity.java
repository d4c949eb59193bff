/*
 * Map main activity that also handles the results of a forest-information search and of the
 * attribute table. Search results go to a SubareaInfoSearchResultHandler, which this activity
 * creates and feeds its lifecycle events. An accepted attribute-table result zooms the map to the
 * chosen row's geometry.
 */
package pl.com.norveno.android.libs.mlasextension.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import java.util.Locale;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.GeometryWithDataRow;
import pl.com.norveno.android.amldata.GeometryWithDataRowList;
import pl.com.norveno.android.geo.JtsGeometryHelper;
import pl.com.norveno.android.geo.MapExtent;
import pl.com.norveno.android.libs.mlas.activities.MLasMainActivity;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.maptools.SubareaInfoSearchResultHandler;
import pl.com.norveno.android.mapview.MapComponent;

public class MLasMainExtendedActivity extends MLasMainActivity {

	public static final int FOREST_INFO_SEARCH_ACTIVITY_REQUEST = 101;
	public static final int ATTRIBUTE_TABLE_ACTIVITY_REQUEST = 10258;
	private static final String ID_COLUMN = "PK_UID";
	
	private SubareaInfoSearchResultHandler subareaSearchResultHandler;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case FOREST_INFO_SEARCH_ACTIVITY_REQUEST:
			subareaSearchResultHandler.handleActivityResult(resultCode, data);
			break;
		case ATTRIBUTE_TABLE_ACTIVITY_REQUEST:
			// Only an accepted result with data closes the layer picker and shows the object.
			if (data != null && resultCode == RESULT_OK) {
				
				if (layersPickerFragment != null) {
					layersPickerFragment.dismiss();
					layersPickerFragment = null;
				}
				
				showObjectOnMap(data.getStringExtra(AttributeTableActivity.TABLE_NAME_KEY), data.getLongExtra(AttributeTableActivity.COLUMN_ID_KEY, -1));
			}
			break;
		}
		// The parent class still sees every result, including the two request codes handled here.
		super.onActivityResult(requestCode, resultCode, data);
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created after super.onCreate, because it needs the map view and restores its own state
		// from the saved bundle.
		subareaSearchResultHandler = new SubareaInfoSearchResultHandler(getMapView());
		subareaSearchResultHandler.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (subareaSearchResultHandler != null)
			subareaSearchResultHandler.onDestroy();
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (subareaSearchResultHandler != null)
			subareaSearchResultHandler.onSaveInstanceState(outState);
	}	
	public SubareaInfoSearchResultHandler getSubareaSearchResultHandler() {
		return subareaSearchResultHandler;
	}
	
	/**
	 * Looks up rows with PK_UID equal to the id, for example "PK_UID=42"; Locale.ENGLISH keeps the
	 * digits ASCII. A missing id arrives as -1.
	 */
	private void showObjectOnMap(String tableName, long columnId) {
	
		final AMLDatabase amlDb = AMLDatabase.getInstance();
		MapComponent mapComponent = MapComponent.getInstance();
		GeometryWithDataRowList geomList = amlDb.getGeometryWithData(tableName,
				mapComponent.getMapSchema().getMapSrid(), new String[0], String.format(Locale.ENGLISH, "%s=%d", ID_COLUMN, columnId), null, false);
		
		// Only a single matching row is shown: the caches are cleared, the layer is made visible
		// and the extent is set to the geometry's bounds; otherwise a toast is shown.
		if(geomList.size() == 1) {
			MapExtent geomExtent = JtsGeometryHelper.getMapExtent(((GeometryWithDataRow) geomList.get(0)).geometry);
			MapComponent.getInstance().clearMeasurementCache(true);
			MapComponent.getInstance().clearMemoryCache(true);
			MapComponent.getInstance().getMapSchema().setMeasuredLayerVisible(tableName);
			MapComponent.getInstance().setMapExtent(geomExtent, true);
		} else {
			Toast.makeText(this, R.string.attribute_table_no_geometry, Toast.LENGTH_LONG).show();
		}		 
	}	
	
}
