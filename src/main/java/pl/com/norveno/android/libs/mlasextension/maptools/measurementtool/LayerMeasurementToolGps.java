/*
 * Turns GPS packets from the map's shared GPS component into measurement points in the map's
 * reference system. The constructor starts the component, attaches a property listener and a data
 * listener, and creates a status panel; clearGpsTool undoes all four. The request methods only set
 * toolMode, and the points arrive later through the data callback. The callback refreshes the
 * panel, rereads the settings and, for packets valid for measurement, dispatches on toolMode:
 * single mode emits one point, interval mode emits points spaced in time, and averaged mode
 * collects packets until the set count is reached, then emits their mean. Results go out through
 * onNewSinglePoint.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.measurementtool;

import android.graphics.Color;
import android.widget.Toast;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.CoordinateList;
import com.vividsolutions.jts.geom.Point;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

import pl.com.norveno.android.geo.JtsGeometryHelper;
import pl.com.norveno.android.geo.MapPoint;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.geo.SpatialReferenceSystem;
import pl.com.norveno.android.gps.GpsMapComponent;
import pl.com.norveno.android.gps.GpsMapComponent.GpsDataChangedListener;
import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.gps.data.NmeaAccuracy;
import pl.com.norveno.android.libs.gps.data.Satellite;
import pl.com.norveno.android.libs.gps.service.GpsComponentState;
import pl.com.norveno.android.libs.gps.service.GpsComponentStateType;
import pl.com.norveno.android.libs.mlas.commons.AppProperties;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.maptools.measurementtool.HapticFeedback.NotificationEvents;
import pl.com.norveno.android.libs.mlasextension.maptools.measurementtool.LayerMeasurementTool.ToolMode;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.drawings.OnScreenInfoPanel;
import pl.com.norveno.android.rangefinder.MeasurementToolState;

public class LayerMeasurementToolGps{
	private OnScreenInfoPanel gpsFixInfo; // mały panel trzymający info na temat gps na stałę
	
	private OnMeasurementToolStateChange stateChangeListener;
	private OnMeasuremetnFeedback measurementFeedback;
	private final HapticFeedback hapticFeedback;
	private ToolMode toolMode;
	private GpsMapComponent gpsMapComponent;
	/**
	 * Latest packet from the component. It is replaced on each data callback, or filled with an
	 * empty placeholder while none has arrived.
	 */
	private GpsPacketData lastGpsPacket;
	/**
	 * Number of packets to combine in averaged mode. It is reread from AppProperties on every
	 * packet.
	 */
	private int pointsAveraged;
	/**
	 * Minimum spacing between interval points, in milliseconds: the setting is in seconds, so a
	 * setting of 5 gives 5000.
	 */
	private int pointFromGpsInterval;
	
	/**
	 * Progress of the current interval or averaged request. Each is null when none is under way,
	 * and cancelRequest clears both.
	 */
	private IntervalPoint intervalGpsPoint = null;
	private AveragedPoints averagedPoints = null;
	
	/**
	 * The panel starts red with placeholder text, "-.-" and "SATS: 0/0", until the first valid
	 * packet turns it black.
	 */
	public LayerMeasurementToolGps(OnMeasuremetnFeedback measurementFeedback, OnMeasurementToolStateChange stateChangeListener,HapticFeedback hapticFeedback) {
		this.hapticFeedback = hapticFeedback;
		this.pointsAveraged = getMeasurementPointsToAverage();
		this.pointFromGpsInterval = getMeasurementIntervalTime()*1000;
		
		this.stateChangeListener = stateChangeListener;
		
		this.gpsMapComponent = MapComponent.getInstance().getGpsComponent();
		this.gpsMapComponent.startComponent(MapComponent.getInstance().getAppContext());
		this.gpsMapComponent.setMaxPdopForLocation(getMeasurementPdop());
		this.gpsMapComponent.addPropertyChangeListener(gpsComponentListener);
		this.gpsMapComponent.registerGpsDataChangedListener(gpsChangeListener);

		this.measurementFeedback = measurementFeedback;
		this.toolMode = ToolMode.NONE;
		
		this.gpsFixInfo = MapComponent.getInstance().getPanelsContainer().newPanel();
		this.gpsFixInfo.setTextColor(Color.RED);
		this.gpsFixInfo.setText(prepareGpsStatusString());
	}
	
	private float getMeasurementPdop() {
		return AppProperties.getInstance().getMeasurementToolGpsPdop();
	}
	
	private int getMeasurementPointsToAverage() {
		return AppProperties.getInstance().getMeasurementToolGpsPointsToAverage();
	}
	
	private int getMeasurementIntervalTime() {
		return AppProperties.getInstance().getMeasurementToolGpsIntervalTime();
	}
	
	public boolean isLocalizationEnabled(){
		return (gpsMapComponent != null) ? gpsMapComponent.isLocalizationEnabled() : false;
	}

	/**
	 * A warning is shown if localization is off, but the mode is still set, so the next valid
	 * packet completes the request.
	 */
	public void requestSingleGpsPoint() {
		checkGpsStatus();
		this.toolMode = ToolMode.GPS_POINT_MANUALLY;
	}
	
	public void requestAveragedGpsPoint(){
		checkGpsStatus();
		this.toolMode = ToolMode.GPS_POINT_AVERAGED;
	}
	
	public void requestIntervalGpsPoints(){
		checkGpsStatus();
		this.toolMode = ToolMode.GPS_POINT_INTERVAL;
	}
	
	/**
	 * Dropping the partial average and the last interval time makes the next request start from
	 * its first packet.
	 */
	public void cancelRequest(){
		this.toolMode = ToolMode.NONE;
		this.intervalGpsPoint = null;
		this.averagedPoints = null;
	}
	
	public void clearGpsTool(){	
		this.gpsMapComponent.stopComponent();
		this.gpsMapComponent.removePropertyChangeListener(gpsComponentListener);
		this.gpsMapComponent.unregisterGpsDataChangedListener(gpsChangeListener);
		MapComponent.getInstance().getPanelsContainer().removePanel(gpsFixInfo);
	}
	
	/**
	 * Outside averaged mode this returns an empty string. For example, "12.3" with 2 of 5 packets
	 * collected gives "12.3\n2/5".
	 */
	public String getAveragedPointsCounterString(String numberOfPoints){
		String averagedPointsCounterString = "";
		if(this.toolMode.equals(ToolMode.GPS_POINT_AVERAGED)){
			StringBuilder builder = new StringBuilder();
			builder.append(numberOfPoints);
			builder.append("\n");
			builder.append((averagedPoints != null)? averagedPoints.getNumberOfPoints() : 0);
			builder.append("/");
			builder.append(pointsAveraged);
			averagedPointsCounterString = builder.toString();
		}
		return averagedPointsCounterString;
	}
	
	public void checkGpsStatus(){
		if(!isLocalizationEnabled()){
			Toast.makeText(MapComponent.getInstance().getAppContext(), R.string.gps_measurment_localization_disabled, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Accuracy is shown only when it is positive, and satellites are counted as fixed by inFix.
	 * For example, no accuracy and 4 of 9 satellites in fix gives "-.-\nSATS: 4/9".
	 */
	private String prepareGpsStatusString(){
		
		if(lastGpsPacket==null){
			// The placeholder is stored in the field, so it stays until the component delivers a
			// real packet.
			lastGpsPacket = new GpsPacketData(new GpsComponentState(GpsComponentStateType.NOT_SEARCHING, GpsComponentStateType.NOT_SEARCHING.toString()),0.0, 0.0, 0.0, new NmeaAccuracy(0.0), 0.0F, 0.0F, new ArrayList<>(), new ArrayList<>(), 0L);
		}
		
		String acurrancyString = "-.-";
		if(lastGpsPacket.accuracy!=null && lastGpsPacket.accuracy.getValueInMeters()>0){
			acurrancyString = lastGpsPacket.accuracy.getString();
		}
				
		int fixedSats = 0;
		for (Satellite satellite : lastGpsPacket.deviceSats) {
			if(satellite.inFix){
				fixedSats++;
			}
		}
		StringBuilder builder = new StringBuilder();
		builder.append(acurrancyString);
		builder.append("\n");
		builder.append("SATS:");
		builder.append(" ");
		builder.append(fixedSats);
		builder.append("/");
		builder.append(lastGpsPacket.deviceSats.size());
		
		return builder.toString();
	}
	
	/**
	 * Settings are reread on each packet so that changes take effect during a running request.
	 */
	private void getProperties() {
		gpsMapComponent.setMaxPdopForLocation(getMeasurementPdop());
		pointsAveraged = getMeasurementPointsToAverage();
		pointFromGpsInterval = getMeasurementIntervalTime() * 1000;	
	}

	/**
	 * The base-point modes share the single and averaged handling. Any other mode, including NONE,
	 * ignores the packet.
	 */
	private void newGpsPacket(GpsPacketData gpsPacket){
		if(ToolMode.GPS_POINT_MANUALLY.equals(toolMode) || ToolMode.BASEPOINT_SINGE_GPS.equals(toolMode)){
			SpatialReferenceSystem dstSRS = MapComponent.getInstance().getMapViewSettings().getMapReferenceSystem().getSRS();
			SRSTransformation srsTransform = new SRSTransformation(SpatialReferenceSystem.WGS84, dstSRS);
			// The packet's longitude and latitude are converted from WGS84 to the map SRS.
			// Resetting the mode limits each request to one point.
			measurementFeedback.onNewSinglePoint(srsTransform.transform(new MapPoint(gpsPacket.longitude, gpsPacket.latitude)));
			toolMode = ToolMode.NONE;
		}else if(ToolMode.GPS_POINT_INTERVAL.equals(toolMode)){
			newIntervalPoint(gpsPacket);
		}else if(ToolMode.GPS_POINT_AVERAGED.equals(toolMode) || ToolMode.BASEPOINT_AVERAGED_GPS.equals(toolMode)){
			newAveragedPoint(gpsPacket, false);
		}
	}
	
	/**
	 * The first packet after a request is emitted at once. Later packets are emitted only once the
	 * interval has elapsed, and each emitted packet restarts the wait.
	 */
	private void newIntervalPoint(GpsPacketData gpsPacket){
		SpatialReferenceSystem dstSRS = MapComponent.getInstance().getMapViewSettings().getMapReferenceSystem().getSRS();
		SRSTransformation srsTransform = new SRSTransformation(SpatialReferenceSystem.WGS84, dstSRS);

		if(intervalGpsPoint==null){
			intervalGpsPoint = new IntervalPoint(srsTransform.transform(new MapPoint(gpsPacket.longitude, gpsPacket.latitude)), gpsPacket.locationTime);
			measurementFeedback.onNewSinglePoint(srsTransform.transform(new MapPoint(gpsPacket.longitude, gpsPacket.latitude)));
		}else if(System.currentTimeMillis() - intervalGpsPoint.timeOfLastPoint >= pointFromGpsInterval){
			intervalGpsPoint = new IntervalPoint(srsTransform.transform(new MapPoint(gpsPacket.longitude, gpsPacket.latitude)), gpsPacket.locationTime);			
			measurementFeedback.onNewSinglePoint(srsTransform.transform(new MapPoint(gpsPacket.longitude, gpsPacket.latitude)));
		}
	}
	
	/**
	 * Coordinates are kept in WGS84 and transformed only once, when the mean is taken. With
	 * pointsAveraged 3, the first two packets each give haptic feedback and the third emits the
	 * mean and resets the mode.
	 */
	private void newAveragedPoint(GpsPacketData gpsPacket, boolean replaceOld) {
		
		// The first packet creates the set and counts as one point; when pointsAveraged is 1 or
		// less, the set is created in the else branch so the first packet completes it.
		if(averagedPoints == null && pointsAveraged > 1){
			averagedPoints = new AveragedPoints();
			averagedPoints.addPoint(new MapPoint(gpsPacket.longitude, gpsPacket.latitude));

			hapticNotify(NotificationEvents.NEW_AVERAGED_POINT);
		}else{
				if(averagedPoints == null){
					averagedPoints = new AveragedPoints();
				}
				averagedPoints.addPoint(new MapPoint(gpsPacket.longitude, gpsPacket.latitude));

				// Averaging ends once the count reaches pointsAveraged, including when the setting
				// drops below the current count mid-run.
				if(averagedPoints.getNumberOfPoints() >= pointsAveraged){
					measurementFeedback.onNewSinglePoint(averagedPoints.getAveragePoint());
					averagedPoints = null;
					toolMode = ToolMode.NONE;
				}else{
					hapticNotify(NotificationEvents.NEW_AVERAGED_POINT);
				}
		}
		// Redrawing after every packet keeps the on-map counter current.
		measurementFeedback.invalidateMap();
	}
	
	//wywołuje haptic feedback z usera i sprawdza czy jest włączony
	private void hapticNotify(HapticFeedback.NotificationEvents event){
		if(this.hapticFeedback!=null && event!=null){
			this.hapticFeedback.notify(event);
		}
	}

	/**
	 * Adding with repeats allowed keeps identical fixes, so each packet weighs equally in the
	 * mean.
	 */
	private class AveragedPoints{
		public CoordinateList singlePoints = new CoordinateList();
		
		public AveragedPoints() {}

		public int getNumberOfPoints(){
			return singlePoints.size();
		}
		
		public void addPoint(MapPoint point){
			singlePoints.add(new Coordinate(point.x, point.y), true);
		}
		
		/**
		 * The mean is taken in WGS84 longitude and latitude, then converted to the map SRS.
		 */
		public MapPoint getAveragePoint(){
			Point average = JtsGeometryHelper.getAverageFromCoords(singlePoints.toCoordinateArray());
			SpatialReferenceSystem dstSRS = MapComponent.getInstance().getMapViewSettings().getMapReferenceSystem().getSRS();
			SRSTransformation srsTransform = new SRSTransformation(SpatialReferenceSystem.WGS84, dstSRS);
			return srsTransform.transform(new MapPoint(average.getX(),average.getY()));
		}
	}

	private final class IntervalPoint{
		public final MapPoint lastPoint;
		public final long timeOfLastPoint;
		
		public IntervalPoint(MapPoint lastPoint, long timeOfLastPoint) {
			this.lastPoint = lastPoint;
			this.timeOfLastPoint = timeOfLastPoint;
		}
	}

	/**
	 * Only the localizationEnabled property is handled. It warns when localization is disabled and
	 * reports CONNECTED or DISCONNECTED to the state listener.
	 */
	private final PropertyChangeListener gpsComponentListener = new PropertyChangeListener() {
		@Override
		public void propertyChange(PropertyChangeEvent event) {
			if(event.getPropertyName().equals("localizationEnabled")){
				checkGpsStatus();
				stateChangeListener.onMeasurementToolStateChange(isLocalizationEnabled() ? MeasurementToolState.CONNECTED : MeasurementToolState.DISCONNECTED);
			}
		}
	};
	
	private GpsDataChangedListener gpsChangeListener = new GpsDataChangedListener() {
		@Override
		public void onDataChanged(GpsMapComponent mapComponent) {
			// The panel text is updated even for packets that fail the measurement check, so the
			// fix status stays visible.
			lastGpsPacket = mapComponent.getLastGpsPacket();
			gpsFixInfo.setText(prepareGpsStatusString());
			
			// Settings are reloaded before dispatch so that the current packet already uses them.
			getProperties();
			
			// Only packets that pass the component's measurement check can produce points, and the
			// panel colour shows which way the check went.
			if(mapComponent.isValidLocationPacketForMeasurement(lastGpsPacket)){
				gpsFixInfo.setTextColor(Color.BLACK);
				newGpsPacket(lastGpsPacket);
			}else{
				gpsFixInfo.setTextColor(Color.RED);
			}
			
			measurementFeedback.invalidateMap();
		}
	};
}
