/*
 * Exposes two REST endpoints under /api/v1/ for shop category exclusions and hands each request
 * straight to ShopCategoryExcludeService: a POST that upserts a batch, and a GET that lists
 * resolved entries.
 */
package qualevex.mllink.api;

import javax.validation.Valid;

import qualevex.mllink.dto.category.ShopCategoryExcludeDTO;
import qualevex.mllink.service.category.ShopCategoryExcludeService;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Validated
@RequestMapping("/api/v1/")
@RequiredArgsConstructor
@Slf4j
public class ShopCategoryExcludeController {
    private final ShopCategoryExcludeService shopCategoryExcludeService;

    @PostMapping("shopCategoryExclude")
    public ShopCategoryExcludeDTO.BatchResponse upsert(
            @RequestBody @Valid ShopCategoryExcludeDTO.BatchRequest request
    ) {
        return shopCategoryExcludeService.upsertBatch(request);
    }

    /**
     * shopcd is optional, so the service receives null when the query parameter is absent.
     */
    @GetMapping("shopCategoryExclude/resolved")
    public ShopCategoryExcludeDTO.ListResponse listResolved(
            @RequestParam(value = "shopcd", required = false) String shopcd
    ) {
        return shopCategoryExcludeService.listResolved(shopcd);
    }
}
