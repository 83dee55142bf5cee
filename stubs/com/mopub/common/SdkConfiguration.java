// Stand-in for the MoPub SDK's configuration: it keeps what its builder is given.
package com.mopub.common;

import com.mopub.common.logging.MoPubLog;

public class SdkConfiguration {

	final String mAdUnitId;
	final MoPubLog.LogLevel mLogLevel;
	final boolean mLegitimateInterestAllowed;

	SdkConfiguration(Builder builder) {
		mAdUnitId = builder.mAdUnitId;
		mLogLevel = builder.mLogLevel;
		mLegitimateInterestAllowed = builder.mLegitimateInterestAllowed;
	}

	public static class Builder {
		final String mAdUnitId;
		MoPubLog.LogLevel mLogLevel = MoPubLog.LogLevel.NONE;
		boolean mLegitimateInterestAllowed = false;

		public Builder(String adUnitId) {
			mAdUnitId = adUnitId;
		}

		public Builder withLogLevel(MoPubLog.LogLevel logLevel) {
			mLogLevel = logLevel;
			return this;
		}

		public Builder withLegitimateInterestAllowed(boolean allowed) {
			mLegitimateInterestAllowed = allowed;
			return this;
		}

		public SdkConfiguration build() {
			return new SdkConfiguration(this);
		}
	}
}
