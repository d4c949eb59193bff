/*
 * Base of the toolbar items: holds the icon and title resource ids the toolbars render, and names
 * the tool by its runtime class.
 */
package pl.com.norveno.android.libs.mlas.toolbar;

public abstract class ToolbarItem {

    public final int imageResId;
    public final int titleResId;
    
    protected ToolbarItem(int imageResId, int titleResId) {
        this.imageResId = imageResId;
        this.titleResId = titleResId;
    }
    
    /**
     * Gives the concrete subclass's simple name, e.g. GotoPointToolbarItem, as used in
     * ContextToolbarView's error message.
     */
    public String getToolName() {
        return getClass().getSimpleName();
    }
    
}
