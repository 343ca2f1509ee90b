/*
 * Builds, merges and totals per-VAT-rate breakdowns (gross, base, VAT) and assigns each rate its
 * group letter. Rates are normalized and compared with compareTo, so differing scales never split
 * one rate. Every list, set and map produced here is ordered highest rate first.
 */
package bg.market.purchase.accountant;

import bg.market.purchase.client.SalesServiceClient;
import bg.market.purchase.dto.AccountantDtos;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Разбивки по ДДС ставка, подредени от най-високата.
 */
public final class AccountantRates {

    public static final BigDecimal STANDARD = new BigDecimal("20");
    public static final BigDecimal REDUCED = new BigDecimal("9");

    /**
     * Shared ordering for the sorts, sets and maps below, so every breakdown lists the highest
     * rate first.
     */
    private static final Comparator<BigDecimal> HIGHEST_FIRST = Comparator.reverseOrder();

    private AccountantRates() {}

    /** Буквата на групата по ставка: „Б" за 20 %, „Г" за 9 %, „А" за 0 %, иначе празно. */
    public static String group(BigDecimal rate) {
        if (rate == null) {
            return "";
        }
        if (rate.compareTo(STANDARD) == 0) {
            return "Б";
        }
        if (rate.compareTo(REDUCED) == 0) {
            return "Г";
        }
        // Zero in any scale maps to "А"; negative rates and any other positive rate get an empty
        // group.
        return rate.signum() == 0 ? "А" : "";
    }

    /** Дали ставката е от познатите групи (20 %, 9 % или 0 %). */
    public static boolean standard(BigDecimal rate) {
        return !group(rate).isEmpty();
    }

    /** Разбивката по ставки от продажбите, подредена от най-високата. */
    public static List<AccountantDtos.RateTotal> of(List<SalesServiceClient.RateView> rates) {
        List<AccountantDtos.RateTotal> out = new ArrayList<>();
        if (rates != null) {
            for (SalesServiceClient.RateView r : rates) {
                // The stored rate is normalized while the group is derived from the raw value.
                // Missing amounts become zero.
                out.add(new AccountantDtos.RateTotal(normal(r.vatPercent()), group(r.vatPercent()),
                        nz(r.gross()), nz(r.base()), nz(r.vat())));
            }
        }
        out.sort(Comparator.comparing(AccountantDtos.RateTotal::vatPercent, HIGHEST_FIRST));
        return out;
    }

    /**
     * Returns the first row whose rate equals the given one numerically, or a zero-filled row so
     * callers can read columns for a rate absent from the list.
     */
    public static AccountantDtos.RateTotal at(List<AccountantDtos.RateTotal> rates, BigDecimal rate) {
        for (AccountantDtos.RateTotal r : rates) {
            if (r.vatPercent().compareTo(rate) == 0) {
                return r;
            }
        }
        return new AccountantDtos.RateTotal(normal(rate), group(rate),
                BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO);
    }

    /** Всички срещнати ставки, от най-високата. */
    public static List<BigDecimal> ratesOf(Collection<List<AccountantDtos.RateTotal>> lists) {
        // The TreeSet deduplicates by compareTo, so 20 and 20.00 collapse into one entry.
        TreeSet<BigDecimal> rates = new TreeSet<>(HIGHEST_FIRST);
        for (List<AccountantDtos.RateTotal> list : lists) {
            list.forEach(r -> rates.add(r.vatPercent()));
        }
        return new ArrayList<>(rates);
    }

    /** Сумите по ставка от всички списъци. */
    public static List<AccountantDtos.RateTotal> sum(Collection<List<AccountantDtos.RateTotal>> lists) {
        Map<BigDecimal, AccountantDtos.RateTotal> total = new TreeMap<>(HIGHEST_FIRST);
        for (List<AccountantDtos.RateTotal> list : lists) {
            for (AccountantDtos.RateTotal r : list) {
                // Rows with the same rate keep the first row's rate and group while their gross,
                // base and VAT are added.
                total.merge(r.vatPercent(), r, (a, b) -> new AccountantDtos.RateTotal(a.vatPercent(), a.group(),
                        a.gross().add(b.gross()), a.base().add(b.base()), a.vat().add(b.vat())));
            }
        }
        return new ArrayList<>(total.values());
    }

    /** Разбивка от данъчна основа: ДДС = основа × ставка / 100. */
    public static AccountantDtos.RateTotal ofBase(BigDecimal rate, BigDecimal base) {
        // The base is rounded half-up to cents before VAT is computed, and gross is built as base
        // plus VAT, so the three always add up. For example, 6.005 at 20 % becomes 6.01 base, 1.20
        // VAT and 7.21 gross.
        BigDecimal b = nz(base).setScale(2, RoundingMode.HALF_UP);
        BigDecimal vat = b.multiply(nz(rate))
                .divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);
        return new AccountantDtos.RateTotal(normal(rate), group(rate), b.add(vat), b, vat);
    }

    /**
     * An empty list totals to zero, as do baseOf and vatOf below.
     */
    public static BigDecimal grossOf(List<AccountantDtos.RateTotal> rates) {
        return rates.stream().map(AccountantDtos.RateTotal::gross).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    public static BigDecimal baseOf(List<AccountantDtos.RateTotal> rates) {
        return rates.stream().map(AccountantDtos.RateTotal::base).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    public static BigDecimal vatOf(List<AccountantDtos.RateTotal> rates) {
        return rates.stream().map(AccountantDtos.RateTotal::vat).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /** Свежда "20.00" до "20", за да се сравняват ставките като ключове. */
    public static BigDecimal normal(BigDecimal rate) {
        // Null becomes 0. Stripping 10.00 yields 1E+1 with scale −1, which is reset to scale 0 so
        // the key prints as 10.
        BigDecimal r = nz(rate).stripTrailingZeros();
        return r.scale() < 0 ? r.setScale(0) : r;
    }

    static BigDecimal nz(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
