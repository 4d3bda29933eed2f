/*
 * Runs a process-wide payment and account service. Client apps submit orders, and a
 * PaymentRunnable either picks a payment method or opens a panel. requestOrder then sends the
 * order to the server, whose reply reaches mHandler, where handleCreateOrderResponse starts the
 * PaymentStrategy chosen by getMethodHandler. Strategies report back through onPaymentStateChanged
 * and onPaymentCallback, which either poll for a final result or finish the session at once.
 * Server replies arrive as Messages keyed by what, and most are Base64 text that is RSA-decrypted
 * with the requesting client's key before JSON parsing. Open sessions live in orders, guarded by
 * lock, and finishUnit is their common exit.
 */
package com.brisato.payment.nodriver.network;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.brisato.lib.controller.ControllerDevice;
import com.brisato.lib.controller.ControllerKeyEvent;
import com.brisato.lib.controller.ControllerServiceException;
import com.brisato.lib.controller.IControllerInternalService;
import com.brisato.lib.controller.InternalController;
import com.brisato.lib.controller.OnKeyListener;
import com.brisato.payment.BitmapUtils;
import com.brisato.payment.BrisatoAccount;
import com.brisato.payment.PaymentClient;
import com.brisato.payment.PaymentConfig;
import com.brisato.payment.PaymentOrder;
import com.brisato.payment.gen.manager.PaymentPreferences;
import com.brisato.payment.gen.util.AccountPreferences;
import com.brisato.payment.gen.util.Base64Codec;
import com.brisato.payment.gen.util.ChannelCodeReader;
import com.brisato.payment.gen.util.DeviceUtils;
import com.brisato.payment.gen.util.FileUtil;
import com.brisato.payment.gen.util.LogUtil;
import com.brisato.payment.gen.util.BrisatoSettings;
import com.brisato.payment.nodriver.strategy.AliPayQrcode;
import com.brisato.payment.nodriver.strategy.CoinPayment;
import com.brisato.payment.nodriver.strategy.PaymentResult;
import com.brisato.payment.nodriver.strategy.PaymentStrategy;
import com.brisato.payment.nodriver.strategy.PaypalPayment;
import com.brisato.payment.nodriver.strategy.WebPayment;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * There is a single instance, obtained through getInstance. It is also the PaymentCallback handed
 * to strategies, the controller key listener and the listener for foreground package changes.
 */
public final class PayService
  implements PaymentCallback, OnKeyListener, IControllerInternalService.OnInternalStateChanged
{
  /**
   * Cached by getInstance and cleared by close, so the first getInstance after close builds a
   * fresh service.
   */
  private static PayService instance;
  /**
   * Guards the orders list. findOrder, removeOrder, finishUnit and the timeout sweep all take it,
   * and removeOrder re-enters it through findOrder.
   */
  static final Object lock = new Object();
  /**
   * Static and set to 1024. Any other value makes submitOrder and PaymentRunnable skip method
   * selection and use this method directly.
   */
  private static int defaultPayMethod = 1024;
  /**
   * Credentials of the login or registration in flight, kept until its reply is handled so they
   * can be stored with the account. When they come from register, password holds the md5 form.
   */
  String password;
  String username;
  /**
   * Session whose payment panel is open, together with the methods it offered. onPackageChanged
   * uses both to reopen the panel, and finishOrder clears them.
   */
  private PaymentSession activeUnit;
  private int[] activeMethods;
  /**
   * Open payment sessions. Every access should hold lock, and entries leave only through
   * removeOrder.
   */
  List<PaymentSession> orders = null;
  /**
   * Per-order result callbacks keyed by order id, which may carry a TEST- prefix. notifyListener
   * reads them and cleanupUnit drops them.
   */
  private Map<String, PaymentCallback> listeners = null;
  BrisatoAccount account = null;
  /**
   * Timestamp of the last accepted coin balance, or -1 before the first one. updateCoins rejects
   * balances stamped earlier than this.
   */
  private long coinsUpdateTime = -1L;
  /**
   * Created with the no-argument constructor, so it posts to the looper of the thread that built
   * the service. Dialog updates are posted through it.
   */
  Handler callbackHandler = new Handler();
  /**
   * Most recently created session, read by onPaymentCallback for method 15 and by
   * onPackageChanged. finishOrder clears it when its order finishes.
   */
  private PaymentSession currentUnit = null;
  /**
   * Hashtable keyed by caller-chosen strings; addClient and removeClient synchronize on the
   * service.
   */
  private Map<String, AppClient> clients = new Hashtable<>();
  /**
   * Package names that obtained the service. onPackageChanged only reacts when one of them comes
   * to the front.
   */
  private List<String> packageNames = new ArrayList<>();
  public Context mContext;
  private ChannelCodeReader channelReader;
  NetworkTaskManager network;
  private PaymentPreferences manager;
  AccountPreferences accountStore;
  EventDispatcher notifier;
  private PaymentClient paymentClient;
  /**
   * Controller service. Its key events are forwarded to the payment panel, and its package changes
   * drive onPackageChanged.
   */
  private IControllerInternalService mControllerService;
  /**
   * Single entry point for server replies and internal timer messages, dispatched on what. All
   * branches run on one looper, so they never run concurrently with each other.
   */
  @SuppressLint({"HandlerLeak"})
  final Handler mHandler = new Handler()
  {
    @Override
    public final void handleMessage(Message paramMessage)
    {
      // Set only in the 1038 branch, and only when that reply carries a price.
      String productId = null;
      super.handleMessage(paramMessage);
      NetworkTask task;
      // Internal messages 1, 2 and 3 carry a PaymentSession or nothing, so task, client and
      // response stay null for them.
      if (paramMessage.obj instanceof NetworkTask)
        task = (NetworkTask)paramMessage.obj;
      else
        task = null;
      PaymentClient client;
      if (task != null)
        client = task.getClient();
      else
        client = null;
      String response;
      if (task != null)
        response = task.getServerReturn();
      else
        response = null;
      switch (paramMessage.what)
      {
      // Here obj is the PaymentSession itself. The branch asks the server for that session's
      // payment result, with this handler as the reply target.
      case 1:
      {
        PaymentSession session = (PaymentSession)paramMessage.obj;
        if ((session != null) && (network != null))
          network.queryPaymentResult(session.getClient(), session.getOrder().getOrderId(), this);
        break;
      }
      // Forces the session to finish, then reports and removes it through finishUnit.
      case 2:
      {
        PaymentSession session = (PaymentSession)paramMessage.obj;
        if (session != null)
          session.finish(true);
        finishUnit(session);
        break;
      }
      // Timeout sweep. Sessions are collected under lock and finished afterwards, because
      // finishUnit removes them from orders, and removing inside the loop would break the
      // iteration.
      case 3:
      {
        List<PaymentSession> timedOut = new ArrayList<>();
        synchronized (lock)
        {
          for (PaymentSession session : orders)
          {
            if (session.isTimedOut())
            {
              session.finish(true);
              timedOut.add(session);
            }
          }
        }
        for (PaymentSession session : timedOut)
          finishUnit(session);
        break;
      }
      // Sent by handleCreateOrderResponse after a successful creation and by showMessage. The
      // toast text is fixed here regardless of arg1.
      case 250:
        ActionPanel.showToast(mContext, mContext.getString(PaymentConfig.getStringId("pay_order_create_succ", mContext)));
        break;
      // Reply carrying account data for a registration. Results go both to postAccountResult and
      // to ActionPanel.onAccountResult.
      case 1025:
      {
        LogUtil.error("BrisatoPayService -- with out Driver", "REGISTER NET CALL BACK");
        LogUtil.error("BrisatoPayService -- with out Driver", "REG RES: " + paramMessage.arg1);
        BrisatoAccount localAccount;
        int i;
        // The reply can be decrypted only with HTTP 200 and a known client, because the RSA key is
        // the one belonging to the client that sent the request.
        if ((paramMessage.arg1 == 200) && (client != null))
        {
          localAccount = null;
          try
          {
            byte[] arrayOfByte = PaymentConfig.decryptRsa(Base64Codec.decode(response), client.getKey());
            LogUtil.error("BrisatoPayService -- with out Driver", new String(arrayOfByte));
            JSONObject localJSONObject = new JSONObject(new String(arrayOfByte));
            localAccount = PaymentConfig.parseAccount(new String(arrayOfByte));
            int resCode = localJSONObject.getInt("resCode");
            // A positive user id marks success, and the decrypted resCode then picks 13 for code 3
            // and 10 otherwise. On failure, resCode 1 gives 11 and anything else gives 12.
            if ((localAccount != null) && (localAccount.getUserId() > 0))
            {
              LogUtil.error("BrisatoPayService -- with out Driver", "Reg Success: " + localAccount.getUserId());
              // The password is stored only when the typed name matches the account's username or
              // its email. An email match also rewrites the username to the email, so later logins
              // send the same value.
              if (username != null)
              {
                if (username.equals(localAccount.getUsername()))
                {
                  accountStore.savePassword(password);
                }
                else if (username.equals(localAccount.getEmail()))
                {
                  localAccount.setUsername(localAccount.getEmail());
                  accountStore.savePassword(password);
                }
              }
              // The account is saved to both stores and made current before the result is posted,
              // so listeners that read the account see the new one.
              accountStore.saveAccount(localAccount);
              accountStore.saveAccountToDb(localAccount, password);
              account = localAccount;
              if (resCode == 3)
                i = 13;
              else
                i = 10;
            }
            else if (resCode == 1)
            {
              i = 11;
            }
            else
            {
              LogUtil.error("BrisatoPayService -- with out Driver", "Reg Failed");
              i = 12;
            }
          }
          catch (Exception localException)
          {
            localException.printStackTrace();
            // Any Base64, decrypt or JSON failure counts as a failed registration with code 12.
            i = 12;
          }
        }
        else
        {
          LogUtil.error("BrisatoPayService -- with out Driver", "network error" + paramMessage.arg1);
          // -2 marks a transport failure, the same code register posts when no network is
          // available.
          i = -2;
          localAccount = null;
        }
        notifier.postAccountResult(localAccount, i);
        final int result = i;
        callbackHandler.post(new Runnable()
        {
          @Override
          public final void run()
          {
            ActionPanel.onAccountResult(PayService.this, result);
          }
        });
        // Cleared on every outcome, so login no longer treats a later attempt with the same name
        // as already in flight.
        username = null;
        password = null;
        break;
      }
      // Login reply. Unlike registration, any parsed account counts as success and gives code 0.
      case 1026:
      {
        LogUtil.error("BrisatoPayService -- with out Driver", "LOGIN NET CALL BACK");
        int i;
        BrisatoAccount localAccount;
        if ((paramMessage.arg1 == 200) && (client != null))
        {
          localAccount = null;
          try
          {
            byte[] arrayOfByte = PaymentConfig.decryptRsa(Base64Codec.decode(response), client.getKey());
            LogUtil.error("BrisatoPayService -- with out Driver", new String(arrayOfByte));
            JSONObject localJSONObject = new JSONObject(new String(arrayOfByte));
            localAccount = PaymentConfig.parseAccount(new String(arrayOfByte));
            if (localAccount != null)
            {
              LogUtil.error("USER", "Login Success");
              if (username != null)
              {
                if (username.equals(localAccount.getUsername()))
                {
                  accountStore.savePassword(password);
                }
                else if (username.equals(localAccount.getEmail()))
                {
                  localAccount.setUsername(localAccount.getEmail());
                  accountStore.savePassword(password);
                }
              }
              accountStore.saveAccount(localAccount);
              accountStore.saveAccountToDb(localAccount, password);
              account = localAccount;
              username = null;
              password = null;
              i = 0;
            }
            else
            {
              LogUtil.error("BrisatoPayService -- with out Driver", "Login Failed");
              // On failure the server resCode is mapped: -1 gives 2, 1 gives 1, and anything else
              // gives 3.
              int resCode = localJSONObject.getInt("resCode");
              if (resCode == -1)
                i = 2;
              else if (resCode == 1)
                i = 1;
              else
                i = 3;
            }
          }
          catch (Exception localException)
          {
            localException.printStackTrace();
            i = 3;
          }
        }
        else
        {
          LogUtil.error("BrisatoPayService -- with out Driver", "Network Error" + paramMessage.arg1);
          i = -2;
          localAccount = null;
        }
        // The result also reaches the login dialog, through callbackHandler, so the dialog is
        // updated on that handler's thread.
        notifier.postAccountEvent(localAccount, i);
        final int result = i;
        callbackHandler.post(new Runnable()
        {
          @Override
          public final void run()
          {
            ActionPanel.updateLoginDialog(PayService.this, result);
          }
        });
        username = null;
        password = null;
        break;
      }
      // Balance reply, read as plain JSON without decryption.
      case 1029:
        if ((paramMessage.arg1 == 200) && (response != null))
        {
          try
          {
            Log.e("BrisatoPayService -- with out Driver", response);
            JSONObject localJSONObject = new JSONObject(response);
            int i = localJSONObject.getInt("resCode");
            double coins = localJSONObject.getDouble("coins");
            long currentTimeMillis = System.currentTimeMillis();
            long userId = localJSONObject.getLong("userId");
            // Applied only when it belongs to the current account and resCode is 0. The local
            // clock stamps it, so updateCoins can drop replies that arrive out of order.
            if ((account != null) && (userId == account.getUserId()) && (i == 0))
              updateCoins(currentTimeMillis, coins);
          }
          catch (JSONException localJSONException)
          {
            localJSONException.printStackTrace();
          }
        }
        break;
      // Single-order lookup reply. The order is reported through finishOrder even when decoding
      // fails.
      case 1032:
      {
        String packageName = client != null ? client.getPackageName() : null;
        String orderId = task.getOrderId();
        PaymentOrder order;
        if ((paramMessage.arg1 == 200) && (client != null) && (response != null))
        {
          try
          {
            byte[] arrayOfByte = PaymentConfig.decryptRsa(Base64Codec.decode(response), client.getKey());
            LogUtil.debug("BrisatoPayService -- with out Driver", "RES: " + new String(arrayOfByte));
            if (new JSONObject(new String(arrayOfByte)).getInt("resCode") == 0)
              order = PaymentConfig.parsePaymentOrder(new String(arrayOfByte));
            else
              order = null;
          }
          catch (Exception localException)
          {
            localException.printStackTrace();
            order = null;
          }
        }
        else
        {
          order = null;
        }
        if (orderId != null)
        {
          // Without a usable reply, a placeholder order is built from the task's order id with
          // result -255, so the caller still receives an event.
          if (order == null)
          {
            order = new PaymentOrder();
            order.setOrderId(orderId);
            order.setPayRes(-255);
          }
          order.getPayRes();
          // finishOrder returns without posting when packageName is null, which happens when the
          // task has no client.
          finishOrder(order, packageName);
        }
        break;
      }
      // Order-list reply. On success the package name comes from the decrypted body; otherwise it
      // comes from the client.
      case 1035:
      {
        String packageName;
        List<PaymentOrder> list;
        if ((paramMessage.arg1 == 200) && (client != null))
        {
          packageName = null;
          try
          {
            byte[] arrayOfByte = PaymentConfig.decryptRsa(Base64Codec.decode(response), client.getKey());
            LogUtil.error("BrisatoPayService -- with out Driver", new String(arrayOfByte));
            JSONObject localJSONObject = new JSONObject(new String(arrayOfByte));
            int i = localJSONObject.getInt("resCode");
            packageName = localJSONObject.getString("packageName");
            localJSONObject.getInt("userId");
            if (account != null)
              account.getUserId();
            if (i == 0)
              list = PaymentConfig.parsePaymentOrderList(new String(arrayOfByte));
            else
              list = null;
          }
          catch (Exception localException)
          {
            localException.printStackTrace();
            list = null;
          }
        }
        else
        {
          packageName = client != null ? client.getPackageName() : null;
          list = null;
        }
        // An empty list replaces null, so receivers always get a list, as syncOrders also posts
        // when no account is present.
        List localList = list == null ? new ArrayList<PaymentOrder>() : list;
        notifier.postOrdersEvent(packageName, localList);
        break;
      }
      // Payment-state reply for an open session, matched by the order id in the decrypted body.
      case 1038:
        if ((paramMessage.arg1 == 200) && (client != null) && (response != null))
        {
          try
          {
            byte[] arrayOfByte = PaymentConfig.decryptRsa(Base64Codec.decode(response), client.getKey());
            LogUtil.error("BrisatoPayService -- with out Driver", "RES: " + new String(arrayOfByte));
            JSONObject localJSONObject = new JSONObject(new String(arrayOfByte));
            if (localJSONObject.getInt("resCode") == 0)
            {
              int state = localJSONObject.getInt("paymentResult");
              localJSONObject.getDouble("coins");
              localJSONObject.getLong("time");
              double price = -1.0D;
              double callbackPrice = -1.0D;
              // Price, callback price and product id are read only when price is present;
              // otherwise both prices stay -1.0.
              if (!localJSONObject.isNull("price"))
              {
                price = localJSONObject.getDouble("price");
                callbackPrice = localJSONObject.getDouble("callbackPrice");
                productId = localJSONObject.getString("productId");
              }
              refreshCoins();
              String orderId = localJSONObject.getString("orderId");
              // Server ids may carry the five-character TEST- prefix. For example, TEST-4711
              // becomes 4711, the form findOrder matches against.
              if (orderId.startsWith("TEST"))
                orderId = orderId.substring(5);
              PaymentSession session = findOrder(orderId);
              if (session == null)
              {
                LogUtil.error("BrisatoPayService -- with out Driver", "Why payment unit is null? :" + orderId);
                break;
              }
              // For channel 12 only state 0 is processed; any other state leaves the session open.
              if ((session.getChannel() == 12) && (state != 0))
                break;
              session.updateOrder(productId, price, callbackPrice, state);
              // pending: the poller asks again
              if (session.isPending())
                break;
              // Channels 13, 14 and 15 take their result straight from the state: 0 gives 100 and
              // anything else gives 101.
              if ((session.getChannel() == 13) || (session.getChannel() == 14) || (session.getChannel() == 15))
              {
                session.getOrder().setCallbackPrice(callbackPrice);
                if (state == 0)
                  session.getOrder().setPayRes(100);
                else
                  session.getOrder().setPayRes(101);
              }
              Log.e("BrisatoPayService -- with out Driver", "state " + state + " unit " + session.getOrder().toString());
              // finishUnit reports the result upstream and removes the session from orders.
              finishUnit(session);
            }
          }
          catch (Exception localException)
          {
            localException.printStackTrace();
          }
        }
        break;
      // Decrypted reply that only triggers a balance refresh; a decrypt or parse failure skips the
      // refresh.
      case 1039:
        if ((paramMessage.arg1 == 200) && (response != null) && (client != null))
        {
          try
          {
            byte[] arrayOfByte = PaymentConfig.decryptRsa(Base64Codec.decode(response), client.getKey());
            LogUtil.error("BrisatoPayService -- with out Driver", new String(arrayOfByte));
            JSONObject localJSONObject = new JSONObject(new String(arrayOfByte));
            localJSONObject.getDouble("coins");
            localJSONObject.getLong("time");
            refreshCoins();
          }
          catch (Exception localException)
          {
            localException.printStackTrace();
          }
        }
        break;
      // Password reset reply. The plain resCode goes to the dialog, or -1 when the request failed
      // or the body is not JSON.
      case 1040:
      {
        int i;
        if ((paramMessage.arg1 == 200) && (response != null))
        {
          try
          {
            i = new JSONObject(response).getInt("resCode");
          }
          catch (JSONException localJSONException)
          {
            localJSONException.printStackTrace();
            i = -1;
          }
        }
        else
        {
          i = -1;
        }
        final int result = i;
        callbackHandler.post(new Runnable()
        {
          @Override
          public final void run()
          {
            ActionPanel.updatePasswordResetDialog(PayService.this, result);
          }
        });
        break;
      }
      // Order creation reply for a session submitted by requestOrder.
      case 1041:
        handleCreateOrderResponse(paramMessage);
        break;
      // PayPal confirmation reply. resCode 0 or 1 marks the order with 100 and anything else with
      // 101. The server's callback price replaces the local one before the session finishes.
      case 1048:
        if ((paramMessage.arg1 == 200) && (client != null) && (response != null))
        {
          try
          {
            byte[] arrayOfByte = PaymentConfig.decryptRsa(Base64Codec.decode(response), client.getKey());
            LogUtil.debug("BrisatoPayService -- with out Driver", "RES: " + new String(arrayOfByte));
            JSONObject localJSONObject = new JSONObject(new String(arrayOfByte));
            int i = localJSONObject.getInt("resCode");
            localJSONObject.getString("paypalId");
            String orderId = localJSONObject.getString("orderId");
            double callbackPrice = localJSONObject.getDouble("callbackPrice");
            if (orderId.startsWith("TEST"))
              orderId = orderId.substring(5);
            PaymentSession session = findOrder(orderId);
            if (session == null)
            {
              LogUtil.error("BrisatoPayService -- with out Driver", "Why payment unit is null? :" + orderId);
              break;
            }
            session.getOrder().setCallbackPrice(callbackPrice);
            if ((i != 0) && (i != 1))
              session.getOrder().setPayRes(101);
            else
              session.getOrder().setPayRes(100);
            finishUnit(session);
          }
          catch (Exception localException)
          {
            localException.printStackTrace();
          }
        }
        break;
      // Maps the plain resCode to a state event: 1 gives 51, 0 gives 52, 2 gives 53 and 408 gives
      // 1025. Anything else, including bad JSON, gives 52.
      case 1052:
        if ((paramMessage.arg1 == 200) && (response != null))
        {
          int i;
          try
          {
            int resCode = new JSONObject(response).getInt("resCode");
            if (resCode == 1)
              i = 51;
            else if (resCode == 0)
              i = 52;
            else if (resCode == 2)
              i = 53;
            else if (resCode == 408)
              i = 1025;
            else
              i = 52;
          }
          catch (JSONException localJSONException)
          {
            localJSONException.printStackTrace();
            i = 52;
          }
          // The balance is refreshed after every HTTP 200 reply, whatever its code.
          refreshCoins();
          notifier.postStateEvent(i);
        }
        break;
      // Same mapping as the branch above but with 41, 42 and 43, posted as a code event; bad JSON
      // falls back to 42.
      case 1053:
        if ((paramMessage.arg1 == 200) && (response != null))
        {
          int i;
          try
          {
            int resCode = new JSONObject(response).getInt("resCode");
            if (resCode == 1)
              i = 41;
            else if (resCode == 0)
              i = 42;
            else if (resCode == 2)
              i = 43;
            else if (resCode == 408)
              i = 1025;
            else
              i = 42;
          }
          catch (JSONException localJSONException)
          {
            localJSONException.printStackTrace();
            i = 42;
          }
          refreshCoins();
          notifier.postCodeEvent(i);
        }
        break;
      default:
        break;
      }
    }
  };

  /**
   * Construction order matters. accountStore must exist before loadAccount, which returns null
   * without it, and paymentClient must be set before autoLogin uses it. A null context leaves
   * every collaborator null, yet getInstance still caches the instance.
   */
  private PayService(Context paramContext)
  {
    if (paramContext != null)
    {
      mContext = paramContext;
      packageNames = new ArrayList<>();
      channelReader = new ChannelCodeReader(paramContext);
      channelReader.requestChannelCode();
      network = NetworkTaskManager.getInstance(paramContext);
      network.reconnect();
      manager = new PaymentPreferences(paramContext);
      accountStore = new AccountPreferences(paramContext);
      notifier = EventDispatcher.getInstance(paramContext);
      notifier.setRegistry(this);
      AccountPreferences.initDeviceInfo(paramContext);
      if (account == null)
        account = loadAccount();
      accountStore.migratePassword();
      // The service's own client, used for automatic login. Its key is the service key from
      // settings.
      paymentClient = new PaymentClient();
      paymentClient.setKey(BrisatoSettings.serviceClientKey);
      paymentClient.setPackageName("com.brisato");
      paymentClient.setSignature("YOUR_APP_SIGNATURE");
      orders = new ArrayList<>();
      listeners = new Hashtable<>();
      // Both listeners are attached before register is called.
      mControllerService = ((IControllerInternalService)InternalController.getControllerService());
      mControllerService.setKeyListener(this);
      mControllerService.setInternalStateListener(this);
      try
      {
        // A registration failure is only logged, and construction continues.
        mControllerService.register(paramContext);
      }
      catch (ControllerServiceException localControllerServiceException)
      {
        localControllerServiceException.printStackTrace();
      }
      registerPackage(paramContext);
      // Logs in with the stored credentials, or only refreshes the balance when the stored account
      // is already marked logged in.
      autoLogin();
    }
  }

  /**
   * Builds a session and posts a PaymentRunnable to mHandler, so method choice and any UI happen
   * after the caller returns. Returns 110 for a null client or order and 0 once posted. The
   * session is not added to orders here; the runnable does that.
   */
  private int createOrder(PaymentClient paramPaymentClient, PaymentOrder paramPaymentOrder, boolean noUI, boolean isVRMode, float midSpan)
  {
    if ((paramPaymentClient == null) || (paramPaymentOrder == null))
      return 110;
    // The pay method is always reset to 1024, leaving the choice to PaymentRunnable.
    if (paramPaymentOrder.getPayMethod() != 1024)
      paramPaymentOrder.setPayMethod(1024);
    PaymentSession localPaymentSession = new PaymentSession(paramPaymentClient, paramPaymentOrder);
    localPaymentSession.setChannel(paramPaymentOrder.getPayMethod());
    localPaymentSession.setNoUI(noUI);
    localPaymentSession.setState(0);
    // VR mode is on when either the caller asks for it or the global setting is set.
    if ((!isVRMode) && (!BrisatoSettings.isVRMode))
      localPaymentSession.isVRMode = false;
    else
      localPaymentSession.isVRMode = true;
    currentUnit = localPaymentSession;
    // midSpan is kept only inside the range 0 to 0.5 exclusive. The bundle default of -1, or a
    // value such as 0.7, is not assigned.
    if ((midSpan > 0.0F) && (midSpan < 0.5D))
      localPaymentSession.midSpan = midSpan;
    mHandler.post(new PaymentRunnable(localPaymentSession));
    return 0;
  }

  /**
   * Skips the request when the same user name already has a login in flight, because username
   * stays set until the reply clears it. Two quick calls for the same name therefore send one
   * request.
   */
  private void login(PaymentClient client, String userName, String userPassword, boolean isBack, boolean hashPassword)
  {
    if (!NetworkTaskManager.isNetworkAvailable(mContext))
    {
      // -2 is the same no-network code used by register and by the reply branches.
      notifier.postAccountEvent(account, -2);
    }
    else if ((userName != null) && (!"".equals(userName)) && (userPassword != null) && (!"".equals(userPassword)))
    {
      if (!TextUtils.equals(userName, username))
      {
        // autoLogin passes false because its stored password is already the form saved from an
        // earlier reply.
        if (hashPassword)
          userPassword = BitmapUtils.md5(userPassword);
        username = userName;
        password = userPassword;
        network.login(client, userName, userPassword, mHandler);
        LogUtil.error("BrisatoPayService -- with out Driver", "LOGIN PARAS: " + userName);
      }
    }
    else
    {
      LogUtil.error("BrisatoPayService -- with out Driver", "Why reach login here?");
    }
  }

  /**
   * Falls back to the TEST- key, so a listener registered under a test id still gets a result
   * reported with the plain id. For id 4711, the lookup tries 4711 and then TEST-4711.
   */
  private void notifyListener(PaymentResult paramPaymentResult)
  {
    String str = paramPaymentResult.getOrderId();
    PaymentCallback localPaymentCallback = listeners.get(str);
    if ((localPaymentCallback == null) && (!str.startsWith("TEST")))
      localPaymentCallback = listeners.get("TEST-" + str);
    if (localPaymentCallback != null)
    {
      localPaymentCallback.onPaymentStateChanged(paramPaymentResult, paramPaymentResult.getPayMethod());
      return;
    }
    LogUtil.error("BrisatoPayService -- with out Driver", "WHY THE LISTENER IS NULL?");
  }

  // Parses the server reply to an order creation and starts the chosen payment method.
  private void handleCreateOrderResponse(Message paramMessage)
  {
    String qrcode = null;
    NetworkTask task = (NetworkTask)paramMessage.obj;
    if (task == null)
    {
      LogUtil.error("BrisatoPayService -- with out Driver", "WHY PAYMENT NETWORK TASK IS NULL?");
      return;
    }
    PaymentClient client = task.getClient();
    String response = task.getServerReturn();
    String qrcodeUrl;
    String orderId;
    int resCode;
    // The body must decrypt and contain every field read below. A missing field throws and turns
    // the whole reply into resCode -1, keeping any order id already read.
    if ((paramMessage.arg1 == 200) && (response != null) && (client != null))
    {
      qrcodeUrl = null;
      orderId = null;
      try
      {
        byte[] arrayOfByte = PaymentConfig.decryptRsa(Base64Codec.decode(response), client.getKey());
        LogUtil.error("BrisatoPayService -- with out Driver", new String(arrayOfByte));
        JSONObject localJSONObject = new JSONObject(new String(arrayOfByte));
        resCode = localJSONObject.getInt("resCode");
        orderId = localJSONObject.getString("orderId");
        localJSONObject.getLong("time");
        localJSONObject.getDouble("coins");
        localJSONObject.getString("unionId");
        qrcode = localJSONObject.getString("qrcode");
        qrcodeUrl = localJSONObject.getString("qrcode_img_url");
        refreshCoins();
      }
      catch (Exception localException)
      {
        resCode = -1;
      }
    }
    else
    {
      orderId = task.getOrderId();
      resCode = -1;
      qrcodeUrl = null;
    }
    LogUtil.error("BrisatoPayService -- with out Driver", "resCode : " + resCode + ",orderId : " + orderId);
    // Without an order id no session can be matched, so nothing is reported to the caller.
    if ((orderId == null) || ("".equals(orderId)))
    {
      Log.e("BrisatoPayService -- with out Driver", "BRISATO PAY EXCEPTION!! PLEASE CHECK GAME INFORMATION IN BRISATO DEVELOPMENT: PACKAGENAME AND SIGNATURE!");
      return;
    }
    String plainOrderId;
    boolean isTest;
    // The test flag is stored on the session, so onPaymentCallback can add the TEST- prefix back
    // to ids that strategies report without it.
    if (orderId.startsWith("TEST"))
    {
      plainOrderId = orderId.substring(5);
      isTest = true;
    }
    else
    {
      plainOrderId = orderId;
      isTest = false;
    }
    PaymentSession session = findOrder(plainOrderId);
    if (session == null)
    {
      LogUtil.error("BrisatoPayService -- with out Driver", "WHY UNIT IS NULL");
      return;
    }
    LogUtil.error("BrisatoPayService -- with out Driver", "resCode : " + resCode + ",msg.arg1 : " + paramMessage.arg1);
    // The order id is replaced with the server form, which may keep TEST-. findOrder and
    // removeOrder still match it because they strip the prefix on both sides.
    session.getOrder().setOrderId(orderId);
    session.setTestOrder(isTest);
    // State 3 marks a received creation reply, and handleOrderAction starts payment from it. State
    // 2 marks payment in progress.
    session.setState(3);
    session.setQrcode(qrcode);
    session.setQrcodeUrl(qrcodeUrl);
    if (resCode == 0)
    {
      int channel = session.getChannel();
      PaymentStrategy localPaymentStrategy = getMethodHandler(channel);
      LogUtil.error("BrisatoPayService -- with out Driver", "METHOD2: " + channel);
      if ((localPaymentStrategy != null) && (localPaymentStrategy.isAvailable(session.getOrder())))
      {
        // The success toast is skipped in VR mode.
        if ((mHandler != null) && (!session.isVRMode))
          mHandler.sendEmptyMessage(250);
        session.setState(2);
        localPaymentStrategy.startPayment(session, this);
      }
      else
      {
        // 113 is set when the session's channel has no handler or its handler refuses the order.
        // The order is then reported and removed without starting payment.
        session.getOrder().setPayRes(113);
        cleanupUnit(session);
        String sessionOrderId = session.getOrder().getOrderId();
        removeOrder(sessionOrderId.startsWith("TEST") ? sessionOrderId.substring(5) : sessionOrderId);
      }
    }
    else
    {
      // A failed creation reports 101 and removes the session; removeOrder strips a TEST- prefix
      // itself.
      session.getOrder().setPayRes(101);
      cleanupUnit(session);
      removeOrder(orderId);
    }
  }

  /**
   * For 1024, every code in PaymentStrategy.codeTable whose handler exists and accepts the order
   * is kept. Any other code yields at most itself. Only codes 0, 2, 9 and 14 have handlers.
   */
  private Integer[] getAvailableMethods(PaymentOrder paramPaymentOrder, int paramInt)
  {
    List<Integer> localList = new ArrayList<>();
    if (paramInt == 1024)
    {
      for (int method : PaymentStrategy.codeTable)
      {
        PaymentStrategy localPaymentStrategy = getMethodHandler(method);
        if ((localPaymentStrategy != null) && (localPaymentStrategy.isAvailable(paramPaymentOrder)))
          localList.add(Integer.valueOf(method));
      }
    }
    else
    {
      PaymentStrategy localPaymentStrategy = getMethodHandler(paramInt);
      if ((localPaymentStrategy != null) && (localPaymentStrategy.isAvailable(paramPaymentOrder)))
        localList.add(Integer.valueOf(paramInt));
    }
    return localList.toArray(new Integer[localList.size()]);
  }

  /**
   * Supplies replacement methods on the UI path when the chosen method is 1.
   */
  private int[] getFallbackMethods(int paramInt)
  {
    return new int[] { 1 };
  }

  /**
   * Marks the session as requested (state 1) under the given channel and submits it. Returns false
   * only when no session has this order id, which callers turn into 114. The reply arrives later
   * on mHandler.
   */
  private boolean requestOrder(String paramString, int paramInt)
  {
    PaymentSession localPaymentSession = findOrder(paramString);
    if (localPaymentSession == null)
    {
      LogUtil.error("BrisatoPayService -- with out Driver", "WHY UNIT IS NULL?");
      return false;
    }
    localPaymentSession.setChannel(paramInt);
    localPaymentSession.getOrder().setPayMethod(paramInt);
    localPaymentSession.setState(1);
    String str = "";
    // The name of the first player's connected controller is sent with the order; it is an empty
    // string when the service is off or no such device is connected.
    if ((mControllerService != null) && (mControllerService.isServiceEnable()))
    {
      try
      {
        ControllerDevice localControllerDevice = mControllerService.getDeviceByPlayerOrder(1);
        if ((localControllerDevice != null) && (localControllerDevice.isConnected()) && (localControllerDevice.getDeviceName() != null))
          str = localControllerDevice.getDeviceName();
      }
      catch (ControllerServiceException localControllerServiceException)
      {
        localControllerServiceException.printStackTrace();
      }
    }
    // A missing account is sent as user id -1.
    network.submitOrderInfo(account == null ? -1L : account.getUserId(), localPaymentSession.getClient(), localPaymentSession, DeviceUtils.getModelInfo(mContext), str, mHandler);
    return true;
  }

  public static int getServiceVersion()
  {
    return 210;
  }

  public static boolean isDialogShowing()
  {
    return ActionPanel.isDialogShowing();
  }

  /**
   * With an existing instance, each call replaces mContext with the caller's context, so later
   * toasts and string lookups use the latest caller.
   */
  public static PayService getInstance(Context paramContext)
  {
    if (instance == null)
    {
      instance = new PayService(paramContext);
      return instance;
    }
    instance.mContext = paramContext;
    return instance;
  }

  /**
   * Routed through mHandler, so the toast is shown on the handler's thread.
   */
  private void showMessage(int paramInt)
  {
    Message localMessage = Message.obtain();
    localMessage.what = 250;
    localMessage.arg1 = paramInt;
    mHandler.sendMessage(localMessage);
  }

  public final synchronized void removeClient(String paramString)
  {
    if ((clients != null) && (clients.containsKey(paramString)))
      clients.remove(paramString);
  }

  /**
   * Strips TEST- from both the argument and each stored id before comparing, so TEST-4711 and 4711
   * find the same session. Returns null for a null id or when nothing matches.
   */
  public final synchronized PaymentSession findOrder(String paramString)
  {
    if (paramString == null)
      return null;
    if (paramString.startsWith("TEST"))
      paramString = paramString.substring(5);
    synchronized (lock)
    {
      LogUtil.error("BrisatoPayService -- with out Driver", "ORDERLIST SIZE: " + orders.size());
      for (PaymentSession localPaymentSession : orders)
      {
        String orderId = localPaymentSession.getOrder().getOrderId();
        LogUtil.error("BrisatoPayService -- with out Driver", "UNIT: " + orderId + " CHECK: " + paramString);
        if (orderId.equals(paramString))
          return localPaymentSession;
        if ((orderId.startsWith("TEST")) && (orderId.substring(5).equals(paramString)))
          return localPaymentSession;
      }
      return null;
    }
  }

  /**
   * findOrder takes lock again inside this block, which Java monitors allow for the same thread.
   */
  public final synchronized void removeOrder(String paramString)
  {
    synchronized (lock)
    {
      PaymentSession localPaymentSession = findOrder(paramString);
      if (localPaymentSession != null)
      {
        LogUtil.error("BrisatoPayService -- with out Driver", "REMOVE ORDER ID: " + paramString);
        orders.remove(localPaymentSession);
      }
    }
  }

  /**
   * Needs an account with a non-negative user id. Otherwise the verify dialog receives 23 and
   * nothing is sent.
   */
  public final void sendValidateEmail(String email)
  {
    if ((account != null) && (account.getUserId() >= 0L))
    {
      accountStore.saveVerifyEmail(email);
      mContext.getResources().getConfiguration().locale.getLanguage();
      int i = AccountPreferences.getCurrentLangType(mContext, true);
      network.sendEmailValidation(new StringBuilder(String.valueOf(account.getUserId())).toString(), email, i, mHandler);
      return;
    }
    ActionPanel.updateVerifyDialog(this, 23);
  }

  /**
   * Returns -1 for a missing bundle, 1 once the order is posted, and createOrder's error code
   * otherwise. isBack selects the no-UI path, and VRMidSpan defaults to -1, which createOrder
   * ignores.
   */
  public final int submitOrderWithBundle(PaymentClient paramPaymentClient, PaymentOrder paramPaymentOrder, Bundle paramBundle)
  {
    if (paramBundle == null)
      return -1;
    boolean noUI = paramBundle.getBoolean("isBack", false);
    boolean isVRMode = paramBundle.getBoolean("isVRMode", false);
    float midSpan = paramBundle.getFloat("VRMidSpan", -1.0F);
    int i = createOrder(paramPaymentClient, paramPaymentOrder, noUI, isVRMode, midSpan);
    if (i == 0)
      return 1;
    return i;
  }

  /**
   * Returns 0 on success, 113 when no usable method exists, and 114 when the session cannot be
   * found for submission. Only the UI branch defers method choice to PaymentRunnable.
   */
  public final int submitOrder(PaymentClient paramPaymentClient, PaymentOrder paramPaymentOrder, boolean noUI)
  {
    int i = 0;
    LogUtil.error("BrisatoPayService -- with out Driver", "METHOD: " + paramPaymentOrder.getPayMethod());
    // With a fixed default method, the session is added to orders and submitted at once, without a
    // panel.
    if (defaultPayMethod != 1024)
    {
      PaymentStrategy localPaymentStrategy = getMethodHandler(defaultPayMethod);
      if ((localPaymentStrategy != null) && (localPaymentStrategy.isAvailable(paramPaymentOrder)))
      {
        paramPaymentOrder.setPayMethod(defaultPayMethod);
        PaymentSession localPaymentSession = new PaymentSession(paramPaymentClient, paramPaymentOrder);
        localPaymentSession.setChannel(paramPaymentOrder.getPayMethod());
        localPaymentSession.setNoUI(noUI);
        localPaymentSession.setState(0);
        currentUnit = localPaymentSession;
        orders.add(localPaymentSession);
        if (!requestOrder(paramPaymentOrder.getOrderId(), paramPaymentOrder.getPayMethod()))
          i = 114;
        else
          showMessage(PaymentConfig.getStringId("pay_order_prepare_create", mContext));
      }
      else
      {
        i = 113;
      }
    }
    else if (noUI)
    {
      // Without UI, a concrete method is required, and it must be available and instant.
      if (paramPaymentOrder.getPayMethod() == 1024)
      {
        i = 113;
      }
      else
      {
        PaymentStrategy localPaymentStrategy = getMethodHandler(paramPaymentOrder.getPayMethod());
        if ((localPaymentStrategy != null) && (localPaymentStrategy.isAvailable(paramPaymentOrder)) && (localPaymentStrategy.isInstant()))
        {
          PaymentSession localPaymentSession = new PaymentSession(paramPaymentClient, paramPaymentOrder);
          localPaymentSession.setChannel(paramPaymentOrder.getPayMethod());
          localPaymentSession.setNoUI(noUI);
          localPaymentSession.setState(0);
          currentUnit = localPaymentSession;
          orders.add(localPaymentSession);
          if (!requestOrder(paramPaymentOrder.getOrderId(), paramPaymentOrder.getPayMethod()))
            i = 114;
          else
            showMessage(PaymentConfig.getStringId("pay_order_prepare_create", mContext));
        }
        else
        {
          i = 113;
        }
      }
    }
    else
    {
      paramPaymentOrder.getPayMethod();
      BrisatoAccount localBrisatoAccount = getCurrentAccount();
      if ((localBrisatoAccount != null) && (localBrisatoAccount.isLogin()) && (!(localBrisatoAccount.getCoins() > paramPaymentOrder.getPaymentPrice())))
        Math.abs(localBrisatoAccount.getCoins() - paramPaymentOrder.getPaymentPrice());
      // The UI branch hands the order to createOrder, which resets the method to 1024 and lets
      // PaymentRunnable choose.
      i = createOrder(paramPaymentClient, paramPaymentOrder, noUI, false, -1.0F);
    }
    return i;
  }

  /**
   * Same as the UI branch of submitOrder, but success maps to 1, as in submitOrderWithBundle.
   */
  public final int submitOrderDirect(boolean noUI, PaymentClient paramPaymentClient, PaymentOrder paramPaymentOrder)
  {
    int i = createOrder(paramPaymentClient, paramPaymentOrder, noUI, false, -1.0F);
    if (i == 0)
      return 1;
    return i;
  }

  /**
   * Accepts a balance only when there is an account, the time and coins are non-negative, and the
   * time is no earlier than the last accepted one. After a balance stamped 5000, one stamped 4000
   * is dropped and one stamped 5000 replaces it.
   */
  public final void updateCoins(long paramLong, double paramDouble)
  {
    if ((account != null) && (paramLong >= 0L) && (!(paramDouble < 0.0D)) && ((coinsUpdateTime < 0L) || (paramLong >= coinsUpdateTime)))
    {
      account.setCoins(paramDouble);
      coinsUpdateTime = paramLong;
      notifier.postAccountUpdate(getCurrentAccount());
    }
  }

  /**
   * Without a valid account an empty list is posted at once, so the caller still receives an
   * orders event.
   */
  public final void syncOrders(PaymentClient paramPaymentClient)
  {
    if ((account != null) && (account.getUserId() >= 0L))
    {
      network.requestOrderList(new StringBuilder(String.valueOf(account != null ? account.getUserId() : -1L)).toString(), paramPaymentClient, mHandler);
      return;
    }
    notifier.postOrdersEvent(paramPaymentClient.getPackageName(), new ArrayList());
  }

  public final void queryOrderStatus(PaymentClient paramPaymentClient, String paramString)
  {
    synchronized (lock)
    {
      network.queryOrder(paramPaymentClient, paramString, mHandler);
    }
  }

  /**
   * Entry point for strategy results that carry an order id. Method 15 instead reports against
   * currentUnit, whatever id was passed.
   */
  public final void onPaymentCallback(PaymentClient client, String payOrderId, int resCode, int method, Map data)
  {
    if (method == 15)
    {
      if (currentUnit != null)
      {
        PaymentResult localPaymentResult = new PaymentResult();
        localPaymentResult.setOrderId(currentUnit.getOrder().getOrderId());
        localPaymentResult.setPayMethod(method);
        localPaymentResult.setResCode(resCode);
        notifyListener(localPaymentResult);
      }
      return;
    }
    PaymentSession localPaymentSession = findOrder(payOrderId);
    String orderId;
    // Strategies may report the plain id of a test order. TEST- is restored unless the id already
    // has it or starts with charge, so listeners keyed on the server id are found.
    if ((localPaymentSession != null) && (localPaymentSession.isTestOrder()) && (!payOrderId.startsWith("TEST")) && (!payOrderId.startsWith("charge")))
      orderId = "TEST-" + payOrderId;
    else
      orderId = payOrderId;
    LogUtil.error("BrisatoPayService -- with out Driver", "ORDERID " + orderId + " resCode " + resCode + " method " + method);
    if (method == 9)
    {
      // A Back on the payment screen sends no PayPal data, and a late answer may find its order gone
      if (data != null)
      {
        LogUtil.error("BrisatoPayService -- with out Driver", "PayPal Confirm : " + data.get("paypal"));
        if (localPaymentSession != null)
          localPaymentSession.getOrder().setCallbackPrice(Double.parseDouble(data.get("price").toString()));
      }
      // A successful PayPal payment is sent to the server through confirmPaypalPayment with
      // mHandler as the reply target, and the session stays open meanwhile.
      if (resCode == 100)
      {
        String payId = data.get("payId").toString();
        double price = Double.parseDouble(data.get("price").toString());
        String confirm = data.get("paypal").toString();
        network.confirmPaypalPayment(client, payId, orderId, price, resCode, confirm, mHandler);
        return;
      }
      // Any other PayPal result is set on the order and reported through finishOrder.
      setUnitResult(localPaymentSession, resCode);
    }
    else if ((method == 2) || (method == 3) || (method == 14) || (method == 13))
    {
      // These methods forward the result to the listener registered for the order id.
      PaymentResult localPaymentResult = new PaymentResult();
      localPaymentResult.setOrderId(orderId);
      localPaymentResult.setPayMethod(method);
      localPaymentResult.setResCode(resCode);
      notifyListener(localPaymentResult);
    }
  }

  /**
   * Hashes the given password before sending, unlike autoLogin.
   */
  public final void loginWithBack(PaymentClient client, String userName, String userPassword)
  {
    LogUtil.error("USER", "start login back");
    login(client, userName, userPassword, true, true);
  }

  /**
   * Does nothing without an order or a package name. Otherwise it clears the open-panel state,
   * clears currentUnit when its order matches, and posts the order event with the result code.
   */
  protected final void finishOrder(PaymentOrder paramPaymentOrder, String paramString)
  {
    if ((paramPaymentOrder == null) || (paramString == null))
      return;
    LogUtil.error("BrisatoPayService -- with out Driver", "RES : " + paramPaymentOrder.getPayRes());
    activeUnit = null;
    activeMethods = null;
    if ((currentUnit != null) && (currentUnit.getOrder().getOrderId().equals(paramPaymentOrder.getOrderId())))
      currentUnit = null;
    notifier.postOrderEvent(paramPaymentOrder, paramString, paramPaymentOrder.getPayRes());
  }

  /**
   * Strategy results 100 and 101 are not final: the session starts polling through mHandler and a
   * sweep is scheduled. Any other code finishes the session at once.
   */
  @Override
  public final void onPaymentStateChanged(PaymentResult paramPaymentResult, int payMethod)
  {
    Log.e("BrisatoPayService -- with out Driver", "============ ON PAYMENT STATE UPDATE ==============");
    Log.e("BrisatoPayService -- with out Driver", "RES: " + paramPaymentResult + " method: " + payMethod);
    PaymentSession localPaymentSession = findOrder(paramPaymentResult.getOrderId());
    if (localPaymentSession == null)
    {
      Log.e("BrisatoPayService -- with out Driver", "Why unit is NULL?");
      return;
    }
    refreshCoins();
    localPaymentSession.setLastResult(paramPaymentResult.getResCode());
    if ((paramPaymentResult.getResCode() == 101) || (paramPaymentResult.getResCode() == 100))
    {
      localPaymentSession.startPolling(mHandler);
      // Fifteen seconds later, message 3 finishes every session whose isTimedOut is true at that
      // moment.
      mHandler.sendEmptyMessageDelayed(3, 15000L);
      return;
    }
    localPaymentSession.finish(true);
    finishUnit(localPaymentSession);
  }

  /**
   * Whatever was stored before, the entry under the key ends up holding paramAppClient.
   */
  public final synchronized void addClient(AppClient paramAppClient, String paramString)
  {
    if (clients == null)
      clients = new Hashtable<>();
    if (!clients.containsKey(paramString))
      clients.put(paramString, paramAppClient);
    if (clients.containsKey(paramString))
    {
      if (clients.get(paramString).getPackageName().equals(paramAppClient.getPackageName()))
        clients.remove(paramString);
      clients.put(paramString, paramAppClient);
    }
  }

  /**
   * Common exit for a session, run entirely under lock. A pending session first sends its final
   * state to the server. cleanupUnit then reports to the caller and drops the listener, and
   * removeOrder takes the session out of orders.
   */
  protected final void finishUnit(PaymentSession paramPaymentSession)
  {
    if (paramPaymentSession != null)
    {
      synchronized (lock)
      {
        if (paramPaymentSession.isPending())
        {
          long userId = getCurrentAccount() != null ? getCurrentAccount().getUserId() : -1L;
          LogUtil.debug("BrisatoPayService -- with out Driver", "UPDATE PAYMENT STATE: " + PaymentOrder.getServiceState(paramPaymentSession.getOrder().getPayRes()));
          // The server state comes from the order's result code through
          // PaymentOrder.getServiceState. The user id is -1 when there is no account.
          network.updateOrderState(paramPaymentSession.getClient(), userId, paramPaymentSession.getOrder().getOrderId(), PaymentOrder.getServiceState(paramPaymentSession.getOrder().getPayRes()), paramPaymentSession.getChannel(), mHandler);
        }
        cleanupUnit(paramPaymentSession);
        removeOrder(paramPaymentSession.getOrder().getOrderId());
      }
    }
  }

  /**
   * Sets the result and reports it through finishOrder. Returns without reporting when the
   * session, client or order is missing.
   */
  protected final void setUnitResult(PaymentSession paramPaymentSession, int paramInt)
  {
    if ((paramPaymentSession == null) || (paramPaymentSession.getClient() == null) || (paramPaymentSession.getOrder() == null))
      return;
    paramPaymentSession.getOrder().setPayRes(paramInt);
    LogUtil.error("BrisatoPayService -- with out Driver", "RES : " + paramPaymentSession.getOrder().getPayRes());
    PaymentOrder localPaymentOrder = paramPaymentSession.getOrder();
    String str = paramPaymentSession.getClient().getPackageName();
    paramPaymentSession.getOrder().getPayRes();
    finishOrder(localPaymentOrder, str);
  }

  /**
   * Panel actions run on mHandler. Action 0 submits a session in state 0, or starts the chosen
   * method's payment for a session in state 3. Action -1 cancels a session in state 0, 2 or 3 with
   * result 104. Other states and actions change nothing.
   */
  public final void handleOrderAction(final String orderId, final int method, final int action)
  {
    LogUtil.error("BrisatoPayService -- with out Driver", "SEND MESSAGE: " + orderId + " | " + method + " | " + action);
    mHandler.post(new Runnable()
    {
      @Override
      public final void run()
      {
        if (action == 0)
        {
          PaymentSession localPaymentSession = findOrder(orderId);
          if (localPaymentSession != null)
          {
            if (localPaymentSession.getState() == 0)
            {
              requestOrder(orderId, method);
            }
            else if (localPaymentSession.getState() == 3)
            {
              PaymentStrategy localPaymentStrategy = getMethodHandler(method);
              if (localPaymentStrategy != null)
              {
                localPaymentSession.setState(2);
                localPaymentStrategy.startPayment(localPaymentSession, PayService.this);
              }
            }
          }
        }
        else if (action == -1)
        {
          PaymentSession localPaymentSession = findOrder(orderId);
          if (localPaymentSession != null)
          {
            if ((localPaymentSession.getState() != 3) && (localPaymentSession.getState() != 0) && (localPaymentSession.getState() != 2))
            {
              localPaymentSession.getState();
            }
            else
            {
              localPaymentSession.getOrder().setPayRes(104);
              finishUnit(localPaymentSession);
            }
          }
        }
      }
    });
  }

  /**
   * A later registration for the same order id replaces the earlier callback.
   */
  public final void registerListener(String paramString, PaymentCallback paramPaymentCallback)
  {
    listeners.put(paramString, paramPaymentCallback);
  }

  public final Handler getCallbackHandler()
  {
    return callbackHandler;
  }

  public final Map<String, AppClient> getClients()
  {
    return clients;
  }

  /**
   * Logs in only when a stored account and a non-empty stored password both exist. An account
   * already marked logged in just refreshes its balance.
   */
  public final void autoLogin()
  {
    if (account == null)
      account = loadAccount();
    if (account == null)
      AccountPreferences.isOffline();
    if ((account != null) && (accountStore.getPassword() != null) && (!"".equals(accountStore.getPassword())))
    {
      if (account.isLogin())
      {
        refreshCoins();
        return;
      }
      login(paymentClient, accountStore.getUserName(), accountStore.getPassword(), true, false);
    }
  }

  /**
   * Returns the cached balance at once, or -1 without an account. The fresh balance arrives later
   * on mHandler and is applied through updateCoins.
   */
  public final double refreshCoins()
  {
    if (account == null)
      return -1.0D;
    network.queryUserAccount(new StringBuilder(String.valueOf(account.getUserId())).toString(), mHandler);
    return account.getCoins();
  }

  /**
   * Prefers the preferences copy and falls back to the database when that copy is missing or has
   * no username. Returns null while accountStore is not yet created.
   */
  public final BrisatoAccount loadAccount()
  {
    BrisatoAccount localBrisatoAccount = null;
    if (accountStore != null)
      localBrisatoAccount = accountStore.loadAccount();
    if (((localBrisatoAccount == null) || (localBrisatoAccount.getUsername() == null)) && (accountStore != null))
      return accountStore.loadAccountFromDb();
    return localBrisatoAccount;
  }

  /**
   * Posts -1 for empty input and -2 for no network at once. Otherwise the md5 of the password is
   * kept in password and sent, so the registration reply can store it.
   */
  public final void register(PaymentClient client, String userName, String userPassword)
  {
    if (!NetworkTaskManager.isNetworkAvailable(mContext))
    {
      notifier.postAccountResult(account, -2);
    }
    else if ((userName != null) && (!"".equals(userName)) && (userPassword != null) && (!"".equals(userPassword)))
    {
      username = userName;
      password = BitmapUtils.md5(userPassword);
      network.register(client, userName, BitmapUtils.md5(userPassword), mHandler);
    }
    else
    {
      notifier.postAccountResult(account, -1);
    }
  }

  /**
   * Reports the order to its caller and removes the listener stored under the order's current id.
   * After creation that id is the server form, which may carry TEST-.
   */
  protected final void cleanupUnit(PaymentSession paramPaymentSession)
  {
    if ((paramPaymentSession == null) || (paramPaymentSession.getClient() == null) || (paramPaymentSession.getOrder() == null))
      return;
    PaymentOrder localPaymentOrder = paramPaymentSession.getOrder();
    String packageName = paramPaymentSession.getClient().getPackageName();
    paramPaymentSession.getOrder().getPayRes();
    finishOrder(localPaymentOrder, packageName);
    String orderId = paramPaymentSession.getOrder().getOrderId();
    Iterator<String> localIterator = listeners.keySet().iterator();
    while (localIterator.hasNext())
    {
      String str = localIterator.next();
      if (str.equals(orderId))
      {
        localIterator.remove();
        listeners.remove(str);
      }
    }
  }

  /**
   * Stores the password and account in both stores, makes the account current and posts a login
   * event with code 0.
   */
  public final void saveAccount(BrisatoAccount paramBrisatoAccount, String paramString)
  {
    if (accountStore == null)
      accountStore = new AccountPreferences(mContext);
    accountStore.savePassword(paramString);
    accountStore.saveAccount(paramBrisatoAccount);
    accountStore.saveAccountToDb(paramBrisatoAccount, paramString);
    account = paramBrisatoAccount;
    notifier.postAccountEvent(account, 0);
  }

  /**
   * Clears the singleton first, so getInstance builds a new service. The context's package name is
   * also removed, so onPackageChanged no longer reacts to it.
   */
  public final void close()
  {
    instance = null;
    if (mControllerService != null)
    {
      mControllerService.unregister();
      mControllerService = null;
    }
    if (channelReader != null)
      channelReader.close();
    if (manager != null)
      manager.close();
    activeUnit = null;
    activeMethods = null;
    if ((packageNames != null) && (mContext != null) && (packageNames.contains(mContext.getPackageName())))
      synchronized (packageNames)
      {
        LogUtil.error("BrisatoPayService -- with out Driver", "REMOVE PACKAGENAME: " + mContext.getPackageName());
        packageNames.remove(mContext.getPackageName());
      }
  }

  /**
   * Returns the handler's ratio for the method, or -1 when the method has no handler.
   */
  public final double getChannelPrice(String paramString, int paramInt)
  {
    PaymentStrategy localPaymentStrategy = getMethodHandler(paramInt);
    if (localPaymentStrategy != null)
      return localPaymentStrategy.getRatio();
    return -1.0D;
  }

  /**
   * Loads the stored account on first access.
   */
  public final BrisatoAccount getCurrentAccount()
  {
    if (account == null)
      account = loadAccount();
    return account;
  }

  public final String getUserToken()
  {
    if ((account != null) && (account.isLogin()))
      return account.getAccessToken();
    return null;
  }

  public final boolean isCurrentAccountLogin()
  {
    if (account != null)
      return account.isLogin();
    return false;
  }

  public final int getVersionCode()
  {
    return DeviceUtils.getVerCode(mContext);
  }

  /**
   * Maps a channel code to its strategy singleton. Every other code, including 1, 12, 13, 15 and
   * 1024, yields null, which callers treat as unavailable.
   */
  final PaymentStrategy getMethodHandler(int paramInt)
  {
    switch (paramInt)
    {
    case 0:
      return CoinPayment.getInstance(this);
    case 2:
      return WebPayment.getInstance(this);
    case 9:
      return PaypalPayment.getInstance(this);
    case 14:
      return AliPayQrcode.getInstance(this);
    default:
      return null;
    }
  }

  /**
   * Controller key presses are forwarded to the payment panel; releases are ignored.
   */
  @Override
  public final void onControllerKeyDown(int playerOrder, int keyCode, ControllerKeyEvent event)
  {
    ActionPanel.handleKeyEvent(event);
  }

  @Override
  public final void onControllerKeyUp(int playerOrder, int keyCode, ControllerKeyEvent event)
  {
  }

  @Override
  public final void onError(String paramString)
  {
    Log.e("BrisatoPayService -- with out Driver", "ERROR : " + paramString);
  }

  /**
   * Reacts only to a registered package other than the two excluded ones. An open panel whose
   * session is still listed is reopened. Otherwise a current method-13 session gets a synthetic
   * 101 result, which starts polling through onPaymentStateChanged.
   */
  @Override
  public final void onPackageChanged(String paramString)
  {
    LogUtil.error("BrisatoPayService -- with out Driver", "currentPackage " + paramString);
    if ((packageNames.contains(paramString)) && (!paramString.equals("com.brisato")) && (!paramString.equals("com.brisato.play")))
    {
      if ((activeUnit != null) && (activeMethods != null))
      {
        if (findOrder(activeUnit.getOrder().getOrderId()) != null)
          ActionPanel.launchPaymentFlagged(this, activeUnit, activeMethods);
      }
      else if ((currentUnit != null) && (currentUnit.getOrder().getPayMethod() == 13))
      {
        PaymentResult localPaymentResult = new PaymentResult();
        localPaymentResult.setOrderId(currentUnit.getOrder().getOrderId());
        localPaymentResult.setPayMethod(13);
        localPaymentResult.setResCode(101);
        onPaymentStateChanged(localPaymentResult, 13);
      }
    }
  }

  /**
   * The server is told only when the account has a positive id and is logged in. The local stores
   * and pending credentials are cleared in every case.
   */
  public final void logout()
  {
    LogUtil.error("BrisatoPayService -- with out Driver", "LOGOUT!");
    if ((account != null) && (account.getUserId() > 0L) && (account.isLogin()))
      network.logout(new StringBuilder(String.valueOf(account.getUserId())).toString());
    if (account != null)
      account.isLogin();
    if (accountStore != null)
    {
      accountStore.clearDbCredentials();
      accountStore.clearAccount();
    }
    account = null;
    password = null;
    username = null;
  }

  /**
   * Adds the caller's package once, and loads its SDK config only on that first registration.
   */
  public final void registerPackage(Context paramContext)
  {
    if (packageNames == null)
      packageNames = new ArrayList<>();
    if (!packageNames.contains(paramContext.getPackageName()))
      synchronized (packageNames)
      {
        LogUtil.error("BrisatoPayService -- with out Driver", "ADD PACKAGENAME: " + paramContext.getPackageName());
        packageNames.add(paramContext.getPackageName());
        FileUtil.loadSdkConfig(paramContext);
      }
  }

  /**
   * Runs on mHandler after createOrder posts it. It picks a payment method for the session and
   * then either opens the panel or submits the order directly.
   */
  final class PaymentRunnable
    implements Runnable
  {
    private PayService service = PayService.this;
    private boolean noUI = false;
    private boolean isVRMode = false;
    private float vrSpan = 0.004F;
    private PaymentSession unit;
    private PaymentOrder paymentOrder;
    private PaymentClient client;

    public PaymentRunnable(PaymentSession paramPaymentSession)
    {
      unit = paramPaymentSession;
      paymentOrder = paramPaymentSession.getOrder();
      client = paramPaymentSession.getClient();
      noUI = paramPaymentSession.isNoUI();
      isVRMode = paramPaymentSession.isVRMode;
      // VR mode overrides noUI, so a VR session always takes the UI path.
      vrSpan = paramPaymentSession.midSpan;
      if (isVRMode)
        noUI = false;
    }

    @Override
    public final void run()
    {
      if (unit == null)
      {
        LogUtil.error("BrisatoPayService -- with out Driver", "WHY UNIT IS NULL IN PAYMENT RUNNABLE");
        return;
      }
      // A fixed default method bypasses the panel and submits at once, or reports 113 when that
      // method cannot handle the order.
      if (PayService.defaultPayMethod != 1024)
      {
        PaymentStrategy localPaymentStrategy = service.getMethodHandler(PayService.defaultPayMethod);
        if ((localPaymentStrategy != null) && (localPaymentStrategy.isAvailable(paymentOrder)))
        {
          paymentOrder.setPayMethod(PayService.defaultPayMethod);
          service.orders.add(unit);
          if (!service.requestOrder(paymentOrder.getOrderId(), paymentOrder.getPayMethod()))
            service.setUnitResult(unit, 114);
          else
            service.showMessage(PaymentConfig.getStringId("pay_order_prepare_create", service.mContext));
        }
        else
        {
          service.setUnitResult(unit, 113);
        }
        return;
      }
      if (!noUI)
      {
        int payMethod = paymentOrder.getPayMethod();
        BrisatoAccount localBrisatoAccount = service.getCurrentAccount();
        // Enough coins on a logged-in account selects the coin payment
        if ((localBrisatoAccount != null) && (localBrisatoAccount.isLogin()) && ((localBrisatoAccount.getCoins() > paymentOrder.getPaymentPrice()) || (Math.abs(localBrisatoAccount.getCoins() - paymentOrder.getPaymentPrice()) < 1.0E-6D)))
          payMethod = 0;
        // Method 1 is refused above a price of 60 with result 109. At or below that price,
        // getFallbackMethods supplies the replacement, and an empty result gives 113.
        if (payMethod == 1)
        {
          if (paymentOrder.getPaymentPrice() > 60.0D)
          {
            service.setUnitResult(unit, 109);
            return;
          }
          else
          {
            int[] fallback = service.getFallbackMethods(1);
            if ((fallback == null) || (fallback.length == 0))
            {
              service.setUnitResult(unit, 113);
              return;
            }
            payMethod = fallback[0];
          }
        }
        // A single available method becomes the choice. Several keep payMethod unchanged and are
        // all offered in the panel. None reports 113.
        Integer[] available = service.getAvailableMethods(paymentOrder, payMethod);
        if (available.length == 1)
          payMethod = available[0];
        else if (available.length <= 0)
        {
          service.setUnitResult(unit, 113);
          return;
        }
        int[] arrayOfInt = new int[available.length];
        for (int i = 0; i < available.length; i++)
          arrayOfInt[i] = available[i];
        LogUtil.error("BrisatoPayService -- with out Driver", "SEL METHOD: " + payMethod);
        paymentOrder.setPayMethod(payMethod);
        // A session already listed for this order id is reopened with the flagged panel. Otherwise
        // the new session is listed and recorded as the active one, for onPackageChanged.
        PaymentSession localPaymentSession = service.findOrder(paymentOrder.getOrderId());
        if (localPaymentSession == null)
        {
          service.orders.add(unit);
          service.activeUnit = unit;
          service.activeMethods = arrayOfInt;
          if (isVRMode)
          {
            // If the 3D panel throws, the normal panel is shown instead.
            try
            {
              ActionPanel.launchPayment3D(service, unit, vrSpan);
              return;
            }
            catch (Exception localException)
            {
              ActionPanel.launchPayment(service, unit, arrayOfInt);
              return;
            }
          }
          ActionPanel.launchPayment(service, unit, arrayOfInt);
          return;
        }
        if (isVRMode)
        {
          try
          {
            ActionPanel.launchPayment3DFlagged(service, localPaymentSession, vrSpan);
            return;
          }
          catch (Exception localException)
          {
          }
        }
        ActionPanel.launchPaymentFlagged(service, localPaymentSession, arrayOfInt);
        return;
      }
      // The no-UI path needs a concrete method that is available and instant; otherwise the result
      // is 113.
      if (paymentOrder.getPayMethod() == 1024)
      {
        service.setUnitResult(unit, 113);
        return;
      }
      PaymentStrategy localPaymentStrategy = service.getMethodHandler(paymentOrder.getPayMethod());
      if ((localPaymentStrategy != null) && (localPaymentStrategy.isAvailable(paymentOrder)) && (localPaymentStrategy.isInstant()))
      {
        // A new session is built from the order here, and it is this session that gets listed and
        // submitted.
        PaymentSession localPaymentSession = new PaymentSession(client, paymentOrder);
        localPaymentSession.setChannel(paymentOrder.getPayMethod());
        localPaymentSession.setNoUI(noUI);
        localPaymentSession.setState(0);
        service.orders.add(localPaymentSession);
        if (!service.requestOrder(paymentOrder.getOrderId(), paymentOrder.getPayMethod()))
          service.setUnitResult(localPaymentSession, 114);
        else
          service.showMessage(PaymentConfig.getStringId("pay_order_prepare_create", service.mContext));
      }
      else
      {
        service.setUnitResult(unit, 113);
      }
    }
  }
}
