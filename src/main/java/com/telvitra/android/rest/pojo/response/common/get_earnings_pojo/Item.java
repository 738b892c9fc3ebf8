/*
 * The item of an earnings entry; only its name is carried.
 */
package com.telvitra.android.rest.pojo.response.common.get_earnings_pojo;

public class Item {

    private String name;

    public String getName() {
        return name;
    }
}
