/*
 * Lists the display styles a workbench card can declare, including PROPORTION.
 */
package com.talvidor.crmv.viewModels

enum class WorkbenchItemStyle {
    PLAIN,
    LIST,
    PROPORTION,
    BAR_CHART, LINE_CHART, FUNNEL_CHART,
    WEB_CHART
}
