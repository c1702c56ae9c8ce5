/*
 * Checks each plug-in action end to end through ExampleHost. A test sets permissions on the
 * Robolectric app, calls actions, feeds GPS fixes a second apart, and then compares host.results,
 * which hold every result in delivery order with its callback id. message parses a result as a
 * JSON object, so it is used only on results that carry one. The plug-in keeps its waiting
 * callbacks in static fields, and setUp clears them before each test. locating reads the started
 * flag of the plug-in's LocationClient to show whether it still listens.
 */
package com.renrenix.crm.baidu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.LocationManager;

import com.renrenix.crm.baidu.ExampleHost.Result;

import java.util.List;

import org.apache.cordova.PluginResult.Status;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each action as the app calls it through ExampleHost, with fixes fed to Android's GPS. */
@RunWith(RobolectricTestRunner.class)
public class BaiduMapLocationTest {
    /**
     * One fence at 39.915, 116.404 with a 100 m radius, every value written as a string. The
     * object is quoted, so the action's first argument is a JSON string that holds the fence, not
     * a JSON object.
     */
    private static final String FENCE =
            "[" + JSONObject.quote("{\"latitude\":\"39.915\",\"longitude\":\"116.404\",\"radius\":\"100\"}") + "]";
    private ExampleHost host;

    @Before
    public void setUp() throws Exception {
        host = new ExampleHost();
        // A new app process starts with no caller waiting on the shared channels.
        BaiduMapLocation.cbCtx1 = null;
        BaiduMapLocation.cbCtx2 = null;
    }

    private void grantAll() {
        shadowOf(host.app).grantPermissions(ExampleHost.PERMISSIONS);
    }

    private boolean locating() {
        return ((BaiduMapLocation) host.pluginManager.getPlugin("BaiduMapLocation")).mLocationClient.isStarted();
    }

    private JSONObject message(int index) throws JSONException {
        return new JSONObject(host.results.get(index).message());
    }

    private void assertFence(int index, String description, int type) throws JSONException {
        assertEquals("g1", host.results.get(index).callbackId());
        assertEquals(description, message(index).getString("description"));
        assertEquals(type, message(index).getInt("type"));
    }

    @Test
    public void configAnswersSuccess() {
        host.exec("config", "c1", "[]");
        assertEquals(List.of(new Result("c1", Status.OK, "{\"state\":\"success\",\"type\":0}")), host.results);
    }

    @Test
    public void singleLocSendsOneFixThenStops() throws Exception {
        grantAll();
        // singleLoc is called before config but answers only at the first fix, so config's c1
        // result comes first, at index 0.
        host.exec("singleLoc", "s1", "[]");
        host.exec("config", "c1", "[]");
        host.fix(39.915, 116.404);
        // The second fix adds no result, because the plug-in stopped the client after the first
        // fix.
        host.fix(39.916, 116.405);

        assertEquals(2, host.results.size());
        assertEquals("s1", host.results.get(1).callbackId());
        assertEquals(Status.OK, host.results.get(1).status());
        assertEquals(39.915, message(1).getDouble("latitude"), 1e-9);
        assertEquals(116.404, message(1).getDouble("longitude"), 1e-9);
        assertFalse(locating());
    }

    @Test
    public void singleLocWithGpsOffFails() throws Exception {
        grantAll();
        // With GPS off, the client hands back its no-fix location at once inside start(), so the
        // failure arrives without any fix being fed.
        shadowOf(host.app.getSystemService(LocationManager.class))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        host.exec("singleLoc", "s1", "[]");

        assertEquals(1, host.results.size());
        assertEquals(Status.ERROR, host.results.get(0).status());
        assertEquals("定位失败", message(0).getString("describe"));
    }

    @Test
    public void serialLocSendsEachFixUntilStoppedThoughASingleLocComesBetween() throws Exception {
        grantAll();
        host.exec("serialLoc", "r1", "[]");
        host.fix(39.915, 116.404);
        host.exec("singleLoc", "s1", "[]");
        // While s1 waits, this fix reaches both callers, s1 first and then r1. After that only r1
        // receives fixes, which gives the order r1, s1, r1, r1 checked below.
        host.fix(39.916, 116.405);
        host.fix(39.917, 116.406);
        // The stop answers on the serial caller r1 with an empty string, not on r2, and the fix
        // after it adds nothing.
        host.exec("serialStopLoc", "r2", "[]");
        assertFalse(locating());
        host.fix(39.918, 116.407);

        assertEquals(5, host.results.size());
        assertEquals(116.404, message(0).getDouble("longitude"), 1e-9);
        assertEquals(116.405, message(1).getDouble("longitude"), 1e-9);
        assertEquals(116.406, message(3).getDouble("longitude"), 1e-9);
        assertEquals(new Result("r1", Status.OK, "\"\""), host.results.get(4));
        assertEquals(List.of("r1", "s1", "r1", "r1"), host.results.subList(0, 4).stream().map(Result::callbackId).toList());
    }

    @Test
    public void geofenceTellsInsideStayedOutsideAndStartsAgainAfterStop() throws Exception {
        grantAll();
        host.exec("geofence", "g1", FENCE);
        host.fix(39.915, 116.404);
        // 0.0001 degree north is about 11 m, still inside the 100 m radius, so stayed follows. The
        // next fix, 0.01 degree north, is about 1.1 km away, so it reports outside.
        host.fix(39.9151, 116.404);
        host.fix(39.925, 116.404);
        host.exec("geofenceStop", "g2", "[]");
        host.fix(39.915, 116.404);

        assertEquals(4, host.results.size());
        assertFence(0, "inside", 0);
        // The fence reports a position other than the fed fix: 39.915, 116.404 comes back as
        // 39.921337, 116.410369, whereas singleLoc returns the fix unchanged.
        assertEquals(39.921337, message(0).getDouble("latitude"), 1e-6);
        assertEquals(116.410369, message(0).getDouble("longitude"), 1e-6);
        assertFence(1, "stayed", 1);
        assertFence(2, "outside", 2);
        // geofenceStop answers on g1, not g2, and the fix after it brings no fourth fence event.
        assertEquals(new Result("g1", Status.OK, "\"\""), host.results.get(3));

        host.exec("geofence", "g1", FENCE);
        host.fix(39.915, 116.404);
        // A fresh start reports inside rather than stayed, so the stop cleared the fence's last
        // state.
        assertFence(4, "inside", 0);
    }

    @Test
    public void locatingAsksForTheMissingPermissionsAndGoesOnWhenGranted() throws Exception {
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        host.exec("singleLoc", "s1", "[]");
        // Android 13 and later never grant the storage permissions, so they are not asked for.
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, host.asked);
        host.fix(39.915, 116.404);
        assertEquals(0, host.results.size());

        host.answer(true);
        host.fix(39.915, 116.404);
        assertEquals(1, host.results.size());
        assertEquals(Status.OK, host.results.get(0).status());
    }

    @Test
    public void deniedPermissionFailsTheWaitingCallbacks() throws Exception {
        host.exec("serialLoc", "r1", "[]");
        host.exec("geofence", "g1", FENCE);
        // This single denial answers the request recorded last, the one from geofence. It still
        // fails both waiting callbacks in call order, and the later fix adds no result.
        host.answer(false);
        host.fix(39.915, 116.404);

        String failed = "{\"describe\":\"定位失败\"}";
        assertEquals(List.of(new Result("r1", Status.ERROR, failed), new Result("g1", Status.ERROR, failed)),
                host.results);
    }
}
