/*
 * Sends one file and some form fields to a url as a multipart/form-data POST, streaming the file
 * in 8 KB chunks while a listener hears the progress and may stop the upload. The answer is read
 * whole and parsed as JSON, and failures that leave no answer become a failure object instead of
 * an exception.
 */
package com.dalviria.redant.rautils.Utils;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Network {

    /**
     * Must not be null: interupt is asked before each chunk, percent_step is the least gain in
     * percent between onProgress calls, and onFinish gets the status and raw body only once an
     * answer is read.
     */
    public interface FileUploadListener
    {
        void onProgress(long processsize, double percentage);
        double percent_step();
        boolean interupt();
        void onFinish(int responseCode, String response);
    }

    /**
     * POSTs params as form fields and the file at path as the file part "file" of a
     * multipart/form-data request, and returns the answer as JSON: an empty object when the answer
     * isn't a JSON object, and {"result": -1, "msg": why} when there is no answer (the file can't
     * be read, the server can't be reached, the listener interrupted the upload).
     */
    public static JSONObject uploadFileJSON(String path, String url, Bundle params, FileUploadListener listener)
    {
        // Written as "--" plus the boundary before each part, and with a trailing "--" after the
        // last part.
        String boundary = "----RAUpload" + System.currentTimeMillis();
        File file = new File(path);
        HttpURLConnection conn = null;
        try (InputStream in = new FileInputStream(file)) {
            StringBuilder head = new StringBuilder();
            if (params != null) {
                for (String key : params.keySet()) {
                    head.append("--").append(boundary).append("\r\n")
                            .append("Content-Disposition: form-data; name=\"").append(key).append("\"\r\n\r\n")
                            .append(params.get(key)).append("\r\n");
                }
            }
            // The file part follows every field; its header ends with the blank line that comes
            // before the raw bytes.
            head.append("--").append(boundary).append("\r\n")
                    .append("Content-Disposition: form-data; name=\"file\"; filename=\"").append(file.getName()).append("\"\r\n")
                    .append("Content-Type: application/octet-stream\r\n\r\n");
            byte[] headBytes = head.toString().getBytes("UTF-8");
            byte[] tailBytes = ("\r\n--" + boundary + "--\r\n").getBytes("UTF-8");
            long total = file.length();

            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            // streamed as it is read, not buffered whole, so progress and interruption are real
            conn.setFixedLengthStreamingMode(headBytes.length + total + tailBytes.length);
            OutputStream out = conn.getOutputStream();
            out.write(headBytes);

            byte[] buf = new byte[8192];
            long sent = 0;
            double reported = 0;
            int n;
            // With percent_step 10 and a 20000-byte file read in full 8192-byte chunks, 40.96 and
            // 81.92 are reported, then 100.0 because sent equals total. An empty file skips the
            // loop, so a total of 0 is never divided by.
            while ((n = in.read(buf)) != -1) {
                if (listener.interupt())
                    return failure("upload interrupted");
                out.write(buf, 0, n);
                sent += n;
                double percentage = sent * 100.0 / total;
                if (percentage - reported >= listener.percent_step() || sent == total) {
                    reported = percentage;
                    listener.onProgress(sent, percentage);
                }
            }
            out.write(tailBytes);
            out.close();

            int code = conn.getResponseCode();
            // The error stream may be null; then the response is "", which JSONObject rejects, so
            // the result is an empty object.
            InputStream body = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            while (body != null && (n = body.read(buf)) != -1) {
                bytes.write(buf, 0, n);
            }
            String response = bytes.toString("UTF-8");
            listener.onFinish(code, response);
            try {
                return new JSONObject(response);
            } catch (JSONException e) {
                return new JSONObject();
            }
        } catch (IOException e) {
            // A bad url, a refused connection or an unreadable file lands here, giving for example
            // "upload failed: java.net.ConnectException: ...".
            return failure("upload failed: " + e);
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }

    /**
     * put declares the checked JSONException, hence the catch.
     */
    private static JSONObject failure(String msg)
    {
        JSONObject result = new JSONObject();
        try {
            result.put("result", -1);
            result.put("msg", msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }
}
