/*
 * Polls the connected device over ConnectActivity.Socket from a background ThreadApix, shows the
 * resulting state and lets a button send lamp on or off commands. Every PERIODO_PROCESO ms
 * actualizar sends "d400#", echoes replies back until the exchange ends, maps the last reply to an
 * index into R.array.states and posts the text to the UI thread. A "d420#" reply can start
 * NotificationService, whose intent can later turn the lamp off. ThreadApix starts only when the
 * socket is connected at onCreate, and onPause, onResume and onDestroy pause, resume and stop it.
 */
package com.prinotro.apix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MainActivity extends Activity implements View.OnClickListener {

	RelativeLayout LedR , LedV;
	TextView Pantalla ;
	Button Butt ;
	/**
	 * Static, so the polling interval holds across MainActivity instances; starting at 0 makes the
	 * first call poll.
	 */
	private static long ultimoProceso = 0;
	private static int PERIODO_PROCESO = 5000,
					   PERIODO_LED = 300;
	final long FAST = 100, SLOW = 500;
	/**
	 * Time of the last notification, or of the first "d420#" after noti was cleared; static like
	 * noti.
	 */
	static long notificacion;
	int notiCount = 0;
	/**
	 * lampOn holds the lamp state across instances so onCreate draws the matching button.
	 */
	static boolean noti = false, lampOn = false;
	Boolean lV=false, lR=false;
	char holis = 0;
	private long proLed = 0;
	private ThreadApix thread = new ThreadApix();
	/**
	 * Index into R.array.states: 0 until a reply is matched, then 1 to 6; an unmatched reply keeps
	 * the previous value.
	 */
	int state = 0;
	String buffer = "";
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		Butt = findViewById(R.id.butt);
		Pantalla = findViewById(R.id.status);
		LedR = findViewById(R.id.ledr);
		LedV = findViewById(R.id.ledv);
		Butt.setOnClickListener(this);
		Pantalla.setOnClickListener(this);
		if (ConnectActivity.Cnnt != 0)
			Pantalla.setText("  " + getString(ConnectActivity.Cnnt));
		if (ConnectActivity.Socket != null && ConnectActivity.Socket.isConnected()){
			if (lampOn){
				Butt.setBackgroundResource(R.drawable.button_lamp_on);
			}else {
				Butt.setBackgroundResource(R.drawable.button_lamp_off);
			}
			//Ejecutando el thread
			thread.start();
		} 
	}

	/**
	 * Runs on ThreadApix, so the blocking socket reads stay off the UI thread; screen changes go
	 * through runOnUiThread.
	 */
	void actualizar(){
		long ahora = System.currentTimeMillis();
		// Example: with ultimoProceso at 10000, a call at 15000 does nothing since 15000 is not
		// below 15000, while one at 15001 polls.
		if (ultimoProceso + PERIODO_PROCESO < ahora){
			Boolean finish = false;
			sendData("d400#");
			buffer = receiveData();
			// Each reply is echoed back until the device answers "d401#", the read fails (a reply
			// without '#') or the thread is stopped. buffer then holds the last reply before it, and
			// that reply picks state.
			while(!finish && thread.corriendo){
				sendData(buffer);
				String reply = receiveData();
				if(reply.equals("d401#") || !reply.endsWith("#")){
					finish = true;
				}
				else
					buffer = reply;
			}
			if(buffer.equals("d410#"))
				state = 1;
			else if(buffer.equals("d420#")){
				state = 2;
				// The first "d420#" only stamps the time and sets noti. Later ones start
				// NotificationService when more than 693333 ms have passed since the last stamp;
				// after the third, notiCount returns to 0 and noti is cleared, so the next "d420#"
				// starts a new cycle.
				if(noti){
					if (notificacion + 693333L < ahora) {
						sendData("d402#");
						Intent notiIntent = new Intent(this, NotificationService.class);
						startService(notiIntent);
						notificacion = ahora;
						notiCount++;
						if(notiCount == 3){
							notiCount = 0;
							noti = false;
						}
					}
				}
				else{
					notificacion = System.currentTimeMillis();
					noti = true;
				}
			}
			else if(buffer.equals("d430#"))
				state = 3;
			else if(buffer.equals("d440#"))
				state = 4;
			else if(buffer.equals("d422#"))
				state = 5;
			else if(buffer.equals("d423#"))
				state = 6;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// An "Apagar" value of 1 comes from the intent NotificationService attaches on
					// its third notification. It is taken out once done, so the lamp can go on again.
					Bundle extras = getIntent().getExtras();
					if (extras != null){
						if (extras.getInt("Apagar") == 1){
							getIntent().removeExtra("Apagar");
							Butt.setBackgroundResource(R.drawable.button_lamp_off);
							lampOn = false;
							sendData("d402#");
						}
					}
					// state indexes the array directly, so R.array.states needs at least seven
					// entries.
					Pantalla.setText("  " + getResources().getStringArray(R.array.states)[state]);
				}
			});
			// Stamped with ahora from before the exchange, so the next poll is timed from when
			// this one began, not when it ended.
			ultimoProceso = ahora;
		}
	}
	
	void correcto(){
		long ahora = System.currentTimeMillis();
		if (proLed + PERIODO_LED < ahora){
			if(lV){
				LedV.setBackgroundResource(R.drawable.led_verde_off);
				lV = false;
			} else {
				LedV.setBackgroundResource(R.drawable.led_verde_on);
				lV = true;
			}
			proLed = ahora;
		}
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onClick(View who) {
		// Clicks do nothing unless the shared socket is connected, and only Butt has an effect.
		if(ConnectActivity.Socket !=null && ConnectActivity.Socket.isConnected()){
			if(who.equals(Butt)){
				if(lampOn){
					Butt.setBackgroundResource(R.drawable.button_lamp_off);
					lampOn = false;
					sendData("d402#");
				} else {
					Butt.setBackgroundResource(R.drawable.button_lamp_on);
					lampOn = true;
					sendData("d403#");
				}
			}
		}
		
	}
	
	/**
	 * Back finishes this screen and reopens ConnectActivity; super still handles the key
	 * afterwards.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			startActivity(new Intent(this, ConnectActivity.class));
			break;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * A failed write is only logged, so callers carry on as if the string had been sent.
	 */
	private void sendData(String c) {
	    try {
	            OutputStream outStream = ConnectActivity.Socket.getOutputStream();
	            outStream.write(c.getBytes());
	    } catch (IOException e) {
	        Log.e("ApiX", ""+ e.getMessage());
	    }
	}
	
	/**
	 * Scans reads of up to 32 bytes for a frame that starts with 'd' and ends with '#', and returns
	 * it with the '#'. A frame may go on in the next read. On IOException or end of stream it
	 * returns the partial text and sends "d400#".
	 */
	public String receiveData()
	{
		char c = '\0';
		String frame = "";
		int i, j = 0, n;
		byte[] bf = new byte[32];
		try {
			InputStream inStream = ConnectActivity.Socket.getInputStream();
			n = inStream.read(bf);
			if (n < 0) throw new EOFException();
			// Leaves i and j at the first 'd'. With no 'd', i ends at n, so unless the last byte
			// was '#' the loop below starts with a fresh read.
			for(i = 0 ; i < n ; i++){
				c = (char) bf[i];
				if(c=='d'){
					j = i;
					break;
				}
			}
			while(c != '#'){
				if(i >= n){
					n = ConnectActivity.Socket.getInputStream().read(bf);
					if (n < 0) throw new EOFException();
					// j stays where the frame's 'd' was, counted back from the new read.
					if (!frame.isEmpty()) j -= i;
					i = 0;
				}
				c = (char) bf[i];
				frame = frame + c;
				i++;
				// A frame longer than five characters from its 'd' is dropped, and scanning jumps
				// to the next 'd', reading again when the buffer runs out. For "d410#" i - j
				// reaches exactly 5 at the '#', so a five-character frame is kept.
				if(i - j > 5){
					frame = "";
					while(i < n){
						try {
							c = (char) bf[i];
							if(c == 'd'){
								j = i;
								break;
							} else if (i == n - 1) {
								n = ConnectActivity.Socket.getInputStream().read(bf);
								if (n < 0) throw new EOFException();
								i=-1;
							}
							i++;
						} catch (IOException e) {
							Log.e("ApiX", "" + e.getMessage());
							break;
						}
					}
				}
			}
			return frame;
		} catch (IOException e) {
			Log.e("ApiX", "" + e.getMessage());
			sendData("d400#");
			return frame;
		}
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// pausar only sets a flag, so a poll already running, with its blocking reads, finishes
		// before the thread waits.
		thread.pausar();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		thread.reanudar();
	}
	
	@Override
	protected void onDestroy() {
		// detener clears corriendo and wakes a paused thread so run can leave its loop; it does
		// not interrupt a read in progress.
		thread.detener();
		super.onDestroy();
	}
	
	//=============THREADS=====================================================================================
	class ThreadApix extends Thread {
		private boolean pausa;
		/**
		 * Also read by actualizar, whose echo loop stops once detener clears it.
		 */
		private boolean corriendo;
		
		public synchronized void pausar() {
			pausa = true;
		}
		
		public synchronized void reanudar() {
			pausa = false;
			notify();
		}
		
		public synchronized void detener() {
			corriendo = false;
			if (pausa) {
				reanudar();
			}
		}
		
		@Override
		public void run() {
			corriendo = true;
			while(corriendo){
				actualizar();
				synchronized (this) {
					// The wait comes after each actualizar, so a pause takes effect between polls
					// and reanudar's notify ends it. Between polls actualizar returns at once, so
					// the loop keeps calling it until PERIODO_PROCESO has passed.
					while (pausa) {
						try {
							wait();
						} catch (Exception e) {}
					}
				}
			}
		}
	}
	
	class ThreadApixL extends Thread {
		private boolean pausa;
		private boolean corriendo;
		
		public synchronized void pausar() {
			pausa = true;
		}
		
		public synchronized void reanudar() {
			pausa = false;
			notify();
		}
		
		public synchronized void detener() {
			corriendo = false;
			if (pausa) {
				reanudar();
			}
		}
		
		@Override
		public void run() {
			corriendo = true;
			while(corriendo){
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						correcto();
					}
				});
				synchronized (this) {
					while (pausa) {
						try {
							wait();
						} catch (Exception e) {}
					}
				}
			}
		}
	}
	//============ FIN THREADS================================================================================
}
