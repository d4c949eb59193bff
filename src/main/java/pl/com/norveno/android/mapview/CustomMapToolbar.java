package pl.com.norveno.android.mapview;

import android.view.View;

/**
 * <p>
 * This interface defines required behavior of custom map toolbar.
 * </p>
 * <p>
 * In the {@code Mapview} is possibility to use custom toolbar instead of build-in.
 * Object which implements this interface have same properties as standard {@code ViewGroup} object
 * and have possibility to notify {@code Mapview} object about the internal hierarchy changes.
 * The intended implementation of this interface is {@code LinearLayout} which provide possibility to 
 * display some buttons on the map.
 * </p>
 */
public interface CustomMapToolbar {
	
	/**
	 * Add new item to the custom toolbar.
	 * The method works like {@link android.view.ViewGroup#addView(View)}
	 * 
	 * @param item new item to add to the toolbar. Cannot be a {@code null} reference.
	 */
	void addItem(View item);
	
	/**
	 * Remove item from the custom toolbar.
	 * The method works like {@link android.view.ViewGroup#removeView(View)}
	 * 
	 * @param item An item to remove from the toolbar. Cannot be a {@code null} reference.
	 */
	void removeItem(View item);
	
	/**
	 * Replaces a view in the layout with another view.
	 * 
	 * @param oldItem The view to be replaced. Cannot be a {@code null} reference.
	 * @param newItem The new view to include in the toolbar. Cannot be a {@code null} reference.
	 * @see android.view.ViewGroup#indexOfChild(View)
	 * @see android.view.ViewGroup#removeView(View)
	 * @see android.view.ViewGroup#addView(View, int)
	 */
	void replaceItem(View oldItem, View newItem);
	
	/**
	 * Indicate that custom toolbar should rise event when items collection was changed.
	 * 
	 * @param listener Specified listener who receives these events.
	 */
	void setOnItemCollectionChangeListener(OnItemCollectionChangeListener listener);
	
	/**
	 * @return true if {@code CustomMapToolbar} is empty; false otherwise
	 */
	boolean isEmpty();
	
	/** 
	 * This interface defines required behavior of object
	 * which wants to be notified when <b>items collection</b> value has been changed.
	 * Items collection means the children of {@link android.view.ViewGroup}
	 */
	interface OnItemCollectionChangeListener {
		/**
		 * Event fired when <b>items collection</b> has been changed.
		 * 
		 * @param toolbar Custom map toolbar which rise the event.
		 */
		void onCollectionChange(CustomMapToolbar toolbar);
	}
}
