// Stands in for the Alipay cashier server that the cashier kit (PayTask) talks to at PayConfig's
// host: it checks the order's RSA signature, answers the pay call with a cashier page built from the
// order, and answers a submit with the next page or the end result. It takes no payment: a submit
// ends unpaid (4000) unless a test's own markPaid call marked the order paid (9000). It also serves
// the other ways to pay (an SMS code it "sends", a six-digit password, a web bank page) and the help
// page; the phone network that would carry its SMS is the test's part (smsText).
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Everything the server knows sits in static in-memory maps for the life of the JVM. pay stores a
 * signed order under its out_trade_no, and /submit, /sms, /quick and /wap find it again by that
 * number, which comes back as extra_param or in the query. Any number that pay never stored gets
 * "unknown order". start has to come first, because page links are built from base, which stays
 * null until then. stop forgets every order, paid mark, SMS code, remembered bank and pluginUrl.
 * In a JSON handler any exception, including a body that is not JSON, becomes status 400 carrying
 * the exception text.
 */
public class AlipayCashierServer {

    /**
     * The integrator's signing key (PKCS#8, Base64) that the payment screens sign orders with.
     */
    public static final String PRIVATE_KEY = "MIICqhDXSEEPEohlqicY0u4PURRXRXKTBjUyfoKfBnZNYyNXELaj8YiHXttUeB1HMtHnvu2BRFu0m/sYuGSSoGhVyw"
            + "sd0RzTp90pNL+NrnIesAbRTWkKLis/svSeIV/m3f3h+5K9W7A6v4jTFsF5gCZd5leiWPodApC6KVxHTWNZkrlUhjJY"
            + "S0AB7QvaoRSXalUMS5uH/mpTU4/au2LxHJlZuS53DsJFOEXKlAHKdmr2zgnE3bh5kIVnOQVzd/4V8dHiwKbGmUzb5A"
            + "h0Yx8+rmY6Y7bFj6w3ZkFqMLy2n9FS+3VCxg6DVb9/Qa2lsuq6iowDDUfTNmErTWBuwG9OuvBX28N6zVbY4ugZxFu9"
            + "+msPKTaiOe0aSWPUUvVTwpfynq2jxbyLJCuVLZME+SMBKGGtX+w9oYVtL/E4F4WeqVTL5lcU6INYv31FAUSzHql1ta"
            + "NmxK73dGxjsEkw3ge+yJksTx1z+S5nQPodNJx0fgaAUOBgYeJSiRR7PMpt0DS2wnjft9d1ZcWWZWUgLkvOzsCw9A6h"
            + "aeFB9fNaFtmTPa5LqBGJN0f+s6Nfr2j6FSF7dbfWQhJO6Ft6sBAYguWd84dze4231al3GD9Xtf6f1gHGZmncvUAUqi"
            + "vKju1OyrQUCH3tGZHsaHTJZeNChJW3juBxtQAQ9UJUZOEEOiE/VU5numofpO0LDX+ECsiWcf2u3Dxx5zU/K0zXYaSm"
            + "jopBB6RA6IP1fO/pgkMkC5b5AJmQvzPj5U8Fus7CCRSc3ICItAGw+XTZ2V4//GPLJdUHsdKaqOe8a9grgwqC2s+XW2"
            + "20uj4nRaf4MNR2Al1i5W4hKKnPYCdx6I3ugd9=";

    /**
     * The half this server checks order signatures with (X.509, Base64).
     */
    public static final String PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDmofFak0JLl4A/EjcB66n/Dwjo9of6ipFjTYDXTILrHdEXVpefak"
            + "0/gHZWaMGXyVgqAT5Gv7pQayw/8uYvH/vWfGOj+WuG1FYCPLhjsdIrLSVmpw5j9hk3SQVS0m26A3cDRktAAd1pmny2"
            + "VJ7yDw9JE/2rRlff8I+UKhzaQWmO+wIDAQAB";

    /**
     * Where the secure pay plug-in can be downloaded (on the file server); offered when set.
     */
    public static String pluginUrl;

    private static HttpServer server;
    private static String base;
    private static final Map<String, Map<String, String>> orders = new ConcurrentHashMap<String, Map<String, String>>();
    private static final Set<String> paid = ConcurrentHashMap.newKeySet();
    private static final Map<String, String> smsCodes = new ConcurrentHashMap<String, String>();
    private static final Map<String, String> lastBanks = new ConcurrentHashMap<String, String>();
    private static final Map<String, String> banks = new LinkedHashMap<String, String>();
    private static final Random random = new Random();

    static {
        banks.put("icbc", "ICBC");
        banks.put("ccb", "CCB");
    }

    /**
     * Starts the server on a free port of 127.0.0.1 and answers its base URL.
     */
    public static synchronized String start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/pay", new Handler() {
                JSONObject answer(JSONObject request) throws Exception {
                    return pay(request.optString("order"));
                }
            });
            server.createContext("/submit", new Handler() {
                JSONObject answer(JSONObject request) throws Exception {
                    return submit(request.optString("extra_param"), request.optJSONObject("form"));
                }
            });
            server.createContext("/sms", new Handler() {
                JSONObject answer(JSONObject request) throws Exception {
                    return smsPage(request.optString("extra_param"));
                }
            });
            server.createContext("/quick", new Handler() {
                JSONObject answer(JSONObject request) throws Exception {
                    return quickPage(request.optString("extra_param"), request.optJSONObject("form").optString("spwd"));
                }
            });
            server.createContext("/wap", new HttpHandler() {
                public void handle(HttpExchange exchange) throws IOException {
                    send(exchange, 200, "text/html", wapPage(exchange.getRequestURI()));
                }
            });
            server.createContext("/help", new HttpHandler() {
                public void handle(HttpExchange exchange) throws IOException {
                    send(exchange, 200, "text/html", "<html><body><h1>Help</h1><p>Call 95188 for help with a payment.</p></body></html>");
                }
            });
            server.start();
            base = "http://127.0.0.1:" + server.getAddress().getPort();
        }
        return base;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
        orders.clear();
        paid.clear();
        smsCodes.clear();
        lastBanks.clear();
        pluginUrl = null;
    }

    /**
     * A test's own call: the order of that trade number counts as paid from now on.
     */
    public static void markPaid(String tradeNo) {
        paid.add(tradeNo);
    }

    /**
     * The SMS last sent for the order, as the payer's phone gets it; null when none was sent.
     */
    public static String smsText(String tradeNo) {
        String code = smsCodes.get(tradeNo);
        return code == null ? null : "Your cashier code is " + code + ". It is valid for 10 minutes.";
    }

    static JSONObject pay(String orderInfo) throws Exception {
        Map<String, String> order = parseOrder(orderInfo);
        String tradeNo = order.get("out_trade_no");
        if (tradeNo == null || !verify(orderInfo)) {
            return result("4000", "sign error");
        }
        orders.put(tradeNo, order);
        return cashierPage(tradeNo, order, null);
    }

    static JSONObject submit(String tradeNo, JSONObject form) throws Exception {
        Map<String, String> order = orders.get(tradeNo);
        if (order == null || form == null) {
            return result("4000", "unknown order");
        }
        String channel = form.optString("channel");
        String code = form.optString("code");
        if (!code.isEmpty() && !code.equals(smsCodes.get(tradeNo))) {
            return new JSONObject().put("action", action("Toast", "message", "The SMS code is wrong"));
        }
        if (form.optString("pwd").isEmpty() && code.isEmpty() && form.optString("spwd").isEmpty() || channel.isEmpty()) {
            return cashierPage(tradeNo, order, "Choose how to pay and enter your payment password");
        }
        String bank = form.optString("bank");
        if (!bank.isEmpty()) {
            lastBanks.put(order.get("partner"), bank);
        }
        boolean done = paid.contains(tradeNo);
        String result = resultText(tradeNo, channel, bank, done);
        return done ? new JSONObject().put("action", action("Success", "result", result)) : result("4000", result);
    }

    /**
     * The result of a pay through the channel (and bank, when one was chosen).
     */
    static String resultText(String tradeNo, String channel, String bank, boolean done) {
        return "out_trade_no=\"" + tradeNo + "\"&channel=\"" + channel + "\"" + (bank.isEmpty() ? "" : "&bank=\"" + bank + "\"")
                + "&success=\"" + done + "\"";
    }

    /**
     * Sends a new code for the order and answers the page to enter it.
     */
    static JSONObject smsPage(String tradeNo) throws JSONException {
        if (!orders.containsKey(tradeNo)) {
            return result("4000", "unknown order");
        }
        smsCodes.put(tradeNo, String.format("%06d", random.nextInt(1000000)));
        JSONArray children = new JSONArray();
        children.put(control("label", "text", "We sent a code to your phone"));
        children.put(control("input", "name", "code", "hint", "SMS code", "cursor", true, "onload", action("ReadSms", "params", "6")));
        children.put(control("button", "text", "Resend", "sms", true, "action", action("Submit", "apiName", "sms", "validate", false)));
        children.put(control("link", "text", "Get a voice code instead", "action",
                action("ChangeHint", "params", new JSONArray().put("code").put("Voice code"))));
        children.put(control("submit", "value", "Pay", "params", new JSONObject().put("channel", "sms"), "action",
                action("Submit", "apiName", "submit")));
        children.put(control("link", "text", "Cancel", "action", action("Cancel")));
        return new JSONObject().put("page", control("block", "extra_param", tradeNo, "children", children));
    }

    /**
     * The six-digit password: set, then entered again to confirm, which pays from the balance; the
     * confirm page's link asks for it again, with the field it empties.
     */
    static JSONObject quickPage(String tradeNo, String password) throws JSONException {
        if (!orders.containsKey(tradeNo)) {
            return result("4000", "unknown order");
        }
        boolean confirm = password.matches("\\d{6}");
        JSONObject input = control("spassword", "name", "spwd", "cursor", true, "auto", true, "action",
                action("Submit", "apiName", confirm ? "submit" : "quick"));
        if (confirm) {
            input.put("format", password).put("format_msg", "The passwords do not match")
                    .put("params", new JSONObject().put("channel", "balance"));
        }
        JSONArray children = new JSONArray();
        children.put(control("label", "text", confirm ? "Enter the password again" : "Set a six-digit payment password"));
        children.put(input);
        if (confirm) {
            children.put(control("link", "text", "Set it again", "action", action("Redo")));
        }
        children.put(control("link", "text", "Cancel", "action", action("Cancel")));
        return new JSONObject().put("page", control("block", "guide", true, "extra_param", tradeNo, "children", children));
    }

    /**
     * The web bank's page of the order; its pay link ends at an address that carries the result.
     */
    static String wapPage(URI uri) {
        String tradeNo = parseOrder(String.valueOf(uri.getQuery())).get("out_trade_no");
        Map<String, String> order = tradeNo == null ? null : orders.get(tradeNo);
        if (order == null || uri.getPath().endsWith("/done")) {
            return "<html><body><p>" + (order == null ? "Unknown order" : "Payment finished") + "</p></body></html>";
        }
        boolean done = paid.contains(tradeNo);
        String result = resultText(tradeNo, "web", "", done);
        try {
            return "<html><body><h1>" + order.get("subject") + "</h1><p>Amount: " + order.get("total_fee") + "</p><a href=\""
                    + base + "/wap/done?out_trade_no=" + tradeNo + "&resultStatus=" + (done ? "9000" : "4000") + "&result="
                    + URLEncoder.encode(result, "UTF-8") + "\">Pay</a></body></html>";
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The cashier page: title, subject, amount, pay channel, password, agreement, submit and cancel.
     * The trade number is the page's extra_param, which comes back with each submit.
     */
    static JSONObject cashierPage(String tradeNo, Map<String, String> order, String error) throws JSONException {
        JSONArray children = new JSONArray();
        children.put(control("title", "color", "#1E88E5", "action", action("OpenMenu")));
        children.put(control("label", "name", "subject", "text", order.get("subject"), "size", "18"));
        children.put(control("label", "name", "amount", "text", "Amount: " + order.get("total_fee"), "color", "#C62828"));
        if (error != null) {
            children.put(control("label", "name", "error", "text", error, "color", "#C62828"));
        }
        children.put(control("radio", "name", "channel", "value",
                new JSONObject().put("Balance", "balance").put("Bank card", "card")));
        children.put(control("password", "name", "pwd", "text", "Password", "hint", "Payment password", "cursor", true));
        children.put(control("link", "text", "What is the payment password?", "action",
                action("Alert", "message", "The six digits you chose for paying, not your login password")));
        StringBuilder bankOptions = new StringBuilder();
        for (Map.Entry<String, String> bank : banks.entrySet()) {
            bankOptions.append(bankOptions.length() == 0 ? "" : "&").append(bank.getKey()).append('=').append(bank.getValue());
        }
        children.put(control("link", "name", "bank", "text", "Choose a bank", "action",
                action("Pick", "params", new JSONArray().put(bankOptions).put("Cancel").put("OK"))));
        String lastBank = lastBanks.get(order.get("partner"));
        if (lastBank != null) {
            children.put(control("link", "text", "Use my last bank: " + banks.get(lastBank), "action",
                    action("ChangeSubmitValue", "params", new JSONArray().put("bank").put(lastBank))));
        }
        children.put(control("link", "text", "Read the payment terms", "action", action("OpenUri", "params", "terms")));
        children.put(control("label", "text", "I agree to the payment terms"));
        children.put(control("checkbox", "name", "agree", "must", true));
        children.put(control("submit", "value", "Pay", "action", action("Submit", "apiName", "submit")));
        JSONArray ways = new JSONArray();
        way(ways, "Pay in the web bank", action("WapPay", "params",
                new JSONArray().put(base + "/wap?out_trade_no=" + tradeNo).put("out_trade_no=" + tradeNo)));
        way(ways, "Pay with the Alipay wallet", action("Alipay"));
        way(ways, "Pay with an SMS code", action("Submit", "apiName", "sms", "validate", false));
        way(ways, "Pay with a six-digit password", action("Submit", "apiName", "quick", "validate", false));
        JSONArray menus = new JSONArray();
        menus.put(action(null, "text", "Customer service", "action", action("tel", "params", "95188")));
        menus.put(action(null, "text", "Help", "action", action("OpenWeb", "params", base + "/help")));
        menus.put(action(null, "text", "Full screen", "action", action("SwitchFull")));
        menus.put(action(null, "text", "Verify your real name", "action", action("Certificate")));
        if (pluginUrl != null) {
            way(ways, "Install the secure pay plug-in", action("DownLoad", "params", pluginUrl));
            menus.put(action(null, "text", "Update the cashier", "action", action("Update", "params", pluginUrl)));
        }
        children.put(control("link", "text", "Other ways to pay", "action", action("Sheet", "params", ways)));
        children.put(control("link", "text", "Cancel", "action", action("Cancel")));
        JSONObject terms = control("block", "children", new JSONArray()
                .put(control("label", "text", "Payment terms: the amount is taken when you pay and refunded only by the seller."))
                .put(control("link", "text", "Back", "action", action("Back"))));
        JSONObject page = control("block", "name", "cashier", "extra_param", tradeNo, "menus", menus, "pages",
                new JSONObject().put("terms", terms));
        return new JSONObject().put("page", page.put("children", children));
    }

    /**
     * A way to pay of the sheet: its label, then its action.
     */
    static void way(JSONArray ways, String label, JSONObject action) {
        ways.put(label).put(action.toString());
    }

    /**
     * An answer that ends the pay call with the code and the result.
     */
    static JSONObject result(String code, String result) throws JSONException {
        return new JSONObject().put("action", action("ReturnData", "code", code, "result", result));
    }

    static JSONObject control(String type, Object... keysAndValues) throws JSONException {
        return action(null, keysAndValues).put("type", type);
    }

    static JSONObject action(String name, Object... keysAndValues) throws JSONException {
        JSONObject json = new JSONObject().putOpt("name", name);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            json.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return json;
    }

    /**
     * key="value" pairs joined by '&'.
     */
    static Map<String, String> parseOrder(String orderInfo) {
        Map<String, String> fields = new LinkedHashMap<String, String>();
        for (String pair : orderInfo.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(pair.substring(0, eq), pair.substring(eq + 1).replace("\"", ""));
            }
        }
        return fields;
    }

    /**
     * The signature ("sign", URL-encoded Base64) is of the text before "&sign=".
     */
    static boolean verify(String orderInfo) {
        int at = orderInfo.indexOf("&sign=");
        String sign = parseOrder(orderInfo).get("sign");
        if (at < 0 || sign == null) {
            return false;
        }
        try {
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.getDecoder().decode(PUBLIC_KEY))));
            signature.update(orderInfo.substring(0, at).getBytes(StandardCharsets.UTF_8));
            return signature.verify(Base64.getDecoder().decode(URLDecoder.decode(sign, "UTF-8")));
        } catch (Exception e) {
            return false;
        }
    }

    abstract static class Handler implements HttpHandler {

        abstract JSONObject answer(JSONObject request) throws Exception;

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            String body;
            int status = 200;
            try {
                String text = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next();
                body = answer(new JSONObject(text)).toString();
            } catch (Exception e) {
                status = 400;
                body = String.valueOf(e);
            }
            send(exchange, status, "application/json", body);
        }
    }

    static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
