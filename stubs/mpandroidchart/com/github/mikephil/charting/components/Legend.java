/*
 * Stand-in for MPAndroidChart 3.x (com.github.mikephil.charting), which no registry here serves.
 * The legend: when enabled, the chart draws each data set's colour and label below the chart.
 */
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
