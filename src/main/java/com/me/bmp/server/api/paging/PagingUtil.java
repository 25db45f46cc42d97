package com.me.bmp.server.api.paging;

import org.json.JSONObject;

/**
 * One page of a list: page numbers start at 1, and the start index is the 0-based offset of the
 * page's first row.
 */
public class PagingUtil {

    private final int page;
    private final int limit;

    public PagingUtil(int page, int limit) {
        if (page < 1 || limit < 1) {
            throw new IllegalArgumentException("page and limit must be positive");
        }
        this.page = page;
        this.limit = limit;
    }

    public int getPage() {
        return page;
    }

    public int getLimit() {
        return limit;
    }

    public int getStartIndex() {
        return (page - 1) * limit;
    }

    /**
     * The paging block of a list response for the given total count.
     */
    public JSONObject getPagingJSON(int total) {
        JSONObject paging = new JSONObject();
        paging.put("total", total);
        paging.put("page", page);
        paging.put("limit", limit);
        return paging;
    }
}
