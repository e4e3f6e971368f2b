/*
 * MyBatis mapper for the shop_category_exclude table. upsert writes one exclusion, and
 * findResolved reads rows whose status is Resolved, optionally for a single shop.
 */
package qualevex.mllink.mapper;

import java.util.List;

import qualevex.mllink.dto.category.ShopCategoryExcludeDTO;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface ShopCategoryExcludeMapper {

    /**
     * ON DUPLICATE KEY UPDATE is MySQL syntax: a row that repeats an existing unique key updates
     * that row instead of adding a new one. A new row without a status is stored as Active. An
     * update without a status keeps the stored status, while categoryid, reason and goods_nm are
     * replaced with the new values. The controller test relies on this for a repeated shopcd and
     * mapid. Returns the affected-row count.
     */
    @Insert("INSERT INTO shop_category_exclude (shopcd, mapid, categoryid, reason, goods_nm, status) "
            + "VALUES (#{shopcd}, #{mapid}, #{categoryid}, #{reason}, #{goodsNm}, COALESCE(#{status}, 'Active')) "
            + "ON DUPLICATE KEY UPDATE categoryid = VALUES(categoryid), reason = VALUES(reason), "
            + "goods_nm = VALUES(goods_nm), status = COALESCE(#{status}, status)")
    int upsert(@Param("shopcd") String shopcd,
               @Param("mapid") String mapid,
               @Param("categoryid") String categoryid,
               @Param("reason") String reason,
               @Param("goodsNm") String goodsNm,
               @Param("status") String status);

    /**
     * The script's if tag adds the shop filter only when shopcd is non-null, so null returns
     * resolved rows from every shop, sorted by shopcd and then mapid.
     */
    @Select("<script>SELECT shopcd, mapid, categoryid, reason, goods_nm, status FROM shop_category_exclude "
            + "WHERE status = 'Resolved' <if test='shopcd != null'>AND shopcd = #{shopcd}</if> "
            + "ORDER BY shopcd, mapid</script>")
    List<ShopCategoryExcludeDTO.Row> findResolved(@Param("shopcd") String shopcd);
}
