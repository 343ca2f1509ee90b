/*
 * Offers one admin-only POST that validates an ArticleMergeRequest, passes its keepId and mergedId
 * to ArticleMergeService.merge in that order, and wraps the service's return value in a Result.
 */
package bg.market.purchase.controller;

import bg.market.purchase.dto.ArticleMergeRequest;
import bg.market.purchase.ordering.ArticleMergeService;

import jakarta.validation.Valid;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/order-planning/article-merges")
public class ArticleMergeController {

    private final ArticleMergeService merges;

    public ArticleMergeController(ArticleMergeService merges) {
        this.merges = merges;
    }

    @PostMapping
    @PreAuthorize("hasRole('ADMIN')")
    public ArticleMergeRequest.Result merge(@Valid @RequestBody ArticleMergeRequest request) {
        // Argument order matters: keepId goes first and mergedId second.
        return new ArticleMergeRequest.Result(merges.merge(request.keepId(), request.mergedId()));
    }
}
