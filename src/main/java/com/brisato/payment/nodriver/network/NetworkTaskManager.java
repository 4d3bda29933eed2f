/*
 * Builds payment and account API requests and runs them as NetworkTask runnables on one background
 * handler thread. Each public request method fills a parameter map with client credentials, often
 * with an RSA-encrypted, Base64-encoded "request" string, and passes a NetworkTask to enqueue.
 * enqueue cancels unstarted tasks with the same id, records the new task in runningTasks, and
 * either posts it to the handler or parks it in pendingTasks while no server base URL is known.
 * When onConnected runs, from the monitor listener or from a delayed message 1024 that finds no
 * base URL, it settles the base URL and replays the parked tasks. The instance is a lazily created
 * singleton, and lock guards both task lists.
 */
package com.brisato.payment.nodriver.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.brisato.payment.BitmapUtils;
import com.brisato.payment.PaymentClient;
import com.brisato.payment.PaymentConfig;
import com.brisato.payment.PaymentOrder;
import com.brisato.payment.gen.util.AccountPreferences;
import com.brisato.payment.gen.util.Base64Codec;
import com.brisato.payment.gen.util.DeviceUtils;
import com.brisato.payment.gen.util.KeyManager;
import com.brisato.payment.gen.util.LogUtil;
import com.brisato.payment.gen.util.BrisatoSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Passed to its own NetworkMonitor as the connection listener, and reconnect also calls
 * notifyListener on it directly.
 */
public class NetworkTaskManager implements NetworkMonitor.ConnectionListener {
   /**
    * Created once by getInstance and shared by every caller afterwards.
    */
   private static NetworkTaskManager instance;
   /**
    * Guards runningTasks and pendingTasks in enqueue, removeTask and onConnected, so the two lists
    * change together.
    */
   private static final Object lock;
   /**
    * Held by removeSupersededTasks, which runs on both lists one after the other.
    */
   private static final Object listLock;
   private static final Object removeLock;
   /**
    * A single looper thread, so every task posted to handler runs one at a time in post order.
    */
   private static final HandlerThread scheduler = new HandlerThread("networktask-scheduler");
   /**
    * Each enqueued task is added here, including ones parked in pendingTasks, and stays until
    * removeTask drops it or a later same-id task supersedes it.
    */
   private List<NetworkTask> runningTasks;
   /**
    * Tasks created while no base URL was known; onConnected moves them back through enqueue.
    */
   private List<NetworkTask> pendingTasks;
   /**
    * Given to every task as its callback in enqueue.
    */
   private KeyManager paymentStore;
   private Context context;
   private final Handler handler;
   NetworkMonitor networkMonitor;

   private NetworkTaskManager(Context context) {
      // Message 1024 acts as a timeout: it is sent with a delay and removed once a connection is
      // settled.
      this.handler = new Handler(scheduler.getLooper()) {
         @Override
         public final void handleMessage(Message message) {
            super.handleMessage(message);
            // No server address was resolved in time: go on with the default one.
            if(message.what == 1024 && !ServerUrls.hasBaseUrl()) {
               NetworkTaskManager.this.onConnected();
            }

         }
      };
      this.pendingTasks = new ArrayList<NetworkTask>();
      this.runningTasks = new ArrayList<NetworkTask>();
      this.context = context;
      this.paymentStore = new KeyManager(context);
      // The monitor receives both the handler and this manager, so it can report back to
      // onConnected.
      this.networkMonitor = new NetworkMonitor(context, new ServerUrls(), "pay", this.handler, this);
      NetworkMonitor monitor = this.networkMonitor;
      monitor.minAttempts = 2;
      monitor.minSuccessRatio = 0.9F;
      monitor.fixedRatio = true;
      // Schedules the 10000 ms fallback: if no base URL exists by then, the handler calls
      // onConnected, which switches to the domain URL.
      if(this.handler != null) {
         this.handler.removeMessages(1024);
         this.handler.sendEmptyMessageDelayed(1024, 10000L);
      }
   }

   /**
    * A null task is ignored, and all list changes happen under lock.
    */
   private void enqueue(NetworkTask task) {
      if(task != null) {
         synchronized(lock) {
            // Same-id tasks are cleared before adding, so a second queryOrder call (id 1032) made
            // before the first starts cancels and drops the first.
            removeSupersededTasks(this.runningTasks, task.taskId);
            removeSupersededTasks(this.pendingTasks, task.taskId);
            this.runningTasks.add(task);
            task.setOwner(this);
            // Owner and callback are set before the task can be posted, so the task has both when
            // run executes on the scheduler thread.
            task.setCallback(this.paymentStore);
            // Without a base URL the task is parked rather than posted, since its URL was built
            // before the server address was known.
            if(!ServerUrls.hasBaseUrl()) {
               this.pendingTasks.add(task);
            } else {
               this.handler.post(task);
            }
         }
      }

   }

   /**
    * Returns false when there is no active network at all, and otherwise reports whether that
    * network is connected.
    */
   public static boolean isNetworkAvailable(Context context) {
      NetworkInfo activeNetworkInfo = ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
      boolean connected;
      if(activeNetworkInfo == null) {
         connected = false;
      } else {
         connected = activeNetworkInfo.isConnected();
      }

      return connected;
   }

   // Cancels and drops tasks with the same id that have not started yet.
   private static void removeSupersededTasks(List<NetworkTask> tasks, int taskId) {
      // Only tasks whose running flag is false and whose id matches are cancelled, so a request
      // already in progress is left to finish.
      synchronized(listLock) {
         List<NetworkTask> superseded = new ArrayList<NetworkTask>();
         // Candidates are collected from a copy, so removing them from tasks does not disturb the
         // iteration.
         List<NetworkTask> snapshot = new ArrayList<NetworkTask>();
         snapshot.addAll(tasks);

         for(NetworkTask task : snapshot) {
            if(!task.running && task.taskId == taskId) {
               superseded.add(task);
            }
         }

         for(NetworkTask task : superseded) {
            LogUtil.debug("PaymentNetworkTaskManager", "REMOVE PREVIOUS TASK: " + task.url);
            task.cancel();
            tasks.remove(task);
         }
      }
   }

   /**
    * Double-checked creation under the class monitor; the application context is stored, so the
    * singleton keeps no Activity alive, and contexts passed on later calls are ignored.
    */
   public static NetworkTaskManager getInstance(Context context) {
      if(instance == null) {
         synchronized(NetworkTaskManager.class) {
            if(instance == null) {
               instance = new NetworkTaskManager(context.getApplicationContext());
            }
         }
      }

      return instance;
   }

   /**
    * Uses the NetworkTask constructor without a handler, passing only the user id.
    */
   public final void logout(String userId) {
      String url = ServerUrls.buildApiUrl(18, false, false);
      Map<String, String> params = new HashMap<String, String>();
      params.put("userId", userId);
      this.enqueue(new NetworkTask(1033, url, params, null));
   }

   /**
    * Returns the task so the caller keeps a handle to it. The user name, password and channel code
    * are joined as form pairs, RSA-encrypted with the client key and Base64-encoded.
    */
   public final NetworkTask login(PaymentClient client, String userName, String password, Handler handler) {
      String url = ServerUrls.buildApiUrl(7, false, false);
      Map<String, String> params = new HashMap<String, String>();
      params.put("key", client.getKey());
      params.put("packageName", client.getPackageName());
      params.put("signature", client.getSignature());
      params.put("returnDigest", "1");
      String request;
      // With a null or empty user name the request stays null, so the encrypt call below throws,
      // the catch swallows it, and the map goes out without a request entry.
      if(userName != null && !"".equals(userName)) {
         StringBuffer buffer = new StringBuffer();
         buffer.append("user.userName=").append(userName).append("&user.userPassword=").append(password).append("&code=").append(BrisatoSettings.channelCode);
         request = buffer.toString();
      } else {
         request = null;
      }

      try {
         params.put("request", Base64Codec.encode(PaymentConfig.encryptRsa(request.getBytes(), client.getKey())));
      } catch (Exception e) {
         e.printStackTrace();
      }

      LogUtil.error("PaymentNetworkTaskManager", "REQUEST: " + params.get("request"));
      NetworkTask task = new NetworkTask(1026, url, handler, params, client);
      this.enqueue(task);
      return task;
   }

   /**
    * The language is sent as its decimal text, so 2 becomes "2".
    */
   public final NetworkTask sendEmailValidation(String userId, String email, int language, Handler handler) {
      String url = ServerUrls.buildApiUrl(20, false, false);
      Map<String, String> params = new HashMap<String, String>();
      params.put("userId", userId);
      params.put("validateEmail", email);
      params.put("lang", language + "");
      NetworkTask task = new NetworkTask(1034, url, handler, params, null);
      this.enqueue(task);
      return task;
   }

   /**
    * Sends the order again, together with device details, under task id 1041.
    */
   public final void submitOrderInfo(long userId, PaymentClient client, PaymentSession session, String model, String deviceName, Handler handler) {
      String url = ServerUrls.buildApiUrl(4, false, false);
      Map<String, String> params = new HashMap<String, String>();
      params.put("key", client.getKey());
      params.put("packageName", client.getPackageName());
      params.put("signature", client.getSignature());
      params.put("orderId", session.getOrder().getOrderId());
      params.put("devPrivate", PaymentConfig.toEncodedJson(session.getOrder().getDevPrivate()));
      params.put("versionCode", BrisatoSettings.version + "");
      params.put("returnDigest", "1");
      // A null device name is sent as an empty string so the key is always present.
      params.put("deviceName", deviceName == null ? "" : deviceName);
      String userIdText = userId + "";
      String deviceId = DeviceUtils.getDeviceId(this.context);
      String phoneNumber = DeviceUtils.getPhoneNumber(this.context);
      String channel = BrisatoSettings.channelCode;
      PaymentOrder order = session.getOrder();
      String request;
      // userIdText comes from a long, so it is never empty, and whether a request is built depends
      // only on the order.
      if(userIdText != null && !"".equals(userIdText)) {
         if(order != null) {
            StringBuffer buffer = new StringBuffer();
            // The device id and phone number are read from the device on every call and sent
            // inside the encrypted request.
            buffer.append("userId=").append(userIdText).append("&orderId=").append(order.getOrderId()).append("&productId=").append(order.getProductId()).append("&productName=").append(order.getProductName()).append("&price=").append(order.getPaymentPrice()).append("&originPrice=").append(order.getPaymentOriginPrice()).append("&payRes=").append(order.getPayRes()).append("&model=").append(model).append("&method=").append(order.getPayMethod()).append("&imei=").append(deviceId).append("&phonenum=").append(phoneNumber).append("&channel=").append(channel);
            request = buffer.toString();
         } else {
            request = null;
         }
      } else {
         request = null;
      }

      try {
         params.put("request", Base64Codec.encode(PaymentConfig.encryptRsa(request.getBytes(), client.getKey())));
      } catch (Exception e) {
         e.printStackTrace();
      }

      this.enqueue(new NetworkTask(1041, url, handler, params, client));
   }

   /**
    * The request string is always built here, because every field is a primitive or appended as it
    * stands.
    */
   public final void updateOrderState(PaymentClient client, long userId, String orderId, int state, int paymentMethod, Handler handler) {
      String url = ServerUrls.buildApiUrl(16, false, false);
      Map<String, String> params = new HashMap<String, String>();
      params.put("key", client.getKey());
      params.put("packageName", client.getPackageName());
      params.put("signature", client.getSignature());
      params.put("returnDigest", "1");
      StringBuffer buffer = new StringBuffer();
      // Numbers become decimal text, so userId 42, state 1 and method 3 give
      // "userId=42&orderId=…&state=1&paymentMethod=3".
      buffer.append("userId=").append(userId + "").append("&orderId=").append(orderId).append("&state=").append(state + "").append("&paymentMethod=").append(paymentMethod + "");
      String request = buffer.toString();

      try {
         params.put("request", Base64Codec.encode(PaymentConfig.encryptRsa(request.getBytes(), client.getKey())));
      } catch (Exception e) {
         e.printStackTrace();
      }

      this.enqueue(new NetworkTask(1039, url, handler, params, client));
   }

   /**
    * Sends the order id in plain text, with no encrypted request.
    */
   public final void queryOrder(PaymentClient client, String orderId, Handler handler) {
      String url = ServerUrls.buildApiUrl(15, false, false);
      Map<String, String> params = new HashMap<String, String>();
      params.put("key", client.getKey());
      params.put("packageName", client.getPackageName());
      params.put("signature", client.getSignature());
      params.put("returnDigest", "1");
      params.put("orderId", orderId);
      this.enqueue(new NetworkTask(1032, url, handler, params, client));
   }

   /**
    * Builds the request inside the try, so a failure while building it is caught along with
    * encryption failures.
    */
   public final void confirmPaypalPayment(PaymentClient client, String paypalId, String orderId, double price, int state, String confirm, Handler handler) {
      String url = ServerUrls.buildApiUrl(31, false, false);
      // A Hashtable rejects null values, so every credential put here must be non-null or put
      // throws NullPointerException.
      Map<String, String> params = new Hashtable<String, String>();
      params.put("packageName", client.getPackageName());
      params.put("key", client.getKey());
      params.put("signature", client.getSignature());
      params.put("returnDigest", "1");

      try {
         StringBuffer buffer = new StringBuffer();
         // price + "" uses the double's text form, so 10 is sent as "10.0" and 9.99 as "9.99".
         buffer.append("orderId=").append(orderId).append("&paypalId=").append(paypalId).append("&price=").append(price + "").append("&state=").append(state + "").append("&confirm=").append(confirm);
         params.put("request", Base64Codec.encode(PaymentConfig.encryptRsa(buffer.toString().getBytes(), client.getKey())));
      } catch (Exception e) {
         e.printStackTrace();
      }

      this.enqueue(new NetworkTask(1048, url, handler, params, client));
   }

   /**
    * Sends only the user id, in plain text.
    */
   public final void queryUserAccount(String userId, Handler handler) {
      String url = ServerUrls.buildApiUrl(12, false, false);
      Map<String, String> params = new HashMap<String, String>();
      params.put("userId", userId);
      this.enqueue(new NetworkTask(1029, url, handler, params, null));
   }

   /**
    * The caller supplies the plain-text request, which is encrypted as given; a null request
    * leaves the map without that entry.
    */
   public final void requestOrderList(String request, PaymentClient client, Handler handler) {
      String url = ServerUrls.buildApiUrl(21, false, false);
      Map<String, String> params = new HashMap<String, String>();
      params.put("packageName", client.getPackageName());
      params.put("key", client.getKey());
      params.put("signature", client.getSignature());
      params.put("returnDigest", "1");

      try {
         params.put("request", Base64Codec.encode(PaymentConfig.encryptRsa(request.getBytes(), client.getKey())));
      } catch (Exception e) {
         e.printStackTrace();
      }

      this.enqueue(new NetworkTask(1035, url, handler, params, client));
   }

   /**
    * Mirrors submitOrderInfo, but takes the user id as a string and uses task id 1027.
    */
   public final void createOrder(String userId, PaymentClient client, PaymentOrder order, String model, Handler handler) {
      String request = null;
      String url = ServerUrls.buildApiUrl(3, false, false);
      Map<String, String> params = new HashMap<String, String>();
      params.put("key", client.getKey());
      params.put("packageName", client.getPackageName());
      params.put("signature", client.getSignature());
      // The order is dereferenced here, before the null check below, so that check only affects
      // whether the request string is built.
      params.put("orderId", order.getOrderId());
      params.put("devPrivate", PaymentConfig.toEncodedJson(order.getDevPrivate()));
      params.put("versionCode", BrisatoSettings.version + "");
      params.put("returnDigest", "1");
      String deviceId = DeviceUtils.getDeviceId(this.context);
      String phoneNumber = DeviceUtils.getPhoneNumber(this.context);
      String channel = BrisatoSettings.channelCode;
      // The request is built only when userId is non-empty; otherwise it stays null and the
      // encrypt step fails inside the catch.
      if(userId != null && !"".equals(userId) && order != null) {
         StringBuffer buffer = new StringBuffer();
         buffer.append("userId=").append(userId).append("&orderId=").append(order.getOrderId()).append("&productId=").append(order.getProductId()).append("&productName=").append(order.getProductName()).append("&price=").append(order.getPaymentPrice()).append("&originPrice=").append(order.getPaymentOriginPrice()).append("&payRes=").append(order.getPayRes()).append("&model=").append(model).append("&method=").append(order.getPayMethod()).append("&imei=").append(deviceId).append("&phonenum=").append(phoneNumber).append("&channel=").append(channel);
         request = buffer.toString();
      }

      try {
         params.put("request", Base64Codec.encode(PaymentConfig.encryptRsa(request.getBytes(), client.getKey())));
      } catch (Exception e) {
         e.printStackTrace();
      }

      this.enqueue(new NetworkTask(1027, url, handler, params, client));
   }

   /**
    * Reached from the monitor listener, from reconnect, or from the 1024 timeout when no base URL
    * exists.
    */
   @Override
   public final void onConnected() {
      // Falls back to the domain URL when no server address was resolved.
      if(!ServerUrls.hasBaseUrl()) {
         ServerUrls.useDomainAsBaseUrl();
      }

      // The connection is settled, so the pending timeout is no longer needed.
      if(this.handler != null) {
         this.handler.removeMessages(1024);
      }

      // Iterate over a copy, because enqueue removes same-id entries from pendingTasks and would
      // otherwise change the list during the loop. The lock keeps another thread from parking a
      // task between the copy and the clear.
      List<NetworkTask> waiting = new ArrayList<NetworkTask>();
      synchronized(lock) {
         waiting.addAll(this.pendingTasks);

         for(NetworkTask task : waiting) {
            // Rebuilds the task's URL now that a base URL is set, since it was built before one
            // existed.
            task.resolveUrl();
            // Out of both lists first, or enqueue cancels the task as a superseded copy of itself.
            this.removeTask(task);
            // enqueue and removeTask take lock again on this thread, which works because Java
            // monitors are reentrant.
            this.enqueue(task);
         }

         // Cleared under the same lock, so no task parked by another thread between the copy and
         // this point is lost.
         this.pendingTasks.clear();
      }
   }

   /**
    * Restarts the fallback timer at 8000 ms, then either reuses the cached address or starts a new
    * check.
    */
   public final void reconnect() {
      if(this.handler != null && this.networkMonitor != null) {
         this.handler.removeMessages(1024);
         this.handler.sendEmptyMessageDelayed(1024, 8000L);
         NetworkMonitor monitor = this.networkMonitor;
         // Reuse the last address if it was checked within the last ten minutes.
         long lastCheckTime = monitor.prefs.getLong("lastCheckTime");
         // The cached address counts only if it was checked within 600000 ms; a check 300000 ms
         // ago passes, one 700000 ms ago does not.
         if(lastCheckTime > 0L && System.currentTimeMillis() - lastCheckTime < 600000L) {
            String address = monitor.prefs.getString("lastAddress");
            int port = monitor.prefs.getInt("lastPort");
            // The cached port must be a valid TCP port in 1 to 65535, and the address must be
            // non-empty.
            if(address != null && address.length() > 0 && port > 0 && port <= 65535) {
               Log.v("NetworkMonitor", "SET LAST ADDRESS: " + address + ":" + port);
               monitor.useServiceAddress(address, port);
               // Notifying right away skips the network check, so queued work can start at once.
               monitor.notifyListener();
               return;
            }
         }

         // Without a usable cached address, a new check runs on its own thread.
         new CheckThread(monitor).start();
      }

   }

   /**
    * Returns the task so the caller keeps a handle to it; apkType is "1" on TV builds and "0"
    * otherwise.
    */
   public final NetworkTask register(PaymentClient client, String userName, String password, Handler handler) {
      String url = ServerUrls.buildApiUrl(6, false, false);
      Map<String, String> params = new HashMap<String, String>();
      params.put("key", client.getKey());
      params.put("packageName", client.getPackageName());
      params.put("signature", client.getSignature());
      String apkType;
      if(BrisatoSettings.isTV) {
         apkType = "1";
      } else {
         apkType = "0";
      }

      params.put("apkType", apkType);
      params.put("classVersion", BrisatoSettings.version + "");
      params.put("sysVersion", DeviceUtils.getAndroidVersion() + "");
      params.put("brisatoVersion", DeviceUtils.getVerCode(this.context) + "");
      params.put("lang", AccountPreferences.getCurrentLangType(this.context, true) + "");
      params.put("returnDigest", "1");
      // When the user name does not pass isValidEmail, email is null, and StringBuffer.append
      // writes the text "null" into the request.
      String email = BitmapUtils.isValidEmail(userName) ? userName : null;
      String request;
      if(userName != null && !"".equals(userName)) {
         StringBuffer buffer = new StringBuffer();
         buffer.append("user.userName=").append(userName).append("&user.userPassword=").append(password).append("&user.email=").append(email).append("&code=").append(BrisatoSettings.channelCode);
         request = buffer.toString();
      } else {
         request = null;
      }

      LogUtil.error("BrisatoOnlinePayService", "reguest user register");

      try {
         params.put("request", Base64Codec.encode(PaymentConfig.encryptRsa(request.getBytes(), client.getKey())));
      } catch (Exception e) {
         e.printStackTrace();
      }

      NetworkTask task = new NetworkTask(1025, url, handler, params, client);
      this.enqueue(task);
      return task;
   }

   /**
    * Unlike the other order calls, this one sends no client key.
    */
   public final void queryPaymentResult(PaymentClient client, String orderId, Handler handler) {
      String url = ServerUrls.buildApiUrl(17, false, false);
      Map<String, String> params = new HashMap<String, String>();
      params.put("packageName", client.getPackageName());
      params.put("signature", client.getSignature());
      params.put("orderId", orderId);
      params.put("returnDigest", "1");
      this.enqueue(new NetworkTask(1038, url, handler, params, client));
   }

   /**
    * Drops the task from both lists under lock, so it is no longer tracked or replayed.
    */
   public final void removeTask(NetworkTask task) {
      synchronized(lock) {
         if(this.runningTasks != null) {
            this.runningTasks.remove(task);
         }

         if(this.pendingTasks != null) {
            this.pendingTasks.remove(task);
         }
      }

      synchronized(removeLock) {
      }
   }

   static {
      // Started in the static initializer, before any instance exists, so getLooper in the
      // constructor returns a running looper.
      scheduler.setPriority(Thread.MAX_PRIORITY);
      // A non-daemon thread, so the scheduler does not stop just because it is the only thread
      // left.
      scheduler.setDaemon(false);
      scheduler.start();
      // The locks are created during class initialization, which completes before any instance
      // method can run, so no method sees them as null.
      lock = new Object();
      removeLock = new Object();
      listLock = new Object();
   }
}
