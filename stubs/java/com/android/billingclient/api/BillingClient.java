// Stand-in for Google Play Billing, which is not part of this project: a small in-memory store with
// only the members that the project calls. Its catalogue is empty until a caller adds products, and
// it answers unpaid: a billing flow ends in USER_CANCELED unless a test's own call to
// setNextPurchaseState has set the state of the next flow's purchase. A purchase is owned until it
// is consumed. The connection finishes on the main thread; the other callbacks run on the caller's.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * In this stub a client is built even without a listener or enablePendingPurchases, unlike
         * Play Billing, whose build throws IllegalArgumentException in both cases.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private static final Object STORE = new Object();
    private static final Map<String, SkuDetails> catalogue = new LinkedHashMap<>();
    private static final List<Purchase> owned = new ArrayList<>();
    private static int nextPurchaseState = Purchase.PurchaseState.UNSPECIFIED_STATE;
    private static int queryResponseCode = BillingResponseCode.OK;

    private final PurchasesUpdatedListener listener;
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored in this stub, while Play Billing's builder throws
     * IllegalArgumentException on build when it is null.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** Puts a product in the store's catalogue. */
    public static void addProduct(SkuDetails details) {
        synchronized (STORE) {
            catalogue.put(details.getSku(), details);
        }
    }

    /** The state of the purchase that the next billing flow makes; UNSPECIFIED_STATE: the user cancels. */
    public static void setNextPurchaseState(int purchaseState) {
        synchronized (STORE) {
            nextPurchaseState = purchaseState;
        }
    }

    /** The response code of every product and purchase query from now on. */
    public static void setQueryResponseCode(int responseCode) {
        synchronized (STORE) {
            queryResponseCode = responseCode;
        }
    }

    /** Empties the store: no products, no purchases, unpaid, queries answered OK. */
    public static void reset() {
        synchronized (STORE) {
            catalogue.clear();
            owned.clear();
            nextPurchaseState = Purchase.PurchaseState.UNSPECIFIED_STATE;
            queryResponseCode = BillingResponseCode.OK;
        }
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Setup always succeeds with OK here and no disconnection is ever reported, unlike Play
     * Billing, where setup can fail and onBillingServiceDisconnected is called when the service
     * drops.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
        });
    }

    /**
     * No purchase screen is shown and the activity is ignored. The flow's result reaches the
     * purchases listener before this returns, while Play Billing delivers it only after the user
     * leaves its screen.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        SkuDetails details = params.getSkuDetails();
        if (details == null)
            return new BillingResult(BillingResponseCode.DEVELOPER_ERROR, "No SkuDetails set");
        List<Purchase> purchases = null;
        int code = BillingResponseCode.OK;
        synchronized (STORE) {
            if (!catalogue.containsKey(details.getSku()))
                return new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE, "Not in the catalogue");
            int state = nextPurchaseState;
            nextPurchaseState = Purchase.PurchaseState.UNSPECIFIED_STATE;
            if (state == Purchase.PurchaseState.UNSPECIFIED_STATE)
                code = BillingResponseCode.USER_CANCELED;
            else if (SkuType.INAPP.equals(details.getType()) && find(details.getSku()) != null)
                code = BillingResponseCode.ITEM_ALREADY_OWNED;
            else {
                Purchase purchase = newPurchase(details.getSku(), UUID.randomUUID().toString(), System.currentTimeMillis(), state, false);
                owned.removeIf(p -> p.getPurchaseToken().equals(params.getOldSkuPurchaseToken()));
                owned.add(purchase);
                purchases = new ArrayList<>();
                purchases.add(purchase);
            }
        }
        listener.onPurchasesUpdated(new BillingResult(code, ""), purchases);
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> found = new ArrayList<>();
        int code;
        synchronized (STORE) {
            code = queryResponseCode;
            for (String sku : params.getSkusList()) {
                SkuDetails details = catalogue.get(sku);
                if (code == BillingResponseCode.OK && details != null && details.getType().equals(params.getSkuType()))
                    found.add(details);
            }
        }
        responseListener.onSkuDetailsResponse(new BillingResult(code, ""), found);
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener responseListener) {
        List<Purchase> found = new ArrayList<>();
        int code;
        synchronized (STORE) {
            code = queryResponseCode;
            for (Purchase purchase : owned) {
                SkuDetails details = catalogue.get(purchase.getSkus().get(0));
                if (code == BillingResponseCode.OK && details != null && details.getType().equals(skuType))
                    found.add(purchase);
            }
        }
        responseListener.onQueryPurchasesResponse(new BillingResult(code, ""), found);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        synchronized (STORE) {
            Purchase purchase = findByToken(params.getPurchaseToken());
            if (purchase != null && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                owned.remove(purchase);
                code = BillingResponseCode.OK;
            }
        }
        responseListener.onConsumeResponse(new BillingResult(code, ""), params.getPurchaseToken());
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        synchronized (STORE) {
            Purchase purchase = findByToken(params.getPurchaseToken());
            if (purchase != null) {
                owned.set(owned.indexOf(purchase), newPurchase(purchase.getSkus().get(0), purchase.getPurchaseToken(),
                        purchase.getPurchaseTime(), purchase.getPurchaseState(), true));
                code = BillingResponseCode.OK;
            }
        }
        responseListener.onAcknowledgePurchaseResponse(new BillingResult(code, ""));
    }

    private static Purchase find(String sku) {
        for (Purchase purchase : owned)
            if (purchase.getSkus().get(0).equals(sku))
                return purchase;
        return null;
    }

    private static Purchase findByToken(String token) {
        for (Purchase purchase : owned)
            if (purchase.getPurchaseToken().equals(token))
                return purchase;
        return null;
    }

    private static Purchase newPurchase(String sku, String token, long time, int state, boolean acknowledged) {
        try {
            JSONObject json = new JSONObject()
                    .put("orderId", "GPA." + token.substring(0, 8))
                    .put("productId", sku)
                    .put("purchaseToken", token)
                    .put("purchaseTime", time)
                    .put("purchaseState", state)
                    .put("acknowledged", acknowledged);
            return new Purchase(json.toString(), "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
