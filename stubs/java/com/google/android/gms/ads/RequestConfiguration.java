// Stand-in for the Google Mobile Ads SDK, which no registry here serves: only the members the app calls.
package com.google.android.gms.ads;

public class RequestConfiguration {
    public static final int TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE = 1;

    private final int mTagForChildDirectedTreatment;

    private RequestConfiguration(int tag) {
        mTagForChildDirectedTreatment = tag;
    }

    public static class Builder {
        private int mTag = -1;

        public Builder setTagForChildDirectedTreatment(int tag) {
            mTag = tag;
            return this;
        }

        public RequestConfiguration build() {
            return new RequestConfiguration(mTag);
        }
    }
}
