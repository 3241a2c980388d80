package com.solmetix.android.driveAndSpeak;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Started by BtService when the charger is unplugged with Bluetooth still on and auto_close_bt
 * false. Yes switches Bluetooth off; No leaves it on. Both close the dialog.
 */
public class YesNoDialogActivity extends Activity implements View.OnClickListener{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.yes_no_dialog);

		((TextView)findViewById(R.id.title)).setText("Close Bluetooth?");
		findViewById(R.id.positiveButton).setOnClickListener(this);
		findViewById(R.id.negativeButton).setOnClickListener(this);
	}

	public void onClick(View v) {
		if(v.getId() == R.id.positiveButton){
			BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			// A null adapter means the device has no Bluetooth.
			if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()){
				mBluetoothAdapter.disable();
			}
		}
		finish();
	}
}
