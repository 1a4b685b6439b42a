/*
 * Runs file downloads on a fixed thread pool through one shared instance, keeping one task per
 * block id. downFile either reports an existing task's state or wraps the block in a new FileBlock
 * whose callback forwards each task event to every callback registered for that id. When a task
 * reports completed, failed or canceled, that id's task and listener entries are dropped.
 * configFlowStatics loads saved traffic totals and registers a network receiver; release cancels
 * tasks, saves the totals, unregisters the receiver and shuts down the pool.
 */
package com.obvivio.download;

import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class DownloadCenter {

	private static final String TAG = DownloadCenter.class.getName();
	/**
	 * Created lazily by instance() and set back to null by release, so the next instance() builds
	 * a fresh pool, maps and lock.
	 */
	private static DownloadCenter center = null;
	/** 最大的任务数设置,为0时使用可用的cpu数量 */
	private int MAX_TASK = 5;
	/**
	 * Filled in downFile and emptied for an id only by the internal callback's completed, failed
	 * or canceled.
	 */
	private SparseArray<ITask> taskMap = null;
	private SparseArray<List<DownloadCallback>> listenerMap = null;
	/**
	 * Guards both maps; being reentrant, a listener running while it is held may call back into
	 * this class on the same thread without blocking itself.
	 */
	private Lock lock = null;
	private ExecutorService pooling;
	private NetConnectionReceiver receiver = null;
	/** 流量总数，移动网络下多少,wifi下多少,其他网络下多少 */
	private long threeGTotalByte = 0, wifiTotalByte = 0, twoGTotalByte = 0;
	/** 当前网络类型，-1为未知 */
	private int netState = -1;

	private DownloadCenter() {
		init();
	}

	/**
	 * Synchronized so that concurrent first calls still create a single instance.
	 */
	public synchronized static DownloadCenter instance() {
		if (center == null)
			center = new DownloadCenter();
		return center;
	}

	private void init() {
		if (pooling == null || pooling.isShutdown()) {
			// A value of 0 means one thread per available processor, e.g. 4 processors give a pool
			// of 4.
			if (MAX_TASK == 0) {
				MAX_TASK = Runtime.getRuntime().availableProcessors();
			}
			pooling = Executors.newFixedThreadPool(MAX_TASK, new ThreadFactory() {
				private AtomicInteger count = new AtomicInteger(1);

				@Override
				public Thread newThread(Runnable r) {
					return new Thread(r, "DownloadCenter-Pooling Thread #" + count.getAndIncrement());
				}
			});
		}
		// The maps and lock are replaced on every init, whether or not the pool was rebuilt.
		taskMap = new SparseArray<ITask>();
		listenerMap = new SparseArray<List<DownloadCallback>>();
		lock = new ReentrantLock();
	}

	/**
	 * 配置监听网络状态的广播接受流量统计的工作
	 * 
	 * @param context
	 */
	public void configFlowStatics(Context context) {
		initFlowStatistics(context);
	}

	/**
	 * 初始化流量统计的工作
	 * 
	 * @param context
	 */
	private void initFlowStatistics(Context context) {
		SharedPreferences sp = context.getSharedPreferences("FlowStatistics", Context.MODE_PRIVATE);
		// Saved totals are added to the in-memory counters rather than assigned over them.
		wifiTotalByte += sp.getLong("wifiTotalByte", 0);
		threeGTotalByte += sp.getLong("IIIGTotalByte", 0);
		twoGTotalByte += sp.getLong("IIGTotalByte", 0);
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connManager.getActiveNetworkInfo();
		// With no active network, netState keeps its previous value, which starts at -1.
		if (info == null) {
			Log.d(TAG, "您的网络连接已中断");
		} else {
			netState = info.getType();
		}
		// The receiver calls changeNetState on network type changes; release must get a context
		// that can unregister it.
		receiver = new NetConnectionReceiver(this);
		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION); // android.net.conn.CONNECTIVITY_CHANGE
		context.registerReceiver(receiver, filter);
	}

	private void saveFlowStatistics(Context context) {
		SharedPreferences sp = context.getSharedPreferences("FlowStatistics", Context.MODE_PRIVATE);
		// The keys match the ones read in initFlowStatistics; commit writes synchronously.
		sp.edit().putLong("wifiTotalByte", wifiTotalByte).putLong("IIGTotalByte", twoGTotalByte)
				.putLong("IIIGTotalByte", threeGTotalByte).commit();
	}

	/**
	 * 网络类型改变的调用
	 * 
	 * @param type
	 */
	protected void changeNetState(int type) {
		this.netState = type;
	}

	/**
	 * Picks the bucket from the current netState: mobile goes to threeGTotalByte, wifi to
	 * wifiTotalByte, and anything else, including -1, to twoGTotalByte; e.g. 1000 bytes with
	 * netState -1 add 1000 to twoGTotalByte.
	 */
	private void increaseFlows(int byts) {
		switch (netState) {
		case ConnectivityManager.TYPE_MOBILE:
			threeGTotalByte += byts;
			break;
		case ConnectivityManager.TYPE_WIFI:
			wifiTotalByte += byts;
			break;
		default:
			twoGTotalByte += byts;
			break;
		}
	}

	/**
	 * 根据下载块开启相关的下载任务，如果下载任务已存在，则根据任务状态回调started或pasued。
	 * 同时会保存相关的回调到列表中，方便在任务执行后回调监听事件
	 * 
	 * @param block
	 */
	public void downFile(final FileBlock block) {
		if (block == null)
			return;
		final int id = block.id;
		lock.lock();
		try {
			// Blocks sharing an id share one task even if their urls differ; for an existing task
			// only IDLE, DOWNLOADING and PAUSED produce a callback here.
			ITask t = taskMap.get(id);
			if (t != null) {
				if (block.callback != null) {
					switch (t.getSatus()) {
					case ITask.IDLE:
					case ITask.DOWNLOADING:
						block.callback.started(block);
						break;
					case ITask.PAUSED:
						block.callback.pasued(block);
						break;
					}
				}
			} else {
				// The wrapper keeps the id, url and path but swaps in a callback that fans events
				// out to listenerMap, so many callers can follow one download.
				FileBlock fb = new FileBlock(id, block.url, block.savePath, new DownloadCallback() {
					// Holds the value last passed as read to buffered, which the final events add
					// to the traffic totals.
					int read = 0;

					@Override
					public void buffered(FileBlock fileBlock, int read, int contentLen, double speed) {
						this.read = read;
						lock.lock();
						try {
							List<DownloadCallback> listeners = listenerMap.get(fileBlock.id);
							if (listeners != null) {
								for (DownloadCallback callBack : listeners) {
									// Listeners run while the lock is held, on whichever thread
									// the task reports from.
									callBack.buffered(fileBlock, read, contentLen, speed);
								}
							}
						} finally {
							lock.unlock();
						}
					}

					@Override
					public void canceled(FileBlock dt) {
						increaseFlows(read);
						lock.lock();
						try {
							List<DownloadCallback> listeners = listenerMap.get(dt.id);
							if (listeners != null) {
								for (DownloadCallback callBack : listeners) {
									callBack.canceled(dt);
								}
								// Dropping both entries lets a later downFile with the same id
								// start a new download.
								listenerMap.remove(dt.id);
							}
							taskMap.remove(dt.id);
						} finally {
							lock.unlock();
						}
					}

					@Override
					public void failed(FileBlock dt) {
						increaseFlows(read);
						lock.lock();
						try {
							List<DownloadCallback> listeners = listenerMap.get(dt.id);
							if (listeners != null) {
								for (DownloadCallback callBack : listeners) {
									callBack.failed(dt);
								}
								listenerMap.remove(dt.id);
							}
							taskMap.remove(dt.id);
						} finally {
							lock.unlock();
						}
					}

					@Override
					public void started(FileBlock dt) {
						lock.lock();
						try {
							List<DownloadCallback> listeners = listenerMap.get(dt.id);
							if (listeners != null) {
								for (DownloadCallback callBack : listeners) {
									callBack.started(dt);
								}
							}
						} finally {
							lock.unlock();
						}
					}

					@Override
					public void restarted(FileBlock dt, int writed, int length, double speed) {
						List<DownloadCallback> listeners = listenerMap.get(dt.id);
						if (listeners != null) {
							for (DownloadCallback callBack : listeners) {
								callBack.restarted(dt, writed, length, speed);
							}
						}
					}

					@Override
					public void completed(FileBlock dt) {
						increaseFlows(read);
						lock.lock();
						try {
							List<DownloadCallback> listeners = listenerMap.get(dt.id);
							if (listeners != null) {
								for (DownloadCallback callBack : listeners) {
									callBack.completed(dt);
								}
								listenerMap.remove(dt.id);
							}
							taskMap.remove(dt.id);
						} finally {
							lock.unlock();
						}
					}

					@Override
					public void pasued(FileBlock dt) {
						List<DownloadCallback> listeners = listenerMap.get(dt.id);
						if (listeners != null) {
							for (DownloadCallback callBack : listeners) {
								callBack.pasued(dt);
							}
						}
					}
				});
				// Both the pool submission and the map insertion happen under the lock, so any
				// worker callback that takes the lock waits until downFile releases it.
				ITask task = new RunTask(fb);
				pooling.execute(task.process());
				taskMap.put(id, task);
			}
			// The caller's callback is registered for both new and existing tasks; registering the
			// same callback twice adds it twice.
			if (block.callback != null) {
				List<DownloadCallback> list = listenerMap.get(id);
				if (list == null)
					list = new ArrayList<DownloadCallback>();
				list.add(block.callback);
				listenerMap.put(id, list);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * 删除监听
	 * 
	 * @param block
	 */
	public void removeFile(FileBlock block) {
		if (block == null)
			return;
		lock.lock();
		try {
			// Only detaches this block's callback; the task keeps running and other listeners
			// still get events.
			List<DownloadCallback> listener = listenerMap.get(block.id);
			if (listener != null) {
				listener.remove(block.callback);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * 取消下载
	 * 
	 * @param id
	 */
	public void cancel(int id) {
		lock.lock();
		try {
			// An unknown id is ignored; the map entries are removed only when the task reports
			// canceled.
			ITask task = taskMap.get(id);
			if (task != null)
				task.cancel();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * 取消所有下载
	 */
	public void cancelAll() {
		lock.lock();
		try {
			// Each task is asked to cancel while the lock is held.
			for (int i = 0; i < taskMap.size(); i++) {
				taskMap.valueAt(i).cancel();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * 停止下载,等待重新开始接口，从上次停止的地方开始下载
	 * 
	 * @param id
	 */
	public void pause(int id) {
		lock.lock();
		try {
			// Unknown ids are ignored; what pause does depends on the task's current state.
			ITask task = taskMap.get(id);
			if (task != null)
				task.pause();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * 开始下载，重新下载
	 * 
	 * @param id
	 */
	public void start(int id) {
		lock.lock();
		try {
			// Unknown ids are ignored; what start does depends on the task's current state.
			ITask task = taskMap.get(id);
			if (task != null)
				task.start();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * 释放资源
	 */
	public void release(Context context) {
		// Failures while saving or unregistering are printed, and the pool is still shut down and
		// the instance cleared.
		cancelAll();
		try {
			saveFlowStatistics(context);
			if (receiver != null) {
				context.unregisterReceiver(receiver);
				receiver = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		pooling.shutdown();
		center = null;
	}
}
