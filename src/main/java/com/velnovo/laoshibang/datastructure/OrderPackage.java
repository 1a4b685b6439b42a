/*
 * Holds a purchasable package line with an id, name, denomination, price and quantity. It is
 * Serializable, so Java serialization can write it.
 */
package com.velnovo.laoshibang.datastructure;

import java.io.Serializable;

public class OrderPackage implements Serializable {
	private String id;
	private String name;
	private double denomination;
	private double price;
	private int quantity;

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public double getDenomination() { return denomination; }
	public void setDenomination(double denomination) { this.denomination = denomination; }
	public double getPrice() { return price; }
	public void setPrice(double price) { this.price = price; }
	/**
	 * quantity is an int with no range check, so zero or negative values are kept as set.
	 */
	public int getQuantity() { return quantity; }
	public void setQuantity(int quantity) { this.quantity = quantity; }
}
