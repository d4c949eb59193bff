/*
 * Names of shape symbols, declared as plain enum constants.
 */
package pl.com.norveno.android.sld;

public enum ShapeSymbols {
	VERTLINE,
	HORLINE,
	SLASH,
	BACKSLASH,
	DOT,
	PLUS,
	TIMES,
	OARROW,
	CARROW
}
