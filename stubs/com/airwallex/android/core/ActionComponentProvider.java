/* Stand-in for the Airwallex payment SDK (a billing service, not rebuilt): only the members AirwallexModule
 * calls. It takes no payment: every payment flow ends cancelled or failed, never paid. */
package com.airwallex.android.core;

/** A payment method the payment flow may offer. */
public interface ActionComponentProvider {
  String getName();
}
