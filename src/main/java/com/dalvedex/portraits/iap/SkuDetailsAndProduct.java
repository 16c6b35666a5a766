/*
 * Pairs the Play SkuDetails, which a billing flow needs at launch, with the app's Product built
 * from it; PortraitWorksStore keeps these pairs keyed by product ID so that one lookup yields
 * both.
 */
package com.dalvedex.portraits.iap;

import com.android.billingclient.api.SkuDetails;

class SkuDetailsAndProduct {
    private SkuDetails skuDetails;
    private Product product;

    public SkuDetailsAndProduct(SkuDetails skuDetails, Product product) {
        this.skuDetails = skuDetails;
        this.product = product;
    }

    public SkuDetails getSkuDetails() {
        return skuDetails;
    }

    public void setSkuDetails(SkuDetails skuDetails) {
        this.skuDetails = skuDetails;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }
}
