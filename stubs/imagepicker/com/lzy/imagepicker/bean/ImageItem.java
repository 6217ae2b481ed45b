/*
 * Stand-in for ImagePicker (com.lzy.imagepicker), which no registry here serves. One picked image,
 * handed back as a Serializable list in the "extra_result_items" result extra; path is the image
 * file's path on the device.
 */
package com.lzy.imagepicker.bean;

import java.io.Serializable;

public class ImageItem implements Serializable {
    public String path;
}
