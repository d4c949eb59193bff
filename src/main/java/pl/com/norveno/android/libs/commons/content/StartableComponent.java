package pl.com.norveno.android.libs.commons.content;

import android.content.Context;

/**
 * <p>Bridged interface that designates common methods implemented for components with
 * activating their internal resources. A strong dependency between components instance lifecycle 
 * (created -> started -> stopped -> destroyed) and inner resources activation (started/stopped 
 * usage states) and feature tests for started resources exists. Starting methods are for resource
 * allocation whereas stopping method is for free them for other usage.</p>
 * <p>Methods must be implemented in syncronized group in multi-threding journals.</p>  
 * 
 */
public interface StartableComponent {
	
	/**
	 * Starts a resources used in logical object by incrementing the startup request counter on that
	 * object. A resources are activated only for first startup request.
	 * @param ctx Access point to parent context. 
	 * @return Value of increased startup request counter. 
	 */
	int startComponent(Context ctx);

	/**
	 * Stops a resources used in logical object by decrementing the startup request counter on that
	 * object. A resources are de-activated only for destructive a startup request (decreasing
	 * request to zero-state).
	 * @return Value of decreased startup request counter.
	 */
 	int stopComponent();

	/**
	 * Check readyness state of component. This method should include state of mandatory
	 * subcomponents of logical object.
	 * @return <b>True</b> if resources has been started. <b>False</b> otherwise.
	 */
	boolean isStartedComponent();
}
