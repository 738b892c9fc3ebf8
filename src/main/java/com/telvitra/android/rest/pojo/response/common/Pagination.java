/*
 * Paging block shared by the list answers; it carries only a total.
 */
package com.telvitra.android.rest.pojo.response.common;

public class Pagination {

    private int total;

    public int getTotal() {
        return total;
    }
}
