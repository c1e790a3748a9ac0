/*
 * Wraps a DocumentsSection Parse record holding a section's ref, name, position and attached file.
 * Static helpers start from one shared query that skips rows flagged deleted, then narrow it by
 * locale either to list sections in position order or to count them. The count and the file
 * download run through AsyncExec, so their blocking Parse calls leave the caller's thread.
 * Instances sort by position, the same order getAll asks for.
 */
package com.dravarix.android.models;

import androidx.annotation.NonNull;

import com.dravarix.android.data.AsyncCall;
import com.dravarix.android.data.AsyncExec;
import com.dravarix.android.data.ExternalFileStore;
import com.dravarix.android.data.ParseDataUtil;
import com.parse.ParseClassName;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

@ParseClassName("DocumentsSection")
public class DocumentSection extends Model implements Comparable<DocumentSection>{


    public DocumentSection(ParseObject dataObject) {
        super(dataObject);
    }


    /**
     * Runs the implicit Model() constructor first, so a current user is needed and createdBy gets
     * set. Position 2000 places a new section after any section with a lower position.
     */
    public DocumentSection(String ref, String name) {
        getDataObject().put("ref", ref);
        getDataObject().put("name", name);
        getDataObject().put("position", 2000);
    }


    public String getName() {
        return ParseDataUtil.optString(getDataObject(), "name");
    }

    public int getPosition() {
        return ParseDataUtil.optInt(getDataObject(), "position");
    }

    public String getRef() {
        return ParseDataUtil.optString(getDataObject(), "ref");
    }

    /**
     * The 2000 limit is only a default that getAll replaces. Rows whose deleted field is true are
     * excluded, while rows without the field still match.
     */
    private static ParseQuery<ParseObject> query() {
        ParseQuery<ParseObject> query = ParseQuery.getQuery(Model.getAnnotatedType(DocumentSection.class));
        query.setLimit(2000);
        query.whereNotEqualTo("deleted", true);
        return query;
    }
    public static AsyncCall<List<DocumentSection>> getAll(String lang, int limit) {
        ParseQuery<ParseObject> query = query();
        query.whereEqualTo("locale", lang);
        query.setLimit(limit);
        query.addAscendingOrder("position");
        AsyncCall<List<DocumentSection>> docSecAsyncCall = find(DocumentSection.class, query);
        return docSecAsyncCall;
    }

    public static AsyncCall<Integer> getCount(final String langCode) {
        return AsyncExec.exec(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                return DocumentSection.query()
                        .whereEqualTo("locale", langCode)
                        .count();
            }
        });
    }

    /**
     * The store key is the object id plus the Parse file name, so a file under a new name is
     * fetched again. Expects the file field to be set.
     */
    public AsyncCall<File> getOrDownloadDocFile(){
        return AsyncExec.exec(new Callable<File>() {
            @Override
            public File call() throws Exception {
                ParseFile pdfFile = getDataObject().getParseFile("file");
                String id = getId() + pdfFile.getName();
                return ExternalFileStore.getInstance().getOrDownload(id, pdfFile.getUrl());
            }
        });
    }

    @Override
    public int compareTo(@NonNull DocumentSection another) {
        return getPosition() - another.getPosition();
    }

    /**
     * Kept only on this instance and never written to the data object, so it is lost when the
     * record is reloaded.
     */
    private String imageUrl;
    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
    public String getImageUrl(){
        return imageUrl;
    }
}
