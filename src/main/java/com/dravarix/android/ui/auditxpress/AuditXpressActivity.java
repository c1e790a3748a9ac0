/*
 * Shows a progress loader, reads the pending import file path from the settings store, and either
 * imports that file or hands off to MainActivity when no path is stored. The import runs through
 * AuditXpressImporter with a callback. On success the loader is replaced by an audit detail
 * screen. A SecurityException instead sends the user to the system document picker, and the picked
 * document comes back through onActivityResult into the same import method. The stored path is
 * reset to null at the end of every import callback.
 */
package com.dravarix.android.ui.auditxpress;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;

import androidx.annotation.Nullable;

import com.dravarix.android.App;
import com.dravarix.android.data.SettingsStore;
import com.dravarix.android.ui.MainActivity;
import com.dravarix.android.ui.audit.detail.AuditDetailScreen;
import com.dravarix.android.ui.audit.detail.AuditDetailState;
import com.dravarix.android.ui.base.IntentUtil;
import com.dravarix.android.ui.base.LanguageActivity;
import com.dravarix.android.ui.base.LoaderLayout;
import com.dravarix.android.ui.base.UIScreenStack;

import timber.log.Timber;

public class AuditXpressActivity extends LanguageActivity {

	private SettingsStore settingsStore;

	@Override
	protected void onCreate( @Nullable Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		LoaderLayout loaderLayout = new LoaderLayout( this );
		loaderLayout.showProgress();
		setContentView( loaderLayout );

		// The stored path is this activity's only input; with no path there is nothing to import.
		this.settingsStore = App.getSettingsStore();
		String filePath = settingsStore.getImportFilePath();
		if ( filePath != null ) {
			importXpressFile( Uri.parse( filePath ) );
		} else {
			IntentUtil.switchToActivity( this, MainActivity.class );
		}
	}

	/**
	 * Opens the system document picker positioned at fileUri, requesting read and write grants. If
	 * no activity handles ACTION_OPEN_DOCUMENT, it falls back to importing fileUri directly.
	 */
	@SuppressLint("InlinedApi")
	private void openXpressFile( Uri fileUri )
	{
		try {
			Intent i = new Intent( Intent.ACTION_OPEN_DOCUMENT );
			i.addCategory( Intent.CATEGORY_OPENABLE );
			i.setType( "*/*" );
			i.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );
			i.addFlags( Intent.FLAG_GRANT_WRITE_URI_PERMISSION );
			i.putExtra( DocumentsContract.EXTRA_INITIAL_URI, fileUri );
			startActivityForResult( i, 12 );
		} catch ( ActivityNotFoundException ex ) {
			importXpressFile( fileUri );
		}
	}

	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data ) {
		// The request code is not checked, so any result is handled here. A cancelled pick
		// finishes the activity. An OK result with null data does nothing, leaving the loader on
		// screen.
		if ( resultCode == RESULT_OK ) {
			if ( data != null )
				importXpressFile( data.getData() );
		} else {
			finish();
		}
	}

	private void importXpressFile( Uri fileUri ) {

		AuditXpressImporter importer = new AuditXpressImporter();
		importer.importFile( this, fileUri, result -> {
			// Both checks must pass, so a result that reports success but carries no data takes
			// the error branch below.
			if ( result.isSuccess() && result.hasData() ) {
				AuditDetailState state = new AuditDetailState( result.getData(), false );

				// The screen stack's container replaces the loader as the content view.
				UIScreenStack stack = new UIScreenStack( this, null );
				stack.startScreen( new AuditDetailScreen( this, state ), true );
				setContentView( stack.getContainerView() );

			} else {
				// If access to the file is denied, let the user reopen it
				// through the document picker.
				if ( result.getError() instanceof SecurityException ) {
					openXpressFile( fileUri );
				} else {
					Timber.e( result.getError(), "Error importing data." );
					App.showUIMessage( this, "error while importing the file" );
					finish();
				}
			}
			// Runs after success, retry and failure alike, so the next onCreate finds no path and
			// goes to MainActivity instead of importing the same file again.
			settingsStore.setImportFilePath( null );
		} );
	}

}
