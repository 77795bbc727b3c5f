package com.f1j.chart;

/**
 * The controller source of a chart controller that has no host: a chart model of its own tells
 * nobody of what its controller does.
 */
public class ControllerSourceAdapter
{
}
