package bg.market.purchase.domain;

/**
 * Категория на извънстоков разход. {@link #label()} е българското име на категорията.
 */
public enum ExpenseCategory {
    /**
     * Each constant carries its fixed Bulgarian display name, which label() returns unchanged.
     */
    SALARY("Заплати"), BONUS("Бонуси"), ACCOUNTANT("Счетоводител"),
    ELECTRICITY("Ток"), WATER("Вода"), PHONE("Служебни телефони"), INTERNET("Интернет"), RENT("Наем"),
    CONSUMABLES("Консумативи"), MAINTENANCE("Ремонти и поддръжка"), TRANSPORT("Транспорт"),
    TAXES_FEES("Такси и данъци"), OTHER("Други");

    private final String label;
    ExpenseCategory(String label) { this.label = label; }
    public String label() { return label; }
}
