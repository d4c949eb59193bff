package pl.com.norveno.android.libs.commons.lang;

/**
 * Zawiera metody pomocnicze do operacji na liczbach.
 *
 */
public final class NumberUtils
{

	/**
	 * Porównywanie dwóch liczb z obsługą wartości null.
	 *
	 * @param num1 Liczba I
	 * @param num2 Liczba II
	 * @return <b>true</b> Jeśli liczby są takie same.
	 */
	public static boolean equals(Float num1, Float num2)
	{
		// The == check covers both-null and the same boxed instance; equals then compares by
		// value, so two NaN Floats count as equal.
		return((num1 == num2) || ((num1 != null) && (num2 != null) && num1.equals(num2)));
	}

	/**
	 * Porównywanie dwóch liczb z obsługą wartości null.
	 *
	 * @param num1 Liczba I
	 * @param num2 Liczba II
	 * @return <b>true</b> Jeśli liczby są takie same.
	 */
	public static boolean equals(Integer num1, Integer num2)
	{
		return((num1 == num2) || ((num1 != null) && (num2 != null) && num1.equals(num2)));
	}	
	
	/**
	 * Sprawdza czy wartość tekstowa jest liczbą.
	 *
	 * @param str Liczba do sprawdzenia
	 * @return <b>TRUE</b> Jeśli podana wartość tekstowa jest liczbą.
	 */
	public static boolean isDoubleNumber(String str)
	{
		// A null string gives false; any text that parseDouble rejects also gives false.
		return ((str != null) && (parseDouble(str) != null)) ? true : false;
	}
	
	/**
	 * Próbuje przetworzyć podaną wartość tekstową do typu Double.
	 * 
	 * @param str Obiekt do przetworzenia
	 * @return Obiekt Double, NULL jeśli nie uda się przetworzyć
	 */
	public static Double parseDouble(String str)
	{
		Double retVal = null; 
		
		if(!StringUtils.isNullOrEmpty(str))
		{
			try
			{
				// Accepts everything Double.valueOf accepts, including "NaN", "Infinity" and
				// surrounding whitespace; any parse failure leaves the result null.
				retVal = Double.valueOf(str);
			}
			catch(NumberFormatException localEx) {}
		}
		
		return retVal;
	}
}
