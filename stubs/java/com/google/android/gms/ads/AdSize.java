// Stand-in for Google Mobile Ads' AdSize (no ad service here): the banner sizes that callers name.
// No ad is shown, so they carry no measures.
package com.google.android.gms.ads;

public final class AdSize {

    public static final AdSize BANNER = new AdSize();
    public static final AdSize LARGE_BANNER = new AdSize();
    public static final AdSize MEDIUM_RECTANGLE = new AdSize();

    private AdSize() {
    }
}
