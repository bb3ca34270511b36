/*
 * Exposes the Airwallex payment SDK to React Native JavaScript. initialize configures the SDK once
 * for the demo or production environment. pay then builds a payment intent and session from a
 * JavaScript options map and opens the SDK's payment screen on the current activity. The outcome
 * of that screen settles the promise.
 */
package com.ralveza.rn;

import android.app.Activity;

import com.airwallex.android.AirwallexStarter;
import com.airwallex.android.card.CardComponent;
import com.airwallex.android.core.ActionComponentProvider;
import com.airwallex.android.core.Airwallex;
import com.airwallex.android.core.AirwallexConfiguration;
import com.airwallex.android.core.AirwallexPaymentSession;
import com.airwallex.android.core.AirwallexPaymentStatus;
import com.airwallex.android.core.Environment;
import com.airwallex.android.core.model.PaymentIntent;
import com.airwallex.android.redirect.RedirectComponent;
import com.airwallex.android.wechat.WeChatComponent;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

import java.math.BigDecimal;
import java.util.Arrays;

public class AirwallexModule extends ReactContextBaseJavaModule {
    public AirwallexModule(ReactApplicationContext context) {
        super(context);
    }

    @Override
    public String getName() {
        // JavaScript reaches this module under this name.
        return "AirwallexModule";
    }

    @ReactMethod
    public void initialize(String env) {
        // 将字符串转换为 Environment 枚举
        Environment environment = Environment.DEMO;
        // Matching ignores case: "production" selects PRODUCTION, while any other value, such as
        // "staging" or null, leaves DEMO.
        if ("PRODUCTION".equalsIgnoreCase(env)) {
            environment = Environment.PRODUCTION;
        }

        try {
            // Logging is on for every environment except production, and card, WeChat and redirect
            // components are registered as supported payment methods.
            AirwallexConfiguration configuration = new AirwallexConfiguration.Builder()
                    .enableLogging(!"PRODUCTION".equalsIgnoreCase(env))
                    .setEnvironment(environment)
                    .setSupportComponentProviders(
                            Arrays.asList(new ActionComponentProvider[]{CardComponent.Companion.getPROVIDER(),
                                    WeChatComponent.Companion.getPROVIDER(),
                                    RedirectComponent.Companion.getPROVIDER()
                            })
                    )
                    .build();


            // 初始化 Airwallex
            // Any failure here is only printed, and this method reports no result to JavaScript
            // either way.
            Airwallex.Companion.initialize(configuration);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @ReactMethod
    public void pay(ReadableMap options, Promise promise) {
        // The payment screen needs a foreground activity; without one the promise is rejected
        // before any options are read.
        Activity activity = getCurrentActivity();
        if (activity == null) {
            promise.reject("ACTIVITY_NOT_FOUND", "Activity is null");
            return;
        }
        // 解析 options
        try {
            String intentId = options.getString("paymentIntentId");
            String clientSecret = options.getString("clientSecret");
            String currency = options.getString("currency");
            String countryCode = options.getString("countryCode");
            double amount = options.getDouble("amount");
            // returnUrl is optional and stays null when the key is absent, so the session
            // builder's own value is kept.
            String returnUrl = options.hasKey("returnUrl") ? options.getString("returnUrl") : null;

            // 构造 SDK 需要的 paymentIntent
            PaymentIntent paymentIntent = new PaymentIntent(
                    intentId,
                    clientSecret,
                    BigDecimal.valueOf(amount),
                    currency,
                    null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);

            // The session combines the intent with the country code read from the options.
            AirwallexPaymentSession.Builder sessionBuilder = new AirwallexPaymentSession.Builder(paymentIntent, countryCode, null);
            if (returnUrl != null) {
                sessionBuilder.setReturnUrl(returnUrl);
            }
            AirwallexPaymentSession paymentSession = sessionBuilder.build();

            // 调用 SDK 跳转支付
            AirwallexStarter.Companion.presentPaymentFlow(activity, paymentSession, status -> {
                // 回调处理
                if (status instanceof AirwallexPaymentStatus.Success) {
                    promise.resolve("SUCCESS");
                } else if (status instanceof AirwallexPaymentStatus.Failure) {
                    promise.reject("PAYMENT_FAILED", ((AirwallexPaymentStatus.Failure) status).getException());
                } else if (status instanceof AirwallexPaymentStatus.Cancel) {
                    promise.reject("PAYMENT_CANCELLED", "User cancelled the payment");
                } else {
                    // A status of any other type resolves with its string form rather than
                    // rejecting.
                    promise.resolve(status.toString());
                }
            });
        } catch (Exception e) {
            // Errors raised while reading options or building the session, before the screen
            // opens, reject with the exception message.
            promise.reject("PAY_FAILED", e.getMessage());
        }
    }
}
