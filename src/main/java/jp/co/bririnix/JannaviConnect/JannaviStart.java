package jp.co.bririnix.JannaviConnect;

import jp.co.bririnix.jannavi.pointpurchase_v3.PointPurchaseManager;

/**
 * The launcher activity. The payment entry points hide JannaviStartBase's statics of the same
 * name, which call them.
 */
public class JannaviStart extends JannaviStartBase {
    private static PointPurchaseManager managerFor(String sessionID) {
        PointPurchaseManager manager = PointPurchaseManager.getInstance();
        manager.setConnectSessionId(sessionID);
        return manager;
    }

    // 課金開始
    public static void paymentStart(String productCD, String sessionID) {
        managerFor(sessionID).start(productCD);
    }

    // 課金再開 (未処理の決済の確認)
    public static void paymentRestart(String sessionID) {
        managerFor(sessionID).startRestore();
    }

    @Override
    void startSubScriptionPaymentSub(String productCD, String sessionID) {
        managerFor(sessionID).startSubScription(productCD);
    }

    @Override
    public void onResume() {
        super.onResume();
        // 前面に来たときにポイント購入をこの画面に引き継ぐ
        PointPurchaseManager manager = PointPurchaseManager.getInstance();
        manager.resetActivity(this);
        manager.setWebView(null);
    }
}
