/*
 * Exposes a React Native module named "ZettleManager" that lets JavaScript initialize and log in
 * to the card payment SDK, open the card reader screen, and take a card payment. charge stores its
 * Promise in a field and starts the SDK's payment activity for result with request code
 * CARD_PAYMENT_REQUEST. The activity listener registered in the constructor then settles that
 * Promise from the result and clears the field. Only one payment can be pending: a second charge
 * replaces the stored Promise. All activity and SDK work is posted to the main looper of
 * MainApplication.getAppContext(), so the application must have finished onCreate first.
 */
package com.talrafen.gozerotouch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.lifecycle.ProcessLifecycleOwner;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.zalsavel.payments.android.payment.Transaction;
import com.zalsavel.payments.android.payment.TransactionReference;
import com.zalsavel.payments.android.sdk.ZalsaVelSDK;
import com.zalsavel.payments.android.ui.SdkLifecycle;
import com.zalsavel.payments.android.ui.payment.CardPaymentActivity;
import com.zalsavel.payments.android.ui.payment.CardPaymentResult;
import com.zalsavel.payments.android.ui.readers.CardReadersActivity;

public class ZettleManager extends ReactContextBaseJavaModule {
    private final static String INVALID_PAYMENT_DATA = "INVALID_PAYMENT_DATA";
    private final static String CARD_PAYMENT_CANCELLED = "CARD_PAYMENT_CANCELLED";
    private final static String PAYMENT_FAILED = "PAYMENT_FAILED";
    private final static String ERROR_OCCURRED = "ERROR_OCCURRED";
    private final static int CARD_PAYMENT_REQUEST = 1;
    /**
     * Pending promise for the one in-flight card payment. It is set by charge and cleared after a
     * result or a launch failure, so it settles at most once.
     */
    private Promise paymentResultPromise;

    /**
     * Read and written only inside runnables on the main looper, which run one after another, so
     * two init calls cannot both pass the check.
     */
    private boolean sdkInitialized = false;


    ZettleManager(ReactApplicationContext context) {
        super(context);
        // Registering in the constructor lets onActivityResult see payment results for this module
        // instance.
        context.addActivityEventListener(mActivityEventListener);
    }

    @ReactMethod
    public void openSettings() {
        Context context = MainApplication.getAppContext();

        // React methods run on the native modules thread, so starting the activity is posted to
        // the main thread.
        new Handler(context.getMainLooper()).post(
                new Runnable() {
                    @Override
                    public void run() {

                        Intent intent = CardReadersActivity.newIntent(context);
                        getCurrentActivity().startActivity(intent);
                    }
                });
    }

    @ReactMethod
    public void initializeZettleWithAccessToken(String token, String refreshToken, int expiresInSeconds) {
        String callbackScheme = "zerotouch";
        String callbackUrl = callbackScheme + "://login.callback";
        String clientId = "YOUR_ZETTLE_CLIENT_ID";

        Context context = MainApplication.getAppContext();
        new Handler(context.getMainLooper()).post(
                new Runnable() {
                    @Override
                    public void run() {
                        if (sdkInitialized)
                            return;
                        // The SDK is initialized before the lifecycle observer is added and before
                        // login, which uses the SDK instance.
                        ZalsaVelSDK.Instance.init(context, clientId, callbackUrl);
                        sdkInitialized = true;
                        ProcessLifecycleOwner.get().getLifecycle().addObserver(new SdkLifecycle(ZalsaVelSDK.Instance));
                        // Only the refresh token is passed to the SDK login.
                        ZalsaVelSDK.Instance.getUser().login(refreshToken);
                    }
                });
    }

    @ReactMethod
    public void charge(double amount, boolean tip, String orderId, Promise promise) {
        this.paymentResultPromise = promise;
        // Converts to minor units with rounding rather than truncation: 19.99 * 100 is
        // 1998.9999999999998 as a double, and Math.round gives 1999 instead of 1998.
        long amountToCents = Math.round(amount * 100);


        Context context = MainApplication.getAppContext();
        // orderId becomes the transaction reference and is returned to JavaScript as "id" on
        // success.
        TransactionReference transactionReference = new TransactionReference.Builder(orderId).build();
        Intent intent = new CardPaymentActivity.IntentBuilder(context)
                .amount(amountToCents)
                .reference(transactionReference)
                .enableLogin(true)
                .enableTipping(tip)
                .build();
        new Handler(context.getMainLooper()).post(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The request code must match the CARD_PAYMENT_REQUEST check in
                            // onActivityResult, or the result would be ignored.
                            getCurrentActivity().startActivityForResult(intent, CARD_PAYMENT_REQUEST);
                        } catch (Exception e) {
                            // If the launch throws, the promise is rejected and cleared right
                            // away, because no result will arrive for it.
                            if (paymentResultPromise != null) {
                                paymentResultPromise.reject(PAYMENT_FAILED, e);
                            }
                            ZettleManager.this.paymentResultPromise = null;
                        }
                    }
                });
    }

    @Override
    public String getName() {
        return "ZettleManager";
    }

    private final ActivityEventListener mActivityEventListener = new BaseActivityEventListener() {


        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {
            // Results for other request codes, or arriving after the promise was cleared, are
            // ignored.
            if (requestCode == CARD_PAYMENT_REQUEST && paymentResultPromise != null) {
                // A cancelled activity is rejected before any payload is read.
                if (resultCode == Activity.RESULT_CANCELED) {
                    paymentResultPromise.reject(CARD_PAYMENT_CANCELLED, "Cancelled by user");
                } else {
                    if (resultCode == Activity.RESULT_OK && intent != null) {
                        Bundle bundle = intent.getExtras();
                        if (bundle == null) {
                            paymentResultPromise.reject(INVALID_PAYMENT_DATA, "Invalid payment data");
                        } else {
                            // A missing or unrecognized payload falls through to the final
                            // ERROR_OCCURRED branch.
                            CardPaymentResult cardPaymentResult = bundle.getParcelable(CardPaymentActivity.RESULT_PAYLOAD);

                            if (cardPaymentResult instanceof CardPaymentResult.Completed) {
                                Transaction.ResultPayload resultPayload = ((CardPaymentResult.Completed) cardPaymentResult).getPayload();
                                WritableMap results = new WritableNativeMap();
                                // Minor units are turned back into a decimal amount: 1999 becomes
                                // 19.99.
                                results.putDouble("amount", (double) resultPayload.getAmount() / 100);
                                results.putString("id", resultPayload.getReference().getId());
                                results.putDouble("tip", (double) resultPayload.getGratuityAmount() / 100);
                                paymentResultPromise.resolve(results);
                            } else if (cardPaymentResult instanceof CardPaymentResult.Canceled) {
                                paymentResultPromise.reject(CARD_PAYMENT_CANCELLED, "Cancelled by user");
                            } else if (cardPaymentResult instanceof CardPaymentResult.Failed) {
                                paymentResultPromise.reject(PAYMENT_FAILED, "Payment failed");
                            } else {
                                paymentResultPromise.reject(ERROR_OCCURRED, "An error occurred while processing payment");
                            }
                        }
                    } else {
                        // Reached for a result code other than OK or CANCELED, or for OK with a
                        // null intent.
                        paymentResultPromise.reject(ERROR_OCCURRED, "An error occurred while processing payment");
                    }
                }
                // Cleared after every branch so a later result cannot settle the same promise
                // twice.
                ZettleManager.this.paymentResultPromise = null;
            }
        }
    };
}
