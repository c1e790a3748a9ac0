/*
 * Base wrapper that ties each model subclass to the Parse class named in its @ParseClassName
 * annotation and keeps the fields in one wrapped ParseObject. New instances come from the
 * no-argument constructor or from newModel, and both stamp createdBy. Query results are wrapped
 * through a reflective call to the subclass's ParseObject constructor. Saves and deletes only pin
 * objects locally under PIN_LOCAL after setting syncDirty, plus deleted for deletes, and then send
 * DataEvent codes. The query builders all drop rows flagged deleted and differ in source (local
 * pin, whole local datastore or network) and in whether they filter on the current user's
 * createdBy.
 */
package com.dravarix.android.models;

import android.text.TextUtils;

import com.dravarix.android.App;
import com.dravarix.android.data.AsyncCall;
import com.dravarix.android.data.DataEvent;
import com.dravarix.android.data.IOUtil;
import com.dravarix.android.data.Mapper;
import com.dravarix.android.data.ShortUuid;
import com.dravarix.android.data.SubscriptionBased;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseObjectUtil;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;

import timber.log.Timber;

public abstract class Model {
    /**
     * We label ParseObjects to help identify their role.
     */
    public static final String PIN_LOCAL = "local";
    public static final String PIN_CHANGES = "changes";

    /**
     * The Parse class name taken from the subclass annotation; equals and hashCode compare this
     * field directly.
     */
    private final String mType;
    private final ParseObject mDataObject;
    /**
     * Set at construction from the server's updatedAt when present, otherwise the current time.
     * save resets it.
     */
    private DateTime mTimestamp;

    //Record whether data for this model has been synced.
    private boolean mNew = true;


    /** Create a new model */
    public Model(){
        // Needs @ParseClassName on the subclass and a current user, because createdBy is filled
        // from User.getCurrentUserOrThrow.
        this.mNew = true;
        this.mType = getAnnotatedType(getClass());
        this.mDataObject = new ParseObject(mType);
        mTimestamp = DateTime.now();
        getDataObject().put("createdBy", User.getCurrentUserOrThrow().getDataObject());
    }

    /** Used to wrap a ParseObject in this Model class.*/
    Model(ParseObject dataObject){
        // Wrapped objects count as already stored, so their first save sends event code 2, not 1.
        // newModel(Class) sets this back to true.
        this.mNew = false;
        this.mType = getAnnotatedType(getClass());
        // Rejects a ParseObject of another Parse class, so a model never wraps the wrong record
        // type.
        if( ! mType.equals(dataObject.getClassName()))
            throw new InstantiationError("Provided data object type does not match annotated type");
        this.mDataObject = dataObject;
        mTimestamp = dataObject.getUpdatedAt() == null ? DateTime.now() : new DateTime(dataObject.getUpdatedAt());
    }

    private String shortUuid() {
        return new ShortUuid.Builder().build(UUID.randomUUID()).toString();
    }

    public String getType(){
        return mType;
    }

    /**
     * Resolves an id in three steps: the server objectId once the object has one, otherwise a
     * local id from ParseObjectUtil, and as a last resort a fresh short UUID.
     */
    public String getId(){
        String id = mDataObject.getObjectId();
        if(id != null)
            return id;

        try {
            // check persisted local id first
            id = ParseObjectUtil.getOrCreateLocalId(mDataObject);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(id != null)
            return id;

        // The stored localId carries an ifs_ prefix, but the value returned does not.
        String newId = shortUuid();
        mDataObject.put("localId", "ifs_"+newId);
        return newId;
    }

    public ParseObject getDataObject() {
        return mDataObject;
    }

    @Override
    public boolean equals(Object o) {
        // Models of different Parse classes are never equal. Same-class models compare by id when
        // both have a non-empty one, otherwise by their wrapped ParseObjects.
        if(o != null && o instanceof Model) {
            Model m = (Model) o;
            if(!mType.equals(m.mType)) return false;

            if( ! TextUtils.isEmpty(getId()) && ! TextUtils.isEmpty(m.getId())) {
                return getId().equals(m.getId());
            } else
                return mDataObject.equals(m.mDataObject);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Combines the class name hash with the id hash, matching equals, which compares class and
        // id. The identity hash is used only when getId returns null.
        int hashCode = mType.hashCode() * 37;
        if(getId() == null) {
            return hashCode * 37 + super.hashCode();
        }
        return hashCode * 37 + getId().hashCode();
    }

    public void incVersion() {
        // Parse getInt yields 0 for a missing key, so the first call sets v to 1.
        mDataObject.put("v", mDataObject.getInt("v") + 1);
    }

    /**
     * Pins locally without waiting. The callback sends event code 1 on the first save of a new
     * model and 2 after that, whatever error it receives.
     */
    public void save() {
        this.mTimestamp = DateTime.now();
        ArrayList<Model> list = new ArrayList<Model>();
        list.add(this);
        saveAll(list,  new SaveCallback(){
            @Override
            public void done(ParseException e) {
                if( mNew ) {
                    mNew = false;
                    DataEvent.send(1, Model.this);
                } else {
                    DataEvent.send(2, Model.this);
                }
            }
        });
    }

    public boolean isNew() {
        return mNew;
    }

    DateTime getTimestamp() {
        return mTimestamp;
    }

    public void delete() {
        delete(new DeleteCallback() {
            @Override
            public void done(ParseException e) {

            }
        });
    }

    public void delete(final DeleteCallback callback) {
        // Marks the model new again before deleting, so saving the same instance later sends event
        // code 1.
        mNew = true;
        List<Model> list = new ArrayList<Model>();
        list.add(this);
        // The record stays in the local pin with deleted set, and the query builders exclude
        // deleted rows. Event 4 is sent before the caller's callback runs, even when e is
        // non-null.
        deleteAll(list, new DeleteCallback() {
            @Override
            public void done(ParseException e) {
                sendEvent(4);
                callback.done(e);
            }
        });
    }

    private void sendEvent(int eventCode) {
        DataEvent.send(eventCode, this);
    }

    /**
     * Pins instead of deleting. syncDirty and deleted are set in place on each ParseObject, then
     * all of them are pinned under PIN_LOCAL in one background call.
     */
    static void deleteAll(List<Model> list, final DeleteCallback callback) {
        List<ParseObject> parseObjects = IOUtil.map(list, Model.getDataObjectMapper());

        parseObjects = IOUtil.map(parseObjects, getSetBoolMapper("syncDirty", true));
        parseObjects = IOUtil.map(parseObjects, getSetBoolMapper("deleted", true));

        ParseObject.pinAllInBackground(PIN_LOCAL, parseObjects, new SaveCallback() {
            @Override
            public void done(ParseException e) {
                callback.done(e);
            }
        });
    }

    //todo move these helper methods to a more accessible place
    private static SaveCallback getSaveAllLoggingCallback(final String saveType, final ArrayList<Model> list) {
        // Logs the outcome of a batch save under the given label.
        return new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if( e == null) {
                            Timber.i("Model instances saved. %s ", saveType);
                        } else {
                            Timber.e(e, "Error saving model instances. %s", saveType);
                        }
                    }
                };
    }
    /**
     * Logs one save outcome with the label, the Parse class name and the id.
     */
    private SaveCallback getSaveLoggingCallback(final String saveType) {
        return new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if( e == null) {
                            Timber.i("Model instance saved. %s : %s : %s", saveType, getType(), getId());
                        } else {
                            Timber.e(e, "Error saving model instance. %s : %s : %s", saveType, getType(), getId());
                        }
                    }
                };
    }
    private DeleteCallback getDeleteLoggingCallback(final String saveType) {
        return new DeleteCallback() {
                    @Override
                    public void done(ParseException e) {
                        if( e == null) {
                            Timber.i("Model instance deleted. %s : %s : %s", saveType, getType(), getId());
                        } else {
                            Timber.e(e, "Error deleting model instance. %s : %s : %s", saveType, getType(), getId());
                        }
                    }
                };
    }


    /**
     * Flags every object syncDirty before pinning it under PIN_LOCAL in the background.
     * doneCallback receives the pin result.
     */
    private static void saveAll(ArrayList<Model> list, final SaveCallback doneCallback) {
        List<ParseObject> parseObjects = IOUtil.map(list, Model.getDataObjectMapper());
        parseObjects = IOUtil.map(parseObjects, getSetBoolMapper("syncDirty", true));
        ParseObject.pinAllInBackground(PIN_LOCAL, parseObjects,
                doneCallback);
    }

    /**
     * Blocking version of saveAll: pinAll throws a ParseException instead of passing it to a
     * callback.
     */
    public static void saveAllSync(ArrayList<Model> list) throws ParseException {
        List<ParseObject> parseObjects = IOUtil.map(list, Model.getDataObjectMapper());
        parseObjects = IOUtil.map(parseObjects, getSetBoolMapper("syncDirty", true));
        ParseObject.pinAll(PIN_LOCAL, parseObjects);
    }

    /**
     * Events are sent only after the pin succeeds. An exception from saveAllSync skips them and
     * leaves mNew unchanged. Unlike save, mTimestamp is not updated.
     */
    public void saveSync() throws ParseException {
        ArrayList<Model> list = new ArrayList<Model>();
        list.add(this);
        saveAllSync(list);
        if (mNew) {
            mNew = false;
            DataEvent.send(1, this);
        } else {
            DataEvent.send(2, this);
        }
    }

    /**
     * The annotation value names the Parse class used both for new objects and for every query
     * built here.
     */
    static String getAnnotatedType(Class<? extends Model> modelClass){
        ParseClassName av = modelClass.getAnnotation(ParseClassName.class);
        if( av == null )
            throw new InstantiationError("Model Class should be annotated with @ParseClassName.");
        return av.value();
    }
    /** Create a new model instance of the given class. */
    public static <O extends Model> O newModel(Class<O> modelClass) {
        // Goes through the wrapping constructor, so it is marked new and given createdBy here, as
        // the no-argument constructor does.
        O model = newModel(modelClass, new ParseObject(getAnnotatedType(modelClass)));
        ((Model) model).mNew = true;
        model.getDataObject().put("createdBy", User.getCurrentUserOrThrow().getDataObject());
        return model;
    }

    /**
     * Returns null for a null object, so findOne reports a missing result as a null model.
     * Reflection needs a constructor taking one ParseObject, and any failure is rethrown as a
     * RuntimeException.
     */
    private static <O extends Model> O newModel(Class<O> modelClass, ParseObject object) {
        if( object == null)
            return null;
        try {
            Constructor<O> ctor = modelClass.getDeclaredConstructor(ParseObject.class);
            O model = ctor.newInstance(object);
            return model;
        } catch (Exception e) {
            String msg = "Instantiation failed. Ensure model class "+modelClass.getSimpleName()+
                    " also has a public constructor with a ParseObject as it only argument.";
            throw new RuntimeException(msg, e);
        }
    }




    /**
     * @return True when the user is connected, the model class is subscription based and the
     * subscription enabled.
     */
    static boolean canSyncModel(Class<? extends Model> modelClass) {
        // Connectivity is checked first, so the settings store is read only when online.
        if( ! App.isConnected())
            return false;

        boolean allowSync = App.getSettingsStore().isSubscriptionEnabled();
        return isSubscriptionBased(modelClass) && allowSync;
    }
    private static boolean isSubscriptionBased(Class<? extends Model> modelClass) {
        return modelClass.isAnnotationPresent(SubscriptionBased.class);
    }


    /**
     * Reads only the local pin, limited to records created by the current user. The mapping to
     * models happens inside the Parse callback.
     */
    public static <O extends Model> AsyncCall<List<O>> find(final Class<O> clazz) {
        final AsyncCall<List<O>> call = new AsyncCall<List<O>>();
        query(clazz).findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                call.setResult(e, IOUtil.map(objects, getModelMapper(clazz)));
            }
        });
        return call;
    }

    /**
     * Find the model without restricting on authorized user
     * @param clazz - Model to return
     * @param <O> - generic for the model
     * @return IN_Progress List of objects of Model type.
     */
    public static <O extends Model> AsyncCall<List<O>> findUnauthorized(final Class<O> clazz) {
        final AsyncCall<List<O>> call = new AsyncCall<List<O>>();
            // Same as find but without the createdBy filter; it still reads only the local pin.
            queryNoUser(clazz).findInBackground(new FindCallback<ParseObject>() {
                @Override
                public void done(List<ParseObject> objects, ParseException e) {
                    call.setResult(e,  IOUtil.map(objects, getModelMapper(clazz)));
                }
            });
        return call;
    }

    /**
     * Find the model without restricting on authorized user
     * @param clazz - Model to return
     * @param <O> - generic for the model
     * @return IN_Progress List of objects of Model type.
     */
    public static <O extends Model> AsyncCall<List<O>> findUnauthorizedOnline(final Class<O> clazz) {
        final AsyncCall<List<O>> call = new AsyncCall<List<O>>();
        // No pin or datastore source is set, unlike queryNoUser, and results come back ordered by
        // position.
        ParseQuery<ParseObject> query = ParseQuery.getQuery(Model.getAnnotatedType(clazz));
        query.setLimit(200000);
        query.whereNotEqualTo("deleted", true);
        query.addAscendingOrder("position");
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                call.setResult(e,  IOUtil.map(objects, getModelMapper(clazz)));
            }
        });
        return call;
    }
    /**
     * A null user leaves the createdBy filter off, which gives the same query as queryNoUser.
     */
    public static ParseQuery queryForUser(Class<? extends Model> modelClass, User user) {
            ParseQuery<ParseObject> query = queryNoUser(modelClass);
            if( user != null)
                query.whereEqualTo("createdBy", user.getDataObject());
            return query;
    }
    public static ParseQuery query(Class<? extends Model> modelClass) {
        return queryForUser(modelClass, User.getCurrentUserOrThrow());
    }

    public static ParseQuery queryLocalStore(Class<? extends Model> modelClass){
        User user = User.getCurrentUserOrThrow();
        ParseQuery<ParseObject> query = queryNoUserLocalStore(modelClass);
        query.whereEqualTo("createdBy", user.getDataObject());
        return query;
    }
    public static ParseQuery queryNetwork(Class<? extends Model> modelClass){
        User user = User.getCurrentUserOrThrow();
        ParseQuery<ParseObject> query = queryNoUserNetwork(modelClass);
        query.whereEqualTo("createdBy", user.getDataObject());
        return query;
    }
    /**
     * Reads the objects pinned under PIN_LOCAL, which is where saveAll, saveAllSync and deleteAll
     * put them.
     */
    public static ParseQuery<ParseObject> queryNoUser(Class<? extends Model> modelClass){
        ParseQuery<ParseObject> query = ParseQuery.getQuery(getAnnotatedType(modelClass));
        query.setLimit(200000);
        query.whereNotEqualTo("deleted", true);
        query.fromPin(PIN_LOCAL);
        return query;
    }
    public static ParseQuery<ParseObject> queryNoUserLocalStore(Class<? extends Model> modelClass){
        // Reads the whole local datastore, whatever pin holds each object.
        ParseQuery<ParseObject> query = ParseQuery.getQuery(getAnnotatedType(modelClass));
        query.setLimit(200000);
        query.whereNotEqualTo("deleted", true);
        query.fromLocalDatastore();
        return query;
    }
    public static ParseQuery<ParseObject> queryNoUserNetwork(Class<? extends Model> modelClass){
        // Asks the server only and ignores local pins.
        ParseQuery<ParseObject> query = ParseQuery.getQuery(getAnnotatedType(modelClass));
        query.setLimit(200000);
        query.whereNotEqualTo("deleted", true);
        query.fromNetwork();
        return query;
    }

    /**
     * Wraps each ParseObject through the private newModel, so a null entry maps to null.
     */
    private static <O extends Model> Mapper<ParseObject, O> getModelMapper(final Class<O> clazz) {
        return new Mapper<ParseObject, O>() {
            @Override
            public O map(ParseObject input) {
                return Model.newModel(clazz, input);
            }
        };
    }

    public static <O extends Model> Mapper<O, String> getIdMapper() {
        return new Mapper<O, String>() {
            @Override
            public String map(O input) {
                return input.getId();
            }
        };
    }

    public static <O extends Model> Mapper<O, ParseObject> getDataObjectMapper() {
        return new Mapper<O, ParseObject>() {
            @Override
            public ParseObject map(O input) {
                return input.getDataObject();
            }
        };
    }

    /** Useful for making a pipeline of Mappers so that several small tasks can be accomplished as part
     * of a list mapping operation. */
    private static Mapper<ParseObject, ParseObject> getSetBoolMapper(final String key, final Boolean value) {
        // Changes the input in place and returns the same object, which lets saveAll and deleteAll
        // chain flag setters with IOUtil.map.
        return new Mapper<ParseObject, ParseObject>() {
            @Override
            public ParseObject map(ParseObject input) {
                input.put(key, value);
                return input;
            }
        };
    }

    private static <O extends Model> List<O> mapToModel(Class<O> modelClass, Collection<ParseObject> objects) {
        return IOUtil.map(objects, getModelMapper(modelClass));
    }


    //queries

    public static <O extends Model> AsyncCall<List<O>> find(final Class<O> clazz, ParseQuery<ParseObject> query) {
        final AsyncCall<List<O>> call = new AsyncCall<List<O>>();
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                call.setResult(e,  IOUtil.map(objects, getModelMapper(clazz)));
            }
        });
        return call;
    }

    static <O extends Model> AsyncCall<O> findOne(final Class<O> clazz, ParseQuery<ParseObject> query) {
        final AsyncCall<O> call = new AsyncCall<O>();
        query.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                call.setResult(e, newModel(clazz, object));
            }
        });
        return call;
    }

    /** Blocks to find an object synchronously.*/
    static <O extends Model> O findOneSync(Class<O> clazz, ParseQuery<ParseObject> query) throws ParseException {
        ParseObject object = query.getFirst();
        return getModelMapper(clazz).map(object);
    }

    /** Blocking, call in background. */
    public static <O extends Model> List<O> findSync(Class<O> clazz) throws ParseException {
        // Unlike find, this sets no pin, source or user filter, and the limit is 2000.
        ParseQuery<ParseObject> query = ParseQuery.getQuery(Model.getAnnotatedType(clazz));
        query.setLimit(2000);
        query.whereNotEqualTo("deleted", true);

        List<ParseObject> objects = query.find();
        return mapToModel(clazz, objects);
    }

    public static <O extends Model> List<O> findLocalStore(Class<O> clazz) throws ParseException {
        // Same as findSync but limited to the local datastore, so no network round trip is made.
        ParseQuery<ParseObject> query = ParseQuery.getQuery(Model.getAnnotatedType(clazz));
        query.setLimit(2000);
        query.whereNotEqualTo("deleted", true);
        query.fromLocalDatastore();
        List<ParseObject> objects = query.find();
        return mapToModel(clazz, objects);
    }


    /** Blocking, call in background. */
    public static <O extends Model> List<O> findSync(Class<O> clazz, ParseQuery<ParseObject> query) throws ParseException {
        List<ParseObject> objects = query.find();
        return mapToModel(clazz, objects);
    }


    public boolean isDirty() {
        // This is Parse's own flag for unsaved changes, separate from the syncDirty field that the
        // saves set.
        return getDataObject().isDirty();
    }

    public int getVersion() {
        // Returns 0 while v has never been set, since incVersion starts counting from there.
        return getDataObject().getInt("v");
    }

    public void findDependend() {

    }

    public void setDate(){
        // Fills localCreatedAt when it is not set, using the server createdAt if known, else the
        // current time. fetchIfNeeded blocks, so call off the main thread.
        if(!getDataObject().has("localCreatedAt")) {
            try {
                // has is also false when the object's data has not been fetched, so the field is
                // read again after fetchIfNeeded before it is defaulted. The value is only put on
                // the object and is not saved here.
                if (((Date)getDataObject().fetchIfNeeded().get("localCreatedAt")) == null){
                    Date dateCreated = getDataObject().fetchIfNeeded().getCreatedAt();
                    if (dateCreated == null){
                        getDataObject().fetchIfNeeded().put("localCreatedAt", Calendar.getInstance().getTime());
                    } else{
                        getDataObject().fetchIfNeeded().put("localCreatedAt", dateCreated);
                    }
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }
}
