package pl.com.norveno.android.libs.commons.lang;

/**
 * Klasa {@link java.lang.Runnable} przechowująca parametr przekazany w konstruktorze.
 *
 * @param <T> typ obiektu parametru, który ma być przekazany
 */
public abstract class RunnableWithParam<T> implements Runnable {
	
    /**
     * Set once in the constructor and read by the subclass's run().
     */
    protected final T param;

    protected RunnableWithParam(T param) {
        this.param = param;
    }
    
    public T getParam() {
        return param;
    }

    @Override
    public abstract void run();
}
