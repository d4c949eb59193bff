package pl.com.norveno.android.libs.commons;

/**
 * Zadanie, które można anulować
 */
public interface Cancellable
{
    /**
     * Nothing is returned; whether the task was cancelled is read through isCancelled.
     */
    void cancel();

    boolean isCancelled();
}
