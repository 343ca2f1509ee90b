package bg.market.purchase.dto;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Shifts / schedules / leave shapes: the working-time regime, the monthly planning grid,
 * and leave entries with day counting.
 */
public final class StaffDtos {

    /**
     * Holder for the staff records only; the private constructor keeps it from being instantiated.
     */
    private StaffDtos() {
    }

    // ---------------- regime ----------------

    /**
     * Upsert of an employee's working-time regime. {@code workDays}/{@code restDays} carry
     * the cycle itself ("1/2", "5/2").
     */
    public record RegimeRequest(
            @NotBlank String kind,
            @Min(1) @Max(31) Integer workDays,
            @Min(0) @Max(31) Integer restDays,
            LocalDate cycleStart,
            @Size(max = 20) String weekdays,
            Boolean holidaysOff,
            LocalTime shiftStart,
            LocalTime shiftEnd,
            boolean summed,
            @Min(0) @Max(366) Integer leaveDaysPerYear) {
    }

    /**
     * holidaysOff and leaveDaysPerYear are primitives here but a nullable Boolean and Integer in
     * RegimeRequest, so a response always carries a value even when the request left them null.
     */
    public record RegimeResponse(
            UUID employeeId,
            String kind,
            Integer workDays,
            Integer restDays,
            LocalDate cycleStart,
            String weekdays,
            boolean holidaysOff,
            LocalTime shiftStart,
            LocalTime shiftEnd,
            boolean summed,
            int leaveDaysPerYear,
            /** Readable description of the regime. */
            String text,
            String updatedBy,
            Instant updatedAt) {
    }

    // ---------------- monthly planning grid ----------------

    /**
     * One day of the grid. {@code leave} is set when the day is covered by leave;
     * {@code written} is false for a day taken from the automatic pattern.
     */
    public record Cell(
            LocalDate day,
            String kind,
            LocalTime starts,
            LocalTime ends,
            String leave,
            boolean written,
            /** Free-text note. */
            String note) {
    }

    /**
     * workDays, workMinutes and leaveDays are primitives and never null, including on a row with
     * hasRegime false. Minutes are a long, not an int.
     */
    public record Row(
            UUID employeeId,
            String name,
            /** False for an employee with no regime. */
            boolean hasRegime,
            String regimeText,
            /** One cell per days[i] of the grid. */
            List<Cell> cells,
            /** The row's working days. */
            int workDays,
            /** The row's working time in minutes. */
            long workMinutes,
            int leaveDays) {
    }

    /**
     * days, workingPerDay and each row's cells share one index: element i of each refers to
     * days[i], so all three must have the same length and order. holidays is keyed by date, so a
     * day with no holiday is simply absent from the map.
     */
    public record MonthSchedule(
            String month,
            boolean approved,
            String approvedBy,
            Instant approvedAt,
            /** The month's days, in order. */
            List<LocalDate> days,
            /** Per-day holiday name. */
            Map<LocalDate, String> holidays,
            List<Row> rows,
            /** Per-day working-employee count (index i = days[i]). */
            List<Integer> workingPerDay) {
    }

    // ---------------- leave ----------------

    public record ShiftRequest(
            @NotBlank String kind,
            LocalTime starts,
            LocalTime ends,
            @Size(max = 200) String note) {
    }

    /**
     * A leave entry. {@code countedDays} is an explicit manual override of the day count.
     */
    public record LeaveRequest(
            @NotNull UUID employeeId,
            @NotBlank String kind,
            @NotNull LocalDate from,
            @NotNull LocalDate to,
            @Min(0) @Max(366) Integer countedDays,
            @Size(max = 40) String orderNo,
            @Size(max = 500) String note) {
    }

    /**
     * countedDays can differ from countedAuto when LeaveRequest supplied a manual count; both are
     * kept so the override stays visible. takenByYear has one key per entitlement year charged, so
     * an entry drawing on two years has two keys.
     */
    public record LeaveResponse(
            UUID id,
            UUID employeeId,
            String employeeName,
            String kind,
            LocalDate from,
            LocalDate to,
            /** The stored (effective) count. */
            int countedDays,
            /** The automatically computed count. */
            int countedAuto,
            String orderNo,
            String note,
            String createdBy,
            Instant createdAt,
            boolean cancelled,
            String cancelledBy,
            Instant cancelledAt,
            /** Days taken per entitlement year the entry charges. */
            Map<Integer, Integer> takenByYear,
            /** Days the entry draws beyond the available balance. */
            int overBalance) {
    }

    /** Save outcome: the saved entry plus any warnings. */
    public record LeaveSaved(LeaveResponse leave, java.util.List<String> warnings) {
    }

    /** Live day counting for the leave form. {@code unplannedDays} are the days with no
     *  planning in the grid. */
    public record LeaveCount(int days, List<LocalDate> countedDays, String rule,
                             int availableBefore, List<LocalDate> unplannedDays) {
    }

    // ---------------- leave requests (employee portal) ----------------

    /** The portal submission. */
    public record LeaveRequestCreate(
            @NotBlank String kind,
            @NotNull LocalDate from,
            @NotNull LocalDate to,
            @Size(max = 500) String note) {
    }

    /** Everything one request carries — for the employee (own) and the admin queue. */
    public record LeaveRequestResponse(
            UUID id,
            UUID employeeId,
            String employeeName,
            String kind,
            LocalDate from,
            LocalDate to,
            int countedDays,
            String note,
            String status,
            String requestedBy,
            Instant requestedAt,
            String decidedBy,
            Instant decidedAt,
            String decisionNote,
            UUID leaveId,
            /** The employee's available leave days. */
            int available,
            List<String> warnings) {
    }

    /** The admin's approval adjustments. */
    public record Decision(
            @Min(0) @Max(366) Integer countedDays,
            @Size(max = 40) String orderNo,
            @Size(max = 500) String note) {
    }

    /** Approval outcome — the request plus the booked entry. */
    public record DecisionResult(LeaveRequestResponse request, LeaveSaved leave) {
    }

    // ---------------- employee portal ----------------

    /** The portal home: the employee's own month, balance and requests. */
    public record Me(
            UUID employeeId,
            String name,
            MonthSchedule month,
            int available,
            /** Leave-year ledger. */
            List<PoolResponse> pools,
            List<LeaveRequestResponse> requests) {
    }

    // ---------------- paid-leave balances (the ledger) ----------------

    public record YearRequest(
            @Min(0) @Max(366) int entitledDays,
            @Min(0) @Max(999) int carriedInDays,
            @Size(max = 200) String note) {
    }

    /** One leave-year of the ledger. */
    public record PoolResponse(
            int year,
            boolean carried,
            int days,
            int used,
            int remaining,
            LocalDate expires,
            boolean written,
            String note) {
    }

    /** The employee's full balance: ledger years, the available total, and the
     *  year-end figures. */
    public record BalanceResponse(
            UUID employeeId,
            String name,
            int defaultDays,
            List<PoolResponse> pools,
            int available,
            int expiringThisYear,
            int expired,
            /** Days taken beyond the balance. */
            int overBalance) {
    }

    // ---------------- annual statement ----------------

    /** One entitlement slice a year used. */
    public record TransferPart(int originYear, int days, LocalDate expires) {
    }

    /**
     * One employee's row of the annual statement: entitled / from earlier / taken / planned /
     * left / transferred / expiring at year end, plus whether a transfer can be made or
     * cancelled.
     */
    public record LeaveYearResponse(
            UUID employeeId,
            String name,
            int year,
            int entitled,
            int fromEarlier,
            int taken,
            int planned,
            int remaining,
            int overBalance,
            int expiringAtYearEnd,
            List<TransferPart> transferredIn,
            List<TransferPart> transferredOut,
            String transferredBy,
            Instant transferredAt,
            boolean canTransfer,
            boolean canCancelTransfer) {
    }

    public record TransferRequest(
            @Min(2000) @Max(2100) int year,
            UUID employeeId) {
    }
}
