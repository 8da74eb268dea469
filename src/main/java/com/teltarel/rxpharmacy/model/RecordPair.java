/*
 * Mutable holder that pairs a Pharmacy with a PharmacyLocation. Both start null until the setters
 * are called.
 */
package com.teltarel.rxpharmacy.model;

/**
 * Pairs a pharmacy with a pharmacy location.
 */
public class RecordPair
{
    private Pharmacy first;
    private PharmacyLocation second;

    public Pharmacy getFirst() {
        return first;
    }

    public void setFirst(Pharmacy first) {
        this.first = first;
    }

    public PharmacyLocation getSecond() {
        return second;
    }

    public void setSecond(PharmacyLocation second) {
        this.second = second;
    }
}
