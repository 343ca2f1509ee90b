/*
 * Records manual cash deposits, each with a required reason and a positive amount, and lists them
 * by ranges of store-local days. create checks the input, saves the deposit and then informs the
 * optional shift cash notifier. list turns local dates into instants in the Sofia zone for the
 * repository query.
 */
package bg.market.purchase.service;

import bg.market.purchase.domain.CashDeposit;
import bg.market.purchase.dto.CashDepositResponse;
import bg.market.purchase.dto.CreateCashDepositRequest;
import bg.market.purchase.repository.CashDepositRepository;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class CashDepositService {

  /**
   * Day boundaries are taken at local midnight in this zone, which follows daylight-saving
   * changes.
   */
  private static final ZoneId STORE_ZONE = ZoneId.of("Europe/Sofia");

  private final CashDepositRepository cashDepositRepository;

  /**
   * Set through the optional setter; it stays null when no ShiftCashNotifier bean exists, and
   * create then skips notification.
   */
  private ShiftCashNotifier shiftCashNotifier;

  public CashDepositService(CashDepositRepository cashDepositRepository) {
    this.cashDepositRepository = cashDepositRepository;
  }

  @Transactional
  public CashDepositResponse create(CreateCashDepositRequest request, String performedBy) {
    // A null or blank reason, and a null, zero or negative amount, are rejected before anything is
    // saved.
    if (request.reason() == null || request.reason().isBlank())
      throw new IllegalArgumentException("При служебно въвеждане на сума е задължително да въведеш основание.");
    if (request.amount() == null || request.amount().signum() <= 0)
      throw new IllegalArgumentException("Сумата трябва да е положително число.");

    var deposit = CashDeposit.builder()
        .amount(request.amount())
        .reason(request.reason().trim())
        .performedBy(performedBy)
        .build();
    CashDeposit saved = cashDepositRepository.save(deposit);
    // Runs after the save and inside the same transaction, passing the saved id, amount and reason
    // together with the register from the request, tagged "IN".
    if (shiftCashNotifier != null) shiftCashNotifier.tell(request.registerId(), "IN",
        saved.getAmount(), saved.getId(), saved.getReason());
    return toResponse(saved);
  }

  @Autowired(required = false)
  public void setShiftCashNotifier(ShiftCashNotifier shiftCashNotifier) {
    this.shiftCashNotifier = shiftCashNotifier;
  }

  @Transactional(readOnly = true)
  public CashDepositResponse getById(UUID id) {
    return cashDepositRepository.findById(id)
        .map(this::toResponse)
        .orElseThrow(() -> new NoSuchElementException("Въведената сума не е намерена: " + id));
  }

  @Transactional(readOnly = true)
  public List<CashDepositResponse> list(LocalDate date, LocalDate from,
      LocalDate to) {
    LocalDate rangeStart;
    LocalDate rangeEnd;
    // A single date takes priority over from and to; if neither is given the call is rejected.
    if (date != null) { rangeStart = date; rangeEnd = date; }
    else if (from != null && to != null) { rangeStart = from; rangeEnd = to; }
    else throw new IllegalArgumentException(
        "Задай или 'date' (за 1 ден), или 'from' + 'to' (за произволен период, вкл. цял месец).");
    Instant fromInstant = rangeStart.atStartOfDay(STORE_ZONE).toInstant();
    // The end is local midnight after rangeEnd, so the last day is fully covered. For example,
    // from 1 March to 31 March becomes midnight of 1 March to midnight of 1 April.
    Instant toInstant = rangeEnd.plusDays(1).atStartOfDay(STORE_ZONE).toInstant();
    return cashDepositRepository.findByPerformedAtBetweenOrderByPerformedAtAsc(fromInstant, toInstant)
        .stream().map(this::toResponse).collect(Collectors.toList());
  }

  private CashDepositResponse toResponse(CashDeposit d) {
    return new CashDepositResponse(d.getId(), d.getAmount(), d.getReason(),
        d.getPerformedBy(), d.getPerformedAt());
  }
}
