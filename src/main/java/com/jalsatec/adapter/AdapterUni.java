/*
 * Backs a ListView with ItemClass rows, where ordinary rows show an icon and a title, and rows
 * with addingId 1 or 2 become spinners for picking the first and second device names. Both
 * spinners draw from the shared devicesList and keep each other current: a pick in one rebuilds
 * the other so that the picked device is hidden there. Clicking any row calls that item's onClick.
 * setDevicesList swaps in a new list and rebuilds whichever spinners exist.
 */
package com.jalsatec.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.jalsatec.R;

import java.util.ArrayList;
import java.util.LinkedList;

public class AdapterUni extends ArrayAdapter<AdapterUni.ItemClass> {


	/**
	 * title and iconId are resource ids, given to setText and setImageResource. addingId 0 gives
	 * an ordinary row, 1 and 2 give the spinner rows, and any other value falls through the switch
	 * to an ordinary row.
	 */
	public static abstract class ItemClass implements View.OnClickListener {
		public int title, iconId, addingId = 0;

		protected ItemClass(int title, int iconId) {
			this.title = title;
			this.iconId = iconId;
		}

		protected ItemClass(int title, int iconId, int addingId) {
			this.title = title;
			this.iconId = iconId;
			this.addingId = addingId;
		}
	}

	/**
	 * These hold the current picks of the two spinners, and the selection listeners overwrite
	 * them.
	 */
	public String firstDevName = "test2", secondDevName = "test3";

	public LinkedList<String> devicesList = new LinkedList<String>();

	private Activity context;

	private LayoutInflater lInflater;

	/**
	 * Each field holds the spinner most recently inflated by getView, or null before one is built,
	 * so that the other spinner's listener can rebuild it.
	 */
	private Spinner curSpinner1 = null, curSpinner2 = null;

	public AdapterUni(Activity context, ListView listView) {
		super(context, R.layout.adapter_main_item, new ArrayList<ItemClass>());
		this.context = context;
		constructorCom(context, listView);
	}

	public AdapterUni(Activity context, ListView listView, String firstDevName, String secondDevName, LinkedList<String> devicesList) {
		super(context, R.layout.adapter_main_item, new ArrayList<ItemClass>());
		this.context = context;
		this.firstDevName = firstDevName;
		this.secondDevName = secondDevName;
		this.devicesList = devicesList;
		constructorCom(context, listView);
	}

	private void constructorCom(Activity context, ListView listView) {
		lInflater = context.getLayoutInflater();

		listView.setAdapter(this);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Implementations receive null rather than the clicked row's View, so they must
				// not rely on the argument.
				getItem(position).onClick(null);
			}
		});
	}



	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemClass curItem = getItem(position);

		// Spinner rows use their own layouts and skip the icon and title row below.
		if(curItem.addingId > 0) {
			switch(curItem.addingId) {
				case 1:
					final View view1 = lInflater.inflate(R.layout.spinner_layout_first, null, false);

					view1.setClickable(false);

					final Spinner spinner1 = view1.findViewById(R.id.settings_spinner_first);
					// The spinner is stored before the listener is set, so a later pick in spinner
					// 2 can refill this one.
					curSpinner1 = spinner1;
					makeSpinner(spinner1, firstDevName, secondDevName);
					spinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

						@Override
						public void onItemSelected(AdapterView<?> parent, View view,
												   int position, long id) {
							// For example, with devicesList [A, B, C], picking B here refills
							// spinner 2 as [A, C], unless B is the "none" or "demo" string.
							firstDevName = (String) spinner1.getSelectedItem();
							if(curSpinner2 != null) {
								makeSpinner(curSpinner2, secondDevName, firstDevName);
							}
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {
						}
					});

					return view1;
				case 2:
					final View view2 = lInflater.inflate(R.layout.spinner_layout_sec, null, false);

					view2.setClickable(false);

					final Spinner spinner2 = view2.findViewById(R.id.settings_spinner_second);
					curSpinner2 = spinner2;
					makeSpinner(spinner2, secondDevName, firstDevName);
					spinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

						@Override
						public void onItemSelected(AdapterView<?> parent, View view,
												   int position, long id) {
							secondDevName = (String) spinner2.getSelectedItem();
							if(curSpinner1 != null) {
								makeSpinner(curSpinner1, firstDevName, secondDevName);
							}
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {
						}
					});

					return view2;
			}
		}

		// convertView is ignored, so every call inflates a new row.
		View view = lInflater.inflate(R.layout.adapter_main_item, null, false);

		ImageView icon = view.findViewById(R.id.adapter_main_item_icon);
		icon.setImageResource(curItem.iconId);

		TextView title = view.findViewById(R.id.adapter_main_item_title);
		title.setText(curItem.title);

		return view;
	}



	public void setDevicesList(LinkedList<String> devicesList) {
		// Copying the list means later changes by the caller do not reach the spinners until this
		// method is called again.
		this.devicesList = new LinkedList<String>(devicesList);
		if(curSpinner1 != null) {
			makeSpinner(curSpinner1, firstDevName, secondDevName);
		}
		if(curSpinner2 != null) {
			makeSpinner(curSpinner2, secondDevName, firstDevName);
		}
	}



	/**
	 * Reuses the spinner's ArrayAdapter or installs a new one, then refills it and selects
	 * curDevice. For example, with devicesList [A, B, C], curDevice D and anotherDevice B, the
	 * adapter gets [D, A, C] and position 0. With curDevice B and anotherDevice A, it gets [B, C]
	 * and position 0.
	 */
	private void makeSpinner(Spinner spinner, String curDevice, String anotherDevice) {
		SpinnerAdapter spinnerAdapter = spinner.getAdapter();
		ArrayAdapter<String> adapter;

		if(spinnerAdapter != null && spinnerAdapter instanceof ArrayAdapter<?>) {
			adapter = (ArrayAdapter<String>)spinnerAdapter;
		} else {
			adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, new ArrayList<String>());
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);
		}

		adapter.clear();
		// A current device that is missing from devicesList is still put first and selected at
		// position 0, so the selection never silently moves to another device.
		if(devicesList.indexOf(curDevice) < 0) {
			adapter.add(curDevice);
		}

		// This starts at 0 when curDevice was prepended and at -1 otherwise.
		int position = adapter.getCount() - 1;
		// These come from string resources and are compared with equals, so the other spinner's
		// pick is hidden only when it matches neither.
		String noneString = context.getString(R.string.device_none), demoString = context.getString(R.string.device_demo);

		for (String device : devicesList) {
			// The device chosen in the other spinner is hidden, unless it is "none" or "demo"
			if (anotherDevice.equals(noneString) || anotherDevice.equals(demoString) || !device.equals(anotherDevice)) {
				adapter.add(device);
				if (device.equals(curDevice))
					position = adapter.getCount() - 1;
			}
		}

		// position stays -1 only when curDevice is hidden as the other spinner's choice.
		if(position >= 0) {
			spinner.setSelection(position);
		}
	}
}
