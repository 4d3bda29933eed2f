package com.brisato.payment.nodriver.strategy;

import com.brisato.payment.PaymentOrder;
import com.brisato.payment.gen.util.BrisatoSettings;
import com.brisato.payment.nodriver.network.PaymentCallback;
import com.brisato.payment.nodriver.network.PaymentSession;

/**
 * 支付策略接口，各种第三方支付需要实现此接口
 */
public interface PaymentStrategy {
	
    // 支付方式编号表，TV 版与非 TV 版取值不同
    static final int[] codeTable = initCodeTable();
    
    /**
     * 发起一项支付操作
     */
    public void startPayment(PaymentSession paySession, PaymentCallback paymentCallback);    
    
    /**
     * 是否提供此支付方式
     */
    public boolean isAvailable(PaymentOrder order);
    
    /**
     * 现金与虚拟币的换算比例
     */
    public double getRatio();

    public boolean isInstant();

	/**
	 * Index 0 is never assigned and stays 0; only entries 1 to 9 are set. The table is built once,
	 * when the interface is first initialized, so BrisatoSettings.isTV must already hold its final
	 * value by then.
	 */
	static int[] initCodeTable() {
		int[] _codeTable;
		if (BrisatoSettings.isTV) {
			_codeTable = new int[10];
			_codeTable[1] = 14;
			_codeTable[2] = 16;
			_codeTable[3] = 12;
			_codeTable[4] = 2;
			_codeTable[5] = 3;
			_codeTable[6] = 9;
			_codeTable[7] = 1;
			_codeTable[8] = 6;
			_codeTable[9] = 13;
		} else {
			_codeTable = new int[10];
			_codeTable[1] = 2;
			_codeTable[2] = 15;
			_codeTable[3] = 14;
			_codeTable[4] = 3;
			_codeTable[5] = 9;
			_codeTable[6] = 12;
			_codeTable[7] = 1;
			_codeTable[8] = 6;
			_codeTable[9] = 13;
		}
		return _codeTable;
	}	
}
