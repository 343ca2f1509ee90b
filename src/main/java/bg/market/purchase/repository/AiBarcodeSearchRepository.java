/*
 * Counts and lists barcode searches starting at a given instant, keeping only those with no
 * recorded error. The listing covers the half-open range [since, until), newest first.
 */
package bg.market.purchase.repository;

import bg.market.purchase.domain.AiBarcodeSearch;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Търсенията по баркод; заявките броят само тези без грешка.
 */
public interface AiBarcodeSearchRepository extends JpaRepository<AiBarcodeSearch, UUID> {
    long countBySearchedAtGreaterThanEqualAndErrorIsNull(Instant since);

    List<AiBarcodeSearch> findBySearchedAtGreaterThanEqualAndSearchedAtLessThanAndErrorIsNullOrderBySearchedAtDesc(
            Instant since, Instant until);
}
