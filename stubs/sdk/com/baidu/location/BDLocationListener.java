/*
 * Stand-in for the Baidu location SDK (com.baidu.location), which can't run here: a device stand-in.
 * Receives the position a LocationClient reports.
 */
package com.baidu.location;

public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);
}
