package com.telverel.equiview;

import android.app.Activity;

/**
 * The screen that Login opens for the Photo Sender edition; the EquiView edition never opens it.
 */
public class PhotoPreview extends Activity
{
}
