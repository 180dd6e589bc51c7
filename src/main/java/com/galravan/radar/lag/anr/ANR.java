/*
 * Holds one suspected ANR: the stack-trace provider, the system's ANR message, whether that
 * message was found, and this process's CPU rates before and after. Values are set on the nested
 * Builder and copied in by build(). The class has no setters, so its fields are not reassigned
 * after construction.
 */
package com.galravan.radar.lag.anr;

public class ANR {
	
	private IANRStackTraceProvider allStackInfo;

	private String ANRMessage;

	/**
	 * True only when a system ANR message was captured, because ANRUtil.ConfirmANR sets it from
	 * anrMessage != null.
	 */
	private boolean isAvailable;

	/**
	 * Fraction rather than percent, for example 12.5% is stored as 0.125. It stays 0 when no rate
	 * could be parsed from the message.
	 */
	private double cpuRateBefore;

	private double cpuRateAfter;

	private ANR(Builder builder) {
		allStackInfo = builder.allStackInfo;
		ANRMessage = builder.ANRMessage;
		isAvailable = builder.isAvailable;
		cpuRateBefore = builder.cpuRateBefore;
		cpuRateAfter = builder.cpuRateAfter;
	}

	public IANRStackTraceProvider getAllStackInfo() {
		return allStackInfo;
	}

	public String getANRMessage() {
		return ANRMessage;
	}

	public boolean isAvailable() {
		return isAvailable;
	}

	public double getCpuRateBefore() {
		return cpuRateBefore;
	}

	public double getCpuRateAfter() {
		return cpuRateAfter;
	}

	@Override
	public String toString() {
		return "ANR{" +
				"allStackInfo=" + allStackInfo +
				", ANRMessage='" + ANRMessage + '\'' +
				", isAvailable=" + isAvailable +
				", cpuRateBefore=" + cpuRateBefore +
				", cpuRateAfter=" + cpuRateAfter +
				'}';
	}

	public static final class Builder {
		private String ANRMessage;
		private boolean isAvailable;
		private double cpuRateBefore;
		private double cpuRateAfter;
		private IANRStackTraceProvider allStackInfo;

		public Builder() {
		}

		public Builder ANRMessage(String val) {
			ANRMessage = val;
			return this;
		}

		public Builder isAvailable(boolean val) {
			isAvailable = val;
			return this;
		}

		public Builder cpuRateBefore(double val) {
			cpuRateBefore = val;
			return this;
		}

		public Builder cpuRateAfter(double val) {
			cpuRateAfter = val;
			return this;
		}

		/**
		 * Each call makes a new ANR from the builder's current values, so the same builder can be
		 * changed and built again.
		 */
		public ANR build() {
			return new ANR(this);
		}

		public Builder allStackInfo(IANRStackTraceProvider val) {
			allStackInfo = val;
			return this;
		}
	}
}
