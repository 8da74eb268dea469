/*
 * Fetches a URL with a GET and writes the whole response body to a file named by a relative path
 * under the app's files directory. The file is written in parseNetworkResponse on Volley's worker
 * thread, and deliverResponse later hands the File to the listener. A write failure becomes a
 * VolleyError sent to the same listener's error side.
 */
package com.teltarel.rxpharmacy.request;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Downloads a file into the app's files directory
 */
public class FileDownloadRequest extends Request<File> {

    private final Response.Listener<File> listener;
    private Context context;
    private String destination ;

    /**
     * One object serves as both success and error listener, so the constructor can also pass it to
     * the base as the error listener.
     */
    public interface DownloadListener extends Response.ErrorListener, Response.Listener<File> {}

    public FileDownloadRequest(Context c,
                               String url,
                               String destination,
                               DownloadListener l) {
        super(Method.GET, url, l);

        if(TextUtils.isEmpty(destination)) {
            throw new IllegalArgumentException("No destination specified");
        }
        this.listener = l;
        // The application context is kept so the request holds no reference to a shorter-lived
        // caller context.
        this.context = c.getApplicationContext();
        this.destination = destination;
    }

    @Override
    protected Response<File> parseNetworkResponse(NetworkResponse response) {

        File destFile = getDestinationFile(context, this.destination);
        // FileOutputStream truncates an existing file, so a repeat download replaces it;
        // try-with-resources closes the stream on both paths.
        try (FileOutputStream out = new FileOutputStream(destFile)) {
            out.write(response.data);

        } catch(IOException e) {
            return Response.error(new VolleyError(e));
        }

        return Response.success(destFile, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(File result) {
        listener.onResponse(result);
    }

    /**
     * @return The destination file inside the app's files directory
     */
    public static File getDestinationFile(Context c, String destination) {
        // Static, so other code can locate a finished download from the same relative name without
        // a request object.
        File dir = c.getApplicationContext().getFilesDir();
        return new File(dir, destination);
    }
}
