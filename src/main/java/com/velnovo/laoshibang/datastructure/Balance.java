/*
 * Holds a single double amount, 0 until set through setAmount.
 */
package com.velnovo.laoshibang.datastructure;

public class Balance {
	
	double amount;

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}
	
	
}
