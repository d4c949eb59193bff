/*
 * Holds one process-wide factory for ShpFileImportTask instances, which can be registered only
 * once.
 */
package pl.com.norveno.android.amldata.dataimport;

public abstract class ShpFileImportTaskFactory {
	
	protected ShpFileImportTaskFactory() {
	}

	/**
	 * Returns null until registerInstance has been called.
	 */
	public static ShpFileImportTaskFactory getInstance() {
		return instance;
	}
	
	/**
	 * A second registration throws IllegalStateException; registering null leaves the slot open.
	 */
	public static synchronized void registerInstance(ShpFileImportTaskFactory instance) {
		if (ShpFileImportTaskFactory.instance != null) {
			throw new IllegalStateException("Factory instance cannot be registered twice.");
		}
		ShpFileImportTaskFactory.instance = instance;
	}
	
	public abstract ShpFileImportTask createTask();
	
	private static ShpFileImportTaskFactory instance = null;
}
