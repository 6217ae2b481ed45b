// Stand-in for the Baidu location SDK (not served by any registry here): a listener base class
// for LocationClient. Besides plain fixes it has a hook for dead-reckoning (VDR) fixes, which the
// stand-in client never produces, so the hook does nothing unless overridden.
package com.baidu.location;

public abstract class BDAbstractLocationListener implements BDLocationListener {
    @Override
    public abstract void onReceiveLocation(BDLocation location);

    public void onReceiveVdrLocation(BDLocation location) {
    }
}
