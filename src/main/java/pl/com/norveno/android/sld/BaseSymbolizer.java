/*
 * Holds the name and the minimum and maximum scale that every symbolizer subclass is built with.
 * These values are fixed at construction.
 */
package pl.com.norveno.android.sld;

import pl.com.norveno.android.libs.mlas.commons.AppProperties;

public abstract class BaseSymbolizer {

	private final String sldName;
	private final float minScale;
	private final float maxScale;
	
	protected BaseSymbolizer(String sldName, float minScale, float maxScale) {
		this.sldName = sldName;
		this.minScale = minScale;
		this.maxScale = maxScale;
	}
	
	public float getMaxScale() {
		return this.maxScale;
	}
	
	public float getMinScale() {
		return this.minScale;
	}
	
	public String getSldName() {
		return this.sldName;
	}
	
	/**
	 * Reads the directory from the shared AppProperties singleton, so every subclass gets the same
	 * path.
	 */
	protected String getSldDirPath() {
		return AppProperties.getInstance().getAppPath();
	}
}
