package com.velnovo.laoshibang.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.RadioGroup;

import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.component.tracker.PageInfo;
import com.velnovo.laoshibang.ui.activity.fragment.AskFragment;
import com.velnovo.laoshibang.ui.activity.fragment.CourseFragment;
import com.velnovo.laoshibang.ui.activity.fragment.HomeFragment;
import com.velnovo.laoshibang.ui.activity.fragment.TeacherFragment;
import com.velnovo.laoshibang.ui.activity.fragment.UserFragment;
import com.velnovo.laoshibang.ui.activity.fragment.ZALLETIXChatListFragment;

/**
 * The main screen: title bar, a tab bar (Home, Teacher, Ask, Course, Chats, User) and the tab's fragment.
 * A tab switch re-creates the fragment after resetMenu(), since each tab sets up the bar in its
 * onCreateView. Single task: a later start (e.g. with the qa.finish category when a Q&A session
 * ends) comes back to this screen.
 */
public class PrimaryActivity extends BaseActivity {
	public static final String QA_FINISH = "com.velnovo.laoshibang.qa.finish";
	/**
	 * True only between onResume and onPause.
	 */
	public static boolean isForeground = false;
	private static final int[] TAB_IDS = {R.id.rb_tab_home, R.id.rb_tab_teacher, R.id.rb_tab_ask, R.id.rb_tab_course,
			R.id.rb_tab_chat, R.id.rb_tab_user};
	/**
	 * The tab fragments in tab order: Home, Teacher, Ask, Course, Chats, User (each made through its
	 * no-argument constructor, as its newInstance() does). The chat list is a platform fragment.
	 */
	private static final Class<?>[] TAB_FRAGMENTS = {HomeFragment.class, TeacherFragment.class, AskFragment.class,
			CourseFragment.class, ZALLETIXChatListFragment.class, UserFragment.class};
	/**
	 * -1 until the first tab is shown; until then a QA_FINISH intent re-creates nothing.
	 */
	private int tab = -1;

	@Override
	protected PageInfo trackPage() {
		return null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_primary);
		RadioGroup tabs = (RadioGroup) findViewById(R.id.rg_primary_tab);
		tabs.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				for (int i = 0; i < TAB_IDS.length; i++)
					if (TAB_IDS[i] == checkedId && i != tab) showTab(i); // check() reports a new tab twice
			}
		});
		// Through the listener, this shows the Home tab.
		tabs.check(TAB_IDS[0]);
	}

	/** Replaces the content with a new fragment of tab i, closing any pop-up of the old tab. */
	private void showTab(int i) {
		tab = i;
		resetMenu();
		// Only Home needs the title bar shown here; the other tabs set it up themselves.
		if (i == 0) setMenuVisibility(View.VISIBLE);
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// The pop-ups of the old tab are removed in the same transaction as the tab switch.
		for (int pop : new int[]{R.id.fl_menu_pop, R.id.fl_subject_fragment}) {
			Fragment f = fm.findFragmentById(pop);
			if (f != null) ft.remove(f);
		}
		// The chat list is a platform fragment while the others are support fragments, so the
		// content is removed from whichever manager holds it, leaving only one fragment there.
		android.app.FragmentManager pfm = getFragmentManager();
		android.app.FragmentTransaction pt = pfm.beginTransaction();
		if (pfm.findFragmentById(R.id.fl_primary_content) != null) pt.remove(pfm.findFragmentById(R.id.fl_primary_content));
		if (android.app.Fragment.class.isAssignableFrom(TAB_FRAGMENTS[i])) {
			if (fm.findFragmentById(R.id.fl_primary_content) != null) ft.remove(fm.findFragmentById(R.id.fl_primary_content));
			pt.add(R.id.fl_primary_content, android.app.Fragment.instantiate(this, TAB_FRAGMENTS[i].getName()));
		} else
			ft.replace(R.id.fl_primary_content, Fragment.instantiate(this, TAB_FRAGMENTS[i].getName()));
		// Allowing state loss keeps a switch made from onNewIntent after the state is saved from
		// throwing.
		ft.commitAllowingStateLoss();
		pt.commitAllowingStateLoss();
	}

	/** Back here at the end of a Q&A session: the tab is re-created so it shows the new state. */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		if (intent.hasCategory(QA_FINISH) && tab >= 0) showTab(tab);
	}

	@Override
	protected void onResume() {
		super.onResume();
		isForeground = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		isForeground = false;
	}
}
