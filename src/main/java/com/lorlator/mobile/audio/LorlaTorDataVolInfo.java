/*
 * Moves per-level volume ratios between one flat int array and two sparse maps, and stores this
 * object in serialized form under "volume_info" in LorlaTorData. The array holds maxVolLevel
 * earphone slots followed by maxVolLevel loudspeaker slots, and -1 marks an unset level.
 * saveObject keeps only the levels needed to rebuild the array, and loadObject fills the gaps back
 * in. Both need LorlaTorData.init to have run first, because the IllegalStateException from inst
 * is not caught here.
 */
package com.lorlator.mobile.audio;

import com.lorlator.mobile.media.utils.SdkConfig;
import com.lorlator.mobile.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Per-level volume ratios for earphone and loudspeaker, stored sparsely as level-to-ratio maps
 * inside LorlaTorData under "volume_info".
 */
public class LorlaTorDataVolInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so it is not serialized and always starts false.
	 */
	private transient boolean debug = false;

	/**
	 * Keys are level offsets from the start of their section, not indexes into the full array.
	 */
	private HashMap<Integer, Integer> earphoneMap = new HashMap<Integer, Integer>();
	private HashMap<Integer, Integer> loudspeakerMap = new HashMap<Integer, Integer>();

	/**
	 * Places each entry at startIndex plus its key, then walks down from the top and fills each -1
	 * slot with the nearest set value above it. Example: len 4 and map {1:30, 3:60} give
	 * [-1,30,-1,60], which becomes [30,30,60,60]. Slots above the highest key stay -1.
	 */
	private void convertMap2Array(HashMap<Integer, Integer> map,
			int[] ratioArray, int startIndex, int len) {

		if (debug)
			Log.i("yy-audio", "--load---");

		Set<Map.Entry<Integer, Integer>> mapSet = map.entrySet();
		Iterator<Map.Entry<Integer, Integer>> iter = mapSet.iterator();
		while (iter.hasNext()) {
			Map.Entry<Integer, Integer> entry = iter.next();
			ratioArray[startIndex + entry.getKey()] = entry.getValue();
			if (debug)
				Log.i("yy-audio", "key=" + entry.getKey() + ",value="
						+ entry.getValue());
		}

		int lastValue = -1;
		for (int i = startIndex + len - 1; i >= startIndex; i--) {
			if (ratioArray[i] != -1) {
				lastValue = ratioArray[i];
			} else {
				if (lastValue != -1) {
					ratioArray[i] = lastValue;
				}
			}
		}

		if (debug) {
			for (int i = startIndex; i < startIndex + len; i++) {
				Log.i("yy-audio", "i=" + i + ",ratio=" + ratioArray[i]);
			}
		}
	}

	/**
	 * The array must hold at least twice maxVolLevel entries.
	 */
	public void loadObject(int[] outputVolRatio) {
		try {
			int maxVolLevel = SdkConfig.instance().getMaxVolumeLevel();
			// Clearing to -1 first means that, with no saved bytes, every slot reads as unset.
			for (int i = 0; i < outputVolRatio.length; i++) {
				outputVolRatio[i] = -1;
			}

			byte[] bytes = LorlaTorData.inst().get("volume_info");
			// The do/while(false) lets the null check skip decoding with a break.
			do {
				if (bytes == null)
					break;

				ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
				ObjectInputStream ois = new ObjectInputStream(bais);

				LorlaTorDataVolInfo history = (LorlaTorDataVolInfo) ois.readObject();
				// putAll merges into maps this object may already hold, so earlier entries remain
				// unless a saved key replaces them.
				earphoneMap.putAll(history.earphoneMap);
				loudspeakerMap.putAll(history.loudspeakerMap);

				ois.close();
				bais.close();

				convertMap2Array(earphoneMap, outputVolRatio, 0, maxVolLevel);
				convertMap2Array(loudspeakerMap, outputVolRatio, maxVolLevel,
						maxVolLevel);

			} while (false);

		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Walks from the top level down and keeps a value only if it is strictly below the last kept
	 * value. Every other slot, including -1, is overwritten in the caller's array with that last
	 * kept value. Example: [10,40,30,50] keeps {3:50, 2:30, 0:10}, and the array becomes
	 * [10,30,30,50], which convertMap2Array rebuilds exactly. Unset slots above the top set value
	 * stay -1 and are not stored.
	 */
	private void convertArray2Map(HashMap<Integer, Integer> map,
			int[] ratioArray, int startIndex, int len) {

		int lastValue = -1;
		for (int i = startIndex + len - 1; i >= startIndex; i--) {
			if (lastValue == -1) {
				if (ratioArray[i] != -1) {
					lastValue = ratioArray[i];
					map.put(i - startIndex, ratioArray[i]);
				}
			} else {
				if (ratioArray[i] != -1 && ratioArray[i] < lastValue) {
					map.put(i - startIndex, ratioArray[i]);
					lastValue = ratioArray[i];
				} else {
					ratioArray[i] = lastValue;
				}
			}
		}

		if (debug) {
			Log.i("yy-audio", "--save---");
			for (int i = startIndex; i < startIndex + len; i++) {
				Log.i("yy-audio", "i=" + i + ",ratio=" + ratioArray[i]);
			}

			Set<Map.Entry<Integer, Integer>> mapSet = map.entrySet();
			Iterator<Map.Entry<Integer, Integer>> iter = mapSet.iterator();
			while (iter.hasNext()) {
				Map.Entry<Integer, Integer> entry = iter.next();
				Log.i("yy-audio", "key=" + entry.getKey() + ",value="
						+ entry.getValue());
			}
		}
	}

	/**
	 * Same layout as loadObject. Only updates the in-memory LorlaTorData; nothing reaches disk until
	 * LorlaTorData.save().
	 */
	public void saveObject(int[] outputVolRatio) {
		try {
			int maxVolLevel = SdkConfig.instance().getMaxVolumeLevel();

			// Clearing first stops levels from an earlier save from surviving into this one.
			earphoneMap.clear();
			loudspeakerMap.clear();
			convertArray2Map(earphoneMap, outputVolRatio, 0, maxVolLevel);
			convertArray2Map(loudspeakerMap, outputVolRatio, maxVolLevel,
					maxVolLevel);

			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			// Only the two maps are written, because debug is transient.
			out.writeObject(this);
			byte[] data = bytes.toByteArray();
			out.close();
			bytes.close();
			LorlaTorData.inst().put("volume_info", data);

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
