package pl.com.norveno.android.mapview.maptools;

import android.content.Intent;

import pl.com.norveno.android.mapview.MapView;

public interface CustomMapTool extends MapTool {

    boolean addMapToolbarItems(MapView mapView);

    /**
     * Returns false when the given tool is of the same class as this one, so a tool never replaces
     * another instance of its own kind; a null tool is rejected.
     */
    boolean canBeReplacedByCustomTool(CustomMapTool tool);

    /**
     * Optional method of handling onActivityResult of mapview activity. 
     * @param requestCode
     * @param resultCode
     * @param data
     */
    void onParentActivityResult(int requestCode, int resultCode,
        Intent data);
    
    /**
     * Optional method of handling onBackPressed of mapview activity. 
     */
    void onBackPressed();

}
