/*
 * Stand-in for the picturegallery library (com.anhdxy.picturegallery), which no registry here
 * serves. Whether the picker lets the user choose one picture or several.
 */
package com.anhdxy.picturegallery.util;

public enum SelectType {
    SINGLE,
    MULTI
}
