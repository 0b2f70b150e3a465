/*
 * Fresco listener that records, for each request id, the company name current when the request
 * started. On failure it logs the listener's image type, that name and the source URI. Callers set
 * the company name before starting a request. The entry is removed on success, failure or
 * cancellation, so the map holds only requests still in flight.
 */
package com.draravan.cfpapp.custom;

import android.util.Log;

import com.facebook.imagepipeline.listener.BaseRequestListener;
import com.facebook.imagepipeline.request.ImageRequest;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fresco request listener for image prefetches: logs each failed request with its image type and
 * the company name that was set when the request started.
 */
public class CFPRequestListener extends BaseRequestListener {

    private static final String TAG = "CFPRequestListener";

    private final String mImageType;
    private String mCompanyName = "";
    /**
     * Keyed by Fresco request id; it is a concurrent map so that callbacks on different threads
     * can add and remove entries.
     */
    private final Map<String, String> mCompanyNameByRequest = new ConcurrentHashMap<>();

    public CFPRequestListener(String imageType) {
        mImageType = imageType;
    }

    public void setCompanyName(String companyName) {
        // Null becomes empty because ConcurrentHashMap rejects null values in the put made in
        // onRequestStart.
        mCompanyName = companyName == null ? "" : companyName;
    }

    @Override
    public void onRequestStart(ImageRequest request, Object callerContext, String requestId, boolean isPrefetch) {
        // This takes a snapshot of the name, since setCompanyName may change the shared field
        // before this request ends.
        mCompanyNameByRequest.put(requestId, mCompanyName);
    }

    @Override
    public void onRequestSuccess(ImageRequest request, String requestId, boolean isPrefetch) {
        mCompanyNameByRequest.remove(requestId);
    }

    @Override
    public void onRequestFailure(ImageRequest request, String requestId, Throwable throwable, boolean isPrefetch) {
        // remove both reads the entry and frees it; for a request whose start was never seen it
        // returns null, which is logged as "null".
        String companyName = mCompanyNameByRequest.remove(requestId);
        Log.e(TAG, mImageType + " image failed for company \"" + companyName + "\": " + request.getSourceUri(), throwable);
    }

    @Override
    public void onRequestCancellation(String requestId) {
        mCompanyNameByRequest.remove(requestId);
    }
}
