package com.velnovo.laoshibang.ui.activity.fragment;

import static com.velnovo.laoshibang.Stubs.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

import android.app.Application;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.database.dao.DaoMaster;
import com.velnovo.laoshibang.database.dao.SubjectInfo;
import com.velnovo.laoshibang.database.dao.SubjectInfoDao;
import com.velnovo.laoshibang.ui.activity.CoursePlayActivity;
import com.velnovo.laoshibang.ui.activity.Courses;
import com.velnovo.laoshibang.ui.activity.PrimaryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The course tab (subjects of the grade, cached and refreshed; a subject's videos) and search. */
@RunWith(RobolectricTestRunner.class)
public class CourseFragmentTest {
	private PrimaryActivity act;
	private ViewPager pager;

	private SubjectInfoDao dao(Application app) {
		return new DaoMaster(new DaoMaster.DevOpenHelper(app, "laoshibang.db", null).getWritableDatabase()).newSession().getSubjectInfoDao();
	}

	private void openCourseTab() throws Exception {
		act = Robolectric.buildActivity(PrimaryActivity.class).setup().get();
		act.findViewById(R.id.rb_tab_course).performClick();
		shadowOf(getMainLooper()).idle();
		pager = act.findViewById(R.id.mViewPager);
	}

	private CourseListFragment page(int i) {
		pager.setCurrentItem(i);
		return (CourseListFragment) ((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).instantiateItem(pager, i);
	}

	private static GridView grid(CourseListFragment f) {
		return ((PullToRefreshGridView) f.getView().findViewById(R.id.pull_refresh_grid)).getRefreshableView();
	}

	private static int count(GridView g) {
		return g.getAdapter() == null ? -1 : g.getAdapter().getCount();
	}

	@Test
	public void courseTabShowsTheGradesSubjectsAndTheirVideos() throws Exception {
		Application app = Courses.student("1", "小明");
		dao(app).insert(new SubjectInfo(0, "物理", "7", "1"));
		openCourseTab();
		await(() -> pager.getAdapter().getCount() == 4);
		List<String> cached = new ArrayList<>();
		for (SubjectInfo s : dao(app).queryBuilder().where(SubjectInfoDao.Properties.ClsId.eq("7")).list()) cached.add(s.getSubjectName());
		assertEquals(List.of("语文", "数学", "英语", "生物"), cached);
		GridView math = grid(page(1));
		await(() -> count(math) == 6);
		assertEquals(List.of("七年级", "七年级数学 第1讲", "老师：王老师"), Courses.row(math, 0));
		Courses.click(math, 0);
		android.content.Intent card = shadowOf(act).getNextStartedActivity();
		assertEquals(CoursePlayActivity.class.getName(), card.getComponent().getClassName());
		assertEquals("v9 000000000000000000000000C0FFEE0F 数学", card.getStringExtra("videoId") + " " + card.getStringExtra("videoCcid") + " " + card.getStringExtra("subjectName"));
		CourseListFragment biology = page(3);
		await(() -> biology.getView().findViewById(R.id.no_data_course_ll).getVisibility() == View.VISIBLE);
	}

	@Test
	public void searchPagesThroughAKnowledgePoint() throws Exception {
		Courses.student("1", "小明");
		openCourseTab();
		await(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 4);
		CourseListFragment math = page(1);
		await(() -> count(grid(math)) == 6);
		EditText term = act.findViewById(R.id.et_search);
		term.setText("  ");
		act.findViewById(R.id.bt_search).performClick();
		assertEquals("请输入知识点", ShadowToast.getTextOfLatestToast());
		PullToRefreshGridView ptr = math.getView().findViewById(R.id.pull_refresh_grid);
		for (int round = 0; round < 2; round++) {
			term.setText("讲");
			act.findViewById(R.id.bt_search).performClick();
			await(() -> count(grid(math)) == 4);
			ptr.setRefreshing();
			await(() -> count(grid(math)) == 6);
		}
		ptr.setRefreshing();
		await(() -> "没有更多数据".equals(ShadowToast.getTextOfLatestToast()));
		term.setText("数学 第3");
		act.findViewById(R.id.bt_search).performClick();
		await(() -> count(grid(math)) == 1);
		assertTrue(Courses.row(grid(math), 0).contains("七年级数学 第3讲"));
		term.setText("方程");
		act.findViewById(R.id.bt_search).performClick();
		await(() -> math.getView().findViewById(R.id.no_data_course_ll).getVisibility() == View.VISIBLE);
		assertTrue(count(grid(math)) == 0);
	}
}
