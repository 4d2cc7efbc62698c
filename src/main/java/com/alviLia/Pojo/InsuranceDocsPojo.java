/*
 * Plain holder for one document entry, with getters and setters and no checks.
 */
package com.alviLia.Pojo;

/**
 * One document type, with its uploaded image (URL-safe Base64) once there is one.
 */
public class InsuranceDocsPojo {

    private String docType;
    /**
     * A primitive int, so it reads 0 until set.
     */
    private int docid;
    private String bitmapImg;
    /**
     * False until setAdded(true); bitmapImg is null until set, and nothing here ties the two
     * together.
     */
    private boolean added;

    public String getDocType() {
        return docType;
    }

    public void setDocType(String docType) {
        this.docType = docType;
    }

    public int getDocid() {
        return docid;
    }

    public void setDocid(int docid) {
        this.docid = docid;
    }

    public String getBitmapImg() {
        return bitmapImg;
    }

    public void setBitmapImg(String bitmapImg) {
        this.bitmapImg = bitmapImg;
    }

    public boolean getAdded() {
        return added;
    }

    public void setAdded(boolean added) {
        this.added = added;
    }
}
