/*
 * Maps a distance to a map zoom level, with larger distances giving smaller levels.
 */
package com.talvidor.crmv.helper

object BMKMapHelper {

    /**
     * 根据传入的范围值,返回地图的缩放大小
     */
    fun calculateZoom(distance: Double): Float {
        // The closed ranges share their end points and the first match wins, so 50.0 gives 19 and
        // 75.0 gives 18; anything above 2,000,000, negative or NaN falls through to 3.
        return when {
            (0.0..50.0).contains(distance) -> 19f
            (50.0..100.0).contains(distance) -> 18f
            (100.0..200.0).contains(distance) -> 17f
            (200.0..500.0).contains(distance) -> 16f
            (500.0..1000.0).contains(distance) -> 15f
            (1000.0..2000.0).contains(distance) -> 14f
            (2000.0..5000.0).contains(distance) -> 13f
            (5000.0..10000.0).contains(distance) -> 12f
            (10000.0..20000.0).contains(distance) -> 11f
            (20000.0..25000.0).contains(distance) -> 10f
            (25000.0..50000.0).contains(distance) -> 9f
            (50000.0..100000.0).contains(distance) -> 8f
            (100000.0..200000.0).contains(distance) -> 7f
            (200000.0..500000.0).contains(distance) -> 6f
            (500000.0..1000000.0).contains(distance) -> 5f
            (1000000.0..2000000.0).contains(distance) -> 4f
            else -> 3f
        }


    }
}
