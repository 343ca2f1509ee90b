/*
 * Lifecycle states of a supplier return, each carrying a Bulgarian display label returned by
 * label().
 */
package bg.market.purchase.domain;

public enum SupplierReturnStatus {
    DRAFT("Чернова"),
    CONFIRMED("Потвърден"),
    CANCELLED("Отказан");

    private final String label;
    SupplierReturnStatus(String label) { this.label = label; }
    public String label() { return label; }
}
