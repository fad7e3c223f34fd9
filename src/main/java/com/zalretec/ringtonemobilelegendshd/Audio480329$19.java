package com.zalretec.ringtonemobilelegendshd;

import android.widget.Toast;

final class Audio480329$19
  implements Runnable {
  final Audio480329 activity;

  Audio480329$19(Audio480329 activity) {
    this.activity = activity;
  }
  
  @Override
  public final void run() {
    activity.removeDialog(3);
    // Dialog 3 is already removed before this point. Duration 1 is Toast.LENGTH_LONG.
    Toast myToast = Toast.makeText(activity, R.string.unable_to_get_track_info, 1);
    myToast.show();
  }
}
