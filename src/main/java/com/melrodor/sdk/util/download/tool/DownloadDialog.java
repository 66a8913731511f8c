/*
 * Shows a modal, semi-transparent progress dialog whose style, layout and views are looked up by
 * resource name, and on show() asks the SDK handler to start a download only when the network is
 * Wi-Fi. Callers then update it through the null-guarded setters.
 */
package com.melrodor.sdk.util.download.tool;

import android.app.Dialog;
import android.content.Context;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melrodor.sdk.ICC_SDK_T;
import com.melrodor.sdk.deviceInfo.ICC_Network;
import com.melrodor.sdk.util.download.entities.ResUtils;

public class DownloadDialog extends Dialog {

    private Context ctx;

	private ProgressBar pb;

	private TextView tvFile;

	private TextView tvStatus;

	public DownloadDialog(Context context) {
		super(context, ResUtils.getStyle("dialogTheme", context));
        ctx = context;

        // Neither the back key nor an outside touch closes it, so the dialog leaves only through
        // dismiss().
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        super.setContentView(ResUtils.getLayout("activity_download", context));

        // Ids are resolved by name at runtime; a layout lacking one yields null, which the setters
        // check.
        pb = findViewById(ResUtils.getId("download_progress", context));
        tvFile = findViewById(ResUtils.getId("http_file_level", context));
        tvStatus = findViewById(ResUtils.getId("http_status_text", context));

	}

	@Override
	public void show() {
		// Returning early keeps a repeated show() from sending a second download request.
		if (this.isShowing()) {
			return;
		}
		super.show(); 
		View v = this.getCurrentFocus();
		if (v != null) {
			v.clearFocus();
			InputMethodManager imm = (InputMethodManager) ctx
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
		WindowManager.LayoutParams lp = this.getWindow().getAttributes();
		lp.alpha = 0.80f;
		this.getWindow().setAttributes(lp);

		// Only download over Wi-Fi; otherwise close the dialog right away
		ICC_Network network = new ICC_Network(ctx);
		int networkCode = network.getNetworkType();
		if (networkCode == ICC_Network.NETWORKTYPE_WIFI) {
			download();
		} else {
			// On any other network the dialog opens and closes at once, and no download message is
			// sent.
			this.dismiss();
		}
	}

	public void setProgress(int progress) {
		if(pb != null){
			pb.setProgress(progress);
		}
	}

	public void setPercentage(String per) {
		if(tvStatus != null){
			tvStatus.setText(per);
		}
	}

	public void setContent(String content) {
		if(tvFile != null){
			tvFile.setText(content);
		}
	}

	void download() {
		// Message 3 asks the SDK handler to start the download
		Message msg = new Message();
		msg.what = 3;
		ICC_SDK_T.getInstance().getHandler().sendMessage(msg);
	}

}
