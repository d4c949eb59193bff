/*
 * Keeps the loaded style rules in one process-wide registry, reached through a lazily created
 * single instance. Rules are stored per style name next to a list of point geometry names. Two
 * flags record whether styles are loaded and need a refresh; they are only stored here and set by
 * callers. getWhereConditionsForObjectIdentification turns one style's rules that fit a scale into
 * filter conditions, keeping each rule's index.
 */
package pl.com.norveno.android.sld;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class StyleSet {

	private static StyleSet mInstance = null;

	private boolean stylesLoaded = false;
	private boolean stylesNeedsRefresh = true;

	private Hashtable<String, List<Rule>> styles = new Hashtable<String, List<Rule>>();
	private List<String> amlPoints = new ArrayList<String>();

	private StyleSet() {
	}

	public static StyleSet getInstance() {
		if (mInstance == null) {
			mInstance = new StyleSet();
		}
		return mInstance;
	}

	/**
	 * The old collections are emptied before being replaced, so any list obtained earlier from
	 * getAMLPoints is left empty; stylesNeedsRefresh is not touched.
	 */
	public void clearStyleSet() {
		this.stylesLoaded = false;
		this.styles.clear();
		this.amlPoints.clear();
		this.styles = new Hashtable<String, List<Rule>>();
		this.amlPoints = new ArrayList<String>();
	}

	public boolean isStylesLoaded() {
		return stylesLoaded;
	}

	public void setStylesLoaded(boolean stylesLoaded) {
		this.stylesLoaded = stylesLoaded;
	}
	
	public boolean isStylesNeedsRefresh() {
    	return stylesNeedsRefresh;
    }

	public void setStylesNeedsRefresh(boolean stylesNeedsRefresh) {
    	this.stylesNeedsRefresh = stylesNeedsRefresh;
    }

	public void addPointGeometry(String name) {
		amlPoints.add(name);
	}

	public List<String> getAMLPoints() {
		return amlPoints;
	}

	public void addListOfRules(String styleName, List<Rule> rules) {
		// A second call with the same style name replaces the earlier rule list.
		styles.put(styleName, rules);
	}

	public List<Rule> getRulesOfStyle(String styleName) {
		return styles.get(styleName);
	}

	public List<WhereCondition> getWhereConditionsForObjectIdentification(
			String styleName, int scale) {

		List<WhereCondition> whereConditions = new ArrayList<WhereCondition>();

		List<Rule> rules = this.getRulesOfStyle(styleName);
		if (rules != null) {
			if (rules.size() > 0) {
				// i is kept as the rule index, so skipped rules still count and the index matches
				// the style's rule list.
				for (int i = 0; i < rules.size(); i++) {
					if (rules.get(i).checkIfScaleFits(scale)) {
						boolean isTextSymbolizer = false;
						boolean isTextSymbolizerOnly = false;
						boolean alreadyAdded = false;
						boolean polygonWithoutFill = false;

						// Only the first polygon symbolizer of a rule decides its condition
						for (int j = 0; j < rules.get(i).getSymbolizers().size(); j++) {
							BaseSymbolizer symbolizer = (BaseSymbolizer) rules.get(i)
									.getSymbolizers().get(j);

							// A text symbolizer after an earlier one excludes the rule, as does a
							// rule whose single symbolizer is text. Example: [Text, Text] gives no
							// condition, while [Text, Polygon without fill] gives one with
							// styleWithoutFill true.
							if (isTextSymbolizer) {
								if (symbolizer instanceof TextSymbolizer) {
									isTextSymbolizerOnly = true;
								}
							}
							if (symbolizer instanceof TextSymbolizer) {
								isTextSymbolizer = true;
								if (rules.get(i).getSymbolizers().size() == 1) {
									isTextSymbolizerOnly = true;
								}
							}

							if (symbolizer instanceof PolygonSymbolizer) {
								PolygonSymbolizer polyS = (PolygonSymbolizer) symbolizer;
								if (polyS.getPolygonFillPaint() != null) {
									whereConditions.add(new WhereCondition(rules
											.get(i).getRuleFilterExpression(), i, false));
									alreadyAdded = true;
								} else {
									polygonWithoutFill = true;
								}
								break;
							}
						}
						// Rules with no polygon, or with an unfilled polygon, still get a
						// condition unless excluded as text; styleWithoutFill is true only for the
						// unfilled polygon case.
						if (!alreadyAdded) {
							if (!isTextSymbolizerOnly) {
								if (polygonWithoutFill) {
									whereConditions.add(new WhereCondition(rules
											.get(i).getRuleFilterExpression(), i, true));
								} else {
									whereConditions.add(new WhereCondition(rules
											.get(i).getRuleFilterExpression(), i, false));
								}
							}
						}
					}
				}
			}
		}
		return whereConditions;
	}
}
