/*
 * Checks two document helpers. One turns a string of "type|member" pairs into a map and matches a
 * document's dimensions against the members chosen on a page. The other expands the organization
 * range saved in a page cache into organization numbers and caches the result under another key.
 */
package kd.fi.bcm.formplugin.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IPageCache;
import kd.bos.launcher.Launcher;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 文档的维度串与页面维度过滤。
 */
class DocumentUtilsTest {

    @Test
    void dimensionStringsAndPageFilter() {
        // The lowercase "entity" key is read back as "Entity". The "bad" item has no separator and
        // is dropped, which leaves two entries.
        Map<String, String> dims = DocumentUtils.parseDocDimension("entity|C01,Year|FY2025,bad");
        assertEquals("C01", dims.get("Entity"));
        assertEquals(2, dims.size());

        DynamicObject doc = BusinessDataServiceHelper.newDynamicObject("bcm_docmodel");
        doc.set("dims", "Entity|C01,Period|M_M01");
        Map<String, Object> page = new HashMap<>();
        page.put("Period", "M_M01");
        page.put("Year", "FY2026");
        // The same document and page match when the flag is false and fail when it is true. Period
        // agrees on both sides, Entity is only on the document and Year is only on the page.
        assertTrue(DocumentUtils.isMatchDimMems(doc, page, false));
        assertFalse(DocumentUtils.isMatchDimMems(doc, page, true));
        // A page value may be a set of members. Once Entity is {C02}, the document's C01 falls
        // outside it and the match fails.
        page.put("Entity", new java.util.HashSet<>(Arrays.asList("C02")));
        assertFalse(DocumentUtils.isMatchDimMems(doc, page, false));
    }

    @Test
    void orgFilterExpandsTheChosenRangeAndIsCached() {
        IPageCache cache = Launcher.open("bcm_doc_manage", null).view().getPageCache();
        cache.put("entitys", "[{\"id\":\"1002\",\"scope\":\"50\"}]");
        Set<String> orgs = DocumentUtils.getSelectOrgs(cache, 1L);
        assertEquals(new java.util.HashSet<>(Arrays.asList("G01", "C01", "C02")), orgs);
        assertTrue(cache.get("selectentitys") != null);
    }
}
