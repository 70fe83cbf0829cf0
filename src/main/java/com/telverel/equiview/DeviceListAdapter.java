package com.telverel.equiview;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows DeviceScan's receivers. It keeps its own copy, since the search refills DeviceScan's list
 * off the UI thread.
 */
public class DeviceListAdapter extends ArrayAdapter<String>
{
	public DeviceListAdapter (Context context, List<String> items)
	{
		super (context, android.R.layout.simple_list_item_1, new ArrayList<String> (items));
	}
}
