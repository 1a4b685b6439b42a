/*
 * Image attachment holding a url, a file type that defaults to image/jpeg and a cache string. The
 * constructor tags it Type.image so AttachExtension writes it as an image element.
 */
package com.zalletix.xmpp.qa;

public class Image extends Attach {
    String url;
    String fileType = "image/jpeg";
    String cache;

    public Image() {
        type = Type.image;
    }

    public String getUrl() {
        return url;
    }

    public String getFileType() {
        return fileType;
    }

    public String getCache() {
        return cache;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setCache(String cache) {
        this.cache = cache;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }
}
