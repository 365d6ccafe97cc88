/*
 * Shows only a progress spinner in a dialog that uses the Transparent style.
 */
package draretec.pgsmonitor;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.ProgressBar;

final class LoadingDialog extends Dialog {
  final PGSMonitorActivity activity;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The spinner is created in onCreate, so it is built when the dialog is first created or
    // shown.
    final ProgressBar progressBar = new ProgressBar(this.getContext(), null, android.R.attr.progressBarStyle);
    this.setContentView(progressBar);
  }

  LoadingDialog(PGSMonitorActivity activity, Context context) {
    super(context, R.style.Transparent);
    this.activity = activity;
  }
}
