/*
 * Log record for one ANR that turns into JSON holding the page name and path, the CPU rates, and
 * the names of files that hold the stack dump and the system ANR message. toJson writes those
 * files as a side effect and puts only their file names in the JSON. getStackJson builds the
 * per-thread stack array with the main thread moved to the front.
 */
package com.galravan.radar.lag.anr;

import android.os.Looper;
import android.text.TextUtils;

import com.galravan.radar.core.IRadarLog;
import com.galravan.radar.core.IStackTraceProvider;
import com.galravan.radar.core.ThreadInfo;
import com.galravan.radar.core.util.RadarDebugger;
import com.galravan.radar.core.util.RadarFileConfig;
import com.galravan.radar.core.util.RadarIOUtils;

import java.io.File;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ANRLog extends IRadarLog {
	
	private ANR anr;
	
	private String pageName;
	
	private JSONArray pagePath;

	@Override
	public int getType() {
		return TYPE_ANR;
	}

	@Override
	public JSONObject toJson() {
		JSONObject json = super.toJson();
		try {
			// anr message info
			json.put("pageName", pageName);
			json.put("pagePath", pagePath);
			// totalTime is always written as the constant 5000, not taken from the ANR.
			json.put("totalTime", 5000);
			json.put("cpuRateBefore", anr.getCpuRateBefore());
			json.put("cpuRateAfter", anr.getCpuRateAfter());
			// A null or empty name means nothing was saved, and the key is then left out of the
			// JSON.
			String fileName = saveLogStackInfo();
			if (!TextUtils.isEmpty(fileName)) {
				json.put("stackfile", fileName);
			}
			// The message file gets a random UUID name, so each toJson call writes another file.
			String anrMessageText = saveANRMessage();
			if (!TextUtils.isEmpty(anrMessageText)) {
				json.put("anrMessageText", anrMessageText);
			}
		} catch (JSONException e) {
			RadarDebugger.printStackTraces(e);
		}
		return json;
	}

	/**
	 * Save the ANR message provided by the system to a file.
	 * @return save file name
	 */
	private String saveANRMessage() {
		if (anr == null || anr.getANRMessage() == null) {
			return null;
		}
		File file = new File(RadarFileConfig.getStackDir(), UUID.randomUUID().toString());
		String restore;
		// If the write fails, the file is deleted and null is returned, so no name is reported for
		// it.
		if (RadarIOUtils.writeStr(file, anr.getANRMessage(), false)) {
			restore = file.getName();
		} else {
			file.delete();
			restore = null;
		}
		RadarDebugger.d("LogWriterImpl--saveLogStackInfo 保持堆栈 " + file.getAbsolutePath() + " file-size:"
				+ file.length());
		return restore;
	}

	/**
	 * Persist ANR stack information.
	 */
	private String saveLogStackInfo() {
		if (anr == null) {
			return null;
		}

		JSONArray jsonArray = getStackJson();
		// No stacks means no file is written and no stackfile key is added.
		if (jsonArray == null || jsonArray.length() == 0) {
			RadarDebugger.e("LogWriterImpl--saveLogStackInfo empty stack-json-array");
			return null;
		}
		// The file is named by the log id, which ties the stack dump to this log entry.
		File file = new File(RadarFileConfig.getStackDir(), getLogId());
		String restore;
		if (RadarIOUtils.writeStr(file, jsonArray.toString(), false)) {
			restore = file.getName();
		} else {
			file.delete();
			restore = null;
		}
		RadarDebugger.d("LogWriterImpl--saveLogStackInfo 保持堆栈 " + file.getAbsolutePath() + " file-size:"
				+ file.length());
		return restore;
	}


	public JSONArray getStackJson() {
		if (anr == null) {
			return null;
		}
		final Thread mainThread = Looper.getMainLooper().getThread();
		JSONArray jsonArray = new JSONArray();
		Map<SimpleThreadInfo, IStackTraceProvider> map = anr.getAllStackInfo().getStackTraceProviderMap();
		for (Map.Entry<SimpleThreadInfo, IStackTraceProvider> entry : map.entrySet()) {
			SimpleThreadInfo key = entry.getKey();
			IStackTraceProvider value = entry.getValue();
			
			
			// Other threads are appended in map iteration order.
			if (key.getId() != mainThread.getId()) {
				ThreadInfo threadInfo = new ThreadInfo(key.getName(), key.getId(), value);
				jsonArray.put(threadInfo.toJson());
				continue;
			}
			ThreadInfo threadInfo = new ThreadInfo(key.getName(), key.getId(), value);
			// The main thread goes to index 0. If entries already exist, the old first entry moves
			// to the end, so [A, B] becomes [main, B, A].
			if (jsonArray.length() == 0) {
				jsonArray.put(threadInfo.toJson());
			} else {
				try {
					Object object = jsonArray.get(0);
					jsonArray.put(0, threadInfo.toJson());
					jsonArray.put(object);
				} catch (JSONException e) {
					throw new RuntimeException(e);
				}
			}
		}
		return jsonArray;
	}

	public void setAnr(ANR anr) {
		this.anr = anr;
	}

	public void setPageName(String pageName) {
		this.pageName = pageName;
	}

	public void setPagePath(JSONArray pagePath) {
		this.pagePath = pagePath;
	}
}
