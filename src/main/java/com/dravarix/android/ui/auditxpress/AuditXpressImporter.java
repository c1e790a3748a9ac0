/*
 * Imports an encrypted audit export on a background task. The content at the uri is copied into a
 * temporary cache file, decrypted with CryptionUtil, and parsed with the Simple XML Persister into
 * AuditXpressXMLModel. It is then mapped to an Audit with its company and requirement notes, all
 * saved synchronously. DataSyncService is started only when an audit was produced. The outcome is
 * passed unchanged to the caller's callback, and both the temporary copy and the decrypted file
 * are deleted in finally blocks even when a step throws.
 */
package com.dravarix.android.ui.auditxpress;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.dravarix.android.data.AsyncCallback;
import com.dravarix.android.data.AsyncExec;
import com.dravarix.android.data.AsyncResult;
import com.dravarix.android.data.CryptionUtil;
import com.dravarix.android.models.Audit;
import com.dravarix.android.models.AuditXpressXMLModel;
import com.dravarix.android.models.Company;
import com.dravarix.android.models.Model;
import com.dravarix.android.models.ReqNote;
import com.dravarix.android.models.Requirement;
import com.dravarix.android.models.Standard;
import com.dravarix.android.synchronisation.datasyncronisation.DataSyncService;
import com.parse.ParseException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.simpleframework.xml.core.Persister;

class AuditXpressImporter {

	void importFile( Context context, Uri fileUri, AsyncCallback<Audit> callback ) {
		AsyncExec.exec( new Callable<Audit>() {
			@Override
			public Audit call() throws Exception {
				// The copy lives in the app cache dir and is removed by the outer finally, whether
				// import succeeds or throws.
				File destinationTmpFile = File.createTempFile( "tmpimport", ".aaxf", context.getCacheDir() );
				try {
			    InputStream in = context.getContentResolver().openInputStream( fileUri );
			    try {
			    OutputStream out = new BufferedOutputStream( new FileOutputStream( destinationTmpFile ) );
			    try {
			    byte[] buf = new byte[1024];
			    int len;
			    // Copies in 1024-byte chunks until read returns -1. The nested finally blocks
			    // close the output stream before the input stream.
			    while((len=in.read(buf))!=-1){
			        out.write(buf,0,len);
			    }
			    } finally {
			        out.close();
			    }
			    } finally {
			        in.close();
			    }

				File file = new File( destinationTmpFile.getPath() );
				if ( !file.exists() )
					file.createNewFile();

				// A null audit means the standard could not be initialized, so nothing was saved
				// and no sync is started.
				Audit audit = importFile( file );
				if ( audit != null ) {
					Intent syncIntent = new Intent( context, DataSyncService.class );
					context.startService( syncIntent );
				}
				return audit;
				} finally {
					destinationTmpFile.delete();
				}
			}
		} ).setCallback( new AsyncCallback<Audit>() {
			@Override
			public void onResult( AsyncResult<Audit> result ) {
				callback.onResult( result );
			}
		} );
	}

	/**
	 * Throws when decryption yields null or a file that does not exist. The message matches the
	 * text the activity shows to the user.
	 */
	private Audit importFile( File file ) throws Exception
	{
		File decryptedFile = CryptionUtil.decrypt( file );

		if ( decryptedFile == null || !decryptedFile.exists() ) {
			throw new Exception( "error while importing the file" );
		}

		AuditXpressXMLModel model;
		try {
			model = deserializeXml( decryptedFile );
		} finally {
			// Deletes the plain-text XML even when parsing throws; deserializeXml also deletes it
			// on success, so this second delete then finds no file.
			decryptedFile.delete();
		}

		return mapXMLToAudit( model );
	}

	private AuditXpressXMLModel deserializeXml( File file ) throws Exception
	{
		Persister persister = new Persister();
		// Fills the given model instance from the file; malformed XML throws out of this method
		// and out of the background task.
		AuditXpressXMLModel audit = persister.read( new AuditXpressXMLModel(), file );
		file.delete();

		return audit;
	}

	/**
	 * Looks up the standard by the export's template id. Returns null without creating or saving
	 * anything when Standard.initialize rejects it. The company is saved first, then the notes,
	 * then the audit itself.
	 */
	private Audit mapXMLToAudit( AuditXpressXMLModel xmlAudit ) throws ParseException
	{
		Audit audit = null;
		Standard std = Standard.findByTemplateId( xmlAudit.getIfsStandard() );
		if (Standard.initialize( std )) {
			audit = new Audit();
			audit.setStandard( std );
			// A null title leaves the audit's default name unchanged.
			if (xmlAudit.getTitle() != null) {
				audit.setName(xmlAudit.getTitle());
			}
			createAndSetCompany( audit, xmlAudit.getSupplier() );
			createAndSetNotes( audit, xmlAudit.getChecklistItems() );
			audit.save();
		}
		return audit;
	}

	private void createAndSetNotes(Audit audit, List<AuditXpressXMLModel.ChecklistItem> checklist_items )  throws ParseException {
		ArrayList<Model> reqNotesArr = new ArrayList<Model>();
        for ( AuditXpressXMLModel.ChecklistItem checklistItem : checklist_items) {
        	// Checklist items with status "new", or "" (the export's requirement without a note), are skipped entirely.
        	if(TextUtils.isEmpty(checklistItem.getStatus()) || TextUtils.equals(checklistItem.getStatus(), "new")) continue;
			// Items that resolve to no requirement of this audit are dropped.
			Requirement req = audit.getRequirementFromChecklistItem( checklistItem );
			if ( req != null ) {
				ReqNote reqNote = new ReqNote( audit, req );

				String explanation = checklistItem.getExplanation();
				if ( explanation != null && !explanation.isEmpty() )
					reqNote.setExplanation(explanation);

				String evaluation = checklistItem.getEvaluation();
				if ( evaluation != null && !evaluation.isEmpty() ) {
					// Only the exact value "NA" is rewritten to "N/A"; every other evaluation is
					// stored as given.
					if (evaluation.equals( "NA" )) evaluation = "N/A";
					reqNote.setEvaluation(evaluation);
				}

				boolean isComplete = TextUtils.equals( checklistItem.getStatus(), "complete" ) || TextUtils.equals( checklistItem.getStatus(), "completed" );
				boolean isFinished = TextUtils.equals( checklistItem.getStatus(), "finished" );
				// A "complete" item, or "completed" as the app's own export writes it, also counts as finished.
				isFinished |= isComplete;
				// Any other status, such as "in progress", leaves the note's finished flag unset.
				if ( isFinished )
					reqNote.setFinished( true );

				// no properties to set - no note entry
				if ( reqNote.getDataObject().isDirty() )
					reqNotesArr.add(reqNote);
			}
		}
        // The notes are attached to the audit first and then saved in one synchronous call. When
        // no item qualifies, both calls get an empty list.
        audit.addNotes(reqNotesArr);
		Model.saveAllSync( reqNotesArr );
	}

	/**
	 * Requires a non-null supplier, because its getters are called directly. Name, street and city
	 * are copied as given and may be null, while the remaining optional fields default to an empty
	 * string.
	 */
	private void createAndSetCompany( Audit audit, AuditXpressXMLModel.Supplier xmlCompany ) throws ParseException
	{
		Company company = new Company();
		company.setName( xmlCompany.getCompanyName() );
		company.setLegalForm( xmlCompany.getForm() != null ? xmlCompany.getForm() : "" );
		company.setAddress( xmlCompany.getStreet() );
		company.setTown( xmlCompany.getCity() );
		company.setZipCode( xmlCompany.getZip() != null ? xmlCompany.getZip() : "" );
		company.setCountryCode( xmlCompany.getCountry() != null ? xmlCompany.getCountry() : "" );
		company.setGlobalLocationNumber( xmlCompany.getGln() != null ? xmlCompany.getGln() : "" );
		company.setCoId( xmlCompany.getCoId() != null ? xmlCompany.getCoId() : "" );
		// The company is saved synchronously before it is attached, so the audit refers to a
		// stored company.
		company.saveSync();
		audit.setCompany( company );
	}

}
