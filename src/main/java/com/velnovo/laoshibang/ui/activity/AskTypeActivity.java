/*
 * Finishes at once without an ANSWER_BLOCK extra; otherwise it shows QATypeFragment on the back
 * stack and waits for typed(). Online choices go straight to AskOnlineActivity. Offline ones first
 * upload a local picture that has no remote URL yet, then createQuestion() posts the question and
 * opens AskOfflineSuccessActivity. vpb is shared by the upload and creation progress views.
 */
package com.velnovo.laoshibang.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;

import com.mj.ahttp.RequestParameter;
import com.velnovo.laoshibang.component.oss.OssCallBack;
import com.velnovo.laoshibang.component.oss.OssCenter;
import com.velnovo.laoshibang.component.oss.OssException;
import com.velnovo.laoshibang.component.oss.OssFile;
import com.velnovo.laoshibang.component.tracker.PageInfo;
import com.velnovo.laoshibang.datastructure.AnswerBlock;
import com.velnovo.laoshibang.net.NetCenter;
import com.velnovo.laoshibang.net.ResponseHandler;
import com.velnovo.laoshibang.net.parser.BaseParser;
import com.velnovo.laoshibang.net.parser.QuestionIDParser;
import com.velnovo.laoshibang.ui.activity.fragment.QATypeFragment;
import com.velnovo.laoshibang.util.AlertUtil;

/**
 * Step after AskActivity: QATypeFragment chooses online (teacher picked in AskOnlineActivity) or
 * offline (photo uploaded, question posted, AskOfflineSuccessActivity); dismissing it goes back.
 */
public class AskTypeActivity extends BaseActivity implements QATypeFragment.QATypeChoice {
	private AnswerBlock block;
	private View vpb;
	/**
	 * Set first in typed(), so a back stack that empties after a type is picked does not finish
	 * the screen during the upload.
	 */
	private boolean chosen;

	@Override
	protected PageInfo trackPage() {
		return null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		block = getIntent().getParcelableExtra("ANSWER_BLOCK");
		if (block == null) {
			finish();
			return;
		}
		QATypeFragment fg = QATypeFragment.newInstance();
		fg.registerCallback(this);
		// Putting the fragment on the back stack lets its dismissal drop the count to 0, which the
		// listener turns into finish().
		getSupportFragmentManager().beginTransaction().add(android.R.id.content, fg, "qaType").addToBackStack(null).commit();
		getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				if (getSupportFragmentManager().getBackStackEntryCount() == 0 && !chosen) finish();
			}
		});
	}

	@Override
	public void onBackPressed() {
		QATypeFragment fg = (QATypeFragment) getSupportFragmentManager().findFragmentByTag("qaType");
		// The fragment gets the back key first; the default pop runs only when the fragment does
		// not consume it.
		if (fg == null || !fg.isAdded() || !fg.onBackPressed()) super.onBackPressed();
	}

	@Override
	public void typed(int type) {
		chosen = true;
		if (type == QATypeFragment.ONLINE) {
			block.setType(AnswerBlock.AnswerType.CALL_S2T);
			startActivity(new Intent(this, AskOnlineActivity.class).putExtra("ANSWER_BLOCK", block));
			finish();
		} else if (!TextUtils.isEmpty(block.getContentPic()) && TextUtils.isEmpty(block.getContentPicRemote())) {
			vpb = AlertUtil.showProgressView(this, null, "上传文件(1/2)", "正在上传");
			OssFile file = new OssFile();
			file.setSrc(block.getContentPic());
			file.setType(OssFile.Type.image_jpg);
			file.setKey(OssCenter.instance(this).getQaBucketKey(file));
			OssCenter.instance(this).resumableUpload(file, new OssCallBack() {
				public void onSuccess(String objectKey, String url) {
					// The URL must be stored before createQuestion(), which sends it as
					// questionPhoto.
					block.setContentPicRemote(url);
					AlertUtil.hideProgressView(vpb, AskTypeActivity.this);
					createQuestion();
				}

				public void onProgress(String objectKey, int byteCount, int totalSize) {
					((AlertUtil.ProgressView) vpb).updateContent("正在上传(" + byteCount * 100 / totalSize + "%)");
				}

				public void onFailure(String objectKey, OssException e) {
					AlertUtil.hideProgressView(vpb, AskTypeActivity.this);
					AlertUtil.showToast(AskTypeActivity.this, "上传失败");
					// A failed upload closes the screen without creating a question.
					finish();
				}
			});
		} else {
			createQuestion();
		}
	}

	private void createQuestion() {
		// Set before the parameters are built, since answerType is read from it below.
		block.setType(AnswerBlock.AnswerType.QUESTION_OFFLINE);
		RequestParameter rp = RequestParameter.build("http://api.qa-service.example/question");
		if (!TextUtils.isEmpty(block.getContentTxt())) rp.put("content", block.getContentTxt());
		rp.put("grade", block.getParameter().mGrade.getType());
		rp.put("subject", block.getParameter().mSubject.getType());
		rp.put("questionPhoto", block.getContentPicRemote());
		rp.put("answerType", block.getType().toString());
		NetCenter.Instance(this).post(rp, new ResponseHandler<String[]>(this) {
			@Override
			public String[] parser(String response) throws Exception {
				return new QuestionIDParser().parse(response);
			}

			@Override
			public void onPreRequest(RequestParameter requestParameter) {
				vpb = AlertUtil.showProgressView(AskTypeActivity.this, null, "创建问题", "正在创建");
			}

			@Override
			public void onSuccess(RequestParameter requestParameter, String[] response) {
				// The first two entries of the parser's result become the question and questionN
				// values passed on to the success screen.
				block.setQuestion(response[0]);
				block.setQuestionN(response[1]);
				startActivity(new Intent(AskTypeActivity.this, AskOfflineSuccessActivity.class).putExtra("ANSWER_BLOCK", block));
			}

			@Override
			public void onFailure(RequestParameter requestParameter, Exception e) {
				super.onFailure(requestParameter, e);
				// isIntercept skips errors that super already toasted or sent to login, so the
				// user sees one message.
				if (!isIntercept(e)) AlertUtil.showToast(AskTypeActivity.this, BaseParser.parseHTTPException(e));
			}

			@Override
			public void onPostRequest(RequestParameter requestParameter) {
				AlertUtil.hideProgressView(vpb, AskTypeActivity.this);
				// Runs after success or failure, so the screen closes after either outcome; on
				// success the next screen has already been started.
				finish();
			}
		});
	}
}
