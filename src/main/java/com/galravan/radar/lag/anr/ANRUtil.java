/*
 * Helpers that confirm a suspected ANR and build an ANR value. ConfirmANR first gathers a
 * stack-trace provider. It then polls ActivityManager for a process in the NOT_RESPONDING state
 * for up to about ten seconds, and keeps that process's long message only if the process is this
 * one. Finally it parses this process's CPU percentages from that message. Any Throwable is logged
 * and the partly filled builder is still built, so callers always get an ANR, with isAvailable
 * false when no message was found.
 */
package com.galravan.radar.lag.anr;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import com.galravan.radar.core.Radar;
import com.galravan.radar.core.annotations.Nullable;
import com.galravan.radar.core.util.RadarDebugger;
import com.galravan.radar.lag.anr.anrwatchdog.ANRStackTraceProvider;
import com.galravan.radar.lag.anr.fileobserver.FileANRStackTraceProvider;

import java.io.File;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ANRUtil {

	public static ANR ConfirmANR(Context context) {
		ANR.Builder builder = new ANR.Builder();
		try {
			RadarDebugger.d("check anr");
			// Stacks are taken before the message poll, which can last several seconds.
			builder.allStackInfo(buildStackTraceProvider());

			String anrMessage = captureANRMessage(context);
			builder.ANRMessage(anrMessage);
			builder.isAvailable(anrMessage != null);
			if (anrMessage != null) {
				double[] cpuRate = matchCPUInformation(anrMessage);
				if (cpuRate != null) {
					RadarDebugger.d("cpu before: " + cpuRate[0] + "%");
					RadarDebugger.d("cpu after: " + cpuRate[1] + "%");
					// Percent becomes a fraction: 37.5 becomes 0.375.
					builder.cpuRateBefore(cpuRate[0] / 100d);
					builder.cpuRateAfter(cpuRate[1] / 100d);
				}
				RadarDebugger.d("ANR Message: \n" + anrMessage);
			}
		} catch (Throwable e) {
			RadarDebugger.d("handle anr error  " + e.getMessage());
		}
		return builder.build();
	}

	@Nullable
	private static double[] matchCPUInformation(String ANRMessage) {
		long start = System.currentTimeMillis();
		double[] rate = null;
		try {
			int pid = android.os.Process.myPid();
			String packageName = Radar.getContext().getPackageName();

			Pattern patternBefore = Pattern.compile("[\\s\\S]*from.*to[\\s\\S]*\\n\\s*(\\d+(\\.\\d+)?)%[\\s]*"
					+ pid + "/" + packageName
					+ "[\\s\\S]*from.*to[\\s\\S]*");
			Pattern patternAfter = Pattern.compile("[\\s\\S]*from.*to[\\s\\S]*from.*to[\\s\\S]*\\n\\s*(\\d+(\\.\\d+)?)%[\\s]*"
					+ pid + "/" + packageName
					+ "[\\s\\S]*");

			Matcher matcherBefore = patternBefore.matcher(ANRMessage);
			Matcher matcherAfter = patternAfter.matcher(ANRMessage);
			double cpuBefore = -1;
			double cpuAfter = -1;
			if (matcherBefore.find()) {
				String cpu = matcherBefore.group(1);
				cpuBefore = Double.parseDouble(cpu);
			}
			if (matcherAfter.find()) {
				String cpu = matcherAfter.group(1);
				cpuAfter = Double.parseDouble(cpu);
			}
			// A value that was not found becomes 0 when the other was found. For example, before
			// 12.3 with after missing gives [12.3, 0].
			if (cpuBefore >= 0 || cpuAfter >= 0) {
				rate = new double[2];
				rate[0] = Math.max(0, cpuBefore);
				rate[1] = Math.max(0, cpuAfter);
			}
		} catch (Exception e) {
			RadarDebugger.printErrStackTrace(e);
		}
		RadarDebugger.d("matchCPUInformation time: " + (System.currentTimeMillis() - start));
		return rate;
	}

	private static String captureANRMessage(Context context) {
		String result = null;
		long start = System.currentTimeMillis();
		ActivityManager.ProcessErrorStateInfo errorState;
		do {
			// Each findError call is retried until a process is found or ten seconds have passed
			// since start.
			errorState = findError(context, 2000);
		} while (errorState == null && System.currentTimeMillis() - start < 10 * 1000);

		if (errorState == null) {
			RadarDebugger.d("proc state is unvisiable!");
		} else {
			// findError returns the first NOT_RESPONDING process of any app. If that process is
			// another app, the result stays null.
			if (errorState.pid == android.os.Process.myPid()) {
				result = errorState.longMsg;
			}
		}
		return result;
	}

	private static IANRStackTraceProvider buildStackTraceProvider() {
		IANRStackTraceProvider traceProvider;
		// On API 24 and above, the in-process stacks are taken at once. Older versions read the
		// system trace file.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			RadarDebugger.d("use ANRStackTraceProvider");
			traceProvider = new ANRStackTraceProvider(Thread.getAllStackTraces());
		} else {
			File anrTraceFile = new File("/data/anr/traces.txt");
			RadarDebugger.d("use FileANRStackTraceProvider");
			traceProvider = new FileANRStackTraceProvider(anrTraceFile);
		}
		return traceProvider;
	}


	private static ActivityManager.ProcessErrorStateInfo findError(Context context, long timeout) {
		// timeout counts polling passes, not milliseconds, because start grows by one per pass
		// with no sleep. A negative timeout is clamped to 0, which still gives one pass.
		timeout = timeout < 0 ? 0 : timeout;
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

		long start = 0;

		do {
			// Logs on the first pass and then every 2000th pass.
			if (start % 2000 == 0)
				RadarDebugger.d("waiting!");

			List<ActivityManager.ProcessErrorStateInfo> processes = activityManager.getProcessesInErrorState();

			if (processes != null) {
				for (ActivityManager.ProcessErrorStateInfo process : processes) {
					if (process.condition == ActivityManager.ProcessErrorStateInfo.NOT_RESPONDING) {
						return process;
					}
				}
			}
		} while (start++ < timeout);

		RadarDebugger.d("end!");
		return null;
	}
}
