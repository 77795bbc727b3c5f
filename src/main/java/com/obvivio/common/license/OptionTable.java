/*
 * Plain record pairing an option's text name with its integer code and a dropped flag.
 */
package com.obvivio.common.license;

public class OptionTable {
	public String stringvalue;
	public int enumvalue;
	public boolean isdropped;
}
