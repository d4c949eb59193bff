package pl.com.norveno.android.libs.commons.lang;

/**
 * Zunifikowany, przyjazny użytkownikowi wyjątek
 */
public class CommonSafeException extends RuntimeException
{
    /**
     * Fixed serial id so serialized instances stay compatible while the fields are unchanged.
     */
    private static final long serialVersionUID = -4250542309092359578L;


    /**
     * ID zasobu ze stringiem bezpiecznym użytkownikowi
     */
    public final int messageResId;

    /**
     * Do utworzenia obiektu wyjątku potrzebny jest zasób ze stringiem bezpiecznym użytkownikowi
     * @param message techniczne message
     * @param messageResId id zasobu z komunikatem przyjaznym dla użytkownika
     */
    public CommonSafeException(final String message, final int messageResId)
    {
        super(message);
        this.messageResId = messageResId;
    }

    /**
     * Do utworzenia obiektu wyjątku potrzebny jest zasób ze stringiem bezpiecznym użytkownikowi
     * @param message techniczne message
     * @param messageResId id zasobu z komunikatem przyjaznym dla użytkownika
     * @param e wyjątek będący przyczyną
     */
    public CommonSafeException(final String message, final int messageResId, final Throwable e)
    {
        super(message, e);
        this.messageResId = messageResId;
    }

}
