package pl.com.norveno.android.libs.forestinfo.activities.fragments.search;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RawRowMapper;

import java.sql.SQLException;
import java.util.List;

import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.data.access.DatabaseOpenHelper;
import pl.com.norveno.android.libs.forestinfo.data.models.FSubarea;
import pl.com.norveno.android.libs.forestinfo.data.models.search.MlasSelection;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView;

/**
 * Fragment zawierający widok dialogowy tabeli z listą wyników wyszukiwania.
 */
public class ResultTableFragment extends SherlockDialogFragment {
    /** Klucz zmiennej ze ścieżką bazy danych. */
    public static final String KEY_DB_PATH = "key_db_path";

    /** Klucz zmiennej z ID zaznaczenia wyników wyszukiwania. */
    public static final String SELECTION_ID_KEY = "key_selection_id";

    // Bieżąca baza danych
    private DatabaseOpenHelper mDataDb;
    private String mDataDbPath = null; // ścieżka do bazy danych

    // Dane dotyczące wyniku wyszukiwania
    private Long mSelectionId = null; // ID zaznaczenia wyników wyszukiwania
    private OnResultItemClickListener onResultItemClickListener = null; // detektor kliknięcia na element listy

    private String mResultDesc = null; // opis wyników wyszukiwania

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Odtwarzanie zapisanego stanu widoku
        if (savedInstanceState != null
                && savedInstanceState.containsKey(KEY_DB_PATH)
                && savedInstanceState.containsKey(SELECTION_ID_KEY)
                ) {
            // The saved values are used only if both keys are present. Otherwise the values set
            // through the setters before display are kept.
            mDataDbPath = savedInstanceState.getString(KEY_DB_PATH);
            mSelectionId = savedInstanceState.getLong(SELECTION_ID_KEY);
        }

        // Inicjalizacja widoku
        View resultView = inflater.inflate(R.layout.forestinfo_search_result_table, container, false);

        // Ustawianie tytułu okna dialogowego
        if (getDialog() != null) {
            getDialog().setTitle(getString(R.string.forestinfo_search_result_dialog_title));
        }

        // Elementy interfejsu użytkownika
        final TextView tableDesc = (TextView) resultView.findViewById(R.id.forestinfo_search_result_desc);

        final TableGridView resultsGrid = (TableGridView) resultView.findViewById(R.id.forestinfo_search_result_table);
        resultsGrid.setHeaderContainer((ViewGroup) resultView.findViewById(R.id.forestinfo_search_result_table_header));
        // Inicjalizacja wyświetlania rezultatów wyszukiwania
        final TableGridView.TableGridAdapter<FSubarea> resultsAdapter = resultsGrid.new TableGridAdapter<FSubarea>(getActivity()) {
            @Override
            protected String[] prepareData(FSubarea el) {
                // The order here has to match setColumns: address, area type, sub area. A missing
                // sub area stays null rather than becoming the text "null".
                return new String[]{
                        el.getAddressForest(),
                        el.getAreaTypeCd(),
                        el.getSubArea() != null ? el.getSubArea().toString() : null};
            }
        };
        // One column per value from prepareData, in the same order, with the width given as the
        // second argument.
        resultsAdapter.setColumns(
                new TableGridView.TableGridColumn[]{
                        new TableGridView.TableGridColumn(getString(R.string.forestinfo_search_result_address_forest), 200),
                        new TableGridView.TableGridColumn(getString(R.string.forestinfo_search_result_area_type), 80),
                        new TableGridView.TableGridColumn(getString(R.string.forestinfo_search_result_sub_area), 60),
                });
        resultsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Every adapter item was added as an FSubarea in onPostExecute, so the cast
                // matches.
                FSubarea subarea = (FSubarea) adapterView.getItemAtPosition(i);

                onResultItemClick(subarea);
            }
        });


        // Nawiązywanie połączenia z bazą danych
        mDataDb = new DatabaseOpenHelper(mDataDbPath, 17);

        // Ładowanie listy wyników wyszukiwania
        AsyncTask<Void, Void, List<FSubarea>> asyncTask = new AsyncTask<Void, Void, List<FSubarea>>() {
            @Override
            protected List<FSubarea> doInBackground(Void... voids) {
                try {
                    // The selection row gives the description shown above the table.
                    Dao<MlasSelection, Long> selectionDao = mDataDb.getDao(MlasSelection.class);
                    MlasSelection selection = selectionDao.queryForId(mSelectionId);

                    // Odczytywanie opisu wyników wyszukiwania
                    mResultDesc = selection.getDescription();

                    // The mapper reads columns by position, so the SELECT order (address, area
                    // type, sub area, arodes number) must stay as it is. Rows come back sorted by
                    // f_arodes.order_key, and the selection id is bound as a string parameter.
                    return mDataDb.getDao(FSubarea.class).queryRaw(
                            "SELECT f_arodes.adress_forest,f_subarea.area_type_cd,f_subarea.sub_area,f_arodes.arodes_int_num " +
                                "FROM mlas_selection_integer_item,f_subarea,f_arodes " +
                                "WHERE mlas_selection_integer_item.selection_id = ? " +
                                "AND mlas_selection_integer_item.referenced_id=f_subarea.arodes_int_num " +
                                "AND f_subarea.arodes_int_num=f_arodes.arodes_int_num " +
                                "ORDER BY f_arodes.order_key",
                            new RawRowMapper<FSubarea>() {
                                @Override
                                public FSubarea mapRow(String[] columnNames, String[] resultColumns) {
                                    FSubarea s = new FSubarea();
                                    s.setAddressForest(resultColumns[0]);
                                    s.setAreaTypeCd(resultColumns[1]);
                                    // sub_area may be NULL and is then kept as null. Any other
                                    // value must parse as a float.
                                    s.setSubArea(resultColumns[2] != null ? Float.parseFloat(resultColumns[2]) : null);
                                    // parseInt needs a non-null integer string in arodes_int_num.
                                    s.setArodID(Integer.parseInt(resultColumns[3]));
                                    return s;
                                }
                            },
                            mSelectionId.toString()
                    ).getResults();
                } catch (SQLException e) {
                    throw new RuntimeException("Database query error", e);
                }
            }

            @Override
            protected void onPostExecute(List<FSubarea> results) {
                // mResultDesc is written in doInBackground. AsyncTask makes that write visible
                // here on the UI thread.
                tableDesc.setText(mResultDesc);

                // Dodawanie wyników wyszukiwania do widoku
                for (int i = 0; i < results.size(); ++i) {
                    // Rows are added in query order, so the table keeps the order_key sort.
                    resultsAdapter.add(results.get(i));
                }

                // Zamykanie połączenia z bazą danych
                mDataDb.close();
            }
        };
        // Same executor choice as in the search fragments.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            asyncTask.execute();
        }

        return resultView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved under the same keys that onCreateView checks, so a recreated dialog reopens the
        // same database and selection.
        super.onSaveInstanceState(outState);
        outState.putString(KEY_DB_PATH, mDataDbPath);
        outState.putLong(SELECTION_ID_KEY, mSelectionId);
    }

    /**
     * Zwraca ścieżkę do bazy danych wykorzystywanej przez widok.
     * @return ścieżka do bazy danych wykorzystywanej przez widok
     */
    public String getDataDbPath() {
        return mDataDbPath;
    }

    /**
     * Ustawia ścieżkę do bazy danych wykorzystywanej przez widok.
     * @param dataDbPath ścieżka do bazy danych do ustawienia
     */
    public void setDataDbPath(String dataDbPath) {
        mDataDbPath = dataDbPath;
    }

    /**
     * Zwraca ID zaznaczenia wyników wyszukiwania.
     * @return ID zaznaczenia wyników wyszukiwania
     */
    public Long getSelectionId() {
        return mSelectionId;
    }

    /**
     * Ustawia ID zaznaczenia wyników wyszukiwania.
     * @param selectionId ID zaznaczenia do ustawienia
     */
    public void setSelectionId(Long selectionId) {
        mSelectionId = selectionId;
    }

    /**
     * Wykonywane po kliknięciu na element listy wyników zapytania zaznaczającego obszary.
     * @param subarea powierzchnia będąca wybranym elementem listy
     */
    private void onResultItemClick(FSubarea subarea) {
        // The listener is optional. Without one, a click on a row does nothing.
        if (onResultItemClickListener != null) {
            onResultItemClickListener.onResultItemClick(subarea);
        }
    }

    /**
     * Ustawia detektor kliknięcia na element listy wyników zapytania zaznaczającego obszary.
     * @param listener detektor do ustawienia
     */
    public void setOnResultItemClickListener(OnResultItemClickListener listener) {
        onResultItemClickListener = listener;
    }

    /**
     * Interfejs detektora kliknięcia na element listy wyników zapytania
     * zaznaczającego obszary.
     */
    public interface OnResultItemClickListener {
        /**
         * Receives the clicked row with the address, area type, sub area and arodes number filled
         * in.
         */
        void onResultItemClick(FSubarea subarea);
    }
}
