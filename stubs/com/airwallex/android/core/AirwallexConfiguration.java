/* Stand-in for the Airwallex payment SDK (a billing service, not rebuilt): only the members AirwallexModule
 * calls. It takes no payment: every payment flow ends cancelled or failed, never paid. */
package com.airwallex.android.core;

import java.util.List;

public class AirwallexConfiguration {
  public final boolean enableLogging;
  public final Environment environment;
  public final List<ActionComponentProvider> supportComponentProviders;

  private AirwallexConfiguration(Builder builder) {
    enableLogging = builder.enableLogging;
    environment = builder.environment;
    supportComponentProviders = builder.supportComponentProviders;
  }

  public static class Builder {
    private boolean enableLogging;
    private Environment environment = Environment.PRODUCTION;
    private List<ActionComponentProvider> supportComponentProviders = java.util.Collections.emptyList();

    public Builder enableLogging(boolean enableLogging) {
      this.enableLogging = enableLogging;
      return this;
    }

    public Builder setEnvironment(Environment environment) {
      this.environment = environment;
      return this;
    }

    public Builder setSupportComponentProviders(List<ActionComponentProvider> providers) {
      this.supportComponentProviders = providers;
      return this;
    }

    public AirwallexConfiguration build() {
      return new AirwallexConfiguration(this);
    }
  }
}
