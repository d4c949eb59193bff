/*
 * Shows one table row per item selected in the parent SzacFragment, built from the item's
 * AcOpispow description and AcDost flags. The fragment must be a child of a SzacFragment:
 * onCreateView takes the parent from getParentFragment, onResume registers for selection changes
 * and loads the current selection, and onPause unregisters. Each change or resume clears the
 * adapter and refills it from getSelectedSzacData, and the grid receives the parent's map of
 * selected colors.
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
import pl.com.norveno.android.libs.forestinfo.data.models.AcDost;
import pl.com.norveno.android.libs.forestinfo.data.models.AcLok;
import pl.com.norveno.android.libs.forestinfo.data.models.AcOpispow;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView;

public class DescFragment extends Fragment implements SzacFragment.SzacSelectionChangedListener {
	private SzacFragment mSzac = null;
	private TableGridView mDescGrid;
	/**
	 * Turns each AcLok into seven text cells and uses its lok value as the row id.
	 */
	private TableGridView.TableGridAdapter<AcLok> mDescAdapter = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (container == null) {
			return null;
		}

		mSzac = (SzacFragment) getParentFragment();
		View szacDescView = inflater.inflate(R.layout.forestinfo_lower_tab_table, container, false);

		mDescGrid = (TableGridView) szacDescView.findViewById(R.id.forestinfo_lower_tab_table);
		mDescGrid.setHeaderContainer((ViewGroup) szacDescView.findViewById(R.id.forestinfo_lower_tab_table_header));
		mDescGrid.setRowColorMode(2);
		// Uses inner-class creation syntax because TableGridAdapter is a non-static inner class of
		// TableGridView, which ties this adapter to mDescGrid.
		mDescAdapter = mDescGrid.new TableGridAdapter<AcLok>(getActivity()) {
			@Override
			protected String[] prepareData(AcLok szacData) {
				// Seven cells, one per column defined below; any cell not set stays null.
				String[] row = new String[7];
				// An item without a description gives an all-null row instead of failing.
				if (szacData == null || szacData.getOpispow() == null) {
					return row;
				}
				AcOpispow desc = szacData.getOpispow();

				// Each flag equal to "T" adds its label with a trailing slash; for example, podm
				// and stok set give "podm./stok/".
				String terText = "";
				if (desc.getTerPodm() != null && desc.getTerPodm().equals("T")) {
					terText += "podm./";
				}
				if (desc.getTerJar() != null && desc.getTerJar().equals("T")) {
					terText += "jar/";
				}
				if (desc.getTerFal() != null && desc.getTerFal().equals("T")) {
					terText += "fal./";
				}
				if (desc.getStok() != null && desc.getStok().equals("T")) {
					terText += "stok/";
				}
				// Drops the final slash, so "podm./stok/" becomes "podm./stok"; empty text stays
				// empty.
				if (terText.length() > 0) {
					terText = terText.substring(0, terText.length() - 1);
				}

				// Twelve numbered flags; each one equal to "X" adds its number, so flags 1, 3 and
				// 12 give "1/3/12" once the trailing slash is removed. A missing AcDost leaves the
				// text empty.
				AcDost dost = szacData.getDost();
				String dostText = "";
				if (dost != null) {
					if (dost.getDost1() != null && dost.getDost1().equals("X")) {
						dostText += "1/";
					}
					if (dost.getDost2() != null && dost.getDost2().equals("X")) {
						dostText += "2/";
					}
					if (dost.getDost3() != null && dost.getDost3().equals("X")) {
						dostText += "3/";
					}
					if (dost.getDost4() != null && dost.getDost4().equals("X")) {
						dostText += "4/";
					}
					if (dost.getDost5() != null && dost.getDost5().equals("X")) {
						dostText += "5/";
					}
					if (dost.getDost6() != null && dost.getDost6().equals("X")) {
						dostText += "6/";
					}
					if (dost.getDost7() != null && dost.getDost7().equals("X")) {
						dostText += "7/";
					}
					if (dost.getDost8() != null && dost.getDost8().equals("X")) {
						dostText += "8/";
					}
					if (dost.getDost9() != null && dost.getDost9().equals("X")) {
						dostText += "9/";
					}
					if (dost.getDost10() != null && dost.getDost10().equals("X")) {
						dostText += "10/";
					}
					if (dost.getDost11() != null && dost.getDost11().equals("X")) {
						dostText += "11/";
					}
					if (dost.getDost12() != null && dost.getDost12().equals("X")) {
						dostText += "12/";
					}
					if (dostText.length() > 0) {
						dostText = dostText.substring(0, dostText.length() - 1);
					}
				}

				row[0] = desc.getOchrona();
				row[1] = desc.getPrPod() != null ? desc.getPrPod().toString() : null;
				row[2] = desc.getpPod30();
				row[3] = desc.getWysPod() != null ? desc.getWysPod().toString() : null;
				row[4] = null;
				// Negatyw takes precedence: if both flags are "T", only "Negatyw." is shown, and
				// with neither flag set the cell stays null.
				if (desc.getNegatyw() != null && desc.getNegatyw().equals("T")) {
					row[4] = "Negatyw.";
				} else if (desc.getZanied() != null && desc.getZanied().equals("T")) {
					row[4] = "Zaniedba.";
				}
				row[5] = terText;
				row[6] = dostText;

				return row;
			}

			@Override
			protected String getItemId(AcLok item) {
				// The row id is the string form of the lok value.
				return item.getLok().toString();
			}
		};

		// Headers and widths follow the same order as the cells from prepareData, so both must
		// change together when a column is added.
		TableGridView.TableGridColumn[] columns = new TableGridView.TableGridColumn[] {
				new TableGridView.TableGridColumn(getString(R.string.forestinfo_szac_desc_ochrona), 90.0f),
				new TableGridView.TableGridColumn(getString(R.string.forestinfo_szac_desc_pr_pod), 90.0f),
				new TableGridView.TableGridColumn(getString(R.string.forestinfo_szac_desc_p_pod_30), 100.0f),
				new TableGridView.TableGridColumn(getString(R.string.forestinfo_szac_desc_wys_pod), 90.0f),
				new TableGridView.TableGridColumn(getString(R.string.forestinfo_szac_desc_zanied), 90.0f),
				new TableGridView.TableGridColumn(getString(R.string.forestinfo_szac_desc_ter), 90.0f),
				new TableGridView.TableGridColumn(getString(R.string.forestinfo_szac_desc_dost), 90.0f),
		};
		mDescAdapter.setColumns(columns);

		return szacDescView;
	}
	
	@Override
	public void onSzacSelectionChanged(List<String> selectedSzac, HashMap<String, Integer> selectedColors, boolean immediateRefresh) {
		// Colors go to the grid first, then the rows are rebuilt; selectedSzac and
		// immediateRefresh are not used, and the data is fetched again from the parent.
		mDescGrid.setSelectedColors(selectedColors);
		fillSzacAdapter();
	}

	@Override
	public void onResume() {
		// Listening only while resumed, paired with the removal in onPause, means a paused
		// fragment gets no updates; the current state is loaded here to catch any changes missed
		// in the meantime.
		mSzac.addSzacSelectionChangedListener(this);
		List<String> selectedSzac = mSzac.getSelectedSzac();
		mDescGrid.setSelectedColors(mSzac.getSelectedColors());
		// With nothing selected, the table is simply emptied.
		if (selectedSzac.size() > 0) {
			fillSzacAdapter();
		} else {
			mDescAdapter.clear();
		}

		super.onResume();
	}

	@Override
	public void onPause() {
		mSzac.removeSzacSelectionChangedListener(this);
		super.onPause();
	}

	/**
	 * Replaces all rows with the parent's current selected data, in the order the list returns
	 * them.
	 */
	private void fillSzacAdapter() {
		mDescAdapter.clear();
		List<AcLok> szacData = mSzac.getSelectedSzacData();
		for (int i = 0; i < szacData.size(); i ++) {
			mDescAdapter.add(szacData.get(i));
		}
	}
}
