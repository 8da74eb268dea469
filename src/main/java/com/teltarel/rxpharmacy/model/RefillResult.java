package com.teltarel.rxpharmacy.model;

import java.util.Comparator;

/**
 * One medication's result in a submitted refill: medication id, message code and status.
 */
public class RefillResult {

    private String medicationId;
    /**
     * Primitive ints default to 0, which isFailed and needsCorrection treat as neither failed nor
     * needing correction.
     */
    private int messageCode;
    private int status;
    /**
     * Not derived from medicationId. It must be attached with setMedication and otherwise stays
     * null.
     */
    private Medication medication;

    public String getMedicationId() {
        return medicationId;
    }

    public void setMedicationId(String medicationId) {
        this.medicationId = medicationId;
    }

    public int getMessageCode() {
        return messageCode;
    }

    public void setMessageCode(int messageCode) {
        this.messageCode = messageCode;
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
     * 1103 counts as both needing correction and failed, so a result to correct still sorts with
     * the failed ones.
     */
    public boolean needsCorrection() {
        return (status == 1103);
    }

    // status codes 1101 to 1103 count as failed
    public boolean isFailed() {
        switch (status) {
            case 1101:
            case 1102:
            case 1103:
                return true;

            default:
                return false;
        }
    }

    /**
     * Ranks only failed before not failed. With a stable sort, items keep their order within each
     * group.
     */
    public static class RefillResultComparator implements Comparator {

        @Override
        public int compare(Object o1, Object o2) {
            // Both arguments are cast, so an argument that is not a RefillResult throws
            // ClassCastException.
            return compareFailed((RefillResult) o1, (RefillResult) o2);
        }

        /**
         * Puts failed items first by comparing the right side against the left; a null entry is
         * treated as failed.
         */
        public int compareFailed(RefillResult lhs, RefillResult rhs) {
            boolean failedL = lhs == null || lhs.isFailed();
            boolean failedR = rhs == null || rhs.isFailed();
            // Only failed versus not failed is ranked, so items in the same group compare as equal.
            return Boolean.compare(failedR, failedL);
        }
    }
}
