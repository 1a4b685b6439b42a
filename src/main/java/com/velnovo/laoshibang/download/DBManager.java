package com.velnovo.laoshibang.download;

import android.content.Context;

import com.velnovo.laoshibang.datastructure.CourseCatalog;
import com.velnovo.laoshibang.datastructure.SubjectCatalog;
import com.velnovo.laoshibang.util.ObjectSerializableUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Bookkeeping of the offline course videos: kept in memory, stored in the app's files by saveData().
 * Every getter returns a fresh list.
 */
public class DBManager {
	private static final String KEY = "download_infos";
	/**
	 * Shared static list. Every access goes through a synchronized static method, so the DBManager
	 * class is the lock guarding it.
	 */
	private static final List<SubjectCatalog> infos = new ArrayList<SubjectCatalog>();
	private static Context context;

	@SuppressWarnings("unchecked")
	public static synchronized void init(Context ctx) {
		context = ctx.getApplicationContext();
		Object saved = ObjectSerializableUtil.readObject(context, KEY);
		infos.clear();
		// Anything other than a List leaves the list empty, including null when nothing was saved.
		if (saved instanceof List) infos.addAll((List<SubjectCatalog>) saved);
	}

	public static synchronized void saveData() {
		// Stores a copy taken under the lock. Before init() has run, context is null and nothing
		// is written.
		if (context != null) ObjectSerializableUtil.writeObject(context, new ArrayList<SubjectCatalog>(infos), KEY);
	}

	/** One row per grade and subject, with the folder of its videos. */
	public static synchronized List<CourseCatalog> getCourseList() {
		Map<String, CourseCatalog> courses = new LinkedHashMap<String, CourseCatalog>();
		for (SubjectCatalog sc : infos) {
			// Grade and subject are joined with no separator. deleteCourse must build its keys in
			// exactly the same way.
			String key = sc.getGrade() + sc.getSubject();
			if (!courses.containsKey(key))
				courses.put(key, new CourseCatalog(sc.getGrade(), sc.getSubject(), new File(sc.getPath()).getParent()));
		}
		return new ArrayList<CourseCatalog>(courses.values());
	}

	/** Removes the videos of each course, keyed grade+subject. */
	public static synchronized void deleteCourse(String[] gradePlusSubject) {
		List<String> keys = Arrays.asList(gradePlusSubject);
		for (Iterator<SubjectCatalog> it = infos.iterator(); it.hasNext(); ) {
			SubjectCatalog sc = it.next();
			if (keys.contains(sc.getGrade() + sc.getSubject())) it.remove();
		}
		saveData();
	}

	public static synchronized List<SubjectCatalog> getDownloadInfos() {
		return new ArrayList<SubjectCatalog>(infos);
	}

	public static synchronized List<SubjectCatalog> getDownloadInfos(String grade, String subject) {
		List<SubjectCatalog> list = new ArrayList<SubjectCatalog>();
		for (SubjectCatalog sc : infos)
			if (sc.getGrade().equals(grade) && sc.getSubject().equals(subject)) list.add(sc);
		return list;
	}

	/** Replaces the row with the same path, or adds it. */
	public static synchronized void updateDownloadInfo(SubjectCatalog sc) {
		// indexOf relies on SubjectCatalog.equals. The same equality decides contains() in
		// CoursePlayActivity.download and DownloadService.cancel.
		int i = infos.indexOf(sc);
		// Does not call saveData(), so callers that need the change on disk must save it
		// themselves.
		if (i >= 0) infos.set(i, sc);
		else infos.add(sc);
	}

	/** Removes the rows of these file paths. */
	public static synchronized void deleteSubject(String[] filePaths) {
		List<String> paths = Arrays.asList(filePaths);
		for (Iterator<SubjectCatalog> it = infos.iterator(); it.hasNext(); )
			if (paths.contains(it.next().getPath())) it.remove();
		saveData();
	}
}
