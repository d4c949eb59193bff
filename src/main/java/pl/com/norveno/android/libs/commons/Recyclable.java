package pl.com.norveno.android.libs.commons;

/**
 * Obiekt, którego zasoby (np. bitmapy) można zwolnić
 */
public interface Recyclable
{
    void recycle();

    /**
     * Tells callers whether recycle() has already freed the resources.
     */
    boolean isRecycled();
}
