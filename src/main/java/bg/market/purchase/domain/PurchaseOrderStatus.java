package bg.market.purchase.domain;

public enum PurchaseOrderStatus {
    DRAFT("Чернова"),
    SENT("Изпратена"),
    PARTIALLY_RECEIVED("Частично получена"),
    RECEIVED("Получена"),
    CLOSED("Приключена"),
    CANCELLED("Отказана");

    private final String label;
    PurchaseOrderStatus(String label) { this.label = label; }
    public String label() { return label; }

    /** Изпратена или частично получена: по нея още се получава стока. */
    public boolean open() { return this == SENT || this == PARTIALLY_RECEIVED; }
}
