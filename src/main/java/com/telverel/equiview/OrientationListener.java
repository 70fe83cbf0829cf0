/*
 * Declares callbacks for three float angles and for which side is up.
 */
package com.telverel.equiview;

public interface  OrientationListener
{
    public void onOrientationChanged (float azimuth, float pitch, float roll);
    public void onTopUp ();
    public void onBottomUp ();
    public void onLeftUp ();
    public void onRightUp ();
}
