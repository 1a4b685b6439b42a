/*
 * Holds a card's id, denomination and price as doubles, so amounts such as 0.1 are not stored
 * exactly.
 */
package com.velnovo.laoshibang.datastructure;

public class BalanceCard {
	private String id;
	private double denomination;
	private double price;

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public double getDenomination() { return denomination; }
	public void setDenomination(double denomination) { this.denomination = denomination; }
	public double getPrice() { return price; }
	public void setPrice(double price) { this.price = price; }
}
