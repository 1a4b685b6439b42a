package com.velnovo.laoshibang.ui.receiver;

import org.json.JSONObject;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velnovo.laoshibang.datastructure.QaRoom;
import com.velnovo.laoshibang.datastructure.QaToken;
import com.velnovo.laoshibang.datastructure.Teacher;
import com.velnovo.laoshibang.datastructure.VoiceConfig;
import com.velnovo.laoshibang.ui.activity.BackgroundConnectActivity;
import com.velnovo.laoshibang.ui.activity.BackgroundMessageActivity;
import com.velnovo.laoshibang.util.ObjectSerializableUtil;
import com.zalletix.xmpp.XMPPService;
import com.zalletix.xmpp.qa.Command;
import com.zalletix.xmpp.qa.ServerMsg;
import com.zalletix.xmpp.qa.TutorNotify;

/**
 * Answers to a call that arrive while its screen is stopped (the screens save their QaToken under
 * objectKey on stop and, while shown, take the ordered call broadcast first): a teacher's accept opens
 * BackgroundConnectActivity, a server message about the queue opens BackgroundMessageActivity.
 */
public class BackgroundConnect extends BroadcastReceiver {
	public static String objectKey = "background_connect_token";
	/** The call screen that saved the token (its class), which the answer goes back to. */
	public static String screenKey = "background_connect_screen";

	@Override
	public void onReceive(Context context, Intent intent) {
		Object o = ObjectSerializableUtil.readObject(context, objectKey);
		// Nothing happens unless a call screen has saved a token with a queue number; every other
		// broadcast is ignored.
		if (!(o instanceof QaToken) || ((QaToken) o).getQueueNum() == null) {
			return;
		}
		QaToken token = (QaToken) o;
		Intent i;
		if (XMPPService.ACTION_CALL.equals(intent.getAction())) {
			TutorNotify tn = intent.getParcelableExtra("tutor");
			// Only an accept, by teacher or student, for this token's own queue goes on; other
			// queues and other notification types are dropped.
			if (tn == null || !token.getQueueNum().equals(tn.getQueueId())
					|| (tn.getType() != TutorNotify.Action.teacher_accept && tn.getType() != TutorNotify.Action.student_accept)) {
				return;
			}
			VoiceConfig vf = new VoiceConfig();
			vf.setIp(tn.getYyIp());
			vf.setPort(tn.getYyPort());
			vf.setVoiceId(tn.getLinkId());
			// The updated token travels in the intent; unlike the server-message branch it is not
			// written back to storage.
			token.setVConfig(vf);
			QaRoom room = new QaRoom();
			room.setMucId(tn.getRoomJid());
			room.setStartTime(tn.getTime());
			token.setRoom(room);
			token.setTutorNum(tn.getRoomId());
			token.setLeftMinute(tn.getLeftMinute());
			// SCREEN is whatever was stored under screenKey; a stored object that is not a Class
			// throws ClassCastException.
			i = new Intent(context, BackgroundConnectActivity.class).putExtra("TOKEN", token)
					.putExtra("SCREEN", (Class<?>) ObjectSerializableUtil.readObject(context, screenKey));
		} else if (ServerMsg.SERVER_MSG_ACTION.equals(intent.getAction())) {
			String msg = intent.getStringExtra("message");
			// A null or malformed message, or any exception in this block, drops the broadcast.
			try {
				JSONObject object = new JSONObject(msg);
				// Messages about another request are ignored.
				if (!token.getQueueNum().equals(object.optString("tutorRequestId"))) {
					return;
				}
				Command cmd = new Command();
				cmd.setType(object.optString("type"));
				cmd.setResponderId(object.optString("tutorResponderId"));
				cmd.setQueueId(object.optString("tutorRequestId"));
				cmd.setTeacherUsername(object.optString("teacherUsername"));
				// the arranged teacher, known by user name (as ArrangeTeacherActivity's queue receiver takes it),
				// kept with the token for the accept that follows
				Teacher t = new Teacher();
				t.setName(cmd.getTeacherUsername());
				t.setAvatar("");
				token.setTeacher(t);
				// Saved so the accept broadcast that follows reads the token with this teacher in
				// it.
				ObjectSerializableUtil.writeObject(context, token, objectKey);
				i = new Intent(context, BackgroundMessageActivity.class).putExtra("MSG", msg).putExtra("cmd", cmd);
			} catch (Exception e) {
				return;
			}
		} else {
			return;
		}
		// A receiver has no activity task of its own, so NEW_TASK is needed to start an activity
		// from it.
		context.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}
}
