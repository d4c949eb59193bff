/*
 * Shows the results of a map identification as an expandable list. setItems turns each found
 * geometry into a group holding its attribute values, an optional set of linked image ids, and a
 * length and area measured after reprojecting to PL1992. The adapter gives every group exactly one
 * child: a table rebuilt on each bind from that group's items, with extra rows for dimensions and
 * multimedia. Thumbnails flow through the shared thumbnails cache. Rows first read stored
 * thumbnails from the database, and a background ThumbnailMaker generates missing ones and stores
 * them back. Its completion invalidates the adapter so rows rebind and pick them up. Expanding a
 * group or dismissing the dialog cancels any running generation, and dismissal also empties the
 * cache.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.MultiLineString;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.AttributeTypes;
import pl.com.norveno.android.amldata.GeometryWithDataRowList;
import pl.com.norveno.android.amldata.MetaAttribute;
import pl.com.norveno.android.geo.GeometryType;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mlas.commons.AppProperties;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.dialogs.commands.ShowNoActivityForIntentDialogCommand;
import pl.com.norveno.android.libs.mlasextension.maptools.measurementtool.LayerMeasurementTool;
import pl.com.norveno.android.libs.mlasextension.maptools.measurementtool.LayerMeasurementToolPanels;
import pl.com.norveno.android.libs.mlasextension.multimedia.views.ImageItem;
import pl.com.norveno.android.mapschema.MapLayer;
import pl.com.norveno.android.mapschema.MapSchema;
import pl.com.norveno.android.mapview.MapComponent;

/**
 * Retained dialog fragment listing identified map objects; because the instance is retained,
 * objects and thumbnails outlive a rebuilt view.
 */
public class IdentifiedObjectsInfoDialog extends SherlockDialogFragment {

	
	private ExpandableListView exList;
	/**
	 * Groups shown in the list, one per identified object; filled by setItems and shared by
	 * reference with the adapter.
	 */
	private List<GroupItem> objects;
	private ExpandableAdapter exAdpt;
	private MapComponent mapComponent;
	/**
	 * Background task generating missing thumbnails; at most one is started at a time through
	 * loadThumbnails, and it is null or finished when idle.
	 */
	private ThumbnailMaker thumbnailMaker;
	/**
	 * Thumbnail cache keyed by image id: no entry means not yet known, an empty array marks an
	 * image that could not be read or decoded, anything else is encoded image bytes. Created only
	 * when some object has linked images, so the image rows that use it find it non-null.
	 */
	private SparseArray<byte[]> thumbnails;

	/**
	 * Keeps at most one group open: expanding one collapses all others, and first cancels
	 * thumbnail generation so work queued for the previously open group stops.
	 */
	private ExpandableListView.OnGroupExpandListener onGroupExpand = new ExpandableListView.OnGroupExpandListener() {

		@Override
		public void onGroupExpand(int groupPosition) {

			cancelThumbnailMaker();

			for (int i = 0; i < objects.size(); i++) {
				if(i != groupPosition) {
					exList.collapseGroup(i);
				}
			}
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.identification_dialog, container);
		// Retaining the instance keeps objects and thumbnails across configuration changes while
		// the view itself is rebuilt in each onCreateView.
		setRetainInstance(true);

		if (objects == null) {
			objects = new ArrayList<GroupItem>();
		}
		
		mapComponent = MapComponent.getInstance();
		getDialog().setTitle(getString(R.string.object_identification_title));

		exList = (ExpandableListView) view.findViewById(R.id.identification_ExpandableList);
		exAdpt = new ExpandableAdapter();
		exList.setOnGroupExpandListener(onGroupExpand);
		exAdpt.addItems(objects);
		exList.setAdapter(exAdpt);
		// Opens the first object's details immediately; this also runs the expand listener.
		exList.expandGroup(0);

		return view;
	}

	@Override
	public void onDestroyView() {
		
		// DialogFragment registers itself as the dialog's dismiss listener; clearing it on a
		// retained instance keeps the teardown of the dialog during a configuration change from
		// reaching onDismiss and discarding the cache.
		if (getDialog() != null && getRetainInstance()) {
			getDialog().setOnDismissListener(null);
		}
		super.onDestroyView();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Stops generation and drops the cached thumbnail bytes when the dialog closes; the map
		// object itself is kept and refilled on demand.
		cancelThumbnailMaker();

		if (thumbnails != null) {
			thumbnails.clear();
		}

		super.onDismiss(dialog);
	}
	
	/**
	 * Builds one GroupItem per search result and appends it to objects. dataValues[0] holds the
	 * layer name, and the following entries pair with the layer's meta attributes shifted by one.
	 * The adapter holds this same list and is not notified here, so results are expected before
	 * the view is created.
	 */
	public void setItems(GeometryWithDataRowList searchResult, MapSchema mapSchema) {
		
		List<ChildItem> childItems = new ArrayList<ChildItem>();
		if (objects == null) {
			objects = new ArrayList<GroupItem>();
		}
		
        for (int j = 0; j < searchResult.size(); j++) {
        	
    		childItems = new ArrayList<ChildItem>();
    		String layerName = searchResult.get(j).dataValues[0];
    		String title = getDescriptionOfLayer(layerName,mapSchema);
    		ArrayList<MetaAttribute> metaAttrs = mapSchema.getAmlLayersAttributes(layerName);

    		// For dataValues of length 5, k runs 1..3, pairing values 1, 2 and 3 with meta
    		// attributes 0, 1 and 2; the last value is not read.
    		for (int k = 1; k < searchResult.get(j).dataValues.length-1; k++) {
    			childItems.add(new ChildItem(metaAttrs.get(k-1).attrDescription, searchResult.get(j).dataValues[k],
						metaAttrs.get(k-1).attrName, metaAttrs.get(k-1).attrType, null));
    		}

 // Pobranie zdjęć

    		int pkUid = 0;

    		// Finds the primary key by attribute name; if absent, pkUid stays 0 and the lookups
    		// below use 0. The value must parse as an integer, or valueOf throws
    		// NumberFormatException.
    		for (ChildItem childItem : childItems) {
    			if (childItem.getAttrName().equals("PK_UID")) {
    				pkUid = Integer.valueOf(childItem.getValue());
    				break;
    			}
    		}

    		// Images are linked through the geometry's GUID, so an object with no GUID gets no
    		// image row.
    		String geomGuid = AMLDatabase.getInstance().getGeometryGuid(layerName, pkUid);
    		if (geomGuid != null && geomGuid.length() > 0) {
				final ArrayList<Integer> imageIds = AMLDatabase.getInstance().getImagesIds(layerName, geomGuid);

    			if (imageIds != null && imageIds.size() > 0) {
    				// A child with image ids and no value or type becomes the thumbnail strip in
    				// prepareRow; its empty title keeps it from being skipped as a PK_UID row.
    				ChildItem child = new ChildItem("", null, null, null, imageIds);
    				childItems.add(child);

    				// Created lazily here so that loadThumbnails, reached only for such image
    				// children, can use the cache without a null check.
    				if (thumbnails == null)
    					thumbnails = new SparseArray<byte[]>();

    			}
    		}

// Obliczenie rozmiaru obiektów

			Geometry geom = searchResult.get(j).geometry;
			// The geometry is tagged with the map's reference system, so the branches below pick a
			// reprojection from the map's settings, not from the stored data.
			geom.setSRID(MapComponent.getInstance().getMapViewSettings().getMapReferenceSystem().getSRID());
		   	SRSTransformation trans = null;
			if (geom.getSRID() == SpatialReferenceSystem.Google.srid) {
				trans = new SRSTransformation(SpatialReferenceSystem.Google.srid, SpatialReferenceSystem.PL1992.srid);
			}
			else if (geom.getSRID() == SpatialReferenceSystem.OpenStreetMap.srid) {
				trans = new SRSTransformation(SpatialReferenceSystem.OpenStreetMap.srid, SpatialReferenceSystem.PL1992.srid);
			}
			else if (geom.getSRID() == SpatialReferenceSystem.WGS84.srid) {
				trans = new SRSTransformation(SpatialReferenceSystem.WGS84.srid, SpatialReferenceSystem.PL1992.srid);
			}
			
			// Only Google, OpenStreetMap and WGS84 geometries are reprojected to PL1992; any other
			// system keeps its coordinates, and length and area are then taken in those.
			if (trans != null) {
				// JTS type names such as "MultiPolygon" are upper-cased to match constants like
				// MULTIPOLYGON; the English locale keeps that mapping independent of the device
				// language.
				switch (GeometryType.valueOf(geom.getGeometryType().toUpperCase(Locale.ENGLISH))) {
				case POLYGON :
					geom = trans.getTransformation().transform((Polygon) geom);
					break;
				case MULTIPOLYGON :
					geom = trans.getTransformation().transform((MultiPolygon) geom);
					break;
				case POINT :
					geom = trans.getTransformation().transform((Point) geom);
					break;
				case LINESTRING :
					geom = trans.getTransformation().transform((LineString) geom);
					break;
				case MULTILINESTRING :
					geom = trans.getTransformation().transform((MultiLineString) geom);
					break;
				}
    		}
			// For a polygon getLength is the perimeter; a line has zero area and a point has zero
			// length and area, which addDimensionRows uses to pick its rows.
			Double lenght = geom.getLength();
			Double area = geom.getArea();
			
			objects.add(new GroupItem(title, layerName, isMeasureLayer(mapSchema, layerName), childItems, pkUid, lenght, area));
        }
	}

	/**
	 * True only when a measured layer has this name and its type's string form ends with
	 * "measure"; this decides whether edit and remove buttons appear.
	 */
	private boolean isMeasureLayer(MapSchema mapSchema, String layerName) {
		List<MapLayer> measureLayer = mapSchema.getMeasuredLayers();
		for (MapLayer mapLayer : measureLayer) {
			if (mapLayer.getName().equals(layerName) && mapLayer.getType().toString().endsWith("measure")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Searches visible AML vector and visible measure layers and returns the description with its
	 * first character upper-cased, e.g. "roads" becomes "Roads"; a layer not found gives an empty
	 * title.
	 */
	private String getDescriptionOfLayer(String layer,MapSchema mapSchema) {
		List<MapLayer> layers = new ArrayList<MapLayer>(mapSchema.getVisibleAmlVectorGeometries());
		layers.addAll(mapSchema.getVisibleMeasureLayers());
		for (MapLayer mapLayer : layers) {
			if(mapLayer.getName().equals(layer))
				return mapLayer.getDescription().substring(0, 1).toUpperCase(Locale.ENGLISH) + mapLayer.getDescription().substring(1);
		}
		return "";
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void loadThumbnails(ArrayList<Integer> imageIds) {
		
		ArrayList<Integer> imageIdsToLoad = new ArrayList<Integer>();
		for (Integer imageId : imageIds)
			// Znajdź te bez miniaturki w cache'u
			if (thumbnails.get(imageId) == null)
				imageIdsToLoad.add(imageId);
		
		ArrayList<Integer> mustMakeIds = new ArrayList<Integer>();
		
		if (imageIdsToLoad.size() > 0) {
			SparseArray<byte[]> thumbs = AMLDatabase.getInstance().getThumbnails(imageIdsToLoad);
			
			// Dopisz to co załadowane, resztę będziemy musieli stworzyć
			for (Integer imageId : imageIdsToLoad)
				if (thumbs.get(imageId) != null)
					thumbnails.put(imageId, thumbs.get(imageId));
				else 
					mustMakeIds.add(imageId);
		}
		
		if (mustMakeIds.size() > 0)
			if (!isThumbnailMakerWorking()) {
				thumbnailMaker = new ThumbnailMaker(getActivity().getResources().getDisplayMetrics().density);
				// On Honeycomb and later the thread pool executor runs the task alongside other
				// AsyncTasks; older releases only offer execute.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
					thumbnailMaker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mustMakeIds.toArray(new Integer[mustMakeIds.size()]));
				else
					thumbnailMaker.execute(mustMakeIds.toArray(new Integer[mustMakeIds.size()]));
			} 
	}

	/**
	 * PENDING counts as working so a task created but not yet started is neither duplicated nor
	 * left uncancelled.
	 */
	private boolean isThumbnailMakerWorking() {
		return  thumbnailMaker != null &&
				(	thumbnailMaker.getStatus() == AsyncTask.Status.RUNNING ||
					thumbnailMaker.getStatus() == AsyncTask.Status.PENDING);
	}

	private void cancelThumbnailMaker() {
		// Cancels with interruption and forgets the task; a cancelled task skips onPostExecute, so
		// its failed ids stay unmarked and are tried again later.
		if (isThumbnailMakerWorking()) {
			thumbnailMaker.cancel(true);
			thumbnailMaker = null;
		}
	}

	/**
	 * Generates thumbnails for the given ids on a background thread and stores them in the
	 * database, not in the cache; only failures reach the cache, on the UI thread.
	 */
	private class ThumbnailMaker extends AsyncTask<Integer, Void, Void> {
		
		/**
		 * Display density used to turn the fixed 64dp thumbnail edge into pixels.
		 */
		private float density;
		/**
		 * Ids whose image was missing or undecodable; written on the background thread and read
		 * only in onPostExecute, after the work is done.
		 */
		private ArrayList<Integer> failedIds = new ArrayList<Integer>();

		public ThumbnailMaker(float density) {
			this.density = density;
		}

		@Override
		protected Void doInBackground(Integer... params){
			
			Log.d("ThumbnailMaker", "start");
			// The task writes thumbnails to the database; onPostExecute marks ids whose image is
			// missing or cannot be decoded with an empty array so they are not retried, and the
			// rest of the in-memory cache is refilled when rows are rebound.
			for (Integer imageId : params) {
				byte[] image;
				Bitmap bmp = null;
				Bitmap thumb = null;
				
				try {
				
					// Pobierz zdjęcie z bazy
					image = AMLDatabase.getInstance().getImage(imageId);
					// A missing or empty image skips only this id; it is marked so it is not retried.
					if (isCancelled())
						return null;
					if (image == null || image.length == 0) {
						failedIds.add(imageId);
						continue;
					}
					
					// Przeskaluj do 64dp (podgląd)
					bmp = BitmapFactory.decodeByteArray(image, 0, image.length);
					// decodeByteArray returns null for bytes it cannot decode, so such ids are
					// marked as failed as well.
					if (bmp == null) {
						failedIds.add(imageId);
						continue;
					}
					// Rounds dp to pixels: density 2.0 gives 64*2+0.5 = 128.5, truncated to 128;
					// density 1.5 gives 96.5, so 96. The image is stretched to that square without
					// filtering.
					int sizeInPixels = (int) (64 * density + 0.5f);
					// Checked again before the costly scaling so a cancelled task stops promptly.
					if (isCancelled()) return null;
					thumb = Bitmap.createScaledBitmap(bmp, sizeInPixels, sizeInPixels, false);
					
					// Zapisz jako PNG
					ByteArrayOutputStream thumbStream = new ByteArrayOutputStream();
					// PNG is lossless, so the quality argument does not change the output.
					thumb.compress(Bitmap.CompressFormat.PNG, 100, thumbStream);
					// The stored thumbnail reaches the list only when a later loadThumbnails call
					// reads it through getThumbnails.
					boolean result = AMLDatabase.getInstance().addThumbnail(imageId, thumbStream.toByteArray());
					Log.d("ThumbnailMaker", "thumbnail added? " + String.valueOf(result));
				} finally {
					// Both bitmaps are recycled on every exit from the iteration, including
					// continue and cancel returns, since only the PNG bytes are kept.
					if (bmp != null)
						bmp.recycle();
					if (thumb != null)
						thumb.recycle();
				}
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread, so the shared cache is written without racing the adapter's
			// binding.
			for (Integer imageId : failedIds)
				thumbnails.put(imageId, new byte[0]);
			// The rebind calls getChildView again, whose image strip runs loadThumbnails and reads
			// the newly stored thumbnails.
			exAdpt.notifyDataSetInvalidated();
			super.onPostExecute(result);
		}
	}

	/**
	 * Adapter in which every group has a single child view, a table with all attribute, multimedia
	 * and dimension rows of that object.
	 */
	private class ExpandableAdapter extends BaseExpandableListAdapter {

		/**
		 * MIME wildcards sent with ACTION_VIEW so any viewer for that kind of media can open the
		 * file.
		 */
		private static final String ITEM_TYPE_IMAGE = "image/*";
		private static final String ITEM_TYPE_VIDEO = "video/*";
		private static final String ITEM_TYPE_AUDIO = "audio/*";

		private List<GroupItem> groupItems;
		
		public void addItems(List<GroupItem> catList) {
			groupItems = catList;
		}

		/**
		 * Children are not modelled as objects; getChildView reads the group's item list directly.
		 */
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return null;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

			View v = null;
			ViewGroup item = null;
			List<ChildItem> cItems = groupItems.get(groupPosition).getItemList();

			final LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

			// Both branches inflate a fresh child layout, since getViewGroupChild inflates when
			// convertView is null. The table is therefore rebuilt on each bind, and rows are never
			// appended to a reused view.
			if (convertView == null) {
				item = getViewGroupChild(convertView, parent);
				TableLayout table = (TableLayout) item.findViewById(R.id.identification_child_table);
				table.setBackgroundColor(Color.WHITE);
				for(int i = 0; i < cItems.size(); i++) {
					// The title comes from the attribute description, so this hides rows whose
					// description is "PK_UID".
					if (!cItems.get(i).getTitle().equals("PK_UID")) {
						table.addView(prepareRow(layoutInflater, cItems.get(i)));
					}
				}
				// Dimension rows always come after the attribute and image rows.
				addDimensionRows(layoutInflater,table,groupItems.get(groupPosition));
			}
			else {
				item = (ViewGroup) layoutInflater.inflate(R.layout.identification_child_row, null);
				TableLayout table = (TableLayout) item.findViewById(R.id.identification_child_table);
				table.setBackgroundColor(Color.WHITE);
				for(int i = 0; i < cItems.size(); i++) {
					if (!cItems.get(i).getTitle().equals("PK_UID")) {
						table.addView(prepareRow(layoutInflater, cItems.get(i)));
					}
				}
				addDimensionRows(layoutInflater,table,groupItems.get(groupPosition));
			}
			v = item;

			return v;
		}

		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		private TableRow prepareRow(LayoutInflater layoutInflater, ChildItem childItem) {
			TableRow tableRow = null;

			
			if (childItem.getImages() == null) {
				if (childItem.getAttrType().equals(AttributeTypes.PHOTO)) {
					tableRow = (TableRow) layoutInflater.inflate(R.layout.identification_table_images_row, null);
					LinearLayout imagesLayout = ((LinearLayout) tableRow.findViewById(R.id.identification_table_row_images_layout));
					// The value holds relative paths split on ';', resolved against the multimedia
					// folder beside the database file; "a.jpg;b.jpg" gives two items.
					final ArrayList<String> imagePaths = StringUtils.splitStringByChar(childItem.value, ';');

					final File multimediaDir = new File(new File(AppProperties.getInstance().getDbPath()).getParent(), getString(R.string.multimedia_dir));
					
					for (final String imageRelativePath : imagePaths) {
						ImageItem imageItem = new ImageItem(getActivity());
						// Photos, movies and recordings each pass their own second argument to
						// setImage.
						imageItem.setImage(new File(multimediaDir,imageRelativePath), 1);
						imageItem.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								openFullItem(new File(multimediaDir, imageRelativePath),ITEM_TYPE_IMAGE);
							}
						});
						imagesLayout.addView(imageItem);

					}
					TextView title = ((TextView) tableRow.findViewById(R.id.identification_table_row_images_title));
					title.setText(childItem.getTitle());

				} else if (childItem.getAttrType().equals(AttributeTypes.MOVIE)) {
					tableRow = (TableRow) layoutInflater.inflate(R.layout.identification_table_images_row, null);
					LinearLayout imagesLayout = ((LinearLayout) tableRow.findViewById(R.id.identification_table_row_images_layout));
					// Same path handling as photos; a click opens the file as video.
					final ArrayList<String> videoPaths = StringUtils.splitStringByChar(childItem.value, ';');
					
					final File multimediaDir = new File(new File(AppProperties.getInstance().getDbPath()).getParent(), getString(R.string.multimedia_dir));
					
					for (final String videoRelativePath : videoPaths) {						
						ImageItem videoItem = new ImageItem(getActivity());						
						videoItem.setImage(new File(multimediaDir,videoRelativePath), 2);
						
						videoItem.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								openFullItem(new File(multimediaDir, videoRelativePath),ITEM_TYPE_VIDEO);
							}
						});
						imagesLayout.addView(videoItem);
					}
					TextView title = ((TextView) tableRow.findViewById(R.id.identification_table_row_images_title));
					title.setText(childItem.getTitle());

				} else if (childItem.getAttrType().equals(AttributeTypes.RECORD)) {
					tableRow = (TableRow) layoutInflater.inflate(R.layout.identification_table_images_row, null);
					LinearLayout imagesLayout = ((LinearLayout) tableRow.findViewById(R.id.identification_table_row_images_layout));
					// Recordings follow the same pattern and open as audio.
					final ArrayList<String> recordPaths = StringUtils.splitStringByChar(childItem.value, ';');
					
					final File multimediaDir = new File(new File(AppProperties.getInstance().getDbPath()).getParent(), getString(R.string.multimedia_dir));
					
					for (final String recordRelativePath : recordPaths) {
						ImageItem recordItem = new ImageItem(getActivity());
						recordItem.setImage(new File(multimediaDir,recordRelativePath), 3);
						recordItem.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								openFullItem(new File(multimediaDir, recordRelativePath),ITEM_TYPE_AUDIO);

							}
						});
						imagesLayout.addView(recordItem);
					}
					TextView title = ((TextView) tableRow.findViewById(R.id.identification_table_row_images_title));
					title.setText(childItem.getTitle());

				} else {
					tableRow = (TableRow) layoutInflater.inflate(R.layout.identification_table_row, null);

					TextView title = ((TextView) tableRow.findViewById(R.id.identification_table_row_title));
					TextView value = ((TextView) tableRow.findViewById(R.id.identification_table_row_value));

					title.setText(childItem.getTitle());
					value.setText(childItem.value);
					
					// żeby TextView z SCO_MARQUEE zaczał się przesuwać
					value.setSelected(true); 
				}
			} else {
				tableRow = (TableRow) layoutInflater.inflate(R.layout.identification_table_images_row, null);
				LinearLayout imagesLayout = ((LinearLayout) tableRow.findViewById(R.id.identification_table_row_images_layout));
				// 12dp of left padding in pixels, e.g. 24 px at density 2.0.
				int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1 * 12, getActivity().getResources().getDisplayMetrics());
				// Loading first lets addImagesToLayout show every thumbnail already stored, while
				// missing ones are generated for a later rebind.
				loadThumbnails(childItem.getImages());
				addImagesToLayout(imagesLayout, childItem);
				imagesLayout.setPadding(padding, imagesLayout.getPaddingTop(), imagesLayout.getPaddingRight(), imagesLayout.getPaddingBottom());
				
			}

			return tableRow;
		}
		
		/**
		 * Opens a multimedia file in an external viewer. If no activity resolves the intent, a
		 * dialog offers the matching external intent; a missing file gives an error alert naming
		 * it.
		 */
		private void openFullItem(File fileToOpen, String itemType) {
			if (fileToOpen.exists()) {
				Intent playMovie = new Intent(Intent.ACTION_VIEW);
				playMovie.setDataAndType(Uri.fromFile(fileToOpen), itemType);
				// Querying first avoids ActivityNotFoundException from startActivity when nothing
				// handles the type.
				List<ResolveInfo> activities = getActivity().getPackageManager().queryIntentActivities(playMovie,PackageManager.MATCH_DEFAULT_ONLY);
				
				if(activities.size() > 0) {
					getActivity().startActivity(playMovie);
				} 
				else {
					// Stays null only for a type other than the three constants, which no caller
					// here passes.
					NoActivityForIntentDialog.ExternalIntents[] intentTypes = null;
					if(itemType.equals(ITEM_TYPE_AUDIO)) {
						intentTypes = new NoActivityForIntentDialog.ExternalIntents[] {NoActivityForIntentDialog.ExternalIntents.PLAY_AUDIO};
					}
					else if(itemType.equals(ITEM_TYPE_IMAGE)) {
						intentTypes = new NoActivityForIntentDialog.ExternalIntents[] {NoActivityForIntentDialog.ExternalIntents.OPEN_PHOTO};
					}
					else if(itemType.equals(ITEM_TYPE_VIDEO)) {
						intentTypes = new NoActivityForIntentDialog.ExternalIntents[] {NoActivityForIntentDialog.ExternalIntents.PLAY_MOVIE};
					}
					new ShowNoActivityForIntentDialogCommand(getActivity().getFragmentManager(),intentTypes).executeCommand();
				}
			}
			else {
				showNoFileError(fileToOpen.getName());
			}
		}
		
		protected void showNoFileError(String fileName) {
	        AlertDialog.Builder dialog;
	        String text;
	        // The string resource is a format pattern that takes the file name.
	        text = String.format(Locale.ENGLISH, 
	        		getResources().getString(R.string.gps_measurment_save_layer_multimedia_tab_no_file_error), 
        				   fileName);
		        dialog = new AlertDialog.Builder(getActivity())
		        		.setIcon(R.drawable.ic_action_warning)
		                .setMessage(text)
		                .setNeutralButton(R.string.ok, null);
		    
		        AlertDialog alert = dialog.create();
		        alert.setCanceledOnTouchOutside(true);
		        alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
		        alert.show();
		}
 
		/**
		 * Shows a progress bar while none of the object's images has a cache entry. Then it adds a
		 * clickable ImageView for each non-empty cached thumbnail, in id order. Ids with no entry
		 * or a failure marker get no view.
		 */
		@SuppressLint("NewApi")
		private void addImagesToLayout(LinearLayout parentLayout, ChildItem childItem) {
			
			if (!hasAnyThumbnails(childItem.getImages())) {
				ProgressBar pb = new ProgressBar(getActivity());
				parentLayout.addView(pb);
			}

			// 8dp top and 4dp side padding in pixels, e.g. 16 and 8 px at density 2.0.
			int topPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8 * 1, getActivity().getResources().getDisplayMetrics());
			int imageViewPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4 * 1, getActivity().getResources().getDisplayMetrics());
			
			for (int i = 0; i < childItem.getImages().size(); i++) {
				final int key = childItem.getImages().get(i);
				
				final byte[] thumb = thumbnails.get(key);
				
				if (thumb != null && thumb.length > 0) {
					ImageView image = new ImageView(getActivity());
					image.setPadding(imageViewPadding, topPadding, imageViewPadding, image.getPaddingBottom());
					
					Bitmap bmp = BitmapFactory.decodeByteArray(thumb, 0, thumb.length);
					image.setImageBitmap(bmp);
					
					image.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Opens the full image in its own dialog, keyed by image id;
							// commitAllowingStateLoss avoids an exception if the click comes after
							// the activity saved its state.
							IdentifiedObjectImageDialog dialog = new IdentifiedObjectImageDialog();
							Bundle bundle = new Bundle();
							bundle.putInt("IdentifiedObjectImageKey", key);
							dialog.setArguments(bundle);
							FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
							transaction.add(dialog, "IdentifiedObjectImageKey");
							transaction.commitAllowingStateLoss();
						}
					});
					
					parentLayout.addView(image);
				}
			}
			
		}
		
		/**
		 * True once any id has a cache entry, failure markers included; if every image failed, the
		 * progress bar goes away and no image is shown.
		 */
		private boolean hasAnyThumbnails(ArrayList<Integer> ids) {
			
			if (thumbnails != null) {
				for (Integer id : ids)
					if (thumbnails.get(id) != null)
						return true;
			}
			
			return false;
		}

		/**
		 * A non-zero area, as for polygons, adds perimeter and area rows; otherwise a non-zero
		 * length, as for lines, adds one length row; points add none.
		 */
		private void addDimensionRows(LayoutInflater layoutInflater, ViewGroup vT, GroupItem item) {
			if(item.getArea() != 0)	{
				// The DOUBLE type sends these rows to the plain title and value layout in
				// prepareRow.
				vT.addView(prepareRow(layoutInflater, new ChildItem(getString(R.string.object_identification_polygon_lenght),LayerMeasurementToolPanels.getLengthWithUnit(item.getLenght()), null, AttributeTypes.DOUBLE, null)));
				vT.addView(prepareRow(layoutInflater, new ChildItem(getString(R.string.object_identification_polygon_area),LayerMeasurementToolPanels.getAreaWithUnit(item.getArea()), null, AttributeTypes.DOUBLE, null)));
			}
			else if( item.getLenght() != 0) {
				vT.addView(prepareRow(layoutInflater, new ChildItem(getString(R.string.object_identification_line_lenght),LayerMeasurementToolPanels.getLengthWithUnit(item.getLenght()), null, AttributeTypes.DOUBLE, null)));
			}
		}
		/**
		 * Reuses convertView when it is a ViewGroup; otherwise inflates the child layout.
		 */
		private ViewGroup getViewGroupChild(View convertView, ViewGroup parent) {
			if(!(convertView instanceof ViewGroup)) {
				Context context = parent.getContext();
				LayoutInflater factory = LayoutInflater.from(context);
				ViewGroup item = (ViewGroup) factory.inflate(R.layout.identification_child_row, null);
				convertView = item;
			}
			return (ViewGroup) convertView;
		}
		
		
		
		@Override
		public int getChildrenCount(int groupPosition) {
			return 1;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return groupItems.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return groupItems.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			View view = getViewGroupGroup(convertView, parent);
			// A position past the end of the list returns the row unbound.
			if (groupItems.size() > groupPosition) {
				final GroupItem cat = groupItems.get(groupPosition);
				TextView textView = (TextView) view.findViewById(R.id.identification_group_text);
				ImageButton editButton = (ImageButton) view.findViewById(R.id.identification_group_edit);
				// Buttons in a group row are made non-focusable so the row still receives the
				// click that expands or collapses it.
				editButton.setFocusable(false);
				editButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Hands the object's layer and primary key to the measurement tool for
						// editing, then closes this dialog.
						LayerMeasurementTool myTool = new LayerMeasurementTool(cat.getLayerName(),cat.getPkUid());
						mapComponent.getToolExecutor().executeCustomTool(myTool);
						getDialog().dismiss();
					}
				});
				
				final ImageButton removeButton = (ImageButton) view.findViewById(R.id.identification_group_remove);
				removeButton.setFocusable(false);
				removeButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						LayerMeasurementTool myTool = new LayerMeasurementTool(cat.getLayerName(),cat.getPkUid());
						// Same tool, but told to remove the selected geometry before it runs.
						myTool.removeSelectedGeometry();
						mapComponent.getToolExecutor().executeCustomTool(myTool);
						getDialog().dismiss();
					}
				});
				
				// Edit and remove are offered only for objects on measurement layers.
				editButton.setVisibility(cat.isMeasurementLayer() ? View.VISIBLE : View.GONE);
				removeButton.setVisibility(cat.isMeasurementLayer() ? View.VISIBLE : View.GONE);
				textView.setText(cat.getTitle());
			}
			return view;
		}
		/**
		 * Any non-null convertView is reused; only null leads to inflation.
		 */
		private View getViewGroupGroup(View convertView, ViewGroup parent) {
			if(!(convertView instanceof View)) {
				Context context = parent.getContext();
				LayoutInflater factory = LayoutInflater.from(context);
				View item = factory.inflate(R.layout.identification_group_row, null);
				convertView = item;
			}
			return (View) convertView;
		}

		/**
		 * Ids are list positions, which shift when the list changes, so they are not stable.
		 */
		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

	}

	/**
	 * One entry of a group: either an attribute row, with imageIds null, or the single image
	 * holder added by setItems, with empty title, null value and type, and the linked ids.
	 */
	private class ChildItem {
		private String title;
		private String value;
		private String attrName;
		private AttributeTypes attrType;
		/**
		 * Database image ids; non-null only on the image holder, which makes prepareRow draw
		 * thumbnails.
		 */
		private ArrayList<Integer> imageIds;

		public ArrayList<Integer> getImages() {
			return imageIds;
		}

		public String getTitle() {
			return title;
		}

		public String getValue() {
			return value;
		}

		public String getAttrName() {
			return attrName;
		}

		public AttributeTypes getAttrType() {
			return attrType;
		}

		public ChildItem(String title, String value, String attrName, AttributeTypes attrType, ArrayList<Integer> imageIds) {
			this.title = title;
			this.value = value;
			this.attrName = attrName;
			this.imageIds = imageIds;
			this.attrType = attrType;
		}
	}

	/**
	 * One identified object: title, layer, primary key, child rows, and the length and area
	 * computed in setItems.
	 */
	private class GroupItem {
		private List<ChildItem> itemList = new ArrayList<ChildItem>();
		private String title;
		private String layerName;
		/**
		 * Set from isMeasureLayer; controls the edit and remove buttons.
		 */
		private boolean isMeasurementLayer;
		private Double lenght;
		private Double area; 
		/**
		 * Primary key read from the PK_UID attribute, or 0 if the object had none.
		 */
		private long PK_UID;
		
		public GroupItem(String title, String layerName, boolean isMeasurementLayer, List<ChildItem> childItems, long pkUid, Double lenght, Double area) {
			this.title = title;
			this.layerName = layerName;
			this.isMeasurementLayer = isMeasurementLayer;
			this.lenght = lenght; 
			this.area = area;
			itemList = childItems;
			this.PK_UID = pkUid;
		}

		public List<ChildItem> getItemList() {
			return itemList;
		}

		public boolean isMeasurementLayer() {
			return isMeasurementLayer;
		}

		public String getTitle() {
			return title;
		}
		
		public String getLayerName() {
			return layerName;
		}

		public long getPkUid() {
			return PK_UID;
		}

		public Double getArea() {
			return area;
		}
		public Double getLenght() {
			return lenght;
		}
		
	}

}
