/*
 * Parses a small nested category payload with Gson and checks what build() adds on top of it.
 * Before build, only the top-level category list exists and the flat list is null. After build,
 * the tree is flattened depth first with each parent before its children, and a map by id links
 * each child to its parent.
 */
package com.fensara.mapsdk.cms.model.sands;

import static org.junit.Assert.*;

import com.google.gson.Gson;

import org.junit.Test;

import java.util.ArrayList;

public class SandsResponseDataTest {
    /**
     * Tree: 1 has children 2 and 3, 2 has child 4, and the second top-level entry 5 has no name,
     * parent or children.
     */
    private static final String PAYLOAD = "{\"platformId\":3,"
            + "\"category\":[{\"id\":1,\"name\":[{\"language_id\":1,\"content\":\"Shopping\"}],"
            + "  \"subcategory\":[{\"id\":2,\"parentId\":1,\"subcategory\":[{\"id\":4,\"parentId\":2}]},{\"id\":3,\"parentId\":1}]},"
            + " {\"id\":5}],"
            + "\"tags\":[{\"id\":1}],\"language\":[{\"id\":1}]}";

    @Test
    public void parsedPayloadIsFlattenedParentFirstAndLinked() {
        SandsResponseData data = new Gson().fromJson(PAYLOAD, SandsResponseData.class);
        // Ids are parsed as doubles, so they are compared with a tolerance of 0.
        assertEquals(3, data.getPlatformId(), 0);
        assertEquals(2, data.getCategory().size());
        // The flat list is only built by build(), so it is null right after parsing.
        assertNull(data.getFlattenPoiCategories());

        data.build();
        ArrayList<Category> flat = data.getFlattenPoiCategories();
        double[] ids = new double[flat.size()];
        for (int i = 0; i < ids.length; i++) ids[i] = flat.get(i).getId();
        // Depth first with the parent first: 1, then 2 and its child 4, then 3, then the second
        // root 5.
        assertArrayEquals(new double[]{1, 2, 4, 3, 5}, ids, 0);
        assertEquals("Shopping", data.getPoiCategoryMap().get(1).getName().get(0).getContent());
        assertSame(data.getPoiCategoryMap().get(2), data.getPoiCategoryMap().get(4).getParentPoiCategory());
        assertSame(data.getPoiCategoryMap().get(1), data.getPoiCategoryMap().get(3).getParentPoiCategory());
        assertNull(data.getPoiCategoryMap().get(5).getParentPoiCategory());
    }
}
