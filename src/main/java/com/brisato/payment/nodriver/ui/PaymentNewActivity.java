package com.brisato.payment.nodriver.ui;

/**
 * The base of the VR payment screen with the methods in a list (Payment3DNewActivity, which lays
 * out its own views); it pays as PaymentActivity does.
 */
public class PaymentNewActivity extends PaymentActivity {
}
