/*
 * Minimal service base: onBind returns null, so binding clients receive no binder.
 */
package com.velnovo.laoshibang.ui.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 
 * Name: BaseService.java Description: 服务基类
 * 
 */
public class BaseService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
