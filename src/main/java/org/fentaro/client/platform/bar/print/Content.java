/*
 * Mutable holder for one print job's header text fields and its dish list; each setter returns
 * this, so calls can be chained. Only refTo has a default, the empty string, and the other fields
 * stay null until set.
 */
package org.fentaro.client.platform.bar.print;

import java.util.ArrayList;

import org.fentaro.client.platform.bar.model.Dish;

public class Content {
    private String invoice;
    private String table;
    private String time;
    private String waiter;
    private String type;
    private String pay;
    private String refTo = "";
    /**
     * Stored and returned by reference, so changes made through getDishes affect this Content.
     */
    private ArrayList<Dish>dishes;

    public String getInvoice() {
        return invoice;
    }

    public Content setInvoice(String invoice) {
        this.invoice = invoice;
        return this;
    }

    public String getTable() {
        return table;
    }

    public Content setTable(String table) {
        this.table = table;
        return this;
    }

    public String getTime() {
        return time;
    }

    public Content setTime(String time) {
        this.time = time;
        return this;
    }

    public String getWaiter() {
        return waiter;
    }

    public Content setWaiter(String waiter) {
        this.waiter = waiter;
        return this;
    }

    public String getType() {
        return type;
    }

    public Content setType(String type) {
        this.type = type;
        return this;
    }

    public String getRefTo() {
        return refTo;
    }

    public Content setRefTo(String refTo) {
        this.refTo = refTo;
        return this;
    }

    public ArrayList<Dish> getDishes() {
        return dishes;
    }

    public Content setDishes(ArrayList<Dish> dishes) {
        this.dishes = dishes;
        return this;
    }

    public String getPay() {
        return pay;
    }

    public Content setPay(String pay) {
        this.pay = pay;
        return this;
    }
}
