// Stand-in for the Baidu Location SDK (com.baidu.location), not the real one: the listener that
// LocationClient reports each reading to.
package com.baidu.location;

public abstract class BDAbstractLocationListener {
    public abstract void onReceiveLocation(BDLocation location);
}
