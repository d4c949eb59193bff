/*
 * Turns an SLD style XML stream into Rule objects that are appended to a caller-supplied list, by
 * a recursive-descent walk over an XmlPullParser with namespace processing off, so element names
 * are matched with their prefix, such as ogc:Filter. parserStyle stores the list, the display
 * metrics and the style name in fields that the read methods share, and readFeed then hands each
 * Rule element to readRule. readRule builds one Rule from its title, scale limits, filter tree and
 * its point, line, polygon and text symbolizers. Each element reader starts on its element's start
 * tag and returns positioned on that element's end tag; skip and readText keep this contract for
 * elements that are ignored or hold only text. Sizes, widths, radii and dash lengths go through
 * calculateDipSize so they scale with screen density, while colours, font names and label parts
 * are stored as the strings found in the document.
 */
package pl.com.norveno.android.sld;

import android.util.DisplayMetrics;
import android.util.TypedValue;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import pl.com.norveno.android.sld.filter.BinaryComparisonOperator;
import pl.com.norveno.android.sld.filter.BinaryLogicOperator;
import pl.com.norveno.android.sld.filter.FilterExpression;
import pl.com.norveno.android.sld.filter.PropertyIsEqualTo;
import pl.com.norveno.android.sld.filter.PropertyIsGreaterThan;
import pl.com.norveno.android.sld.filter.PropertyIsGreaterThanOrEqualTo;
import pl.com.norveno.android.sld.filter.PropertyIsLessThan;
import pl.com.norveno.android.sld.filter.PropertyIsLessThanOrEqualTo;
import pl.com.norveno.android.sld.filter.PropertyIsLike;
import pl.com.norveno.android.sld.filter.PropertyIsNotEqualTo;
import pl.com.norveno.android.sld.filter.PropertyIsNull;

public class SldParser {
	/**
	 * A null namespace makes every require call accept any namespace; with namespace processing
	 * off, names are compared as written, prefix included.
	 */
	private static final String nameSpace = null;
	/**
	 * Caller-owned list. readRule appends one Rule per Rule element in document order and nothing
	 * here clears it, so repeated calls with the same list accumulate rules.
	 */
	private List<Rule> ruleList;
	/**
	 * May be null, in which case calculateDipSize returns every size unchanged.
	 */
	private DisplayMetrics metrics;
	/**
	 * Name of the style being parsed; readPointSymbolizer registers it with StyleSet when the
	 * style has at least one PointSymbolizer.
	 */
	private String sldName = null;

	/**
	 * Stores its arguments in fields before parsing, so an instance holds the state of one parse
	 * at a time. in.close() is reached only when readFeed finishes without throwing.
	 */
	public void parserStyle(InputStream in, String sldName, List<Rule> ruleList, DisplayMetrics metrics)
			throws XmlPullParserException, IOException {
		this.metrics = metrics;
		this.sldName = sldName;
		this.ruleList = ruleList;
		XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
		// With namespaces off, prefixes such as "ogc:" and "xlink:" stay part of element and
		// attribute names, and every name comparison in this class depends on that.
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		// A null encoding lets the parser detect the encoding from the stream itself.
		parser.setInput(in, null);
		// Moves past the XML declaration and any leading whitespace to the root start tag that
		// readFeed requires.
		parser.nextTag();
		readFeed(parser);
		in.close();
	}

	/**
	 * Requires StyledLayerDescriptor as the root, then scans every start tag up to the end of the
	 * document. Tags other than Rule are stepped into, not skipped, so Rule elements at any depth
	 * below the root are reached.
	 */
	private void readFeed(XmlPullParser parser) throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, nameSpace, "StyledLayerDescriptor");
		while (parser.next() != XmlPullParser.END_DOCUMENT) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			// The name is matched ignoring case here, but readRule's require checks the exact
			// spelling "Rule".
			if (name.equalsIgnoreCase("Rule")) {
				readRule(parser);
			}
		}
	}

	/**
	 * Builds one Rule from its children in document order. Each symbolizer copies the rule's title
	 * and scale limits when it is created, so a Title or scale denominator that comes after a
	 * symbolizer does not reach that symbolizer.
	 */
	private void readRule(XmlPullParser parser) throws XmlPullParserException, IOException {
		String name;
		parser.require(XmlPullParser.START_TAG, nameSpace, "Rule");
		Rule rule = new Rule();
		// Stops at the first END_TAG at this level, which is the Rule end tag, because every
		// branch below consumes its child through that child's own end tag.
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			name = parser.getName();
			if (name.equalsIgnoreCase("Name")) {
				// The name is read only to consume the element; it is not stored on the rule.
				readName(parser);
			} else if (name.equalsIgnoreCase("Title")) {
				rule.setTitle(readTitle(parser));
			} else if (name.equalsIgnoreCase("ogc:Filter")) {
				// BinaryLogicOperator.NULL makes readFilter require ogc:Filter as the element it
				// starts on.
				FilterExpression express = readFilter(parser, BinaryLogicOperator.NULL);
				rule.setFilter(express);
			} else if (name.equalsIgnoreCase("MinScaleDenominator")) {
				// An empty element makes readText return "", and Float.valueOf("") throws
				// NumberFormatException.
				rule.setMinScale(Float.valueOf(readScaleMin(parser)));
			} else if (name.equalsIgnoreCase("MaxScaleDenominator")) {
				rule.setMaxScale(Float.valueOf(readScaleMax(parser)));
			} else if (name.equalsIgnoreCase("PolygonSymbolizer")) {
				readPolygonSymbolizer(parser, rule);
			}else if (name.equalsIgnoreCase("LineSymbolizer")) {
				readLineSymbolizer(parser, rule);
			} else if (name.equalsIgnoreCase("TextSymbolizer")) {
				readTextSymbolizer(parser, rule);
			} else if (name.equalsIgnoreCase("PointSymbolizer")) {
				readPointSymbolizer(parser, rule);
			} else {
				skip(parser);
			}
		}
		// The rule is added only once its end tag is reached; an exception while reading the rule
		// leaves the list without it.
		ruleList.add(rule);
	}

	/**
	 * Creates one point symbolizer per element. The indexOf check records the style name in
	 * StyleSet's point list only once, even when the style has several PointSymbolizer elements.
	 */
	private void readPointSymbolizer(XmlPullParser parser, Rule rule) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, nameSpace, "PointSymbolizer");
		PointSymbolizer pointSymbolizer = new PointSymbolizer(rule.getTitle(), rule.getMinScale(), rule.getMaxScale());
		if (StyleSet.getInstance().getAMLPoints().indexOf(sldName) == -1) {
			StyleSet.getInstance().addPointGeometry(sldName);
		}
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			if (parser.getName().equalsIgnoreCase("Graphic")) {
				readPointGraphic(parser, pointSymbolizer);
			} else {
				skip(parser);
			}
		}
		// Confirms the loop stopped on this element's own end tag before the symbolizer is
		// attached to the rule.
		parser.require(XmlPullParser.END_TAG, nameSpace, "PointSymbolizer");
		rule.addSymbolizer(pointSymbolizer);
	}

	/**
	 * Graphic children write to the same symbolizer in document order. readPointSize depends on
	 * the point style that Mark's WellKnownName has set, so a Size placed before Mark is read and
	 * dropped.
	 */
	private void readPointGraphic(XmlPullParser parser, PointSymbolizer pointSymbolizer) throws IOException,
			XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, nameSpace, "Graphic");
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equalsIgnoreCase("Mark")) {
				readPointMark(parser, pointSymbolizer);
			} else if (name.equalsIgnoreCase("ExternalGraphic")) {
				readPointGraphics(parser, pointSymbolizer);
			} else if (name.equalsIgnoreCase("Size")) {
				readPointSize(parser, pointSymbolizer);
			} else {
				skip(parser);
			}
		}
		parser.require(XmlPullParser.END_TAG, nameSpace, "Graphic");
	}

	/**
	 * Stores the xlink:href attribute of OnlineResource as the point image file name; with several
	 * OnlineResource elements the last one wins.
	 */
	private void readPointGraphics(XmlPullParser parser, PointSymbolizer pointSymbolizer) throws IOException,
			XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, nameSpace, "ExternalGraphic");
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			if (parser.getName().equalsIgnoreCase("OnlineResource")) {
				// The attribute name carries its prefix because namespace processing is off; the
				// value is null when the attribute is absent.
				String xlinkhref = parser.getAttributeValue(null, "xlink:href");
				pointSymbolizer.setPointGraphicsFileName(xlinkhref);
				// For an empty OnlineResource this moves onto its end tag, so the loop's next call
				// continues after it instead of taking that end tag as the end of ExternalGraphic.
				parser.next();
			} else {
				skip(parser);
			}
		}
		parser.require(XmlPullParser.END_TAG, nameSpace, "ExternalGraphic");
	}

	/**
	 * Scales the size to dp and stores it as font size for FONT marks or as point size for circle
	 * and square marks; for any other style the value is read and discarded. Example: density 2
	 * and Size 6 give 12.
	 */
	private void readPointSize(XmlPullParser parser, PointSymbolizer pointSymbolizer) throws IOException,
			XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, nameSpace, "Size");
		String size = readText(parser);
		// readText returns "" rather than null for an empty element, so an empty Size reaches
		// Float.valueOf and throws NumberFormatException when the style matches.
		if (size != null && pointSymbolizer.getPointStyle() == PointSymbolizer.Marks.FONT) {
			pointSymbolizer.setPointFontSize(calculateDipSize(Float.valueOf(size)));
		} else if (size != null
				&& (pointSymbolizer.getPointStyle() == PointSymbolizer.Marks.CIRCLE_WITH_FILL || pointSymbolizer.getPointStyle() == PointSymbolizer.Marks.SQUARE)) {
			pointSymbolizer.setPointSize(calculateDipSize(Float.valueOf(size)), null);
		}
		parser.require(XmlPullParser.END_TAG, nameSpace, "Size");
	}

	/**
	 * Fill and Stroke both write the point colour, so whichever comes later inside the Mark
	 * decides it.
	 */
	private void readPointMark(XmlPullParser parser, PointSymbolizer pointSymbolizer) throws IOException,
			XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, nameSpace, "Mark");
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equalsIgnoreCase("WellKnownName")) {
				readPointWKN(parser, pointSymbolizer);
			} else if (name.equalsIgnoreCase("Fill")) {
				readPointFill(parser, pointSymbolizer);
			} else if (name.equalsIgnoreCase("Stroke")) {
				readPointStroke(parser, pointSymbolizer);
			} else {
				skip(parser);
			}
		}
		parser.require(XmlPullParser.END_TAG, nameSpace, "Mark");
	}

	/**
	 * Parameters are matched by their name attribute, not by element name. The stroke colour
	 * replaces any colour set by Fill, and stroke-width is stored as point size without dp
	 * scaling, unlike Size.
	 */
	private void readPointStroke(XmlPullParser parser, PointSymbolizer pointSymbolizer) throws IOException,
			XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, nameSpace, "Stroke");
		String stroke = null;
		String stroke_width = null;
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String type = parser.getAttributeValue(null, "name");
			if (type != null && type.equalsIgnoreCase("stroke")) {
				stroke = readText(parser);
			} else if (type != null && type.equalsIgnoreCase("stroke-width")) {
				stroke_width = readText(parser);
			} else {
				skip(parser);
			}
		}
		if (stroke != null) {
			pointSymbolizer.setPointColor(stroke);
		}
		if (stroke_width != null) {
			pointSymbolizer.setPointSize(Float.valueOf(stroke_width), null);
		}
		parser.require(XmlPullParser.END_TAG, nameSpace, "Stroke");
	}

	private void readPointFill(XmlPullParser parser, PointSymbolizer pointSymbolizer) throws IOException,
			XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, nameSpace, "Fill");
		String fill = null;
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			// Calling equalsIgnoreCase on the constant tolerates a missing name attribute; such an
			// element is skipped.
			if ("fill".equalsIgnoreCase(parser.getAttributeValue(null, "name"))) {
				fill = readText(parser);
			} else {
				skip(parser);
			}
		}
		if (fill != null) {
			pointSymbolizer.setPointColor(fill);
		}
		parser.require(XmlPullParser.END_TAG, nameSpace, "Fill");
	}

	/**
	 * Maps the mark name to a point style. In the font form the first six characters are dropped
	 * and the rest splits on '#': "abcdefSerif#65" gives font name "Serif" and number 65.
	 * Integer.valueOf throws NumberFormatException if the part after '#' is not an integer, and a
	 * missing value leaves the style unchanged.
	 */
	private void readPointWKN(XmlPullParser parser, PointSymbolizer pointSymbolizer) throws IOException,
			XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, nameSpace, "WellKnownName");
		String WKN = readText(parser);

		if (WKN != null) {
			if (WKN.equalsIgnoreCase("circle")) {
				pointSymbolizer.setPointStyle(PointSymbolizer.Marks.CIRCLE_WITH_FILL);
			} else if (WKN.equalsIgnoreCase("square") || WKN.equalsIgnoreCase("rectangle")) {
				pointSymbolizer.setPointStyle(PointSymbolizer.Marks.SQUARE);
			} else if (WKN.indexOf('#', 6) != -1) {
				pointSymbolizer.setPointStyle(PointSymbolizer.Marks.FONT);
				String[] font = WKN.substring(6).split("#");
				pointSymbolizer.setPointFontName(font[0]);
				pointSymbolizer.setPointFontNumber(Integer.valueOf(font[1]));
			} else {
				// Other names (star, cross, triangle, x) fall back to the SLD default mark, a square.
				pointSymbolizer.setPointStyle(PointSymbolizer.Marks.SQUARE);
			}
		}
		parser.require(XmlPullParser.END_TAG, nameSpace, "WellKnownName");
	}

	/**
	 * Marks the rule as carrying a label, then gathers every label setting into one text
	 * symbolizer, added to the rule after its children are read.
	 */
	private void readTextSymbolizer(XmlPullParser parser, Rule rule) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, nameSpace, "TextSymbolizer");
		rule.setLabelSymbolizer(true);
		TextSymbolizer textSymbolizer = new TextSymbolizer(rule.getTitle(), rule.getMinScale(), rule.getMaxScale());
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equalsIgnoreCase("Label")) {
				readTextLabel(parser, textSymbolizer);
			} else if (name.equalsIgnoreCase("Font")) {
				readTextFont(parser, textSymbolizer);
			} else if (name.equalsIgnoreCase("LabelPlacement")) {
				readTextLabelPlacement(parser, textSymbolizer);
			} else if (name.equalsIgnoreCase("Halo")) {
				readTextLabelHalo(parser, textSymbolizer);
			} else if (name.equalsIgnoreCase("Fill")) {
				readTextFill(parser, textSymbolizer);
			} else if (name.equalsIgnoreCase("Priority")) {
				// Consumes the Priority children to keep the parser aligned; any literal is read
				// and discarded, and nothing is stored. The loop ends on Priority's end tag, so
				// the outer loop continues with the next sibling.
				while (parser.next() != XmlPullParser.END_TAG) {
					if (parser.getEventType() != XmlPullParser.START_TAG) {
						continue;
					}
					String name2 = parser.getName();
					if (name2.equalsIgnoreCase("ogc:Literal") || name2.equalsIgnoreCase("Literal")) {
						readText(parser);
					} else {
						skip(parser);
					}
				}
			} else if (name.equalsIgnoreCase("VendorOption")) {
				// The name attribute picks the option. For group, only "yes" or "true" (ignoring
				// case) turn grouping on and any other value turns it off; spaceAround is stored
				// as an unscaled float; other options are read and ignored. Each branch uses
				// readText, which leaves the parser on the VendorOption end tag.
				String type = parser.getAttributeValue(null, "name");
				if (type.equalsIgnoreCase("group")) {
					String value = readText(parser);
					if (value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("true")) {
						textSymbolizer.setLabelGrouping(true);
					} else {
						textSymbolizer.setLabelGrouping(false);
					}
				} else if (type.equalsIgnoreCase("spaceAround")) {
					float value = Float.valueOf(readText(parser));
					textSymbolizer.setLabelSpaceAround(value);
				} else {
					readText(parser);
				}
			} else {
				skip(parser);
			}
		}
		rule.addSymbolizer(textSymbolizer);
		parser.require(XmlPullParser.END_TAG, nameSpace, "TextSymbolizer");
	}

	/**
	 * Sets the label colour. Font's font-color writes the same setting, so whichever element comes
	 * later in the TextSymbolizer wins.
	 */
	private void readTextFill(XmlPullParser parser, TextSymbolizer textSymbolizer) throws IOException,
			XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, nameSpace, "Fill");
		String fill = null;
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			if ("fill".equalsIgnoreCase(parser.getAttributeValue(null, "name"))) {
				fill = readText(parser);
			} else {
				skip(parser);
			}
		}
		if (fill != null) {
			textSymbolizer.setLabelFillColor(fill);
		}
		parser.require(XmlPullParser.END_TAG, nameSpace, "Fill");
	}

	/**
	 * Radius and Fill may come in either order; both write straight to the text symbolizer.
	 */
	private void readTextLabelHalo(XmlPullParser parser, TextSymbolizer textSymbolizer)
			throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, nameSpace, "Halo");
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equalsIgnoreCase("Radius")) {
				readTextHaloLabelRadius(parser, textSymbolizer);
			} else if (name.equalsIgnoreCase("Fill")) {
				readTextHaloLabelFill(parser, textSymbolizer);
			} else {
				skip(parser);
			}
		}

		parser.require(XmlPullParser.END_TAG, nameSpace, "Halo");
	}

	/**
	 * Accepts the radius either as plain text or inside ogc:Literal, and the last non-blank value
	 * found wins. The value is scaled to dp: density 1.5 and radius 2 give 3.
	 */
	private void readTextHaloLabelRadius(XmlPullParser parser, TextSymbolizer textSymbolizer) throws IOException,
			XmlPullParserException {
		String radius = null;
		parser.require(XmlPullParser.START_TAG, nameSpace, "Radius");
		while (parser.next() != XmlPullParser.END_TAG) {
			// Whitespace-only text is ignored so that indentation around a Literal element cannot
			// replace the value.
			if (parser.getEventType() == XmlPullParser.TEXT && !parser.getText().trim().equals("")) {
				radius = parser.getText();
			}
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			// Only the prefixed form is matched; an unprefixed Literal is skipped.
			if (parser.getName().equalsIgnoreCase("ogc:Literal")) {
				radius = readTextHaloLabelRadiusLiteral(parser);
			} else {
				skip(parser);
			}
		}
		if (radius != null) {
			textSymbolizer.setLabelHaloRadius(calculateDipSize(Float.valueOf(radius)));
		}
		parser.require(XmlPullParser.END_TAG, nameSpace, "Radius");
	}

	/**
	 * Returns whatever readText finds, "" for an empty literal; the require calls make sure the
	 * parser ends on the literal's end tag.
	 */
	private String readTextHaloLabelRadiusLiteral(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, nameSpace, "ogc:Literal");
		String radius = readText(parser);
		parser.require(XmlPullParser.END_TAG, nameSpace, "ogc:Literal");
		return radius;
	}

	/**
	 * Reads the halo colour and opacity by name attribute. Opacity is stored as the parsed float,
	 * not converted to 0–255 as polygon fill and stroke opacity are.
	 */
	private void readTextHaloLabelFill(XmlPullParser parser, TextSymbolizer textSymbolizer) throws IOException,
			XmlPullParserException {
		String fill = null;
		String fill_opacity = null;
		parser.require(XmlPullParser.START_TAG, nameSpace, "Fill");
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String type = parser.getAttributeValue(null, "name");
			if (type == null) {
				skip(parser);
			} else if (type.equalsIgnoreCase("fill")) {
				fill = readText(parser);
			} else if (type.equalsIgnoreCase("fill-opacity")) {
				fill_opacity = readText(parser);
			} else {
				skip(parser);
			}

		}
		if (fill != null) {
			textSymbolizer.setLabelHaloFill(fill);
		}
		if (fill_opacity != null) {
			textSymbolizer.setLabelHaloFillOpacity(Float.valueOf(fill_opacity));
		}
		parser.require(XmlPullParser.END_TAG, nameSpace, "Fill");
	}

	/**
	 * PointPlacement supplies the anchor point; LinePlacement is consumed but changes nothing on
	 * the symbolizer.
	 */
	private void readTextLabelPlacement(XmlPullParser parser, TextSymbolizer textSymbolizer)
			throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, nameSpace, "LabelPlacement");
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equalsIgnoreCase("PointPlacement")) {
				readTextLabelPointPlacement(parser, textSymbolizer);
			} else if (name.equalsIgnoreCase("LinePlacement")) {
				readTextLabelLinePlacement(parser);
			} else {
				skip(parser);
			}
		}
		parser.require(XmlPullParser.END_TAG, nameSpace, "LabelPlacement");
	}

	/**
	 * Walks LinePlacement only to keep the parser aligned; PerpendicularOffset is read and
	 * discarded.
	 */
	private void readTextLabelLinePlacement(XmlPullParser parser) throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, nameSpace, "LinePlacement");
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			if (parser.getName().equalsIgnoreCase("PerpendicularOffset")) {
				readText(parser);
			} else {
				skip(parser);
			}
		}
		parser.require(XmlPullParser.END_TAG, nameSpace, "LinePlacement");
	}

	/**
	 * Only AnchorPoint is used; other placement children, such as a displacement, are skipped.
	 */
	private void readTextLabelPointPlacement(XmlPullParser parser, TextSymbolizer textSymbolizer)
			throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, nameSpace, "PointPlacement");
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			if (parser.getName().equalsIgnoreCase("AnchorPoint")) {
				readTextLabelAnchorPoint(parser, textSymbolizer);
			} else {
				skip(parser);
			}
		}
		parser.require(XmlPullParser.END_TAG, nameSpace, "PointPlacement");
	}

	/**
	 * Both coordinates are stored as raw strings even when absent: a missing element passes null
	 * and an empty one passes "".
	 */
	private void readTextLabelAnchorPoint(XmlPullParser parser, TextSymbolizer textSymbolizer)
			throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, nameSpace, "AnchorPoint");
		String anchorPointX = null;
		String anchorPointY = null;
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equalsIgnoreCase("AnchorPointX")) {
				anchorPointX = readText(parser);
			} else if (name.equalsIgnoreCase("AnchorPointY")) {
				anchorPointY = readText(parser);
			} else {
				skip(parser);
			}
		}
		textSymbolizer.setLabelAnchorPointX(anchorPointX);
		textSymbolizer.setLabelAnchorPointY(anchorPointY);
		parser.require(XmlPullParser.END_TAG, nameSpace, "AnchorPoint");
	}

	/**
	 * Parameters are matched by name attribute on any child element. font-size is scaled to dp
	 * (density 2, size 10 gives 20), and font-color is written as the label fill colour.
	 */
	private void readTextFont(XmlPullParser parser, TextSymbolizer textSymbolizer) throws IOException,
			XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, nameSpace, "Font");
		String font_style = null;
		String font_size = null;
		String font_weight = null;
		String font_color = null;
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String type = parser.getAttributeValue(null, "name");
			if (type == null) {
				skip(parser);
			} else if (type.equalsIgnoreCase("font-style")) {
				font_style = readText(parser);
			} else if (type.equalsIgnoreCase("font-size")) {
				font_size = readText(parser);
			} else if (type.equalsIgnoreCase("font-weight")) {
				font_weight = readText(parser);
			} else if (type.equalsIgnoreCase("font-color")) {
				font_color = readText(parser);
			} else {
				skip(parser);
			}
		}
		if (font_style != null) {
			textSymbolizer.setLabelFontStyle(font_style);
		}
		if (font_size != null) {
			textSymbolizer.setLabelFontSize(calculateDipSize(Float.valueOf(font_size)));
		}
		if (font_weight != null) {
			textSymbolizer.setLabelFontWeight(font_weight);
		}
		if (font_color != null) {
			textSymbolizer.setLabelFillColor(font_color);
		}
		parser.require(XmlPullParser.END_TAG, nameSpace, "Font");
	}

	/**
	 * Uses nextToken rather than next so CDATA sections arrive as separate CDSECT tokens,
	 * collected as connectors. The first TEXT token becomes the prefix and the next one the
	 * suffix; later text is ignored. Whitespace between elements is also a TEXT token here.
	 * Property names, given directly or inside ogc:Function, are appended as label columns in
	 * document order.
	 */
	private void readTextLabel(XmlPullParser parser, TextSymbolizer textSymbolizer) throws IOException,
			XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, nameSpace, "Label");
		LabelContent labelContent = new LabelContent();
		while (parser.nextToken() != XmlPullParser.END_TAG) {
			if (parser.getEventType() == XmlPullParser.CDSECT) {
				labelContent.addLabelConnector(parser.getText());
			} else if (parser.getEventType() == XmlPullParser.TEXT) {
				if (labelContent.getPrefix().equalsIgnoreCase("")) {
					labelContent.setPrefix(parser.getText());
				} else if (labelContent.getSuffix().equalsIgnoreCase("")) {
					labelContent.setSuffix(parser.getText());
				}
			}
			// CDATA and text tokens fall through to here and are passed over; only start tags
			// continue below.
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equalsIgnoreCase("ogc:PropertyName")) {
				labelContent.addLabelColumn(readText(parser));
			} else if (name.equalsIgnoreCase("ogc:Function")) {
				readTextFunction(parser, labelContent);
			} else {
				skip(parser);
			}
		}
		// The label content replaces any set by an earlier Label in the same TextSymbolizer.
		textSymbolizer.setLabelContent(labelContent);
		parser.require(XmlPullParser.END_TAG, nameSpace, "Label");
	}

	/**
	 * Only property names inside the function are kept, as label columns; the function's
	 * attributes and any literal arguments are not recorded.
	 */
	private void readTextFunction(XmlPullParser parser, LabelContent labelContent) throws IOException,
			XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, nameSpace, "ogc:Function");
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			if (parser.getName().equalsIgnoreCase("ogc:PropertyName")) {
				labelContent.addLabelColumn(readText(parser));
			} else {
				skip(parser);
			}
		}
		parser.require(XmlPullParser.END_TAG, nameSpace, "ogc:Function");
	}

	/**
	 * Fill and Stroke each build a new object; a repeated element replaces the earlier one.
	 */
	private void readPolygonSymbolizer(XmlPullParser parser, Rule rule) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, nameSpace, "PolygonSymbolizer");
		PolygonSymbolizer polygonSymbolizer = new PolygonSymbolizer(rule.getTitle(), rule.getMinScale(),
				rule.getMaxScale());

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equalsIgnoreCase("Fill")) {
				polygonSymbolizer.setFill(readPolygonFill(parser));
			} else if (name.equalsIgnoreCase("Stroke")) {
				polygonSymbolizer.setStroke(readPolygonStroke(parser));
			} else {
				skip(parser);
			}
		}
		parser.require(XmlPullParser.END_TAG, nameSpace, "PolygonSymbolizer");
		rule.addSymbolizer(polygonSymbolizer);
	}

	/**
	 * Children carrying a name attribute supply fill or fill-opacity; children without one are
	 * checked for GraphicFill, and others are skipped. Opacity goes from 0–1 to 0–255 by
	 * truncation: 0.5 gives 127.
	 */
	private Fill readPolygonFill(XmlPullParser parser) throws IOException, XmlPullParserException {
		String fill_value = null;
		String fill_opacity = null;
		parser.require(XmlPullParser.START_TAG, nameSpace, "Fill");
		Fill fill = new Fill();
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String type = parser.getAttributeValue(null, "name");
			String name = parser.getName();
			if (type != null) {
				if (type.equalsIgnoreCase("fill")) {
					fill_value = readText(parser);
				} else if (type.equalsIgnoreCase("fill-opacity")) {
					fill_opacity = readText(parser);
				}
			} else {
				// GraphicFill writes its pattern settings into the same Fill object that is
				// returned.
				if (name.equalsIgnoreCase("GraphicFill")) {
					readPolygonGraphic(parser, fill);
				} else {
					skip(parser);
				}
			}

		}
		if (fill_value != null) {
			fill.setFillColor(fill_value);
		}
		if (fill_opacity != null) {
			fill.setFillOpacity((int) (255 * Float.valueOf(fill_opacity)));
		}
		parser.require(XmlPullParser.END_TAG, nameSpace, "Fill");
		return fill;
	}

	/**
	 * Only Graphic children are read; each writes into the shared Fill.
	 */
	private void readPolygonGraphic(XmlPullParser parser, Fill fill) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, nameSpace, "GraphicFill");
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			if (parser.getName().equalsIgnoreCase("Graphic")) {
				readPolygonGraphicFill(parser, fill);
			} else {
				skip(parser);
			}
		}
		parser.require(XmlPullParser.END_TAG, nameSpace, "GraphicFill");
	}

	/**
	 * ExternalGraphic, Size and Mark all write into the same Fill, in document order.
	 */
	private void readPolygonGraphicFill(XmlPullParser parser, Fill fill) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, nameSpace, "Graphic");
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equalsIgnoreCase("ExternalGraphic")) {
				readPolygonExternalGraphics(parser, fill);
			} else if (name.equalsIgnoreCase("Size")) {
				readPolygonGraphicsSize(parser, fill);
			} else if (name.equalsIgnoreCase("Mark")) {
				readPolygonFillMark(parser, fill);
			} else {
				skip(parser);
			}
		}
		parser.require(XmlPullParser.END_TAG, nameSpace, "Graphic");
	}

	/**
	 * WellKnownName sets the pattern mark and Stroke its outline; other children are skipped.
	 */
	private void readPolygonFillMark(XmlPullParser parser, Fill fill) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, nameSpace, "Mark");
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equalsIgnoreCase("WellKnownName")) {
				readPolygonWKN(parser, fill);
			} else if (name.equalsIgnoreCase("Stroke")) {
				readPolygonMarkFillStroke(parser, fill);
			} else {
				skip(parser);
			}
		}
		parser.require(XmlPullParser.END_TAG, nameSpace, "Mark");
	}

	/**
	 * Reads the mark's stroke colour and width. The width is scaled to dp and then truncated to
	 * int: density 1.5 and width 1 give 1.5, stored as 1.
	 */
	private void readPolygonMarkFillStroke(XmlPullParser parser, Fill fill) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, nameSpace, "Stroke");
		String stroke = null;
		String stroke_width = null;
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String type = parser.getAttributeValue(null, "name");
			if (type != null && type.equalsIgnoreCase("stroke")) {
				stroke = readText(parser);
			} else if (type != null && type.equalsIgnoreCase("stroke-width")) {
				stroke_width = readText(parser);
			} else {
				skip(parser);
			}
		}
		if (stroke != null) {
			fill.setFillMarkStrokeColor(stroke);
		}
		if (stroke_width != null) {
			fill.setFillMarkStrokeWidth((int) calculateDipSize(Float.valueOf(stroke_width)));
		}
		parser.require(XmlPullParser.END_TAG, nameSpace, "Stroke");
	}

	private void readPolygonWKN(XmlPullParser parser, Fill fill) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, nameSpace, "WellKnownName");
		String WKN = readText(parser);
		if (WKN != null && WKN.startsWith("shape://")) {
			fill.setFillMark(WKN.substring(8));
		}
		parser.require(XmlPullParser.END_TAG, nameSpace, "WellKnownName");
	}

	/**
	 * Accepts the size either as text directly inside Size or inside ogc:Literal. With density 2,
	 * "<Size>8</Size>" stores 16 after dp scaling and truncation, while
	 * "<Size><ogc:Literal>8</ogc:Literal></Size>" stores 8, because the literal branch does not
	 * scale.
	 */
	private void readPolygonGraphicsSize(XmlPullParser parser, Fill fill) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, nameSpace, "Size");
		String value;
		String name;
		// The size is either plain text or wrapped in an ogc:Literal element
		do {
			// getText is null on start tags, so the loop steps over whitespace text and stops on
			// the first non-blank text or the ogc:Literal start tag.
			parser.next();
			value = parser.getText();
			name = parser.getName();
		} while ((value == null || value.trim().equalsIgnoreCase("")) && (name == null || !name.equalsIgnoreCase("ogc:Literal")));
		
		if (value != null && !value.trim().equalsIgnoreCase(""))  {
			fill.setGraphicsFillSize((int) calculateDipSize(Float.valueOf(value)));
			// Moves from the text onto the Size end tag that the final require expects.
			parser.next();
		} else if (name.equalsIgnoreCase("ogc:Literal")) {
			fill.setGraphicsFillSize(Float.valueOf(readLiteralValue(parser)));
			// readLiteralValue leaves the parser on the Literal end tag; this advances over
			// trailing whitespace to the next END_TAG, the Size end tag.
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
			}
		}
		parser.require(XmlPullParser.END_TAG, nameSpace, "Size");
	}

	/**
	 * Stores the xlink:href of OnlineResource as the pattern image reference; the last one wins.
	 */
	private void readPolygonExternalGraphics(XmlPullParser parser, Fill fill) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, nameSpace, "ExternalGraphic");
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() == XmlPullParser.START_TAG) {
				if (parser.getName().equalsIgnoreCase("OnlineResource")) {
					String xlinkhref = parser.getAttributeValue(null, "xlink:href");
					fill.setGraphicsFillHref(xlinkhref);
					// For an empty OnlineResource this lands on its end tag, so the loop does not
					// take that end tag as the end of ExternalGraphic.
					parser.next();
				} else {
					skip(parser);
				}
			}
		}
		parser.require(XmlPullParser.END_TAG, nameSpace, "ExternalGraphic");
	}

	/**
	 * Parameters are matched by name attribute on any child element. Width and dash lengths are
	 * scaled to dp, and opacity is converted to 0–255.
	 */
	private Stroke readPolygonStroke(XmlPullParser parser) throws IOException, XmlPullParserException {
		String stroke_value = null;
		String stroke_width = null;
		String stroke_dash_array = null;
		String stroke_opacity = null;
		parser.require(XmlPullParser.START_TAG, nameSpace, "Stroke");
		Stroke stroke = new Stroke();
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String type = parser.getAttributeValue(null, "name");
			if (type == null) {
				skip(parser);
			} else if (type.equalsIgnoreCase("stroke")) {
				stroke_value = readText(parser);
			} else if (type.equalsIgnoreCase("stroke-width")) {
				stroke_width = readText(parser);
			} else if (type.equalsIgnoreCase("stroke-dasharray")) {
				stroke_dash_array = readText(parser);
			} else if (type.equalsIgnoreCase("stroke-opacity")) {
				stroke_opacity = readText(parser);
			} else {
				skip(parser);
			}
		}
		if (stroke_value != null) {
			stroke.setStrokeColor(stroke_value);
		}
		if (stroke_width != null) {
			stroke.setStrokeWidth(calculateDipSize(Float.valueOf(stroke_width)));
		}
		if (stroke_dash_array != null) {
			stroke.setStrokeDashArray(stringToFloatArray(stroke_dash_array));
		}
		if (stroke_opacity != null) {
			// Truncates toward zero: 0.8 gives 204, and 1 gives 255.
			stroke.setStrokeOpacity((int) (255 * Float.valueOf(stroke_opacity)));
		}
		parser.require(XmlPullParser.END_TAG, nameSpace, "Stroke");
		return stroke;
	}

	/**
	 * Builds a filter tree recursively. This expression records its own operator first; nested
	 * And, Or and Not elements become child expressions, PropertyIs elements are added as
	 * comparisons in document order, and other children are skipped. The same requireTag is
	 * checked at the start and at the end, so nesting stays balanced.
	 */
	private FilterExpression readFilter(XmlPullParser parser, BinaryLogicOperator logicOperator) throws IOException,
			XmlPullParserException {
		// Only AND, OR and NOT have their own element. Any other operator, including the NULL passed
		// for the outermost call, expects ogc:Filter.
		String requireTag;
		switch (logicOperator) {
		case AND:
			requireTag = "ogc:And";
			break;
		case OR:
			requireTag = "ogc:Or";
			break;
		case NOT:
			requireTag = "ogc:Not";
			break;
		default:
			requireTag = "ogc:Filter";
		}
		parser.require(XmlPullParser.START_TAG, nameSpace, requireTag);
		FilterExpression expression = new FilterExpression();
		expression.addBinaryLogicOperator(logicOperator);
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equalsIgnoreCase("ogc:Or")) {
				expression.addExpression(readFilter(parser, BinaryLogicOperator.OR));
			} else if (name.equalsIgnoreCase("ogc:And")) {
				expression.addExpression(readFilter(parser, BinaryLogicOperator.AND));
			} else if (name.equalsIgnoreCase("ogc:Not")) {
				expression.addExpression(readFilter(parser, BinaryLogicOperator.NOT));
			} else if (name.startsWith("ogc:PropertyIs")) {
				// A PropertyIs name with no reader here, such as ogc:PropertyIsBetween, is skipped
				// and returns null, so it is left out of the expression.
				BinaryComparisonOperator operator = readBinaryComparisonOperator(parser, name);
				if (operator != null) {
					expression.addBinaryComparisonOperator(operator);
				}
			} else {
				skip(parser);
			}
		}
		parser.require(XmlPullParser.END_TAG, nameSpace, requireTag);
		return expression;
	}

	/**
	 * Dispatches on the full operator name, ignoring case. An unmatched element is skipped, which
	 * leaves the parser on its end tag as the caller's loop expects.
	 */
	private BinaryComparisonOperator readBinaryComparisonOperator(XmlPullParser parser, String name)
			throws IOException, XmlPullParserException {
		BinaryComparisonOperator operator = null;
		if (name.equalsIgnoreCase("ogc:PropertyIsEqualTo")) {
			operator = readPropertyIsEqualTo(parser);
		} else if (name.equalsIgnoreCase("ogc:PropertyIsGreaterThan")) {
			operator = readPropertyIsGreaterThan(parser);
		} else if (name.equalsIgnoreCase("ogc:PropertyIsGreaterThanOrEqualTo")) {
			operator = readPropertyIsGreaterThanOrEqualTo(parser);
		} else if (name.equalsIgnoreCase("ogc:PropertyIsLessThan")) {
			operator = readPropertyIsLessThan(parser);
		} else if (name.equalsIgnoreCase("ogc:PropertyIsLessThanOrEqualTo")) {
			operator = readPropertyIsLessThanOrEqualTo(parser);
		} else if (name.equalsIgnoreCase("ogc:PropertyIsLike")) {
			operator = readPropertyIsLike(parser);
		} else if (name.equalsIgnoreCase("ogc:PropertyIsNotEqualTo")) {
			operator = readPropertyIsNotEqualTo(parser);
		} else if (name.equalsIgnoreCase("ogc:PropertyIsNull")) {
			operator = readPropertyIsNull(parser);
		} else {
			skip(parser);
		}
		return operator;
	}

	/**
	 * Only the property name is read; other children are skipped.
	 */
	private BinaryComparisonOperator readPropertyIsNull(XmlPullParser parser) throws IOException,
			XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, nameSpace, "ogc:PropertyIsNull");
		BinaryComparisonOperator operator = new PropertyIsNull();
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			if (parser.getName().equalsIgnoreCase("ogc:PropertyName")) {
				operator.setPropertyName(readPropertyName(parser));
			} else {
				skip(parser);
			}
		}
		parser.require(XmlPullParser.END_TAG, nameSpace, "ogc:PropertyIsNull");
		return operator;
	}

	/**
	 * Property name and literal may come in either order; a repeated one replaces the earlier
	 * value. The other comparison readers below follow the same pattern with their own operator
	 * class and tag.
	 */
	private BinaryComparisonOperator readPropertyIsNotEqualTo(XmlPullParser parser) throws IOException,
			XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, nameSpace, "ogc:PropertyIsNotEqualTo");
		BinaryComparisonOperator operator = new PropertyIsNotEqualTo();
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equalsIgnoreCase("ogc:PropertyName")) {
				operator.setPropertyName(readPropertyName(parser));
			} else if (name.equalsIgnoreCase("ogc:Literal")) {
				operator.setPropertyValue(readLiteralValue(parser));
			} else {
				skip(parser);
			}
		}
		parser.require(XmlPullParser.END_TAG, nameSpace, "ogc:PropertyIsNotEqualTo");
		return operator;
	}

	/**
	 * The literal is stored as written; no attributes of PropertyIsLike are read.
	 */
	private BinaryComparisonOperator readPropertyIsLike(XmlPullParser parser) throws IOException,
			XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, nameSpace, "ogc:PropertyIsLike");
		BinaryComparisonOperator operator = new PropertyIsLike();
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equalsIgnoreCase("ogc:PropertyName")) {
				operator.setPropertyName(readPropertyName(parser));
			} else if (name.equalsIgnoreCase("ogc:Literal")) {
				operator.setPropertyValue(readLiteralValue(parser));
			} else {
				skip(parser);
			}
		}
		parser.require(XmlPullParser.END_TAG, nameSpace, "ogc:PropertyIsLike");
		return operator;
	}

	private BinaryComparisonOperator readPropertyIsLessThanOrEqualTo(XmlPullParser parser) throws IOException,
			XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, nameSpace, "ogc:PropertyIsLessThanOrEqualTo");
		BinaryComparisonOperator operator = new PropertyIsLessThanOrEqualTo();
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equalsIgnoreCase("ogc:PropertyName")) {
				operator.setPropertyName(readPropertyName(parser));
			} else if (name.equalsIgnoreCase("ogc:Literal")) {
				operator.setPropertyValue(readLiteralValue(parser));
			} else {
				skip(parser);
			}
		}
		parser.require(XmlPullParser.END_TAG, nameSpace, "ogc:PropertyIsLessThanOrEqualTo");
		return operator;
	}

	private BinaryComparisonOperator readPropertyIsLessThan(XmlPullParser parser) throws IOException,
			XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, nameSpace, "ogc:PropertyIsLessThan");
		BinaryComparisonOperator operator = new PropertyIsLessThan();
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equalsIgnoreCase("ogc:PropertyName")) {
				operator.setPropertyName(readPropertyName(parser));
			} else if (name.equalsIgnoreCase("ogc:Literal")) {
				operator.setPropertyValue(readLiteralValue(parser));
			} else {
				skip(parser);
			}
		}
		parser.require(XmlPullParser.END_TAG, nameSpace, "ogc:PropertyIsLessThan");
		return operator;
	}

	private BinaryComparisonOperator readPropertyIsGreaterThan(XmlPullParser parser) throws IOException,
			XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, nameSpace, "ogc:PropertyIsGreaterThan");
		BinaryComparisonOperator operator = new PropertyIsGreaterThan();
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equalsIgnoreCase("ogc:PropertyName")) {
				operator.setPropertyName(readPropertyName(parser));
			} else if (name.equalsIgnoreCase("ogc:Literal")) {
				operator.setPropertyValue(readLiteralValue(parser));
			} else {
				skip(parser);
			}
		}
		parser.require(XmlPullParser.END_TAG, nameSpace, "ogc:PropertyIsGreaterThan");
		return operator;
	}

	private BinaryComparisonOperator readPropertyIsEqualTo(XmlPullParser parser) throws IOException,
			XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, nameSpace, "ogc:PropertyIsEqualTo");
		BinaryComparisonOperator operator = new PropertyIsEqualTo();
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equalsIgnoreCase("ogc:PropertyName")) {
				operator.setPropertyName(readPropertyName(parser));
			} else if (name.equalsIgnoreCase("ogc:Literal")) {
				operator.setPropertyValue(readLiteralValue(parser));
			} else {
				skip(parser);
			}
		}
		parser.require(XmlPullParser.END_TAG, nameSpace, "ogc:PropertyIsEqualTo");
		return operator;
	}

	/**
	 * Only the prefixed ogc:PropertyName and ogc:Literal are matched; unprefixed forms are
	 * skipped.
	 */
	private BinaryComparisonOperator readPropertyIsGreaterThanOrEqualTo(XmlPullParser parser) throws IOException,
			XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, nameSpace, "ogc:PropertyIsGreaterThanOrEqualTo");
		BinaryComparisonOperator operator = new PropertyIsGreaterThanOrEqualTo();
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equalsIgnoreCase("ogc:PropertyName")) {
				operator.setPropertyName(readPropertyName(parser));
			} else if (name.equalsIgnoreCase("ogc:Literal")) {
				operator.setPropertyValue(readLiteralValue(parser));
			} else {
				skip(parser);
			}
		}
		parser.require(XmlPullParser.END_TAG, nameSpace, "ogc:PropertyIsGreaterThanOrEqualTo");
		return operator;
	}

	/**
	 * Only Stroke is used; a repeated Stroke replaces the earlier one.
	 */
	private void readLineSymbolizer(XmlPullParser parser, Rule rule) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, nameSpace, "LineSymbolizer");
		LineSymbolizer lineSymbolizer = new LineSymbolizer(rule.getTitle(), rule.getMinScale(), rule.getMaxScale());
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			if (parser.getName().equalsIgnoreCase("Stroke")) {
				lineSymbolizer.setStroke(readLineStroke(parser));
			} else {
				skip(parser);
			}
		}
		parser.require(XmlPullParser.END_TAG, nameSpace, "LineSymbolizer");
		rule.addSymbolizer(lineSymbolizer);
	}

	/**
	 * Consumes the current element and all its descendants by counting depth. Example: for
	 * <a><b/></a>, the start of b raises depth to 2, its end lowers it to 1, and the end of a
	 * brings it to 0. The parser stops on the element's own end tag, so the caller's next() moves
	 * on to the following sibling. Text and other events leave depth unchanged.
	 */
	private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
		if (parser.getEventType() != XmlPullParser.START_TAG) {
			// Precondition: the parser must sit on a start tag, or depth counting would run off.
			throw new IllegalStateException();
		}
		int depth = 1;
		while (depth != 0) {
			switch (parser.next()) {
			case XmlPullParser.END_TAG:
				depth--;
				break;
			case XmlPullParser.START_TAG:
				depth++;
				break;
			}
		}
	}

	/**
	 * Unlike readPolygonStroke, this matches CssParameter by element name and skips other
	 * elements; CssParameter names it does not know are read and discarded. Width and dash lengths
	 * are scaled to dp, opacity is converted to 0–255, and linecap and linejoin are stored as the
	 * raw strings.
	 */
	private Stroke readLineStroke(XmlPullParser parser) throws IOException, XmlPullParserException {
		String stroke_value = null;
		String stroke_width = null;
		String stroke_dash_array = null;
		String stroke_opacity = null;
		String stroke_linejoin = null;
		String stroke_linecap = null;

		parser.require(XmlPullParser.START_TAG, nameSpace, "Stroke");
		Stroke stroke = new Stroke();
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}

			if (parser.getName().equalsIgnoreCase("CssParameter")) {
				String type = parser.getAttributeValue(null, "name");
				if (type.equalsIgnoreCase("stroke")) {
					stroke_value = readText(parser);
				} else if (type.equalsIgnoreCase("stroke-width")) {
					stroke_width = readText(parser);
				} else if (type.equalsIgnoreCase("stroke-dasharray")) {
					stroke_dash_array = readText(parser);
				} else if (type.equalsIgnoreCase("stroke-opacity")) {
					stroke_opacity = readText(parser);
				} else if (type.equalsIgnoreCase("stroke-linejoin")) {
					stroke_linejoin = readText(parser);
				} else if (type.equalsIgnoreCase("stroke-linecap")) {
					stroke_linecap = readText(parser);
				} else {
					readText(parser);
				}
			} else {
				skip(parser);
			}
		}
		if (stroke_value != null) {
			stroke.setStrokeColor(stroke_value);
		}
		if (stroke_width != null) {
			stroke.setStrokeWidth(calculateDipSize(Float.valueOf(stroke_width)));
		}
		if (stroke_dash_array != null) {
			stroke.setStrokeDashArray(stringToFloatArray(stroke_dash_array));
		}
		if (stroke_opacity != null) {
			stroke.setStrokeOpacity((int) (255 * Float.valueOf(stroke_opacity)));
		}
		if (stroke_linecap != null) {
			stroke.setStrokeCapType(stroke_linecap);
		}
		if (stroke_linejoin != null) {
			stroke.setStrokeJoinType(stroke_linejoin);
		}
		parser.require(XmlPullParser.END_TAG, nameSpace, "Stroke");
		return stroke;
	}

	/**
	 * The require calls check that readText ended on this element's end tag; a child element
	 * inside it leaves the parser on that child's start tag, and require throws.
	 */
	private String readScaleMin(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, nameSpace, "MinScaleDenominator");
		String minScale = readText(parser);
		parser.require(XmlPullParser.END_TAG, nameSpace, "MinScaleDenominator");
		return minScale;
	}

	private String readScaleMax(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, nameSpace, "MaxScaleDenominator");
		String maxScale = readText(parser);
		parser.require(XmlPullParser.END_TAG, nameSpace, "MaxScaleDenominator");
		return maxScale;
	}

	/**
	 * Shared by the comparison readers and the polygon Size reader; returns "" for an empty
	 * literal.
	 */
	private String readLiteralValue(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, nameSpace, "ogc:Literal");
		String literalValue = readText(parser);
		parser.require(XmlPullParser.END_TAG, nameSpace, "ogc:Literal");
		return literalValue;
	}

	/**
	 * Returns the property name text as written, or "" when the element is empty.
	 */
	private String readPropertyName(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, nameSpace, "ogc:PropertyName");
		String propertyName = readText(parser);
		parser.require(XmlPullParser.END_TAG, nameSpace, "ogc:PropertyName");
		return propertyName;
	}

	private String readName(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, nameSpace, "Name");
		String name = readText(parser);
		parser.require(XmlPullParser.END_TAG, nameSpace, "Name");
		return name;
	}

	private String readTitle(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, nameSpace, "Title");
		String title = readText(parser);
		parser.require(XmlPullParser.END_TAG, nameSpace, "Title");
		return title;
	}

	/**
	 * Splits on single whitespace characters and scales each part to dp: "5 2" at density 2 gives
	 * {10, 4}. Two adjacent spaces give an empty part, and Float.parseFloat then throws
	 * NumberFormatException.
	 */
	private float[] stringToFloatArray(String string) {
		float[] floatArray;
		String[] stringDashArray;
		stringDashArray = string.split("[\\s]");
		floatArray = new float[stringDashArray.length];
		int i = 0;
		for (String s : stringDashArray) {
			floatArray[i] = calculateDipSize(Float.parseFloat(s));
			i++;
		}

		return floatArray;
	}

	/**
	 * Expects the parser on a start tag. If the next event is text, returns it and nextTag moves
	 * onto the end tag, which throws if non-whitespace content follows. Otherwise it returns ""
	 * and leaves the parser on that event, the end tag for an empty element.
	 */
	private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
		String result = "";
		if (parser.next() == XmlPullParser.TEXT) {
			result = parser.getText();
			parser.nextTag();
		}
		return result;
	}

	/**
	 * COMPLEX_UNIT_DIP multiplies the value by metrics.density: density 2 turns 3 into 6.
	 */
	private float calculateDipSize(float size) {
		return (metrics != null) ? TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, metrics) : size;
	}

}
