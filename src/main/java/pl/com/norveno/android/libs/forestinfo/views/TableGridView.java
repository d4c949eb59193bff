/*
 * Draws a list as a table of fixed-width cells described by TableGridColumn entries. The inner
 * adapter builds each row by inflating one cell per column with a divider after every cell but the
 * last, so cell i is child 2*i. Column widths are in units that are multiplied by scaledDensity to
 * get pixels, and each cell's weight is its share of mColumnsWidth. A caller sets the header and
 * footer containers, then calls setColumns, which builds the header and installs the adapter;
 * addAll then widens the columns to fit the text. Selected row ids and per-row colors live in the
 * view and survive instance-state saving.
 */
package pl.com.norveno.android.libs.forestinfo.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import pl.com.norveno.android.libs.forestinfo.R;

/**
 * The Class TableGridView is a spreadsheet-like component for data presentation.
 */
public class TableGridView extends ListView {
	private static final String TAG = TableGridView.class.getSimpleName();
	private ViewGroup mHeaderContainer = null;
	private ViewGroup mFooterContainer = null;
	private TableGridColumn[] mColumns = null;
	private int mColumnCount = 0;
	private float mColumnsWidth = 0;
	private boolean mAutoColumnWidth = false;
	private boolean mMoreButton = false;
	private ArrayList<String> mSelectedRows = new ArrayList<String>();
	
	public static final int ROW_COLOR_MODE_NONE = 0;
	public static final int ROW_COLOR_MODE_INCREMENT = 1;
	public static final int ROW_COLOR_MODE_SELECTED = 2;
	
	private int mRowColorMode = ROW_COLOR_MODE_NONE;
	private HashMap<String, Integer> mSelectedColors = new HashMap<String, Integer>();
	
	/**
	 * Rows cycle through these eight colors by position: for example, position 10 gets index 10 %
	 * 8 = 2.
	 */
	public final static  int[] ROW_COLORS = {Color.rgb(182, 224, 137), Color.rgb(255, 255, 133), Color.rgb(219, 175, 131),
		Color.rgb(215, 255, 135), Color.rgb(133, 194, 255), Color.rgb(230, 230, 230), Color.rgb(255, 198, 140),
		Color.rgb(215, 179, 227)};
	
	/**
	 * Converts between column units and pixels in every width calculation below.
	 */
	private float mScale = getResources().getDisplayMetrics().scaledDensity;

	public interface OnMoreClickListener {
		public void moreClicked(int totalCount);
	}
	
	public static class TableGridColumn {
		private String mHeaderText = null;
		private float mWidth = 50;
		private boolean mHightlight = false;
		private int mGravity = Gravity.LEFT;
		
		public TableGridColumn(String headerText, float width) {
			this.mHeaderText = headerText;
			this.mWidth = width;
		}
		
		public TableGridColumn(String headerText, float width, boolean highlight) {
			this(headerText, width);
			this.mHightlight = highlight;
		}
		
		public TableGridColumn(String headerText, float width, boolean highlight, int gravity) {
			this(headerText, width);
			this.mHightlight = highlight;
			this.mGravity = gravity;
		}

		public String getHeaderText() {
			return mHeaderText;
		}

		public void setHeaderText(String headerText) {
			this.mHeaderText = headerText;
		}

		public float getWidth() {
			return mWidth;
		}

		public void setWidth(float width) {
			this.mWidth = width;
		}

		public boolean isHighlighted() {
			return mHightlight;
		}

		public void setHighlight(boolean hightlight) {
			this.mHightlight = hightlight;
		}

		public int getGravity() {
			return mGravity;
		}

		public void setGravity(int gravity) {
			this.mGravity = gravity;
		}
		
	}
	
	public TableGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}



	/**
	 * Inner class, so it reads and writes the enclosing view's columns, modes and selection state
	 * directly.
	 */
	public abstract class TableGridAdapter<T> extends ArrayAdapter<T> {

		private final LayoutInflater mInflater;
		private OnMoreClickListener mOnMoreClickListener;
		private int mTotalCount;

		public void setOnMoreClickListener(OnMoreClickListener onMoreClickListener) {
			this.mOnMoreClickListener = onMoreClickListener;
		}

		public TableGridAdapter(Context context) {
			super(context, R.layout.forestinfo_tablegrid_row);
			mInflater = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout row = null;
			// Only a LinearLayout is reused as a row; any other recycled view, such as the more
			// button, leads to a fresh row being inflated.
			if(convertView instanceof LinearLayout) {
				row = (LinearLayout) convertView;
			} 
			// The extra slot that getCount adds becomes a more button while fewer items are loaded
			// than setTotalCount reported.
			if (mMoreButton && position == getCount()-1 && super.getCount() < mTotalCount) {
				Button moreButton = (Button) mInflater.inflate(
						R.layout.forestinfo_tablegrid_more, null);
				moreButton.setOnClickListener(new OnClickListener() {
					
					public void onClick(View v) {
						if (mOnMoreClickListener != null) {
							// With the button slot present, getCount()-1 equals the number of
							// items already loaded.
							mOnMoreClickListener.moreClicked(getCount()-1);
						}
						
					}
				});
				return moreButton;
			}
			
			if(row == null) {
				row = (LinearLayout) mInflater.inflate(
						R.layout.forestinfo_tablegrid_row, null);
				for (int i = 0; i < mColumnCount; i++) {
					TableGridColumn c= mColumns[i];
					// When a choice mode is active, the first column is a checkable cell, and the
					// cast to CheckBox below relies on that.
					if (i == 0 && getChoiceMode() != CHOICE_MODE_NONE) {
						mInflater.inflate(
								R.layout.forestinfo_tablegrid_row_cell_checkable, row,
								true);
					} else {
						mInflater.inflate(R.layout.forestinfo_tablegrid_row_cell, row,
								true);
					}
					// The expression equals 2*i for every i: column 2, for example, is child 4,
					// after cell 0, divider, cell 1 and divider.
					TextView tv = (TextView) row.getChildAt(i > 0 ? i * 2 : i);
					if (c.isHighlighted()) {
						tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
					}
					tv.setGravity(c.getGravity());
					if (i < mColumnCount-1) {
						mInflater.inflate(R.layout.forestinfo_tablegrid_cell_divider, row, true);
					}
				}
			} 
			// Runs on fresh and recycled rows, so widths follow the current columns.
			adjustRowSize(row);
			T item = getItem(position);
			String[] cols = prepareData(item);
			String itemId = getItemId(item);
			int color = ROW_COLORS[position % ROW_COLORS.length];
			if (mRowColorMode == ROW_COLOR_MODE_INCREMENT) {
				row.setBackgroundColor(color);
			} else if (mRowColorMode == ROW_COLOR_MODE_SELECTED && mSelectedColors.containsKey(itemId)) {
				row.setBackgroundColor(mSelectedColors.get(itemId));
			} else {
				row.setBackgroundResource(R.drawable.forestinfo_tablegrid_row_background_selector);
			}
			for (int i = 0; i < mColumnCount; i++) {
				TextView tv = (TextView) row.getChildAt(i > 0 ? i * 2 : i);
				tv.setText(cols[i]);
				if (i == 0 && getChoiceMode() != CHOICE_MODE_NONE) {
					CheckBox chkBox = (CheckBox) tv;
					if (mSelectedRows.contains(itemId)) {
						chkBox.setChecked(true);
					} else {
						chkBox.setChecked(false);
					}
					// In increment mode this records the position color of every displayed item
					// id, not only checked ones, so the selected mode can show the same colors
					// later.
					if (mRowColorMode == ROW_COLOR_MODE_INCREMENT) {
						mSelectedColors.put(itemId, color);
					}
				}
			}
			return row;
		}

		/**
		 * Sets the columns and causes all view to reorganize.
		 * @param columns the new columns
		 */
		public void setColumns(TableGridColumn[] columns) {
			// Overwrites the columns, adds their widths to mColumnsWidth, then builds the header
			// and sizes the footer if those containers were set beforehand.
			TableGridView.this.mColumns = columns;
			TableGridView.this.mColumnCount = columns.length;
			for (TableGridColumn col : columns) {
				TableGridView.this.mColumnsWidth += col.getWidth();
			}
			if (mHeaderContainer != null) {
				createHeader(mHeaderContainer);
			}
			if (mFooterContainer != null) {
				adjustRowSize(mFooterContainer);
			}
			// Installing the adapter here means setColumns must run before rows can be shown.
			setAdapter(this);
		}
		
		@Override
		public void addAll(Collection<? extends T> collection) {
			super.addAll(collection);
			// A detached sample cell supplies the paint and padding used to measure text the same
			// way the real cells draw it.
			TextView sample = (TextView) mInflater.inflate(R.layout.forestinfo_tablegrid_row_cell, null);
			adjustColumnWidths(sample.getPaint(),sample.getPaddingLeft(),sample.getPaddingRight());
			
		}
		
		/**
		 * Prepare data from object. Implemented in the inheriting classes.
		 *
		 * @param object the object to work on
		 * @return the string[]
		 */
		protected abstract String[] prepareData(T object);
		
		/**
		 * The default null gives every item the same key; override it to return distinct ids so
		 * that selection and colors work per row.
		 */
		protected String getItemId(T object) {
			return null;
		}

		@Override
		public int getCount() {
			// Adds one slot for the more button only while the button is enabled and the loaded
			// items fall short of the total.
			if (mMoreButton && super.getCount() < mTotalCount) { 
			return super.getCount()+1;
			} else {
			return super.getCount();
			}
		}

		public void setTotalCount(int totalCount) {
			this.mTotalCount = totalCount;
		}

		// Number of loaded items, without the more-button slot that getCount() may add.
		private int getLoadedCount() {
			// Bypasses the override above, so the result never includes the more-button slot.
			return super.getCount();
		}
		
	}
	
	/**
	 * Instantiate header view based on columns configuration.
	 *
	 * @param header the header container
	 * @return the view
	 */
	private View createHeader(ViewGroup header) {
		// Appends cells to the given container, so calling it on a container that is already
		// filled adds a second set.
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		for (int i = 0; i < mColumnCount; i ++) {
			inflater.inflate(
					R.layout.forestinfo_tablegrid_header_cell, header,
					true);
			TextView tv = (TextView) header.getChildAt(i > 0 ? i * 2 : i);
			tv.setText(mColumns[i].getHeaderText());
			if (i < mColumnCount-1) {
				inflater.inflate(R.layout.forestinfo_tablegrid_cell_divider,header, true);
			}
		}
		// In auto mode the header cells do not widen the columns here.
		if (!isAutoColumnWidth()) {
			adjustColumnWidths(header);
			adjustRowSize(header);
		}
		return header;
	}

	private void adjustColumnWidths(ViewGroup header) {
		mColumnsWidth = 0;
		for (int i = 0; i < mColumnCount; i ++ ) {
			TextView tv = (TextView) header.getChildAt(i > 0 ? i * 2 : i);
			TableGridColumn col = mColumns[i];
			// Zero measure specs are UNSPECIFIED, giving the text's natural width. For example,
			// 150 px at scale 1.5 is 100 units, which raises an 80-unit column to 100.
			tv.measure(0, 0);
			float w = tv.getMeasuredWidth() / mScale;
			float cw = col.getWidth();
			if (w > cw) {
				col.setWidth(w);
			}
			// Columns only ever grow here, and the total is rebuilt from scratch so that the
			// weights stay consistent.
			mColumnsWidth += col.getWidth();
		}
		
	}
	
	private <T> void adjustColumnWidths(Paint textPaint, int paddingLeft, int paddingRight) {
		TableGridAdapter<T> adapter = (TableGridAdapter<T>) getAdapter();
		int limit;
		// Same test as in getCount: when a button slot is present it is left out, because it has
		// no item to measure.
		if (mMoreButton && adapter.getLoadedCount() < adapter.mTotalCount) {
			limit = adapter.getCount()-1;
		} else {
			limit = adapter.getCount();
		}
		Rect r = new Rect();
		for (int row = 0; row < limit; row++) {
			String[] cols = adapter.prepareData(adapter.getItem(row));
			for (int col = 0 ; col < mColumnCount; col++) {
				if (cols[col] != null) {
					TableGridColumn c = mColumns[col];
					float w = c.getWidth();
					textPaint.getTextBounds(cols[col], 0 , cols[col].length(), r);
					// Text bounds in pixels are scaled down to units, and the paddings are then
					// added. For example, 90 px at scale 1.5 with padding 4+4 gives 68 units.
					float nw = r.width()/mScale + paddingLeft + paddingRight;
					if (nw > w) {
						c.setWidth(nw);
					}
				}
			}
			
		}
		// After the data pass, the header can still widen columns further and is resized to the
		// final widths.
		if (mHeaderContainer != null) {
			adjustColumnWidths(mHeaderContainer);
			adjustRowSize(mHeaderContainer);
		}
		
		
		
	}
	
	/**
	 * Adjust widths of cells in the row.
	 * Set absolute widths and weights of all child views.
	 * @param header
	 */
	private void adjustRowSize(ViewGroup header) {
		for (int i = 0; i < mColumnCount; i ++) {
			TextView tv = (TextView) header.getChildAt(i > 0 ? i * 2 : i);
			// For example, a 50-unit column at scale 2 is 100 px; the +0.5 rounds it, and equal
			// min and max fix the cell at exactly that width.
			float columnWidth = mColumns[i].getWidth() * mScale;
			int width = (int) (0.5f + columnWidth);
			tv.setMinWidth(width);
			tv.setMaxWidth(width);
			LinearLayout.LayoutParams lp = ((LinearLayout.LayoutParams) tv.getLayoutParams());
			// The numerator is in pixels and the denominator in units, so the weights keep each
			// column's proportion. For example, 100 px over a total of 200 gives 0.5.
			lp.weight = columnWidth/mColumnsWidth;
		}		
	}

	/**
	 * Gets the saved list of selected row ids.
	 * @return the selected rows
	 */
	public ArrayList<String> getSelectedRows() {
		// Returns the live list, so any change a caller makes to it affects the next redraw.
		return mSelectedRows;
	}

	/**
	 * Sets the selected rows list.
	 * @param selectedRows a list of row ids to be selected
	 */
	public void setSelectedRows(ArrayList<String> selectedRows) {
		this.mSelectedRows = selectedRows;
	}



	/**
	 * Gets the currently selected colors.
	 * Colors are set when data is processed by adapter.
	 * @return the selected colors
	 */
	public HashMap<String, Integer> getSelectedColors() {
		return mSelectedColors;
	}

	public void setSelectedColors(HashMap<String, Integer> selectedColors) {
		this.mSelectedColors = selectedColors;
	}



	public int getRowColorMode() {
		return mRowColorMode;
	}

	public void setRowColorMode(int rowColorMode) {
		this.mRowColorMode = rowColorMode;
	}



	public void toggleRowSelection(String itemId) {
		if (mSelectedRows.contains(itemId)) {
			mSelectedRows.remove(itemId);
		} else {
			mSelectedRows.add(itemId);
		}
		// Forces getView to run again so that checkboxes reflect the new selection.
		invalidateViews();
	}
	
	@Override
	public Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		// With no selected rows, neither rows nor colors are saved, and only the ListView state is
		// returned.
		if(mSelectedRows.size() > 0) {
			SavedState savedState = new SavedState(superState);
			savedState.selectedRows = this.mSelectedRows;
			savedState.selectedColors = this.mSelectedColors;
			Log.d(TAG,"State saved: " + savedState.toString());
			return savedState;
		} else {
			return superState;
		}
	}
	
	@Override
	public void onRestoreInstanceState (Parcelable state) {
		// State saved without selections arrives as the plain superclass state and is handed
		// straight through.
		if(!(state instanceof SavedState)) {
			super.onRestoreInstanceState(state);
			return;
		}
		SavedState savedState = (SavedState) state;
		super.onRestoreInstanceState(savedState.getSuperState());
		
		this.mSelectedRows = savedState.selectedRows;
		this.mSelectedColors = savedState.selectedColors;
		Log.d(TAG,"State restored: " + savedState.toString());
	}
	
	/**
	 * Writes the row ids as a string list and the color map as a Serializable; the private
	 * constructor reads them back in that same order, which must match.
	 */
	public static class SavedState extends BaseSavedState {
		
		private ArrayList<String> selectedRows;
		private HashMap<String, Integer> selectedColors;

		SavedState(Parcelable superState) {
	         super(superState);
	    }
		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeStringList(selectedRows);
			out.writeSerializable(selectedColors);
			
		}
		
		public static final Parcelable.Creator<SavedState> CREATOR
        = new Parcelable.Creator<SavedState>() {
                public SavedState createFromParcel(Parcel in) {
                    return new SavedState(in);
                }

                public SavedState[] newArray(int size) {
                    return new SavedState[size];
                }
        };
        
        @Override
        public String toString() {
        	return "TableGridView.SavedState{" + Integer.toHexString(System.identityHashCode(this))
					+ " selectedRows=" + selectedRows.toString()
					
					+" selectedColors="  + selectedColors.entrySet().toArray().toString()
        					+ "}";
        }
        
        @SuppressWarnings("unchecked")
		private SavedState(Parcel in) {
        	super(in);
        	selectedRows = new ArrayList<String>();
        	in.readStringList(selectedRows);
        	selectedColors = (HashMap<String, Integer>) in.readSerializable();
        }
        
	}



	/**
	 * Must be called before setColumns for the header cells to be built.
	 */
	public void setHeaderContainer(ViewGroup header) {
		this.mHeaderContainer = header;
		
	}

	public void setFooterContainer(ViewGroup footer) {
		this.mFooterContainer = footer;
		
	}



	public boolean isAutoColumnWidth() {
		return mAutoColumnWidth;
	}



	/**
	 * When true, only the data text sizes the columns, not the header labels.
	 */
	public void setAutoColumnWidth(boolean autoColumnWidth) {
		this.mAutoColumnWidth = autoColumnWidth;
	}



	public boolean isMoreButton() {
		return mMoreButton;
	}



	/**
	 * Enables the trailing load-more slot; it appears only once setTotalCount exceeds the number
	 * of loaded items.
	 */
	public void setMoreButton(boolean moreButton) {
		this.mMoreButton = moreButton;
	}
	

}
