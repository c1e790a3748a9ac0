/*
 * Document record backed by a Parse object, exposing its name, store product id, position and
 * locale through ParseDataUtil's lenient readers. Static finders build on a shared query that
 * drops deleted rows. getOrDownloadDocFile resolves the attached ParseFile to a local File through
 * ExternalFileStore on AsyncExec.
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

@ParseClassName("Document")
public class Document extends Model implements Comparable<Document> {

    public Document(ParseObject dataObject) {
        super(dataObject);
    }

    public String getName() {
        return ParseDataUtil.optString(getDataObject(), "name");
    }

    public String getSKU() {
        return ParseDataUtil.optString(getDataObject(), "productIdPlaystore");
    }

    public int getPosition() {
        return ParseDataUtil.optInt(getDataObject(), "position");
    }

    private static ParseQuery<ParseObject> query() {

        ParseQuery<ParseObject> query = ParseQuery.getQuery(Model.getAnnotatedType(Document.class));

        // Returns at most 2000 rows; rows with no "deleted" key still match, because a not-equal
        // condition in Parse includes missing fields.
        query.setLimit(2000);
        query.whereNotEqualTo("deleted", true);

        return query;
    }

    public static AsyncCall<List<Document>> findAll() {
        return Model.find(Document.class, query());
    }

    public static AsyncCall<List<Document>> findByStandard(@NonNull Standard standard) {
        ParseQuery<ParseObject> query = query();
        // Matches documents whose "auditTemplate" points to this standard's data object.
        query.whereEqualTo("auditTemplate", standard.getDataObject());

        return Model.find(Document.class, query);

    }

    public AsyncCall<File> getOrDownloadDocFile() {

        return AsyncExec.exec(new Callable<File>() {
            @Override
            public File call() throws Exception {

                ParseFile parseFile = getDataObject().getParseFile("file");

                // The cache key joins the object id and the file name, so a document with a
                // different file name gets a separate cache entry; a missing "file" throws
                // NullPointerException.
                String fileKey = getId() + parseFile.getName();

                ExternalFileStore fileStore = ExternalFileStore.getInstance();

                return fileStore.getOrDownload(fileKey, parseFile.getUrl());

            }
        });
    }

    @Override public int compareTo(@NonNull Document document) {
        // Ascending by position, computed by subtracting the two positions.
        return this.getPosition() - document.getPosition();
    }

    public String getLocale() {
        return ParseDataUtil.optString(getDataObject(), "locale");
    }
}
