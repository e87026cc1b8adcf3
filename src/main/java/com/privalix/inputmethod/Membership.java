package com.privalix.inputmethod;

/**
 * One membership level of the purchase panels: its name, the saving and discount labels already
 * formatted, the price, and the level id sent back to the app on purchase.
 */
public class Membership {
    private String name;
    private String save;
    private float price;
    private String discount;
    private int id;

    public Membership(String name, String save, float price, String discount, int id) {
        this.name = name;
        this.save = save;
        this.price = price;
        this.discount = discount;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getSave() {
        return save;
    }

    public float getPrice() {
        return price;
    }

    public String getDiscount() {
        return discount;
    }

    public int getId() {
        return id;
    }
}
