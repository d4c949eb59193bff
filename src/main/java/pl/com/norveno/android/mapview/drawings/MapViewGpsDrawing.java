/*
 * Draws the current GPS position on the map canvas as a small dot and, for a valid packet, an
 * accuracy circle around it. Each frame reads the last GPS packet from the GPS component; a valid
 * one is transformed from WGS84 to the map's SRID and cached with its accuracy and time, so the
 * last fix can stay on screen, in red, while later packets are invalid, until its time is over 10
 * s old. Paints and dip sizes come from the map view's display metrics, built at construction if a
 * view exists and again whenever the MapComponent reports a new map view.
 */
package pl.com.norveno.android.mapview.drawings;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import java.util.Date;

import pl.com.norveno.android.geo.MapPoint;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.geo.SpatialReferenceSystem;
import pl.com.norveno.android.gps.GpsMapComponent;
import pl.com.norveno.android.libs.gps.data.GpsAccuracy;
import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapView;
import pl.com.norveno.android.mapview.MapViewSettings;

public class MapViewGpsDrawing implements MapViewDrawing {

	final static boolean DEBUG = false;
	final static String TAG = MapViewGpsDrawing.class.getSimpleName();
	private static final long LAST_LOCATION_EXPIRE_TIME = 10000;// in milliseconds
	private final static int VALID_LOCATION_COLOR = Color.parseColor("#00A000");
	private final static int INVALID_LOCATION_COLOR = Color.RED;
	private final static int VALID_ACCURACY_COLOR = Color.CYAN;
	private final static double PDOP_TO_ACCURACY_RADIUS = 6;

	private Paint validLocationPaint;
	private Paint invalidLocationPaint;
	private Paint validAccuracyFillPaint;
	private Paint accuracyStrokePaint;
	private Paint invalidAccuracyFillPaint;
	private Paint invalidAccuracyStrokePaint;

	private float dipGpsCircleRadius;

	/**
	 * Cached position in map SRS coordinates; it outlives single frames and is cleared only when
	 * it has expired and the current packet is invalid.
	 */
	private MapPoint lastLocation = null; 
	private GpsAccuracy lastLocationAccuracy = null;
	private Long lastLocationTime = null;
	private final MapComponent mapComponent;

	/**
	 * Rebuilds the paints for each new map view; a null view is ignored and the old paints stay.
	 */
	private MapComponent.OnMapViewChangeListener mapComponentMapViewChangeListener 
	= new MapComponent.OnMapViewChangeListener() {
		@Override
		public void onMapViewChange(MapView mapView) {
			if (mapView != null) { 
				prepareMapViewRelatedProperties(mapView);
			}
		}
	};

	public MapViewGpsDrawing(MapComponent mapComponent) { 
		super();
		this.mapComponent = mapComponent;
		// With no view yet, the paints are left for the listener to build once a view arrives.
		if (mapComponent.getMapView()!= null) { 
			prepareMapViewRelatedProperties(mapComponent.getMapView());
		}
		mapComponent.registerOnMapViewChangeListener(mapComponentMapViewChangeListener);
	}

	@Override
	public boolean isEnabled() {
		return mapComponent.getGpsComponent().isLocalizationEnabled();
	}

	@Override
	public void drawOnCanvas(Canvas canvas) {

		final GpsMapComponent gpsComponent = mapComponent.getGpsComponent();
		final GpsPacketData lastGpsPacket = gpsComponent.getLastGpsPacket();

		if (lastGpsPacket != null) {

			boolean isValidLocation = gpsComponent.isValidLocationPacket(lastGpsPacket, true);
			if (isValidLocation) {
				final SRSTransformation srsTransform = new SRSTransformation(
						SpatialReferenceSystem.WGS84.srid, 
						MapComponent.getInstance().getMapSchema().getMapSrid());
				// MapPoint takes longitude as x and latitude as y before the transformation.
				this.lastLocation = srsTransform.transform (new MapPoint(lastGpsPacket.longitude,lastGpsPacket.latitude));
				this.lastLocationAccuracy = lastGpsPacket.accuracy;
				this.lastLocationTime = lastGpsPacket.locationTime;
			}

			// A fix without a time counts as expired.
			boolean lastLocationExpired = false;
			if (this.lastLocationTime == null) {
				lastLocationExpired = true;
			}

			if (!lastLocationExpired) {
				Date now = new Date();
				// Expired when the fix is more than 10000 ms older than the current wall-clock
				// time; e.g. a fix from 12 s ago is expired.
				if (now.getTime() - this.lastLocationTime > LAST_LOCATION_EXPIRE_TIME) { 
					lastLocationExpired = true;
				}
			}

			// A valid packet with an old time stays cached and is drawn in the invalid colours;
			// only an expired fix combined with an invalid packet is dropped.
			if (lastLocationExpired && !isValidLocation) {
				this.lastLocation = null;
				this.lastLocationAccuracy = null;
			}

			if (this.lastLocation != null) { 

				MapViewSettings viewSettings = mapComponent.getMapViewSettings();
				PointF gpsPointOnCanvas 
				= viewSettings.screenCoordsFromMapCoords(this.lastLocation.x, this.lastLocation.y);

				// The accuracy circle is drawn only for a valid packet; an invalid one shows just
				// the cached dot.
				if (isValidLocation && lastLocationAccuracy != null) {



					// Packet accuracy in metres turned into screen pixels and rounded to a whole
					// pixel.
					float gpsAccuracyRadius = Math.round(
							viewSettings.screenOffsetFromMeterOffset(lastGpsPacket.accuracy.getValueInMeters())); 

					
					// Fill then outline with the same radius: cyan and green while fresh, red once
					// expired.
					canvas.drawCircle(gpsPointOnCanvas.x, 
							gpsPointOnCanvas.y, 
							gpsAccuracyRadius, 
							(!lastLocationExpired) ? validAccuracyFillPaint : invalidAccuracyFillPaint);
					
					canvas.drawCircle(gpsPointOnCanvas.x, 
							gpsPointOnCanvas.y, 
							gpsAccuracyRadius, 
							(!lastLocationExpired) ? this.accuracyStrokePaint : this.invalidAccuracyStrokePaint);
					
				}

				// The 4 dip dot is green only for a valid, unexpired fix, otherwise red.
				canvas.drawCircle(gpsPointOnCanvas.x, gpsPointOnCanvas.y, this.dipGpsCircleRadius, 
						(isValidLocation && !lastLocationExpired) ? this.validLocationPaint : invalidLocationPaint);
			}
		}
	}

	/**
	 * Recreates every paint from this view's metrics; strokes are 1 dip wide.
	 */
	private void prepareMapViewRelatedProperties(MapView mapView) { 


		DisplayMetrics displayMetrics = mapView.getResources().getDisplayMetrics();


		float dipGpsStrokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics );
		dipGpsCircleRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, displayMetrics );

		validLocationPaint = new Paint();
		validLocationPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		validLocationPaint.setStrokeWidth(dipGpsStrokeWidth);
		validLocationPaint.setColor(VALID_LOCATION_COLOR);
		validLocationPaint.setAntiAlias(true);

		invalidLocationPaint = new Paint();
		invalidLocationPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		invalidLocationPaint.setStrokeWidth(dipGpsStrokeWidth);
		invalidLocationPaint.setColor(INVALID_LOCATION_COLOR);
		invalidLocationPaint.setAntiAlias(true);

		// Accuracy alpha out of 255: 100 for the valid fill and outline, 80 for the invalid fill,
		// 128 for the invalid outline.
		final int POSITION_ALPHA_VALUE = 100;

		validAccuracyFillPaint = new Paint();
		validAccuracyFillPaint.setStyle(Paint.Style.FILL);
		validAccuracyFillPaint.setColor(VALID_ACCURACY_COLOR);
		validAccuracyFillPaint.setAlpha(POSITION_ALPHA_VALUE);

		accuracyStrokePaint = new Paint();
		accuracyStrokePaint.setStyle(Paint.Style.STROKE);
		accuracyStrokePaint.setAntiAlias(true);
		accuracyStrokePaint.setStrokeWidth(dipGpsStrokeWidth);
		accuracyStrokePaint.setColor(VALID_LOCATION_COLOR);
		accuracyStrokePaint.setAlpha(POSITION_ALPHA_VALUE);


		invalidAccuracyFillPaint = new Paint();
		invalidAccuracyFillPaint.setStyle(Paint.Style.FILL);
		invalidAccuracyFillPaint.setColor(Color.RED);
		invalidAccuracyFillPaint.setAlpha(POSITION_ALPHA_VALUE - 20);

		invalidAccuracyStrokePaint = new Paint();
		invalidAccuracyStrokePaint.setStyle(Paint.Style.STROKE);
		invalidAccuracyStrokePaint.setAntiAlias(true);
		invalidAccuracyStrokePaint.setStrokeWidth(dipGpsStrokeWidth);
		invalidAccuracyStrokePaint.setColor(Color.RED);
		invalidAccuracyStrokePaint.setAlpha(128);

	}

}
