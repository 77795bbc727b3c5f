package com.f1j.calc;

import com.f1j.ss.filter.FilterProducer;

/**
 * The filter producer the engine hands out for filtering a range.
 */
class FilterRange implements FilterProducer {
}
