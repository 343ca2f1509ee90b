package bg.market.purchase.domain;

/** Списък с основания: за служебно изведена ({@code OUT}) или въведена ({@code IN}) сума в касата. */
public enum CashReasonDirection { OUT, IN }
