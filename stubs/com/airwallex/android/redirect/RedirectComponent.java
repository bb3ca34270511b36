/* Stand-in for the Airwallex payment SDK (a billing service, not rebuilt): only the members AirwallexModule
 * calls. It takes no payment: every payment flow ends cancelled or failed, never paid. */
package com.airwallex.android.redirect;

import com.airwallex.android.core.ActionComponentProvider;

public class RedirectComponent {
  public static final Companion Companion = new Companion();

  public static final class Companion {
    private final ActionComponentProvider provider = () -> "redirect";

    public ActionComponentProvider getPROVIDER() {
      return provider;
    }
  }
}
