/*
 * Collects what one HTTP request needs: URL, method, headers, string parameters and upload parts.
 * It turns these into a query string or a request body. getEntity sends them as a multipart body
 * when any part exists, or as a URL-encoded form otherwise, and caches the result. idString
 * accumulates the URL plus each key with its value or file name. allocateID hashes idString into
 * the id, and equals compares by that id.
 */
package com.mj.ahttp;

import android.text.TextUtils;

import com.mj.ahttp.apachebase.ByteArrayPart;
import com.mj.ahttp.apachebase.FilePart;
import com.mj.ahttp.apachebase.Part;
import com.mj.ahttp.apachebase.StringPart;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpEntity;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class RequestParameter {
    /**
     * POST 方法
     */
    public static final int POST = 1;
    /**
     * GET 方法
     */
    public static final int GET = 2;
    /**
     * PUT 方法
     */
    public static final int PUT = 3;
    /**
     * DELETE 方法
     */
    public static final int DELETE = 4;
    public static final int HEAD = 5;

    public static final int NORMAL = 0;
    /**
     * 编码方式
     */
    private static String ENCODING = "UTF-8";

    /**
     * ConcurrentHashMap rejects null keys and values, hence the null checks in put. Its iteration
     * order is unspecified, so query and form parameter order may differ from insertion order.
     */
    private ConcurrentHashMap<String, String> urlParams = null;

    private ArrayList<Part> miniPart = null;
    /**
     * 请求方法
     */
    private int method = GET;
    /**
     * 优先级
     */
    private int priority = NORMAL;
    /**
     * 请求地址
     */
    private String url = null;

    // 请求参数字符，提取参数键值对作为ID
    private String idString = null;

    // ID ,根据不同的参数设置，可以作为唯一的请求ID
    private int id = -1;

    /**
     * Holds either a body given to setEntity or the one getEntity built and cached.
     */
    private HttpEntity entity;

    /**
     * Created on the first addHead call, so getHead returns null until then.
     */
    private Map<String, String> head;


    private IOBufferListener ioListener;

    protected HTTPRequest request;


    private RequestParameter() {
        urlParams = new ConcurrentHashMap<String, String>();
        miniPart = new ArrayList<Part>();
    }


    public static RequestParameter build(String url) {
        return build(url, null);
    }


    /**
     * Returns null for a null or empty url. Entries from source are stored through put, then
     * idString is set to the url followed by each key and value: url "u" with {k=v} gives "ukv".
     */
    public static RequestParameter build(String url, Map<String, String> source) {
        if (!TextUtils.isEmpty(url)) {
            RequestParameter rp = new RequestParameter();
            rp.url = url;
            StringBuffer sb = new StringBuffer(rp.url);
            if (source != null) {
                for (Map.Entry<String, String> entry : source.entrySet()) {
                    rp.put(entry.getKey(), entry.getValue());
                    sb.append(entry.getKey() + entry.getValue());
                }
            }
            rp.idString = sb.toString();
            return rp;
        }
        return null;
    }

    protected void setIOListener(IOBufferListener ioListener) {
        this.ioListener = ioListener;
    }

    /**
     * Returns -1 when idString is empty; otherwise it stores and returns idString's hash. The id
     * stays -1 until this or setId runs.
     */
    public int allocateID() {
        if (TextUtils.isEmpty(idString))
            return -1;
        else {
            id = idString.hashCode();
            return id;
        }
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    /**
     * A null key or value is ignored. Otherwise the pair replaces any earlier value for that key,
     * and key+value is appended to idString.
     */
    public void put(String key, String value) {
        if (key != null && value != null) {
            urlParams.put(key, value);
            idString += key + value;
        }
    }

    /**
     * Appends the key and the file name to idString: key "a" with file "x.png" adds "ax.png".
     */
    public void put(String key, File file) throws FileNotFoundException {
        miniPart.add(new FilePart(key, file, null, "UTF-8"));
        idString += key + file.getName();
    }

    /**
     * key is only checked for null; each entry is stored under its own key, with no prefix.
     */
    public void put(String key, Map<String, String> source) {
        if (key != null && source != null) {
            for (Map.Entry<String, String> entry : source.entrySet()) {
                put(entry.getKey(), entry.getValue());
            }
        }
    }

    public void put(String key, InputStream stream) {
        put(key, stream, "file" + System.currentTimeMillis());
    }

    public void put(String key, InputStream stream, String fileName) {
        put(key, stream, fileName, null);
    }

    public void put(String key, InputStream stream, String fileName,
                    String contentType) {
        // The whole stream is read into memory first. On IOException the trace is printed, and
        // neither miniPart nor idString changes.
        if (key != null && stream != null) {
            try {
                miniPart.add(new ByteArrayPart(key, fileName, InputStreamToByte(stream)));
                idString += key + fileName;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public String get(String key) {
        return urlParams.get(key);
    }

    //将inputSteam的流信息读取到二进制数组byte[]中
    private byte[] InputStreamToByte(InputStream is) throws IOException {
        // Reads 4096-byte chunks until read returns -1 and leaves the stream open for its owner to
        // close.
        ByteArrayOutputStream byteArrOut = new ByteArrayOutputStream();
        byte[] temp = new byte[4096];
        int len = 0;
        while ((len = is.read(temp)) != -1) {
            byteArrOut.write(temp, 0, len);
        }
        byteArrOut.flush();
        byte[] bytes = byteArrOut.toByteArray();
        return bytes;
    }

    public void remove(String key) {
        String value = urlParams.get(key);
        if (value != null) {
            // String.replace strips every occurrence: with key "a", value "b" and idString
            // "uabxab", the result is "ux".
            idString = idString.replace(key + value, "");
            urlParams.remove(key);
        } else if (miniPart.size() > 0) {
            Iterator<Part> iterator = miniPart.iterator();
            while (iterator.hasNext()) {
                Part part = iterator.next();
                if (part.getName().equals(key)) {
                    // 如果是URLParams里没有该预包含该项，那么一定在map里包含有一个值
                    if (part instanceof FilePart) {
                        idString = idString.replace(key + ((FilePart) part).getFileName(), "");
                        iterator.remove();
                    }
                }

            }
        }
    }

    public String toString() {
        StringBuilder result = new StringBuilder();
        for (Map.Entry<String, String> entry : urlParams.entrySet()) {
            if (result.length() > 0) {
                result.append("&");
            }
            result.append(entry.getKey());
            result.append("=");
            result.append(entry.getValue());
        }

        Iterator<Part> iterator = miniPart.iterator();
        while (iterator.hasNext()) {
            Part part = iterator.next();
            result.append(part.getName());
            result.append("=");
            result.append("FILE");
        }

        return result.toString();
    }

    public void setEntity(HttpEntity entity) {
        this.entity = entity;
    }

    public HttpEntity getEntity() {
        // A body set earlier, by setEntity or a previous call, is returned as is, so parameters or
        // parts added after the first call do not change it.
        if (this.entity != null) {
            return this.entity;
        } else if (miniPart.size() > 0) {
            // 将用户传入的FILE文件以及参数写到一块
            ArrayList<Part> list = new ArrayList<Part>();
            // String parameters become StringParts placed ahead of the upload parts, so every
            // field precedes the files in the body.
            for (Map.Entry<String, String> entry : urlParams.entrySet()) {
                list.add(new StringPart(entry.getKey(), entry.getValue(), "UTF-8"));
            }

            for (Part part : miniPart) {
                list.add(part);
            }
            Part[] parts = new Part[list.size()];
            parts = list.toArray(parts);
            // 转化为文件流
            ProgressMultipartEntity multipartEntity = new ProgressMultipartEntity(parts, this);
            // The listener is attached only if it was set before this first build.
            if (ioListener != null) {
                multipartEntity.setIOListener(ioListener);
            }
            this.entity = multipartEntity;
            return this.entity;
        } else {
            try {

                // With no parts, the string parameters become a form-encoded body in ENCODING. If
                // that encoding is unsupported, the trace is printed and null is returned.
                this.entity = new UrlEncodedFormEntity(getParamsList(), ENCODING);
                return this.entity;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return this.entity;
    }

    public boolean isFile() {
        return miniPart.size() > 0;
    }

    private List<BasicNameValuePair> getParamsList() {
        List<BasicNameValuePair> lparams = new LinkedList<BasicNameValuePair>();
        for (Map.Entry<String, String> entry : urlParams.entrySet()) {
            lparams.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
        }
        return lparams;
    }

    public void addHead(String header, String value) {
        if (head == null)
            head = new HashMap<String, String>();
        head.put(header, value);
    }

    public Map<String, String> getHead() {
        return head;
    }

    public void addHeads(Map<String, String> _head) {
        for (Map.Entry<String, String> entry : _head.entrySet()) {
            addHead(entry.getKey(), entry.getValue());
        }
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public int getMethod() {
        return method;
    }

    /**
     * Any value outside 1 to 5 yields "UNKNOWN".
     */
    public String getMethodString() {
        String name;
        switch (method) {
            case POST:
                name = "POST";
                break;
            case GET:
                name = "GET";
                break;
            case PUT:
                name = "PUT";
                break;
            case DELETE:
                name = "DELETE";
                break;
            case HEAD:
                name = "HEAD";
                break;
            default:
                name = "UNKNOWN";
        }
        return name;
    }

    public void setMethod(int method) {
        this.method = method;
    }

    public String getUrlWithQueryString() {
        // Appends "?" and the form-encoded parameters: url "u" with {q=a b} gives "u?q=a+b". With
        // no parameters the bare url is returned.
        if (urlParams.size() > 0) {
            String url = this.url + "?"
                    + URLEncodedUtils.format(getParamsList(), ENCODING);
            return url;
        }
        return this.url;
    }

    @Override
    public boolean equals(Object o) {
        // Equality depends on id alone, so two parameters without assigned ids both hold -1 and
        // compare equal.
        if (o instanceof RequestParameter) {
            return this.id == ((RequestParameter) o).id;
        }
        return false;
    }

    public void cancel() {
        // Clearing the reference after cancelling makes a second call a no-op.
        if (request != null) {
            request.cancel();
            request = null;
        }
    }
}
