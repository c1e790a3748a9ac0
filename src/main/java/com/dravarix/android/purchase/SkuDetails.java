package com.dravarix.android.purchase;

/**
 * Details of a store product. Callers only hand it on, and the billing service's product answer
 * carries no fields.
 */
public class SkuDetails {
}
