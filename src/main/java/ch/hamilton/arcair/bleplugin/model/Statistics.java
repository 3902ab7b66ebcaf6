/*
 * Measures three Modbus timing intervals from nanoTime stamps taken at request and response
 * events, and keeps each interval as a sample in seconds. Each record method stores its own
 * timestamp and subtracts the timestamp of the preceding event, so the intervals depend on the
 * calls arriving in request/response order. Each sample list logs its mean, standard deviation and
 * minimum once it is full, and is then cleared. All state lives in one lazily created shared
 * instance.
 */
package ch.hamilton.arcair.bleplugin.model;

import android.util.Log;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class Statistics {
    /**
     * With false, every record method returns at its first statement, so no timestamps or samples
     * are kept.
     */
    private static final boolean CAPTURE_STATISTICS = false;
    
    /**
     * A list is summarised and cleared when it reaches this size: samples 1 to 99 accumulate, and
     * the 100th triggers the log.
     */
    private static final int PRINT_STATISTICS_COUNT = 100;

    private static final String TAG = "Statistics";

    /**
     * Created on the first getInstance call and shared by all callers afterwards.
     */
    private static Statistics sharedInstance = null;

    /**
     * Latest event timestamps. Each is null until its event is first recorded, and an interval
     * that needs a missing timestamp is skipped with an error log.
     */
    private Long sendingRequestNs = null;
    private Long requestSentNs = null;
    private Long receivingResponseNs = null;

    /**
     * Interval samples in seconds, one list per interval. Each list is emptied right after its
     * summary is logged.
     */
    private List<Double> sendRequestSecs = new LinkedList<>();
    private List<Double> responseDelaySecs = new LinkedList<>();
    private List<Double> receiveResponseSecs = new LinkedList<>();

    private Statistics() {
    }

    public final static Statistics getInstance() {
        if (sharedInstance == null) {
            sharedInstance = new Statistics();
        }
        return sharedInstance;
    }

    /**
     * Stores the start time of the new request, then records the time elapsed since the previous
     * request finished sending.
     */
    public void recordSendingModbusRequest() {
        if (!CAPTURE_STATISTICS) {
            return;
        }
        sendingRequestNs = System.nanoTime();
        if (requestSentNs == null) {
            Log.e(TAG, "requestSentNs is null");
            return;
        }

        // calculate sending a request in S
        addSendRequestNs(sendingRequestNs - requestSentNs);
    }

    /**
     * Records the gap from the start of the last response to this request being sent. For example,
     * a response at 1.0 s and a send at 1.25 s give 0.25 s.
     */
    public void recordModbusRequestSent() {
        if (!CAPTURE_STATISTICS) {
            return;
        }
        requestSentNs = System.nanoTime();

        if (receivingResponseNs == null) {
            Log.e(TAG, "receivingResponseNs is null");
            return;
        }

        // calculate response delay in S
        addResponseDelayNs(requestSentNs - receivingResponseNs);
    }

    /**
     * Records the time from the last request being sent to the start of this response.
     */
    public void recordReceivingModbusResponse() {
        if (!CAPTURE_STATISTICS) {
            return;
        }
        receivingResponseNs = System.nanoTime();
        if (requestSentNs == null) {
            Log.e(TAG, "requestSentNs is null");
            return;
        }

        // calculate time to receive response
        addReceiveResponseNs(receivingResponseNs - requestSentNs);
    }

    /**
     * Accepts the outcome but records nothing beyond the capture check.
     */
    public void recordModbusResponseReceived(boolean wasSuccessful) {
        if (!CAPTURE_STATISTICS) {
            return;
        }
    }

    private void addSendRequestNs(long nanos) {
        sendRequestSecs.add(convertNsToS(nanos));
        if (sendRequestSecs.size() >= PRINT_STATISTICS_COUNT) {
            double mean = calculateMean(sendRequestSecs);
            double std = calculateStandardDeviation(sendRequestSecs);
            double min = calculateMinimum(sendRequestSecs);
            Log.i(TAG, String.format("mean send request %f sec", mean));
            Log.i(TAG, String.format("std send request %f sec", std));
            Log.i(TAG, String.format("min send request %f sec", min));
            sendRequestSecs.clear();
        }
    }

    private void addResponseDelayNs(long nanos) {
        responseDelaySecs.add(convertNsToS(nanos));
        if (responseDelaySecs.size() >= PRINT_STATISTICS_COUNT) {
            double mean = calculateMean(responseDelaySecs);
            double std = calculateStandardDeviation(responseDelaySecs);
            double min = calculateMinimum(responseDelaySecs);
            Log.i(TAG, String.format("mean response delay %f sec", mean));
            Log.i(TAG, String.format("std response delay %f sec", std));
            Log.i(TAG, String.format("min response delay %f sec", min));
            responseDelaySecs.clear();
        }
    }

    private void addReceiveResponseNs(long nanos) {
        receiveResponseSecs.add(convertNsToS(nanos));
        if (receiveResponseSecs.size() >= PRINT_STATISTICS_COUNT) {
            double mean = calculateMean(receiveResponseSecs);
            double std = calculateStandardDeviation(receiveResponseSecs);
            double min = calculateMinimum(receiveResponseSecs);
            Log.i(TAG, String.format("mean receive response %f sec", mean));
            Log.i(TAG, String.format("std receive response %f sec", std));
            Log.i(TAG, String.format("min receive response %f sec", min));
            receiveResponseSecs.clear();
        }
    }

    /**
     * Dividing by the size would give NaN for an empty list, but the callers only pass lists
     * holding PRINT_STATISTICS_COUNT samples.
     */
    private double calculateMean(List<Double> data) {
        double sum = 0.0;
        for (double num : data) {
            sum += num;
        }
        return sum / data.size();
    }

    /**
     * For example, 250000000 ns becomes 0.25 s.
     */
    private double convertNsToS(long nanos) {
        return nanos / 1000000000.0;
    }

    /**
     * Population deviation that divides by n, not n-1. For example, samples 1 and 3 have mean 2
     * and deviation 1.
     */
    private double calculateStandardDeviation(List<Double> data) {
        double mean = calculateMean(data);
        double squaredDistance = 0;
        for (int i = 0; i < data.size(); i++) {
            squaredDistance += Math.pow(data.get(i) - mean, 2);
        }
        return Math.sqrt(squaredDistance / data.size());
    }

    private double calculateMinimum(List<Double> data) {
        // Collections.min throws on an empty list, which is only avoided because this runs after
        // the size check.
        return Collections.min(data);
    }

}
