package bg.market.purchase.domain;

/**
 * Състояние на заявка за банково плащане. {@link #label()} е българското име на състоянието.
 */
public enum BankPaymentStatus {
    OPEN("Чака плащане"),
    NO_IBAN("Няма IBAN"),
    PAID("Платено"),
    DECLINED("Отказано"),
    CANCELLED("Отменено");

    private final String label;
    BankPaymentStatus(String label) { this.label = label; }
    public String label() { return label; }

    /** Дали заявката още чака плащане (OPEN или NO_IBAN). */
    public boolean waiting() { return this == OPEN || this == NO_IBAN; }
}
