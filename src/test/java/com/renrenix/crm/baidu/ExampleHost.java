/*
 * Runs the plug-in inside Cordova's PluginManager on a Robolectric device and plays both the page
 * and the user. The constructor parses plugin.xml into plug-in entries and preferences. It then
 * builds a web view and a Cordova interface that mostly record: sendPluginResult appends to
 * results, and requestPermissions stores the request instead of prompting. exec sends an action as
 * the bridge would. answer replies to the stored request. fix feeds a GPS location and runs the
 * main looper a second on, so the plug-in's listener runs. The tests read results, asked and
 * pluginManager directly.
 */
package com.renrenix.crm.baidu;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Xml;

import androidx.appcompat.app.AppCompatActivity;

import java.io.FileReader;
import java.io.Reader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

/**
 * The example app. Robolectric stands for the phone, and Cordova's own framework runs in it: the
 * plug-in is loaded from plugin.xml by Cordova's ConfigXmlParser and PluginManager, and called as
 * the app's JavaScript bridge calls it. Each result is kept and printed with its callback id.
 * Run it with: mvn -B test -Dtest=ExampleHost
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    /** The permissions that plugin.xml puts in the app's manifest. */
    static final String[] PERMISSIONS = {Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /** One result that reached the page. */
    record Result(String callbackId, PluginResult.Status status, String message) {
    }

    /**
     * Robolectric's application is the context of both the web view and the Cordova interface, so
     * the plug-in sees the permissions and GPS state that the tests set on its shadow.
     */
    final Application app = RuntimeEnvironment.getApplication();
    final List<Result> results = new ArrayList<>();
    final PluginManager pluginManager;
    /** What the plug-in asked the user for, and who waits for the answer. */
    String[] asked;
    /**
     * Only the latest request is kept. A second request before answer replaces the first, and
     * answer then goes to that request's plug-in and request code.
     */
    private CordovaPlugin asker;
    private int askCode;

    public ExampleHost() throws Exception {
        ConfigXmlParser config = new ConfigXmlParser();
        XmlPullParser xml = Xml.newPullParser();
        // The file is opened relative to the working directory, which is the project root under
        // mvn. The parser collects the plug-in entries and preferences used below.
        try (Reader plugin = new FileReader("plugin.xml")) {
            xml.setInput(plugin);
            config.parse(xml);
        }
        CordovaWebViewImpl webView = new CordovaWebViewImpl(null) {
            @Override
            public Context getContext() {
                return app;
            }

            @Override
            public CordovaPreferences getPreferences() {
                return config.getPreferences();
            }

            @Override
            public void sendPluginResult(PluginResult result, String callbackId) {
                // getStatus gives the status as an int that indexes Status in declaration order.
                // getMessage gives JSON text, so an empty string arrives as "\"\"".
                Result kept = new Result(callbackId,
                        PluginResult.Status.values()[result.getStatus()], result.getMessage());
                System.out.println(kept);
                results.add(kept);
            }
        };
        CordovaInterface cordova = new CordovaInterface() {
            @Override
            public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
            }

            @Override
            public void setActivityResultCallback(CordovaPlugin plugin) {
            }

            @Override
            public AppCompatActivity getActivity() {
                return null;
            }

            @Override
            public Context getContext() {
                return app;
            }

            @Override
            public Object onMessage(String id, Object data) {
                return null;
            }

            @Override
            public ExecutorService getThreadPool() {
                return null;
            }

            @Override
            public void requestPermission(CordovaPlugin plugin, int requestCode, String permission) {
                requestPermissions(plugin, requestCode, new String[] {permission});
            }

            @Override
            public void requestPermissions(CordovaPlugin plugin, int requestCode, String[] permissions) {
                // No prompt is shown; the request waits until the test calls answer.
                asker = plugin;
                askCode = requestCode;
                asked = permissions;
            }

            @Override
            public boolean hasPermission(String permission) {
                // Reads the shadow application's grants, which grantAll and answer(true) change.
                return app.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
            }
        };
        // The manager holds the entries from plugin.xml and routes exec calls by service name to
        // the BaiduMapLocation plug-in.
        pluginManager = new PluginManager(webView, cordova, config.getPluginEntries());
    }

    /** The page calls cordova.exec(success, error, "BaiduMapLocation", action, args). */
    void exec(String action, String callbackId, String rawArgs) {
        pluginManager.exec("BaiduMapLocation", action, callbackId, rawArgs);
    }

    /** The user answers the permission prompt, and Cordova hands the answer to the plug-in. */
    void answer(boolean granted) throws JSONException {
        // Every asked permission gets the same answer, so a partial grant cannot be played. asked
        // must have been set by an earlier request, or asked.length throws.
        int[] results = new int[asked.length];
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (granted) {
            // The grant goes onto the shadow before the callback, so any permission check the
            // plug-in makes while handling the answer already sees it.
            shadowOf(app).grantPermissions(asked);
        }
        asker.onRequestPermissionResult(askCode, asked, results);
    }

    /** The device's GPS has a fix; the next comes a second later. */
    void fix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // The 10 m accuracy becomes the stub location's radius. The time stamps date the fix to
        // the current clock.
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        // simulateLocation hands the fix to the GPS listeners. Idling the main looper for a second
        // runs their posted callbacks and moves the clock, so the next fix comes a second later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The page asks for config and one location; the user grants; the device has one fix. */
    @Test
    public void playPage() throws Exception {
        // Asserts nothing; the printed results and request show the flow.
        exec("config", "BaiduMapLocation1", "[]");
        exec("singleLoc", "BaiduMapLocation2", "[]");
        System.out.println("the plug-in asks for " + Arrays.toString(asked));
        answer(true);
        fix(39.915, 116.404);
    }
}
