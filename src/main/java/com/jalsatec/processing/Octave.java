/*
 * One band: inclusive low and high bin indices and its centre frequency.
 */
package com.jalsatec.processing;

public class Octave {
    public int low;
    public int high;
    public double central;
}
