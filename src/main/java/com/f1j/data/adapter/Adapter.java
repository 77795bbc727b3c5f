package com.f1j.data.adapter;

/**
 * The adapter of a book's data sources, through which they are reached from outside the book.
 */
public class Adapter
{
}
