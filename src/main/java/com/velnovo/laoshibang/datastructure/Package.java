/*
 * Holds a bought package: id, name, active and expiry times as longs, total and available
 * quantities, and an int status.
 */
package com.velnovo.laoshibang.datastructure;

/**
 * Inside this package the simple name Package means this class and not java.lang.Package, because
 * same-package types shadow java.lang.
 */
public class Package {
	private String id;
	private String name;
	private long activeTime;
	private long expireTime;
	private int quantity;
	private int availableQuantity;
	private int status;

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public long getActiveTime() { return activeTime; }
	public void setActiveTime(long activeTime) { this.activeTime = activeTime; }
	public long getExpireTime() { return expireTime; }
	public void setExpireTime(long expireTime) { this.expireTime = expireTime; }
	public int getQuantity() { return quantity; }
	public void setQuantity(int quantity) { this.quantity = quantity; }
	/**
	 * availableQuantity is a separate field from quantity, and nothing here keeps it at or below
	 * quantity.
	 */
	public int getAvailableQuantity() { return availableQuantity; }
	public void setAvailableQuantity(int availableQuantity) { this.availableQuantity = availableQuantity; }
	public int getStatus() { return status; }
	public void setStatus(int status) { this.status = status; }
}
