package com.alviLia.Pojo;

import android.net.Uri;

/**
 * A picked photo: its file name, its uri and its image as Base64 text.
 */
public class FilePickPojo {

    private String name;
    private Uri uri;
    private String image;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
