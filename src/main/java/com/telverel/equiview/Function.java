package com.telverel.equiview;

import android.app.Activity;

/**
 * The screen that Login opens for the other editions; the EquiView edition never opens it.
 */
public class Function extends Activity
{
}
