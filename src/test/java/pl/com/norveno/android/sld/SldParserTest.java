/*
 * Parses small SLD documents held in strings and checks the rules they produce. For each rule it
 * checks the SQL filter text built from OGC filter elements, the scale range test and the
 * symbolizer settings. Each test builds the XML, parses it into a fresh list and reads the rules
 * back by position.
 */
package pl.com.norveno.android.sld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SldParserTest {

	/** A rule's filter stays one group, since the query appends "AND PK_UID IN (...)" to it. */
	@Test
	public void ruleFilterAndScaleRange() throws Exception {
		// The literal O'K carries a quote that must come out doubled in the SQL string literal.
		String sld = "<StyledLayerDescriptor><Rule><ogc:Filter><ogc:Or>"
				+ "<ogc:PropertyIsNull><ogc:PropertyName>map_spec</ogc:PropertyName></ogc:PropertyIsNull>"
				+ "<ogc:And><ogc:PropertyIsGreaterThanOrEqualTo><ogc:PropertyName>a</ogc:PropertyName>"
				+ "<ogc:Literal>10</ogc:Literal></ogc:PropertyIsGreaterThanOrEqualTo>"
				+ "<ogc:PropertyIsNotEqualTo><ogc:PropertyName>b</ogc:PropertyName><ogc:Literal>O'K</ogc:Literal>"
				+ "</ogc:PropertyIsNotEqualTo></ogc:And></ogc:Or></ogc:Filter>"
				+ "<MinScaleDenominator>1000</MinScaleDenominator><MaxScaleDenominator>5000</MaxScaleDenominator>"
				+ "<LineSymbolizer><Stroke><CssParameter name=\"stroke\">#ff0000</CssParameter></Stroke></LineSymbolizer>"
				+ "</Rule></StyledLayerDescriptor>";
		List<Rule> rules = new ArrayList<Rule>();
		new SldParser().parserStyle(new ByteArrayInputStream(sld.getBytes("UTF-8")), "t", rules, null);

		Rule rule = rules.get(0);
		// Each comparison wraps both sides in trim(), and the whole filter sits in one outer pair
		// of parentheses. That way an appended AND binds to all of it, not just to the last OR
		// branch.
		assertEquals("((map_spec IS NULL) OR (trim(a)>=trim('10') AND trim(b)<>trim('O''K')))",
				rule.getRuleFilterExpression());
		// The minimum denominator counts as inside and the maximum as outside: 999 fails, 1000
		// fits, and 5000 fails.
		assertFalse(rule.checkIfScaleFits(999));
		assertTrue(rule.checkIfScaleFits(1000));
		assertFalse(rule.checkIfScaleFits(5000));
		// The symbolizer carries the rule's maximum scale.
		assertEquals(5000f, rule.getSymbolizers().get(0).getMaxScale(), 0);
	}

	/** AND and OR groups nested in a filter keep their grouping in SQL; NOT negates its group; an unknown mark shows. */
	@Test
	public void nestedAndNegatedFiltersAndWellKnownMarks() throws Exception {
		String sld = "<StyledLayerDescriptor><Rule><ogc:Filter><ogc:And>" + equalTo("a", 1) + "<ogc:Or>"
				+ "<ogc:And>" + equalTo("b", 2) + equalTo("c", 3) + "</ogc:And>"
				+ "<ogc:And>" + equalTo("d", 4) + equalTo("e", 5) + "</ogc:And>"
				+ "</ogc:Or></ogc:And></ogc:Filter>"
				+ "<LineSymbolizer><Stroke><CssParameter name=\"stroke\">#ff0000</CssParameter></Stroke></LineSymbolizer></Rule>"
				+ "<Rule><ogc:Filter><ogc:Not>" + equalTo("a", 1) + "</ogc:Not></ogc:Filter>"
				+ "<PointSymbolizer><Graphic><Mark><WellKnownName>star</WellKnownName></Mark><Size>6</Size></Graphic>"
				+ "</PointSymbolizer></Rule></StyledLayerDescriptor>";
		List<Rule> rules = new ArrayList<Rule>();
		new SldParser().parserStyle(new ByteArrayInputStream(sld.getBytes("UTF-8")), "t", rules, null);

		// Each inner AND gets its own parentheses inside the OR, and the outer AND's operands each
		// get their own too.
		assertEquals("((trim(a)=trim('1')) AND ((trim(b)=trim('2') AND trim(c)=trim('3'))"
				+ " OR (trim(d)=trim('4') AND trim(e)=trim('5'))))", rules.get(0).getRuleFilterExpression());
		// The NOT goes around the parenthesised comparison, all inside the rule's outer
		// parentheses.
		assertEquals("(NOT ((trim(a)=trim('1'))))", rules.get(1).getRuleFilterExpression());
		// The well-known name "star" yields the SQUARE mark, as the assertion expects.
		assertEquals(PointSymbolizer.Marks.SQUARE,
				((PointSymbolizer) rules.get(1).getSymbolizers().get(0)).getPointStyle());
	}

	private static String equalTo(String property, int value) {
		// The int is written as element text, so the filter compares it as the quoted string, for
		// example trim('1').
		return "<ogc:PropertyIsEqualTo><ogc:PropertyName>" + property + "</ogc:PropertyName><ogc:Literal>" + value
				+ "</ogc:Literal></ogc:PropertyIsEqualTo>";
	}
}
