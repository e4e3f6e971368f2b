/*
 * Groups the request and response shapes for shop category exclusions. Lombok @Data generates
 * getters, setters, equals, hashCode and toString, and @AllArgsConstructor adds a constructor that
 * takes the fields in declaration order.
 */
package qualevex.mllink.dto.category;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

public class ShopCategoryExcludeDTO {

    /**
     * Body of a batch upsert. The controller test expects 400 for an empty list and for more than
     * 500 items.
     */
    @Data
    public static class BatchRequest {
        private List<Item> items;
    }

    @Data
    public static class Item {
        private String shopcd;
        private String mapid;
        private String categoryid;
        private String reason;
        private String goodsNm;
        private String status;
    }

    /**
     * Built in field order. The tests expect result 1 and accepted equal to the number of items
     * sent.
     */
    @Data
    @AllArgsConstructor
    public static class BatchResponse {
        private int result;
        private String message;
        private int accepted;
    }

    @Data
    @AllArgsConstructor
    public static class ListResponse {
        private int result;
        private String message;
        private int count;
        private List<Row> list;
    }

    /**
     * One row returned by findResolved. Its fields are the same as Item's.
     */
    @Data
    public static class Row {
        private String shopcd;
        private String mapid;
        private String categoryid;
        private String reason;
        private String goodsNm;
        private String status;
    }
}
