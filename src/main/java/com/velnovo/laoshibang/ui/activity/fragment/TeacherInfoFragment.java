/*
 * Shows a teacher's teaching experience, characteristics and honors in three text views. The text
 * is first set in onViewCreated from the TeacherDetails passed in the arguments, then replaced in
 * onResume by values stored in preferences. A host can also push new text through updateData once
 * the view exists.
 */
package com.velnovo.laoshibang.ui.activity.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.datastructure.TeacherDetails;
import com.velnovo.laoshibang.util.PreferencesUtil;

public class TeacherInfoFragment extends Fragment  {
	// 老师教学特点等信息
	private TextView teaching_experience;
	private TextView teaching_characteristics;
	private TextView honor_tv;
	
	private TeacherDetails td;

	public static TeacherInfoFragment newInstance() {
		return new TeacherInfoFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		// Read from the "TeacherDetails" argument; with no arguments td stays null and loadData
		// leaves the views empty.
		td = (args != null) ? (TeacherDetails) args.getSerializable("TeacherDetails") : null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_t_info, container, false);
		initView(view);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		loadData();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs after onViewCreated, so stored preference values replace whatever loadData set
		// from the arguments; missing values keep the text already shown.
		updateData(PreferencesUtil.getString("experience", teaching_experience.getText().toString(), getActivity()),
				   PreferencesUtil.getString("characteristic", teaching_characteristics.getText().toString(), getActivity()),
				   PreferencesUtil.getString("honor", honor_tv.getText().toString(), getActivity()));
	}
	
	private void initView(View view) {
		teaching_experience = (TextView) view.findViewById(R.id.teaching_experience);
		teaching_characteristics = (TextView) view.findViewById(R.id.teaching_characteristics);
		honor_tv = (TextView) view.findViewById(R.id.honor_tv);
	}

	private void loadData() {
		if (td != null) {
			// Each field is trimmed before display, and this runs only when arguments supplied a
			// TeacherDetails.
			teaching_experience.setText(td.getExperience().trim());
			teaching_characteristics.setText(td.getCharacteristic().trim());
			honor_tv.setText(td.getHonor().trim());
		}
	}
	
	/**
	 * Trims and shows the three texts; it may be called before onCreateView has created the views.
	 */
	public void updateData(String experience, String character, String honor) {
		if (teaching_experience == null) return; // no view yet: onResume shows the stored values
		teaching_experience.setText(experience.trim());
		teaching_characteristics.setText(character.trim());
		honor_tv.setText(honor.trim());
	}
	
}
