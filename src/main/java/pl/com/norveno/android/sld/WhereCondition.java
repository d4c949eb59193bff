/*
 * Immutable result of StyleSet's rule scan: a rule's filter expression, its index in the style's
 * rule list, and whether its polygon has no fill.
 */
package pl.com.norveno.android.sld;

public class WhereCondition {
	public final String whereCondition; // SQL expression
	public final int ruleIndex;
	public final boolean styleWithoutFill;

	public WhereCondition(String whereCondition, int ruleIndex,
			boolean styleWithoutFill) {
		this.whereCondition = whereCondition;
		this.ruleIndex = ruleIndex;
		this.styleWithoutFill = styleWithoutFill;
	}

}
