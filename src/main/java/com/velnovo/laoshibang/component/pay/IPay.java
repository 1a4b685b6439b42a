/*
 * Common entry point that each payment backend implements, reporting results through a
 * PayCallBack.
 */
package com.velnovo.laoshibang.component.pay;

public interface IPay {
    void pay(Object payInfo, PayCallBack callBack);
}
