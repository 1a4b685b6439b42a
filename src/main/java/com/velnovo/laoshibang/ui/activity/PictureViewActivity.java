package com.velnovo.laoshibang.ui.activity;

/**
 * The app's picture viewer is the chat library's one.
 */
public class PictureViewActivity extends com.zalletix.xmpp.activity.PictureViewActivity {
}
