/*
 * Shows, for the selected wood stocks of the current arod, one table row per article number with
 * its position count and summed begin and stock quantities, plus totals in footer text views. The
 * parent WoodStockFragment supplies the mode, option and selection. This fragment listens to it
 * between onResume and onPause and schedules requestArticlesData through one Handler runnable,
 * either at once or after 500 ms. The query runs on an AsyncTask worker, then onPostExecute
 * refills the grid and totals on the UI thread. mSearchRunning, shared with setUserVisibleHint,
 * decides whether the activity's progress indicator shows when this tab becomes visible.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments.woodstock;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RawRowMapper;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoActivity;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.WoodStockFragment;
import pl.com.norveno.android.libs.forestinfo.data.models.CWoodHead;
import pl.com.norveno.android.libs.forestinfo.data.models.CWoodPos;
import pl.com.norveno.android.libs.forestinfo.utils.ParseHelper;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView;

public class ArticleFragment extends Fragment implements WoodStockFragment.WoodStockSelectionChangedListener
{
	/**
	 * Set in onCreateView; until then mForestInfo is null, which is why setUserVisibleHint tests
	 * it before use.
	 */
	private ForestInfoActivity mForestInfo = null;
	private WoodStockFragment mWoodStock = null;
	private TableGridView mArticlesGrid;
	private TableGridView.TableGridAdapter<CWoodPos> mArticlesAdapter = null;
	private TextView mCountSummary;
	private TextView mBeginQtySummary;
	private TextView mStockQtySummary;

	/**
	 * Selection identifiers matched against orig_document_nr or stock_nr depending on mode;
	 * replaced by the listener and by onResume, read by the background query.
	 */
	private List<String> mSelectedStocks = null;

	/**
	 * True from the start of requestArticlesData until onPostExecute, so a tab shown mid-query can
	 * turn the progress indicator back on.
	 */
	private boolean mSearchRunning = false;

    /**
     * A single runnable instance lets removeCallbacks cancel a pending query before a new one is
     * posted.
     */
    private Handler mHandler = new Handler();
	private Runnable mSearchRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			requestArticlesData();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// With no container to attach to, no view is built and the fields assigned below stay
		// null.
		if(container == null)
		{
			return null;
		}
		
		mForestInfo = (ForestInfoActivity) getActivity();
		mWoodStock = (WoodStockFragment) getParentFragment();

		View articleView = inflater.inflate(R.layout.forestinfo_woodstock_article, container, false);

		mArticlesGrid = (TableGridView) articleView.findViewById(R.id.forestinfo_lower_tab_table);
		mArticlesGrid.setHeaderContainer((ViewGroup) articleView.findViewById(R.id.forestinfo_lower_tab_table_header));
		mArticlesGrid.setFooterContainer((ViewGroup) articleView.findViewById(R.id.forestinfo_lower_tab_table_footer));
		
		// The adapter is an inner class of this grid instance, hence the qualified new;
		// prepareData yields four cells in column order, null values become null cells and
		// quantities get two decimals, e.g. 3.456 becomes "3.46" in the default locale.
		mArticlesAdapter = Objects.requireNonNull(mArticlesGrid).new TableGridAdapter<CWoodPos>(mForestInfo)
		{
			@Override
			protected String[] prepareData(CWoodPos el)
			{
				return new String[] { el.getArtNr(), (el.getCount() != null ? el.getCount().toString() : null), (el.getBeginQty() != null ? String.format("%.2f", el.getBeginQty()) : null), (el.getStockQty() != null ? String.format("%.2f", el.getStockQty()) : null) };
			}

			// In ROD mode a row is identified by the origDocumentNr of its head, which the row
			// mapper always attaches; otherwise by its stockNr, both taken from the query row.
			@Override
			protected String getItemId(CWoodPos el)
			{
				if(mWoodStock.getWoodStockMode() == WoodStockFragment.WoodStockMode.ROD && el.getWoodHead() != null)
					return el.getWoodHead().getOrigDocumentNr();
				else
					return el.getStockNr();
			}
		};

		// Column order must match the array from prepareData; the three numeric columns are
		// right-aligned.
		mArticlesAdapter.setColumns(new TableGridView.TableGridColumn[]
		{ new TableGridView.TableGridColumn(getString(R.string.forestinfo_woodstock_article_art_nr), 110),
			new TableGridView.TableGridColumn(getString(R.string.forestinfo_woodstock_article_count), 50, false, Gravity.RIGHT),
			new TableGridView.TableGridColumn(getString(R.string.forestinfo_woodstock_article_begin_qty), 70, false, Gravity.RIGHT),
			new TableGridView.TableGridColumn(getString(R.string.forestinfo_woodstock_article_stock_qty), 70, false, Gravity.RIGHT)
		});

		mCountSummary = (TextView) articleView.findViewById(R.id.forestinfo_woodstock_article_count_summary);
		mBeginQtySummary = (TextView) articleView.findViewById(R.id.forestinfo_woodstock_article_begin_qty_summary);
		mStockQtySummary = (TextView) articleView.findViewById(R.id.forestinfo_woodstock_article_stock_qty_summary);

		return articleView;
	}

	@Override
	public void onWoodStockSelectionChanged(List<String> selectedStocks, HashMap<String, Integer> selectedColors, boolean immediateRefresh)
	{
		// Stored before scheduling so the runnable reads the newest list when it fires.
		mSelectedStocks = selectedStocks;
		
		if(immediateRefresh)
		{
			// Immediate call
			mHandler.removeCallbacks(mSearchRunnable);
			mHandler.post(mSearchRunnable);
		}
		else
		{
			// Delayed call; a newer selection change replaces the pending one
			mHandler.removeCallbacks(mSearchRunnable);
			mHandler.postDelayed(mSearchRunnable, 500);
		}
	}

	@Override
	public void onResume()
	{
		// Registering here and unregistering in onPause means selection callbacks arrive only
		// while resumed; the current selection is then reloaded because changes made meanwhile
		// were missed.
		mWoodStock.addWoodStockSelectionChangedListener(this);

		mSelectedStocks = mWoodStock.getSelectedWoodStocks();
		
		// With an empty selection no query runs and the grid keeps its previous rows.
		if(mSelectedStocks.size() > 0)
		{
			// Immediate call
			mHandler.removeCallbacks(mSearchRunnable);
			mHandler.post(mSearchRunnable);
		}

		super.onResume();
	}

	@Override
	public void onPause()
	{
		mWoodStock.removeWoodStockSelectionChangedListener(this);

		super.onPause();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser)
	{
		super.setUserVisibleHint(isVisibleToUser);

		// Installing/removing progress bar when checked/unchecked tab
		if(mForestInfo != null)
		{
			// The indicator shows only when this tab is visible and its query is still running; in
			// every other case it is hidden.
			if(isVisibleToUser && mSearchRunning)
				mForestInfo.setSupportProgressBarIndeterminateVisibility(true);
			else
				mForestInfo.setSupportProgressBarIndeterminateVisibility(false);
		}
	}

	@SuppressLint("NewApi")
	private void requestArticlesData()
	{
		// Set before the task starts so a tab switch during the query can restore the indicator.
		mSearchRunning = true;

		if(getUserVisibleHint())
			mForestInfo.setSupportProgressBarIndeterminateVisibility(true);
		
		AsyncTask<Void, Void, List<CWoodPos>> task = new AsyncTask<Void, Void, List<CWoodPos>>()
		{
			@Override
			protected List<CWoodPos> doInBackground(Void... params)
			{
				try
				{
					String articles;
					String woodStockField;

					// ROD mode filters by the head's original document number, other modes by the
					// position's stock number.
					if(mWoodStock.getWoodStockMode() == WoodStockFragment.WoodStockMode.ROD)
						woodStockField = "c_wood_head.orig_document_nr";
					else
						woodStockField = "c_wood_pos.stock_nr";

                    StringBuilder articlesBuilder = new StringBuilder();
					// First argument is the arod id, the selected stocks follow
					String[] queryArgs = new String[mSelectedStocks.size() + 1];

					for(int i = 0; i < mSelectedStocks.size(); i++)
					{
						articlesBuilder.append("?");
						queryArgs[i + 1] = mSelectedStocks.get(i);

						if(i < mSelectedStocks.size() - 1)
							articlesBuilder.append(",");
					}

                    articles = articlesBuilder.toString();

					String stockCondition = "";

					// With the STOCK option, positions with no stock quantity left are dropped
					// before grouping.
					if(mWoodStock.getWoodStockOption() == WoodStockFragment.WoodStockOption.STOCK)
						stockCondition = " AND c_wood_pos.stock_qty > 0 ";

					Dao<CWoodPos, Integer> posDao = mForestInfo.getDb().getDao(CWoodPos.class);

					// Slot 0 belongs to arodes_int_num=?, which comes before the IN placeholders
					// in the SQL text.
					queryArgs[0] = mForestInfo.getArod().getId().toString();
					
					// Joins positions to heads by stock_nr and groups by art_nr; stock_nr and
					// orig_document_nr are also selected so getItemId has values for each group.
					List<CWoodPos> woodArticles = posDao.queryRaw("SELECT c_wood_pos.art_nr, COUNT(*), SUM(c_wood_pos.begin_qty), SUM(c_wood_pos.stock_qty),c_wood_pos.stock_nr,c_wood_head.orig_document_nr FROM c_wood_pos,c_wood_head WHERE c_wood_head.stock_nr=c_wood_pos.stock_nr AND c_wood_head.arodes_int_num=? AND "+woodStockField+" IN("+articles+")"+stockCondition+" GROUP BY c_wood_pos.art_nr ORDER BY c_wood_pos.art_nr", new RawRowMapper<CWoodPos>()
					{
						@Override
						public CWoodPos mapRow(String[] columnNames, String[] resultColumns)
						{
							// Maps by column position, so indices must follow the SELECT list; the
							// head object only carries the original document number.
							CWoodPos s = new CWoodPos();
							s.setArtNr(resultColumns[0]);
							s.setCount(ParseHelper.parseInt(resultColumns[1]));
							s.setBeginQty(ParseHelper.parseFloat(resultColumns[2]));
							s.setStockQty(ParseHelper.parseFloat(resultColumns[3]));
							s.setStockNr(resultColumns[4]);
							CWoodHead h = new CWoodHead();
							h.setOrigDocumentNr(resultColumns[5]);
							s.setWoodHead(h);
							return s;
						}
					}, queryArgs).getResults();

					return woodArticles;
				}
				catch(SQLException e)
				{
					// doInBackground cannot throw checked exceptions, so the failure escapes the
					// worker as unchecked instead of returning a list.
					throw new RuntimeException("Database query error", e);
				}
			}

			@Override
			protected void onPostExecute(List<CWoodPos> woodArticles)
			{
				// Totals treat null values as 0, e.g. rows with counts 3 and null and begin
				// quantities 1.5 and 2.25 give totals 3 and "3.75".
				mArticlesAdapter.clear();

				Integer count = 0;
				float beginQty = 0;
				float stockQty = 0;

				for(int i = 0; i < woodArticles.size(); i++)
				{
					CWoodPos woodArticle = woodArticles.get(i);

					mArticlesAdapter.add(woodArticle);

					count += (woodArticle.getCount() != null ? woodArticle.getCount() : 0);
					beginQty += (woodArticle.getBeginQty() != null ? woodArticle.getBeginQty() : 0);
					stockQty += (woodArticle.getStockQty() != null ? woodArticle.getStockQty() : 0);
				}

				mCountSummary.setText(count.toString());
				mBeginQtySummary.setText(String.format("%.2f", beginQty));
				mStockQtySummary.setText(String.format("%.2f", stockQty));

				mSearchRunning = false;
				
				// When the tab is hidden, setUserVisibleHint has already turned the indicator off.
				if(getUserVisibleHint())
					mForestInfo.setSupportProgressBarIndeterminateVisibility(false);
			}
		};

		// From Honeycomb on, execute runs tasks one after another on a serial executor, so the
		// thread pool is chosen there; the version check is what the NewApi suppression relies on.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			task.execute();
	}
}
