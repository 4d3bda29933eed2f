/*
 * Queues payment and account callbacks onto a handler, and when each one runs it is passed to
 * every non-null client in the registry's client map. getInstance creates a single shared
 * instance. setRegistry must be called before any post method does anything, because it supplies
 * both the client registry and the handler; until then every post silently drops its event. Each
 * post method wraps its arguments in an inner Runnable, so listener calls happen on the handler's
 * thread in posting order, not on the caller's thread. Every event class except PayResultEvent
 * holds the static lock while walking the client map.
 */
package com.brisato.payment.nodriver.network;

import android.content.Context;
import android.os.Handler;

import com.brisato.payment.BrisatoAccount;
import com.brisato.payment.PaymentOrder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class EventDispatcher {
	private static EventDispatcher instance;
	/**
	 * Shared by the event runnables that synchronize on it, so two of those deliveries never walk
	 * the client map at the same time.
	 */
	private static Object lock = new Object();
	private Context context;
	/**
	 * Taken from the registry in setRegistry and null until then, which turns every post method
	 * into a no-op.
	 */
	private Handler handler;
	private PayService registry;

	/**
	 * Delivers onPaymentActivityResult to each client; unlike the other events, it walks the
	 * client map without taking the lock.
	 */
	public final class PayResultEvent implements Runnable {
		/**
		 * Explicit reference to the enclosing dispatcher, used to reach its registry and context
		 * when the event runs.
		 */
		private EventDispatcher outer = EventDispatcher.this;
		private String amount;
		private Map extras;
		private int payMethod;
		private PaymentOrder order;

		public PayResultEvent(int payMethod, double amount,
				PaymentOrder order, Map extras) {
			this.payMethod = payMethod;
			// The amount is stored as text through string concatenation, so 6 becomes "6.0" and
			// 0.1 stays "0.1".
			this.amount = amount + "";
			this.order = order;
			this.extras = extras;
		}

		public final void run() {
			Map<String, AppClient> mapPaymentListener = this.outer.getRegistry()
					.getClients();
			Iterator iterator = mapPaymentListener.keySet().iterator();
			while (iterator.hasNext()) {
				AppClient listener = mapPaymentListener
						.get(iterator.next());
				// A client is skipped when its map entry is null or the dispatcher's context
				// reports no package name; the same test guards the delivery loop of every event
				// below.
				if (!(listener == null || this.outer.context
						.getPackageName() == null)) {
					listener.onPaymentActivityResult(this.payMethod, this.amount, this.order,
							this.extras);
				}
			}
		}
	}

	public final class AccountUpdateEvent implements Runnable {
		private EventDispatcher outer = EventDispatcher.this;
		private BrisatoAccount account;

		public AccountUpdateEvent(BrisatoAccount account) {
			this.account = account;
		}

		public final void run() {
			synchronized (EventDispatcher.lock) {
				Map<String, AppClient> mapPaymentListener = this.outer
						.getRegistry().getClients();
				Iterator iterator = mapPaymentListener.keySet()
						.iterator();
				while (iterator.hasNext()) {
					AppClient listener = mapPaymentListener
							.get(iterator.next());
					if (!(listener == null || this.outer.context
							.getPackageName() == null)) {
						listener.onAccountUpdate(this.account);
					}
				}
			}
		}
	}

	public final class AccountResultEvent implements Runnable {
		private EventDispatcher outer = EventDispatcher.this;
		private int code;
		private BrisatoAccount account;

		public AccountResultEvent(BrisatoAccount account, int code) {
			this.code = code;
			this.account = account;
		}

		public final void run() {
			synchronized (EventDispatcher.lock) {
				Map<String, AppClient> mapPaymentListener = this.outer
						.getRegistry().getClients();
				Iterator iterator = mapPaymentListener.keySet()
						.iterator();
				while (iterator.hasNext()) {
					AppClient listener = mapPaymentListener
							.get(iterator.next());
					if (!(listener == null || this.outer.context
							.getPackageName() == null)) {
						listener.onRegisterState(this.code, this.account);
					}
				}
			}
		}
	}

	public final class AccountEvent implements Runnable {
		private EventDispatcher outer = EventDispatcher.this;
		private int code;
		private BrisatoAccount account;

		public AccountEvent(BrisatoAccount account, int code) {
			this.code = code;
			this.account = account;
		}

		public final void run() {
			synchronized (EventDispatcher.lock) {
				Map<String, AppClient> mapPaymentListener = this.outer
						.getRegistry().getClients();
				Iterator iterator = mapPaymentListener.keySet()
						.iterator();
				while (iterator.hasNext()) {
					AppClient listener = mapPaymentListener
							.get(iterator.next());
					if (!(listener == null || this.outer.context
							.getPackageName() == null)) {
						listener.onLoginState(this.code, this.account);
					}
				}
			}
		}
	}

	public final class OrderEvent implements Runnable {
		private EventDispatcher outer = EventDispatcher.this;
		private int code;
		private PaymentOrder order;

		public OrderEvent(PaymentOrder order, String packageName, int code) {
			this.order = order;
			this.code = code;
		}

		public final void run() {
			synchronized (EventDispatcher.lock) {
				Map<String, AppClient> mapPaymentListener = this.outer
						.getRegistry().getClients();
				Iterator iterator = mapPaymentListener.keySet()
						.iterator();
				while (iterator.hasNext()) {
					AppClient listener = mapPaymentListener
							.get(iterator.next());
					if (!(listener == null || this.outer.context
							.getPackageName() == null)) {
						listener.onPaymentState(this.code, this.order);
					}
				}
			}
		}
	}

	public final class OrdersEvent implements Runnable {
		private EventDispatcher outer = EventDispatcher.this;
		private List<PaymentOrder> orders;
		private String packageName;

		public OrdersEvent(String packageName, List<PaymentOrder> orders) {
			this.orders = orders;
			this.packageName = packageName;
		}

		public final void run() {
			// Without a package name no client hears about the orders; a null list is replaced by
			// an empty one, so clients never receive null.
			if (this.packageName != null) {
				if (this.orders == null) {
					this.orders = new ArrayList();
				}
				synchronized (EventDispatcher.lock) {
					Map<String, AppClient> mapPaymentListener = this.outer
							.getRegistry().getClients();
					Iterator iterator = mapPaymentListener.keySet()
							.iterator();
					while (iterator.hasNext()) {
						AppClient listener = mapPaymentListener
								.get(iterator.next());
						if (!(listener == null || this.outer.context
								.getPackageName() == null)) {
							listener.onReceiveOrderList(this.orders);
						}
					}
				}
			}
		}
	}

	public final class StateEvent implements Runnable {
		private EventDispatcher outer = EventDispatcher.this;
		private int code;

		public StateEvent(int code) {
			this.code = code;
		}

		public final void run() {
			synchronized (EventDispatcher.lock) {
				Map<String, AppClient> mapPaymentListener = this.outer
						.getRegistry().getClients();
				Iterator iterator = mapPaymentListener.keySet()
						.iterator();
				while (iterator.hasNext()) {
					AppClient listener = mapPaymentListener
							.get(iterator.next());
					if (!(listener == null || this.outer.context
							.getPackageName() == null)) {
						listener.onStateNotify(this.code);
					}
				}
			}
		}
	}

	public final class CodeEvent implements Runnable {
		private EventDispatcher outer = EventDispatcher.this;
		private int code;

		public CodeEvent(int code) {
			this.code = code;
		}

		public final void run() {
			synchronized (EventDispatcher.lock) {
				Map mapPaymentListener = this.outer.getRegistry()
						.getClients();
				Iterator iterator = mapPaymentListener.keySet()
						.iterator();
				while (iterator.hasNext()) {
					AppClient listener = (AppClient) mapPaymentListener
							.get(iterator.next());
					if (!(listener == null || this.outer.context
							.getPackageName() == null)) {
						listener.onNotifyState(this.code);
					}
				}
			}
		}
	}

	private EventDispatcher(Context context) {
		this.context = context;
	}

	/**
	 * Only the first call's context is kept; later calls return the same instance and ignore their
	 * argument.
	 */
	public static synchronized EventDispatcher getInstance(
			Context context) {
		EventDispatcher dispatcher;
		synchronized (EventDispatcher.class) {
			if (instance == null) {
				instance = new EventDispatcher(context);
			}
			dispatcher = instance;
		}
		return dispatcher;
	}

	public final void postPayEvent(int payMethod, double amount,
			PaymentOrder order, Map extra) {
		// Each post method checks the handler rather than the registry, since setRegistry sets
		// both together.
		if (this.handler != null) {
			this.handler.post(new PayResultEvent(payMethod, amount, order, extra));
		}
	}

	public final void postOrderEvent(PaymentOrder order,
			String packageName, int code) {
		if (this.handler != null) {
			this.handler.post(new OrderEvent(order, packageName, code));
		}
	}

	public final void postOrdersEvent(String packageName,
			List<PaymentOrder> orders) {
		if (this.handler != null) {
			this.handler.post(new OrdersEvent(packageName, orders));
		}
	}

	/**
	 * Every event reads the registry when it runs, not when it is posted, so a client registered
	 * between posting and running still receives the event.
	 */
	public final PayService getRegistry() {
		return this.registry;
	}

	public final void postAccountUpdate(BrisatoAccount account) {
		// A null account is dropped here before queueing, unlike in the other account posts.
		if (account != null && this.handler != null) {
			this.handler.post(new AccountUpdateEvent(account));
		}
	}

	public final void postAccountEvent(BrisatoAccount account, int code) {
		if (this.handler != null) {
			this.handler.post(new AccountEvent(account, code));
		}
	}

	public final void postAccountResult(BrisatoAccount account, int code) {
		if (this.handler != null) {
			this.handler.post(new AccountResultEvent(account, code));
			// A result with code 10 and an account also queues a login-state event with code 0;
			// both go through the same handler, so clients get onRegisterState first and
			// onLoginState after it.
			if (account != null && code == 10) {
				postAccountEvent(account, 0);
			}
		}
	}

	/**
	 * Must run before any post method; the manager is dereferenced at once, so null throws, and
	 * the handler it returns decides which thread runs the callbacks.
	 */
	public final void setRegistry(PayService manager) {
		this.registry = manager;
		this.handler = manager.getCallbackHandler();
	}

	public final void postStateEvent(int code) {
		if (this.handler != null) {
			this.handler.post(new StateEvent(code));
		}
	}

	public final void postCodeEvent(int code) {
		if (this.handler != null) {
			this.handler.post(new CodeEvent(code));
		}
	}
}
