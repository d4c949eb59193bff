/*
 * Builds a search form for forest subareas whose fields each send a condition to the parent
 * ForestInfoFragment. Seven address levels are cut from fixed character ranges of adress_forest.
 * Each level's choices come from a background query filtered by a LIKE mask that getAddressMask
 * builds from the levels above. Changing a level clears every level below it, re-sends the full
 * mask and queries the next level, while the mTrigger flags keep the cleared levels from querying
 * too. Five attribute fields load distinct codes, and an operator, a value and a unit together
 * form the area condition.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments.search;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoSearchActivity;
import pl.com.norveno.android.libs.forestinfo.data.models.FArodCategory;
import pl.com.norveno.android.libs.forestinfo.data.models.FArodStandPec;
import pl.com.norveno.android.libs.forestinfo.data.models.FArodes;
import pl.com.norveno.android.libs.forestinfo.data.models.FSubarea;
import pl.com.norveno.android.libs.forestinfo.utils.SearchHelper;
import pl.com.norveno.android.libs.forestinfo.views.ClearableInstantAutoComplete;
import pl.com.norveno.android.libs.forestinfo.views.InstantAutoComplete;

/**
 * Every address watcher sends the parent the full seven-level mask, so the parent's copy follows
 * the current field text after each change, including changes made by a cascade of clears.
 */
public class SubareaFragment extends Fragment {
    /**
     * Address levels from top to bottom are mRdlp, mNctwo, mObreb, mLctwo, mOddz, mPododdz, mWydz,
     * and each level's choices are filtered by the text of the levels above it. mSubAreaOperator
     * and mSubAreaUnit pair with mSubArea to form the area condition.
     */
    private InstantAutoComplete mRdlp, mNctwo, mObreb, mLctwo, mOddz, mPododdz, mWydz, mSubAreaUnit, mSubAreaOperator;
    private EditText mSubArea;
    /**
     * Attribute-code fields; each is filled from the distinct codes of one table column and is
     * blanked and disabled when that column has no codes.
     */
    private ClearableInstantAutoComplete mAreaType, mStandStruct, mSilviculture, mForestPec, mProtCategory;
    /**
     * Dropdown lists for the database-backed fields. The request methods add to them and the
     * address watchers clear them; operator and unit use resource adapters created locally in
     * onCreateView instead.
     */
    private ArrayAdapter<String> mRdlpAdapter, mNctwoAdapter, mObrebAdapter, mLctwoAdapter, mOddzAdapter, mPododdzAdapter, mWydzAdapter, mAreaTypeAdapter, mStandStructAdapter, mSilvicultureAdapter, mForestPecAdapter, mProtCategoryAdapter;
    /**
     * While a flag is false, the matching field's watcher still clears the levels below it but
     * skips its next-level query. This flag guards nctwo's watcher and is dropped only by rdlp's
     * watcher around the setText("") it makes on nctwo.
     */
    private boolean mTriggerNctwoChanged = true;
    /**
     * Guards obreb's watcher; rdlp's and nctwo's watchers drop it while they empty obreb.
     */
    private boolean mTriggerObrebChanged = true;
    /**
     * Guards lctwo's watcher; the rdlp, nctwo and obreb watchers drop it while they empty lctwo.
     */
    private boolean mTriggerLctwoChanged = true;
    /**
     * Guards oddz's watcher; the four watchers above oddz drop it while they empty oddz.
     */
    private boolean mTriggerOddzChanged = true;
    /**
     * Guards pododdz's watcher; all five watchers above pododdz drop it while they empty pododdz.
     */
    private boolean mTriggerPododdzChanged = true;
    /**
     * Host activity; every query reaches the database through its getDataDb().
     */
    private ForestInfoSearchActivity mForestInfoSearch;
    /**
     * Receives the address mask and every search condition this form produces.
     */
    private ForestInfoFragment mForestInfoFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a container no view is inflated and none of the fields are set up.
        if (container == null) {
            return null;
        }
        // These casts fix the host types: any other activity or parent fragment fails here with
        // ClassCastException.
        mForestInfoSearch = (ForestInfoSearchActivity) getActivity();
        mForestInfoFragment = (ForestInfoFragment) getParentFragment();
        // Inflated without attaching, since the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.forestinfo_search_subarea, container, false);
        // Operator choices come from a string-array resource, not the database; its first item
        // becomes the default operator further down.
        ArrayAdapter<CharSequence> operatorAdapter = ArrayAdapter.createFromResource(mForestInfoSearch, R.array.forestinfo_search_operators, R.layout.forestinfo_dropdown_item_operators);
        mRdlp = (InstantAutoComplete) view.findViewById(R.id.forestinfo_search_subarea_rdlp);
        // Address adapters start empty and are filled when the level queries return.
        mRdlpAdapter = new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item_small, new ArrayList<String>());
        mRdlp.setAdapter(mRdlpAdapter);
        mNctwo = (InstantAutoComplete) view.findViewById(R.id.forestinfo_search_subarea_nctwo);
        mNctwoAdapter = new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item_small, new ArrayList<String>());
        mNctwo.setAdapter(mNctwoAdapter);
        mObreb = (InstantAutoComplete) view.findViewById(R.id.forestinfo_search_subarea_obreb);
        mObrebAdapter = new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item_small, new ArrayList<String>());
        mObreb.setAdapter(mObrebAdapter);
        mLctwo = (InstantAutoComplete) view.findViewById(R.id.forestinfo_search_subarea_lctwo);
        mLctwoAdapter = new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item_small, new ArrayList<String>());
        mLctwo.setAdapter(mLctwoAdapter);
        mOddz = (InstantAutoComplete) view.findViewById(R.id.forestinfo_search_subarea_oddz);
        mOddzAdapter = new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item_small, new ArrayList<String>());
        mOddz.setAdapter(mOddzAdapter);
        mPododdz = (InstantAutoComplete) view.findViewById(R.id.forestinfo_search_subarea_pododdz);
        mPododdzAdapter = new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item_small, new ArrayList<String>());
        mPododdz.setAdapter(mPododdzAdapter);
        mWydz = (InstantAutoComplete) view.findViewById(R.id.forestinfo_search_subarea_wydz);
        mWydzAdapter = new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item_small, new ArrayList<String>());
        mWydz.setAdapter(mWydzAdapter);
        // Wydz is the lowest level and has no trigger flag. Its watcher only re-sends the mask,
        // because no level below depends on it. It is attached here, unlike the other address
        // watchers, which are attached in onViewStateRestored.
        mWydz.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Level 7 puts every address field into the mask.
                mForestInfoFragment.setAddressMask(getAddressMask(7));
            }
        });

        mAreaType = (ClearableInstantAutoComplete) view.findViewById(R.id.forestinfo_search_subarea_area_type);
        mAreaTypeAdapter = new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item, new ArrayList<String>());
        mAreaType.setAdapter(mAreaTypeAdapter);
        mAreaType.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // SearchHelper turns the field's current text into a condition; every edit or pick
                // replaces the value the parent held before.
                mForestInfoFragment.setAreaType(SearchHelper.prepareCondition(mAreaType));
            }
        });
        // Starts the background lookup right after the watcher is attached. Its result reaches the
        // field later on the main thread through onPostExecute.
        this.requestAreaTypeData();

        mStandStruct = (ClearableInstantAutoComplete) view.findViewById(R.id.forestinfo_search_subarea_stand_struct);
        mStandStructAdapter = new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item, new ArrayList<String>());
        mStandStruct.setAdapter(mStandStructAdapter);
        mStandStruct.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mForestInfoFragment.setStandStruct(SearchHelper.prepareCondition(mStandStruct));
            }
        });
        this.requestStandStructData();

        mSilviculture = (ClearableInstantAutoComplete) view.findViewById(R.id.forestinfo_search_subarea_silviculture);
        mSilvicultureAdapter = new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item, new ArrayList<String>());
        mSilviculture.setAdapter(mSilvicultureAdapter);
        mSilviculture.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mForestInfoFragment.setSilviculture(SearchHelper.prepareCondition(mSilviculture));
            }
        });
        this.requestSilvicultureData();

        mForestPec = (ClearableInstantAutoComplete) view.findViewById(R.id.forestinfo_search_subarea_forest_pec);
        mForestPecAdapter = new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item, new ArrayList<String>());
        mForestPec.setAdapter(mForestPecAdapter);
        mForestPec.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mForestInfoFragment.setForestPec(SearchHelper.prepareCondition(mForestPec));
            }
        });
        // Codes for this field come from FArodStandPec, while the three fields above read
        // FSubarea.
        this.requestForestPecData();

        mProtCategory = (ClearableInstantAutoComplete) view.findViewById(R.id.forestinfo_search_subarea_prot_category);
        mProtCategoryAdapter = new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item, new ArrayList<String>());
        mProtCategory.setAdapter(mProtCategoryAdapter);
        mProtCategory.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mForestInfoFragment.setProtCategory(SearchHelper.prepareCondition(mProtCategory));
            }
        });
        // Codes for this field come from FArodCategory.
        this.requestProtCategoryData();

        mSubAreaOperator = (InstantAutoComplete) view.findViewById(R.id.forestinfo_search_subarea_sub_area_operator);
        mSubAreaOperator.setAdapter(operatorAdapter);
        // The default operator is written before the watcher is attached, so setting it sends no
        // sub-area condition.
        mSubAreaOperator.setText(operatorAdapter.getItem(0));
        mSubAreaOperator.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Operator, value and unit share one condition. Each of their three watchers
                // rebuilds it from all three fields, so changing any one replaces the whole
                // sub-area condition. mSubArea and mSubAreaUnit are assigned further down, and
                // nothing changes this field's text before they are.
                mForestInfoFragment.setSubArea(SearchHelper.prepareCondition(mSubArea, mSubAreaOperator, mSubAreaUnit));
            }
        });

        mSubArea = (EditText) view.findViewById(R.id.forestinfo_search_subarea_sub_area);
        mSubArea.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mForestInfoFragment.setSubArea(SearchHelper.prepareCondition(mSubArea, mSubAreaOperator, mSubAreaUnit));
            }
        });

        // Unit choices come from a string-array resource, and item 0 is written as the default
        // before the watcher exists, the same order used for the operator.
        ArrayAdapter<CharSequence> areaUnitAdapter = ArrayAdapter.createFromResource(mForestInfoSearch, R.array.forestinfo_search_area_units, R.layout.forestinfo_dropdown_item_units);
        mSubAreaUnit = (InstantAutoComplete) view.findViewById(R.id.forestinfo_search_subarea_sub_area_unit);
        mSubAreaUnit.setAdapter(areaUnitAdapter);
        mSubAreaUnit.setText(areaUnitAdapter.getItem(0));
        mSubAreaUnit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mForestInfoFragment.setSubArea(SearchHelper.prepareCondition(mSubArea, mSubAreaOperator, mSubAreaUnit));
            }
        });

        return view;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        // Address watchers are attached here, which runs after the saved text has been put back
        // into the views. Restoring that text therefore does not run these cascades and wipe the
        // restored lower levels.
        mRdlp.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A top-level change empties all six lower levels. Each setText("") runs that
                // field's own watcher synchronously, and that watcher clears its own descendants
                // again. Lowering the field's flag first keeps the nested watcher from querying.
                // For example, nctwo is cleared with mTriggerNctwoChanged false, so nctwo's
                // watcher empties obreb through wydz but skips requestObrebData.
                mTriggerNctwoChanged = false;
                mNctwo.setText("");
                mNctwoAdapter.clear();
                mTriggerNctwoChanged = true;

                mTriggerObrebChanged = false;
                mObreb.setText("");
                mObrebAdapter.clear();
                mTriggerObrebChanged = true;

                mTriggerLctwoChanged = false;
                mLctwo.setText("");
                mLctwoAdapter.clear();
                mTriggerLctwoChanged = true;

                mTriggerOddzChanged = false;
                mOddz.setText("");
                mOddzAdapter.clear();
                mTriggerOddzChanged = true;

                mTriggerPododdzChanged = false;
                mPododdz.setText("");
                mPododdzAdapter.clear();
                mTriggerPododdzChanged = true;

                // Wydz needs no flag because its watcher starts no query.
                mWydz.setText("");
                mWydzAdapter.clear();

                // Sent after all clearing, so the parent's mask holds only the new rdlp; with rdlp
                // emptied too, getAddressMask returns "".
                mForestInfoFragment.setAddressMask(getAddressMask(7));

                // Only the next level is queried here. Deeper levels load as the user picks
                // values, or by themselves when a query returns a single value and fills the
                // field.
                requestNctwoData();
            }
        });
        mNctwo.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same clearing as rdlp's watcher, one level lower; the nested watchers these
                // setText calls fire skip their queries too.
                mTriggerObrebChanged = false;
                mObreb.setText("");
                mObrebAdapter.clear();
                mTriggerObrebChanged = true;

                mTriggerLctwoChanged = false;
                mLctwo.setText("");
                mLctwoAdapter.clear();
                mTriggerLctwoChanged = true;

                mTriggerOddzChanged = false;
                mOddz.setText("");
                mOddzAdapter.clear();
                mTriggerOddzChanged = true;

                mTriggerPododdzChanged = false;
                mPododdz.setText("");
                mPododdzAdapter.clear();
                mTriggerPododdzChanged = true;

                mWydz.setText("");
                mWydzAdapter.clear();

                // When this change comes from rdlp's cascade, the mask is sent here and then sent
                // again by rdlp's watcher after it finishes clearing.
                mForestInfoFragment.setAddressMask(getAddressMask(7));

                // The flag is false while rdlp's watcher empties this field and true for a user
                // edit or an auto-fill, which then load obreb choices for the current rdlp and
                // nctwo.
                if (mTriggerNctwoChanged) {
                    requestObrebData();
                }
            }
        });
        mObreb.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Obreb change: lctwo and everything below it are emptied before the new lookups
                // start.
                mTriggerLctwoChanged = false;
                mLctwo.setText("");
                mLctwoAdapter.clear();
                mTriggerLctwoChanged = true;

                mTriggerOddzChanged = false;
                mOddz.setText("");
                mOddzAdapter.clear();
                mTriggerOddzChanged = true;

                mTriggerPododdzChanged = false;
                mPododdz.setText("");
                mPododdzAdapter.clear();
                mTriggerPododdzChanged = true;

                mWydz.setText("");
                mWydzAdapter.clear();

                mForestInfoFragment.setAddressMask(getAddressMask(7));

                // Lctwo and oddz are both requested. If lctwo is still empty when the oddz task
                // reads its mask, that slot stays a wildcard, and oddz choices then span every
                // lctwo under the chosen obreb.
                if (mTriggerObrebChanged) {
                    requestLctwoData();
                    requestOddzData();
                }
            }
        });
        mLctwo.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Lctwo change empties oddz, pododdz and wydz.
                mTriggerOddzChanged = false;
                mOddz.setText("");
                mOddzAdapter.clear();
                mTriggerOddzChanged = true;

                mTriggerPododdzChanged = false;
                mPododdz.setText("");
                mPododdzAdapter.clear();
                mTriggerPododdzChanged = true;

                mWydz.setText("");
                mWydzAdapter.clear();

                mForestInfoFragment.setAddressMask(getAddressMask(7));

                // A user change to lctwo reloads oddz only; pododdz and wydz wait for an oddz
                // value.
                if (mTriggerLctwoChanged) {
                    requestOddzData();
                }
            }
        });
        mOddz.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Oddz change empties pododdz and wydz.
                mTriggerPododdzChanged = false;
                mPododdz.setText("");
                mPododdzAdapter.clear();
                mTriggerPododdzChanged = true;

                mWydz.setText("");
                mWydzAdapter.clear();

                mForestInfoFragment.setAddressMask(getAddressMask(7));

                if (mTriggerOddzChanged) {
                    requestPododdzData();
                }
            }
        });
        mPododdz.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Pododdz change empties only wydz.
                mWydz.setText("");
                mWydzAdapter.clear();

                mForestInfoFragment.setAddressMask(getAddressMask(7));

                // Pododdz is the last level whose watcher starts a query; wydz's watcher only
                // updates the mask.
                if (mTriggerPododdzChanged) {
                    requestWydzData();
                }
            }
        });

        // Rdlp choices load on every call. Nctwo, obreb, pododdz and wydz load when the level
        // directly above them already holds text, as after a restore. Lctwo and oddz both load
        // when obreb holds text, so lctwo's own text starts nothing here.
        requestRdlpData();
        if (mRdlp.getText().length() > 0) {
            requestNctwoData();
        }
        if (mNctwo.getText().length() > 0) {
            requestObrebData();
        }
        if (mObreb.getText().length() > 0) {
            requestLctwoData();
            requestOddzData();
        }
        if (mOddz.getText().length() > 0) {
            requestPododdzData();
        }
        if (mPododdz.getText().length() > 0) {
            requestWydzData();
        }

        super.onViewStateRestored(savedInstanceState);
    }

    /**
     * The lint suppression covers executeOnExecutor, which the version check below calls only on
     * Honeycomb and later. This query takes characters 1-2 of adress_forest with no filter, so it
     * lists every rdlp prefix in the table.
     */
    @SuppressLint("NewApi")
    private void requestRdlpData() {
        AsyncTask<Void,Void,List<String[]>> asyncTask = new AsyncTask<Void,Void,List<String[]>>() {
            @Override
            protected List<String[]> doInBackground(Void... params) {
                try {
                    // groupByRaw returns each distinct prefix once. The CAST sorts by numeric
                    // value rather than text, and getResults yields one String[] per row with the
                    // value at index 0.
                    return mForestInfoSearch.getDataDb().getDao(FArodes.class).queryBuilder().selectRaw("SUBSTR(adress_forest,1,2) AS rdlp").groupByRaw("rdlp").orderByRaw("CAST(rdlp AS int)").queryRaw().getResults();
                } catch (SQLException e) {
                    // A query failure is rethrown unchecked on the worker thread, so it never
                    // turns into an empty list of choices.
                    throw new RuntimeException("Database query error", e);
                }
            }

            @Override
            protected void onPostExecute(List<String[]> result) {
                if(result != null) {
                    // A single possible value becomes a choice and is written into an empty field.
                    // Writing it runs the rdlp watcher and so starts the nctwo query; this path
                    // does not call setEnabled. With several values, or none, the field is enabled
                    // and the non-null values become choices.
                    if(result.size() == 1) {
                        // Text already in the field, whether restored or typed, is not
                        // overwritten.
                        if(mRdlp.getText().length() == 0) {
                            mRdlp.setText(result.get(0)[0]);
                        }
                        mRdlpAdapter.add(result.get(0)[0]);
                    }
                    else {
                        mRdlp.setEnabled(true);
                        for(String r[] : result) {
                            if(r[0] != null) {
                                mRdlpAdapter.add(r[0]);
                            }
                        }
                    }
                }
            }
        };
        // The thread pool lets this lookup run alongside the others started at the same moment;
        // plain execute() on these versions would queue them one after another.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else {
            asyncTask.execute();
        }
    }

    /**
     * Lists the nctwo values, characters 4-5 of adress_forest, for the chosen rdlp.
     */
    @SuppressLint("NewApi")
    private void requestNctwoData() {
        AsyncTask<Void,Void,List<String[]>> asyncTask = new AsyncTask<Void,Void,List<String[]>>() {
            @Override
            protected List<String[]> doInBackground(Void... params) {
                // The mask is read here on the worker thread, so it reflects the field text when
                // the task runs, not when it was started.
                try {
                    // Uses the level-1 mask, which holds only rdlp. For example, rdlp "1" gives
                    // "01-__-_-__-______-____-__", and each '_' matches any single character in
                    // LIKE.
                    return mForestInfoSearch.getDataDb().getDao(FArodes.class).queryBuilder().selectRaw("SUBSTR(adress_forest,4,2) AS nctwo").groupByRaw("nctwo").orderByRaw("CAST(nctwo AS int)").where().like("adress_forest", getAddressMask(1)).queryRaw().getResults();
                } catch (SQLException e) {
                    throw new RuntimeException("Database query error", e);
                }
            }

            @Override
            protected void onPostExecute(List<String[]> result) {
                if(result != null) {
                    // Same single-value auto-fill as rdlp. Filling nctwo runs its watcher and so
                    // the obreb query, so a chain of single choices fills itself from the top
                    // down.
                    if(result.size() == 1) {
                        if(mNctwo.getText().length() == 0) {
                            mNctwo.setText(result.get(0)[0]);
                        }
                        mNctwoAdapter.add(result.get(0)[0]);
                    }
                    else {
                        mNctwo.setEnabled(true);
                        for(String r[] : result) {
                            if(r[0] != null) {
                                mNctwoAdapter.add(r[0]);
                            }
                        }
                    }
                }
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else {
            asyncTask.execute();
        }
    }

    @SuppressLint("NewApi")
    private void requestObrebData() {
        AsyncTask<Void,Void,List<String[]>> asyncTask = new AsyncTask<Void,Void,List<String[]>>() {
            @Override
            protected List<String[]> doInBackground(Void... params) {
                try {
                    // Obreb is the single character 7, filtered by rdlp and nctwo through the
                    // level-2 mask.
                    return mForestInfoSearch.getDataDb().getDao(FArodes.class).queryBuilder().selectRaw("SUBSTR(adress_forest,7,1) AS obreb").groupByRaw("obreb").orderByRaw("CAST(obreb AS int)").where().like("adress_forest", getAddressMask(2)).queryRaw().getResults();
                } catch (SQLException e) {
                    throw new RuntimeException("Database query error", e);
                }
            }

            @Override
            protected void onPostExecute(List<String[]> result) {
                if(result != null) {
                    if(result.size() == 1) {
                        if(mObreb.getText().length() == 0) {
                            mObreb.setText(result.get(0)[0]);
                        }
                        mObrebAdapter.add(result.get(0)[0]);
                    }
                    else {
                        mObreb.setEnabled(true);
                        for(String r[] : result) {
                            if(r[0] != null) {
                                mObrebAdapter.add(r[0]);
                            }
                        }
                    }
                }
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else {
            asyncTask.execute();
        }
    }

    @SuppressLint("NewApi")
    private void requestLctwoData() {
        AsyncTask<Void,Void,List<String[]>> asyncTask = new AsyncTask<Void,Void,List<String[]>>() {
            @Override
            protected List<String[]> doInBackground(Void... params) {
                try {
                    // Lctwo occupies characters 9-10; the level-3 mask adds obreb to the filter.
                    return mForestInfoSearch.getDataDb().getDao(FArodes.class).queryBuilder().selectRaw("SUBSTR(adress_forest,9,2) AS lctwo").groupByRaw("lctwo").orderByRaw("CAST(lctwo AS int)").where().like("adress_forest", getAddressMask(3)).queryRaw().getResults();
                } catch (SQLException e) {
                    throw new RuntimeException("Database query error", e);
                }
            }

            @Override
            protected void onPostExecute(List<String[]> result) {
                if(result != null) {
                    if(result.size() == 1) {
                        if(mLctwo.getText().length() == 0) {
                            mLctwo.setText(result.get(0)[0]);
                        }
                        mLctwoAdapter.add(result.get(0)[0]);
                    }
                    else {
                        mLctwo.setEnabled(true);
                        for(String r[] : result) {
                            if(r[0] != null) {
                                mLctwoAdapter.add(r[0]);
                            }
                        }
                    }
                }
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else {
            asyncTask.execute();
        }
    }

    @SuppressLint("NewApi")
    private void requestOddzData() {
        AsyncTask<Void,Void,List<String[]>> asyncTask = new AsyncTask<Void,Void,List<String[]>>() {
            @Override
            protected List<String[]> doInBackground(Void... params) {
                try {
                    // Oddz spans six characters, 12-17, and is sorted by its integer CAST; the
                    // level-4 mask adds lctwo to the filter.
                    return mForestInfoSearch.getDataDb().getDao(FArodes.class).queryBuilder().selectRaw("SUBSTR(adress_forest,12,6) AS oddz").groupByRaw("oddz").orderByRaw("CAST(oddz AS int)").where().like("adress_forest", getAddressMask(4)).queryRaw().getResults();
                } catch (SQLException e) {
                    throw new RuntimeException("Database query error", e);
                }
            }

            @Override
            protected void onPostExecute(List<String[]> result) {
                if(result != null) {
                    if(result.size() == 1) {
                        if(mOddz.getText().length() == 0) {
                            mOddz.setText(result.get(0)[0]);
                        }
                        mOddzAdapter.add(result.get(0)[0]);
                    }
                    else {
                        mOddz.setEnabled(true);
                        for(String r[] : result) {
                            if(r[0] != null) {
                                mOddzAdapter.add(r[0]);
                            }
                        }
                    }
                }
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else {
            asyncTask.execute();
        }
    }

    @SuppressLint("NewApi")
    private void requestPododdzData() {
        AsyncTask<Void,Void,List<String[]>> asyncTask = new AsyncTask<Void,Void,List<String[]>>() {
            @Override
            protected List<String[]> doInBackground(Void... params) {
                try {
                    // Pododdz, characters 19-22, is the only address level sorted as plain text
                    // without a CAST; the level-5 mask adds oddz.
                    return mForestInfoSearch.getDataDb().getDao(FArodes.class).queryBuilder().selectRaw("SUBSTR(adress_forest,19,4) AS pododdz").groupByRaw("pododdz").orderByRaw("pododdz").where().like("adress_forest", getAddressMask(5)).queryRaw().getResults();
                } catch (SQLException e) {
                    throw new RuntimeException("Database query error", e);
                }
            }

            @Override
            protected void onPostExecute(List<String[]> result) {
                if(result != null) {
                    if(result.size() == 1) {
                        if(mPododdz.getText().length() == 0) {
                            mPododdz.setText(result.get(0)[0]);
                        }
                        mPododdzAdapter.add(result.get(0)[0]);
                    }
                    else {
                        mPododdz.setEnabled(true);
                        for(String r[] : result) {
                            if(r[0] != null) {
                                mPododdzAdapter.add(r[0]);
                            }
                        }
                    }
                }
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else {
            asyncTask.execute();
        }
    }

    @SuppressLint("NewApi")
    private void requestWydzData() {
        AsyncTask<Void,Void,List<String[]>> asyncTask = new AsyncTask<Void,Void,List<String[]>>() {
            @Override
            protected List<String[]> doInBackground(Void... params) {
                try {
                    // Wydz is characters 24-25, the end of the 25-character address, filtered
                    // through the level-6 mask by all six levels above it.
                    return mForestInfoSearch.getDataDb().getDao(FArodes.class).queryBuilder().selectRaw("SUBSTR(adress_forest,24,2) AS wydz").groupByRaw("wydz").orderByRaw("CAST(wydz AS int)").where().like("adress_forest", getAddressMask(6)).queryRaw().getResults();
                } catch (SQLException e) {
                    throw new RuntimeException("Database query error", e);
                }
            }

            @Override
            protected void onPostExecute(List<String[]> result) {
                if(result != null) {
                    if(result.size() == 1) {
                        // Auto-filling wydz runs its watcher, which only re-sends the mask.
                        if(mWydz.getText().length() == 0) {
                            mWydz.setText(result.get(0)[0]);
                        }
                        mWydzAdapter.add(result.get(0)[0]);
                    }
                    else {
                        mWydz.setEnabled(true);
                        for(String r[] : result) {
                            if(r[0] != null) {
                                mWydzAdapter.add(r[0]);
                            }
                        }
                    }
                }
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else {
            asyncTask.execute();
        }
    }

    /**
     * Reads the distinct area_type_cd values of FSubarea once, when the view is built. These codes
     * are not filtered by the address or by any other field.
     */
    @SuppressLint("NewApi")
    private void requestAreaTypeData() {
        AsyncTask<Void,Void,List<String[]>> asyncTask = new AsyncTask<Void,Void,List<String[]>>() {
            @Override
            protected List<String[]> doInBackground(Void... params) {
                try {
                    // Null and empty codes are excluded, and groupBy plus ascending orderBy give
                    // each code once, in order.
                    return mForestInfoSearch.getDataDb().getDao(FSubarea.class).queryBuilder().selectColumns("area_type_cd").orderBy("area_type_cd", true).groupBy("area_type_cd").where().isNotNull("area_type_cd").and().ne("area_type_cd", "").queryRaw().getResults();
                } catch (SQLException e) {
                    throw new RuntimeException("Database query error", e);
                }
            }

            @Override
            protected void onPostExecute(List<String[]> result) {
                if(result != null) {
                    // With no codes the field is blanked and disabled; blanking it also runs its
                    // watcher, which re-sends its condition to the parent.
                    if(result.isEmpty()) {
                        mAreaType.setText("");
                        mAreaType.setEnabled(false);
                    }
                    else {
                        // With any codes the field is enabled and every non-null code becomes a
                        // choice. Even a single code is not auto-filled, unlike the address
                        // levels.
                        mAreaType.setEnabled(true);
                        for(String r[] : result) {
                            if(r[0] != null) {
                                mAreaTypeAdapter.add(r[0]);
                            }
                        }
                    }
                }
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else {
            asyncTask.execute();
        }
    }

    /**
     * Same load-once pattern as area type, over the distinct stand_struct_cd values of FSubarea.
     */
    @SuppressLint("NewApi")
    private void requestStandStructData() {
        AsyncTask<Void,Void,List<String[]>> asyncTask = new AsyncTask<Void,Void,List<String[]>>() {
            @Override
            protected List<String[]> doInBackground(Void... params) {
                try {
                    return mForestInfoSearch.getDataDb().getDao(FSubarea.class).queryBuilder().selectColumns("stand_struct_cd").orderBy("stand_struct_cd", true).groupBy("stand_struct_cd").where().isNotNull("stand_struct_cd").and().ne("stand_struct_cd", "").queryRaw().getResults();
                } catch (SQLException e) {
                    throw new RuntimeException("Database query error", e);
                }
            }

            @Override
            protected void onPostExecute(List<String[]> result) {
                if(result != null) {
                    if(result.isEmpty()) {
                        mStandStruct.setText("");
                        mStandStruct.setEnabled(false);
                    }
                    else {
                        mStandStruct.setEnabled(true);
                        for(String r[] : result) {
                            if(r[0] != null) {
                                mStandStructAdapter.add(r[0]);
                            }
                        }
                    }
                }
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else {
            asyncTask.execute();
        }
    }

    /**
     * Same load-once pattern over the distinct silviculture_cd values of FSubarea.
     */
    @SuppressLint("NewApi")
    private void requestSilvicultureData() {
        AsyncTask<Void,Void,List<String[]>> asyncTask = new AsyncTask<Void,Void,List<String[]>>() {
            @Override
            protected List<String[]> doInBackground(Void... params) {
                try {
                    return mForestInfoSearch.getDataDb().getDao(FSubarea.class).queryBuilder().selectColumns("silviculture_cd").orderBy("silviculture_cd", true).groupBy("silviculture_cd").where().isNotNull("silviculture_cd").and().ne("silviculture_cd", "").queryRaw().getResults();
                } catch (SQLException e) {
                    throw new RuntimeException("Database query error", e);
                }
            }

            @Override
            protected void onPostExecute(List<String[]> result) {
                if(result != null) {
                    if(result.isEmpty()) {
                        mSilviculture.setText("");
                        mSilviculture.setEnabled(false);
                    }
                    else {
                        mSilviculture.setEnabled(true);
                        for(String r[] : result) {
                            if(r[0] != null) {
                                mSilvicultureAdapter.add(r[0]);
                            }
                        }
                    }
                }
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else {
            asyncTask.execute();
        }
    }

    /**
     * Same pattern over forest_pec_cd, read from FArodStandPec instead of FSubarea.
     */
    @SuppressLint("NewApi")
    private void requestForestPecData() {
        AsyncTask<Void,Void,List<String[]>> asyncTask = new AsyncTask<Void,Void,List<String[]>>() {
            @Override
            protected List<String[]> doInBackground(Void... params) {
                try {
                    return mForestInfoSearch.getDataDb().getDao(FArodStandPec.class).queryBuilder().selectColumns("forest_pec_cd").orderBy("forest_pec_cd", true).groupBy("forest_pec_cd").where().isNotNull("forest_pec_cd").and().ne("forest_pec_cd", "").queryRaw().getResults();
                } catch (SQLException e) {
                    throw new RuntimeException("Database query error", e);
                }
            }

            @Override
            protected void onPostExecute(List<String[]> result) {
                if(result != null) {
                    if(result.isEmpty()) {
                        mForestPec.setText("");
                        mForestPec.setEnabled(false);
                    }
                    else {
                        mForestPec.setEnabled(true);
                        for(String r[] : result) {
                            if(r[0] != null) {
                                mForestPecAdapter.add(r[0]);
                            }
                        }
                    }
                }
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else {
            asyncTask.execute();
        }
    }

    /**
     * Same pattern over prot_category_cd, read from FArodCategory.
     */
    @SuppressLint("NewApi")
    private void requestProtCategoryData() {
        AsyncTask<Void,Void,List<String[]>> asyncTask = new AsyncTask<Void,Void,List<String[]>>() {
            @Override
            protected List<String[]> doInBackground(Void... params) {
                try {
                    return mForestInfoSearch.getDataDb().getDao(FArodCategory.class).queryBuilder().selectColumns("prot_category_cd").orderBy("prot_category_cd", true).groupBy("prot_category_cd").where().isNotNull("prot_category_cd").and().ne("prot_category_cd", "").queryRaw().getResults();
                } catch (SQLException e) {
                    throw new RuntimeException("Database query error", e);
                }
            }

            @Override
            protected void onPostExecute(List<String[]> result) {
                if(result != null) {
                    if(result.isEmpty()) {
                        mProtCategory.setText("");
                        mProtCategory.setEnabled(false);
                    }
                    else {
                        mProtCategory.setEnabled(true);
                        for(String r[] : result) {
                            if(r[0] != null) {
                                mProtCategoryAdapter.add(r[0]);
                            }
                        }
                    }
                }
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else {
            asyncTask.execute();
        }
    }

    /**
     * Builds a 25-character LIKE pattern laid out as RR-NN-O-LL-OOOOOO-PPPP-WW, whose slots match
     * the SUBSTR ranges in the queries. Only the first level fields are read (1 = rdlp through 7 =
     * wydz). Unread or empty fields become runs of '_', which match any character.
     */
    private String getAddressMask(int level) {
        String rdlp = "", nctwo = "", obreb = "", lctwo = "", oddz = "", podOddz = "", wydz = "";
        if(level > 0) {
            rdlp = mRdlp.getText().toString();
        }
        if(level > 1) {
            nctwo = mNctwo.getText().toString();
        }
        if(level > 2) {
            obreb = mObreb.getText().toString();
        }
        if(level > 3) {
            lctwo = mLctwo.getText().toString();
        }
        if(level > 4) {
            oddz = mOddz.getText().toString();
        }
        if(level > 5) {
            podOddz = mPododdz.getText().toString();
        }
        if(level > 6) {
            wydz = mWydz.getText().toString();
        }
        // Numeric slots are zero-padded to two digits, so rdlp "3" becomes "03"; a non-numeric
        // entry makes Integer.parseInt throw NumberFormatException.
        String result = "";
        if(rdlp.length() > 0) {
            result += String.format("%02d", Integer.parseInt(rdlp)) + "-";
        }
        else {
            result += "__-";
        }
        if(nctwo.length() > 0) {
            result += String.format("%02d", Integer.parseInt(nctwo)) + "-";
        }
        else {
            result += "__-";
        }
        // Obreb is copied as typed, without padding, into its one-character slot.
        if(obreb.length() > 0) {
            result += obreb + "-";
        }
        else {
            result += "_-";
        }
        if(lctwo.length() > 0) {
            result += String.format("%02d", Integer.parseInt(lctwo)) + "-";
        }
        else {
            result += "__-";
        }
        // Oddz and pododdz are left-justified and space-padded to 6 and 4 characters, so oddz "12"
        // becomes "12    ".
        if(oddz.length() > 0) {
            result += String.format("%1$-6s", oddz) + "-";
        }
        else {
            result += "______-";
        }
        if(podOddz.length() > 0) {
            result += String.format("%1$-4s", podOddz) + "-";
        }
        else {
            result += "____-";
        }
        if(wydz.length() > 0) {
            result += String.format("%02d", Integer.parseInt(wydz));
        }
        else {
            result += "__";
        }
        // When no field contributes, the all-wildcard pattern is replaced by "". For example,
        // level 2 with rdlp "1" and nctwo "5" gives "01-05-_-__-______-____-__" and is kept.
        if(result.equals("__-__-_-__-______-____-__")) {
            result = "";
        }
        return result;
    }
}
