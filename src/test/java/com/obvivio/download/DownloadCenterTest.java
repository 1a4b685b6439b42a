/*
 * Drives the download code end to end: an image fetch through ImageGrab, then two queued file
 * downloads, one paused and resumed and the other cancelled. Every callback appends a tagged event
 * to a shared list, and the test waits on those events rather than on threads.
 */
package com.obvivio.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bokecc.sdk.mobile.play.PlayUrl;
import com.velnovo.laoshibang.util.CacheFileDirUtil;
import com.velnovo.laoshibang.util.ImageGrab;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The background file fetch, as ImageGrab and the voice/board callers use it. */
@RunWith(RobolectricTestRunner.class)
public class DownloadCenterTest {
	/**
	 * Copy-on-write, so appends from callbacks and the contains checks in until can overlap
	 * without locking.
	 */
	static final List<String> events = new CopyOnWriteArrayList<>();

	static DownloadCallback log(String tag) {
		return new DownloadCallback() {
			// Progress reports are ignored, so they never appear in events.
			public void buffered(FileBlock b, int read, int len, double speed) { }
			public void started(FileBlock b) { events.add(tag + " started"); }
			public void pasued(FileBlock b) { events.add(tag + " paused"); }
			public void restarted(FileBlock b, int w, int l, double s) { events.add(tag + " restarted"); }
			public void completed(FileBlock b) { events.add(tag + " completed"); }
			public void canceled(FileBlock b) { events.add(tag + " canceled"); }
			public void failed(FileBlock b) { events.add(tag + " failed"); }
		};
	}

	static void until(String event) throws InterruptedException {
		// Polls at most 200 times at 50 ms each, about 10 s, then fails with the events seen so
		// far.
		for (int i = 0; i < 200 && !events.contains(event); i++) Thread.sleep(50);
		assertTrue(events + " lacks " + event, events.contains(event));
	}

	@Test
	public void fetchesPausesResumesAndCancels() throws Exception {
		// The nanoTime suffix gives each run a URL that is not yet cached.
		String pic = "http://api.tutorapp.example/img/grab-test-" + System.nanoTime() + ".png";
		ImageGrab.grabPic(pic, log("pic"));
		until("pic completed");
		assertTrue(ImageGrab.grabLocalPic(pic) != null);

		String dir = CacheFileDirUtil.getInstance().getDownloadDir();
		DownloadCenter.instance().downFile(new FileBlock(1, PlayUrl.get("000000000000000000000000C0FFEE0F"), dir + "/a.mp4", log("a")));
		DownloadCenter.instance().downFile(new FileBlock(2, PlayUrl.get("000000000000000000000000C0FFEE10"), dir + "/b.mp4", log("b")));
		Thread.sleep(300); // both wait on the slow video host
		DownloadCenter.instance().pause(1);
		DownloadCenter.instance().cancel(2);
		until("a paused");
		until("b canceled");
		DownloadCenter.instance().start(1);
		until("a completed");
		// The resumed download must leave the whole file, 524288 bytes, and the cancelled one must
		// leave no file.
		assertEquals(524288, new File(dir + "/a.mp4").length());
		assertFalse(new File(dir + "/b.mp4").exists());
	}
}
