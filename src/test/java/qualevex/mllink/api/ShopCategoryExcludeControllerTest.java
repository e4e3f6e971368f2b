/*
 * MockMvc tests of the shop category exclusion API. POST /api/v1/shopCategoryExclude upserts a
 * batch of items, and GET /api/v1/shopCategoryExclude/resolved lists rows whose status is
 * Resolved. @Transactional rolls back each test's writes, and a shop code built from
 * System.nanoTime keeps this test's rows apart from other data in the table. The tests cover an
 * insert followed by an in-place update, listing across all shops, and four batch checks whose
 * messages come back as the HTTP status reason.
 */
package qualevex.mllink.api;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.transaction.annotation.Transactional;

@SpringBootTest(properties = "mlink.ai.storage-root=target/test-storage")
@AutoConfigureMockMvc
@Transactional
class ShopCategoryExcludeControllerTest {

    @Autowired
    MockMvc mvc;

    /**
     * JUnit creates a new instance for each test, so each test gets its own code. One test also
     * uses the code plus X as a second shop.
     */
    private final String shop = "T" + System.nanoTime();

    @Test
    void upsertAddsThenUpdatesTheSameRowInPlace() throws Exception {
        // M1 is sent with lowercase resolved and M2 with no status. The test later expects M1
        // listed as Resolved and M2 absent, because M2 is stored as Active.
        upsert("[{\"shopcd\":\"" + shop + "\",\"mapid\":\"M1\",\"goodsNm\":\"컵\",\"status\":\"resolved\"},"
                + "{\"shopcd\":\"" + shop + "\",\"mapid\":\"M2\"}]")
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.result").value(1))
                .andExpect(jsonPath("$.message").value("업데이트 완료"))
                .andExpect(jsonPath("$.accepted").value(2));

        // 두 번째 호출: 같은 shopcd+mapid는 새 행이 아니라 갱신되고, status가 없으면 기존 값을 유지한다.
        upsert("[{\"shopcd\":\"" + shop + "\",\"mapid\":\"M1\",\"reason\":\"brand\"}]")
                .andExpect(jsonPath("$.accepted").value(1));

        // The second call changed only the reason to brand and kept the status, so exactly one
        // resolved row remains for this shop.
        mvc.perform(get("/api/v1/shopCategoryExclude/resolved").param("shopcd", shop))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.message").value("조회 완료"))
                .andExpect(jsonPath("$.count").value(1))
                .andExpect(jsonPath("$.list[0].mapid").value("M1"))
                .andExpect(jsonPath("$.list[0].reason").value("brand"))
                .andExpect(jsonPath("$.list[0].status").value("Resolved"));
    }

    @Test
    void listResolvedWithoutShopGivesAllShops() throws Exception {
        upsert("[{\"shopcd\":\"" + shop + "\",\"mapid\":\"M1\",\"status\":\"Resolved\"},"
                + "{\"shopcd\":\"" + shop + "X\",\"mapid\":\"M1\",\"status\":\"Resolved\"},"
                + "{\"shopcd\":\"" + shop + "X\",\"mapid\":\"M2\",\"status\":\"Active\"}]")
                .andExpect(status().isOk());

        // Without shopcd, resolved rows from every shop come back. Other data may be present, so
        // the filters check membership and that no non-Resolved row appears, rather than a count.
        mvc.perform(get("/api/v1/shopCategoryExclude/resolved"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.list[?(@.shopcd == '" + shop + "')]").isNotEmpty())
                .andExpect(jsonPath("$.list[?(@.shopcd == '" + shop + "X' && @.mapid == 'M1')]").isNotEmpty())
                .andExpect(jsonPath("$.list[?(@.status != 'Resolved')]").isEmpty());
    }

    @Test
    void upsertRefusesBadBatches() throws Exception {
        // Builds 501 items, indices 0 to 500, one over the 500-item limit.
        StringBuilder tooMany = new StringBuilder("[");
        for (int i = 0; i <= 500; i++) {
            tooMany.append(i == 0 ? "" : ",").append("{\"shopcd\":\"").append(shop).append("\",\"mapid\":\"").append(i).append("\"}");
        }
        // Each case pairs a batch with its expected reason: an empty list, 501 items, a missing
        // mapid, and a status that is neither Active nor Resolved.
        String[][] cases = {
                {"[]", "items는 필수입니다."},
                {tooMany + "]", "items는 최대 500건까지 업로드할 수 있습니다."},
                {"[{\"shopcd\":\"" + shop + "\"}]", "shopcd, mapid는 필수입니다."},
                {"[{\"shopcd\":\"" + shop + "\",\"mapid\":\"M9\",\"status\":\"Gone\"}]", "status는 Active 또는 Resolved 만 허용합니다."}};
        for (String[] c : cases) {
            // reason matches the HTTP status reason, not a JSON field.
            upsert(c[0]).andExpect(status().isBadRequest()).andExpect(status().reason(c[1]));
        }
    }

    /**
     * Wraps the given JSON array as items and posts it.
     */
    private ResultActions upsert(String items) throws Exception {
        return mvc.perform(post("/api/v1/shopCategoryExclude")
                .contentType(MediaType.APPLICATION_JSON)
                .content("{\"items\":" + items + "}"));
    }
}
