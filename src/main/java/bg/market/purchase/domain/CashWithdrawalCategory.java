package bg.market.purchase.domain;

/** Вид на служебно изведената от касата сума. */
public enum CashWithdrawalCategory { INVOICE_PAYMENT, SALARY, BONUS, OTHER }
