package bg.market.purchase.service;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;

/**
 * Датата на документ за доставка: проверка на въведената и датата,
 * която остава при приключване.
 */
public final class InvoiceDates {

    public static final ZoneId SHOP_ZONE = DocumentCodes.SHOP_ZONE;

    /** Колко назад може да е въведена дата на документ. */
    private static final int MAX_YEARS_BACK = 1;

    private InvoiceDates() {
    }

    /** Отказва дата в бъдещето или по-стара от година. */
    public static void checkTyped(LocalDate typed, LocalDate today) {
        if (typed.isAfter(today)) {
            throw new IllegalArgumentException("Датата на документа не може да е в бъдещето.");
        }
        if (typed.isBefore(today.minusYears(MAX_YEARS_BACK))) {
            throw new IllegalArgumentException("Датата на документа е по-стара от година - провери я.");
        }
    }

    /**
     * Датата на документа остава - въведена ({@code entered}) или прочетена от
     * хартията при одобрение; без нея - денят, в който документът е започнат
     * (или приключен, ако не се знае кога е започнат).
     */
    public static LocalDate onCompletion(boolean entered, LocalDate invoiceDate,
                                         Instant createdAt, Instant completedAt) {
        if (invoiceDate != null) return invoiceDate;
        Instant at = createdAt != null ? createdAt : completedAt;
        return LocalDate.ofInstant(at, SHOP_ZONE);
    }
}
