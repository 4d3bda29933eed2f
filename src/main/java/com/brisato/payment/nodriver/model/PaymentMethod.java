/*
 * Immutable description of a payment option: an integer method, a label and a text, plus an
 * optional integer extra. The three-argument constructor leaves extra at zero.
 */
package com.brisato.payment.nodriver.model;

public class PaymentMethod {

	private int method;
	private String label;
	private String text;
	private int extra;
	
	public PaymentMethod(int method, String label, String text)
	{

		this.method = method;
		this.label = label;
		this.text = text;
	}
	
	public PaymentMethod(int method, String label, String text, int extra)
	{
		this.method = method;
		this.label = label;
		this.text = text;
		this.extra = extra;
	}
	
	public int getExtra()
	{
		return extra;
	}
	
	public String getLabel() {
		return label;
	}

	public int getMethod() {
		return method;
	}

	public String getText() {
		return text;
	}


	
}
