/*
 * Sections the toolbar can open. valueOfOrNull turns a stored name back into a constant, with null
 * or an empty string meaning no section is open; an unknown non-empty name throws
 * IllegalArgumentException from Enum.valueOf.
 */
package pl.com.norveno.android.libs.mlas.toolbar;

import pl.com.norveno.android.libs.commons.lang.StringUtils;

public enum ToolbarViewSection {

	/* defined constants */
	FOREST_TOOLS, COMMON_TOOLS, SELECTION_TOOLS;

	public static ToolbarViewSection valueOfOrNull(String val) {
		if (StringUtils.isNullOrEmpty(val)) {
			return null;
		}
		else {
			return ToolbarViewSection.valueOf(val);
		}
	}
}
