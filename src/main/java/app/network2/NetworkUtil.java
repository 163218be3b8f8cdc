/*
 * Classifies the device's current data connection, asking ConnectivityManager for the active
 * connected network and, for mobile links, TelephonyManager for the radio technology.
 * getNetworkClass and getNetworkClassFromManagers return one code (-1 none or unknown, 0 Wi-Fi, 1
 * to 4 for 2G to 5G), while isWifiConnected and isMobileConnected return a yes or no. All of them
 * go through getActiveNetworkType and the shared isWifiType and isMobileType switches, so adding a
 * type to one switch changes the answer of every public method. The class is stateless and every
 * method is static.
 */
package app.network2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import app.util.SdkChecks;

public class NetworkUtil implements SdkChecks {
    /**
     * Maps the telephony radio type to a generation code, where 1 is 2G, 2 is 3G, 3 is 4G and 4 is
     * 5G; the lint suppression only silences the permission check on getNetworkType, so the caller
     * still needs whatever permission the platform asks for.
     */
    @SuppressLint("MissingPermission")
    private static int getMobileNetworkClass(TelephonyManager telephonyManager) {
        // 1: 2G  2: 3G  3: 4G  4: 5G
        switch (telephonyManager.getNetworkType()) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return 1;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return 2;
            case TelephonyManager.NETWORK_TYPE_LTE:
            // IWLAN (cellular service carried over Wi-Fi) is counted as 4G here.
            case TelephonyManager.NETWORK_TYPE_IWLAN:
            // The literal is used because the SDK offers no public constant for this type.
            case 19: // NETWORK_TYPE_LTE_CA, hidden in the SDK
                return 3;
            case TelephonyManager.NETWORK_TYPE_NR:
                return 4;
            // Unknown or future radio types report -1, the same code as having no network at all.
            default:
                return -1;
        }
    }

    /**
     * -1:not available  0:wifi  1-G2  2-G3 3-G4  4-G5
     */
    public static int getNetworkClass(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context
                .CONNECTIVITY_SERVICE);
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // If either system service is missing the result is -1, even when Wi-Fi is connected,
        // because both managers are required before any check runs.
        if (connectivityManager == null || telephonyManager == null) {
            return -1;
        }
        return getNetworkClassFromManagers(connectivityManager, telephonyManager);
    }

    /**
     * Decision order: no connected network gives -1, then Wi-Fi gives 0, then mobile asks the
     * radio for its generation; any other link type, such as Ethernet, also gives -1. For example,
     * an active Wi-Fi link returns 0 without TelephonyManager ever being queried.
     */
    public static int getNetworkClassFromManagers(ConnectivityManager connectivityManager, TelephonyManager telephonyManager) {
        int activeNetworkType = getActiveNetworkType(connectivityManager);
        if (activeNetworkType == -1) {
            return -1;
        } else if (isWifiType(activeNetworkType)) {
            return 0;
        } else if (isMobileType(activeNetworkType)) {
            return getMobileNetworkClass(telephonyManager);
        } else {
            return -1;
        }
    }

    /**
     * Returns -1 when there is no active network or it is not yet connected; -1 matches no case in
     * isWifiType or isMobileType, so callers treat it as neither.
     */
    private static int getActiveNetworkType(ConnectivityManager connectivityManager) {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            return info.getType();
        } else {
            return -1;
        }
    }


    /**
     * False when the service is missing or nothing is connected; true only for the mobile subtypes
     * listed in isMobileType.
     */
    public static boolean isMobileConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context
                .CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        } else {
            int activeNetworkType = getActiveNetworkType(connectivityManager);
            return isMobileType(activeNetworkType);
        }
    }

    /**
     * False when the service is missing or nothing is connected; true for plain Wi-Fi and for the
     * type in isWifiType's literal case.
     */
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context
                .CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        } else {
            int activeNetworkType = getActiveNetworkType(connectivityManager);
            return isWifiType(activeNetworkType);
        }
    }

    private static boolean isMobileType(int activeNetworkType) {

        // The numeric cases are mobile types written as literals, each named in its trailing
        // comment; all of them fall through to true.
        switch (activeNetworkType) {
            case ConnectivityManager.TYPE_MOBILE:         //无线数据业务
            case ConnectivityManager.TYPE_MOBILE_DUN:     //采用DUN用于计算机或笔记本电脑的拨号互联网接入（USB或Bluetooth或其他方式）
            case ConnectivityManager.TYPE_MOBILE_HIPRI:   //高优先级的无线数据业务
            case ConnectivityManager.TYPE_MOBILE_MMS:     //多媒体信息服务无线数据业务
            case 10:                                      //TYPE_MOBILE_FOTA 固件升级手机无线数据业务
            case ConnectivityManager.TYPE_MOBILE_SUPL:    //辅助网络定位手机无线数据业务
            case 11:                                      //TYPE_MOBILE_IMS IP多媒体子系统手机无线数据业务
            case 12:                                      //TYPE_MOBILE_CBS 手机无线数据广播业务
            case 14:                                      //TYPE_MOBILE_IA
            case 15:                                      //TYPE_MOBILE_EMERGENCY
                return true;
        }
        return false;
    }

    private static boolean isWifiType(int activeNetworkType) {
        switch (activeNetworkType) {
            case ConnectivityManager.TYPE_WIFI:
            // Written as a literal for the type named in the trailing comment, and treated the
            // same as ordinary Wi-Fi.
            case 13: // TYPE_WIFI_P2P
                return true;
        }
        return false;
    }

}
