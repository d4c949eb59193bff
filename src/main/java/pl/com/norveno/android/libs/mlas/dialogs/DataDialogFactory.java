/*
 * Creates plain DataDialog instances and can hold one registered factory. getInstance returns null
 * until registerInstance succeeds, while DEFAULT_INSTANCE is always set.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

public class DataDialogFactory {
	public static final DataDialogFactory DEFAULT_INSTANCE = new DataDialogFactory();
	
    private static DataDialogFactory instance = null;
	
    protected DataDialogFactory() {
	}
    
    public DataDialog create() {
    	DataDialog dataDialog = new DataDialog();
    	return dataDialog;
    }
    
    public static DataDialogFactory getInstance() {
        return instance;
    }

    /**
     * Rejects null and any second call, so the first registered factory can't be replaced.
     */
    public synchronized static void registerInstance(final DataDialogFactory factory) {
        if (factory == null) {
            throw new IllegalArgumentException("Factory cannot be a null value.");
        }

        if (instance != null) {
            throw new IllegalStateException("Factory instance cannot be registered twice.");
        }

        instance = factory;        
    }
}
