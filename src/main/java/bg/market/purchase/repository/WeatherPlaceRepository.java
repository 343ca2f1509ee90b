/*
 * Spring Data repository for weather places keyed by UUID, with only inherited operations.
 */
package bg.market.purchase.repository;

import bg.market.purchase.domain.WeatherPlace;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface WeatherPlaceRepository extends JpaRepository<WeatherPlace, UUID> {}
