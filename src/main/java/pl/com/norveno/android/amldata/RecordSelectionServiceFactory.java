/*
 * Holds a process-wide factory that getInstance returns only after registerInstance has been
 * called once; a second registration or a null argument throws. DEFAULT_INSTANCE is a ready object
 * to register. getService lazily builds one DorvoZaRecordSelectionService on the default AML
 * database path and returns that same service on later calls.
 */
package pl.com.norveno.android.amldata;

public class RecordSelectionServiceFactory {

	public static final RecordSelectionServiceFactory DEFAULT_INSTANCE = new RecordSelectionServiceFactory();

	private static RecordSelectionServiceFactory instance = null;

	protected RecordSelectionServiceFactory() {
	}

	public static RecordSelectionServiceFactory getInstance() {
		return instance;
	}

	public synchronized static void registerInstance(RecordSelectionServiceFactory service) {
		if (service == null) {
			throw new IllegalArgumentException("Service cannot be a null value.");
		}
		if (instance != null) {
			throw new IllegalStateException("Service instance cannot be registered twice.");
		}
		instance = service;
	}

	private RecordSelectionService service = null;

	public RecordSelectionService getService() {
		synchronized (this) {
			if (service == null) {
				service = new DorvoZaRecordSelectionService(AMLDatabase.getDbPathDefault());
			}
		}
		return service;
	}

}
