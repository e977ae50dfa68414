package jp.co.bririnix.JannaviConnect;

import static jp.co.bririnix.JannaviConnect.JannaviStartTest.launch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.CellInfo;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

import jp.co.bririnix.jannavi.pointpurchase_v3.PointPurchaseManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.shadows.SignalStrengthBuilder;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DeviceStatusTest {
    private JannaviStart a;
    private ShadowTelephonyManager tel;

    @Before
    public void setUp() {
        a = launch();
        tel = shadowOf(a.getSystemService(TelephonyManager.class));
        tel.setSimState(TelephonyManager.SIM_STATE_READY);
    }

    @After
    public void tearDown() {
        PointPurchaseManager.clearInstance();
    }

    private static SignalStrength reading(CellSignalStrength s) {
        return SignalStrengthBuilder.newBuilder().setCellSignalStrengths(List.of(s)).build();
    }

    private static SignalStrength gsm(int rssiDbm) {
        return reading(new CellSignalStrengthGsm(rssiDbm, 0, 0));
    }

    private void network(int type, String name, int subtype) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, subtype, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(info, "mTypeName", name); // as on devices: "WIFI", "MOBILE"
        shadowOf(a.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
    }

    @Test
    public void phoneStatus() {
        tel.setSignalStrength(gsm(-80));
        assertEquals(4, JannaviStartBase._getSignalBar());
        network(ConnectivityManager.TYPE_MOBILE, "MOBILE", TelephonyManager.NETWORK_TYPE_LTE);
        assertTrue(JannaviStartBase._isMobileLTE());
        assertFalse(JannaviStartBase._isMobile());
        assertFalse(JannaviStartBase._isWifi());
        ShadowWifiManager.setSignalLevelInPercent(1f); // full signal, Robolectric's default
        assertEquals(4, JannaviStartBase._getWifiSignalBar()); // 5 levels: 0..4
        tel.setSimOperator("44010");
        assertEquals(1, JannaviStartBase._getSimType());
    }

    @Test
    public void signalBarForGsmCdmaEvdoAndUnknown() {
        tel.setSignalStrength(gsm(-100));
        assertEquals(2, JannaviStartBase._getSignalBar());
        tel.setSignalStrength(gsm(-90));
        assertEquals(3, JannaviStartBase._getSignalBar());
        tel.setSignalStrength(gsm(-104));
        assertEquals(1, JannaviStartBase._getSignalBar());
        tel.setSignalStrength(gsm(CellInfo.UNAVAILABLE)); // ASU 99: no reading
        assertEquals(0, JannaviStartBase._getSignalBar());
        tel.setSimState(TelephonyManager.SIM_STATE_ABSENT);
        assertEquals(0, JannaviStartBase._getSignalBar());
        tel.setSimState(TelephonyManager.SIM_STATE_READY);

        // CDMA reading -70 dBm, EVDO reading -80 dBm; the data network type picks one
        SignalStrength cdma = reading(new CellSignalStrengthCdma(-70, -10, -80, -10, 5));
        PhoneStateListener listener = tel.getListener();
        listener.onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED,
                TelephonyManager.NETWORK_TYPE_CDMA);
        tel.setSignalStrength(cdma);
        assertEquals(4, JannaviStartBase._getSignalBar());
        listener.onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED,
                TelephonyManager.NETWORK_TYPE_EVDO_A);
        tel.setSignalStrength(cdma);
        assertEquals(2, JannaviStartBase._getSignalBar());
        listener.onDataConnectionStateChanged(TelephonyManager.DATA_DISCONNECTED,
                TelephonyManager.NETWORK_TYPE_UNKNOWN);
        tel.setSignalStrength(cdma);
        assertEquals(-1, JannaviStartBase._getSignalBar());
    }

    @Test
    public void simTypeForCarrierCodes() {
        String[] codes = {"44010", "44070", "44020", "31026"};
        int[] types = {1, 2, 3, 0};
        for (int i = 0; i < codes.length; i++) {
            tel.setSimOperator(codes[i]);
            assertEquals(codes[i], types[i], JannaviStartBase._getSimType());
        }
    }

    @Test
    public void wifiAndPlainMobile() {
        network(ConnectivityManager.TYPE_WIFI, "WIFI", 0);
        assertTrue(JannaviStartBase._isWifi());
        assertFalse(JannaviStartBase._isMobile());
        network(ConnectivityManager.TYPE_MOBILE, "MOBILE", TelephonyManager.NETWORK_TYPE_HSPA);
        assertTrue(JannaviStartBase._isMobile());
        assertFalse(JannaviStartBase._isMobileLTE());
        assertFalse(JannaviStartBase._isWifi());
    }

    @Test
    public void mediaMountedRegistersImage() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + a.getPackageName() + "/files");
        assertTrue(dir.isDirectory() || dir.mkdirs());
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 1, 2, 3};
        Files.write(new File(dir, "shot.png").toPath(), png);
        JannaviStartBase.MediaMounted("shot", ".png");
        try (Cursor c = a.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Images.Media._ID, MediaStore.Images.Media.TITLE,
                        MediaStore.Images.Media.MIME_TYPE}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("shot", c.getString(1));
            assertEquals("image/jpeg", c.getString(2)); // JPEG whatever the extension
            Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getLong(0));
            try (InputStream in = a.getContentResolver().openInputStream(uri)) {
                assertArrayEquals(png, in.readAllBytes());
            }
        }
    }

    @Test
    public void startMailSendsIntent() {
        JannaviStartBase.startMail("件名", "本文");
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, i.getAction());
        assertEquals("message/rfc822", i.getType());
        assertEquals("件名", i.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("本文", i.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void lineInstalledAndMessage() {
        assertEquals(0, JannaviStartBase.isLine());
        PackageInfo line = new PackageInfo();
        line.packageName = "jp.naver.line.android";
        shadowOf(a.getPackageManager()).installPackage(line);
        assertEquals(1, JannaviStartBase.isLine());
        JannaviStartBase.ToLine("a b&c");
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("line://msg/text/a+b%26c", i.getDataString());
    }

    @Test
    public void deviceFacts() {
        assertEquals("35", JannaviStartBase.getOSVer());
        assertEquals(0, JannaviStartBase.isMockLocationAllowed());
        Settings.Secure.putInt(a.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, 1);
        assertEquals(1, JannaviStartBase.isMockLocationAllowed());
    }
}
