/*
 * The two kinds of product a ProductInfo can carry; its type may also be left null.
 */
package kr.co.sysavan.ssiap.model;

public enum ProductType {
    /** Consumable: bought again after it is consumed. */
    COUNTABLE_ITEM,
    /** Non-consumable: owned for good once bought. */
    SINGLE_PERMANENCY_ITEM
}
