/*
 * Lists the SILP data options with fixed flags. SilpDataTab reads these flags: visible decides
 * which options get a checkbox, selected marks options that are always included and cannot be
 * unchecked, and dateNeeded enables the year range.
 */
package pl.com.norveno.android.amldata.silp;

import java.util.ArrayList;

public enum SilpImportOptions {
	/**
	 * Arguments are, in order: code, selected, visible, and whether a year range is needed.
	 */
	TAKSACYJNY("", true, true, false),
	EWIDENCJA("ewidencja", false, true, false),
	PLANY("plany", false, true, true),
	POZYSKANIE("pozyskanie", false, true, true),
	MAGAZYN("magazyn", false, true, true),
	PLANYPROJ("planyProj", false, true, false),
	CZYNNOSCI("czynnosci", false, true, true),
	NEWVERSION("newVersion", true, false, false);

	public final String code;
	public final boolean selected;
	public final boolean visible;
	public final boolean dateNeeded;

	/**
	 * The last parameter is stored as dateNeeded.
	 */
	SilpImportOptions(String code, boolean selected, boolean visible,
			boolean dateOption) {
		this.code = code;
		this.selected = selected;
		this.visible = visible;
		this.dateNeeded = dateOption;
	}

	/**
	 * @return items of this class which has 'visible' property set to 'true'.
	 */
	public static ArrayList<SilpImportOptions> getVisible() {
		// Builds a new list in declaration order; with the current constants it holds every option
		// except NEWVERSION.
		ArrayList<SilpImportOptions> visible = new ArrayList<SilpImportOptions>();
		for (SilpImportOptions option : values()) {
			if (option.visible) {
				visible.add(option);
			}
		}
		return visible;
	}

	/**
	 * @return items of this class which has 'selected' property set to 'true'.
	 */
	public static ArrayList<SilpImportOptions> getSelected() {
		// With the current constants this returns TAKSACYJNY and NEWVERSION, as a new list each
		// call.
		ArrayList<SilpImportOptions> visible = new ArrayList<SilpImportOptions>();
		for (SilpImportOptions option : values()) {
			if (option.selected) {
				visible.add(option);
			}
		}
		return visible;
	}
}
