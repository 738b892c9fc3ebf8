/*
 * One page of earnings entries, each a Datum, with the shared Pagination block giving the total.
 */
package com.telvitra.android.rest.pojo.response.common.get_earnings_pojo;

import com.telvitra.android.rest.pojo.response.common.Pagination;

import java.util.List;

public class GetEarningsPojo {

    private List<Datum> data;
    private Pagination pagination;

    public List<Datum> getData() {
        return data;
    }

    public Pagination getPagination() {
        return pagination;
    }
}
