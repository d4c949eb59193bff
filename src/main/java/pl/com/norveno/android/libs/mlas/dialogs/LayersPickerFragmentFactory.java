package pl.com.norveno.android.libs.mlas.dialogs;

/**
 * Creates LayersPickerFragment instances; subclasses can be registered to supply a different
 * fragment.
 */
public class LayersPickerFragmentFactory {

    /**
     * Usable directly even when nothing has been registered with registerInstance.
     */
    public static final LayersPickerFragmentFactory DEFAULT_INSTANCE
        = new LayersPickerFragmentFactory();

    protected LayersPickerFragmentFactory() {
    }
    
    public LayersPickerFragment create() {
        LayersPickerFragment gpsDialog = new LayersPickerFragment();
        return gpsDialog;
    }
    
    private static LayersPickerFragmentFactory instance = null;

    /**
     * Returns the registered LayersPickerFragmentFactory instance, or null if none has been registered.
     */
    public static LayersPickerFragmentFactory getInstance() {
        // Not synchronized, so a registration made on another thread may not be seen here.
        return instance;
    }
    
    /**
     * Registers new LayersPickerFragmentFactory instance. 
     * Before this method is called, getInstance() returns null.
     */
    public static synchronized void registerInstance(LayersPickerFragmentFactory factory)
            throws IllegalArgumentException, IllegalStateException {
        if (factory == null) {
            throw new IllegalArgumentException("Factory cannot be a null value.");
        }
        // Registration is one-shot: a second call throws even if it passes the same factory.
        if (instance != null) {
            throw new IllegalStateException("Factory instance cannot be registered twice.");
        }
        instance = factory;
    }

}
