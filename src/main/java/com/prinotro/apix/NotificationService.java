/*
 * Posts a notification with sound, vibration and lights on each start, counting starts in the
 * static Nnoti. The text shows an entry of R.array.notify followed by "/3", and tapping it opens
 * MainActivity with an "Apagar" extra. After the third start Nnoti wraps to 0. Every post uses one
 * id, so each replaces the last, and onDestroy removes it.
 */
package com.prinotro.apix;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class NotificationService extends Service {
	private NotificationManager nm;
	private static int Nnoti = 0;
	private final static int ID_NOTIFICATION_CREAR = 1;
	private int Apagar = 0;
	
	@Override
    public void onCreate() {
        nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intenc, int flags, int idArranque) {
    	int icono = R.drawable.ic_launcher;
    	CharSequence textoEstado = "Apix";
    	long hora = System.currentTimeMillis();
    	Notification notificacion = new Notification(icono, textoEstado, hora);
    	
    	// Defaults
    	notificacion.defaults |= Notification.DEFAULT_SOUND;
    	notificacion.defaults |= Notification.DEFAULT_VIBRATE;
    	notificacion.defaults |= Notification.DEFAULT_LIGHTS;
    	
		Intent intent = new Intent(this, MainActivity.class);
		// The third start sets Apagar to 1, which makes MainActivity turn the lamp off; the others
		// set it back to 0.
		Nnoti++;
		if(Nnoti == 3)
			Apagar = 1;
		else
			Apagar = 0;
		intent.putExtra("Apagar", Apagar);
		
    	// With request code 0 and FLAG_UPDATE_CURRENT one PendingIntent is reused and its extras
    	// are replaced, so the shown notification carries the Apagar value set just above.
    	PendingIntent intencionPendiente = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    	
    	CharSequence titulo = "El sistema se apagará";
    	// Nnoti is 1 to 3 here, so R.array.notify needs at least four entries, and index 0 is not
    	// shown.
    	CharSequence descrip = "Notificación " + getResources().getStringArray(R.array.notify)[Nnoti] +"/3";
    	notificacion.setLatestEventInfo(this, titulo, descrip, intencionPendiente);
    	
    	nm.notify(ID_NOTIFICATION_CREAR, notificacion);
    	
    	if(Nnoti == 3){
    		Nnoti = 0;
    	}
        // START_STICKY asks the system to restart the service if its process is killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent arg0) {
       return null;
    }
    
    @Override
    public void onDestroy() {
       nm.cancel(ID_NOTIFICATION_CREAR);
    }
}
