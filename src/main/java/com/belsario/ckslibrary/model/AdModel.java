/*
 * Holds the image and link URLs of one ad. Gson fills the fields by matching key names, and a
 * field stays null when its key is absent.
 */
package com.belsario.ckslibrary.model;

/**
 * One entry of the full-screen ad list that ad2_api.php returns, read by Gson.
 */
public class AdModel {

    private String imgUrl;
    private String linkUrl;

    public String getImgUrl() {
        return imgUrl;
    }

    public String getLinkUrl() {
        return linkUrl;
    }
}
