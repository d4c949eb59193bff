/*
 * Hosts one search fragment, chosen by the search type extra, and stores that fragment's results
 * as a saved selection in a SQLite database, then returns the selection id to the caller. onCreate
 * reads the database path, an optional last selection id, the result mode and the search type from
 * the intent, opens a data database and adds the matching fragment. The menu's search button shows
 * a progress dialog and calls requestSearchResult on the fragment. Results handed to
 * createSearchResult are written by SearchTask in one background transaction. onPostExecute then
 * either finishes with RESULT_OK and the selection id, or shows a no-results alert.
 */
package pl.com.norveno.android.libs.forestinfo.activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.List;

import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.search.ForestInfoFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.search.ParcelFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.search.PlanProjectFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.search.PlanSystemFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.search.SearchFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.search.SzacFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.search.WoodStockFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.search.WorkFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.search.ZlecFragment;
import pl.com.norveno.android.libs.forestinfo.data.access.DatabaseOpenHelper;
import pl.com.norveno.android.libs.forestinfo.data.models.search.MlasSelection;
import pl.com.norveno.android.libs.forestinfo.utils.ActivityHelper;

public class ForestInfoSearchActivity extends SherlockFragmentActivity {

	/**
	 * Log tag, used by createSearchResult to log how many results arrived.
	 */
	public static final String TAG = ForestInfoSearchActivity.class
			.getSimpleName();

	/**
	 * Data database opened in onCreate from the KEY_DB_PATH extra with version 17, exposed through
	 * getDataDb and closed in onDestroy.
	 */
	private DatabaseOpenHelper mDataDb;
	public static final String KEY_REQUESTED_ORIENTATION = "KEY_REQUESTED_ORIENTATION";

	public static final String KEY_DB_PATH = "key_db_path";
	public static final String SELECTION_ID_KEY = "key_selection_result_search_id";
	public static final String KEY_SEARCH_RESULT = "forest_info_search_result";
	public static final String KEY_SEARCH_TYPE = "forest_info_search_type";
	public static final String LAST_SELECTION_ID_KEY = "key_last_selection_id";

	/**
	 * How new results combine with the last selection: NEW overwrites it or creates a new one,
	 * APPEND adds to it, INTERSECT keeps only the items found in both.
	 */
	public static enum SearchResult {
		NEW, APPEND, INTERSECT
	};

	/**
	 * Chooses the fragment in onCreate and the returned tab key in onPostExecute; SEARCH_ZEST
	 * reuses ZlecFragment with setZest(true).
	 */
	public static enum SearchType {
		SEARCH_SUBAREA, SEARCH_PARCEL, SEARCH_WOODSTOCK, SEARCH_PLANSYSTEM, SEARCH_PLANPROJECT, SEARCH_WORK, SEARCH_ZLEC, SEARCH_ZEST, SEARCH_SZAC
	};

	/**
	 * Second helper on the same path, version 16, opened for each non-empty search in
	 * createSearchResult and closed in onPostExecute.
	 */
	private DatabaseOpenHelper mSearchDb;
	/**
	 * Stays null when the intent has no LAST_SELECTION_ID_KEY; NEW then creates a fresh selection,
	 * while APPEND and INTERSECT return null.
	 */
	private Long mLastSelectionId = null;
	private SearchType mSearchFragmentTag;
	/**
	 * Results and their source description, stored by createSearchResult for SearchTask to read on
	 * its background thread.
	 */
	private List<String[]> mResultItems = null;
	private SearchResult mResultOption = null;
	private String mResultNew = null;
	private String mResultAppend = null;
	private String mResultIntersect = null;
	private String mResultSourceDesc = null;
	/**
	 * Set by the search button, and cleared in onPause so later callbacks skip the dismiss.
	 */
	private ProgressDialog mSearchProgress = null;
	private SearchFragment mSearchFragment = null;

	public DatabaseOpenHelper getDataDb() {
		return mDataDb;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();

		// The requested orientation is applied only on first creation, not when the activity is
		// rebuilt from saved state.
		if (extras != null && savedInstanceState == null) {
			if (extras != null && extras.containsKey(KEY_REQUESTED_ORIENTATION)) {
				setRequestedOrientation(extras.getInt(
						KEY_REQUESTED_ORIENTATION,
						ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));
			}
		}

		// Description prefixes that SearchTask puts in front of the result source description.
		mResultNew = getString(R.string.forestinfo_search_result_new);
		mResultAppend = getString(R.string.forestinfo_search_result_append);
		mResultIntersect = getString(R.string.forestinfo_search_result_intersect);

		setContentView(R.layout.forestinfo_search);

		if (mDataDb == null && extras != null) {
			mDataDb = new DatabaseOpenHelper(
					extras.getString(KEY_DB_PATH),
					17);
		}

		// If the extra is absent, mLastSelectionId keeps its null default.
		if (extras.containsKey(LAST_SELECTION_ID_KEY)) {
			mLastSelectionId = extras.getLong(LAST_SELECTION_ID_KEY);
		}

		// valueOf throws IllegalArgumentException for an unknown name and NullPointerException
		// when the extra is missing.
		mResultOption = SearchResult.valueOf(extras.getString(KEY_SEARCH_RESULT));
		mSearchFragmentTag = SearchType.valueOf(extras.getString(KEY_SEARCH_TYPE));

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

		Fragment fragment = null;
		switch (mSearchFragmentTag) {
		case SEARCH_SUBAREA:
			fragment = new ForestInfoFragment();
			break;
		case SEARCH_PARCEL:
			fragment = new ParcelFragment();
			break;
		case SEARCH_WOODSTOCK:
			fragment = new WoodStockFragment();
			break;
		case SEARCH_PLANSYSTEM:
			fragment = new PlanSystemFragment();
			break;
		case SEARCH_PLANPROJECT:
			fragment = new PlanProjectFragment();
			break;
		case SEARCH_WORK:
			fragment = new WorkFragment();
			break;
		case SEARCH_ZLEC:
			fragment = new ZlecFragment();
			break;
		case SEARCH_ZEST:
			fragment = new ZlecFragment();
			((ZlecFragment) fragment).setZest(true);
			break;
		case SEARCH_SZAC:
			fragment = new SzacFragment();
			break;
		default:
			throw new IllegalStateException("Wrong search type!");
		}
		// The cast requires every fragment built by the switch to be a SearchFragment, since the
		// search button calls requestSearchResult on it.
		mSearchFragment = (SearchFragment) fragment;
		ft.add(R.id.forestinfo_search_fragment_container, fragment);
		ft.commit();
	}

	public Long getLastSelectionId() {
		return mLastSelectionId;
	}

	@Override
	protected void onDestroy() {
		if (mDataDb != null) {
			mDataDb.close();
		}
		if(mSearchProgress != null) {
			mSearchProgress.dismiss();
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Dismissing and nulling the dialog here means onPostExecute and createSearchResult skip
		// it after the activity is paused.
		if (mSearchProgress != null) {
			mSearchProgress.dismiss();
			mSearchProgress = null;
		}
		super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.forestinfo_search_bar, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The dialog stays up until createSearchResult finds no items or SearchTask finishes.
		if (item.getItemId() == R.id.forestinfo_search_btn) {
			mSearchProgress = ProgressDialog.show(this, getText(R.string.forestinfo_search_progressdialog_title), getText(R.string.forestinfo_search_progressdialog_message));
			mSearchFragment.requestSearchResult();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Empty results only dismiss the dialog and show an alert, and the activity stays open.
	 * Otherwise the results are stored and SearchTask writes them. The lint suppression covers
	 * executeOnExecutor, which is called only when SDK_INT is 11 or higher.
	 */
	@SuppressLint("NewApi")
	public void createSearchResult(List<String[]> items, String resultSourceDesc) {

		Log.d(TAG, "Found " + items.size() + " results.");
		if (items.isEmpty()) {
			if (mSearchProgress != null) {
				mSearchProgress.dismiss();
			}
			ActivityHelper.showAlert(this, getText(R.string.forestinfo_search_info_title).toString(), getText(R.string.forestinfo_search_no_results).toString());
		} else {
			mResultItems = items;
			mResultSourceDesc = resultSourceDesc;

			Bundle extras = getIntent().getExtras();
			mSearchDb = new DatabaseOpenHelper(extras.getString(KEY_DB_PATH), 16);
			mSearchDb.getConnectionSource();

			SearchTask task = new SearchTask();
			// From API 11 the thread pool executor lets the task run without waiting behind other
			// AsyncTasks on the default serial executor; older versions lack executeOnExecutor.
			if (Build.VERSION.SDK_INT >= 11) {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				task.execute();
			}
		}
	}

	/**
	 * Writes mResultItems into mlas_selection_integer_item according to mResultOption, and yields
	 * the selection id or null when nothing was changed.
	 */
	private class SearchTask extends AsyncTask<Void, Void, Long> {

		@Override
		protected Long doInBackground(Void... arg0) {
			Long selectionId = null;
			SQLiteDatabase database = mSearchDb.getSQLiteDatabase();
			// Every exit passes through endTransaction. Changes are committed only if
			// setTransactionSuccessful is reached, so the early null returns and any exception
			// roll back.
			database.beginTransaction();
			try {
				Dao<MlasSelection, Long> selectionDAO = mSearchDb.getDao(MlasSelection.class);
				String query = null;
				String selectResultDesc = null;

				// Select new items
				if (mResultOption == SearchResult.NEW) {
					// NEW reuses the last selection if it still exists: its items are deleted, and
					// its description and timestamp are refreshed.
					if (mLastSelectionId != null) {
						MlasSelection mlasSelection = selectionDAO.queryForId(mLastSelectionId);
						if (mlasSelection != null) {
							selectionId = mLastSelectionId;
							query = "DELETE FROM mlas_selection_integer_item WHERE selection_id = " + mLastSelectionId;
							database.execSQL(query);
							{
								mlasSelection.setDescription(mResultNew + " " + mResultSourceDesc);
								mlasSelection.setSelectionTimestamp(Calendar.getInstance().getTime());
								selectionDAO.update(mlasSelection);
							}
						}
					}
					if (selectionId == null) {
						// No usable last selection, so a new one is created, and its id is read
						// back from the object after create.
						MlasSelection selection = new MlasSelection("f_arodes", "arodes_int_num", Calendar.getInstance().getTime(), mResultNew + " " + mResultSourceDesc);
						selectionDAO.create(selection);
						selectionId = selection.getSelectionId();
					}
					
					// Insert into selection items
					query = "INSERT INTO mlas_selection_integer_item (selection_id,referenced_id)  VALUES (?,?)";
					SQLiteStatement insertStatement = database.compileStatement(query);
					// Only each item's first column is stored, as referenced_id; the statement is
					// compiled once and rebound for every item.
					for (String[] item : mResultItems) {
						insertStatement.bindLong(1, selectionId);
						insertStatement.bindString(2, item[0]);
						insertStatement.executeInsert();
					}
				} else {
					// Select last selection
					if (mLastSelectionId == null) {
						return null;
					}
					MlasSelection mlasSelection = selectionDAO.queryForId(mLastSelectionId);
					if (mlasSelection == null) {
						return null;
					}
					selectionId = mLastSelectionId;
					
					// Append selected items
					if (mResultOption == SearchResult.APPEND) {
						selectResultDesc = mResultAppend;
						// INSERT OR IGNORE skips rows that a table constraint rejects instead of
						// aborting the transaction.
						query = "INSERT OR IGNORE INTO mlas_selection_integer_item (selection_id,referenced_id) VALUES (?,?)";
						SQLiteStatement insertStatement = database.compileStatement(query);
						for (String[] item : mResultItems) {
							insertStatement.bindLong(1, mLastSelectionId);
							insertStatement.bindString(2, item[0]);
							insertStatement.executeInsert();
						}
					} else if (mResultOption == SearchResult.INTERSECT) {
						selectResultDesc = mResultIntersect;
						// Joins the first columns without quoting, for example items 12, 15 and 20
						// give "12,15,20".
						String inClause = "";
						for (int i = 0; i < mResultItems.size(); i++) {
							inClause += mResultItems.get(i)[0];
							if (i < mResultItems.size() - 1) {
								inClause += ",";
							}
						}
						String selectionArgs[] = { "selection_id" };
						// Counts the last selection's rows that are also in the results; zero
						// means the intersection is empty.
						Cursor cursor = database.query("mlas_selection_integer_item", selectionArgs, "selection_id=" + mLastSelectionId + " AND referenced_id IN (" + inClause + ")", null, null, null, null);
						if (cursor.getCount() == 0) {
							// Empty intersection: leave the transaction unmarked so nothing is changed
							selectionId = null;
							return selectionId;
						} else {
							// Removes the rows that are not in the results: a selection holding
							// 12, 15 and 30 intersected with 12, 15 and 20 keeps 12 and 15.
							query = "DELETE FROM mlas_selection_integer_item WHERE selection_id=" + mLastSelectionId + " AND referenced_id NOT IN (" + inClause + ")";
							database.execSQL(query);
						}
					}
					
					// Both APPEND and INTERSECT rename the selection with their own prefix and
					// stamp it with the current time.
					mlasSelection.setDescription(selectResultDesc + " " + mResultSourceDesc);
					mlasSelection.setSelectionTimestamp(Calendar.getInstance().getTime());
					selectionDAO.update(mlasSelection);
				}
				database.setTransactionSuccessful();
			} catch (SQLException e) {
				// The SQLException is rethrown unchecked after endTransaction has rolled the
				// changes back.
				throw new RuntimeException("Database query error", e);
			} finally {
				database.endTransaction();
			}
			return selectionId;
		}

		@Override
		protected void onPostExecute(Long result) {
			// Runs on the UI thread after doInBackground, so the dialog, the helper and the
			// activity result can be handled here.
			if (mSearchProgress!= null) {
				mSearchProgress.dismiss();
			}
			mSearchDb.close();
			// A null result means an empty intersection or no last selection to change. The
			// activity stays open and shows the no-results alert.
			if (result != null) {
				Intent returnIntent = new Intent();
				returnIntent.putExtra(SELECTION_ID_KEY, result);

				// The tab key tells the caller which tab to show: SUBAREA and PARCEL share the
				// inventory tab, and ZLEC and ZEST share the ord tab.
				switch (mSearchFragmentTag) {
				case SEARCH_SUBAREA:
					returnIntent.putExtra("key_forest_info", "tab_forest_info_inventory");
					break;
				case SEARCH_PARCEL:
					returnIntent.putExtra("key_forest_info", "tab_forest_info_inventory");
					break;
				case SEARCH_WOODSTOCK:
					returnIntent.putExtra("key_forest_info", "tab_forest_info_wood_stock");
					break;
				case SEARCH_PLANSYSTEM:
					returnIntent.putExtra("key_forest_info", "tab_forest_info_plan_system");
					break;
				case SEARCH_PLANPROJECT:
					returnIntent.putExtra("key_forest_info", "tab_forest_info_plan_project");
					break;
				case SEARCH_WORK:
					returnIntent.putExtra("key_forest_info", "tab_forest_info_work");
					break;
				case SEARCH_ZLEC:
					returnIntent.putExtra("key_forest_info", "tab_forest_info_ord");
					break;
				case SEARCH_ZEST:
					returnIntent.putExtra("key_forest_info", "tab_forest_info_ord");
					break;
				case SEARCH_SZAC:
					returnIntent.putExtra("key_forest_info", "tab_forest_info_szac");
					break;
				}

				// The selection id and tab key reach the caller through onActivityResult once
				// finish closes this activity.
				setResult(RESULT_OK, returnIntent);
				finish();
			} else {
				ActivityHelper.showAlert(ForestInfoSearchActivity.this, getText(R.string.forestinfo_search_info_title).toString(), getText(R.string.forestinfo_search_no_results).toString());
			}
		}
	};
}
