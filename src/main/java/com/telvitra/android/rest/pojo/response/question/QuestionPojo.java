/*
 * One page of question entries, each an id and name in DataItem, with the shared Pagination block
 * for the total.
 */
package com.telvitra.android.rest.pojo.response.question;

import com.telvitra.android.rest.pojo.response.common.Pagination;

import java.util.List;

public class QuestionPojo {

    private List<DataItem> data;
    private Pagination pagination;

    public List<DataItem> getData() {
        return data;
    }

    public Pagination getPagination() {
        return pagination;
    }
}
