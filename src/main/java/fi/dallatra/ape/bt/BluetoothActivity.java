/*
 * Builds its screen in code and keeps two parallel lists in step: the adapter holds the row labels
 * and addresses holds the matching MAC addresses, so a tapped row's position indexes straight into
 * addresses. fillList rebuilds both from scratch, first from onCreate and again when the connect
 * permission request is answered, so the second fill replaces the first rather than adding to it.
 */
package fi.dallatra.ape.bt;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Lets the user pick a paired Bluetooth device, or no device at all. The purpose label comes in
 * EXTRA_QUERY_DEVICE_TYPE; on a pick the result is RESULT_OK with the MAC address in
 * RESULT_DEVICE_ADDRESS, "" for the "no printer" row. Back leaves RESULT_CANCELED.
 */
public class BluetoothActivity extends AppCompatActivity {

	public static final String EXTRA_QUERY_DEVICE_TYPE = "BluetoothActivity.EXTRA_QUERY_DEVICE_TYPE";
	public static final String RESULT_DEVICE_ADDRESS = "BluetoothActivity.RESULT_DEVICE_ADDRESS";

	private static final int REQUEST_CONNECT_PERMISSION = 1;

	private final Logger log = Logger.getLogger("BluetoothActivity");
	/**
	 * Index-aligned with the adapter's rows; after any fill, row 0 is the "" entry for no device.
	 */
	private final List<String> addresses = new ArrayList<>();
	private ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 16 dp converted to pixels for this display, e.g. 32 px at a density of 2.0.
		int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(pad, pad, pad, pad);

		TextView label = new TextView(this);
		String purpose = getIntent().getStringExtra(EXTRA_QUERY_DEVICE_TYPE);
		// Falls back to the activity title when the caller gives no purpose label.
		label.setText(purpose != null ? purpose : getTitle());
		label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		root.addView(label);

		ListView list = new ListView(this);
		adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position is valid here because fillList adds a label and its address
				// together for each row.
				String address = addresses.get(position);
				log.info("Selected BT device: '" + address + "'");
				setResult(RESULT_OK, new Intent().putExtra(RESULT_DEVICE_ADDRESS, address));
				finish();
			}
		});
		// A height of 0 with weight 1 lets the list take all the height the label leaves.
		root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(root);

		// On Android 12 and later the paired devices can be read only with BLUETOOTH_CONNECT. The
		// list shows "no printer" alone until the permission is granted.
		if (Build.VERSION.SDK_INT >= 31
				&& checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
			// The answer arrives later in onRequestPermissionsResult, after the fillList call
			// below has already run.
			requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT}, REQUEST_CONNECT_PERMISSION);
		}
		fillList();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Refills whether or not the permission was granted; fillList checks it again, so a denial
		// leaves only the no-printer row.
		if (requestCode == REQUEST_CONNECT_PERMISSION)
			fillList();
	}

	/**
	 * Clearing both lists first keeps them the same length across repeated fills.
	 */
	private void fillList() {
		adapter.clear();
		addresses.clear();
		adapter.add("Ei tulostinta");
		addresses.add("");

		BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
		if (bt == null) {
			log.info("No Bluetooth on this device");
		} else if (Build.VERSION.SDK_INT < 31
				|| checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
			try {
				for (BluetoothDevice device : bt.getBondedDevices()) {
					String devName = device.getName();
					// A device whose name cannot be read shows as "?", with its address on a
					// second line.
					adapter.add((devName != null ? devName : "?") + "\n" + device.getAddress());
					addresses.add(device.getAddress());
				}
			} catch (SecurityException e) {
				// A refused read keeps the rows added so far, at least the no-printer row.
				log.error("Bonded devices: " + e.getMessage());
			}
		}
		adapter.notifyDataSetChanged();
	}
}
