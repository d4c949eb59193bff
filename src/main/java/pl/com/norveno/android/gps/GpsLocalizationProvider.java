/*
 * Runs GPS reading for one GpsComponent through a bound GPSService and tracks progress as STOPPED,
 * START_READING or READING. startReading ends any earlier session, creates a fresh
 * ServiceConnection and binds from a background thread. Once bound, the service starts reading the
 * component and the status becomes READING. stopReading marks the status STOPPED, unbinds and
 * stops the service. Status and the current connection change under this object's monitor, so a
 * stop can cancel a bind that has not happened yet.
 */
package pl.com.norveno.android.gps;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.app.DialogFragment;

import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.gps.dialogs.GpsComponentConfigDialogFeedback;
import pl.com.norveno.android.libs.gps.service.GPSService;
import pl.com.norveno.android.libs.gps.service.GpsComponent;

public class GpsLocalizationProvider {
    
    static final boolean DEBUG = false;
    static final String TAG = GpsLocalizationProvider.class.getSimpleName();

    private Context ctx;

    public static enum Status {
        STOPPED, START_READING, READING
    };

    private Status status;

    private GpsComponent gpsComponent;

    private GPSService gpsService;
    private ServiceConnection mConnection = null;

    public GpsLocalizationProvider(Context ctx, GpsComponent gpsComponent) {
        this.ctx = ctx;
        this.status = Status.STOPPED;
        this.gpsComponent = gpsComponent;
    }
    
    public boolean inReadingStatus() {
    	return status == Status.READING;
    }
    
    public boolean inStartReadingStatus() {
    	return status == Status.START_READING;
    }
    
    public boolean inStoppedStatus() {
    	return status == Status.STOPPED;
    }
    
    private void setStatus(Status status) {
    	this.status = status;
    	
    }

    public GpsComponent getGpsComponent() {
        return gpsComponent;
    }

    /**
     * Stops the old component's own reading before the swap; it does not restart reading with the
     * new one.
     */
    public void setGpsComponent(GpsComponent gpsComponent) {
        this.gpsComponent.stopReading();
        this.gpsComponent = gpsComponent;
    }

    public boolean hasConfig() {
    	return gpsComponent.hasConfig();
    }

    public boolean isConfigured() {
    	return gpsComponent.isConfigured();
    }

    public DialogFragment getConfigDialog(GpsComponentConfigDialogFeedback dismissFeedback) {
    	return gpsComponent.getConfigDialog(ctx, dismissFeedback);
    }
    
    public boolean readGpsData() {
    	return gpsService != null && gpsService.isReadingGPS();
    }
    
    /**
     * Dereferences gpsService directly, so call it only while readGpsData returns true.
     */
    public GpsPacketData getLastGpsPacket() {
    	return gpsService.getLastGpsPacket();
    }

    public void startReading() {

        synchronized (this) {

        	// stopReading re-enters the same monitor, which Java allows, and drops the previous
        	// binding before a new one is made.
        	if(status != Status.STOPPED) {
        		stopReading();
        		
        	}

            this.mConnection = new ServiceConnection() {

                @Override
                public void onServiceConnected(ComponentName className, IBinder service) {
                    // We've bound to GPSService, cast the IBinder and get
                    // the service instance
                    GPSService.LocalBinder binder = (GPSService.LocalBinder) service;
                    gpsService = binder.getService();
                    // Reads whichever component is current when the connection arrives, not the
                    // one current when startReading was called.
                    gpsService.startReading(gpsComponent);
                    
                    setStatus(Status.READING);
                }

                @Override
                public void onServiceDisconnected(ComponentName className) {
                    gpsService = null;
                }

            };
            
            // Must follow the mConnection assignment above, because the starter captures
            // mConnection when it is constructed.
            GPSServiceStarter gpsStart = new GPSServiceStarter();
            setStatus(Status.START_READING);
            gpsStart.start();

        }
    }
    
    public void stopReading() {
           
    	synchronized (this) {
    		setStatus(Status.STOPPED);
    		
            // Unbinding and stopping the service happen only while a connection exists; the status
            // becomes STOPPED either way.
            if (mConnection != null) {
                ctx.unbindService(mConnection);
                this.mConnection = null;
                ctx.stopService(new Intent(ctx, GPSService.class));
            }
    	}
    	
    }
    
    private class GPSServiceStarter extends Thread  {
        private final ServiceConnection connection = mConnection;

        public GPSServiceStarter() {
        }
        
        @Override
        public void run() {
        	Intent in = new Intent(ctx, GPSService.class);
            // Binds with the connection current when the thread was created, unless a stopReading
            // or a newer startReading has replaced it in between.
            synchronized (GpsLocalizationProvider.this) {
                if (connection != mConnection) {
                    return;
                }
                // BIND_AUTO_CREATE creates the service if it is not running; onServiceConnected
                // then runs later, outside this lock.
                ctx.bindService(in, connection, Context.BIND_AUTO_CREATE);
            }
        }
    }

}
