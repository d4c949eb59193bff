package pl.com.norveno.android.sld;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.sld.filter.FilterExpression;

/**
 * One SLD rule: title, filter, scale range and its symbolizers in document order.
 */
public class Rule {

	private String title;
	private FilterExpression filter;
	private float minScale = 0;
	/**
	 * These defaults make a rule without scale bounds fit every scale denominator.
	 */
	private float maxScale = Float.POSITIVE_INFINITY;
	private boolean labelSymbolizer = false;
	private List<BaseSymbolizer> symbolizers = new ArrayList<BaseSymbolizer>();

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setFilter(FilterExpression filter) {
		this.filter = filter;
	}

	/**
	 * SQL condition of the filter in parentheses, so it can be joined with AND; null without a
	 * filter.
	 */
	public String getRuleFilterExpression() {
		if (filter == null) {
			return null;
		}
		String expression = filter.getFilterExpression();
		// An empty expression is returned as it is, never as "()". For example, "a=1" becomes
		// "(a=1)".
		return expression.length() > 0 ? "(" + expression + ")" : expression;
	}

	public float getMinScale() {
		return minScale;
	}

	public void setMinScale(float minScale) {
		this.minScale = minScale;
	}

	public float getMaxScale() {
		return maxScale;
	}

	public void setMaxScale(float maxScale) {
		this.maxScale = maxScale;
	}

	/**
	 * As in SLD, the minimum scale denominator is inclusive and the maximum exclusive.
	 */
	public boolean checkIfScaleFits(int scaleDenominator) {
		// With a maximum of 50000, 49999 fits and 50000 does not.
		return minScale <= scaleDenominator && scaleDenominator < maxScale;
	}

	public void addSymbolizer(BaseSymbolizer symbolizer) {
		symbolizers.add(symbolizer);
	}

	public List<BaseSymbolizer> getSymbolizers() {
		// This returns the live list, so changes by the caller change the rule.
		return symbolizers;
	}

	public boolean isLabelSymbolizer() {
		return labelSymbolizer;
	}

	public void setLabelSymbolizer(boolean labelSymbolizer) {
		this.labelSymbolizer = labelSymbolizer;
	}
}
