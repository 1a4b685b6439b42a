/*
 * Instrumentation tests for packing path data into bytes. testBase64 builds an NBPath with a
 * scale-then-translate matrix and a run of identical points, and serializes it through
 * PathExtension. It then checks the byte count, logs a Base64 form and writes that text to
 * external storage through writeToF. testBuffer packs four floats into a big-endian ByteBuffer and
 * logs their Base64 form. setUp resets the point count before each test, so every test starts with
 * 1000 points.
 */
package com.mj.notebook.test;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.test.AndroidTestCase;
import android.util.Log;

import com.mj.notebook.Base64;
import com.mj.notebook.NBPath;
import com.mj.notebook.PathExtension;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

public class BufferTest extends AndroidTestCase {

	int pointNum = 1000;
	
	public void testBase64() {
		NBPath p = new NBPath();
		p.setId("1");
		p.setBitmapW(100);
		p.setBitmapH(100);
		Matrix m = new Matrix();
		// Scaling by 2 around (50,50) is applied first, and the translation is appended after it.
		m.postScale(2, 2,50,50);
		m.postTranslate(10, 30);
		p.setMatrix(m);
		
		List<PointF> pointFs = new ArrayList<PointF>();
		for (int i = 0; i < pointNum; i++) {
			pointFs.add(new PointF(3.334411f, 10.345211f));
		}
		p.setPoints(pointFs);
		
		PathExtension pathExtension = new PathExtension(p);
		byte[] data = pathExtension.toBinary();
		// Expects 8 bytes per point plus 8 more; with 1000 points that is 8008 bytes.
		Assert.assertEquals(data.length, pointNum*8+8);
		Log.e("BufferTest", "data:"+data.length);
		String s = Base64.encode(data);
		Log.e("BufferTest", "data String:"+s);
		Log.e("BufferTest", " length:"+s.length());
		writeToF(s);
	}
	
	

	public void testBuffer() {
		float[] c = {0.112f,0.112f,0.441f,0.5655f};
		// Each float takes four bytes, so these four values fill 16 bytes.
		int len = c.length*4;
		ByteBuffer bb = ByteBuffer.allocate(len);
		bb.order(ByteOrder.BIG_ENDIAN);
		for (float f : c) {
			bb.putFloat(f);
		}
		String s = Base64.encode(bb.array());
		Log.e("BufferTest", "data String:"+s);
	}
	
	
	/**
	 * Returns the bytes in reverse order, so {1,2,3} becomes {3,2,1}.
	 */
	private byte[] dataValueRollback(byte[] d){
		ArrayList<Byte> al = new ArrayList<Byte>();
		for(int i = d.length-1; i >= 0; i--){
			al.add(d[i]);
		}
		byte[] result = new byte[al.size()];
		for(int i = 0; i <= result.length-1; i++){
			result[i] = al.get(i);
		}
		return result;
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		pointNum = 1000;
	}
	
	private void writeToF(String s){
		try {
			String path = "/sdcard/log.txt";
			File f = new File(path);
			if(!f.exists()){
				Log.d("TestFile", "Create the file:" + path);
				f.createNewFile();
			}
	        // Opening without append means each call replaces the file's previous contents.
	        FileOutputStream fp = new FileOutputStream(f);
	        byte[] data = s.getBytes();
	        fp.write(data);  
	        fp.close(); 
	    } catch (FileNotFoundException e) {  
	        e.printStackTrace();  
	    } catch (IOException e) {  
	        e.printStackTrace();  
	    } 
	}

}
