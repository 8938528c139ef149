// Stand-in for Google Mobile Ads' AdRequest (no ad service here): a request that carries nothing.
package com.google.android.gms.ads;

public class AdRequest {

    /** The error code every load answers with: no ad to show. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static class Builder {

        /**
         * The id is ignored, unlike in the library.
         */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
