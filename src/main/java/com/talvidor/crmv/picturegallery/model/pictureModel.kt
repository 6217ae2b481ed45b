/*
 * Holds one picture's URI string plus its selection flag and selection order.
 */
package com.talvidor.crmv.picturegallery.model

public class pictureModel(url: String) {

    // URI
    public var urlStr: String
    public var isSelected: Boolean = false
    public var selectedIndex: Int = -1

    init {
        this.urlStr = url
    }
}
