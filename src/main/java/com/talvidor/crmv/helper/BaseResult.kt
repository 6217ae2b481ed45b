package com.talvidor.crmv.helper

/**
 * 翻译数据接口的外层结果（fastjson 解析）：hasNext 为 false 时 next 是 DataResult 的 JSON 文本
 */
class BaseResult {
    var hasNext: Boolean = false
    var next: String = ""
}
