/*
 * Process-wide holder for the one factory that supplies the map and context toolbar item lists.
 * registerInstance must run before getInstance, which returns null until then; both static methods
 * are synchronized on the class.
 */
package pl.com.norveno.android.libs.mlas.toolbar;

import java.util.List;

public abstract class ToolbarItemListFactory {

    private static ToolbarItemListFactory instance = null;
    
    protected ToolbarItemListFactory() {
    }

    public abstract List<ToolbarItem> getMapToolbarItems(ToolbarViewSection toolbarViewSection);

    public abstract List<ToolbarItem> getContextToolbarItems();

    public synchronized static ToolbarItemListFactory getInstance() {
        return instance;
    }

    /**
     * A second registration throws IllegalStateException; registering null leaves the slot empty,
     * so a later call can still register.
     */
    public synchronized static void registerInstance(ToolbarItemListFactory instance) {
        if (ToolbarItemListFactory.instance != null) {
            throw new IllegalStateException("Instance cannot be registered twice.");
        }
        ToolbarItemListFactory.instance = instance;
        
    }

}
