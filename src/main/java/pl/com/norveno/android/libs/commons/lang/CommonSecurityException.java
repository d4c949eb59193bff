/*
 * An unchecked exception with no fields or constructors of its own.
 */
package pl.com.norveno.android.libs.commons.lang;

/**
 * Wyjątek naruszenia zabezpieczeń aplikacji
 */
public class CommonSecurityException extends RuntimeException
{
    private static final long serialVersionUID = 1L;
}
