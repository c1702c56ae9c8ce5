/*
 * Bridges a web page's calls to the Baidu location SDK. execute stores the caller's callback for a
 * one-shot fix, a fix repeated every second, or a circular geofence. It asks for runtime
 * permissions when needed, then configures and starts one shared LocationClient. Fixes arrive in
 * NotiftLocationListener, which turns each BDLocation into JSON for the one-shot and repeating
 * callbacks; fence alerts arrive in NotifyLister, which reports inside, stayed or outside to the
 * geofence callback. The action saved by the latest execute call decides how performGetLocation
 * configures the client, so a permission prompt defers that step to onRequestPermissionResult.
 */
package com.renrenix.crm.baidu;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.BDNotifyListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.location.Poi;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.LOG;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaiduMapLocation extends CordovaPlugin {
    private static final String LOG_TAG = BaiduMapLocation.class.getSimpleName();
    /**
     * Callback of the pending singleLoc request; the location listener sets it to null after one
     * result, and only then can the client be stopped there.
     */
    public CallbackContext cbCtx = null;
    /**
     * Callback of the serialLoc request, kept across updates until serialStopLoc sets it to null;
     * being static, it is shared by every instance of this class.
     */
    public static CallbackContext cbCtx1;
    /**
     * Callback of the geofence request, which gets fence alerts and geofence errors until
     * geofenceStop clears it; static like cbCtx1.
     */
    public static CallbackContext cbCtx2;
    /**
     * Last action passed to execute; performGetLocation reads it to pick the scan span and whether
     * to set a fence, also when it runs later from the permission callback.
     */
    public String action = "";
    /**
     * Raw JSON text of the geofence argument, saved before any permission prompt so
     * performGetLocation can parse it once access is granted.
     */
    public String params = "";
    private static final int REQUEST_CODE = 100001;//权限请求码
    private NotifyLister mNotifyLister;
    /**
     * Passed both to the client option and to SetNotifyLocation, so the fence centre and the
     * option use the same coordinate type value.
     */
    private String coorTp = "bd09ll";   //坐标系类型
    /**
     * Built once by getDefaultLocationClientOption and reused; only its scan span changes between
     * requests.
     */
    private LocationClientOption mOption;
    //定位服务的客户端。宿主程序在客户端声明此类，并调用，目前只支持在主线程中启动
    public LocationClient mLocationClient = null;

    @Override
    protected void pluginInitialize() {
        super.pluginInitialize();
    }

    /**
     * 判断是否需要询问开启定位权限
     */
    private boolean needsToAlertForRuntimePermission() {
        // Below API 23, permissions are granted at install, so no prompt is needed. From API 33
        // the storage permissions are never granted, so only location is asked for there.
        if (Build.VERSION.SDK_INT >= 23) {
            // True when either location permission is missing, or, below API 33, either storage
            // permission is missing; e.g. on API 33 with both location permissions granted it
            // returns false whatever the storage state.
            return !cordova.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                    || !cordova.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    || Build.VERSION.SDK_INT < 33 && !cordova
                    .hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    || Build.VERSION.SDK_INT < 33 && !cordova
                    .hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        return false;
    }

    /**
     * 请求打开定位权限
     */
    private void requestPermission() {
        ArrayList<String> permissions = new ArrayList<>();
        if (!cordova.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (!cordova.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (Build.VERSION.SDK_INT < 33 && !cordova.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (Build.VERSION.SDK_INT < 33 && !cordova
                .hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        // Only the missing permissions are requested; the answer comes back to
        // onRequestPermissionResult under REQUEST_CODE.
        String[] permissionArr = permissions.toArray(new String[permissions.size()]);
        cordova.requestPermissions(this, REQUEST_CODE, permissionArr);
    }

    /**
     * 询问用户开启定位权限，询问结果在当前的方法中返回
     */
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions,
                                          int[] grantResults) throws JSONException {
        // Results for any other request code are ignored, and no callback is answered for them.
        if (requestCode == REQUEST_CODE) {
            for (int r : grantResults) {
                // One denial fails the whole request: the same error goes to all three callbacks,
                // null ones skipped, and no location is started.
                if (r == PackageManager.PERMISSION_DENIED) {
                    JSONObject object = new JSONObject();
                    object.put("describe", "定位失败");
                    LOG.e(LOG_TAG, "权限请求被拒绝");
                    PluginResult result = new PluginResult(PluginResult.Status.ERROR, object);
                    result.setKeepCallback(true);
                    sendResult(result, cbCtx);
                    sendResult(result, cbCtx1);
                    sendResult(result, cbCtx2);
                    return;
                }
            }
            // Runs with the action saved by the execute call that asked for permission.
            performGetLocation();//允许授权执行获取位置
        }
    }

    /**
     * 插件方法入口
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext)
            throws JSONException {
        // Stored before any branch so a deferred performGetLocation knows which request triggered
        // it.
        this.action = action;
        LOG.d(LOG_TAG, action + callbackContext.getCallbackId());

        //检测
        if ("config".equalsIgnoreCase(action)) {
            // config does no work and answers at once with a fixed success object whose type is 0.
            JSONObject object = new JSONObject();
            object.put("state", "success");
            object.put("type", 0);
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, object));
            return true;
        } else if ("singleLoc".equalsIgnoreCase(action)) {
            // Replaces any earlier pending singleLoc callback.
            cbCtx = callbackContext;
            if (!needsToAlertForRuntimePermission()) {
                performGetLocation();
            } else {
                requestPermission();
            }
        } else if ("serialLoc".equalsIgnoreCase(action)) {
            cbCtx1 = callbackContext;
            if (!needsToAlertForRuntimePermission()) {
                performGetLocation();
            } else {
                requestPermission();
            }
        } else if ("serialStopLoc".equalsIgnoreCase(action)) {
            // The stop acknowledgement goes to the stored serialLoc callback, not to this call's
            // callbackContext, which gets no reply.
            PluginResult result = new PluginResult(PluginResult.Status.OK, "");
            result.setKeepCallback(true);
            sendResult(result, cbCtx1);
            // stop() halts the client that singleLoc and geofence requests share with serialLoc.
            if (mLocationClient != null) {
                mLocationClient.stop();
            }
            cbCtx1 = null;
        } else if ("geofence".equalsIgnoreCase(action)) {
            cbCtx2 = callbackContext;
            if (!needsToAlertForRuntimePermission()) {
                // The first argument is kept as text and parsed only in performGetLocation; both
                // branches save it so the permission path can use it later.
                params = args.getString(0);
                LOG.d("geofence 参数=", params);
                performGetLocation();
            } else {
                params = args.getString(0);
                requestPermission();
            }
        } else if ("geofenceStop".equalsIgnoreCase(action)) {
            PluginResult result = new PluginResult(PluginResult.Status.OK, "");
            result.setKeepCallback(true);
            sendResult(result, cbCtx2);
            if (this.mLocationClient != null) {
                // Both listeners are detached before stopping, so a later geofence or location
                // request registers them again in performGetLocation.
                this.mLocationClient.removeNotifyEvent(mNotifyLister);
                this.mLocationClient.unRegisterLocationListener(myListener);
                this.mLocationClient.stop();
            }
            // Resetting to -1 makes the first inside alert of the next geofence report inside
            // rather than stayed.
            fenceStatus = -1;
            cbCtx2 = null;
        }
        return true;
    }

    /**
     * perform开启定位方法
     * location method to init provider or detect location
     * 初始化定位请求，如果需要询问用户定位权限，会在调用该方法前进行询问
     */
    private void performGetLocation() {
        LOG.d(LOG_TAG, "|=" + action);
        // A running client is reused as it is: e.g. a singleLoc during serialLoc keeps the 1000 ms
        // option and is answered by the next serial update through cbCtx.
        if (mLocationClient != null && mLocationClient.isStarted()) {
            LOG.d(LOG_TAG, "|已经开始定位了=");
            return;
        }
        // The client is created once, from the WebView's context, and kept across requests.
        if (mLocationClient == null) {
            mLocationClient = new LocationClient(webView.getContext());// 声明LocationClient类
        }


        // 注册监听函数
        mLocationClient.registerLocationListener(myListener);

        if ("singleLoc".equalsIgnoreCase(action)) {
            mLocationClient.setLocOption(getDefaultLocationClientOption(0));//单次定位，间隔为0
        } else if ("serialLoc".equalsIgnoreCase(action)) {
            mLocationClient.setLocOption(getDefaultLocationClientOption(1000));//连续定位，间隔为1000ms
        } else if ("geofence".equalsIgnoreCase(action)) {
            mLocationClient.setLocOption(getDefaultLocationClientOption(0));
            try {
                // Expects an object with latitude, longitude and radius; a missing key raises
                // JSONException and the client is not started.
                JSONObject object = new JSONObject(params);

                double latitude = Double.parseDouble(object.getString("latitude"));
                // Any | characters are removed from the longitude before parsing, e.g. "116.40|"
                // parses as 116.40.
                double longitude = Double.parseDouble(object.getString("longitude").replace("|", ""));
                float radius = Float.parseFloat(object.getString("radius"));

                // Only one fence is kept: the previous listener is removed before a new one is
                // registered.
                if (mNotifyLister != null) {
                    this.mLocationClient.removeNotifyEvent(mNotifyLister);
                }
                mNotifyLister = new NotifyLister();
                // 注册位置提醒监听接口，通过位置提醒，可以设置地理围栏，对用户位置进行监控
                this.mLocationClient.registerNotify(mNotifyLister);
                LOG.d(LOG_TAG, "|=" + latitude + "|" + longitude + "|" + radius
                        + "坐标系" + mLocationClient.getLocOption().getCoorType());

                mNotifyLister.SetNotifyLocation(latitude, longitude, radius, coorTp);//4个参数代表要位置提醒的点的坐标，具体含义依次为：纬度，经度，距离范围，坐标系
            } catch (JSONException e) {
                e.printStackTrace();
                // Only cbCtx2 hears about bad geofence input; sendResult marks this result
                // keep-callback like every other.
                PluginResult result = new PluginResult(
                        PluginResult.Status.ERROR, "异常！" + e.getMessage());
                sendResult(result, cbCtx2);
                return;
            }
        }
        // Reached for whatever action was saved last, with the option the client was last given if
        // that action matches no branch.
        mLocationClient.start();
    }


    /**
     * Returns the shared option with its scan span set, so the mode, address, POI and coordinate
     * settings are applied only on the first call.
     */
    public LocationClientOption getDefaultLocationClientOption(int scanSpan) {
        if (mOption == null) {
            mOption = new LocationClientOption();

            mOption.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//可选，设置定位模式(高精度定位，设备定位，网络，默认为高精度定位)，设置完成后可通过LocationClientOption #getLocationMode()  获得，
            // 默认为高精度模式，设备定位模式，网络都不选择时，SDK会默认选中高精度定位模式。并且三个定位模式可以根据需要任意选择两个，如果三个都选择那么会默认使用高精度模式定位。

            mOption.setCoorType(coorTp);//可选，默认gcj02|bd09 gcj02：国测局坐标；bd09：百度墨卡托坐标；bd09ll：百度经纬度坐标；
            mOption.setIsNeedAddress(true); //设置是否需要地址
            mOption.setOpenGps(true);//可选，默认false,设置是否开启Gps定位
            mOption.setNeedDeviceDirect(false); //设置是否返回手机的方向
            mOption.setLocationNotify(false); //可选，默认false，设置是否当gps有效时按照1S1次频率输出GPS结果
            mOption.setIgnoreKillProcess(true); //可选，默认true，定位SDK内部是一个SERVICE，并放到了独立进程，设置是否在stop的时候杀死这个进程，默认杀死
            mOption.setIsNeedLocationDescribe(true); //可选，默认false，设置是否需要位置描述
            mOption.setIsNeedLocationPoiList(true); //可选，默认false，设置是否需要POI结果，可以在BDLocation.getPOIList()中得到
            mOption.SetIgnoreCacheException(false); //可选，默认false，设置是否收集CRASH信息，默认收集
            mOption.setIsNeedAltitude(false); //可选，默认false，设置定位时是否需要海拔信息，默认不需要，除基础定位版本都可用

        }
        //设置发起定位请求的间隔时间，单位毫秒，0：单次定位
        mOption.setScanSpan(scanSpan);
        return mOption;
    }

    //围栏监控方法
    public class NotifyLister extends BDNotifyListener {
        @Override
        public void onNotify(BDLocation mlocation, float distance) {
            // The reported latitude and longitude are the values passed through gcj02_To_Bd09, not
            // the raw ones of the BDLocation.
            double[] point = gcj02_To_Bd09(mlocation.getLatitude(), mlocation.getLongitude());
            LOG.d(LOG_TAG, "|距离中心点距离=" + distance);
            // point always has two entries, so the check turns on whether a fence listener is
            // still set.
            if (mNotifyLister != null && point.length == 2) {
                //内圈 inside 外圈 outside
                JSONObject object = new JSONObject();
                try {
                    List<Poi> poiList = mlocation.getPoiList();
                    object.put("coorType", "" + mlocation.getCoorType());
                    object.put("time", mlocation.getTime());
                    object.put("locType", mlocation.getLocType());
                    object.put("locTypeDescription", mlocation.getLocTypeDescription());
                    object.put("latitude", point[0]);
                    object.put("longitude", point[1]);
                    object.put("radius", mlocation.getRadius());
                    object.put("countryCode", mlocation.getCountryCode());
                    object.put("country", mlocation.getCountry());
                    object.put("citycode", mlocation.getCityCode());
                    object.put("city", mlocation.getCity());
                    object.put("district", mlocation.getDistrict());
                    object.put("street", mlocation.getStreet());
                    object.put("addr", mlocation.getAddrStr());
                    object.put("province", mlocation.getProvince());
                    object.put("userIndoorState", mlocation.getUserIndoorState());
                    object.put("direction", mlocation.getDirection());
                    LOG.d(LOG_TAG, "|距离中心点距离=" + distance + "|" + object.toString());

                    // The name of the first POI, when there is one, takes priority over the SDK's
                    // location description.
                    object.put("locationDescribe", poiList != null && poiList.size() > 0 ? poiList.get(0).getName() : mlocation.getLocationDescribe());

                    // fenceStatus holds the last alert: at -1 an inside alert reports inside (type
                    // 0) and sets 0; the next inside alert reports stayed (type 1); an outside
                    // alert reports type 2 and sets 2, so re-entering reports inside again.
                    if (mNotifyLister.mRadius > distance) {
                        object.put("description", "inside");
                        object.put("type", 0);
                        if (fenceStatus == 0) {
                            object.put("description", "stayed");
                            object.put("type", 1);
                        } else {
                            fenceStatus = 0;
                        }
                    } else if (mNotifyLister.mRadius <= distance) {
                        object.put("description", "outside");
                        object.put("type", 2);
                        fenceStatus = 2;
                    } else {
                        // Reached only when a comparison involves NaN, since both comparisons are
                        // then false.
                        object.put("description", "unknown");
                        object.put("type", 3);
                        fenceStatus = 3;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    PluginResult result = new PluginResult(
                            PluginResult.Status.ERROR, "异常！" + e.getMessage());
                    result.setKeepCallback(true);
                    sendResult(result, cbCtx2);
                }
                PluginResult result = new PluginResult(PluginResult.Status.OK, object);
                result.setKeepCallback(true);
                sendResult(result, cbCtx2);

            } else {
                // Sent when no fence listener is set; like every reply it keeps the callback open.
                PluginResult result = new PluginResult(
                        PluginResult.Status.ERROR, "围栏监听已取消！");
                result.setKeepCallback(true);
                sendResult(result, cbCtx2);
            }
        }
    }

    //-1 未开始 0 内圈 2 外圈 3 未知
    public int fenceStatus = -1;
    //定位监听方法
    public NotiftLocationListener myListener = new NotiftLocationListener();

    /**
     * Receives each location fix from the client for singleLoc and serialLoc requests; the
     * geofence callback is not sent these fixes.
     */
    public class NotiftLocationListener extends BDAbstractLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {
            //用location.getXX()来获取想要的结果
            try {
                // Each field is copied as the SDK returns it; unlike NotifyLister, no coordinate
                // conversion is applied here.
                JSONObject obj = new JSONObject();
                obj.put("coorType", location.getCoorType());
                obj.put("time", location.getTime());
                obj.put("locType", location.getLocType());
                obj.put("locTypeDescription", location.getLocTypeDescription());
                obj.put("latitude", location.getLatitude());
                obj.put("longitude", location.getLongitude());
                obj.put("radius", location.getRadius());
                obj.put("countryCode", location.getCountryCode());
                obj.put("country", location.getCountry());
                obj.put("citycode", location.getCityCode());
                obj.put("city", location.getCity());
                obj.put("district", location.getDistrict());
                obj.put("street", location.getStreet());
                obj.put("addr", location.getAddrStr());
                obj.put("province", location.getProvince());
                obj.put("userIndoorState", location.getUserIndoorState());
                obj.put("direction", location.getDirection());

                List<Poi> poiList = location.getPoiList();
                obj.put("locationDescribe", poiList != null && poiList.size() > 0 ? poiList.get(0).getName() : location.getLocationDescribe());

                // LocType 为167、63、62时定位失败
                PluginResult result;
                // The three codes are handled alike: the same JSON plus a describe field is sent
                // as an error instead of OK.
                if (location.getLocType() == 167 || location.getLocType() == 63 || location.getLocType() == 62) {
                    obj.put("describe", "定位失败");
                    result = new PluginResult(PluginResult.Status.ERROR, obj);
                    result.setKeepCallback(true);
                } else {
                    result = new PluginResult(PluginResult.Status.OK, obj);
                    result.setKeepCallback(true);
                }

                LOG.d(LOG_TAG, "定位成功" + obj.toString() + "\ncb===" + cbCtx + "|" + cbCtx1 + "|" + cbCtx2);
                // Both callbacks get the same result; a null one is skipped in sendResult.
                sendResult(result, cbCtx);
                sendResult(result, cbCtx1);

            } catch (JSONException e) {
                String msg = e.getMessage();
                LOG.e(LOG_TAG, msg);
                PluginResult result = new PluginResult(PluginResult.Status.ERROR, msg);
                result.setKeepCallback(true);
                sendResult(result, cbCtx);
                sendResult(result, cbCtx1);
            } finally {
                // The singleLoc caller gets this one location. The shared client stops only when
                // no serialLoc or geofence caller is still waiting on it.
                if (cbCtx != null) {
                    // This finally block runs on the success path and the JSON error path alike.
                    if (cbCtx1 == null && cbCtx2 == null) {
                        mLocationClient.stop();
                    }
                    cbCtx = null;
                }
            }
        }
    }

    /**
     * 将gcj02坐标系转为百度bd09
     * x为纬度、y为经度，返回值依次为纬度、经度
     */
    public double[] gcj02_To_Bd09(double x, double y) {
        // Works in polar form: z is the distance of the (longitude, latitude) point from the
        // origin and theta its angle, each nudged by a small sine or cosine term, then fixed
        // offsets are added after converting back.
        double z = Math.sqrt(y * y + x * x) + 0.00002 * Math.sin(x * (Math.PI * 3000.0 / 180.0));
        double theta = Math.atan2(x, y) + 0.000003 * Math.cos(y * (Math.PI * 3000.0 / 180.0));
        double bd_Lng = z * Math.cos(theta) + 0.0065;
        double bd_Lat = z * Math.sin(theta) + 0.006;
        Log.d(LOG_TAG, bd_Lat + "|" + bd_Lng);
        // Order is latitude then longitude, matching how onNotify reads point[0] and point[1].
        return new double[]{bd_Lat, bd_Lng};
    }


    private void sendResult(PluginResult result, CallbackContext cbCtx) {
        // Every result is forced to keep its callback open, so no reply releases a JavaScript
        // callback; the callback fields are set to null instead.
        result.setKeepCallback(true);
        // A null context, such as a request type that is not active, is skipped silently.
        if (cbCtx != null) {
            Log.d(LOG_TAG, "回调数据cbid===" + cbCtx.getCallbackId());
            cbCtx.sendPluginResult(result);
        }
    }

}
