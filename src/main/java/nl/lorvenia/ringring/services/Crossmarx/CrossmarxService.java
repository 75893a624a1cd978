/*
 * Switches sensing on or off on the remote portal by sending an HTTP GET to a fixed URL with the
 * caller's session cookie, from an Android background thread. Each of the two nested tasks is
 * started with execute(cookie); it builds the request, runs it on a new client and discards the
 * response body, so callers learn nothing of success or failure.
 */
package nl.lorvenia.ringring.services.Crossmarx;

import android.os.AsyncTask;

import java.io.IOException;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class CrossmarxService {
    public static final String HOME_URL = "https://portal.example//home.vm?appName=ringring";

    public static final String SENSING_OFF_URL = "https://portal.example//sensingOff.vm?appName=ringring";
    public static final String SENSING_ON_URL = "https://portal.example//sensingOn.vm?appName=ringring";


    public static final String LOGOUT_URL = "https://portal.example//engine?service=session&cmd=logout&succeeded=/home.vm";

     public static class EnableCookieHandler extends AsyncTask<String, Void, Void> {
            @Override
            protected Void doInBackground(String... params) {
                // Create a GET request carrying the session cookie
                HttpGet httpget = new HttpGet(SENSING_ON_URL);
                // params[0] is the raw Cookie header value; calling execute() with no arguments
                // fails here with ArrayIndexOutOfBoundsException.
                httpget.setHeader("Cookie", params[0]);
                //setup a response handler
                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                try {
                    //use defaulthttp client to execute Get method
                    DefaultHttpClient client = new DefaultHttpClient();
                    // BasicResponseHandler reads the body as a String and throws
                    // HttpResponseException, an IOException, for status codes of 300 or more, so
                    // non-success replies also land in the catch below.
                    client.execute(httpget, responseHandler);
                } catch (IOException e) {
                    // Failures are only printed as a stack trace; the task still completes
                    // normally.
                    e.printStackTrace();
                }
                // The Void result means onPostExecute receives null whether or not the request
                // succeeded.
                return null;
            }
    }

    //asynchronous CrossMarx method
    public static class DisableCookieHandler extends AsyncTask<String, Void, Void> {

                /**
                 * Same steps as EnableCookieHandler, differing only in the sensing-off URL.
                 */
                @Override
                protected Void doInBackground(String... params) {
                    // Create a GET request carrying the session cookie
                    HttpGet httpget = new HttpGet(SENSING_OFF_URL);
                    httpget.setHeader("Cookie", params[0]);
                    //setup a response handler
                    ResponseHandler<String> responseHandler = new BasicResponseHandler();
                    try {
                        //use defaulthttp client to execute Get method
                        DefaultHttpClient client = new DefaultHttpClient();
                        // A fresh client per task means no connections or cookie store are shared
                        // between calls.
                        client.execute(httpget, responseHandler);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return null;
        }
    }
}
