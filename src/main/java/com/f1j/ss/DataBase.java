package com.f1j.ss;

/**
 * A database range for the database functions and for filtering, as made by
 * Book.createDatabase. The calc engine supplies the implementation.
 */
public interface DataBase
{
}
