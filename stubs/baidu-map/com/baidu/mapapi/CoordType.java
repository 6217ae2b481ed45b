// Stand-in for the Baidu map SDK (not served by any registry here): the coordinate systems the
// SDK can be told to use. The stand-in converts nothing: every point stays as it is given.
package com.baidu.mapapi;

public enum CoordType {
    BD09LL,
    GCJ02
}
