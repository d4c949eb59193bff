/*
 * Renders vector map layers onto an Android bitmap in two passes, geometries first and labels on
 * top. drawGeoOnBitmap derives a scale denominator from the bitmap width, dpi and extent width.
 * For each layer, getGeometriesToDraw selects the style rules whose scale range fits and fetches
 * matching rows from the AMLDatabase singleton. The type of the first row then picks one draw
 * method for the whole layer, and getGeometriesWithLabels collects the rows that carry label text.
 * After every layer is drawn, drawLabelsOnCanvas groups those labels by rule index and draws them
 * with each rule's text symbolizers.
 */
package pl.com.norveno.android.tileproviders;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.MultiLineString;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.GeometryWithLabelRow;
import pl.com.norveno.android.drawing.AMLDrawContext;
import pl.com.norveno.android.drawing.AMLDrawOnCanvas;
import pl.com.norveno.android.drawing.AMLGeometriesWithLabels;
import pl.com.norveno.android.drawing.AMLLabelData;
import pl.com.norveno.android.geo.GeometryType;
import pl.com.norveno.android.geo.JtsGeometryHelper;
import pl.com.norveno.android.geo.MapExtent;
import pl.com.norveno.android.mapschema.MapLayer;
import pl.com.norveno.android.sld.BaseSymbolizer;
import pl.com.norveno.android.sld.LabelContent;
import pl.com.norveno.android.sld.LineSymbolizer;
import pl.com.norveno.android.sld.PointSymbolizer;
import pl.com.norveno.android.sld.PolygonSymbolizer;
import pl.com.norveno.android.sld.Rule;
import pl.com.norveno.android.sld.StyleSet;
import pl.com.norveno.android.sld.TextSymbolizer;
import pl.com.norveno.android.sld.WhereCondition;

public class AMLTileRenderer {
	private static final boolean DEBUG = false;
	private static final String TAG = AMLTileRenderer.class.getSimpleName();
	/**
	 * Converts the extent width from metres to inches, so dividing by the bitmap width in inches
	 * gives a unitless scale ratio.
	 */
	private static final double inchesPerMeter = 39.3700787;

	/**
	 * Scale denominator is the ground width in inches divided by the printed bitmap width in
	 * inches. Example: a 256 px bitmap at 160 dpi is 1.6 in wide; a 1000 m extent is 39370 in, so
	 * the scale is about 24606.
	 */
	public static double countScale(int bmpWidth, float xdpi,
			MapExtent mapExtent) {
		// int divided by float is float division, so a narrow bitmap is not truncated to whole
		// inches.
		double bmpWidthInInches = bmpWidth / xdpi;
		double mapWidthInScaleUnits = mapExtent.getWidth();
		// 0.0254 m = 1 in
		double scale = mapWidthInScaleUnits * inchesPerMeter / bmpWidthInInches;
		return scale;
	}

	public void drawGeoOnBitmap(Bitmap bitmap, MapExtent mapExtent, float xdpi,
			int mapSrid, List<MapLayer> geometryLayers) {

		int bmpWidth = bitmap.getWidth();
		int bmpHeight = bitmap.getHeight();

		Canvas canvas = new Canvas(bitmap);

		AMLDrawContext bmpDrawCtx = new AMLDrawContext(canvas, bmpWidth,
				bmpHeight, mapExtent);

		// StyleSet is only one initialized cross the application
		StyleSet styleSet = StyleSet.getInstance();

		// initialize draw class
		AMLDrawOnCanvas drawOnCanvas = new AMLDrawOnCanvas(bmpDrawCtx);

		List<AMLGeometriesWithLabels> geometriesWithLabel = new ArrayList<AMLGeometriesWithLabels>();
		// Truncated to int; this one value is used for every rule's scale-range check and is
		// passed on to the draw methods.
		int scale = (int) countScale(bmpWidth, xdpi, mapExtent);

		// draw geometries of each layer
		for (int i = 0; i < geometryLayers.size(); i++) {
			MapLayer geoLayer = geometryLayers.get(i);

			// Layers are queried and drawn in list order, so a later layer paints over an earlier
			// one.
			List<GeometryWithLabelRow> geometriesToDraw = getGeometriesToDraw(
					mapSrid, drawOnCanvas, geoLayer.getStyle(), styleSet,
					geoLayer, scale);

			if (geometriesToDraw != null && geometriesToDraw.size() > 0) {
				// Label data is only stored here; it is drawn after all layers so no later
				// geometry covers it.
				geometriesWithLabel.add(getGeometriesWithLabels(geometriesToDraw,
						geoLayer.getStyle()));
				// The first row's type chooses the draw method for the whole layer, and that
				// method casts every row to this type, so all rows of a layer are expected to
				// share one geometry type.
				String typeOfGeometry = geometriesToDraw.get(0).geometry
						.getGeometryType();

				List<Rule> styles = StyleSet.getInstance().getRulesOfStyle(
						geoLayer.getStyle());

				if (styles != null) {

					// A type with no case here draws no geometry, but its labels were already
					// collected above and are still drawn.
					switch (GeometryType.valueOfIgnoreCase(typeOfGeometry)) {

					case POLYGON:
						drawPolygonsOnCanvas(scale, drawOnCanvas,
								geometriesToDraw, styles);
						break;
					case MULTIPOLYGON:
						drawMultiPolygonsOnCanvas(scale, drawOnCanvas,
								geometriesToDraw, styles);
						break;
					case LINESTRING:
						drawLineStringsOnCanvas(scale, drawOnCanvas,
								geometriesToDraw, styles);
						break;
					case MULTILINESTRING:
						drawMultiLineStringsOnCanvas(scale, drawOnCanvas,
								geometriesToDraw, styles);
						break;
					case POINT:
						drawPointsOnCanvas(scale, drawOnCanvas,
								geometriesToDraw, styles);
						break;
					}
				}
			}

		}

		// draw labels on top of the geometries
		drawLabelsOnCanvas(scale, styleSet, drawOnCanvas,
				geometriesWithLabel);

	}

	private void drawLabelsOnCanvas(int scale, StyleSet styleSet,
			AMLDrawOnCanvas drawOnCanvas,
			List<AMLGeometriesWithLabels> geometriesWithLabel) {
		for (int i = 0; i < geometriesWithLabel.size(); i++) {

			// geometryList holds only rows with non-empty label text, so an empty list means this
			// layer has nothing to label.
			if (geometriesWithLabel.get(i).geometryList.size() != 0) {
				List<Rule> styleRules = styleSet
						.getRulesOfStyle(geometriesWithLabel.get(i).styleName);

				// no rules available: stop drawing labels
				if (styleRules == null)
					return;

				// group labels by the index of their style rule
				HashMap<Integer, ArrayList<AMLLabelData>> llabels = new HashMap<Integer, ArrayList<AMLLabelData>>();
				// Groups labels by the rule that styled their row. For example, labels a, b, c
				// with style indexes 0, 2, 0 become {0: [a, c], 2: [b]}, so drawText receives all
				// labels of one rule in a single call.
				for (final AMLLabelData labelData : geometriesWithLabel
						.get(i).labelDataList) {
					// Labels whose rule has no label symbolizer are dropped here.
					if (styleRules.get(labelData.styleIndex)
							.isLabelSymbolizer()) {
						if (llabels.get(labelData.styleIndex) != null)
							llabels.get(labelData.styleIndex).add(labelData);
						else {
							ArrayList<AMLLabelData> labelList = new ArrayList<AMLLabelData>();
							labelList.add(labelData);
							llabels.put(labelData.styleIndex, labelList);
						}
					}
				}
				// HashMap key order is unspecified, so the order in which rule groups are drawn is
				// not fixed.
				for (final int j : llabels.keySet()) {
					List<BaseSymbolizer> symbolizers = styleRules.get(j)
							.getSymbolizers();
					for (int k = 0; k < symbolizers.size(); k++) {
						BaseSymbolizer symbolizer = symbolizers.get(k);
						if (symbolizer instanceof TextSymbolizer) {
							drawOnCanvas.drawText((TextSymbolizer) symbolizer,
									llabels.get(j));
						}
					}
				}

			}
		}
	}

	/**
	 * Each row's styleIndex selects its rule in styles. Every point symbolizer of that rule draws
	 * the point; other symbolizer kinds are ignored.
	 */
	private void drawPointsOnCanvas(int scale, AMLDrawOnCanvas drawOnCanvas,
			List<GeometryWithLabelRow> geometriesToDraw, List<Rule> styles) {
		for (int k = 0; k < geometriesToDraw.size(); k++) {
			final int styleIndex = geometriesToDraw.get(k).styleIndex;

			List<BaseSymbolizer> symbolizers = styles.get(styleIndex)
					.getSymbolizers();
			for (int j = 0; j < symbolizers.size(); j++) {
				BaseSymbolizer symbolizer = symbolizers.get(j);

				if (symbolizer instanceof PointSymbolizer) {
					drawOnCanvas
							.drawPoint(((PointSymbolizer) symbolizer),
									((Point) geometriesToDraw.get(k).geometry));
				}

			}
		}

	}

	/**
	 * Line symbolizers draw each multi-line directly. A polygon symbolizer draws the same geometry
	 * as an outline using its stroke paint, but only when the line crosses or lies within the map
	 * extent.
	 */
	private void drawMultiLineStringsOnCanvas(int scale,
			AMLDrawOnCanvas drawOnCanvas,
			List<GeometryWithLabelRow> geometriesToDraw, List<Rule> styles) {
		for (int k = 0; k < geometriesToDraw.size(); k++) {
			final int styleIndex = geometriesToDraw.get(k).styleIndex;

			List<BaseSymbolizer> symbolizers = styles.get(styleIndex)
					.getSymbolizers();
			for (int j = 0; j < symbolizers.size(); j++) {
				BaseSymbolizer symbolizer = symbolizers.get(j);

				if (symbolizer instanceof LineSymbolizer) {
					drawOnCanvas.drawMultiLineString(
							((LineSymbolizer) symbolizer),
							((MultiLineString) geometriesToDraw.get(k).geometry));
				}

				if (symbolizer instanceof PolygonSymbolizer) {

					// draw the polygon outline as a line using its stroke paint
					LineSymbolizer lineSymbolizer = new LineSymbolizer(null,
							symbolizer.getMinScale(), symbolizer.getMaxScale());
					lineSymbolizer
							.setStrokePaint(((PolygonSymbolizer) symbolizer)
									.getPolygonStrokePaint());
					MultiLineString lineString = ((MultiLineString) geometriesToDraw
							.get(k).geometry);
					MapExtent mapExtent = drawOnCanvas.drawContext.mapExtent;
					// The extent polygon is rebuilt for every row and symbolizer, because it is
					// derived from the draw context each time.
					Geometry geometry = JtsGeometryHelper.createPolygonFromExtent(mapExtent);

					// only outlines crossing or inside the map extent are drawn
					if (geometry.crosses(lineString)
							|| lineString.within(geometry)) {

						drawOnCanvas.drawMultiLineString(lineSymbolizer,
								lineString);
					} else {
						// Leaves the symbolizer loop, so the remaining symbolizers of this rule
						// are skipped for this row only; the next row is still processed.
						break;
					}
				}

			}
		}

	}

	/**
	 * Draws each row as a single line string with every line symbolizer of the row's rule.
	 */
	private void drawLineStringsOnCanvas(int scale,
			AMLDrawOnCanvas drawOnCanvas,
			List<GeometryWithLabelRow> geometriesToDraw, List<Rule> styles) {
		for (int k = 0; k < geometriesToDraw.size(); k++) {
			final int styleIndex = geometriesToDraw.get(k).styleIndex;

			List<BaseSymbolizer> symbolizers = styles.get(styleIndex)
					.getSymbolizers();
			for (int j = 0; j < symbolizers.size(); j++) {
				BaseSymbolizer symbolizer = symbolizers.get(j);

				if (symbolizer instanceof LineSymbolizer) {
					drawOnCanvas
							.drawLineString(((LineSymbolizer) symbolizer),
									((LineString) geometriesToDraw.get(k).geometry));
				}

			}
		}
	}

	/**
	 * Each row's rule is looked up by styleIndex, and each of its polygon symbolizers draws the
	 * multipolygon.
	 */
	private void drawMultiPolygonsOnCanvas(int scale,
			AMLDrawOnCanvas drawOnCanvas,
			List<GeometryWithLabelRow> geometriesToDraw, List<Rule> styles) {
		for (int k = 0; k < geometriesToDraw.size(); k++) {
			final int styleIndex = geometriesToDraw.get(k).styleIndex;
			List<BaseSymbolizer> symbolizers = styles.get(styleIndex)
					.getSymbolizers();
			for (int j = 0; j < symbolizers.size(); j++) {
				BaseSymbolizer symbolizer = symbolizers.get(j);
				if (symbolizer instanceof PolygonSymbolizer) {
					drawOnCanvas.drawMultiPolygon(
							((PolygonSymbolizer) symbolizer),
							((MultiPolygon) geometriesToDraw.get(k).geometry));
				}

			}
		}
	}

	/**
	 * Same as the multipolygon path, but casts each row to a single Polygon.
	 */
	private void drawPolygonsOnCanvas(int scale,
			AMLDrawOnCanvas drawOnCanvas,
			List<GeometryWithLabelRow> geometriesToDraw, List<Rule> styles) {
		for (int k = 0; k < geometriesToDraw.size(); k++) {
			final int styleIndex = geometriesToDraw.get(k).styleIndex;
			List<BaseSymbolizer> symbolizers = styles.get(styleIndex)
					.getSymbolizers();
			for (int j = 0; j < symbolizers.size(); j++) {
				BaseSymbolizer symbolizer = symbolizers.get(j);

				if (symbolizer instanceof PolygonSymbolizer) {
					drawOnCanvas.drawPolygon(
							((PolygonSymbolizer) symbolizer),
							((Polygon) geometriesToDraw.get(k).geometry));
				}

			}
		}
	}

	/**
	 * Turns the style into query parameters. Each rule whose scale range fits adds a
	 * WhereCondition carrying its filter expression and its index i in the rule list. The fill
	 * flag and the label settings are also gathered from those rules. The database is queried only
	 * if at least one rule fits; otherwise an empty list, never null, is returned.
	 */
	private List<GeometryWithLabelRow> getGeometriesToDraw(int targetSrid,
			AMLDrawOnCanvas drawOnCanvas, String styleName, StyleSet styleSet,
			MapLayer geoLayer, int scale) {

		List<GeometryWithLabelRow> geometriesToDraw = new ArrayList<GeometryWithLabelRow>();

		final MapExtent mapExtent = drawOnCanvas.drawContext.mapExtent;
		final String geoLayerName = geoLayer.getName();

		LabelContent labelColumnNames = new LabelContent();
		boolean uniqueLabelsOnly = false;
		// becomes false when polygon symbolizers of the fitting rules have no
		// fill, until one with a fill is found
		boolean hasFillPaint = true;
		// Once a polygon symbolizer with a fill has been seen, this makes every later polygon
		// symbolizer a no-op. Example: rule 0 without fill sets the flag false, rule 1 with fill
		// sets it true, and rule 2 without fill can no longer reset it. With no polygon
		// symbolizers at all, the flag stays true.
		boolean alreadyFound = false;
		List<Rule> rules = styleSet.getRulesOfStyle(styleName);
		List<WhereCondition> whereConditions = new ArrayList<WhereCondition>();

		if (rules != null && rules.size() > 0) {

			for (int i = 0; i < rules.size(); i++) {

				if (rules.get(i).checkIfScaleFits(scale)) {
					whereConditions.add(new WhereCondition(rules.get(i)
							.getRuleFilterExpression(), i, true));

					loop: for (int j = 0; j < rules.get(i).getSymbolizers()
							.size(); j++) {
						BaseSymbolizer symbolizer = rules.get(i).getSymbolizers()
								.get(j);

						if (symbolizer instanceof PolygonSymbolizer) {

							PolygonSymbolizer polyS = ((PolygonSymbolizer) symbolizer);

							if (alreadyFound) {
								break loop;
							}

							if (polyS.getPolygonFillPaint() != null) {
								hasFillPaint = true;
								alreadyFound = true;
								break loop;
							} else {
								hasFillPaint = false;
							}
						}
					}

					// Every fitting rule that has a label symbolizer overwrites the label columns
					// and grouping flag, so the last such rule wins. Within a rule, only its first
					// text symbolizer is read.
					if (rules.get(i).isLabelSymbolizer()) {
						loop: for (int j = 0; j < rules.get(i).getSymbolizers()
								.size(); j++) {
							BaseSymbolizer symbolizer = rules.get(i).getSymbolizers()
									.get(j);

							TextSymbolizer textSymbolizer = null;
							if (symbolizer instanceof TextSymbolizer) {

								textSymbolizer = ((TextSymbolizer) symbolizer);
								labelColumnNames = textSymbolizer
										.getLabelContent();
								uniqueLabelsOnly = textSymbolizer
										.isLabelGrouping();
								break loop;
							}
						}
					}
				}
			}
		}

		if (whereConditions.size() > 0) {

			AMLDatabase mainDb = AMLDatabase.getInstance();

			geometriesToDraw = mainDb.getGeometriesOfLayers(targetSrid,
					mapExtent, labelColumnNames, geoLayerName,
					whereConditions, uniqueLabelsOnly, hasFillPaint);
		}

		return geometriesToDraw;
	}

	/**
	 * Keeps only rows with non-null, non-empty label text. Each label is anchored at the centroid
	 * of its geometry and keeps the row's styleIndex, so labels can later be matched to their
	 * rule. geometryList and labelDataList grow together and stay parallel.
	 */
	private AMLGeometriesWithLabels getGeometriesWithLabels(
			List<GeometryWithLabelRow> allGeometries, String styleName) {
		ArrayList<Geometry> geometryList = new ArrayList<Geometry>();

		ArrayList<AMLLabelData> labelDataList = new ArrayList<AMLLabelData>();
		if (allGeometries != null) {
			for (GeometryWithLabelRow row : allGeometries) {

				if (row.labelText != null && !row.labelText.equals("")) {

					labelDataList.add(new AMLLabelData(row.labelText,
							row.geometry.getCentroid().getCoordinate(),
							row.styleIndex));
					geometryList.add(row.geometry);

				}
			}
		}

		return new AMLGeometriesWithLabels(geometryList, styleName,
				labelDataList);
	}
}
