package com.talvidor.crmv.util

/**
 * 媒体选择工具。The only use (FieldEditActivity) constructs it and calls nothing on it.
 */
class SelectMediaUtil
