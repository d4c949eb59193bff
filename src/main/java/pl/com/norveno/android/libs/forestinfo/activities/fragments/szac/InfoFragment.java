/*
 * Shows a nine-column table of AcOpispow values for each item selected in the parent SzacFragment.
 * It follows the same lifecycle as DescFragment: the parent comes from getParentFragment in
 * onCreateView, the selection listener is registered in onResume and removed in onPause, and each
 * change clears the adapter and refills it from getSelectedSzacData.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments.szac;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.List;

import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.SzacFragment;
import pl.com.norveno.android.libs.forestinfo.data.models.AcLok;
import pl.com.norveno.android.libs.forestinfo.data.models.AcOpispow;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView;

public class InfoFragment extends Fragment implements SzacFragment.SzacSelectionChangedListener {
	private SzacFragment mSzac = null;
	private TableGridView mInfoGrid;
	/**
	 * Turns each AcLok's description into nine text cells and uses its lok value as the row id.
	 */
	private TableGridView.TableGridAdapter<AcLok> mInfoAdapter = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (container == null) {
			return null;
		}

		mSzac = (SzacFragment) getParentFragment();
		View szacInfoView = inflater.inflate(R.layout.forestinfo_lower_tab_table, container, false);
		
		mInfoGrid = (TableGridView) szacInfoView.findViewById(R.id.forestinfo_lower_tab_table);
		mInfoGrid.setHeaderContainer((ViewGroup) szacInfoView.findViewById(R.id.forestinfo_lower_tab_table_header));
		mInfoGrid.setRowColorMode(2);
		mInfoAdapter = mInfoGrid.new TableGridAdapter<AcLok>(getActivity()) {
			@Override
			protected String[] prepareData(AcLok szacData) {
				// Nine cells matching the nine columns below; numeric values become their toString
				// text, and null values stay null.
				String[] row = new String[9];
				// An item without a description yields an all-null row instead of failing.
				if (szacData == null || szacData.getOpispow() == null) {
					return row;
				}
				AcOpispow desc = szacData.getOpispow();

				row[0] = desc.getNabS3();
				row[1] = desc.getNabS4();
				row[2] = desc.getNabM();
				row[3] = desc.getM1wm() != null ? desc.getM1wm().toString() : null;
				row[4] = desc.getStTrudPoz() != null ? desc.getStTrudPoz().toString() : null;
				row[5] = desc.getWspTrud() != null ? desc.getWspTrud().toString() : null;
				row[6] = desc.getWspTrudSt() != null ? desc.getWspTrudSt().toString() : null;
				row[7] = desc.getStZryw() != null ? desc.getStZryw().toString() : null;
				row[8] = desc.getUwaga();

				return row;
			}

			@Override
			protected String getItemId(AcLok item) {
				// The row id is the string form of the lok value.
				return item.getLok().toString();
			}
		};

		// Headers and widths follow the same order as the cells from prepareData, so both must
		// change together.
		TableGridView.TableGridColumn[] columns = new TableGridView.TableGridColumn[] {
				new TableGridView.TableGridColumn(getString(R.string.forestinfo_szac_info_nab_s3), 110.0f),
				new TableGridView.TableGridColumn(getString(R.string.forestinfo_szac_info_nab_s4), 110.0f),
				new TableGridView.TableGridColumn(getString(R.string.forestinfo_szac_info_nab_m), 110.0f),
				new TableGridView.TableGridColumn(getString(R.string.forestinfo_szac_info_m1wm), 80.0f),
				new TableGridView.TableGridColumn(getString(R.string.forestinfo_szac_info_st_trud_poz), 80.0f),
				new TableGridView.TableGridColumn(getString(R.string.forestinfo_szac_info_wsp_trud), 70.0f),
				new TableGridView.TableGridColumn(getString(R.string.forestinfo_szac_info_wsp_trud_st), 100.0f),
				new TableGridView.TableGridColumn(getString(R.string.forestinfo_szac_info_st_zryw), 70.0f),
				new TableGridView.TableGridColumn(getString(R.string.forestinfo_szac_info_uwaga), 100.0f),
		};
		mInfoAdapter.setColumns(columns);

		return szacInfoView;
	}

	@Override
	public void onSzacSelectionChanged(List<String> selectedSzac, HashMap<String, Integer> selectedColors, boolean immediateRefresh) {
		// The selection colors are applied first, then every row is rebuilt from the parent's
		// data; the list and flag arguments are not used.
		mInfoGrid.setSelectedColors(selectedColors);
		fillInfoAdapter();
	}

	@Override
	public void onResume() {
		// Registration lasts only until onPause; the current selection is read here so changes
		// made while paused still show.
		mSzac.addSzacSelectionChangedListener(this);
		List<String> selectedSzac = mSzac.getSelectedSzac();
		mInfoGrid.setSelectedColors(mSzac.getSelectedColors());
		if (selectedSzac.size() > 0) {
			fillInfoAdapter();
		} else {
			mInfoAdapter.clear();
		}

		super.onResume();
	}

	@Override
	public void onPause() {
		mSzac.removeSzacSelectionChangedListener(this);
		super.onPause();
	}

	/**
	 * Replaces all rows with the parent's current selected data, in list order.
	 */
	private void fillInfoAdapter() {
		mInfoAdapter.clear();
		List<AcLok> szacData = mSzac.getSelectedSzacData();
		for (int i = 0; i < szacData.size(); i ++) {
			mInfoAdapter.add(szacData.get(i));
		}
	}
}
