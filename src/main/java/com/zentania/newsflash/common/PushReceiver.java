/*
 * Reads the JSON in the com.parse.Data extra, unwraps its payload string as a second JSON object,
 * and forwards it to PushHandlerService. A payload with a type field is acted on only when that
 * type is upgrade. One without a type is treated as an article only if alarms are on and its
 * version is 1.
 */
package com.zentania.newsflash.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PushReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ApplicationContext appContext = ApplicationContext.get(context);
        String pushData = intent.getStringExtra("com.parse.Data");
        if (pushData != null) {
            logMessage("push " + pushData);
            // Records each received push and its raw data through the debug exception log.
            ExceptionHandler.debugLogException(new RuntimeException("Push received"), "Push", pushData);
            String payload = null;
            try {
                JSONObject pushAsJson = new JSONObject(pushData);
                payload = pushAsJson.getString("payload");
            } catch (Exception e) {
                logMessage("Json Parse Err: " + e);
            }
            if (payload != null) {
                try {
                    JSONObject msg = new JSONObject(payload);
                    Intent i;
                    if (msg.has("type")) {
                        if (TextUtils.equals(msg.getString("type"), "upgrade")) { // Update app
                            // Upgrade pushes are ignored on API level 8.
                            if (Build.VERSION.SDK_INT != Build.VERSION_CODES.FROYO) {
                                JSONObject msgData = msg.getJSONObject("data");
                                i = new Intent(context, PushHandlerService.class);
                                i.putExtra("messageData", msgData.toString());
                                i.putExtra("type", "upgrade");
                                context.startService(i);
                            }
                        }
                    } else { // Regular article
                        // getInt and getJSONObject throw JSONException when a field is missing,
                        // and the catch below logs it.
                        if (Api.getInstance(appContext).isAlarmOn() && msg.getInt("version") == 1) {
                            JSONObject msgData = msg.getJSONObject("latest");
                            i = new Intent(context, PushHandlerService.class);
                            // The latest object is passed on as a string under alertData, which is
                            // the key the service checks first.
                            i.putExtra("alertData", msgData.toString());
                            context.startService(i);
                        }
                    }
                } catch (JSONException e) {
                    logMessage("Json Payload Parse Err: " + e);
                }
            }
        }
    }

    private void logMessage(String msg) {
        Utils.logDebug(msg, PushReceiver.class.getSimpleName());
    }
}
