package com.f1j.calc;

/**
 * The engine's solver for the internal rate of return of cash flows at irregular dates. The
 * engine keeps one; nothing asks it to solve yet.
 */
class XirrSolver {
}
