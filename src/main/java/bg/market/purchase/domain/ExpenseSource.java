package bg.market.purchase.domain;

/** Произход на разхода — {@code CASH_WITHDRAWAL} значи, че е генериран от теглене на пари в каса, не е ръчно записан. */
public enum ExpenseSource { MANUAL, CASH_WITHDRAWAL }
