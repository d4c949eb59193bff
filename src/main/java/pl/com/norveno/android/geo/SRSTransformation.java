package pl.com.norveno.android.geo;

import android.content.Context;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.PrecisionModel;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import org.rennetor.Proj4FileFinder;

import pl.com.norveno.android.geo.proj4.JtsTransformation;
import pl.com.norveno.android.geo.proj4.Proj4JtsTransformation;
import pl.com.norveno.android.libs.commons.content.AssetManagerHelper;
import pl.com.norveno.android.libs.commons.content.ContextFileHelper;
import pl.com.norveno.android.libs.commons.lang.StringUtils;

/**
 * Builds and holds a PROJ4 transformation between two EPSG codes; call registerFileFinderIfNeeded
 * before constructing so the "epsg" definitions file can be found.
 */
public class SRSTransformation {
	
	static final String TAG = SRSTransformation.class.getSimpleName();
	
	private static final String epsgFileName = "epsg";
	/**
	 * Static and unsynchronized, so registration is tracked once per process; concurrent first
	 * calls may both run the registration steps.
	 */
	private static boolean wasRegistered = false;

	private JtsTransformation transformation;
	public SRSTransformation(SpatialReferenceSystem srcSRS, SpatialReferenceSystem dstSRS) {
		this(srcSRS.getSRID(), dstSRS.getSRID());
	}
	public SRSTransformation(int srcSRID, int dstSRID) {
		// Locale.ENGLISH keeps the SRID in ASCII digits, so the definition reads "+init=epsg:2180"
		// for 2180 whatever the device locale.
		String srcProjDef = String.format(Locale.ENGLISH, "+init=epsg:%d", srcSRID);
		String dstProjDef = String.format(Locale.ENGLISH, "+init=epsg:%d", dstSRID);
		// The destination SRID is passed along with the PROJ4 definitions; FLOATING precision
		// means coordinates are not rounded to a grid.
		transformation = new Proj4JtsTransformation(srcProjDef, dstProjDef, new PrecisionModel(PrecisionModel.FLOATING), dstSRID);
	}
	
	public JtsTransformation getTransformation(){
		return transformation;
	}
	
	/**
	 * Registers PROJ4 file finder for "epsg" file which contains system projection definitions.
	 * Requires system file name "epsg" existence in assets folder of Context object which will be proceeded.
	 * @return True when registration was done by this call (otherwise false)
	 * @throws IllegalStateException when "epsg" file registration was failed.
	 */
	public static boolean registerFileFinderIfNeeded(Context ctx) {
		// Once this flag is set, later calls return false without touching the file system.
		if (!wasRegistered) {
			boolean epsgFileWasFound = false;
			
			// Try to find previously registered epsg file, it will be missing on first run:
			String filePath = Proj4FileFinder.findFilePath(SRSTransformation.epsgFileName);
			
			// If we don't have any value, then register file finder
			if (StringUtils.isNullOrEmpty(filePath) || epsgFileName.equals(filePath)) {
				// The definitions must exist on local storage, since the finder is registered with
				// a folder path rather than an asset.
				File epsgFile = createLocalEpsgFileIfNeeded(ctx);
				
				String epsgFileFolder = epsgFile.getParent();
				if (epsgFileFolder == null) {
					throw new IllegalStateException("EPSG file folder is null");
				}
				
				Proj4FileFinder.registerFileFinder(epsgFileFolder);
				
				// Try to get again file finder to determine that it work properly
				filePath = Proj4FileFinder.findFilePath(SRSTransformation.epsgFileName);
				// A lookup that still returns empty, or just the bare name, means the registered
				// folder did not resolve the file.
				if (StringUtils.isNullOrEmpty(filePath) || epsgFileName.equals(filePath)) {
					throw new IllegalStateException("EPSG file was not found by PROJ4 file finder.");
				}
				wasRegistered = true;
				epsgFileWasFound = true;
			} else {
				// The file was already resolvable, so nothing is registered here and the call
				// returns false.
				wasRegistered = true;
			}
			return epsgFileWasFound;
		} else {
			return false;
		}
	}
	
	public MapPoint transform(MapPoint pt) {
		Coordinate dstCoord = transformation.transform(fromMapPoint(pt));
		return toMapPoint(dstCoord);
	}
	
	public MapPoint transformVector(MapPoint vector) {
		return transformVector(vector, MapPoint.ZERO_POINT);
	}
	
	/**
	 * Transforms both ends and subtracts, so the result is the projected displacement from
	 * pinnedToPoint rather than a transformed point. With non-linear projections the same vector
	 * gives different results at different pins.
	 */
	public MapPoint transformVector(MapPoint vector, MapPoint pinnedToPoint) {
		Coordinate startPoint = transformation.transform(new Coordinate(pinnedToPoint.x, pinnedToPoint.y));
		Coordinate endPoint = transformation.transform(new Coordinate(vector.x, vector.y));
		return new MapPoint(endPoint.x - startPoint.x, endPoint.y - startPoint.y);
	}

	private static Coordinate fromMapPoint(MapPoint pt) {
		return new Coordinate(pt.x, pt.y);
	}
	private static MapPoint toMapPoint(Coordinate src) {
		return new MapPoint(src.x, src.y);
	}
	
	/**
	 * Copies the "epsg" asset into the root folder only when it is absent; an existing file is
	 * reused as is, even if the asset has changed.
	 */
	private static File createLocalEpsgFileIfNeeded(Context ctx) {
		File epsgFile = getEpsgFilePath(ctx);
		
		if( !epsgFile.exists() )
		{
			try {
				AssetManagerHelper.copyAssetToFileStorage(ctx, epsgFileName, epsgFile.getPath());
			} catch (IOException e) {
				throw new IllegalStateException("EPSG file cannot be copied from ASSETS directory.", e);
			}
			// A fresh File object re-checks the path after the copy, confirming that the helper
			// really wrote it.
			epsgFile = new File(epsgFile.getPath());
			if (!epsgFile.exists()) {
				throw new IllegalStateException("EPSG file was not created: " + epsgFile.getPath());
			}
		}
		return epsgFile;
	}
	
	private static File getEpsgFilePath(Context ctx) {
		File rootFolder = ContextFileHelper.getRootDir(ctx, false);
		File epsgFile = new File(rootFolder, epsgFileName);
			
		return epsgFile;
	}
}
