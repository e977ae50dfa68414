/*
 * Stand-in for Google Play Billing and the Play Store behind it: the library is served, but the
 * store's billing service that it talks to is not here. It has the members the app calls.
 * Products come from catalog.tsv. Each device (application) has its own store, which answers
 * unpaid: a billing flow ends in USER_CANCELED unless a test's own call to setNextPurchasePaid
 * has paid the next one. Owned purchases are kept until consumed; a product still owned can't be
 * bought again (ITEM_ALREADY_OWNED). Every answer arrives on the main thread.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import catalog.Catalog;

public class BillingClient {
    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    private static final class Store {
        final List<Purchase> owned = new ArrayList<Purchase>();
        boolean nextPurchasePaid = false;
    }

    private static final Map<Context, Store> STORES = new WeakHashMap<Context, Store>();

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean ready = false;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    /** For tests only: the next billing flow on this device ends paid (or, with false, unpaid). */
    public static void setNextPurchasePaid(Context context, boolean paid) {
        synchronized (STORES) {
            store(context.getApplicationContext()).nextPurchasePaid = paid;
        }
    }

    private static Store store(Context application) {
        Store store = STORES.get(application);
        if (store == null) {
            store = new Store();
            STORES.put(application, store);
        }
        return store;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            // Builds without enablePendingPurchases or a listener, while Play Billing's build()
            // throws IllegalArgumentException if either one is missing.
            return new BillingClient(context, listener);
        }
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ready = true;
                stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
            }
        });
    }

    public void endConnection() {
        // Only clears the flag: the other calls keep answering afterwards, while Play Billing
        // answers SERVICE_DISCONNECTED on a client that is not ready.
        ready = false;
    }

    public boolean isReady() {
        return ready;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final List<SkuDetails> details = new ArrayList<SkuDetails>();
        for (Catalog.Product product : Catalog.products()) {
            if (product.skuType.equals(params.type) && params.skus.contains(product.sku)) {
                details.add(new SkuDetails(product));
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), details);
            }
        });
    }

    /**
     * The activity is ignored and no purchase screen is shown, unlike Play Billing: the outcome is
     * decided at once from this device's store.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        Catalog.Product product = params.skuDetails.product;
        String sku = product.sku;
        final int code;
        final List<Purchase> bought;
        synchronized (STORES) {
            Store store = store(context);
            if (findOwned(store, sku) != null) {
                code = BillingResponseCode.ITEM_ALREADY_OWNED;
                bought = null;
            } else if (store.nextPurchasePaid) {
                store.nextPurchasePaid = false;
                Purchase purchase = new Purchase(sku, product.skuType, UUID.randomUUID().toString(),
                        context.getPackageName(), params.obfuscatedAccountId);
                store.owned.add(purchase);
                code = BillingResponseCode.OK;
                bought = Collections.singletonList(purchase);
            } else {
                code = BillingResponseCode.USER_CANCELED;
                bought = null;
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchasesUpdated(new BillingResult(code), bought);
            }
        });
        return new BillingResult(BillingResponseCode.OK);
    }

    public void queryPurchasesAsync(String skuType, final PurchasesResponseListener responseListener) {
        final List<Purchase> purchases = new ArrayList<Purchase>();
        synchronized (STORES) {
            for (Purchase purchase : store(context).owned) {
                if (purchase.skuType.equals(skuType)) {
                    purchases.add(purchase);
                }
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), purchases);
            }
        });
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener responseListener) {
        final int code;
        synchronized (STORES) {
            Purchase purchase = findToken(store(context), params.purchaseToken);
            code = (purchase != null && store(context).owned.remove(purchase))
                    ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onConsumeResponse(new BillingResult(code), params.purchaseToken);
            }
        });
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener responseListener) {
        final int code;
        synchronized (STORES) {
            Purchase purchase = findToken(store(context), params.purchaseToken);
            if (purchase != null) {
                purchase.acknowledged = true;
            }
            code = (purchase != null) ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onAcknowledgePurchaseResponse(new BillingResult(code));
            }
        });
    }

    private static Purchase findOwned(Store store, String sku) {
        for (Purchase purchase : store.owned) {
            if (purchase.sku.equals(sku)) {
                return purchase;
            }
        }
        return null;
    }

    private static Purchase findToken(Store store, String purchaseToken) {
        for (Purchase purchase : store.owned) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                return purchase;
            }
        }
        return null;
    }
}
