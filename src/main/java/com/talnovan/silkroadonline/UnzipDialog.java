package com.talnovan.silkroadonline;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Shows a modal dialog with a progress bar and a status text from the sdk_download layout.
 */
public class UnzipDialog extends Dialog {
    private ProgressBar progressBar;
    private TextView textView;

    public UnzipDialog(Context context) {
        super(context);

        // Neither outside touches nor back can dismiss it, so it stays up until code closes it.
        setCanceledOnTouchOutside(false);
        setCancelable(false);

        super.setContentView(R.layout.sdk_download);

        progressBar = findViewById(R.id.download_progress);
        textView = findViewById(R.id.http_status_text);
    }

    public void setMessage(String text) {
        // Both setters check for null because findViewById returns null when the layout lacks that
        // id.
        if (null != textView) {
            textView.setText(text);
        }
    }

    public void setProgress(int progress) {
        if (null != progressBar) {
            progressBar.setProgress(progress);
        }
    }

    @Override
    public void show() {
        super.show();
    }
}
