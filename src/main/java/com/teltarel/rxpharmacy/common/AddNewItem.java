package com.teltarel.rxpharmacy.common;

/**
 * Marks the trailing "add new" entry of the profile and address spinners.
 */
public class AddNewItem {
}
