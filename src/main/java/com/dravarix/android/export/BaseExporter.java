/*
 * Runs a file export of one data value in the background and reports the outcome to the user. The
 * constructor fixes the output path once. export() shows a progress indicator and hands onExport
 * the data and that path through AsyncExec. It then hides the indicator and either offers the
 * finished file or shows a failure message.
 */
package com.dravarix.android.export;

import android.content.Context;

import com.dravarix.android.App;
import com.dravarix.android.R;
import com.dravarix.android.data.AsyncCallback;
import com.dravarix.android.data.AsyncExec;
import com.dravarix.android.data.AsyncResult;
import com.dravarix.android.ui.base.OpenFileAction;

import java.io.File;
import java.util.concurrent.Callable;

import org.joda.time.DateTime;

import timber.log.Timber;

abstract public class BaseExporter<T> {
	public static final int PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 111;

	private final T mData;
	private final File mOutFile;
	protected final Context mContext;

	public BaseExporter(T data, Context context) {
		mData = data;
		mContext = context;

		// mkdir returns false when the folder already exists, so the log line appears only when
		// the folder is first created.
		File dir = new File(context.getExternalFilesDir(null), "IFSAudits");
		if (dir.mkdir()) {
			Timber.i("Created export directory.");
		}

		// getFileName and getFileExtension are called here, inside the superclass constructor, so
		// subclass overrides run before the subclass's own fields are set and must rely only on
		// their argument; name "Actions- X" with extension "csv" gives something like "Actions-
		// X_1234.csv".
		mOutFile = new File(dir, 
				getFileName(mData) + "_" 
						+ DateTime.now().getMillis() + "." 
						+ getFileExtension());
	}

	public void export() {
		App.showUIProgress(mContext, mContext.getString(R.string.export));

		AsyncExec.exec(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				onExport(mData, mOutFile);
				return null;
			}
		}).setCallback(new AsyncCallback<Void>() {
			@Override
			public void onResult(AsyncResult<Void> result) {
				App.hideUIProgress();

				if (result.isSuccess()) {
					showFile(mOutFile);
				} else {
					App.showUIMessage(mContext, R.string.export_failed);
					Timber.e(result.getError(), "Error exporting data.");
				}
			}
		});
	}

	protected void showFile(File file) {
		String exportTo = mContext.getString(R.string.exported_to);
		App.showUIMessage(mContext, exportTo + " " + mOutFile.getName(), new OpenFileAction(mOutFile));
	}

    abstract protected void onExport(T data, File output) throws Exception;

	abstract protected String getFileName(T data);

	abstract protected String getFileExtension();
}
