/*
 * Stand-in setup, not part of the app: before the tests or the start example run (surefire's
 * listener, named in pom.xml), it gives this machine what a phone and the internet would: the
 * Android Keystore stand-in and the HTTPS stand-in.
 */
package standin;

import java.security.Security;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

public final class Host extends RunListener {
    @Override public void testRunStarted(Description d) throws Exception {
        Security.addProvider(new AndroidKeyStore());
        Https.start();
    }
}
