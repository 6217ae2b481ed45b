package com.talvidor.crmv.helper

/**
 * 翻译数据（fastjson 解析）：键→译文。fastjson fills this read-only map through its getter.
 */
class DataResult {
    val translateData: MutableMap<String, String> = mutableMapOf()
}
