/*
 * Static helpers for an Android player library: HTTP calls (a Volley GET with callbacks and a
 * blocking JSON POST run through an AsyncTask), dialogs, a location-settings prompt, device and
 * app descriptors, small string, collection and Wi-Fi helpers, and drawable loading. Several
 * helpers share one private SharedPreferences file: GenerateUUID stores the device id there,
 * getUserParams reads profile fields from it, and the default POST handler writes a success flag
 * into it. POST blocks its thread, so postJSONAsync runs it in the background and passes the reply
 * string to a PostExecuteHandler on the main thread. Drawable lookup tries a private file through
 * GetBitmap, then a named drawable resource, then a default id.
 */
package com.braderel.playerlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.text.InputType;
import android.util.Log;
import android.util.Patterns;
import android.widget.EditText;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class ToolKit {
    private static final String LOG_TAG = ToolKit.class.getSimpleName();

    /**
     * Receives the text typed into PromptString, called only when OK is pressed.
     */
    interface StringSetter{
        void setString(String s) ;
    }

    /**
     * Reads line by line and joins the lines with no separator, so "a\nb" becomes "ab"; bytes are
     * decoded with the platform default charset, and the stream is closed after the last line.
     */
    private static String convertInputStreamToString(InputStream inputStream) throws IOException{
        BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(inputStream));
        String result = "";
        String line = "";
        while((line = bufferedReader.readLine()) != null)
            result += line;
        inputStream.close();
        return result;
    }

    private static String data_collection_req = "data_collection";

    /**
     * Callback pair for RequestHttp.
     */
    public interface StringRequestHandler {
        public void onResponse(String response);
        public void onError();
    }

    /**
     * A new Volley queue is built on every call and stopped once it has answered. Exactly one of
     * onResponse or onError is invoked, on the main thread.
     */
    public static void RequestHttp(final String url, Context context, final StringRequestHandler handler) {
        final RequestQueue queue = Volley.newRequestQueue(context);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        queue.stop();
                        handler.onResponse(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i(LOG_TAG, "Failed Volley request to " + url + " / " + error.getLocalizedMessage());
                queue.stop();
                handler.onError();
            }
        });

        queue.add(stringRequest);
    }

    /**
     * Sends obj as a UTF-8 JSON body and blocks until a response arrives or a 10-second connect or
     * read timeout expires, so it must run off the main thread. The body is returned only for HTTP
     * 200; any other status or any exception gives an empty string, which callers get in place of
     * a failure signal.
     */
    public static String POST(String urlstring, JSONObject obj){
        String result = "";
        Log.d(LOG_TAG, "POST to : " + urlstring + " - JSON: " + obj.toString());
        try {
            URL url = new URL(urlstring);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("POST");
            urlConnection.setUseCaches(false);
            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(10000);
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.connect();

            OutputStream os = urlConnection.getOutputStream();
            os.write(obj.toString().getBytes("UTF-8"));
            os.close();

            //read the response
            int responseCode = urlConnection.getResponseCode();

            // Only 200 counts as success, so a 201 or 204 reply also yields an empty result.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // get contents from the input stream
                result = convertInputStreamToString(urlConnection.getInputStream());
            }else {
                Log.i(LOG_TAG, "failed request:" + urlConnection.getResponseMessage());
                System.out.println();
            }

        }catch(Exception e){
            Log.i(LOG_TAG, "failed exception :" + e.getLocalizedMessage());
        }
        Log.i(LOG_TAG, "result :" + result);
        return result;
    }

    /**
     * Runs POST in the background; execute must receive the URL string and then the JSONObject, in
     * that order, because doInBackground casts params[0] and params[1]; the reply reaches the
     * handler on the main thread.
     */
    public static class HttpAsyncTask extends AsyncTask<Object, Void, String> {
        /**
         * Writes a success flag to the shared preferences file when the reply parses as a JSON
         * object that has a data key; an empty reply from a failed POST fails parsing and is only
         * logged.
         */
        public static class DefaultPostExecuteHandler implements PostExecuteHandler {
            Context mContext;
            public DefaultPostExecuteHandler(Context c) {
               mContext = c;
            }
            @Override
            public void onPostExecute(String result) {
                try{
                    JSONObject json = new JSONObject(result);
                    if (json.has("data")) {
                        SharedPreferences prefs = mContext.getSharedPreferences("VogoTSharedPref", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("datasuccess","datasuccess");
                        // commit writes synchronously, so the flag is on disk before onPostExecute
                        // returns.
                        editor.commit();
                    }
                }catch(JSONException e){
                    Log.i(LOG_TAG,"onPostExecute / json parsing failed");
                }
            };
        }
        public interface PostExecuteHandler {
            void onPostExecute(String result);
        }

        PostExecuteHandler mHandler;
        public HttpAsyncTask(PostExecuteHandler handler) {
            mHandler = handler;
        }

        @Override
        protected String doInBackground(Object... params) {
            String url = (String)params[0];
            JSONObject json = (JSONObject)params[1];

            return POST(url, json);
        }

        @Override
        protected void onPostExecute(String result) {
            mHandler.onPostExecute(result);
        }
    }


    /**
     * Missing profile entries come back as empty strings, and deviceid is created and stored on
     * the first call through GenerateUUID, so every key is always present.
     */
    public static Map<String, String> getUserParams(Context context){
        SharedPreferences prefs = context.getSharedPreferences("VogoTSharedPref", Context.MODE_PRIVATE);

        Map<String, String> params = new HashMap<>();

        params.put( "deviceid",      GenerateUUID(context) );
        params.put( "email",         prefs.getString("email", "") );
        params.put( "birthday",      prefs.getString("birthday","") );
        params.put( "zipcode",       prefs.getString("zipcode","") );
        params.put( "sex",           prefs.getString("sex","")  );
        params.put( "country",       GetCountryCode()  );
        params.put( "bundleversion", GetBundleVersion(context) );
        params.put( "ostype",        GetOSType());
        params.put( "osversion",     GetOSVersion());
        params.put( "devicemodel",   GetDeviceModel());

        return params;
    }

    /**
     * Uses the default handler, which records success in the preferences of this context.
     */
    public static void postJSONAsync(String url, JSONObject json, Context context){
        (new HttpAsyncTask(new HttpAsyncTask.DefaultPostExecuteHandler(context))).execute(url, json);
    }
    public static void postJSONAsync(String url, JSONObject json, HttpAsyncTask.PostExecuteHandler handler){
        (new HttpAsyncTask(handler)).execute(url, json);
    }

    /**
     * Shows a cancelable dialog whose single Ok button only dismisses it; nothing is reported back
     * to the caller.
     */
    public static void BasicError(String title, String message, final Context c) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(c);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setCancelable(true);
        alertDialogBuilder.setPositiveButton("Ok",  new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            dialog.dismiss();
        }
        });

        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }

    /**
     * True only when the permission is currently granted.
     */
    public static boolean hasPermission(Context context, String permission) {
        if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Callback pair for promptToEnableLocalization.
     */
    public interface ConnectionHandler {
        public void onOk();
        public void onError();
    }

    /**
     * Connects a Google API client and also starts a location settings check for an hourly
     * low-power request, with setAlwaysShow forcing the enable dialog when one is needed. onOk can
     * arrive both from the connection callback and from a SUCCESS result, so a handler may see it
     * twice.
     */
    public static void promptToEnableLocalization(final Activity activity, final ConnectionHandler handler)
    {
        GoogleApiClient.ConnectionCallbacks cb = new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(@Nullable Bundle connectionHint) {
                handler.onOk();

            }
            @Override
            public void onConnectionSuspended(int cause) {
                handler.onError();
            }
        };

        final GoogleApiClient googleApiClient = new GoogleApiClient.Builder(activity)
                .addApi(LocationServices.API).addConnectionCallbacks(cb).build();
        googleApiClient.connect();

        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
        // 1000 * 60 * 60 = 3,600,000 ms, one hour.
        locationRequest.setInterval(1000 * 60 * 60);
        locationRequest.setFastestInterval(1000 * 60 * 60);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        builder.setAlwaysShow(true);
        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {

            @Override
            public void onResult(LocationSettingsResult result) {
                final Status status = result.getStatus();
                // Status codes other than the three listed call neither handler method.
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        handler.onOk();
                        break;
                    // The user's answer to the system dialog goes to the activity's
                    // onActivityResult with request code 1000; the handler is called in this
                    // branch only if the dialog cannot be started.
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        try {
                            // Show the dialog by calling startResolutionForResult().
                            status.startResolutionForResult(activity, 1000);
                        } catch (IntentSender.SendIntentException e) {
                            handler.onError();
                        }
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        handler.onError();
                        break;
                }
                // The settings check was the client's only use.
                googleApiClient.disconnect();
            }
        });
    }


    /**
     * Returns the stored random id, creating and committing it on the first call, so later calls
     * and restarts return the same value until app data is cleared.
     */
    public static String GenerateUUID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("VogoTSharedPref", Context.MODE_PRIVATE);

        String id = prefs.getString("deviceid", null);
        if(id == null){
            id = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("deviceid",id);
            editor.commit();
        }

        return id;
    }

    /**
     * Upper-cases only the first character, so "hello world" gives "Hello world"; null or empty
     * gives "".
     */
    public static String capitalize(String string){
        if(string == null || string.length() == 0){
            return "";
        }
        char first = string.charAt(0);
        if(Character.isUpperCase(first)){
            return string;
        }else{
            return Character.toUpperCase(first) + string.substring(1);
        }
    }

    /**
     * Avoids repeating the maker: manufacturer "acme" with model "acme Z5" gives "Acme Z5", while
     * model "Z5" gives "Acme Z5" too.
     */
    public static String GetDeviceModel(){
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        String devicemodel = "";

        if(model.startsWith(manufacturer)){
            devicemodel =  capitalize(model);
        }else{
            devicemodel =  capitalize(manufacturer) + " " + model;
        }
        return devicemodel;
    }

    /**
     * Returns "" when the package lookup fails.
     */
    public static String GetBundleVersion(Context context){
        String bundleversion = "";

        PackageInfo pInfo;
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            bundleversion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return bundleversion;
    }

    public static String GetOSVersion(){
        return Build.VERSION.RELEASE;
    }

    /**
     * Gives the whole default locale string, such as "en_US", not the country alone.
     */
    public static String GetCountryCode(){
        return Locale.getDefault().toString();
    }

    /**
     * Reads c as 0x00BBGGRR and swaps red and blue, so 0x000000FF becomes opaque red and
     * 0x00FF0000 opaque blue; bits above 24 are dropped and Color.rgb always sets alpha to 255.
     */
    public static int WindowToAndroidColor(int c) {
        return Color.rgb(c & 0xff, (c & 0xff00) >> 8, (c & 0xff0000) >> 16);
    }

    public static String GetOSType(){
        return "Android";
    }

    /**
     * Keeps only ASCII letters and digits, so "a-b é1!" gives "ab1".
     */
    public static String sanitizeString(String inputString) {
        return inputString.replaceAll("[^A-Za-z0-9]", "");
    }

    /**
     * Rejects null, empty and the all-zero address; the format of any other string is not checked.
     */
    public static boolean isValidBSSID(String bssid) {
        if (bssid == null ||
            bssid.isEmpty() ||
            bssid.equals("00:00:00:00:00:00"))
            return false;
        return true;
    }

    /**
     * False for null; otherwise the whole sequence must match the platform email pattern.
     */
    public final static boolean isValidEmail(CharSequence target) {
        return target != null && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    public static boolean fileExistAtPath(String path) {
        File file = new File(path);
        return file.exists();
    }

    /**
     * Reads filename from the app's private files directory; returns null when the file is
     * missing, unreadable or not a decodable image, since decodeStream also returns null on bad
     * data.
     */
    public static Bitmap GetBitmap(String filename, Context context){
        Bitmap myBitmap = null;
        Log.i(LOG_TAG, filename);
        try{
            File filePath = context.getApplicationContext().getFileStreamPath(filename);
            FileInputStream fi = new FileInputStream(filePath);
            Log.i(LOG_TAG,"filepath for reading :" + filePath.getAbsolutePath());
            myBitmap = BitmapFactory.decodeStream(fi);
            fi.close();

        }catch (Exception e){
            Log.i(LOG_TAG,"exception reading " + filename);
        }
        return myBitmap;
    }

    public interface IPredicate<T> { boolean apply(T type); }
    /**
     * Input and output types are the same, so map cannot change the element type.
     */
    public interface IFunction<T>  { T apply(T type); }
    /**
     * Result keeps the collection's iteration order; an empty collection gives an empty list.
     */
    public static <T> List<T> filter(Collection<T> target, IPredicate<T> predicate) {
        List<T> result = new ArrayList<T>();
        for (T element : target) {
            if (predicate.apply(element)) {
                result.add(element);
            }
        }
        return result;
    }
    public static <T> List<T> map(Collection<T> target, IFunction<T> f) {
        List<T> result = new ArrayList<T>();
        for (T element : target) {
            result.add(f.apply(element));
        }
        return result;
    }

    /**
     * Formats only the time of day in the default time zone, dropping the date: 3,723,000 ms gives
     * "01:02:03" under UTC. A null Long throws when unboxed.
     */
    public static String timeSinceEpochToString(Long time_ms)
    {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        return sdf.format(new Date(time_ms));
    }

    /**
     * Runs logcat -c to clear the buffer, then starts logcat writing to a timestamped file in the
     * app's external files directory, with args appended to the command; neither process is waited
     * on.
     */
    public static void StartLogcatToFile(Context context, String args)
    {
        File path = context.getExternalFilesDir(null);
        Date now = new Date(System.currentTimeMillis());
        SimpleDateFormat formatter = new SimpleDateFormat("dd_MM_yyyy_HH_mm_ss");
        String nowStr = formatter.format(now);
        File file = new File(path, "vogolog-" + nowStr + ".txt");
        try {
            Runtime.getRuntime().exec( "logcat -c");
            Runtime.getRuntime().exec( "logcat -f " + file + " " + args);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Prefills an edit field with currentValue; OK sends the edited text to setter and Cancel
     * closes the dialog without calling it.
     */
    public static void PromptString(final Activity activity, final StringSetter setter, String title, String currentValue) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);

        final EditText input = new EditText(activity);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setText(currentValue);
        builder.setView(input);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setter.setString(input.getText().toString());
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Maps a Wi-Fi centre frequency in MHz to its channel: 2412 gives (2412 - 2407) / 5 = 1, 2484
     * is the special case 14, and 5180 gives 1036 - 1000 = 36.
     */
    public static int ieee80211_frequency_to_channel(int freq) {
        int ieee_channel;
        if (freq == 2484) return 14;
        if (freq < 2484) {ieee_channel = (freq - 2407) / 5;}
        else             {ieee_channel = freq/5 - 1000;}
        return ieee_channel;
    }

    /**
     * Decodes the bytes as UTF-8, so malformed sequences become replacement characters; "" is
     * returned only if the charset is unavailable.
     */
    public static String convertCStringToJniSafeString(byte[] input) {
        String s;
        try {
            s = new String(input, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            s = "";
            Log.e(LOG_TAG, "Couldn't convert the jbyteArray to jstring");
        }
        return s;
    }

    /**
     * Returns null in every case, so callers should assign the result back, as in timer =
     * cleanAndPurge(timer); a cancelled Timer cannot be reused.
     */
    public static Timer cleanAndPurge(Timer timer)
    {
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
        return timer;
    }
    /**
     * Returns null for a null or empty path, or when neither a private file nor a drawable
     * resource of that name exists.
     */
    public static Drawable getDrawable(Context context, String customImagePath) {
        Drawable drawable = null;
        if (customImagePath != null && !customImagePath.isEmpty()) {
            Bitmap bitmap = GetBitmap(customImagePath, context);
            if (bitmap != null) drawable = new BitmapDrawable(context.getResources(), bitmap);
            else {
                int customResId = getResourceIdFromPath(context, customImagePath);
                if(customResId != 0) drawable = ResourcesCompat.getDrawable(context.getResources(), customResId, null);
            }
        }
        return drawable;
    }
    /**
     * Falls back to defaultResId only when the path gives nothing; a zero default yields null.
     */
    public static Drawable getDrawable(Context context,int defaultResId, String customImagePath) {
        Drawable drawable = getDrawable(context, customImagePath);
        if(drawable == null) {
            if(defaultResId != 0) drawable = ResourcesCompat.getDrawable(context.getResources(), defaultResId, null);
            else drawable = null;
        }
        return drawable;
    }

    public static int getResourceIdFromPath(Context context, String drawablePath) {
        return getResourceIdFromPath(context, drawablePath, 0);
    }

    /**
     * drawablePath is looked up as a drawable resource name in the app's own package;
     * getIdentifier returns 0 when nothing matches, and defaultResId is used then.
     */
    public static int getResourceIdFromPath(Context context, String drawablePath, int defaultResId) {
        int imgResId = 0;
        if (drawablePath != null)
            imgResId = context.getApplicationContext().getResources().getIdentifier(drawablePath, "drawable", context.getApplicationContext().getPackageName());
        if (imgResId == 0) imgResId = defaultResId;
        return imgResId;
    }
}
