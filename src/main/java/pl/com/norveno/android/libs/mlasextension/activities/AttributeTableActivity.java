/*
 * Shows one database table's records in a paged grid and offers actions on a tapped row through a
 * dialog. onCreate reads the table name and title from the launching intent, builds the grid
 * adapter and calls loadRecords at offset 0; the grid's "more" button loads further pages the same
 * way. A tapped row goes through pickItemList to showActionDialog. The chosen action either
 * returns the row's table name and id to the caller as RESULT_OK, starts another activity, or
 * hands a LayerMeasurementTool to the map's tool executor.
 */
package pl.com.norveno.android.libs.mlasextension.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.AttributeTableItem;
import pl.com.norveno.android.amldata.AttributeTypes;
import pl.com.norveno.android.amldata.MetaDatabase;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoActivity;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView.OnMoreClickListener;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView.TableGridAdapter;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView.TableGridColumn;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.maptools.measurementtool.LayerMeasurementTool;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.maptools.CustomMapTool;
import pl.com.norveno.android.view.ScreenOrientationSetter;

public class AttributeTableActivity extends Activity {

	/**
	 * getArodId looks up the metadata description of this column in SUBAREA_TAB and matches it
	 * against the row's column headers; rows of SUBAREA_TAB get the subarea action set.
	 */
	private static final String AROD_ID_COLUMN = "id_adres";
	private static final String SUBAREA_TAB = "wydz_pol";

	public static final String ATTRIBUTE_TABLE_TITLE = "attr_table_title";
	public static final String ATTRIBUTE_TABLE_NAME = "attr_table_name";
	/**
	 * Result extras that carry the chosen row back to the caller, which reads the id with
	 * getLongExtra.
	 */
	public static final String TABLE_NAME_KEY = "attr_column_name";
	public static final String COLUMN_ID_KEY = "attr_column_id";
	/**
	 * Read in onCreate and also passed on by callForestInfo, so the started screen keeps the same
	 * orientation.
	 */
	public static final String REQUESTED_ORIENTATION_KEY = "REQUESTED_ORIENTATION_KEY";

	private static final float COMPOUND_DRAWABLE_PADDING_DIP  = 6.0f;

	/**
	 * showActionDialog picks the handler by each item's titleResource, so a title string
	 * identifies its action across all three lists.
	 */
	private static final ActionItem[] actionItemsMeasure = {
		new ActionItem(R.drawable.zoom_to_selection_with_tool_background, R.string.attribute_table_show_gemeotry),
		new ActionItem(R.drawable.measurement_take_photo, R.string.attribute_table_show_multimedia),
		new ActionItem(R.drawable.common_pencil_with_tool_background, R.string.attribute_table_modify_gemeotry),
		new ActionItem(R.drawable.common_trashcan_with_tool_background, R.string.attribute_table_remove_gemeotry)
	};
	
	private static final ActionItem[] actionItemsLayer = {
		new ActionItem(R.drawable.zoom_to_selection_with_tool_background, R.string.attribute_table_show_gemeotry),
	};
	
	private static final ActionItem[] actionItemsSubarea = {
		new ActionItem(R.drawable.zoom_to_selection_with_tool_background, R.string.attribute_table_show_gemeotry),
		new ActionItem(R.drawable.forest_info_tool_with_tool_background, R.string.forestinfosearchactivity_searchtype_search_subarea)
	};

	private String tableName;
	private String tableDescription;
	
	private final AdapterView.OnItemClickListener attributeTableOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View itemView,
				int position, long id) {

			AttributeTableItem attribute = (AttributeTableItem) adapterView
					.getItemAtPosition(position);
			
			final ActionItem[] actionItems = pickItemList(attribute);
			
			showActionDialog(attribute, actionItems);
			
		}

	};
	
	/**
	 * Asks the map schema whether the row's own table is a measurement layer; this decides between
	 * the measure and the plain layer action lists.
	 */
	private boolean isMeasureLayer(
			AttributeTableItem attribute) {
		
		return MapComponent.getInstance().getMapSchema()
				.isMeasureLayer(attribute.getTableName());
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent data = getIntent();
		tableName = data.getStringExtra(ATTRIBUTE_TABLE_NAME);
		tableDescription = data.getStringExtra(ATTRIBUTE_TABLE_TITLE);

		Bundle bundle = getIntent().getExtras();
		// A non-null savedInstanceState means the activity is being recreated, so the orientation
		// from the intent is applied only on the first creation.
		if (bundle != null)
			if (savedInstanceState == null) // only for first run
				if (bundle.containsKey(REQUESTED_ORIENTATION_KEY))
					setRequestedOrientation(bundle.getInt(
							REQUESTED_ORIENTATION_KEY,
							ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));

		// Stays the result unless onResultItemClick replaces it, so back, an empty table and the
		// remove action all report RESULT_CANCELED.
		setResult(RESULT_CANCELED);

		setContentView(R.layout.forestinfo_1x_table);

		TextView tableTitle = (TextView) findViewById(R.id.forestinfo_table_title);
		tableTitle.setVisibility(View.GONE);

		TableGridView resultsGrid = (TableGridView) findViewById(R.id.forestinfo_table);
		resultsGrid.setHeaderContainer((ViewGroup) findViewById(R.id.forestinfo_table_header));
		resultsGrid.setAutoColumnWidth(true);
		resultsGrid.setMoreButton(true);
		resultsGrid.setOnItemClickListener(attributeTableOnItemClickListener);

		// Each row is shown as its value list turned into an array, one string per column.
		final TableGridAdapter<AttributeTableItem> resultsAdapter = Objects
				.requireNonNull(resultsGrid).new TableGridAdapter<AttributeTableItem>(
				this) {
			@Override
			protected String[] prepareData(AttributeTableItem el) {
				List<String> values = el.getValues();
				return values.toArray(new String[values.size()]);
			}
		};

		resultsAdapter.setOnMoreClickListener(new OnMoreClickListener() {

			@Override
			public void moreClicked(int start) {
				// The next page starts at the adapter's current count minus one; for example, a
				// count of 51 loads from offset 50.
				loadRecords(resultsAdapter, resultsAdapter.getCount() - 1);
			}
		});

		loadRecords(resultsAdapter, 0);

		setTitle(tableDescription);
	}

	/**
	 * Runs the page query and the total-count query off the UI thread, then updates the adapter in
	 * onPostExecute on the UI thread.
	 */
	private void loadRecords(
			final TableGridAdapter<AttributeTableItem> resultsAdapter, final int start) {
		AsyncTask<Void, Void, ResultData> asyncTask = new AsyncTask<Void, Void, ResultData>() {

			@Override
			protected ResultData doInBackground(Void... params) {
				List<AttributeTableItem> attrs = AMLDatabase.getInstance()
						.getAttributeTableItems(tableName, null, start);
				int attrCount = AMLDatabase.getInstance()
						.getAttributeTableItemsCount(tableName);
				return new ResultData(attrs, attrCount, start);
			}

			@Override
			protected void onPostExecute(ResultData result) {
				// An empty page shows a toast and closes the activity, whether it is the first
				// page or a later one.
				if (result.attributes.size() == 0) {
					Toast.makeText(AttributeTableActivity.this,
							R.string.attribute_table_no_geometry,
							Toast.LENGTH_SHORT).show();
					finish();
				} else {

					// multimedia columns are shown as the number of items they hold
					ArrayList<Integer> multimediaIndexes = new ArrayList<Integer>();
					List<AttributeTypes> tmpTypes = result.attributes
							.get(0).getTypes();
					// Columns and the total count are set only for the first page; every column
					// gets width 30, and auto column width adjusts it.
					if (result.start == 0) {
						TableGridColumn columns[] = new TableGridColumn[result.attributes
								.get(0).getColumns().size()];
						List<String> tmpCols = result.attributes.get(0)
								.getColumns();
						int i;
						for (i = 0; i < tmpCols.size(); ++i) {
							columns[i] = new TableGridColumn(tmpCols.get(i),
									30);
						}
						resultsAdapter.setColumns(columns);
						resultsAdapter.setTotalCount(result.attributeCount);
					}
					// Indexes of the PHOTO, MOVIE and RECORD columns are taken from the first
					// row's types and then applied to every row of the page.
					for (int i = 0; i < tmpTypes.size(); ++i) {
						AttributeTypes attr = tmpTypes.get(i);
						if (attr.equals(AttributeTypes.PHOTO)
								|| attr.equals(AttributeTypes.MOVIE)
								|| attr.equals(AttributeTypes.RECORD)) {
							multimediaIndexes.add(i);
						}
					}

					if (multimediaIndexes.size() > 0) {
						for (int i = 0; i < result.attributes.size(); ++i) {
							for (int index : multimediaIndexes) {
								int numberOfItems = getNumberOfItems(result.attributes
										.get(i).getValues().get(index));

								// The serialized value is overwritten with its item count as text;
								// shouldShowMultimedia later parses these counts with
								// Integer.valueOf.
								result.attributes.get(i).getValues()
										.set(index, String.valueOf(numberOfItems));
							}
						}
					}

					resultsAdapter.addAll(result.attributes);
				}
			}
		};
		// From Honeycomb on, the task goes to the thread pool so that page loads can run in
		// parallel instead of one after another.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			asyncTask.execute();
		}

	}

	/**
	 * Null or blank text counts as 0 items; otherwise the count is the number of semicolons plus
	 * one, so "a.jpg;b.jpg" gives 2.
	 */
	private int getNumberOfItems(String serializedString) {
		
		return (serializedString == null || StringUtils
				.isNullOrEmpty(serializedString.trim())) ? 0 : StringUtils
				.countOccurrences(serializedString, ";") + 1;
	}

	/**
	 * The subarea table is checked first, so it gets the subarea actions even if the schema also
	 * lists it as a measurement layer.
	 */
	private ActionItem[] pickItemList(final AttributeTableItem attribute) {
		
		final ActionItem[] actionItems;
		
		if(tableName.equals(SUBAREA_TAB)) {
			
			actionItems = actionItemsSubarea;
		}
		else if (isMeasureLayer(attribute)) {
			
			actionItems = actionItemsMeasure;
		} else {
			
			actionItems = actionItemsLayer;
		}
		return actionItems;
	}

	/**
	 * Returns the parsed value of the column whose header equals the metadata description, or 0
	 * when no header matches; a non-numeric value makes Integer.valueOf throw
	 * NumberFormatException.
	 */
	private int getArodId(final AttributeTableItem attribute) {
		
		final String desc = MetaDatabase.getInstance().getDescriptionOfAttribute(SUBAREA_TAB, AROD_ID_COLUMN);
		final ArrayList<String> columnDescriptions = new ArrayList<String>(attribute.getColumns());
		
		int intValue = 0;
		
		for(int i = 0; i < columnDescriptions.size(); i++) {
			
			if(columnDescriptions.get(i).equals(desc)) {
				
				intValue = Integer.valueOf(attribute.getValues().get(i));
				break;
			}
		}
		
		return intValue;
	}

	private void showActionDialog(final AttributeTableItem attribute,
			final ActionItem[] actionItems) {
		
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		
		ListAdapter adapter = new ActionItemAdapter(AttributeTableActivity.this, actionItems);
		dialog.setAdapter(adapter, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int item) {
				
				if (actionItems[item].titleResource == R.string.attribute_table_show_gemeotry) {
					
					onResultItemClick(attribute);
					
				}
				else if (actionItems[item].titleResource == R.string.attribute_table_show_multimedia) {
					if (shouldShowMultimedia(attribute)) {
						showMultimedia(attribute.getTableName(),
								(int) attribute.getColumnId());
					} else {
						Toast.makeText(getApplicationContext(),
								R.string.attribute_table_show_multimedia_no_items, Toast.LENGTH_SHORT).show();						
					}
				}
				else if (actionItems[item].titleResource == R.string.attribute_table_remove_gemeotry) {
					// Removal is refused while a LayerMeasurementTool is running, so two
					// measurement tools never run at once.
					if (isMeasurementInProgress()) {
						Toast.makeText(AttributeTableActivity.this,
								R.string.attribute_table_cannot_remove_gemeotry,
								Toast.LENGTH_SHORT).show();						
					} else {
						// The tool is told to remove the row's geometry before it is executed; the
						// activity then closes with the default RESULT_CANCELED.
						LayerMeasurementTool measurement = new LayerMeasurementTool(
								attribute.getTableName(), attribute.getColumnId());
						measurement.removeSelectedGeometry();
						MapComponent.getInstance().getToolExecutor()
								.executeCustomTool(measurement);
						AttributeTableActivity.this.finish();
					}
				}
				else if (actionItems[item].titleResource == R.string.attribute_table_modify_gemeotry) {
					if (isMeasurementInProgress()) {
						Toast.makeText(AttributeTableActivity.this,
								R.string.attribute_table_cannot_modify_gemeotry,
								Toast.LENGTH_SHORT).show();
					} else {
						// Starts the measurement tool for editing, then returns the row as
						// RESULT_OK so the caller also zooms the map to it.
						LayerMeasurementTool measurement = new LayerMeasurementTool(
								attribute.getTableName(), attribute.getColumnId());
						MapComponent.getInstance().getToolExecutor()
								.executeCustomTool(measurement);
						onResultItemClick(attribute);						
					}
				}
				else if(actionItems[item].titleResource == R.string.forestinfosearchactivity_searchtype_search_subarea) {
					
					// Passes the subarea id parsed from the row together with the database path.
					callForestInfo(getArodId(attribute), AMLDatabase.getInstance().getDbPath());
				}
			}
		});

		AlertDialog alert = dialog.create();
		// A tap outside the dialog dismisses it without an action, and no title bar is shown above
		// the list.
		alert.setCanceledOnTouchOutside(true);
		alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
		alert.show();

	}

	/**
	 * True only when the map component exists, is initialized and its current custom tool is a
	 * LayerMeasurementTool.
	 */
	private boolean isMeasurementInProgress() {
		boolean retVal = false;
		MapComponent mapComponent = MapComponent.getInstance();
		if (mapComponent != null && mapComponent.isInitialized()) {
			CustomMapTool tool = mapComponent.getToolExecutor().getExecutingCustomTool();
			if (tool != null && tool instanceof LayerMeasurementTool) {
				retVal = true;
			}
		}
		return retVal;
	}

	/**
	 * Sums the counts that loadRecords wrote into the multimedia columns; any positive total
	 * allows the multimedia screen to open.
	 */
	private boolean shouldShowMultimedia(AttributeTableItem attribute) {
		int itemsCount = 0;
		for (int i = 0; i < attribute.getTypes().size(); ++i) {
			if (AttributeTypes.isMultimediaAttribute(attribute.getTypes().get(i))) {
				itemsCount += Integer.valueOf(attribute.getValues().get(i));
			}
		}
		return itemsCount > 0;
	}

	/**
	 * The id was narrowed to int by the caller, and the table name and id go out under the extra
	 * keys that SaveMeasuredLayer reads.
	 */
	private void showMultimedia(String tableName, int columnId) {
		Intent intent = new Intent(this, SaveMeasuredLayer.class);

		Bundle bundle = new Bundle();
		bundle.putString("extraLayerName", tableName);
		bundle.putInt("extraPkUid", columnId);
		intent.putExtras(bundle);

		startActivity(intent);
	}
	
	/**
	 * Opens forest information for one subarea in the LITE variant, passing the current screen
	 * orientation so it opens the same way.
	 */
	private void callForestInfo(int arodesIntNum, String dbName) {

		Intent startIntent = new Intent(this, ForestInfoActivity.class);

		startIntent.putExtra("key_arod_id", arodesIntNum);
		startIntent.putExtra("key_db_path", dbName);
		startIntent.putExtra("key_app_type",
				ForestInfoActivity.AppType.LITE.toString());
		startIntent.putExtra(
				REQUESTED_ORIENTATION_KEY,
				ScreenOrientationSetter.getInstance().getOrientation().orientation);

		startActivity(startIntent);
	}

	/**
	 * onCreate overwrites both fields from the intent, so calling this before creation has no
	 * lasting effect.
	 */
	public void setTableName(String tableName, String tableDescription) {
		this.tableName = tableName;
		this.tableDescription = tableDescription;
	}

	/**
	 * The table name and id let the caller find and show the row's geometry on the map.
	 */
	private void onResultItemClick(final AttributeTableItem attribute) {
		
		Intent data = new Intent();
		data.putExtra(TABLE_NAME_KEY, attribute.getTableName());
		data.putExtra(COLUMN_ID_KEY, attribute.getColumnId());
		
		setResult(Activity.RESULT_OK, data);
		AttributeTableActivity.this.finish();
	}
	
	/**
	 * Carries the page, the total row count and the page offset from the background thread to
	 * onPostExecute.
	 */
	private static class ResultData {
		List<AttributeTableItem> attributes;
		int attributeCount;
		int start;
		
		public ResultData(List<AttributeTableItem> attributes,
				int attributeCount, int start) {
			super();
			this.attributes = attributes;
			this.attributeCount = attributeCount;
			this.start = start;
		}
	}
	
	private static class ActionItem {
		
		public final int imageResource;
		public final int titleResource;
		
		public ActionItem(int imageResource, int titleResource) {
			this.imageResource = imageResource;
			this.titleResource = titleResource;
		}
	}
	
	/**
	 * Uses the platform dialog item layout and adds the action's icon to the left of its title.
	 */
	private class ActionItemAdapter extends ArrayAdapter<ActionItem> {

		public ActionItemAdapter(Context context, ActionItem[] actionItems) {
			super(context, android.R.layout.select_dialog_item, android.R.id.text1, actionItems);
		}
		
		@Override
		public android.view.View getView(int position, android.view.View convertView,
				android.view.ViewGroup parent) {
			
			View v = super.getView(position, convertView, parent);

			TextView tv = (TextView) v.findViewById(android.R.id.text1);
			ActionItem actionItem = getItem(position);
			tv.setCompoundDrawablesWithIntrinsicBounds(actionItem.imageResource, 0, 0, 0);
			tv.setText(actionItem.titleResource);
			// Converts 6 dip to pixels with rounding; for example, density 1.5 gives 9.5, which
			// truncates to 9.
			int dp5 = (int) (COMPOUND_DRAWABLE_PADDING_DIP
					* getResources().getDisplayMetrics().density + 0.5f);
			tv.setCompoundDrawablePadding(dp5);

			return v;
		};		
	}
}
