/*
 * Lists chats from the database and opens a chat when a row is tapped. Loader 0 runs queryChatList
 * in the background and hands the cursor to ChatListAdapter. The adapter is created on the first
 * result and has its cursor replaced afterwards. While the fragment is started, a database
 * listener restarts the loader on each MESSAGE change.
 */
package com.zalletix.xmpp.activity;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalletix.xmpp.R;
import com.zalletix.xmpp.sqlite.DBHelper;

public class ChatListFragment extends Fragment implements
		LoaderManager.LoaderCallbacks<Cursor> {
	protected ListView listView;
	protected ChatListAdapter adapter;

	public static ChatListFragment newInstance() {
		return new ChatListFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.chat_list_fragment, container, false);
		initView(v);
		return v;
	}

	private void initView(View layout) {
		listView = (ListView) layout.findViewById(R.id.chatlist);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The adapter item is the cursor itself, moved to the tapped row before its
				// columns are read.
				Cursor cursor = (Cursor) parent.getItemAtPosition(position);
				if (cursor != null && cursor.moveToPosition(position)) {
					String chatID = cursor.getString(cursor
							.getColumnIndex("_id"));
					// The chat is opened through an implicit intent action carrying the row's _id,
					// chatN and chatS as extras.
					Intent intent = new Intent();
					intent.setAction("com.zalletix.xmpp.message");
					intent.putExtra("CHATID", chatID);
					intent.putExtra(
							"CHATN",
							cursor.getString(cursor
									.getColumnIndex("chatN")));
					intent.putExtra(
							"CHATS",
							cursor.getString(cursor
									.getColumnIndex("chatS")));
					startActivity(intent);
				}
			}
		});
		listView.setEmptyView(layout.findViewById(R.id.tv_empty));
		// initLoader reuses an existing loader 0 if one is kept; otherwise it calls
		// onCreateLoader.
		getLoaderManager().initLoader(0, null, this);
	}

	private DBHelper.DBListener dbListener = new DBHelper.DBListener() {

		@Override
		public void onDataBaseChange(int dataItem) {
			switch (dataItem) {
			case DBHelper.MESSAGE:
				getLoaderManager().restartLoader(0, null, ChatListFragment.this);
				break;
			}
		}
	};

	@Override
	public void onStart() {
		super.onStart();
		DBHelper.getInstance(getActivity().getApplicationContext())
				.registerDBListener(dbListener);
		// When the loader already exists, restarting it reloads the list, since changes made while
		// stopped were not reported to the listener.
		Loader<Object> loader = getLoaderManager().getLoader(0);
		if (loader != null) {
			getLoaderManager().restartLoader(0, null, this);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Unregistering pairs with the registration in onStart, so database changes are ignored
		// while the fragment is stopped.
		DBHelper.getInstance(getActivity().getApplicationContext())
				.removeDBListener(dbListener);
	}

	public static class DBLoader extends AsyncTaskLoader<Cursor> {

		public DBLoader(Context context) {
			super(context);
		}

		@Override
		public Cursor loadInBackground() {
			return DBHelper.getInstance(getContext()).queryChatList();
		}

		@Override
		protected void onStartLoading() {
			// Loading is forced on every start because the loader keeps no cached cursor to
			// deliver.
			forceLoad();
		}

	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new DBLoader(getActivity());
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor dataCursor) {
		// The first result creates the adapter, and later results go through changeCursor, which
		// closes the previous cursor.
		if (adapter == null) {
			adapter = new ChatListAdapter(getActivity(), dataCursor);
			listView.setAdapter(adapter);
		} else {
			adapter.changeCursor(dataCursor);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if (adapter != null) {
			adapter.swapCursor(null);
		}
	}
}
