/*
 * Keeps map view components in insertion order, finds one by type, and passes touch events to the
 * active ones that also implement View.OnTouchListener.
 */
package pl.com.norveno.android.mapview.components;

import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class MapViewComponentContainer {

	private final ArrayList<MapViewComponent> components = new ArrayList<MapViewComponent>();

	public void addComponent(MapViewComponent component) { 
		components.add(component);
	}

	/**
	 * Returns the first component in insertion order that is an instance of the class, subclasses
	 * included, or null when none matches.
	 */
	@SuppressWarnings("unchecked")
	public <T extends MapViewComponent> T getComponent(Class<T> componentClass) {
		for (MapViewComponent c : components) {
			if (componentClass.isInstance(c)) { 
				return (T)c;
			}
		}
		return null;
	}

	/**
	 * Returns true as soon as one listener consumes the event, so components after it never
	 * receive it; inactive components are skipped.
	 */
	public boolean touchHandle(View v, MotionEvent event) {
		boolean handled = false;

		for (MapViewComponent c : components) {
			if (!c.isComponentActive()) {
				continue;
			}

			if (c instanceof View.OnTouchListener) {
				boolean touchResult = ((View.OnTouchListener)c).onTouch(v, event);
				if (touchResult) {
					handled = true;
					break;
				}
			}
		}
		return handled;
	}

	public boolean removeComponent(MapViewComponent component) {
		return components.remove(component);
	}

}
