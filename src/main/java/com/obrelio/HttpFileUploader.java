package com.obrelio;

import android.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts one file as multipart/form-data, under the field "uploadedfile" with the file's own
 * name, to the given URL.
 */
public class HttpFileUploader {
    String urlString;
    String fileName;

    HttpFileUploader(String urlString, String fileName) {
        this.urlString = urlString;
        this.fileName = fileName;
    }

    /**
     * Returns the server's HTTP status, or 0 when the file or the connection fails. Runs on the
     * caller's thread, so it must not be called on the main thread.
     */
    int doStart(FileInputStream fileInputStream) {
        String boundary = "*****" + System.currentTimeMillis();
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(urlString).openConnection();
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
            DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
            dos.writeBytes("--" + boundary + "\r\n");
            dos.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\";filename=\"" + new File(fileName).getName() + "\"\r\n\r\n");
            byte[] buffer = new byte[4096];
            int read;
            while ((read = fileInputStream.read(buffer)) > 0) {
                dos.write(buffer, 0, read);
            }
            dos.writeBytes("\r\n--" + boundary + "--\r\n");
            dos.flush();
            fileInputStream.close();
            int status = conn.getResponseCode();
            InputStream is = status < 400 ? conn.getInputStream() : conn.getErrorStream();
            while (is != null && is.read(buffer) > 0) {
            }
            dos.close();
            return status;
        } catch (Exception e) {
            Log.e("myApp", "Upload " + fileName + ": " + e.getMessage());
            return 0;
        }
    }
}
