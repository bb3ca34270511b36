/* Stand-in for the Airwallex payment SDK (a billing service, not rebuilt): only the members AirwallexModule
 * calls. It takes no payment: every payment flow ends cancelled or failed, never paid. */
package com.airwallex.android.core.model;

import java.math.BigDecimal;

public class PaymentIntent {
  public final String id;
  public final String clientSecret;
  public final BigDecimal amount;
  public final String currency;

  /** The details after the currency (customer, order, status, ...) are not read by the stand-in. */
  public PaymentIntent(String id, String clientSecret, BigDecimal amount, String currency, Object... details) {
    this.id = id;
    this.clientSecret = clientSecret;
    this.amount = amount;
    this.currency = currency;
  }
}
