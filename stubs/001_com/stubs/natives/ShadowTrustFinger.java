/*
 * STAND-IN (tests and examples only) for the two version natives of part 1's TrustFinger: fixed
 * strings that name the stand-in library.
 */
package stubs.natives;

import com.pelnofen.trustfinger.sdk.TrustFinger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(TrustFinger.class)
public class ShadowTrustFinger {
    public static final String SDK_VERSION = "stand-in-1.0";
    public static final String ALG_VERSION = "stand-in SourceAFIS 3.18.1";

    @Implementation
    protected String getSdkVersion() {
        return SDK_VERSION;
    }

    @Implementation
    protected String getAlgLibsVersion() {
        return ALG_VERSION;
    }
}
