/*
 * Holds a process-wide factory for schema components. registerInstance sets it once, and
 * getInstance returns it, or null until then. DEFAULT_INSTANCE exists separately and is not
 * registered automatically. create always returns an AMLDatabaseSchemaComponent.
 */
package pl.com.norveno.android.amldata;

public class AMLDatabaseSchemaComponentFactory { 
    public static final AMLDatabaseSchemaComponentFactory DEFAULT_INSTANCE = new AMLDatabaseSchemaComponentFactory();
    
	private static AMLDatabaseSchemaComponentFactory instance = null;
	
	public static AMLDatabaseSchemaComponentFactory getInstance() {
		return instance;
	}
	
	/**
	 * Rejects null and any second registration. Being synchronized, two concurrent calls cannot
	 * both pass the null check on instance.
	 */
	public synchronized static void registerInstance(AMLDatabaseSchemaComponentFactory factory) {
		if(factory == null)
			throw new IllegalArgumentException("Factory cannot be a null reference.");
		
		if (instance != null)
			throw new IllegalStateException("Instance cannot be initialized twice.");
		
		instance = factory;
	}
	
	// Protect from direct instantiation.
	protected AMLDatabaseSchemaComponentFactory() {
	}
	
	public AMLDatabaseSchemaComponentBase create(AMLDatabase amlDb) {
		return new AMLDatabaseSchemaComponent(amlDb);
	}
}
