package bg.market.purchase.service;

import bg.market.purchase.security.AuthenticatedUser;
import bg.market.purchase.security.UserRole;

import java.time.LocalDate;
import java.time.ZoneId;

/**
 * Кой вижда касовите движения за всеки период (управител и склад) и до кои
 * дати стига касиерът - само до днешните.
 */
public final class CashierCash {

    /** Текстът на отказа за касиер. */
    public static final String REFUSAL =
            "Касиер вижда само днешните служебни движения - за друг период е управител или склад.";

    private static final ZoneId STORE_ZONE = ZoneId.of("Europe/Sofia");

    private CashierCash() {}

    /** Управител и склад - без касиер. */
    public static boolean seesAll(AuthenticatedUser user) {
        // A null user is never privileged and falls through to the cashier rules.
        return user != null && (user.role() == UserRole.ADMIN
                || user.role() == UserRole.WAREHOUSE);
    }

    /**
     * За касиер отказва периоди извън днес. Приема единична дата (днес) или
     * период, сведен до днешния ден, или липса на период.
     */
    public static void checkPeriod(AuthenticatedUser user, LocalDate date,
                                   LocalDate from, LocalDate to) {
        if (seesAll(user)) {
            return;
        }
        // Today is taken in the store zone, not the JVM default, so around midnight a cashier's
        // "today" matches the shop day.
        LocalDate today = LocalDate.now(STORE_ZONE);
        boolean onlyToday;
        // A single date is accepted only on its own; a date sent together with from or to is
        // refused even when the date is today.
        if (date != null) {
            onlyToday = date.equals(today) && from == null && to == null;
        } else {
            // No period at all counts as today; otherwise both bounds must be today, so a range
            // with only one bound is refused.
            onlyToday = (from == null && to == null)
                    || (today.equals(from) && today.equals(to));
        }
        if (!onlyToday) {
            throw new Refused(REFUSAL);
        }
    }

    public static final class Refused extends RuntimeException {
        public Refused(String message) { super(message); }
    }

    /** Отказ при сума, по-голяма от остатъка от заплатата на служителя за месеца. */
    static String overSalary(String employee) {
        return "Сумата е повече от остатъка от заплатата на " + employee
                + " за месеца - не може да се изведе. Колко остава, вижда управителят.";
    }
}
