/*
 * Operators a filter node uses to join its parts; NULL joins with no word.
 */
package pl.com.norveno.android.sld.filter;

public enum BinaryLogicOperator {
	AND,
	OR,
	NOT,
	NULL,
}
