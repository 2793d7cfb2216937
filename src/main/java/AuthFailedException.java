import java.io.IOException;

/**
 * The site has sent us back to the login page.
 */
public final class AuthFailedException extends IOException
{
}
