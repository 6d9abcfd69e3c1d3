package gmin.app.reservations.ds.free.rmd;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * Starts the alarm sound ("act" = "BB") when the audio service could not be started.
 */
public class BgWorkerAudio extends Worker {

	public BgWorkerAudio(@NonNull Context context, @NonNull WorkerParameters params) {
		super(context, params);
	}

	@NonNull
	@Override
	public Result doWork() {
		if ("BB".equals(getInputData().getString("act"))) {
			AlarmAudioService.play(getApplicationContext());
		}
		return Result.success();
	}
}
