package pl.com.norveno.android.libs.commons.content;

import android.content.Context;

import java.util.ArrayList;

/**
 * A generic implementation of logic used for implementing {@link StartableComponent} pattern. A
 * resource management are more simpler by extension this. Proposed methods of lifecycle control 
 * provide service for counting starting requests. A first request for start the logical object
 * triggers the lifecycle flow in according way. Consecutive requests are queued by their number.
 * A decreasing starting request counter is a request for stoping the object - last request is
 * followed by the destruction its resource.
 * <p>This class also implements an automatic (dependent) startup/stop of auxiliary startable
 * components assigned to class instance. The parent component is initialized first became created
 * its auxiliary components. Chain of components startup is recreated same in chain of components
 * shutdown.</p>
 */
public abstract class StartableComponentBase implements StartableComponent { 
	/**
	 * Counter of started operations. Startup and stop operations are triggers by transition to/from
	 * zero-state on this counter. 
	 */
	private int startedNumber = 0;
	
	/**
	 * List of startable components registered for instance. All components from this list are
	 * started in {@link #startComponentInstance(Context)} and are stopped in
	 * {@link #stopComponentInstance()}. 
	 */
	private final ArrayList<StartableComponent> startableComponents;
	
//------------------------------------------------------------------------------------------------/
// CONSTRUCTORS   
//------------------------------------------------------------------------------------------------/
	
	/**
	 * Initial constructor. 
	 */
	protected StartableComponentBase() {
		// Components are kept in insertion order. Both start and stop walk the list in that same
		// order.
		startableComponents = new ArrayList<StartableComponent>();
	}

//------------------------------------------------------------------------------------------------/
// INTERNAL (INHERITED) METHODS
//------------------------------------------------------------------------------------------------/

	/** {@inheritDoc} */ @Override
	public final synchronized boolean isStartedComponent() {
		return startedNumber > 0;
	}

	/** {@inheritDoc} */ @Override
	public final synchronized int startComponent(Context ctx) {
		// Only the change from 0 to 1 calls startComponentInstance. Later calls just raise the
		// count, so resources are set up once however many callers start the component.
		boolean triggerTransition = (startedNumber == 0);
		
		// The count is raised before startComponentInstance runs. If that method throws, the
		// component still counts as started.
		startedNumber++;

		if (triggerTransition)
			startComponentInstance(ctx);

		return startedNumber;
	}

	/** {@inheritDoc} */ @Override
	public final synchronized int stopComponent() {
		int retStartedNumber;
		
		// Stopping a component that was never started does nothing and returns -1, so the count
		// never drops below zero.
		if (startedNumber == 0) {
			retStartedNumber = -1;
		} else {
			boolean triggerTransition = (startedNumber == 1);

			// Teardown runs while the count is still 1, so isStartedComponent reports true for the
			// whole of stopComponentInstance.
			if  (triggerTransition)
				stopComponentInstance();

			startedNumber--;
			
			retStartedNumber = startedNumber; 
		}

		return retStartedNumber;
	}

//------------------------------------------------------------------------------------------------/
// PROTECTED METHODS
//------------------------------------------------------------------------------------------------/

	/**
	 * Adding component to list of components started in request for this object.
	 * @param component A component that shoild to be automatically startup/stop in chain order.
	 * @return <b>True</b> if component was added successfully. <b>False</b> otherwise.
	 */
	protected final synchronized boolean addStartableComponent(StartableComponent component) {
		// Null is rejected here, so the start and stop loops never see a null entry.
		if (component == null)
			throw new IllegalArgumentException("Component cannot be a null reference.");

		return startableComponents.add(component);
	}

	/**
	 * Removing component from list of components started in request for this object. If specified
	 * component exists in list then a removing is performed.
	 * @param component A removed object from list.
	 * @return <b>True</b> if component exists and it was successfully removed from list.
	 * 	<b>False</b> otherwise.
	 */
	protected final synchronized boolean removeStartableComponent(StartableComponent component) {
		if (component == null)
			throw new IllegalArgumentException("Component cannot be a null reference.");
		
		return startableComponents.remove(component);
	}
	
//------------------------------------------------------------------------------------------------/
// OVERWRITABLE METHODS    
//------------------------------------------------------------------------------------------------/

	/**
	 * Called by first starting procedure on this class instance. The resources are acquired and the
	 * objectr is valid for usage after this.<br/>
	 * The inherited methods should be declared as <b>final</b> with call to parent 
	 * <b>super.startComponentInstance()</b> method in first line. Never de-activate parent's
	 * protection lock by <b>synchronized()</b> keyword again on derivative class core components.  
	 * @param ctx Access to application context.
	 */
	protected void startComponentInstance(Context ctx) {
		// Subclass overrides must call this, otherwise registered child components are never
		// started.
		startAllStartableComponents(ctx);		
	}

	/**
	 * Called by destructive stopping procedure on this class instance. All resources used in this
	 * instance should be released inside. The object is invalid after this.<br/>
	 * The inherited methods should be declared as <b>final</b> with call to parent
	 * <b>super.stopComponentInstance()</b> method in last line of class. Never de-activate parent's
	 * protection lock by <b>synchronized()</b> keyword again on derivative class core components.
	 */
	protected void stopComponentInstance() {
		stopAllStartableComponents();
	}
	
//------------------------------------------------------------------------------------------------/
// PRIVATE METHODS
//------------------------------------------------------------------------------------------------/
	
	/** Start all registered startable components in object instance. */
	private void startAllStartableComponents(Context ctx) {
		// A child that is already started by someone else only has its own counter raised; it is
		// not started again.
		for (StartableComponent sc : startableComponents)
			sc.startComponent(ctx);
	}
	
	/** Stop all registered startable components in object ordered by their created time. */
	private void stopAllStartableComponents() {
		// The isStartedComponent check skips children that are not started, so stopping them does
		// not produce -1 results.
		for (StartableComponent sc : startableComponents)
			if (sc.isStartedComponent())
				sc.stopComponent();
	}
}
