/* Stand-in for the Airwallex payment SDK (a billing service, not rebuilt): only the members AirwallexModule
 * calls. It takes no payment: every payment flow ends cancelled or failed, never paid. */
package com.airwallex.android.core;

public abstract class AirwallexPaymentStatus {
  /** Paid; the stand-in never answers this. */
  public static final class Success extends AirwallexPaymentStatus {
  }

  public static final class Failure extends AirwallexPaymentStatus {
    private final Exception exception;

    public Failure(Exception exception) {
      this.exception = exception;
    }

    public Exception getException() {
      return exception;
    }
  }

  public static final class Cancel extends AirwallexPaymentStatus {
  }
}
