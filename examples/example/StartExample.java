/*
 * The start example: it plays only Unity's part. With the portal stand-in running, it launches the
 * launcher activity JannaviStart under Robolectric and calls some of the static entry points that
 * Unity's scripts call, printing what they return. Run: mvn -q test -Dtest=StartExample
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.bririnix.JannaviConnect.JannaviStart;
import jp.co.bririnix.JannaviConnect.JannaviStartBase;
import jp.co.bririnix.android.connect.net.NetManager;
import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        PortalServer.start();
        Robolectric.buildActivity(JannaviStart.class).setup();
        System.out.println("getOSVer()          " + JannaviStartBase.getOSVer());
        System.out.println("isPaymentLock()     " + JannaviStartBase.isPaymentLock());
        System.out.println("_getSimType()       " + JannaviStartBase._getSimType());
        System.out.println("_getSignalBar()     " + JannaviStartBase._getSignalBar());
        JannaviStartBase.saveLoginData("1,player,secret");
        System.out.println("loadLoginData()     " + JannaviStartBase.loadLoginData());
        JannaviStartBase.setBootParam(null);
        System.out.println("getBootParam()      \"" + JannaviStartBase.getBootParam() + "\"");

        // The point shop's "check unprocessed payments" button, answered by the portal stand-in.
        JannaviStartBase.paymentRestart("example-session");
        AlertDialog dialog = null;
        for (int i = 0; i < 300 && (dialog == null || dialog instanceof ProgressDialog); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        }
        System.out.println("paymentRestart()    dialog: " + shadowOf(dialog).getMessage());

        NetManager.init();
        NetManager.start();
        NetManager.connect("https://api1.portal.example/index_api.php?branchId=PaymentApi&leafId=GetItemList&productTypeId=2",
                0, null, NetManager.RECEIVETYPE_JSON);
        while (NetManager.getStatus() != NetManager.STATUS_COMMUNICATE_OK && NetManager.getStatus() != NetManager.STATUS_COMMUNICATE_ERR) {
            Thread.sleep(50);
        }
        System.out.println("NetManager          " + NetManager.getTargetData());
        NetManager.release();
        NetManager.dispose();
    }
}
