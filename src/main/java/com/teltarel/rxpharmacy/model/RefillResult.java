package com.teltarel.rxpharmacy.model;

import java.util.Comparator;

/**
 * A prescription whose numeric status decides whether it is active or completed.
 */
public class RefillResult {

    private String name;
    private int quantity;
    private int status;
    private Medication medication;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Medication getMedication() {
        return medication;
    }

    public void setMedication(Medication medication) {
        this.medication = medication;
    }

    /**
     * 1103 counts as both completed and active, so a completed prescription still sorts with the
     * active ones.
     */
    public boolean isCompleted() {
        return (status == 1103);
    }

    // status codes 1101 to 1103 count as active
    public boolean isActive() {
        switch (status) {
            case 1101:
            case 1102:
            case 1103:
                return true;

            default:
                return false;
        }
    }

    public static class RefillResultComparator implements Comparator {

        @Override
        public int compare(Object o1, Object o2) {
            return compareActive((RefillResult) o1, (RefillResult) o2);
        }

        /**
         * Puts active items first by comparing the right side against the left; a null entry is
         * treated as active.
         */
        public int compareActive(RefillResult lhs, RefillResult rhs) {
            boolean isActiveL = lhs == null || lhs.isActive();
            boolean isActiveR = rhs == null || rhs.isActive();
            // Only active versus inactive is ranked, so items in the same group compare as equal.
            return Boolean.compare(isActiveR, isActiveL);
        }
    }
}
