package pl.com.norveno.android.libs.commons.lang;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Zawiera metody pomocnicze do operacji na tekstach.
 */
public final class StringUtils {

	/**
	 * Pusta wartość tekstowa.
	 */
	public static final String EMPTY = "";
	
	/**
	 * Wartość dla nowego wiersza. W kwestii wieloplatformowości.
	 */
	public static final String NEW_LINE = System.getProperty("line.separator");

	/**
	 * Sprawdza czy tekst kończy się wybraną wartością tekstową.
	 *
	 * @param test Test do sprawdzenia
	 * @param suffix Końcowa wartość tekstowa
	 * @param ignoreCase Ignorowanie wielkości liter
	 * @return <b>TRUE</b> - Kończy się.
	 * @throws NullPointerException Test do sprawdzenia nie może być Null.
	 */
	public static boolean endsWith(String test, String suffix, boolean ignoreCase) {
		// A fixed English locale keeps case-insensitive matching independent of the device locale.
		return endsWith(test, suffix, ignoreCase, Locale.ENGLISH);
	}

	/**
	 * Sprawdza czy tekst kończy się wybraną wartością tekstową.
	 *
	 * @param test Test do sprawdzenia
	 * @param suffix Końcowa wartość tekstowa
	 * @param ignoreCase Ignorowanie wielkości liter
	 * @param locale Rejon
	 * @return <b>TRUE</b> - Kończy się.
	 * @throws NullPointerException Test do sprawdzenia nie może być Null.
	 */
	public static boolean endsWith(String test, String suffix, boolean ignoreCase, Locale locale) {
		if (test == null) {
			throw new NullPointerException("Test string cannot be a null reference.");
		}
		if (!ignoreCase) {
			return test.endsWith(suffix);
		} else {
			// A null suffix throws NullPointerException in both branches.
			return test.toLowerCase(locale).endsWith(suffix.toLowerCase(locale));
		}
	}

	/**
	 * Porównywanie pełne dwóch zmiennych tekstowych z obsługą wartości null.
	 *
	 * @param str1 Wartość tekstowa I
	 * @param str2 Wartość tekstowa II
	 * @return <b>true</b> Jeśli zmienne tekstowe są takie same.
	 */
	public static boolean equals(String str1, String str2) {
		return equals(str1, str2, false);
	}

	/**
	 * Porównywanie dwóch zmiennych tekstowych z obsługą wartości null.
	 *
	 * @param str1 Wartość tekstowa I
	 * @param str2 Wartość tekstowa II
	 * @param ignoreCase Ignorowanie wielkości liter.
	 * @return <b>true</b> Jeśli zmienne tekstowe są takie same.
	 */
	public static boolean equals(String str1, String str2, boolean ignoreCase) {
		// Same reference, including both null, counts as equal; a null str1 is otherwise unequal,
		// and a null str2 makes both equals and equalsIgnoreCase return false.
		return (str1 == str2) ? true
				: (str1 == null) ? false : (ignoreCase) ? str1.equalsIgnoreCase(str2) : str1.equals(str2);
	}

	/**
	 * Sprawdza czy wartość tekstowa jest pusta, lub ma wartość Null!
	 *
	 * @param str Obiekt do sprawdzenia
	 * @return <b>TRUE</b> Jeśli obiekt jest równy wartości Null, lub pusty.
	 * @see android.text.TextUtils#isEmpty(CharSequence)
	 */
	public static boolean isNullOrEmpty(CharSequence str) {
		return ((str == null) || str.length() == 0);
	}

	/**
	 * Liczba wystąpień znaku w wyrazie <b>inputString</b>.
	 *
	 * @param inputString Dane do zliczania w nim.
	 * @param chr Znak
	 * @return Ilość zliczonych wystąpień znaku w wyrazie <b>inputString</b>.
	 */
	public static int countOccurrences(String inputString, char chr) {

		int retVal = 0;

		if (!isNullOrEmpty(inputString)) {
			char[] charTable = new char[inputString.length()];
			inputString.getChars(0, inputString.length(), charTable, 0);

			// Compares UTF-16 code units, so a character outside the BMP cannot be counted with a
			// single char.
			for (int i = 0; i < charTable.length; i++) {
				if (charTable[i] == chr) {
					retVal++;
				}
			}
		}
		return retVal;
	}

	/**
	 * Liczba wystąpień (znaków/sekwencji znaków) w wyrazie <b>inputString</b>.
	 *
	 * @param inputString  Dane do zliczania w nim.
	 * @param regEx Wzorzec regularny do zliczania.
	 * @return Ilość zliczonych wystąpień (znaków/sekwencji znaków) w wyrazie <b>inputString</b>.
	 */
	public static int countOccurrences(String inputString, String regEx) {
		int retVal = 0;

		// An empty input or an empty pattern gives 0 without compiling the pattern.
		if (!isNullOrEmpty(inputString) && !isNullOrEmpty(regEx)) {
			Pattern pattern = Pattern.compile(regEx);
			Matcher matcher = pattern.matcher(inputString);

			// Matches do not overlap: "aa" occurs once in "aaa".
			while (matcher.find()) {
				retVal++;
			}
		}

		return retVal;
	}

	/**
	 * Metoda rozdzielająca wyraz na poszczególne frazy, za podstawę bierze podany znak.
	 *
	 * @param splitChar Char po którym ma być dzielony wyraz.
	 * @param stringToSplit Wyraz do rozdzielenia.
	 * @return Lista zawierająca wszystkie niepuste frazy.
	 */
	public static ArrayList<String> splitStringByChar(String stringToSplit, char splitChar) {
		if (stringToSplit == null || StringUtils.isNullOrEmpty(stringToSplit.trim()))
			return new ArrayList<>();

		ArrayList<String> items = new ArrayList<>();

		TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(splitChar);
		// Only the whole string is trimmed; kept items are returned untrimmed, and blank segments
		// are dropped, so "a,,b" gives [a, b].
		splitter.setString(stringToSplit.trim());

		while (splitter.hasNext()) {
			String item = splitter.next();
			if (!StringUtils.isNullOrEmpty(item.trim()))
				items.add(item);
		}

		return items;
	}

	/**
	 * Metoda jest dopełnieniem metody {@link #splitStringByChar(String, char)}. Zbiera pojedyncze wartości
	 * do wyrazu.
	 *
	 * @param items Elementy do połączenia
	 * @param splitChar Znak łączący elementy.
	 * @return Wyraz ze znakiem podziału.
	 */
	public static String mergeItemsWithChar(ArrayList<String> items, char splitChar) {
		StringBuilder builder = new StringBuilder();

		if (items == null) {
			return EMPTY;
		}

		// Every item is followed by the separator, and the last one is cut off below; a null item
		// is added as the text "null".
		for (String str : items) {
			builder.append(str);
			builder.append(splitChar);
		}
		// usuwanie ostatniego znaku splita

		String returnString = builder.toString();

		// An empty list produces an empty builder, so the check avoids calling substring with -1.
		if (!StringUtils.isNullOrEmpty(returnString))
			return returnString.substring(0, returnString.length() - 1);
		return EMPTY;
	}
}
