/*
 * Reports the phone's cellular signal, network type, Wi-Fi level and SIM operator through one
 * process-wide instance that init creates and getInstance returns. Before init, getInstance
 * returns null. Once start registers the inner listener with TelephonyManager, data-connection
 * callbacks record the network type. Signal callbacks use that type to choose a technology and
 * store its reading in dBm. getSignalBar then turns the stored reading into 0 to 4 bars.
 * Connectivity, Wi-Fi and SIM queries read the system services on each call rather than using
 * stored state.
 */
package jp.co.bririnix.JannaviConnect;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;

import jp.co.bririnix.android.connect.DebugLog;

public class PhoneInfo {
    private static final String SIM_TYPE_AU = "44070";
    private static final String SIM_TYPE_DOCOMO = "44010";
    private static final String SIM_TYPE_SOFTBANK = "44020";
    /**
     * getSimType returns these codes. Their numeric order differs from the order in which the
     * operators are checked.
     */
    private static final int SIM_TYPE_NUM_UNKNOWN = 0;
    private static final int SIM_TYPE_NUM_DOCOMO = 1;
    private static final int SIM_TYPE_NUM_AU = 2;
    private static final int SIM_TYPE_NUM_SOFTBANK = 3;
    /**
     * At most one of these three flags is true. They start as GSM. After a non-GSM reading with an
     * unknown network type, all three are false, and getSignalBar returns -1.
     */
    private boolean m_isGsm;
    private boolean m_isCdma;
    private boolean m_isCdmaEvdo;
    private SignalStrengthListener m_SSL;
    private SignalStrength m_signalStrength;
    /**
     * Holds -999 when there is no usable reading, which falls below every threshold and gives 0
     * bars when the SIM is ready.
     */
    private int m_mobiledBm;
    private int m_networkType;
    private TelephonyManager m_telmng;
    private Context m_context;
    private ConnectivityManager m_conmng;
    private final WifiManager m_wifimng;
    private static PhoneInfo m_PhoneInfo;
    public int version;
    /**
     * Must be set elsewhere before refreshNetWorkType will query TelephonyManager. Otherwise only
     * the listener callbacks update the type.
     */
    public static boolean requestedreadphonestate;

    class SignalStrengthListener extends PhoneStateListener {
        SignalStrengthListener() {
        }

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);
            PhoneInfo.this.m_signalStrength = signalStrength;
            PhoneInfo.this.m_isGsm = PhoneInfo.this.m_signalStrength.isGsm();
            if (PhoneInfo.this.m_isGsm) {
                // getGsmSignalStrength reports ASU, which getAsuTodBm converts.
                PhoneInfo.this.m_mobiledBm = PhoneInfo.this.getAsuTodBm(PhoneInfo.this.m_signalStrength.getGsmSignalStrength());
                PhoneInfo.this.m_isCdma = false;
                PhoneInfo.this.m_isCdmaEvdo = false;
            } else {
                // The network type comes from the most recent data connection callback. CDMA
                // takes the CDMA reading, any other known type takes the EVDO reading, and an
                // unknown type leaves no reading.
                if (PhoneInfo.this.m_networkType != TelephonyManager.NETWORK_TYPE_UNKNOWN) {
                    PhoneInfo.this.m_isCdma = PhoneInfo.this.m_networkType == TelephonyManager.NETWORK_TYPE_CDMA;
                    PhoneInfo.this.m_isCdmaEvdo = !PhoneInfo.this.m_isCdma;
                } else {
                    PhoneInfo.this.m_isCdma = false;
                    PhoneInfo.this.m_isCdmaEvdo = false;
                }
                if (PhoneInfo.this.m_isCdma) {
                    PhoneInfo.this.m_mobiledBm = PhoneInfo.this.m_signalStrength.getCdmaDbm();
                } else if (PhoneInfo.this.m_isCdmaEvdo) {
                    PhoneInfo.this.m_mobiledBm = PhoneInfo.this.m_signalStrength.getEvdoDbm();
                } else {
                    PhoneInfo.this.m_mobiledBm = -999;
                }
            }
        }

        @Override
        public void onDataConnectionStateChanged(int state, int networkType) {
            super.onDataConnectionStateChanged(state, networkType);
            // Only the type is stored. The CDMA and EVDO flags change at the next signal callback.
            PhoneInfo.this.m_networkType = networkType;
        }
    }

    public void refreshNetWorkType() {
        if (this.m_telmng != null && requestedreadphonestate) {
            this.m_networkType = this.m_telmng.getNetworkType();
        }
    }

    /**
     * If building the listener throws, m_SSL stays null and only the exception is logged.
     */
    private PhoneInfo(Context context) {
        this.m_context = context;
        this.m_conmng = (ConnectivityManager)this.m_context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.m_telmng = (TelephonyManager)this.m_context.getSystemService(Context.TELEPHONY_SERVICE);
        // WifiManager is taken from the application context, and as a final field it survives
        // destroy().
        this.m_wifimng = (WifiManager)this.m_context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        try {
            this.m_SSL = new SignalStrengthListener();
        } catch (RuntimeException runtimeException) {
            Log.i("PhoneInfo", "" + runtimeException);
        }
        this.m_signalStrength = null;
        this.m_isGsm = true;
        this.m_isCdma = false;
        this.m_isCdmaEvdo = false;
        this.m_mobiledBm = -999;
        this.m_networkType = TelephonyManager.NETWORK_TYPE_UNKNOWN;
        // The unknown default is set first, so a permitted read replaces it.
        this.refreshNetWorkType();
        try {
            // On failure version stays 0.
            this.version = this.m_context.getPackageManager().getPackageInfo(this.m_context.getPackageName(), PackageManager.GET_META_DATA).versionCode;
        } catch (Exception e) {
            Log.i("PhoneInfo", "" + e);
        }
    }

    /**
     * Each call replaces the stored instance with a new one.
     */
    public static void init(Context context) {
        m_PhoneInfo = new PhoneInfo(context);
    }

    public static PhoneInfo getInstance() {
        return m_PhoneInfo;
    }

    /**
     * Requires a prior init. The instance stays stored after release. Its connectivity and SIM
     * queries then return false or 0, while getWifiSignalBar keeps working.
     */
    public static void release() {
        m_PhoneInfo.destroy();
    }

    void start() {
        if (this.m_telmng != null) {
            // The two callbacks the listener overrides.
            this.m_telmng.listen(this.m_SSL, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
        }
    }

    void stop() {
        if (this.m_telmng != null) {
            // LISTEN_NONE unregisters the listener.
            this.m_telmng.listen(this.m_SSL, PhoneStateListener.LISTEN_NONE);
        }
    }

    private void destroy() {
        this.m_context = null;
        this.m_conmng = null;
        this.m_telmng = null;
        this.m_SSL = null;
    }

    int getSignalBar() {
        // Stays 4 when the reading is at or above the top threshold.
        int bar = 4;
        int[] gsmLevels = new int[]{-106, -102, -96, -88};
        int[] cdmaLevels = new int[]{-100, -95, -85, -75};
        int[] evdoLevels = new int[]{-105, -90, -75, -65};
        // GSM thresholds when m_isGsm is set; otherwise CDMA or EVDO thresholds by flag, or null
        // when neither flag is set.
        int[] signal_levels = !this.m_isGsm ? this.m_isCdma ? cdmaLevels : (!this.m_isCdmaEvdo ? null : evdoLevels) : gsmLevels;
        if (signal_levels == null) {
            return -1;
        }
        // Any SIM state other than ready gives 0 bars. For example, GSM with no reading
        // (-999) or at -110 dBm gives 0, -104 dBm gives 1, -100 dBm gives 2, -90 dBm gives 3, and
        // -80 dBm gives 4.
        if (this.m_telmng.getSimState() == TelephonyManager.SIM_STATE_READY) {
            // The thresholds ascend and each test is strict, so a reading equal to a threshold
            // earns the higher bar. For example, CDMA at -95 dBm fails the first two tests and
            // passes -85 > -95, giving 2.
            if (signal_levels[0] > this.m_mobiledBm) {
                bar = 0;
            } else if (signal_levels[1] > this.m_mobiledBm) {
                bar = 1;
            } else if (signal_levels[2] > this.m_mobiledBm) {
                bar = 2;
            } else if (signal_levels[3] > this.m_mobiledBm) {
                bar = 3;
            }
        } else {
            bar = 0;
        }
        return bar;
    }

    public int getWifiSignalBar() {
        int level = 0;
        if (this.m_wifimng != null) {
            try {
                WifiInfo connectionInfo = this.m_wifimng.getConnectionInfo();
                if (connectionInfo != null) {
                    // With 5 levels the result is 0 to 4. No manager, no connection info or any
                    // exception leaves 0.
                    level = WifiManager.calculateSignalLevel(connectionInfo.getRssi(), 5);
                }
            } catch (Exception exception) {
            }
        }
        return level;
    }

    public boolean isMobile() {
        boolean result = false;
        // The managers are null after release(), which makes this and the other connectivity
        // checks return false.
        if (this.m_conmng == null) {
            return false;
        }
        NetworkInfo networkInfo = this.m_conmng.getActiveNetworkInfo();
        // This and isMobileLTE never both return true.
        if (networkInfo != null && (networkInfo.isAvailable() && (networkInfo.isConnected() && (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE && networkInfo.getSubtype() != TelephonyManager.NETWORK_TYPE_LTE)))) {
            result = true;
        }
        return result;
    }

    public boolean isMobileLTE() {
        boolean result = false;
        if (this.m_conmng == null) {
            return false;
        }
        NetworkInfo networkInfo = this.m_conmng.getActiveNetworkInfo();
        if (networkInfo != null && (networkInfo.isAvailable() && (networkInfo.isConnected() && (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE && networkInfo.getSubtype() == TelephonyManager.NETWORK_TYPE_LTE)))) {
            result = true;
        }
        return result;
    }

    public boolean isWifi() {
        boolean result = false;
        if (this.m_conmng == null) {
            return false;
        }
        NetworkInfo networkInfo = this.m_conmng.getActiveNetworkInfo();
        // Wi-Fi is recognised by an exact, case-sensitive match on the type name rather than by
        // the type constant.
        if (networkInfo != null && (networkInfo.isAvailable() && (networkInfo.isConnected() && networkInfo.getTypeName().equals("WIFI")))) {
            result = true;
        }
        return result;
    }

    public int getSimType() {
        int result = SIM_TYPE_NUM_UNKNOWN;
        if (this.m_telmng != null) {
            // getSimOperator is read afresh for each comparison. Any operator other than the three
            // constants gives 0.
            if (this.m_telmng.getSimOperator().equals(SIM_TYPE_DOCOMO)) {
                result = SIM_TYPE_NUM_DOCOMO;
            } else if (this.m_telmng.getSimOperator().equals(SIM_TYPE_SOFTBANK)) {
                result = SIM_TYPE_NUM_SOFTBANK;
            } else if (this.m_telmng.getSimOperator().equals(SIM_TYPE_AU)) {
                result = SIM_TYPE_NUM_AU;
            }
        }
        DebugLog.tojo("PhoneInfo", "result = " + result);
        return result;
    }

    private int getAsuTodBm(int rssi) {
        // Negative input or 99 (unknown) returns the -999 sentinel. ASU 10 gives -113 + 20 = -93
        // dBm, and ASU 31 gives -51 dBm.
        if (rssi < 0 || rssi >= 99) {
            return -999;
        }
        return -113 + 2 * rssi;
    }

}
