/* Stand-in for the Airwallex payment SDK (a billing service, not rebuilt): only the members AirwallexModule
 * calls. It takes no payment: every payment flow ends cancelled or failed, never paid. */
package com.airwallex.android.core;

public class Airwallex {
  public static final Companion Companion = new Companion();

  public static final class Companion {
    private volatile AirwallexConfiguration configuration;

    public void initialize(AirwallexConfiguration configuration) {
      this.configuration = configuration;
    }

    /** Null until initialize. */
    public AirwallexConfiguration getConfiguration() {
      return configuration;
    }
  }
}
