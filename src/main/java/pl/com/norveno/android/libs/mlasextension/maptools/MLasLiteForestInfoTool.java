/*
 * Map tool that opens ForestInfoActivity in its LITE mode. It overrides the intent builder of
 * ForestObjectInfoTool so the started activity gets the subarea number, the database path, the app
 * type name and the current screen orientation as extras.
 */
package pl.com.norveno.android.libs.mlasextension.maptools;

import android.content.Context;
import android.content.Intent;

import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoActivity;
import pl.com.norveno.android.mapview.maptools.ForestObjectInfoTool;
import pl.com.norveno.android.view.ScreenOrientationSetter;

public class MLasLiteForestInfoTool extends ForestObjectInfoTool {

	public MLasLiteForestInfoTool(boolean singleShowMode) {
		super(singleShowMode);
	}

	@Override
	protected Intent createForestInfoActivityIntent(Context viewContext,
			int arodesIntNum, String dbPath) {
		Intent startIntent = new Intent(viewContext, ForestInfoActivity.class);
		startIntent.putExtra("key_arod_id", arodesIntNum);
		startIntent.putExtra("key_db_path", dbPath);
		startIntent.putExtra("key_app_type", ForestInfoActivity.AppType.LITE.toString());
		startIntent.putExtra("REQUESTED_ORIENTATION_KEY", 
				ScreenOrientationSetter.getInstance().getOrientation().orientation);
		return startIntent;
	}

}
