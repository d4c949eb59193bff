/*
 * Shows an eight-column table for each location currently selected in the parent SzacFragment,
 * filled straight from the AcLok objects the parent already holds. There is no query or background
 * work: onResume and onSzacSelectionChanged both call fillUsesAdapter, which replaces every row
 * with the result of getSelectedSzacData. The listener is registered in onResume and removed in
 * onPause, so updates arrive only while the fragment is resumed.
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

public class UsesFragment extends Fragment implements SzacFragment.SzacSelectionChangedListener {

    private SzacFragment mSzac = null;
    private TableGridView mUsesGrid;
    private TableGridView.TableGridAdapter<AcLok> mUsesAdapter = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View ret = null;

        if (container == null)
            return ret;

        // The parent must be a SzacFragment; onResume and onPause use mSzac without a null check.
        mSzac = (SzacFragment)getParentFragment();

        ret = inflater.inflate(R.layout.forestinfo_lower_tab_table, container, false);
        mUsesGrid = (TableGridView) ret.findViewById(R.id.forestinfo_lower_tab_table);
        mUsesGrid.setHeaderContainer((ViewGroup) ret.findViewById(R.id.forestinfo_lower_tab_table_header));
        mUsesGrid.setRowColorMode(2);
        mUsesAdapter = mUsesGrid.new TableGridAdapter<AcLok>(getActivity()) {
            @Override
            protected String[] prepareData(AcLok local_data) {
                // Eight cells to match the eight columns below; all stay null when the location
                // has no AcOpispow.
                String[] retal = new String[] {
                        null,null,null,null,null,null,null,null
                };

                if (local_data != null && local_data.getOpispow() != null) {
                    AcOpispow pow = local_data.getOpispow();
                    retal[0] = pow.getStZryw() != null ? pow.getStZryw().toString() : null;
                    // Each of the four paired cells joins a distance and a second value as
                    // "distance/value": 300 and 5 give "300/5", a value alone gives "/5", and with
                    // both missing the cell is empty text rather than null.
                    retal[1] = (pow.getOdlZrW() != null ? pow.getOdlZrW().toString() : "") +
                            (pow.getPrZrW() != null ? "/" + pow.getPrZrW().toString() : "");
                    retal[2] = (pow.getOdlZrS() != null ? pow.getOdlZrS().toString() : "") +
                        (pow.getPrZrS() != null ? "/" + pow.getPrZrS().toString() : "");
                    retal[3] = (pow.getOdlPodW() != null ? pow.getOdlPodW().toString() : "") +
                            (pow.getPrPodW() != null ? "/" + pow.getPrPodW().toString() : "");
                    retal[4] = (pow.getOdlPodS() != null ? pow.getOdlPodS().toString() : "") +
                            (pow.getPrPodS() != null ? "/" + pow.getPrPodS().toString() : "");
                    // The last three cells are single values, null when absent.
                    retal[5] = pow.getZrKonna() != null ? pow.getZrKonna().toString() : null;
                    retal[6] = pow.getZrRol() != null ? pow.getZrRol().toString() : null;
                    retal[7] = pow.getZrSpec() != null ? pow.getZrSpec().toString() : null;
                }

                return retal;
            }

            @Override
            protected String getItemId(AcLok local_data) {
                // The lok text serves as the id for this row.
                return local_data.getLok().toString();
            }
        };

        // Per-column widths, whose order and count must match the array built in prepareData.
        mUsesAdapter.setColumns(new TableGridView.TableGridColumn[] {
                new TableGridView.TableGridColumn(getString(R.string.forestinfo_szac_uses_st_zryw), 70),
                new TableGridView.TableGridColumn(getString(R.string.forestinfo_szac_uses_zr_w), 70),
                new TableGridView.TableGridColumn(getString(R.string.forestinfo_szac_uses_zr_s), 70),
                new TableGridView.TableGridColumn(getString(R.string.forestinfo_szac_uses_pod_w), 70),
                new TableGridView.TableGridColumn(getString(R.string.forestinfo_szac_uses_pod_s), 70),
                new TableGridView.TableGridColumn(getString(R.string.forestinfo_szac_uses_zr_konna), 80),
                new TableGridView.TableGridColumn(getString(R.string.forestinfo_szac_uses_zr_rol), 70),
                new TableGridView.TableGridColumn(getString(R.string.forestinfo_szac_uses_zr_spec), 80)
        });

        return ret;
    }

    /**
     * The refresh_immediately flag is ignored: the rows come from objects already in memory and
     * are rebuilt at once on every change.
     */
    @Override
    public void onSzacSelectionChanged(List<String> szac_ids, HashMap<String, Integer> colors_map, boolean refresh_immediately) {
        mUsesGrid.setSelectedColors(colors_map);
        fillUsesAdapter();
    }

    @Override
    public void onResume() {
        mSzac.addSzacSelectionChangedListener(this);
        List<String> szac_ids = mSzac.getSelectedSzac();
        mUsesGrid.setSelectedColors(mSzac.getSelectedColors());
        // With nothing selected, the grid keeps whatever rows it already shows.
        if (szac_ids.size() > 0) {
            fillUsesAdapter();
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        mSzac.removeSzacSelectionChangedListener(this);
        super.onPause();
    }

    /**
     * Clears and re-adds the rows in the order getSelectedSzacData returns them, so the grid
     * follows the parent's order.
     */
    private void fillUsesAdapter() {
        mUsesAdapter.clear();
        List<AcLok> local_data = mSzac.getSelectedSzacData();
        for (int i=0;i<local_data.size();i++)
            mUsesAdapter.add(local_data.get(i));
    }
}
