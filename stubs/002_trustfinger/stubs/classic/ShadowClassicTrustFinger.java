/*
 * STAND-IN (tests and examples only) for the version native of part 2's own TrustFinger: a fixed
 * string that names the stand-in library.
 */
package stubs.classic;

import com.pelnofen.trustfinger.sdk.TrustFinger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(TrustFinger.class)
public class ShadowClassicTrustFinger {
    public static final String SDK_VERSION = "stand-in-classic-1.0";

    @Implementation
    protected String getSdkVersion() {
        return SDK_VERSION;
    }
}
