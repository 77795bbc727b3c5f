package com.f1j.ss.matrix;

/**
 * Intersection rule type where the cells of all intersections are merged.
 */
public interface MergeCellsRule extends IntersectionRule {
}
