/*
 * Gets a plugin APK onto the device and opens the system installer for it. promptInstall posts a
 * confirmation dialog to handler, which runs on a shared daemon looper. Accepting shows a spinner
 * and starts a worker thread that copies a bundled asset APK into PaymentConfigLoader.updateDir,
 * or downloads it from the configured driverUrl when that fails. The worker reports back with
 * message 0 (install apkFile) or 1 (failure toast), so apkFile and progressDialog are shared by
 * the worker, the click listener and the handler. hasPlatformInstalled lets callers skip all of
 * this when a known package is already installed.
 */
package com.brisato.payment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.brisato.lib.controller.GlobalLog;
import com.brisato.payment.gen.util.BrisatoSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public final class DriverInstaller {

	/**
	 * Started once in the static block and shared by the handler of every instance.
	 */
	private static final HandlerThread checkThread;

	static {
		checkThread = new HandlerThread("check-thread");
		checkThread.setDaemon(true);
		checkThread.start();
	}

	/**
	 * Cached version last written for message 1024. It starts at -1 and is never loaded from
	 * prefs, so the first such message on each instance always writes.
	 */
	int lastCheckedVersion = -1;



	/**
	 * Returns a spinner that is not yet shown. Cancelling it only dismisses it and does not stop a
	 * worker that is already running.
	 */
	public static ProgressDialog createProgressDialog(Context context, String tip) {
		ProgressDialog mProgressDialog = new ProgressDialog(context);

		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setMessage(tip);
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
		}
		});
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setCancelable(true);
		return mProgressDialog;
	}

	/**
	 * Written by copyApkFromAssets or by the worker and read by the handler on message 0, so it
	 * has to be set before that message is sent.
	 */
	File apkFile = null;


	/**
	 * Handles worker results on checkThread. 0 dismisses the spinner and installs apkFile if it is
	 * non-null; 1 dismisses it and shows the failure toast. 1024 stores arg1 under
	 * "lastCheckedVersion" only when it differs from the cached field, which avoids repeated
	 * writes.
	 */
	Handler handler = new Handler(checkThread.getLooper()) {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				if (apkFile != null) {
					installApk(apkFile);
				}
			}else if(msg.what == 1){
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				Toast.makeText(mContext,
						LocalizedStrings.getString(mContext, LocalizedStrings.FAILED_TIP_PROMPT),
						Toast.LENGTH_LONG).show();
			}else if (msg.what == 1024) {
				int version = msg.arg1;
				if(lastCheckedVersion != version ){
					SharedPreferences.Editor editor = prefs.edit();
					editor.putInt("lastCheckedVersion", version);
					editor.apply();
					lastCheckedVersion = version;
				}
			}
		}
	};

	ProgressDialog progressDialog;

	int classVersion;
	Context mContext;
	SharedPreferences prefs;

	public DriverInstaller(Context context) {
		this.mContext = context;
		this.prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
	}

	/**
	 * Blocking GET with a 10 s connect timeout. A 200 response body is saved as driver.apk in
	 * updateDir through PaymentConfigLoader and that file is returned. Any other status, or any
	 * exception, returns null, which the worker reports as message 1.
	 */
	final File downloadApk() {
		new PaymentConfigLoader();
		PaymentConfigLoader.initDirs(mContext);
		try {
			URL url = new URL(BrisatoSettings.driverUrl);
			HttpURLConnection conn = (HttpURLConnection) url
					.openConnection();
			conn.setConnectTimeout(10000);
			conn.setRequestMethod("GET");
			int statuscode = conn.getResponseCode();
			if (statuscode == 200) {
				InputStream input = conn.getInputStream();
				return PaymentConfigLoader.saveStreamToFile(PaymentConfigLoader.updateDir, "driver.apk", input);
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The NEW_TASK flag lets the installer activity start even when mContext is not an Activity.
	 */
	public void installApk(File f) {
		Intent intent = new Intent();
		// 执行动作
		intent.setAction(Intent.ACTION_VIEW);
		// 执行的数据类型
		intent
				.setDataAndType(Uri.fromFile(f),
						"application/vnd.android.package-archive");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);

	}

	public boolean isContextAvailable() {
		return mContext != null;
	}

	/**
	 * Case-insensitive linear scan for any of three package names; returns false when there is no
	 * context or the list is empty.
	 */
	public boolean hasPlatformInstalled() {
		boolean has = false;
		if (mContext == null) {
			return false;
		}
		PackageManager pm = mContext.getPackageManager();
		List<PackageInfo> packages = pm.getInstalledPackages(0);
		if (packages == null || packages.size() == 0)
			;
		else {
			for (int i = 0; i < packages.size(); i++) {
				PackageInfo pi = packages.get(i);
				if ( pi.packageName.equalsIgnoreCase("com.brisato") 
						|| pi.packageName.equalsIgnoreCase("com.brisato.play") 
						|| pi.packageName.equalsIgnoreCase("com.brisato.tvassistant") ) {
					has = true;
					break;
				}
			}
		}
		return has;
	}

	/**
	 * Copies the first root asset whose name contains the fixed marker and ends in .apk to
	 * updateDir + "driver.apk", setting apkFile. Returns false if no asset matches, if the
	 * directory or file cannot be created, or on IOException. When nothing matches, apkFile keeps
	 * its earlier value.
	 */
	public boolean copyApkFromAssets() {

		PaymentConfigLoader.initDirs(mContext);
		try {
			String[] fileNames = mContext.getAssets().list("");
			if (fileNames.length > 0) {
				String apkName = null;
				int length = fileNames.length;
				for (int i = 0; i < length; i++) {
					String s=fileNames[i];
					if(s.contains("Brisato")&&s.endsWith(".apk")){
						apkName=s;
						break;
					}
				}
				if(apkName==null){
					return false;
				}
				final File dir = new File(PaymentConfigLoader.updateDir);
				if (!dir.exists()) {
					if(dir.mkdirs()){
						PaymentConfigLoader.setFilePermissions(dir.getParentFile());
						PaymentConfigLoader.setFilePermissions(dir);
					}else{
						GlobalLog.e("mkdir failed");
						return false;
					}
				}
				InputStream input = mContext.getAssets().open(apkName);
				// updateDir is concatenated directly, so it must already end with a path
				// separator.
				apkFile = new File(PaymentConfigLoader.updateDir + "driver.apk");
				// Removing the old copy first lets createNewFile succeed, since it returns false
				// for an existing file.
				if (apkFile.exists()) {
					apkFile.delete();
				}
				if (apkFile.createNewFile()) {
					PaymentConfigLoader.setFilePermissions(apkFile);
				}else{
					GlobalLog.e("create file failed");
					input.close();
					return false;
				}
				FileOutputStream output = new FileOutputStream(apkFile);
				try {
					byte buf[] = new byte[1024];
					int size;
					// Copies 1 KB at a time until end of stream. The finally block closes both
					// streams even if a write throws.
					while ((size = input.read(buf)) > 0) {
						output.write(buf, 0, size);
					}
				} finally {
					output.close();
					input.close();
				}
			} else {
				return false;
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

	}
	

	/**
	 * Accepting replaces any spinner that is showing. The worker tries the asset copy first and
	 * downloads only if the copy fails or leaves apkFile null. It sends 0 whenever it ends up with
	 * a file and 1 otherwise.
	 */
	public void promptInstall() {
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							DriverInstaller.this.mContext);
					String message =LocalizedStrings.getString(DriverInstaller.this.mContext,LocalizedStrings.PAY_INSTALL_TIP);
					String title = LocalizedStrings.getString(DriverInstaller.this.mContext, LocalizedStrings.PAY_INSTALL_TITLE);
					builder.setMessage(message);
					builder.setTitle(title);
					builder.setPositiveButton(LocalizedStrings.getString(DriverInstaller.this.mContext, LocalizedStrings.PAY_INSTALL),
							new AlertDialog.OnClickListener() {

								public void onClick(DialogInterface arg0,
										int arg1) {
									arg0.dismiss();
									if (progressDialog != null
											&& progressDialog.isShowing()) {
										progressDialog.dismiss();
									}
									progressDialog = createProgressDialog(mContext,
											LocalizedStrings.getString(mContext, LocalizedStrings.PAY_INSTALL_PROGRESS));
									progressDialog.show();
									new Thread() {
										public void run() {
											if (!copyApkFromAssets() || apkFile == null) {
												apkFile = downloadApk();
												if(apkFile!=null){
													handler.sendEmptyMessage(0);
												}else{
													handler.sendEmptyMessage(1);
												}
											}else{
												handler.sendEmptyMessage(0);
											}

										}
									}.start();
								}
							});
					builder.setNegativeButton(LocalizedStrings.getString(DriverInstaller.this.mContext, LocalizedStrings.PAY_CANCEL),
							new AlertDialog.OnClickListener() {

								@Override
								public void onClick(DialogInterface arg0,
										int arg1) {
									arg0.dismiss();
								}

							});
					builder.create().show();
				}

			});
		}
	}

}
