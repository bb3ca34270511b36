/* Stand-in for the Airwallex payment SDK (a billing service, not rebuilt): only the members AirwallexModule
 * calls. It takes no payment: every payment flow ends cancelled or failed, never paid. */
package com.airwallex.android.card;

import com.airwallex.android.core.ActionComponentProvider;

public class CardComponent {
  public static final Companion Companion = new Companion();

  public static final class Companion {
    private final ActionComponentProvider provider = () -> "card";

    public ActionComponentProvider getPROVIDER() {
      return provider;
    }
  }
}
