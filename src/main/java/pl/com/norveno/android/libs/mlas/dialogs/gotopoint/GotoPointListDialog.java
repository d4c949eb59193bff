/*
 * Shows the goto points held by the GotoPointMapComponent, taken from the MapComponent singleton,
 * as a list where each row can toggle visibility, select and center the point, edit its
 * description or remove it. Header controls add a point through a coordinates dialog or from the
 * last GPS packet, remove all points, or set the visibility of every point. A point-list change
 * listener is registered when the dialog is created and removed in onDestroyView; each change
 * rebuilds the adapter and recomputes the header checkbox. The lastDialog field holds at most one
 * secondary AlertDialog, which is dismissed before another opens and when the view is destroyed.
 */
package pl.com.norveno.android.libs.mlas.dialogs.gotopoint;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;

import java.util.List;

import pl.com.norveno.android.amldata.gotopoint.MLasGotoPoint;
import pl.com.norveno.android.geo.SpatialReferenceSystem;
import pl.com.norveno.android.gps.GpsMapComponent;
import pl.com.norveno.android.libs.commons.lang.NumberUtils;
import pl.com.norveno.android.libs.commons.views.ShowContentDescriptoinOnLongClick;
import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.components.GotoPointMapComponent;

public class GotoPointListDialog extends SherlockDialogFragment {

	private static final boolean DEBUG = false;

	public static final String TAG = GotoPointListDialog.class.getSimpleName();

	private ListView pointsListView;
	private GotoPointArrayAdapter pointsListAdapter;

	private View pointsContainer;

	private View addPointCoords;
	private View addPointFromGps;
	private CheckBox allVisibleCheckBox;

	/**
	 * True when every listed point is visible. The header checkbox is always pushed back to this
	 * value, so tapping it never toggles it directly.
	 */
	private boolean allVisibilityChecked = false;
	private Dialog lastDialog = null;


	private final AdapterView.OnItemClickListener pointsListViewOnItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Item clicks only show a toast with the item's text and position. Row actions are
			// wired through the buttons in GotoPointItemView.
			Toast.makeText(view.getContext(), parent.getItemAtPosition(position).toString() + ":" + position, Toast.LENGTH_SHORT).show();
		}
	};

	private final View.OnClickListener addPointViewOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.goto_point_list_add_point_coords) {
				showAddPointCoordsDialog();
			} else if (v.getId() == R.id.goto_point_list_add_point_from_gps) {
				addPointFromGpsLocation(v.getContext());
			}
		}
	};

	private final View.OnClickListener allRemoveOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showRemoveAllPointsDialog();
		}
	};

	private final CompoundButton.OnCheckedChangeListener allVisibleOnCheckChangedListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Reverts any toggle the user makes, because the real change goes through
			// showVisibilityOptions. Setting the same state again does not fire this listener
			// again, since CompoundButton notifies only on an actual change.
			allVisibleCheckBox.setChecked(allVisibilityChecked);
		}
	};

	private final View.OnClickListener allVisibleOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showVisibilityOptions();
		}
	};

	private final GotoPointMapComponent.OnPointListChangeListener onPointListChangeListener = new GotoPointMapComponent.OnPointListChangeListener() {
		@Override
		public void onPointListChange() {
			updatePointsListViewAdapter();
		}
	};

	private GotoPointMapComponent gotoPointComponent = null;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		gotoPointComponent = MapComponent.getInstance().getMapViewComponents().getComponent(GotoPointMapComponent.class);

		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.goto_point_list_dialog, null);

		addPointCoords = view.findViewById(R.id.goto_point_list_add_point_coords);
		addPointCoords.setOnClickListener(addPointViewOnClickListener);
		addPointCoords.setOnLongClickListener(ShowContentDescriptoinOnLongClick.getInstance());

		addPointFromGps = view.findViewById(R.id.goto_point_list_add_point_from_gps);
		addPointFromGps.setOnClickListener(addPointViewOnClickListener);
		addPointFromGps.setOnLongClickListener(ShowContentDescriptoinOnLongClick.getInstance());

		allVisibleCheckBox = (CheckBox) view.findViewById(R.id.goto_point_list_all_visible);
		allVisibleCheckBox.setOnLongClickListener(ShowContentDescriptoinOnLongClick.getInstance());
		// The checkbox has both listeners: the click opens the visibility options, and the check
		// listener undoes the toggle that the click caused.
		allVisibleCheckBox.setOnCheckedChangeListener(allVisibleOnCheckChangedListener);
		allVisibleCheckBox.setOnClickListener(allVisibleOnClickListener);

		View allRemove = view.findViewById(R.id.goto_point_list_all_remove);
		allRemove.setOnClickListener(allRemoveOnClickListener);
		allRemove.setOnLongClickListener(ShowContentDescriptoinOnLongClick.getInstance());

		pointsContainer = view.findViewById(R.id.goto_point_list_points_container);
		pointsListView = (ListView) view.findViewById(R.id.goto_point_list_points);
		pointsListView.setOnItemClickListener(pointsListViewOnItemClick);

		// This must run after pointsListView, pointsContainer and allVisibleCheckBox are assigned,
		// because updatePointsListViewAdapter touches all three.
		updatePointsListViewAdapter();

		builder.setTitle(R.string.goto_point_list_dialog_title);

		// Paired with the removal in onDestroyView. Without that removal, the component would keep
		// calling back into a destroyed view.
		gotoPointComponent.addOnPointListChangeListener(onPointListChangeListener);

		// A null listener is enough here, because AlertDialog dismisses itself when any of its
		// buttons is clicked.
		builder.setNeutralButton(R.string.close, null);

		builder.setView(view);
		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);

		return dialog;
	}

	@Override
	public void onDestroyView() {
		// Unregisters the listener and dismisses any open secondary dialog, so that no child
		// dialog outlives this one.
		gotoPointComponent.removeOnPointListChangeListener(onPointListChangeListener);

		if (null != lastDialog) {
			lastDialog.dismiss();
			lastDialog = null;
		}
		super.onDestroyView();
	}

	private void showAddPointCoordsDialog() {
		// When the component refuses a new point, nothing is shown. commitAllowingStateLoss lets
		// the commit succeed even after the state has been saved, at the cost of the added dialog
		// possibly being lost on restore.
		if (gotoPointComponent.checkIfNewPointCanBeAdded()) {
			FragmentManager fm = getFragmentManager();
			FragmentTransaction transaction = fm.beginTransaction();

			GotoPointAddCoordsDialog addCoordsDialog = new GotoPointAddCoordsDialog();

			transaction.add(addCoordsDialog, GotoPointAddCoordsDialog.TAG);
			transaction.commitAllowingStateLoss();
		}
	}

	/**
	 * Builds a fresh adapter over the component's current list instead of updating the old one. An
	 * empty list hides the points container, and the header checkbox is then recomputed.
	 */
	private void updatePointsListViewAdapter() {
		List<MLasGotoPoint> gotoPoints = gotoPointComponent.getGotoPointsList();
		pointsListAdapter = new GotoPointArrayAdapter(gotoPoints);
		pointsListView.setAdapter(pointsListAdapter);

		pointsContainer.setVisibility(gotoPoints.size() > 0 ? View.VISIBLE : View.GONE);

		updateAllVisibilityChecked();
	}

	private void updateAllVisibilityChecked() {
		boolean allVisible = true;
		// With no points the loop never runs, so allVisible stays true and the checkbox ends up
		// checked.
		for (int index = 0; index < pointsListAdapter.getCount(); index++) {
			MLasGotoPoint item = pointsListAdapter.getItem(index);
			if (!item.visible) {
				allVisible = false;
			}
		}
		allVisibilityChecked = allVisible;
		allVisibleCheckBox.setChecked(allVisible);
	}

	private class GotoPointArrayAdapter extends ArrayAdapter<MLasGotoPoint> {
		public GotoPointArrayAdapter(List<MLasGotoPoint> items) {
			// Passing the title id lets ArrayAdapter find the row's text view. getView below
			// overrides the binding anyway.
			super(getActivity(), R.layout.goto_point_list_item, R.id.goto_point_list_item_title, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			GotoPointItemView itemView;

			MLasGotoPoint item = getItem(position);

			// A new row is inflated and gets a holder stored as its tag. A recycled row reuses
			// that holder and is retargeted. Example: a row first shown for point 3 and then
			// reused for point 7 gets setGotoPointId(7), which reloads its visibility checkbox
			// from the component.
			if (null == convertView) {
				LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.goto_point_list_item, parent, false);


				CheckBox visible = (CheckBox) convertView.findViewById(R.id.goto_point_list_item_visible);
				TextView title = (TextView) convertView.findViewById(R.id.goto_point_list_item_title);
				ImageButton changeSelection = (ImageButton) convertView.findViewById(R.id.goto_point_list_item_change_selection);
				View editDescription = convertView.findViewById(R.id.goto_point_list_item_edit_description);
				ImageButton remove = (ImageButton) convertView.findViewById(R.id.goto_point_list_item_remove);

				itemView = new GotoPointItemView(item.gotoPointId, title, visible, changeSelection, editDescription, remove);
				convertView.setTag(itemView);
			} else {
				itemView = (GotoPointItemView) convertView.getTag();
				itemView.setGotoPointId(item.gotoPointId);
			}
			// The title, selection and visibility are refreshed on every bind, so recycled rows
			// never show stale state.
			itemView.title.setText(item.description);
			itemView.updateIsSelected();
			itemView.updateIsVisible();

			return convertView;
		}
	}

	/**
	 * Holds one row's widgets. Its listeners read gotoPointId only when clicked, so rebinding the
	 * id makes the same listeners act on the new point.
	 */
	private class GotoPointItemView {

		private Integer gotoPointId;
		private final TextView title;
		private final CheckBox isVisible;
		private final ImageButton changeSelection;

		/**
		 * Set while the code syncs the checkbox from the component, so that sync is not written
		 * back to the component as a user change.
		 */
		private boolean isVisibleLocked = false;

		public GotoPointItemView(Integer gotoPointId, TextView title, CheckBox isVisible, ImageButton changeSelection, View editDescription, ImageButton remove) {

			this.gotoPointId = gotoPointId;
			this.title = title;
			this.isVisible = isVisible;
			this.changeSelection = changeSelection;

			// These calls run before the listeners are attached below, so the initial setChecked
			// cannot reach setPointVisible.
			updateIsVisible();
			updateIsSelected();

			changeSelection.setOnClickListener(changeSelectionOnClickListener);
			editDescription.setOnClickListener(editDescOnClickListener);
			remove.setOnClickListener(removeClickListener);
			isVisible.setOnCheckedChangeListener(isVisibleCheckedChangeListener);

			changeSelection.setOnLongClickListener(ShowContentDescriptoinOnLongClick.getInstance());
			editDescription.setOnLongClickListener(ShowContentDescriptoinOnLongClick.getInstance());
			remove.setOnLongClickListener(ShowContentDescriptoinOnLongClick.getInstance());
			isVisible.setOnLongClickListener(ShowContentDescriptoinOnLongClick.getInstance());
		}

		public void setGotoPointId(Integer gotoPointId) {
			this.gotoPointId = gotoPointId;
			updateIsVisible();
		}

		public void updateIsSelected() {
			// Compares the component's selected id with this row's id. The selected state of the
			// button shows which point is current.
			boolean isSelected = NumberUtils.equals(gotoPointComponent.getSelectedPointId(), gotoPointId);
			changeSelection.setSelected(isSelected);
		}

		public void updateIsVisible() {
			if (null != gotoPointComponent) {
				// suppress the checked-change listener while syncing the checkbox state
				isVisibleLocked = true;
				try {
					isVisible.setChecked(gotoPointComponent.isPointVisible(gotoPointId));
				} finally {
					isVisibleLocked = false;
				}
			}
		}

		private final View.OnClickListener changeSelectionOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (null != gotoPointComponent) {
					// Tapping an already selected row clears the selection and keeps the list
					// open. Tapping any other row selects that point, centers the map on it and
					// closes the list.
					if (v.isSelected()) {
						v.setSelected(false);
						gotoPointComponent.setSelectedPointId(null);
					} else {
						gotoPointComponent.setSelectedPointId(gotoPointId);
						gotoPointComponent.centerToPointOnMap(gotoPointId);
						GotoPointListDialog.this.dismiss();
					}
				}
			}
		};

		private final View.OnClickListener removeClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				removeGotoPoint(gotoPointId);
			}
		};

		private final View.OnClickListener editDescOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editPointDescription(gotoPointId);
			}
		};

		private final CompoundButton.OnCheckedChangeListener isVisibleCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Only user changes reach the component. Syncs done by updateIsVisible are skipped
				// through the lock.
				if (!isVisibleLocked) {
					setPointVisible(gotoPointId, isChecked);
				}
			}
		};
	}

	private void editPointDescription(int pointId) {
		// The description edit dialog is opened by the component on this fragment's manager.
		gotoPointComponent.showEditPointDescriptionDialog(getFragmentManager(), pointId);
	}

	private void removeGotoPoint(int gotoPointId) {
		if (gotoPointComponent != null) {
			// Passes a callback that rebuilds the list through updatePointsListViewAdapter.
			gotoPointComponent.showRemovePointDialog(gotoPointId, new Runnable() {
				@Override
				public void run() {
					GotoPointListDialog.this.updatePointsListViewAdapter();
				}
			});
		}
	}

	private void setAllPointsVisible(boolean visible) {
		gotoPointComponent.setAllPointsVisibility(visible);
	}

	private void setPointVisible(int gotoPointId, boolean visible) {
		if (gotoPointComponent != null) {
			gotoPointComponent.setPointVisibility(gotoPointId, visible);
			// Recomputes the header checkbox after a change to a single point. Example: with three
			// visible points, hiding one makes allVisible false and unchecks the header.
			updateAllVisibilityChecked();
		}
	}

	/**
	 * Returns false and shows nothing when there are no points. Otherwise it replaces any open
	 * secondary dialog with a confirmation and returns true. Confirming clears lastDialog;
	 * cancelling leaves the reference in place, and it is dismissed later.
	 */
	public boolean showRemoveAllPointsDialog() {
		boolean result;
		if (gotoPointComponent.getGotoPointsCount() == 0) {
			result = false;
		} else {
			if (lastDialog != null) {
				lastDialog.dismiss();
				lastDialog = null;
			}

			AlertDialog dialog = new AlertDialog
					.Builder(getActivity())
					.setIcon(R.drawable.ic_action_warning)
					.setTitle(R.string.dialog_title_remove)
					.setMessage(R.string.goto_point_tool_question_remove_all_points)
					.setNegativeButton(R.string.cancel, null)
					.setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							gotoPointComponent.removeAllPoints();
							lastDialog = null;
						}
					}).create();
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
			lastDialog = dialog;
			result = true;
		}

		return result;
	}

	private void showVisibilityOptions() {
		if (lastDialog != null) {
			lastDialog.dismiss();
			lastDialog = null;
		}

		CharSequence items[] = new CharSequence[]{
				getString(R.string.goto_point_list_all_points_visible),
				getString(R.string.goto_point_list_all_points_hidden)};

		AlertDialog dialog = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.goto_point_list_all_points_visibility_title)
				.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The which index follows the order of the items array: 0 makes all points
						// visible and 1 hides them all.
						if (which == 0) {
							setAllPointsVisible(true);
						} else if (which == 1) {
							setAllPointsVisible(false);
						}
						lastDialog = null;
					}
				})
				.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		lastDialog = dialog;

	}

	/**
	 * Returns true only when localization is enabled, the last packet passes isValidLocationPacket
	 * and addRealCoords succeeds. Each earlier failure shows its own toast. Coordinates are passed
	 * in WGS84, longitude before latitude.
	 */
	private boolean addPointFromGpsLocation(Context context) {
		boolean result = false;
		GpsMapComponent gpsComponent = MapComponent.getInstance().getGpsComponent();
		if (!gpsComponent.isLocalizationEnabled()) {

			Toast.makeText(context, R.string.goto_point_list_warning_gps_location_is_disabled, Toast.LENGTH_LONG).show();
		} else {

			GpsPacketData gpsPacket = gpsComponent.getLastGpsPacket();
			boolean isValid = gpsComponent.isValidLocationPacket(gpsPacket, true);

			if (!isValid) {
				Toast.makeText(context, R.string.goto_point_list_warning_gps_location_packet_is_invalid, Toast.LENGTH_LONG).show();
			} else {
				result = gotoPointComponent.addRealCoords(SpatialReferenceSystem.WGS84, gpsPacket.longitude, gpsPacket.latitude);
			}
		}

		return result;
	}
}
