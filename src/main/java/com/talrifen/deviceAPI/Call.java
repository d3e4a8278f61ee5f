/*
 * Places or prepares a phone call from a JSON request. execute first sets this class on the shared
 * permission manager. If permissions are missing, the manager requests them on the UI thread, and
 * onPermissionGranted later re-enters executeCall. executeCall accepts only method "sendCall",
 * reads telNo and bAuto from "params", and posts a Callrun to the main activity's UI thread, which
 * starts the dial or call intent.
 */
package com.talrifen.deviceAPI;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.talrifen.permission.TalrifenPermissionListener;
import com.talrifen.permission.TalrifenPermissionManager;
import com.talrifen.plugin.TalrifenPlugin;
import com.talrifen.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Call extends TalrifenPlugin implements TalrifenPermissionListener {
    private static final String LOG_TAG = "Call";

    /**
     * Static, so one value is shared by every Call instance, even though the accessors are
     * instance methods.
     */
    private static String json;

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        Call.json = json;
    }

    public Call(String objectId) {
        super(objectId);
    }

    @Override
    public void init(JSONObject paramObject) {
        // Nothing to do yet
    }

    @Override
    public void release(JSONObject paramObject) {
        // Nothing to do yet
    }

    @Override
    public void execute(String method, JSONObject paramObject) {

        TalrifenPermissionManager npm = TalrifenPermissionManager.getInstance();
        // Set again on every call before the check, because the manager is a singleton and may
        // have been set for another class since.
        npm.setClazz(getClass());

        if (!npm.hasPermissions()) {
            npm.permissionrunUiThread();
        } else {
            executeCall(paramObject);
        }

    }

    private void executeCall(JSONObject paramObject) {

        String number = "";
        boolean auto = false;
        String method = "";
        JSONObject params;

        try {
            method = paramObject.getString("method");
            // Any other method name is ignored without notice. A missing key or a non-boolean
            // bAuto ends in the catch, and nothing is launched.
            if (method.equals("sendCall")) {

                params = paramObject.getJSONObject("params");
                number = params.getString("telNo");
                auto = params.getBoolean("bAuto");

                callrunUiThread(number, auto);
            }

        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Posted as a Runnable to the activity's UI thread; it is not started as its own thread.
     */
    private class Callrun extends Thread {
        private String number = "";
        private boolean auto = false;

        public Callrun(String number, boolean auto) {

            this.number = number;
            this.auto = auto;
        }

        @Override
        public void run() {
            Log.d(LOG_TAG, number);

            // When bAuto is true, ACTION_CALL connects the call directly. When it is false,
            // ACTION_DIAL only opens the dialer with the number filled in.
            if (auto) { // 자동 시도
                try {
                    // 전화 자동 연결
                    Intent intent = new Intent(Intent.ACTION_CALL);
                    // Uri.encode escapes characters such as '#' and spaces, so the whole number
                    // survives inside the tel: URI.
                    intent.setData(Uri.parse("tel:" + Uri.encode(number)));
                    getManager().getActivity().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    // 전화번호로 이동
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + Uri.encode(number)));
                    getManager().getActivity().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }

            super.run();
        }
    }

    private void callrunUiThread(String number, boolean auto) {
        getManager().getActivity().runOnUiThread(new Callrun(number, auto));
    }

    /**
     * The JSON passed here must have the same shape as a request to execute, because it goes
     * straight to executeCall without another permission check.
     */
    @Override
    public void onPermissionGranted(JSONObject _js) {
        Log.d(LOG_TAG, "onPermissionGranted()");

        executeCall(_js);
    }

}
