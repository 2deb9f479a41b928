/*
 * Holds one welcome image entry parsed from a fastjson object. fromJson copies each recognized key
 * into a new instance and skips keys whose values are empty, so absent text fields stay null and
 * absent numbers stay 0. Only some fields have getters: name, linkUrl, isFull and showTime are
 * readable only through toString.
 */
package com.dratara.app.xgapp.update2;

import com.alibaba.fastjson.JSONObject;
import com.dratara.app.xgapp.common.StringUtils;

public class WelcomeImage {

    private String keyId;
    private String name;
    private String startDate;
    private String endDate;
    private String downloadUrl;
    private String linkUrl;
    /**
     * isFull and showTime arrive in the JSON as strings and are converted with
     * StringUtils.parseInt.
     */
    private int isFull;
    private int showTime;

    public static WelcomeImage fromJson(JSONObject jsonObj){

        WelcomeImage welcomeImage = new WelcomeImage();
        try {

            // A null or empty input returns the blank instance, so this method never returns null.
            if (jsonObj == null || jsonObj.isEmpty()) {
                return welcomeImage;
            }

            // The JSON key is the lowercase "keyid", while the field is keyId.
            String keyid = jsonObj.getString("keyid");
            if (!StringUtils.isEmpty(keyid)) {
                welcomeImage.setKeyId(keyid);
            }

            String name = jsonObj.getString("name");
            if (!StringUtils.isEmpty(name)) {
                welcomeImage.setName(name);
            }

            String startDate = jsonObj.getString("startDate");
            if (!StringUtils.isEmpty(startDate)) {
                welcomeImage.setStartDate(startDate);
            }

            String endDate = jsonObj.getString("endDate");
            if (!StringUtils.isEmpty(endDate)) {
                welcomeImage.setEndDate(endDate);
            }

            String downloadUrl = jsonObj.getString("downloadUrl");
            if (!StringUtils.isEmpty(downloadUrl)) {
                welcomeImage.setDownloadUrl(downloadUrl);
            }

            String linkUrl = jsonObj.getString("linkUrl");
            if (!StringUtils.isEmpty(linkUrl)) {
                welcomeImage.setLinkUrl(linkUrl);
            }

            String isFull = jsonObj.getString("isFull");
            if (!StringUtils.isEmpty(isFull)) {
                welcomeImage.setFull(StringUtils.parseInt(isFull));
            }

            String showTime = jsonObj.getString("showTime");
            if (!StringUtils.isEmpty(showTime)) {
                welcomeImage.setShowTime(StringUtils.parseInt(showTime));
            }
        } catch (Exception e) {
            // Any failure during parsing is only printed, and the partly filled object is still
            // returned, with the remaining fields left at their defaults.
            e.printStackTrace();
        }

        return welcomeImage;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getEndDate() {
        return endDate;
    }

    public String getKeyId() {
        return keyId;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public void setFull(int full) {
        this.isFull = full;
    }

    public void setKeyId(String keyid) {
        this.keyId = keyid;
    }

    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setShowTime(int showTime) {
        this.showTime = showTime;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    /**
     * Prints every field, including the ones that have no getter.
     */
    @Override
    public String toString() {
        return "WellcomeImage [keyid=" + keyId + ", name= "+ name + ", startDate=" + startDate + ", endDate=" + endDate + ", downloadUrl="
                + downloadUrl + " , linkUrl=" + linkUrl + ", isFull=" + isFull + ", showTime=" + showTime + "]";
    }

}
