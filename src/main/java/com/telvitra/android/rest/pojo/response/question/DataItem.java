/*
 * One entry of the question list: a numeric id and a name.
 */
package com.telvitra.android.rest.pojo.response.question;

public class DataItem {

    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
