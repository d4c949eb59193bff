package pl.com.norveno.android.mapview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The class <code>MapToolbarLayout</code> represents default layout for the toolbar in the {@code Mapview}.
 * The <code>MapToolbarLayout</code> class inherits from LinearLayout by add some specific functionality
 * required by the {@code Mapview} object. The LinearLayout is intended implement of {@code CustomMapToolbar}.
 * Special support of specific interface is needed to make {@code Mapview} possibility of using toolbar as a
 * simple object without inherited from default toolbar layout.
 */
public class MapToolbarLayout extends LinearLayout implements
        CustomMapToolbar {
	
	/**
	 * Specify object to call when <b>items collection</b> value has been changed.
	 * {@code null} means no listener.
	 */
	private OnItemCollectionChangeListener itemCollectionChangeListener = null;
	
	/**
	 * {@inheritDoc}
	 */
    public MapToolbarLayout(Context context) {
        super(context);
    }
    
    /**
	 * {@inheritDoc}
	 */
    public MapToolbarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void addItem(View item) {
		// The null check comes before the view is changed, so a rejected call neither alters the
		// children nor notifies the listener.
		if (item == null)
			throw new IllegalArgumentException("Item cannot be a null reference.");
		addView(item);
		raiseItemCollectionChange();
	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean isEmpty(){
		return this.getChildCount() == 0;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void removeItem(View item) {
		if (item == null)
			throw new IllegalArgumentException("Item cannot be a null reference.");
		removeView(item);
		raiseItemCollectionChange();
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setOnItemCollectionChangeListener(OnItemCollectionChangeListener listener) {
		this.itemCollectionChangeListener = listener;
	}
	
	/**
	 * Raise event {@code onCollectionChange} shot by {@code itemCollectionChangeListener}.
	 * Method does nothing when the {@code itemCollectionChangeListener} is not defined.
	 */
	private void raiseItemCollectionChange() {
		// There is one listener at most; setting a new one replaces the old one, and setting null
		// turns notification off.
		if (itemCollectionChangeListener != null)
			itemCollectionChangeListener.onCollectionChange(this);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void replaceItem(View oldItem, View newItem) {
		if (oldItem == null)
			throw new IllegalArgumentException("Old item cannot be a null reference.");
		if (newItem == null)
			throw new IllegalArgumentException("New item cannot be a null reference.");
		
		// If oldItem is not a child, indexOfChild returns -1 and addView with index -1 appends
		// newItem at the end, so the call still adds it and notifies the listener.
		int oldIndex = indexOfChild(oldItem);
		// newItem is inserted before oldItem is removed so it takes oldItem's position; removing
		// first would leave no position to insert at.
		addView(newItem, oldIndex);
		removeView(oldItem);

		// Replacing an item fires one notification rather than separate ones for the add and the
		// remove.
		raiseItemCollectionChange();
	}
}
