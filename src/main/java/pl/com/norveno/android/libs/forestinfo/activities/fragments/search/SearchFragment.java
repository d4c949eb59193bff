package pl.com.norveno.android.libs.forestinfo.activities.fragments.search;

/**
 * Interfejs klasy fragmentu umożliwiającego wyszukanie wyników
 * w bazie danych aplikacji.
 */
public interface SearchFragment {
    /**
     * Metoda tworząca kwerendę wyszukiwania bazodanowego i uruchamiająca ją.
     */
    void requestSearchResult();
}
