/*
 * Lets the user connect to and disconnect from a paired Bluetooth device whose name equals
 * circuitName, then hands over to MainActivity. A click on BT runs disconnectBluetooth when the
 * shared socket is connected and tryConnect otherwise. tryConnect looks up the bonded device and
 * opens an RFCOMM socket; on success MainActivity starts DELAY ms later. Socket and the status id
 * Cnnt are static so MainActivity reads and writes through them after this activity finishes.
 */
package com.prinotro.apix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

public class ConnectActivity extends Activity implements View.OnClickListener {

	TextView Go ;
	Button BT ;
	private BluetoothAdapter celbt= BluetoothAdapter.getDefaultAdapter();
	/**
	 * Stays null until findMyCircuit finds a match and is never reset, so on this instance a
	 * device found once stays chosen for later attempts.
	 */
	BluetoothDevice MyCkt = null;
	String circuitName = "HC-06";
	/**
	 * Null until the first connect and again after disconnectBluetooth; MainActivity sends and
	 * receives through it.
	 */
	public static BluetoothSocket Socket = null;
	/**
	 * String resource id that MainActivity shows. Every branch of tryConnect sets it before
	 * MainActivity starts; it is 0 when the system restores MainActivity in a new process.
	 */
	public static int Cnnt;
	private static final long DELAY = 700;
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_connect);
		BT = findViewById(R.id.bt);
		Go = findViewById(R.id.go);
		BT.setOnClickListener(this);
		Go.setOnClickListener(this);
		Go.setVisibility(View.GONE);
		
		// A socket still open from an earlier visit shows Go and the on button, so the user can go
		// back to MainActivity without reconnecting.
		if(Socket != null && Socket.isConnected()){
			Go.setVisibility(View.VISIBLE);
			BT.setBackgroundResource(R.drawable.button_bluetooth_on);
		}
	}
	
	void tryConnect(){
		BT.setBackgroundResource(R.drawable.button_bluetooth_on);
		// Runs before the MyCkt check because MyCkt is set only there.
		findMyCircuit();
		if(celbt.isEnabled()){
			if(MyCkt != null)
				connect(MyCkt);
			else {
				Cnnt = R.string.Vinculado;
				finish();
				startActivity(new Intent(this, MainActivity.class));
			}
		} else {
			Cnnt = R.string.Encendido;
			finish();
			startActivity(new Intent(this, MainActivity.class));
		}
	}
	
	/**
	 * Walks the bonded set until a name equals circuitName; when the set is null or runs out, it
	 * returns with MyCkt unchanged. Calling equals on circuitName keeps a device with a null name
	 * from throwing.
	 */
	private void findMyCircuit(){
		Set<BluetoothDevice> pairedDevices = celbt.getBondedDevices();
	    if (pairedDevices != null) {
	        Iterator<BluetoothDevice> iterator = pairedDevices.iterator();
	        BluetoothDevice deviceFind;
	 
	        do {
	            if (!iterator.hasNext()) {
	                return; 
	            }
	            deviceFind = iterator.next();
	        } while (!circuitName.equals(deviceFind.getName()));
	 
	        MyCkt = deviceFind;
	    }
		
	}
	
	protected void connect(BluetoothDevice device){
		try {
			Socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
	        // connect blocks the calling thread, the UI thread when reached from onClick, until it
	        // succeeds or throws.
	        Socket.connect();
	        Cnnt = R.string.Connected;

	        // onFinish runs once DELAY has passed and swaps this screen for MainActivity.
	        new CountDownTimer(DELAY, DELAY) {
	            @Override
	            public void onTick(long l) {}
	             
	            public void onFinish() {
	            	finish();
	            	startActivity(new Intent(ConnectActivity.this, MainActivity.class));
	            }
	        }.start();
		} catch (IOException e) {
			// Socket stays assigned but closed, so the next click on BT retries with a new one.
			try {
				Socket.close();
			} catch (IOException ignore) {}
			Toast.makeText(this, getString(R.string.Timeoff), Toast.LENGTH_LONG).show();
			BT.setBackgroundResource(R.drawable.button_bluetooth_off);
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onClick(View who) {
		if(who.equals(BT)){
			if (Socket != null){
				if (Socket.isConnected()){
					disconnectBluetooth();
				} else {
					tryConnect();
				}
			} else {
				tryConnect();
			}
		} else if(who.equals(Go)){
			Go.setVisibility(View.GONE);
			finish();
			startActivity(new Intent(this, MainActivity.class));
		}
	}

	/**
	 * The output stream is closed before the socket, and Socket becomes null only when both closes
	 * succeed; after an IOException it stays non-null and the next click goes by isConnected.
	 */
	private void disconnectBluetooth(){
		BT.setBackgroundResource(R.drawable.button_bluetooth_off);
		Go.setVisibility(View.GONE);
		if (Socket != null) {
		    try {
		        Socket.getOutputStream().close();
		        Socket.close();
		        Socket = null;
		    } catch (IOException ignore) {}
		}
		
	}
	
}
