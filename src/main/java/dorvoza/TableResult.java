package dorvoza;

import java.util.Vector;

/**
 * The result table of a query: column names, column types and the rows, each a String[]. With
 * maxrows above 0 at most that many rows are held.
 */
public class TableResult {
	public String[] column;
	public String[] types;
	public Vector<String[]> rows;
	public int ncolumns;
	public int nrows;
	/**
	 * Zero, the value left by the no-argument constructor, means no row limit.
	 */
	public int maxrows;

	public TableResult() {
		column = new String[0];
		// Stays null until a result sets it, while column starts as an empty array.
		types = null;
		rows = new Vector<String[]>();
		ncolumns = 0;
		nrows = 0;
	}

	public TableResult(int maxrows) {
		this();
		this.maxrows = maxrows;
	}
}
