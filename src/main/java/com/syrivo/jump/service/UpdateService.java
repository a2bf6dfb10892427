/*
 * Downloads an APK from the intent's url on a worker thread, writing the bytes straight into a
 * PackageInstaller session while a foreground notification shows the percentage, then commits the
 * session. The install result comes back as another start of this service with
 * ACTION_INSTALL_STATUS. onInstallStatus turns it into a confirmation screen, a failure notice or
 * a silent stop. builder doubles as the marker that a download is already under way.
 */
package com.syrivo.jump.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.syrivo.jump.R;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载新版本安装包，通知栏显示进度，下载完交给系统安装。
 */
@SuppressWarnings("deprecation")
public class UpdateService extends Service {

	private static final int NOTIFY_ID = 1;
	private static final String CHANNEL_ID = "update";
	/** 系统回报安装状态时用的action */
	private static final String ACTION_INSTALL_STATUS = "com.syrivo.jump.INSTALL_STATUS";

	private NotificationManager notificationManager;
	private Notification.Builder builder;
	private RemoteViews remoteViews;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// With no intent there is no url, so nothing starts.
		if (intent == null) {
			return START_NOT_STICKY;
		}
		if (ACTION_INSTALL_STATUS.equals(intent.getAction())) {
			onInstallStatus(intent);
			return START_NOT_STICKY;
		}
		if (builder != null) {
			// 已经在下载
			return START_NOT_STICKY;
		}

		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			notificationManager.createNotificationChannel(
					new NotificationChannel(CHANNEL_ID, "版本更新", NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(this, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(this);
		}
		remoteViews = new RemoteViews(getPackageName(), R.layout.service_update);
		builder.setSmallIcon(R.drawable.ic_launcher).setContent(remoteViews).setOngoing(true);
		showProgress(0, "正在下载 0%");
		// Foreground status keeps the process running while the worker thread downloads.
		startForeground(NOTIFY_ID, builder.getNotification());

		final String url = intent.getStringExtra("url");
		new Thread(new Runnable() {
			@Override
			public void run() {
				download(url);
			}
		}).start();
		return START_NOT_STICKY;
	}

	/** 边下载边写入安装会话，写完提交 */
	private void download(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			// This is -1 when the server sends no length; openWrite then gets -1, and progress
			// stays at 0% until the download ends.
			int total = conn.getContentLength();
			PackageInstaller installer = getPackageManager().getPackageInstaller();
			int sessionId = installer.createSession(
					new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
			PackageInstaller.Session session = installer.openSession(sessionId);
			InputStream in = conn.getInputStream();
			OutputStream out = session.openWrite("Jump.apk", 0, total);
			byte[] buffer = new byte[8192];
			long done = 0;
			int lastPercent = 0;
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
				done += len;
				int percent = total > 0 ? (int) (done * 100 / total) : 0;
				// Redraws only when the percentage grows. For example, total 2,000,000 and done
				// 1,010,000 give 50, so the notification updates about a hundred times at most.
				if (percent > lastPercent) {
					lastPercent = percent;
					showProgress(percent, "正在下载 " + percent + "%");
				}
			}
			in.close();
			// fsync before close makes the written bytes durable before commit reads them.
			session.fsync(out);
			out.close();
			conn.disconnect();

			showProgress(100, "下载完成，正在安装");
			Intent statusIntent = new Intent(this, UpdateService.class).setAction(ACTION_INSTALL_STATUS);
			// From Android 12 on, the intent must be mutable so the installer can add EXTRA_STATUS
			// and EXTRA_INTENT to it.
			PendingIntent pendingIntent = PendingIntent.getService(this, 0, statusIntent,
					PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));
			// commit returns at once; the outcome arrives later through the PendingIntent above.
			session.commit(pendingIntent.getIntentSender());
			session.close();
		} catch (Exception e) {
			// Any failure, such as a bad url or no network, ends the service with a dismissible
			// download-failed notice.
			stop("下载失败", null);
		}
	}

	/** 系统回报安装状态：需要用户确认时打开确认页面 */
	private void onInstallStatus(Intent intent) {
		// A missing status is treated as a failure.
		int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
		if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
			Intent confirmIntent = (Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT);
			confirmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// 应用不在前台时系统不让直接打开，点通知也能打开
			stop("下载完成，点击安装", PendingIntent.getActivity(this, 0, confirmIntent,
					PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0)));
			// Also tries to open the confirmation screen directly; the notification posted just
			// before remains as the fallback.
			startActivity(confirmIntent);
		} else if (status != PackageInstaller.STATUS_SUCCESS) {
			stop("安装失败", null);
		} else {
			// On success, stopForeground(true) removes the notification and no notice is left.
			stop(null, null);
		}
	}

	private void showProgress(int percent, String text) {
		remoteViews.setProgressBar(R.id.pbDownload, 100, percent, false);
		remoteViews.setTextViewText(R.id.tvProcess, text);
		notificationManager.notify(NOTIFY_ID, builder.getNotification());
	}

	/** 结束服务；text不为空时留下一条可清除的通知 */
	private void stop(String text, PendingIntent contentIntent) {
		// Removes the ongoing notification first; the same id is then reposted as a dismissible,
		// auto-cancelling notice. A fresh instance started only by the install status has no
		// builder, so it just stops.
		stopForeground(true);
		if (text != null && builder != null) {
			remoteViews.setTextViewText(R.id.tvProcess, text);
			builder.setOngoing(false).setAutoCancel(true).setContentIntent(contentIntent);
			notificationManager.notify(NOTIFY_ID, builder.getNotification());
		}
		stopSelf();
	}
}
