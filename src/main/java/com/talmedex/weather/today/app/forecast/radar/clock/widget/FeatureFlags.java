package com.talmedex.weather.today.app.forecast.radar.clock.widget;

/**
 * Each flag comes from a method call, so it is not a compile-time constant. Classes that read it
 * are not inlined with its value.
 */
public final class FeatureFlags {
  public static final boolean isFeatureOneEnabled = Boolean.parseBoolean("false");

  public static final boolean isFeatureTwoEnabled = Boolean.parseBoolean("false");

  public static final boolean isFeatureThreeEnabled = Boolean.parseBoolean("true");

  public static final boolean isFeatureFourEnabled = Boolean.parseBoolean("false");

  /** Ads on: the same gate as feature three, which AdsHelper reads. */
  public static final boolean adsEnabled = isFeatureThreeEnabled;

  /** Pro version (ads removed). Nothing sets it. */
  public static final boolean isAdsRemoved = Boolean.parseBoolean("false");
}
