/*
 * Holds one wallet entry: consumption type, content, amount and time. Private fields with plain
 * getters and setters that store values unchanged.
 */
package com.velnovo.laoshibang.datastructure;

/**
 * 钱包
 */

public class Wallet {
    private String consumptionType;// 消费类型
    private String consumptionContent;// 消费内容
    /**
     * The amount is kept as text, so any sum or comparison must parse it first, and null until
     * set.
     */
    private String consumptionMoney;// 消费金额
    /**
     * A long with no unit set by this class; it is 0 until setTime is called.
     */
    private long time;// 消费时间
    public String getConsumptionType() {
        return consumptionType;
    }
    public void setConsumptionType(String consumptionType) {
        this.consumptionType = consumptionType;
    }
    public String getConsumptionContent() {
        return consumptionContent;
    }
    public void setConsumptionContent(String consumptionContent) {
        this.consumptionContent = consumptionContent;
    }
    public String getConsumptionMoney() {
        return consumptionMoney;
    }
    public void setConsumptionMoney(String consumptionMoney) {
        this.consumptionMoney = consumptionMoney;
    }
    public long getTime() {
        return time;
    }
    public void setTime(long time) {
        this.time = time;
    }
   
}
