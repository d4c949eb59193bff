/*
 * Builds an SQL condition from a tree of filter nodes. Each node holds an optional list of
 * comparisons, an optional list of child nodes and one logic operator. getFilterExpression renders
 * the comparisons as one bracketed group, then appends each child's own rendering by recursion,
 * and joins all parts with this node's operator word. Callers add comparisons, children and the
 * operator before they render.
 */
package pl.com.norveno.android.sld.filter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FilterExpression {
	/**
	 * Holds one value only, so a later addBinaryLogicOperator call replaces an earlier one.
	 */
	BinaryLogicOperator binaryLogicOperator = null;
	List<FilterExpression> expressions = null;
	List<BinaryComparisonOperator> binaryComparisonOperators = null;
	
	/**
	 * The list is created on first use; while it is null the node has no comparison group, and
	 * partCount counts zero for it.
	 */
	public void addBinaryComparisonOperator(BinaryComparisonOperator binaryComparisonOperator) {
		if(binaryComparisonOperators == null)
			binaryComparisonOperators = new ArrayList<BinaryComparisonOperator>();
		binaryComparisonOperators.add(binaryComparisonOperator);
	}
	
	public void addBinaryLogicOperator(BinaryLogicOperator binaryLogicOperator) {
		this.binaryLogicOperator = binaryLogicOperator;	
	}
	
	public void addExpression(FilterExpression exp){
		if(expressions == null)
			expressions = new ArrayList<FilterExpression>();
		expressions.add(exp);		
	}
	
	/**
	 * For an AND node with comparisons a=1 and b=2 and no children, the loop yields
	 * "(trim(a)=trim('1') AND trim(b)=trim('2'))"; with no comparisons and no children the result
	 * is "".
	 */
	public String getFilterExpression() {
		String finalExpression = "";
		if(binaryComparisonOperators != null)
		{
			Iterator<BinaryComparisonOperator> iterator = binaryComparisonOperators.iterator();
			String singleExpression = "";
			finalExpression += "(";
			while(iterator.hasNext())
			{
				BinaryComparisonOperator binaryComparisonOperator = iterator.next();
				String propertyName = binaryComparisonOperator.getPropertyName();
				String propertyValue = binaryComparisonOperator.getPropertyValue();
				// escape quotes so the value stays inside its SQL string literal
				if(propertyValue != null)
					propertyValue = propertyValue.replace("'", "''");
				
				if(binaryComparisonOperator instanceof PropertyIsEqualTo) {
					singleExpression = "trim(" + propertyName + ")=trim('" + propertyValue + "')";
				} else if(binaryComparisonOperator instanceof PropertyIsNotEqualTo) {
					singleExpression = "trim(" + propertyName + ")<>trim('" + propertyValue + "')";
				} else if(binaryComparisonOperator instanceof PropertyIsGreaterThan) {
					singleExpression = "trim(" + propertyName + ")>trim('" + propertyValue + "')";
				} else if(binaryComparisonOperator instanceof PropertyIsGreaterThanOrEqualTo) {
					singleExpression = "trim(" + propertyName + ")>=trim('" + propertyValue + "')";
				} else if(binaryComparisonOperator instanceof PropertyIsLessThan) {
					singleExpression = "trim(" + propertyName + ")<trim('" + propertyValue + "')";
				} else if(binaryComparisonOperator instanceof PropertyIsLessThanOrEqualTo) {
					singleExpression = "trim(" + propertyName + ")<=trim('" + propertyValue + "')";
				} else if(binaryComparisonOperator instanceof PropertyIsLike) {
					// Only a leading '%' is added, so the value matches as a suffix: "ska" matches
					// "Nowska" but not "skala". Wildcards inside the value are passed through.
					singleExpression = "trim(" + propertyName + ") LIKE trim('%" + propertyValue + "')";
				} else if(binaryComparisonOperator instanceof PropertyIsNull) {
					// IS NULL uses the property name alone, untrimmed, and ignores any value.
					singleExpression = propertyName + " IS NULL";
				}
				
				finalExpression += singleExpression;
				
				// A join word is added only after a non-empty part; the last comparison closes the
				// group's bracket instead.
				if(iterator.hasNext() && singleExpression.length() > 0){
					finalExpression = addBinaryLogicOperator(finalExpression);
				} else if(singleExpression.length() > 0) {
					finalExpression += ")";
					
					// Joins the comparison group to the children rendered below.
					if(expressions != null) {						
						finalExpression = addBinaryLogicOperator(finalExpression);
					}
				}
			}				
		}

		if(expressions != null) {
			Iterator<FilterExpression> expressionsIterator = expressions.iterator();
			while(expressionsIterator.hasNext()) {
				FilterExpression expression = expressionsIterator.next();
				// The child renders itself, so its own NOT wrapper and comparison brackets are
				// already in the returned text.
				String childExpression = expression.getFilterExpression();
				// A child joining several parts is bracketed when joined to other parts, so SQL
				// precedence keeps the SLD grouping; NOT already brackets itself.
				finalExpression += partCount() > 1 && expression.partCount() > 1
						&& expression.binaryLogicOperator != BinaryLogicOperator.NOT ? "(" + childExpression + ")" : childExpression;
				if(expressionsIterator.hasNext()){
					finalExpression = addBinaryLogicOperator(finalExpression);
				}
			}			
		}
		
		// An empty result stays empty instead of becoming "NOT ()".
		if(binaryLogicOperator == BinaryLogicOperator.NOT && finalExpression.length() > 0)
			finalExpression = "NOT (" + finalExpression + ")";
		
		return finalExpression;
	}
		
	/**
	 * Appends this node's join word to the text; NULL appends nothing.
	 */
	private String addBinaryLogicOperator(String finalExpression) {		
		
		switch (binaryLogicOperator) {
		case AND:
			finalExpression += " AND ";
			break;
		case OR:
			finalExpression += " OR ";
			break;
		case NOT:
			// Parts under NOT are joined with AND; the whole group is negated afterwards.
			finalExpression += " AND ";
			break;

		default:
			break;
		}
		return finalExpression;
	}

	/** Number of parts this node joins: the comparison group and each child. */
	private int partCount() {
		return (binaryComparisonOperators != null ? 1 : 0) + (expressions != null ? expressions.size() : 0);
	}
}
