/*
 * Accumulates request-to-response latency. setTimeRequest stores the send time, and each
 * setTimeResponse adds the elapsed time to a running total and counts one more exchange, from
 * which a mean can be taken.
 */
package com.ssm.impuls.at16swifi.core;

public class At16sWiFiStat {
    long total_time_delta;
    int total_count;
    long time_request;
    long time_response;

    public At16sWiFiStat() {
        setTime_delta(0);
        setTotal_count(0);
    }

    public void addTime_delta(long time_delta) {
        setTime_delta(total_time_delta + time_delta);
    }
    public synchronized long getTotalTime_delta() {
        return total_time_delta;
    }
    public synchronized void setTime_delta(long total_time_delta) {
        this.total_time_delta = total_time_delta;
    }
    public void incTotal_count() {
        this.setTotal_count(this.getTotal_count() + 1);
    }

    public synchronized int getTotal_count() {
        return total_count;
    }

    public synchronized void setTotal_count(int total_count) {
        this.total_count = total_count;
    }

    public synchronized void setTimeRequest(long time_request) {
        this.time_request = time_request;
    }
    /**
     * A request at 1000 and a response at 1250 add 250 to the total and raise the count by one. A
     * second response without a new request is measured from the same request time.
     */
    public synchronized void setTimeResponse(long time_response) {
        addTime_delta(time_response - this.time_request);
        incTotal_count();
    }
}
