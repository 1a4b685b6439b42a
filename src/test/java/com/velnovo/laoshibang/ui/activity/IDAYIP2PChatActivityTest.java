/*
 * Tests IDAYIP2PChatActivity against a second account logged in over XMPP with Smack; its inbox
 * list collects what the app sends. The first test sends text, answers with a delivery receipt and
 * sees the stored status turn RECEIVED, then replies and expects both messages in the chat list.
 * The second sends a picture through the pick-image result and a voice note by pressing and
 * releasing the hold-to-talk button. It then compares each attachment fetched from its URL with
 * the file the app saved. The status and column helpers read rows of the cursor that
 * DBHelper.queryChat returns for the peer.
 */
package com.velnovo.laoshibang.ui.activity;

import static com.velnovo.laoshibang.msg.Backend.until;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.database.Cursor;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.msg.Backend;
import com.zalletix.xmpp.XMessage;
import com.zalletix.xmpp.qa.Attach;
import com.zalletix.xmpp.qa.AttachExtension;
import com.zalletix.xmpp.qa.Audio;
import com.zalletix.xmpp.qa.Image;
import com.zalletix.xmpp.sqlite.DBHelper;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** One-to-one chat with a second user, who is logged in to the stand-in's Prosody with Smack by the test. */
@RunWith(RobolectricTestRunner.class)
public class IDAYIP2PChatActivityTest {

    @Test
    public void textToPeerWithReceiptAndReply() throws Exception {
        // The teacher is only registered; the second account is also logged in to the app, so the
        // app acts as that user.
        Backend teacher = new Backend().register("王老师"), me = new Backend().register(null).loginApp();
        // A copy-on-write list, since Smack adds to it from its own thread while the test reads
        // it.
        List<Message> inbox = new CopyOnWriteArrayList<>();
        XMPPTCPConnection t = teacher.xmpp(inbox);
        // Starts the app's XMPP service before the chat screen opens.
        Backend.xmppService();
        String peerJid = teacher.name + "@im.tutoring.example";
        IDAYIP2PChatActivity chat = Robolectric.buildActivity(IDAYIP2PChatActivity.class, new Intent("com.zalletix.xmpp.message")
                .putExtra("CHATID", peerJid).putExtra("CHATN", teacher.name).putExtra("CHATS", "pc")).setup().get();
        TextView title = chat.findViewById(R.id.menu_title);
        // The title is filled asynchronously with the peer's name.
        until(() -> "王老师".equals(title.getText().toString()));

        ((TextView) chat.findViewById(R.id.et_text)).setText("老师好");
        chat.findViewById(R.id.btn_send).performClick();
        // Waits until the teacher's connection has received the text.
        until(() -> !inbox.isEmpty());
        Message got = inbox.get(0);
        assertEquals("老师好", got.getBody());
        // A delivery receipt back to the sender, keyed by the id of the received stanza.
        Message receipt = new Message(got.getFrom(), Message.Type.normal);
        receipt.addExtension(new DeliveryReceipt(got.getStanzaId()));
        t.sendStanza(receipt);
        DBHelper db = DBHelper.getInstance(RuntimeEnvironment.getApplication());
        // Row 0 of the peer's chat is the sent text; its status turns RECEIVED once the receipt is
        // handled.
        until(() -> status(db, peerJid, 0) == XMessage.Status.RECEIVED.getV());

        // The reply is addressed to the app user's name at the same chat domain.
        Message reply = new Message(me.name + "@im.tutoring.example", Message.Type.chat);
        reply.setBody("你好，请讲");
        t.sendStanza(reply);
        ListView list = chat.findViewById(R.id.chat);
        // Two rows, the sent text at 0 and the reply at 1.
        until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        ListAdapter a = list.getAdapter();
        assertEquals("你好，请讲", ((TextView) a.getView(1, null, list).findViewById(R.id.tv_text)).getText().toString());
        assertEquals("老师好", ((TextView) a.getView(0, null, list).findViewById(R.id.tv_text)).getText().toString());
        // Closes the teacher's connection so it does not outlive the test.
        t.disconnect();
    }

    @Test
    public void photoAndVoiceNoteReachThePeer() throws Exception {
        Backend teacher = new Backend().register("王老师");
        new Backend().register(null).loginApp();
        List<Message> inbox = new CopyOnWriteArrayList<>();
        XMPPTCPConnection t = teacher.xmpp(inbox);
        Backend.xmppService();
        String peerJid = teacher.name + "@im.tutoring.example";
        IDAYIP2PChatActivity chat = Robolectric.buildActivity(IDAYIP2PChatActivity.class, new Intent("com.zalletix.xmpp.message")
                .putExtra("CHATID", peerJid).putExtra("CHATN", teacher.name).putExtra("CHATS", "pc")).setup().get();
        // A real 40x30 PNG on disk for the pick result to point at.
        File photo = File.createTempFile("photo", ".png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ((GridView) chat.findViewById(R.id.gv_extra)).performItemClick(null, 0, 0);  // "照片"
        // Item 0 of the extras grid starts a picker for a result, which is fed back here with the
        // photo's file URI.
        ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        DBHelper db = DBHelper.getInstance(RuntimeEnvironment.getApplication());
        // One message reaches the peer and row 0 turns READ.
        until(() -> inbox.size() == 1 && status(db, peerJid, 0) == XMessage.Status.READ.getV());
        // The bytes at the attachment's URL equal the file whose path is stored in row 0's cache
        // column.
        assertArrayEquals(Files.readAllBytes(Paths.get(column(db, peerJid, 0, "cache"))), fetch(inbox.get(0)));  // the picture as saved

        ((CheckBox) chat.findViewById(R.id.cb_audio)).setChecked(true);  // hold to talk
        View hold = chat.findViewById(R.id.btn_audio);
        // Idles so the button is laid out before its on-screen rectangle is taken.
        shadowOf(getMainLooper()).idle();
        Rect r = new Rect();
        hold.getGlobalVisibleRect(r);
        // A press at the button's centre starts the voice note.
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0));
        // The press creates row 1 with status SENDING and its cache path.
        until(() -> status(db, peerJid, 1) == XMessage.Status.SENDING.getV());
        byte[] voice = "#!AMR\n voice frames".getBytes();  // what the device's recorder writes (Robolectric's writes nothing)
        // The bytes go into row 1's cache file before release, so there is content to send.
        Files.write(Paths.get(column(db, peerJid, 1, "cache")), voice);
        // Releasing 1000 ms after the press ends the note and sends it.
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, r.centerX(), r.centerY(), 0));
        until(() -> inbox.size() == 2 && status(db, peerJid, 1) == XMessage.Status.READ.getV());
        // The peer's second message carries exactly the written bytes.
        assertArrayEquals(voice, fetch(inbox.get(1)));
        ListView list = chat.findViewById(R.id.chat);
        // The voice row shows its play control.
        until(() -> list.getAdapter().getView(1, null, list).findViewById(R.id.ll_audio_play).getVisibility() == View.VISIBLE);
        t.disconnect();
    }

    /** The file of the one attachment of a message the peer received, fetched from its url. */
    static byte[] fetch(Message m) throws Exception {
        // Finds the attach extension by element name and namespace and uses only the first
        // attachment; its URL is read as an Image if it is one, otherwise through a cast to Audio.
        AttachExtension ae = m.getExtension("attach", "http://zalletix.net/protocol/zalletix#attach");
        Attach a = ae.getAttachs().get(0);
        try (InputStream in = new URL(a instanceof Image ? ((Image) a).getUrl() : ((Audio) a).getUrl()).openStream()) {
            return in.readAllBytes();
        }
    }

    /**
     * Moves the peer's chat cursor to the given row and returns the named column as text;
     * try-with-resources closes the cursor.
     */
    static String column(DBHelper db, String peer, int row, String name) {
        try (Cursor c = db.queryChat(peer)) {
            c.moveToPosition(row);
            return c.getString(c.getColumnIndex(name));
        }
    }

    /**
     * Returns Integer.MIN_VALUE while the row does not exist yet, so a wait on a message not yet
     * stored keeps polling instead of failing.
     */
    static int status(DBHelper db, String peer, int row) {
        try (Cursor c = db.queryChat(peer)) {
            return c.moveToPosition(row) ? c.getInt(c.getColumnIndex("status")) : Integer.MIN_VALUE;
        }
    }
}
