/*
 * Holds an order's id, name, price, denomination and whether it is paid from the balance. It is
 * Serializable, so Java serialization can write it.
 */
package com.velnovo.laoshibang.datastructure;

import java.io.Serializable;

public class Order implements Serializable {
	private String id;
	private String name;
	private double price;
	private double denomination;
	private boolean isBalancePay;

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	/**
	 * price has a setter but no getter here.
	 */
	public void setPrice(double price) { this.price = price; }
	public double getDenomination() { return denomination; }
	public void setDenomination(double denomination) { this.denomination = denomination; }
	public boolean isBalancePay() { return isBalancePay; }
	/**
	 * The setter is named setIsBalancePay and the getter isBalancePay.
	 */
	public void setIsBalancePay(boolean isBalancePay) { this.isBalancePay = isBalancePay; }
}
