package pl.com.norveno.android.libs.mlasextension.maptools.measurementtool;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Vibrator;

import pl.com.norveno.android.libs.mlas.commons.AppProperties;
import pl.com.norveno.android.libs.mlas.dialogs.MeasurementToolSettingsDialog;

public class HapticFeedback {
	
	/**
	 * Each event maps to one fixed NotificationDefinition in notify.
	 */
	public enum NotificationEvents {
		NEW_MEASURE_POINT,
		NEW_AVERAGED_POINT,
		NEW_BASE_POINT,
		NEW_TEMP_POINT,
	}
	
	private class NotificationDefinition {
		public final long[] vibrationPattern;
		public final float duration;
		public final float freqOfTone;
		
		private byte[] toneBytes;
		
		public byte[] getToneBytes() {
			return toneBytes;
		}

		public void setToneBytes(byte[] toneBytes) {
			this.toneBytes = toneBytes;
		}

		public NotificationDefinition(long[] vibrationPattern, float soundDuration, float freqOfTone) {
			this.vibrationPattern = vibrationPattern;
			this.duration = soundDuration;
			this.freqOfTone = freqOfTone;
		}
	}

	/**
	 * Vibration patterns follow Vibrator timing: first entry is the delay before starting, second
	 * the vibration length in milliseconds.
	 */
	private NotificationDefinition measurePointDef = new NotificationDefinition(
			new long[] {0, 150},
			0.5f, 659.255f);
	
	private NotificationDefinition averagedPointDef = new NotificationDefinition(
			new long[] {0, 50},
			0.1f, 329.628f);

	private NotificationDefinition basePointDef = new NotificationDefinition(
			new long[] {0, 100},
			0.35f, 493.883f);
	
	// Only sound
	private NotificationDefinition tempPointDef = new NotificationDefinition(
			new long[] {0, 0},
			0.05f, 1318.51f);

	private final Context context;
	
	private static final int SAMPLE_RATE = 8000;
	
	public HapticFeedback(Context context) {
		this.context = context;
		
		// Tones are built once here so each notify call only plays prebuilt bytes.
		generateTones();
	}
	
	private String[] getEnabledNotifications() {
		return AppProperties.getInstance().getMeasurementToolNotifications();
	}
	
	private boolean isSoundEnabled() {
		final String[] notifications = getEnabledNotifications();
		if (notifications != null) {
			for (String ntf: notifications) {
				if (ntf.equals(MeasurementToolSettingsDialog.MeasurementFeedback.SOUND.toString())) return true; 
			}
		}
		return false;
	}

	private boolean isVibrateEnabled() {
		final String[] notifications = getEnabledNotifications();
		if (notifications != null) {
			for (String ntf: notifications) {
				if (ntf.equals(MeasurementToolSettingsDialog.MeasurementFeedback.VIBRATE.toString())) return true; 
			}
		}
		return false;
	}
	
	/**
	 * Every definition must get tone bytes before playSound runs, since the player reads them
	 * directly.
	 */
	private void generateTones() {
		measurePointDef.setToneBytes(genSnd(measurePointDef));
		averagedPointDef.setToneBytes(genSnd(averagedPointDef));
		basePointDef.setToneBytes(genSnd(basePointDef));
		tempPointDef.setToneBytes(genSnd(tempPointDef));
	}

	/**
	 * Vibration and sound are checked independently, so either, both or neither may fire per
	 * event.
	 */
	public void notify(NotificationEvents event) {
		switch (event) {
		case NEW_AVERAGED_POINT:
			vibrate(averagedPointDef);
			playSound(averagedPointDef);
			break;
		case NEW_MEASURE_POINT:
			vibrate(measurePointDef);
			playSound(measurePointDef);
			break;
		case NEW_BASE_POINT:
			vibrate(basePointDef);
			playSound(basePointDef);
			break;
		case NEW_TEMP_POINT:
			vibrate(tempPointDef);
			playSound(tempPointDef);
			break;
		}
	}
	
	private void vibrate(NotificationDefinition ntfSettings) {
		// Settings are reread on every call, so toggling feedback options takes effect without
		// recreating this object.
		if (isVibrateEnabled() && ntfSettings.vibrationPattern != null) {
			Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

			// Repeat index -1 plays the pattern once.
			vibrator.vibrate(ntfSettings.vibrationPattern, -1);

		}
	}
	
    /**
     * Generate a pure tone as 16 bit PCM samples.
     * 
     *@param ntfSettings - NotificationDefinition containing the duration and frequencies
     *@return The tone bytes
     */
    private byte[] genSnd(NotificationDefinition ntfSettings) {

        // Sample count rounds up, so 0.5 s at 8000 Hz gives 4000 samples and 0.05 s gives 400;
        // each sample takes two bytes in the returned array.
        int numSamples = (int)Math.ceil((double)(SAMPLE_RATE*ntfSettings.duration));
        
        double[] sample = new double[numSamples];
        byte generatedSnd[] = new byte[2 * numSamples];


        for (int i = 0; i < numSamples; ++i) {      // Fill the sample array
            // Phase is computed from the sample index, so the tone starts at zero amplitude and
            // frequency is exact at SAMPLE_RATE.
            sample[i] = Math.sin(ntfSettings.freqOfTone * 2 * Math.PI * i / (SAMPLE_RATE));
        }

        // Fade in and out. Avoids the distracting click that can occur at the beginning and end of the tone.
        int idx = 0;
        // The fade covers one twentieth of the samples at each end, e.g. 200 of 4000; under 20
        // samples the ramp is 0 and the tone plays at full amplitude with no fade.
        final int ramp = numSamples / 20;
        int i;
        for (i = 0; i < ramp; ++i) {        // Fade in
            // Ramp amplitude up (need to use doubles here, otherwise we end up with integer division = 0)
            double dVal = sample[i];
            // Scale to max amplitude
            final short val = (short) ((dVal * 32767 * i) / ramp);
            // In 16 bit wav PCM, first byte is the low order byte
            generatedSnd[idx++] = (byte) (val & 0x00ff);
            // The high byte is taken with an unsigned shift after masking, so negative samples
            // keep their two's complement bit pattern.
            generatedSnd[idx++] = (byte) ((val & 0xff00) >>> 8);
        }


        for (; i < numSamples - ramp; ++i) {    // Max amplitude
            double dVal = sample[i];
            // Scale to max amplitude
            final short val = (short) (dVal * 32767);
            // In 16 bit wav PCM, first byte is the low order byte
            generatedSnd[idx++] = (byte) (val & 0x00ff);
            generatedSnd[idx++] = (byte) ((val & 0xff00) >>> 8);
        }

        // The fade-out runs over the last ramp samples, scaling by the samples left down to
        // 1/ramp, so the final sample is not quite silent.
        for (; i < numSamples; ++i) {        // Fade out
            // Ramp amplitude down (need to use doubles here, otherwise we end up with integer division = 0)
            double dVal = sample[i];
            // Scale to max amplitude
            final short val = (short) ((dVal * 32767 * (numSamples - i)) / ramp);
            // In 16 bit wav PCM, first byte is the low order byte
            generatedSnd[idx++] = (byte) (val & 0x00ff);
            generatedSnd[idx++] = (byte) ((val & 0xff00) >>> 8);
        }
        return generatedSnd;
    }
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void playSound(NotificationDefinition ntfSettings) {
		if (isSoundEnabled()) {
	        AsyncTask<NotificationDefinition, Void, Void> playSoundTask = new AsyncTask<NotificationDefinition, Void, Void>() {
				@Override
				protected Void doInBackground(NotificationDefinition... params) {
					AudioTrack audioTrack = null;
				
		            // Get the audio track of the right type
		            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, measurePointDef.getToneBytes().length, AudioTrack.MODE_STATIC);
		
		
		            if (params[0] != null
			                	&& params[0].getToneBytes() != null)
		            {
		                audioTrack.write(params[0].getToneBytes(), 0, params[0].getToneBytes().length);
		                audioTrack.play();
		
		                // Sample count is recomputed with the same rounding as genSnd so the wait
		                // ends exactly when the written samples have played.
		                final int totalSamples = (int)Math.ceil((double)(SAMPLE_RATE*params[0].duration));
		                int position = 0;
		                // Wait until the whole tone has been played
		                while (audioTrack != null
		                        && (position = audioTrack.getPlaybackHeadPosition()) < totalSamples) {
		                }

		                // The track is released only on this branch; when there are no tone bytes
		                // it is left as created.
		                if (audioTrack != null) {
		                    audioTrack.release();
		                }
		            }
				
		            return null;
		        }
	        };
	        // On API 11 and later the thread pool executor lets several tones overlap instead of
	        // queuing on one serial background thread.
	        if (Build.VERSION.SDK_INT >= 11 && ntfSettings != null ) {
		        playSoundTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ntfSettings);
	        } else if (ntfSettings != null ) {
	        	playSoundTask.execute(ntfSettings);
	        }
		}
    }
}
