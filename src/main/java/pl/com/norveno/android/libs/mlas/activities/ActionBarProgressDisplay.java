package pl.com.norveno.android.libs.mlas.activities;

/**
 * Classes may implement this interface to display progress of updating items.
 *
 */
public interface ActionBarProgressDisplay {
	/**
	 * Values are distinct bits so both can be combined with a bitwise OR, e.g. 1|2 = 3 for both
	 * kinds of update.
	 */
	public static final int MAP_UPDATE_FLAG = 1; 
	public static final int MAP_SCHEMA_UPDATE_FLAG = 2;

	/**
	 * Sets progress bar visibility on Action Bar
	 * 
	 * @param updateFlag Flag that determines type of progress. Can be one of MAP_UPDATE_FLAG, MAP_SCHEMA_UPDATE_FLAG or MAP_UPDATE_FLAG|MAP_SCHEMA_UPDATE_FLAG if you want to switch both. 
	 * @param visibility set to mark if update is performing
	 */
	public void setProgressBarVisibility(int updateFlag, boolean visibility);
}
