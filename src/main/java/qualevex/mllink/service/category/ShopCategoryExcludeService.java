/*
 * Validates a batch of shop/mapid exclusion items and upserts each one through the mapper, and
 * lists resolved exclusions for a shop. Both methods run every text input through trimToNull
 * first. Any bad item throws a 400 status, and because the batch runs in one transaction, that
 * also rolls back rows already upserted.
 */
package qualevex.mllink.service.category;

import java.util.Collections;
import java.util.List;

import qualevex.mllink.dto.category.ShopCategoryExcludeDTO;
import qualevex.mllink.mapper.ShopCategoryExcludeMapper;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.server.ResponseStatusException;

/**
 * 입점제외 상품 업서트 및 조회.
 */
@Service
@RequiredArgsConstructor
@Slf4j
public class ShopCategoryExcludeService {

    /**
     * Must match the 500 written in the error message below, or the message will state the wrong
     * limit.
     */
    private static final int MAX_ITEMS = 500;

    private final ShopCategoryExcludeMapper shopCategoryExcludeMapper;

    @Transactional
    public ShopCategoryExcludeDTO.BatchResponse upsertBatch(ShopCategoryExcludeDTO.BatchRequest request) {
        if (request == null || request.getItems() == null || request.getItems().isEmpty()) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "items는 필수입니다.");
        }
        if (request.getItems().size() > MAX_ITEMS) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "items는 최대 500건까지 업로드할 수 있습니다.");
        }

        // Counts items whose upsert reported at least one affected row. For example, three items
        // where one upsert returns 0 give accepted = 2.
        int accepted = 0;
        for (ShopCategoryExcludeDTO.Item item : request.getItems()) {
            String shopcd = trimToNull(item.getShopcd());
            String mapid = trimToNull(item.getMapid());
            // Values made only of spaces count as missing here, because trimToNull turns them into
            // null.
            if (shopcd == null || mapid == null) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "shopcd, mapid는 필수입니다.");
            }

            int n = shopCategoryExcludeMapper.upsert(
                    shopcd,
                    mapid,
                    trimToNull(item.getCategoryid()),
                    trimToNull(item.getReason()),
                    trimToNull(item.getGoodsNm()),
                    normalizeStatus(item.getStatus())
            );
            if (n > 0) {
                accepted++;
            }
        }

        log.info("shopcategoryexclude upsert accepted={}", accepted);
        return new ShopCategoryExcludeDTO.BatchResponse(1, "업데이트 완료", accepted);
    }

    @Transactional(readOnly = true)
    public ShopCategoryExcludeDTO.ListResponse listResolved(String shopcd) {
        // A blank shop code reaches the mapper as null rather than an empty string.
        List<ShopCategoryExcludeDTO.Row> list = shopCategoryExcludeMapper.findResolved(trimToNull(shopcd));
        // Replacing a null result keeps the count below at 0 instead of throwing on size().
        if (list == null) {
            list = Collections.emptyList();
        }
        return new ShopCategoryExcludeDTO.ListResponse(1, "조회 완료", list.size(), list);
    }

    /**
     * Matches without regard to case and returns the canonical spelling, so " ACTIVE " becomes
     * "Active". A missing or blank value becomes null, and any other text is rejected with a 400
     * status.
     */
    private String normalizeStatus(String status) {
        String s = trimToNull(status);
        if (s == null) {
            return null;
        }
        if ("active".equalsIgnoreCase(s)) {
            return "Active";
        }
        if ("resolved".equalsIgnoreCase(s)) {
            return "Resolved";
        }
        throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "status는 Active 또는 Resolved 만 허용합니다.");
    }

    private String trimToNull(String s) {
        if (s == null) {
            return null;
        }
        String t = s.trim();
        return t.isEmpty() ? null : t;
    }
}
