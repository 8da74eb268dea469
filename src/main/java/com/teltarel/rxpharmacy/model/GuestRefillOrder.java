package com.teltarel.rxpharmacy.model;

/**
 * An announcement with a title and body; shared record fields come from RefillOrder.
 */
public class GuestRefillOrder extends RefillOrder {

    private String title;
    private String body;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
