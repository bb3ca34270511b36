/* Stand-in for the Airwallex payment SDK (a billing service, not rebuilt): only the members AirwallexModule
 * calls. It takes no payment: every payment flow ends cancelled or failed, never paid. */
package com.airwallex.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.airwallex.android.core.Airwallex;
import com.airwallex.android.core.AirwallexConfiguration;
import com.airwallex.android.core.AirwallexPaymentSession;
import com.airwallex.android.core.AirwallexPaymentStatus;
import com.airwallex.android.core.model.PaymentIntent;

import java.math.BigDecimal;

public class AirwallexStarter {
  public static final Companion Companion = new Companion();

  public interface PaymentResultListener {
    void onCompleted(AirwallexPaymentStatus status);
  }

  public static final class Companion {
    /**
     * Checks the configuration and the payment intent; a valid payment ends with the payer leaving the
     * payment sheet unpaid. The answer comes on the main thread, as the sheet's result does.
     */
    public void presentPaymentFlow(Activity activity, AirwallexPaymentSession session, PaymentResultListener listener) {
      AirwallexConfiguration configuration = Airwallex.Companion.getConfiguration();
      PaymentIntent intent = session.paymentIntent;
      AirwallexPaymentStatus status;
      if (configuration == null) {
        status = new AirwallexPaymentStatus.Failure(new IllegalStateException("Airwallex is not initialized"));
      } else if (configuration.supportComponentProviders.isEmpty()) {
        status = new AirwallexPaymentStatus.Failure(new IllegalStateException("No payment method is supported"));
      } else if (isEmpty(intent.id) || isEmpty(intent.clientSecret) || isEmpty(intent.currency)
          || intent.amount == null || intent.amount.compareTo(BigDecimal.ZERO) <= 0) {
        status = new AirwallexPaymentStatus.Failure(new IllegalArgumentException("Invalid payment intent " + intent.id));
      } else if (activity.isFinishing()) {
        status = new AirwallexPaymentStatus.Failure(new IllegalStateException("The activity is finishing"));
      } else {
        status = new AirwallexPaymentStatus.Cancel();
      }
      new Handler(Looper.getMainLooper()).post(() -> listener.onCompleted(status));
    }

    private static boolean isEmpty(String text) {
      return text == null || text.isEmpty();
    }
  }
}
