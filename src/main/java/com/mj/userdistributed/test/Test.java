/*
 * Instrumentation test that obtains the shared UserCenter instance and calls nothing on it.
 */
package com.mj.userdistributed.test;

import android.test.InstrumentationTestCase;

import com.mj.userdistributed.UserCenter;

public class Test extends InstrumentationTestCase {

	
	
	public void testGet() {
		
		UserCenter center = UserCenter.instance();
		
	}
	

}
