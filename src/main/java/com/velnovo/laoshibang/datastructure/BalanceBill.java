/*
 * Bill subtype that adds a double consume value, 0 by default.
 */
package com.velnovo.laoshibang.datastructure;

public class BalanceBill extends Bill{
	
	double consume;

	public double getConsume() {
		return consume;
	}

	public void setConsume(double consume) {
		this.consume = consume;
	}
   
}
