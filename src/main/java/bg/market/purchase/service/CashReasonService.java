package bg.market.purchase.service;

import bg.market.purchase.domain.CashReason;
import bg.market.purchase.domain.CashReasonDirection;
import bg.market.purchase.dto.CashReasonResponse;
import bg.market.purchase.dto.CreateCashReasonRequest;
import bg.market.purchase.dto.UpdateCashReasonRequest;
import bg.market.purchase.repository.CashReasonRepository;
import bg.market.replication.SentFields;

import java.util.List;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Editable lists of cash reasons, one list per direction.
 */
@Service
public class CashReasonService {

    private final CashReasonRepository cashReasonRepository;

    public CashReasonService(CashReasonRepository cashReasonRepository) {
        this.cashReasonRepository = cashReasonRepository;
    }

    /**
     * Lists reasons in one direction, A-Z. {@code includeInactive} decides whether
     * deactivated reasons are returned as well.
     */
    @Transactional(readOnly = true)
    public List<CashReasonResponse> list(CashReasonDirection direction, boolean includeInactive) {
        List<CashReason> reasons = includeInactive
                ? cashReasonRepository.findByDirectionOrderByTextAsc(direction)
                : cashReasonRepository.findByDirectionAndActiveTrueOrderByTextAsc(direction);
        return reasons.stream().map(this::toResponse).collect(Collectors.toList());
    }

    @Transactional
    public CashReasonResponse create(CreateCashReasonRequest request, String createdBy) {
        // Normalising before the duplicate check makes padded or double-spaced input match the
        // stored text, so "  Milk   bread " clashes with "Milk bread".
        String text = normalise(request.text());
        Optional<CashReason> existing = findExisting(request.direction(), text);
        // The duplicate check also matches deactivated reasons, so a stopped reason cannot be
        // re-added as a new row; the message tells the user to reactivate it instead.
        if (existing.isPresent()) {
            throw new IllegalArgumentException(existing.get().isActive()
                    ? "Основание „" + existing.get().getText() + "“ вече съществува в този списък."
                    : "Основание „" + existing.get().getText()
                            + "“ вече съществува, но е спряно - активирай го вместо да добавяш второ.");
        }
        CashReason reason = CashReason.builder()
                .text(text)
                .direction(request.direction())
                .active(true)
                .createdBy(createdBy)
                .build();
        return toResponse(cashReasonRepository.save(reason));
    }

    @Transactional
    public CashReasonResponse update(UUID id, UpdateCashReasonRequest request) {
        return update(id, request, null);
    }

    /**
     * Renames the reason and, when {@code active} was sent, applies it; otherwise the
     * flag stays unchanged. The direction is never changed.
     */
    @Transactional
    public CashReasonResponse update(UUID id, UpdateCashReasonRequest request, Set<String> sent) {
        CashReason reason = find(id);
        String text = normalise(request.text());
        // The direction comes from the stored reason, not the request, so the same text may exist
        // once in each direction.
        Optional<CashReason> existing = findExisting(reason.getDirection(), text);
        // Renaming onto another reason in the SAME direction would create a duplicate.
        // Skip ourselves - retyping the same value is a no-op, not a clash.
        if (existing.isPresent() && !existing.get().getId().equals(id)) {
            throw new IllegalArgumentException(
                    "Основание „" + existing.get().getText() + "“ вече съществува в този списък.");
        }
        reason.setText(text);
        // Only a request that lists "active" among the sent fields can change the flag; a rename
        // alone leaves it as it was.
        if (SentFields.sent(sent, "active")) {
            reason.setActive(request.active());
        }
        return toResponse(cashReasonRepository.save(reason));
    }

    @Transactional
    public void delete(UUID id) {
        // Deletes the row outright; an unknown id throws NoSuchElementException before anything is
        // removed.
        cashReasonRepository.delete(find(id));
    }

    /**
     * Finds an existing reason (active or inactive) with the same text in the same
     * direction, compared case-insensitively in memory.
     */
    private Optional<CashReason> findExisting(CashReasonDirection direction, String text) {
        // Loads the whole direction, active and inactive, and compares in memory. This lets
        // equalsIgnoreCase ignore case; rows with null text are skipped.
        return cashReasonRepository.findByDirectionOrderByTextAsc(direction).stream()
                .filter(r -> r.getText() != null && r.getText().equalsIgnoreCase(text))
                .findFirst();
    }

    private CashReason find(UUID id) {
        return cashReasonRepository.findById(id)
                .orElseThrow(() -> new NoSuchElementException("Основанието не е намерено: " + id));
    }

    private String normalise(String text) {
        // Null, empty and whitespace-only text is refused. The regex replaces only runs of two or
        // more whitespace characters: "a  b" becomes "a b", but a single tab in "a\tb" stays a
        // tab.
        if (text == null || text.isBlank()) {
            throw new IllegalArgumentException("Основанието не може да е празно.");
        }
        // Trim and collapse runs of inner whitespace.
        return text.trim().replaceAll("\\s{2,}", " ");
    }

    private CashReasonResponse toResponse(CashReason r) {
        return new CashReasonResponse(r.getId(), r.getText(), r.getDirection(), r.isActive(),
                r.getCreatedBy(), r.getCreatedAt());
    }
}
