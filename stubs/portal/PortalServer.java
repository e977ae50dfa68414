/*
 * Stand-in for the portal server (portal.example, api1.portal.example, games.example), which is
 * not here. A small HTTPS server on port 443 of the address those names resolve to: the build's
 * hosts file (-Djdk.net.hosts.file) points them at this machine, and its key store
 * (-Dportal.keystore) is the server's key and the client's trust store. It answers EncodeAuth,
 * RecordLoginLog, RecordUseAppliLog and the PaymentApi leaves, each answer computed from the
 * request and its own state (accounts, sessions, catalog.tsv, granted purchases, history), and it
 * keeps every request it was sent. The tests and the start example start it.
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import catalog.Catalog;

public class PortalServer {
    private static PortalServer running = null;

    private final Map<String, String> accounts = new HashMap<String, String>();       // id -> password
    private final Map<String, String> sessions = new HashMap<String, String>();       // session -> id
    private final Set<String> paymentIds = new HashSet<String>();
    private final Set<String> grantedTokens = new HashSet<String>();
    private final Map<String, List<JSONObject>> history = new HashMap<String, List<JSONObject>>(); // id -> payments
    private final List<Map<String, String>> received = new ArrayList<Map<String, String>>();

    private HttpsServer server = null;

    /** Starts the server (once for this process, or again after stop) and returns it. */
    public static synchronized PortalServer start() throws IOException, GeneralSecurityException {
        if (running == null) {
            running = new PortalServer();
        }
        if (running.server == null) {
            running.listen();
        }
        return running;
    }

    private void listen() throws IOException, GeneralSecurityException {
        char[] password = System.getProperty("portal.storepass").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("portal.keystore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("portal.example"), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    /** Stops answering, as when the network is down; start() opens it again, with its state. */
    public static synchronized void stop() {
        if (running != null && running.server != null) {
            running.server.stop(0);
            running.server = null;
        }
    }

    /** Opens an account that EncodeAuth accepts. */
    public synchronized void addAccount(String id, String password) {
        accounts.put(id, password);
    }

    /** The parameters of every request made to this leaf so far, oldest first. */
    public synchronized List<Map<String, String>> received(String leaf) {
        List<Map<String, String>> requests = new ArrayList<Map<String, String>>();
        for (Map<String, String> params : received) {
            if (leaf.equals(params.get("leafId"))) {
                requests.add(params);
            }
        }
        return requests;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new LinkedHashMap<String, String>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
        byte[] body;
        int status = 200;
        try {
            JSONObject answer = answer(params);
            if (answer == null) {
                status = 404;
                answer = new JSONObject().put("error", "no such leaf");
            }
            body = answer.toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            status = 500;
            body = e.toString().getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void parseForm(String form, Map<String, String> params) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            String[] keyValue = pair.split("=", 2);
            params.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                    keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }
    }

    private synchronized JSONObject answer(Map<String, String> params) throws JSONException {
        received.add(params);
        String leaf = String.valueOf(params.get("leafId"));
        String session = params.containsKey("connectSessionId") ? params.get("connectSessionId") : params.get("connect_session_id");
        String account = sessions.get(session);
        switch (leaf) {
            case "EncodeAuth":
                return encodeAuth(params.get("account_id"), params.get("account_pw"));
            case "RecordLoginLog":
            case "RecordUseAppliLog":
            case "AccessStamp":
                return flag(account != null);
            case "GetItemList":
                return itemList(params.get("productTypeId"));
            case "NewInitBuyHistory":
                return newPayment(params.get("productTypeId"), params.get("productCode"));
            case "InAppBillingForGoogleVer3":
                return grant(account, params.get("data"), false);
            case "restoreForGoogleVer3":
                return grant(account, params.get("data"), true);
            case "GetBuyHistryList":
                return buyHistory(account, params.get("productTypeId"),
                        Integer.parseInt(params.get("offset")), Integer.parseInt(params.get("num")));
            default:
                return null;
        }
    }

    private static JSONObject flag(boolean ok) throws JSONException {
        return new JSONObject().put("respondFlag", ok ? "1" : "0");
    }

    private JSONObject encodeAuth(String id, String password) throws JSONException {
        if (id == null || password == null || !password.equals(accounts.get(id))) {
            return new JSONObject().put("result", "false");
        }
        String session = UUID.randomUUID().toString().replace("-", "");
        sessions.put(session, id);
        return new JSONObject().put("result", "true").put("sessionId", session);
    }

    private static JSONObject itemList(String productTypeId) throws JSONException {
        JSONArray products = new JSONArray();
        for (Catalog.Product product : Catalog.products()) {
            if (product.productTypeId.equals(productTypeId)) {
                products.put(new JSONObject().put("productTypeId", product.productTypeId)
                        .put("productCode", product.sku).put("productName", product.name));
            }
        }
        return flag(true).put("productData", products);
    }

    private JSONObject newPayment(String productTypeId, String productCode) throws JSONException {
        Catalog.Product product = Catalog.find(productCode);
        if (product == null || !product.productTypeId.equals(productTypeId)) {
            return flag(false);
        }
        String paymentId = UUID.randomUUID().toString();
        paymentIds.add(paymentId);
        return flag(true).put("paymentId", paymentId).put("nonce", UUID.randomUUID().toString());
    }

    /**
     * Grants (or, for a restore, accepts) a purchase of a logged-in account, ordered through
     * NewInitBuyHistory, whose token was not granted before. A restore only records a subscription: an in-app purchase is granted by the
     * InAppBilling call that follows it.
     */
    private JSONObject grant(String account, String data, boolean restore) throws JSONException {
        JSONObject purchase = new JSONObject(new String(Base64.getDecoder().decode(data), StandardCharsets.UTF_8));
        String token = purchase.getString("purchaseToken");
        Catalog.Product product = Catalog.find(purchase.getString("productId"));
        if (account == null || product == null || grantedTokens.contains(token)
                || !paymentIds.contains(purchase.optString("obfuscatedAccountId"))) {
            return flag(false);
        }
        if (!restore || product.productTypeId.equals("9")) {
            grantedTokens.add(token);
            List<JSONObject> payments = history.get(account);
            if (payments == null) {
                payments = new ArrayList<JSONObject>();
                history.put(account, payments);
            }
            payments.add(0, new JSONObject().put("paymentId", purchase.optString("obfuscatedAccountId"))
                    .put("productTypeId", product.productTypeId).put("productCode", product.sku)
                    .put("productName", product.name).put("purchaseToken", token));
        }
        return flag(true).put("productTypeId", product.productTypeId).put("productId", product.sku);
    }

    private JSONObject buyHistory(String account, String productTypeId, int offset, int num) throws JSONException {
        if (account == null) {
            return flag(false);
        }
        JSONArray paymentData = new JSONArray();
        List<JSONObject> payments = history.containsKey(account) ? history.get(account) : new ArrayList<JSONObject>();
        for (JSONObject payment : payments) {
            if (payment.getString("productTypeId").equals(productTypeId)) {
                paymentData.put(payment);
            }
        }
        JSONArray page = new JSONArray();
        for (int i = offset; i < paymentData.length() && i < offset + num; i++) {
            page.put(paymentData.get(i));
        }
        return flag(true).put("paymentData", page);
    }
}
