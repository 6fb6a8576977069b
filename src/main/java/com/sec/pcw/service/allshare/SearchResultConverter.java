/*
 * Wraps one page of search hits in a result OK object. Its items come from ErrorResponder.toJson,
 * so any folders among them get BrowseCache ids.
 */
package com.sec.pcw.service.allshare;

import com.sec.android.allshare.Item;
import com.sec.android.allshare.media.SearchCriteria;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/** A page of search results as JSON {"result":"OK","keyword","offset","endOfItems","total","count","items"}. */
public class SearchResultConverter {

    public static String convert(ArrayList<Item> items, SearchCriteria criteria, int offset, boolean end, int total) {
        try {
            // count is the size of this page, while total is the caller's overall hit count. A
            // null criteria leaves out keyword, since org.json drops null values.
            return new JSONObject().put("result", "OK").put("keyword", criteria == null ? null : criteria.getKeyword())
                    .put("offset", offset).put("endOfItems", end).put("total", total).put("count", items.size())
                    .put("items", ErrorResponder.toJson(items)).toString();
        } catch (JSONException e) {
            return null;
        }
    }
}
