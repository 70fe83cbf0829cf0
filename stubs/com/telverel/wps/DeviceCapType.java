/* Replacement, written for this project, of the maker's sender library (com.telverel.wps), which can't be had. */
package com.telverel.wps;

/**
 * The capabilities that a receiver answers.
 */
public class DeviceCapType
{
	/** The receiver's display depth in bits a pixel. */
	public int CUR_DISP_BPP;
}
