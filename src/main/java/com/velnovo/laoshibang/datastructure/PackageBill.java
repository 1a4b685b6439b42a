/*
 * Extends Bill with an int consume value that is package-private and also reachable through its
 * getter and setter.
 */
package com.velnovo.laoshibang.datastructure;

public class PackageBill extends Bill {

    int consume;

    public int getConsume() {
        return consume;
    }

    public void setConsume(int consume) {
        this.consume = consume;
    }

}
