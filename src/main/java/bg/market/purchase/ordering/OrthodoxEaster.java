package bg.market.purchase.ordering;

import java.time.LocalDate;

/**
 * Православният Великден: денят по юлианския календар (алгоритъмът на Меус), пренесен в
 * григорианския календар, по който е и датата в България.
 */
public final class OrthodoxEaster {

    private OrthodoxEaster() {}

    /** Датата на Великден в дадената година, по григорианския календар. */
    public static LocalDate of(int year) {
        int a = year % 4;
        int b = year % 7;
        int c = year % 19;
        int d = (19 * c + 15) % 30;
        int e = (2 * a + 4 * b - d + 34) % 7;
        int month = (d + e + 114) / 31;
        int day = (d + e + 114) % 31 + 1;
        // Разликата между двата календара от март до май на годината (13 дни за 1900-2099).
        int shift = year / 100 - year / 400 - 2;
        return LocalDate.of(year, month, day).plusDays(shift);
    }
}
