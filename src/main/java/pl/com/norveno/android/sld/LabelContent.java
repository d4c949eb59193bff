/*
 * Holds a label's prefix and suffix, plus the column names and connector strings in the order they
 * were added.
 */
package pl.com.norveno.android.sld;

import java.util.ArrayList;
import java.util.List;

public class LabelContent {
	
	private String prefix="";
	private String suffix="";
	private List<String> labelColumns;
	private List<String> labelsConnectors;
	
	public LabelContent(){
		labelColumns=new ArrayList<String>();
		labelsConnectors=new ArrayList<String>();
	}
	
	public String getPrefix() {
		return prefix;
	}
	
	public void setPrefix(String prefix) {
		// The pattern strips runs of whitespace other than the plain space, so 'a\tb c\n' becomes
		// 'ab c'. A null argument throws NullPointerException.
		this.prefix = prefix.replaceAll("[^\\S ]+","").replace("\r", "");
	}
	
	public List<String> getLabelColumns() {
		return labelColumns;
	}
	
	public void addLabelColumn(String labelColumn) {
		this.labelColumns.add(labelColumn);
	}
	
	public List<String> getLabelsConnectors() {
		return labelsConnectors;
	}
	
	public void addLabelConnector(String labelConnector) {
		this.labelsConnectors.add(labelConnector);
	}
	
	public String getSuffix() {
		return suffix;
	}
	
	public void setSuffix(String suffix) {
		// Cleans the suffix the same way as the prefix.
		this.suffix = suffix.replaceAll("[^\\S ]+","").replace("\r", "");
	}
}
