package com.obvivio.util;

import java.util.LinkedHashMap;

/**
 * A map that iterates over its entries in the order their keys were first put.
 */
public class OrderedMap<K,V> extends LinkedHashMap<K,V>
{
}
