/*
 * Builds reduced copies of the ordering views for users who are neither ADMIN nor WAREHOUSE, and
 * returns the input itself for those two roles. Each forUser overload rebuilds its DTO through the
 * constructor, copying every component except a few slots that it passes as null. The private
 * helpers do the same for nested firms, groups, lines and upcoming entries. Null inputs and null
 * lists pass through as null, so callers can hand over partly filled views.
 */
package bg.market.purchase.ordering;

import bg.market.purchase.dto.OrderPlanningDtos;
import bg.market.purchase.security.AuthenticatedUser;
import bg.market.purchase.security.UserRole;

import java.util.List;

/**
 * Clears price fields from ordering views for users who may not see prices.
 */
public final class CashierOrders {

    /**
     * The leading space separates the mark from the name, so "Ivan" becomes "Ivan (касиер)".
     */
    static final String MARK = " (касиер)";

    private CashierOrders() {
    }

    /**
     * A null user or any role other than CASHIER gives false.
     */
    public static boolean isCashier(AuthenticatedUser user) {
        return user != null && user.role() == UserRole.CASHIER;
    }

    /** Only administrators and warehouse users see prices. */
    public static boolean seesPrices(AuthenticatedUser user) {
        // A null user gives false, so every forUser overload strips a null user's views.
        return user != null && (user.role() == UserRole.ADMIN
                || user.role() == UserRole.WAREHOUSE);
    }

    /** The user's full name, marked for cashiers. */
    public static String by(AuthenticatedUser user) {
        return isCashier(user) ? user.fullName() + MARK : user.fullName();
    }

    /**
     * Copies delivery date, location, otherDays and both counts unchanged. The firms, the
     * withoutSupplier group and lateDeliveries are rebuilt through the helpers, and the last
     * argument is null.
     */
    public static OrderPlanningDtos.DayOrders forUser(OrderPlanningDtos.DayOrders day,
                                                      AuthenticatedUser user) {
        if (seesPrices(user) || day == null) {
            return day;
        }
        // Read once, so the null check and the rebuilt group use the same value; a null group
        // stays null.
        OrderPlanningDtos.DayGroup without = day.withoutSupplier();
        return new OrderPlanningDtos.DayOrders(day.deliveryDate(), day.locationId(),
                day.firms() == null ? null
                        : day.firms().stream().map(CashierOrders::firm).toList(),
                without == null ? null
                        : new OrderPlanningDtos.DayGroup(without.nextDeliveryDate(),
                                without.lineCount(), without.negativeCount(), null,
                                dayLines(without.lines())),
                day.otherDays(), upcoming(day.lateDeliveries()),
                day.lineCount(), day.negativeCount(), null);
    }

    /**
     * Only the slot between negativeCount and stockCheckedBy is set to null, and the lines go
     * through line(). All other proposal fields are copied as they are.
     */
    public static OrderPlanningDtos.Proposal forUser(OrderPlanningDtos.Proposal proposal,
                                                     AuthenticatedUser user) {
        if (seesPrices(user) || proposal == null) {
            return proposal;
        }
        return new OrderPlanningDtos.Proposal(proposal.id(), proposal.supplierId(),
                proposal.supplierName(), proposal.locationId(), proposal.deliveryDate(),
                proposal.nextDeliveryDate(), proposal.orderDate(), proposal.kind(),
                proposal.status(), proposal.statusLabel(), proposal.serviceLevel(),
                proposal.revision(), proposal.lineCount(), proposal.negativeCount(),
                null, proposal.stockCheckedBy(), proposal.stockCheckedAt(),
                proposal.purchaseOrderId(), proposal.preparedAt(),
                proposal.preparedBy(), proposal.sentBy(), proposal.sentAt(), proposal.note(),
                proposal.lines() == null ? null : proposal.lines().stream()
                        .map(CashierOrders::line).toList(),
                proposal.late(), proposal.openedBy(), proposal.openedAt(),
                proposal.holidayQuestion());
    }

    /**
     * For users without prices, a null list gives null, and each entry is rebuilt with
     * upcoming(item).
     */
    public static List<OrderPlanningDtos.Upcoming> forUser(
            List<OrderPlanningDtos.Upcoming> upcoming, AuthenticatedUser user) {
        return seesPrices(user) ? upcoming : upcoming(upcoming);
    }

    private static List<OrderPlanningDtos.Upcoming> upcoming(
            List<OrderPlanningDtos.Upcoming> upcoming) {
        return upcoming == null ? null
                : upcoming.stream().map(CashierOrders::upcoming).toList();
    }

    /**
     * Null entries stay null in the list. The slot between negativeCount and late is set to null.
     */
    private static OrderPlanningDtos.Upcoming upcoming(OrderPlanningDtos.Upcoming item) {
        return item == null ? null : new OrderPlanningDtos.Upcoming(item.supplierId(),
                item.supplierName(), item.deliveryDate(), item.orderDate(), item.scheduled(),
                item.proposalId(), item.status(), item.statusLabel(), item.kind(),
                item.lineCount(), item.negativeCount(), null, item.late(),
                item.lateDelivery(), item.willCatchUp());
    }

    /**
     * The firm's state goes through the single-item upcoming helper, and its lines go through
     * dayLines. The slot between negativeCount and lines is set to null.
     */
    private static OrderPlanningDtos.DayFirm firm(OrderPlanningDtos.DayFirm firm) {
        return new OrderPlanningDtos.DayFirm(firm.supplierId(), firm.supplierName(),
                firm.scheduled(), firm.source(), firm.rhythmText(),
                firm.nextDeliveryDate(), firm.saved(), firm.stockChecked(),
                upcoming(firm.state()), firm.lineCount(), firm.negativeCount(), null,
                dayLines(firm.lines()), firm.holidayQuestion());
    }

    /**
     * The two slots after packLabel are passed as null; every other field of the line is copied.
     */
    private static List<OrderPlanningDtos.DayLine> dayLines(
            List<OrderPlanningDtos.DayLine> lines) {
        return lines == null ? null : lines.stream()
                .map(line -> new OrderPlanningDtos.DayLine(line.articleId(),
                        line.articleName(), line.unit(), line.groupName(), line.supplierId(),
                        line.supplierName(), line.onHand(), line.negativeStock(),
                        line.onOrder(), line.overdueQuantity(), line.recommended(),
                        line.quantity(), line.packSize(), line.packLabel(), null, null,
                        line.confidence(), line.flag(), line.edited(), line.explanation(),
                        line.toOrder(), line.placedWith(), line.flagNote(),
                        line.mainGroup(), line.subgroup(), line.grouped())).toList();
    }

    /**
     * The two slots after explanation are passed as null, just before overdueQuantity. Every other
     * field of the line is copied.
     */
    private static OrderPlanningDtos.Line line(OrderPlanningDtos.Line line) {
        return new OrderPlanningDtos.Line(line.id(), line.articleId(), line.articleName(),
                line.unit(), line.groupName(), line.onHand(), line.negativeStock(),
                line.onOrder(), line.minQty(), line.maxQty(), line.manualMin(),
                line.manualMax(), line.forecastLead(), line.forecastTotal(),
                line.recommended(), line.quantity(), line.packSize(), line.packLabel(),
                line.confidence(), line.manualFloor(), line.edited(), line.explanation(),
                null, null, line.overdueQuantity(), line.flag(), line.flagNote(),
                line.mainGroup(), line.subgroup(), line.grouped());
    }
}
