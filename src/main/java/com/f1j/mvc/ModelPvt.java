package com.f1j.mvc;

/**
 * The model as its views and the product's own code see it, beside the public interface that a
 * model such as a book or a chart offers.
 */
public interface ModelPvt extends Model
{
}
