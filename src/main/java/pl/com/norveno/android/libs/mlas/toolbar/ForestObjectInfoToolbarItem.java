/*
 * Abstract base for forest object info items: fixes the icon and title, leaving both start methods
 * to subclasses.
 */
package pl.com.norveno.android.libs.mlas.toolbar;

import pl.com.norveno.android.libs.mlas.R;

public abstract class ForestObjectInfoToolbarItem extends ToolbarItem implements
        ContextToolStarter, MapToolStarter {

    protected ForestObjectInfoToolbarItem() {
        super(R.drawable.forest_info_tool, R.string.forest_info_tool_title);
    }

}
