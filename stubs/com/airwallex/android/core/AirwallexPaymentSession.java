/* Stand-in for the Airwallex payment SDK (a billing service, not rebuilt): only the members AirwallexModule
 * calls. It takes no payment: every payment flow ends cancelled or failed, never paid. */
package com.airwallex.android.core;

import com.airwallex.android.core.model.PaymentIntent;

public class AirwallexPaymentSession {
  public final PaymentIntent paymentIntent;
  public final String countryCode;
  public final String returnUrl;

  private AirwallexPaymentSession(Builder builder) {
    paymentIntent = builder.paymentIntent;
    countryCode = builder.countryCode;
    returnUrl = builder.returnUrl;
  }

  public static class Builder {
    private final PaymentIntent paymentIntent;
    private final String countryCode;
    private String returnUrl;

    /** customerId is null for a guest payment. */
    public Builder(PaymentIntent paymentIntent, String countryCode, String customerId) {
      this.paymentIntent = paymentIntent;
      this.countryCode = countryCode;
    }

    public Builder setReturnUrl(String returnUrl) {
      this.returnUrl = returnUrl;
      return this;
    }

    public AirwallexPaymentSession build() {
      return new AirwallexPaymentSession(this);
    }
  }
}
