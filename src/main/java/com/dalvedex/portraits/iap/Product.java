/*
 * Holds one in-app product: its id, display name, formatted price, price in micros and an
 * ownership state. Every field but the state is fixed at construction, and setState is the only
 * way to change a product once it is built.
 */
package com.dalvedex.portraits.iap;

public class Product {
    private final String id;
    private final String name;
    private final String price;
    private final long priceMicros;
    private String state;

    public Product(String id, String name, String price, long priceMicros, String state) {
        this.id = id;
        this.name = name;
        this.price = price;
        this.priceMicros = priceMicros;
        this.state = state;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPrice() {
        return price;
    }

    public long getPriceMicros() {
        return priceMicros;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }
}
