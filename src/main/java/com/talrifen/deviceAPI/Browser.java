/*
 * Opens a URL in whichever app handles viewing it. execute takes the URL from the "url" key of the
 * nested "params" object and passes it to execBrowser, which posts a Callrun to the UI thread
 * through ThreadUtils. Callrun starts a view intent using the context given to the constructor.
 */
package com.talrifen.deviceAPI;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.talrifen.permission.TalrifenPermissionException;
import com.talrifen.util.Log;
import com.talrifen.util.ThreadUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Browser {
    private static final String LOG_TAG = "Browser";
    private Context context;

    public Browser(Context ctx) {
        context = ctx;
    }

    /**
     * The method argument is not read. A missing "params" or "url" key only prints the stack
     * trace, and nothing opens.
     */
    public void execute(String method, JSONObject paramObject) {
        Log.d(LOG_TAG, "execute");
        String url = "";
        JSONObject params;

        try {
            params = paramObject.getJSONObject("params");
            url = params.getString("url");

            execBrowser(url);

        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    public void execBrowser(String url) {
        Log.d(LOG_TAG, "url : " + url);
        callrunUiThread(url);
    }

    /**
     * Passed to the UI thread as a Runnable; it is never started as a thread of its own.
     */
    private class Callrun extends Thread {
        private String url = "";

        public Callrun(String url) {
            this.url = url;
        }

        public void run() {

            try {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // The context may be the application's (a device API call), not an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (SecurityException e) {
                // A refused start becomes a permission exception, built with the context and a
                // message naming INTERNET.
                String reqPermission = "require permission : ";// Normal
                // error
                // message
                reqPermission += "\n android.permission.INTERNET";
                new TalrifenPermissionException(context, reqPermission);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }

            super.run();
        }
    };

    public void callrunUiThread(String url) {
        ThreadUtils.runOnUiThread(new Callrun(url));
    }
}
