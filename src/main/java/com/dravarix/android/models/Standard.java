/*
 * Models an audit standard stored in the Parse class AuditTemplate and turns its per-language
 * template JSON into a chapter tree with a requirement index. initialize must run first: it
 * fetches the Parse object, reads the template id and locale list, loads each locale's template
 * through getOrDownloadTemplate, attaches chapter image URLs, picks a default language and calls
 * updateForLangCode. updateForLangCode rebuilds mChildren, mRequirements and the evaluation list
 * from the cached template for one language, so those fields reflect whichever language was
 * applied last. loadAll runs this for every standard through AsyncExec, drops those that fail to
 * initialize and sorts the rest by position.
 */
package com.dravarix.android.models;

import android.util.Log;

import androidx.annotation.Nullable;

import com.dravarix.android.App;
import com.dravarix.android.data.AsyncCall;
import com.dravarix.android.data.AsyncExec;
import com.dravarix.android.data.FileStore;
import com.parse.ParseClassName;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.compat.JSONObjectCompat;

import timber.log.Timber;

@ParseClassName("AuditTemplate")
public class Standard extends Model {

    /**
     * Replaced by each updateForLangCode call and null before the first one; requirements without
     * their own list fall back to it.
     */
    private List<String> mEvaluationList;
    private String mTemplateName;
    private String mLogoImageUrl;
    private boolean mAuditXpressExport;
    private String mTemplateId;
    private String mAuditXPressId;
    /**
     * Filled by initialize. The position comparator unboxes it, so sorting a standard that was
     * never initialized throws a NullPointerException.
     */
    private Integer mPosition;
    /**
     * A selection flag for display only; this class never writes it to the Parse object.
     */
    private boolean previouslySelected = false;


    public boolean isPreviouslySelected() {
        return previouslySelected;
    }

    public void setSelectedIcon(boolean selectedIcon) {
        this.previouslySelected = selectedIcon;
    }

    /**
     * Top-level chapter nodes for the current language, cleared and rebuilt by updateForLangCode.
     */
    private final List<TreeNode> mChildren = new ArrayList<>();
    /**
     * Template JSON per locale code, filled only by initialize; the chapters in it gain an
     * imageUrl key from updateChapterImageUrls.
     */
    private final Map<String, JSONObject> mTemplates = new HashMap<>();
    /**
     * Maps requirement id to requirement across all chapter depths for the current language; a
     * repeated id keeps the last one visited.
     */
    private final Map<String, Requirement> mRequirements = new HashMap<>();
    /**
     * Stays null until initialize gets past the templateId check, which lets getLangCodes detect
     * an uninitialized standard.
     */
    private ArrayList<String> mLocales;

    public Standard(ParseObject object) {
        super(object);
    }

    public boolean isVisible() {
        return getDataObject().getBoolean("visible");
    }

    public String getVersionString() {
        return getDataObject().getString("versionString");
    }

    public String getName() {
        return getDataObject().getString("name");
    }

    public String getLogoImageUrl() {
        return mLogoImageUrl;
    }

    @Nullable
    String getTemplateId() {
        return mTemplateId;
    }

    @Nullable
    String getAuditXPressId() {
        return mAuditXPressId;
    }

    Integer getPosition() { return mPosition; }

    public List<TreeNode> getChildren() {
        return mChildren;
    }

    public ArrayList<String> getLangCodes() {
        ArrayList<String> locales =  new ArrayList<>();
        // Lazy initialization covers lang codes being requested before initialize has run.
        // initialize itself calls this method only after setting mLocales, so the two do not
        // recurse.
        if (mLocales == null) {
            // Try to initialize locales for current standard; without locales there are no lang codes.
            Standard.initialize(this);
            if (mLocales == null) {
                return locales;
            }
        }

        // Keeps the mLocales order but drops locales whose template failed to load: locales [en,
        // de] with only en downloaded give [en].
        for (String lang: mLocales) {
            if (mTemplates.keySet().contains(lang)) {
                locales.add(lang);
            }
        }
        return locales;
    }

    public boolean isAuditXpressExport() {
        return mAuditXpressExport;
    }

    public void setAuditXpressExport(boolean mAuditXpressExport) {
        this.mAuditXpressExport = mAuditXpressExport;
    }

    public void useLangCode(String langCode) {
        // Throws IllegalArgumentException for a code that has no loaded template. Otherwise it
        // switches the children, requirements and evaluation list to that language.
        updateForLangCode(this, langCode);
    }

    public int getAllReqCount() {
        int count = 0;
        for (TreeNode chapter : mChildren) {
            if (chapter instanceof Chapter) {
                count += ((Chapter) chapter).getAllReqCount();
            }
        }
        return count;
    }

    public List<Requirement> getRequirements() {
        // Returns a fresh copy in HashMap order on each call, so callers can change it without
        // touching the index but must sort it themselves.
        List<Requirement> result = new ArrayList<>();
        result.addAll(mRequirements.values());
        return result;
    }

    public Requirement getRequirement(String requirementId) {
        return mRequirements.get(requirementId);
    }

    @Nullable
    Requirement getRequirementByQid(String qid) {
        // A linear scan that returns the first match in HashMap iteration order, or null if no
        // requirement has that qId.
        for (Requirement requirement : mRequirements.values()) {
            if (requirement.getQId().equals(qid)) {
                return requirement;
            }
        }
        return null;
    }

    public boolean hasRequirement(String requirementId) {
        return mRequirements.containsKey(requirementId);
    }

    private static void addRequirementsForChapter(Chapter chapter, Map<String, Requirement> map) {
        // A chapter with a null requirement list returns before its sub-chapters are visited, so
        // their requirements are left out.
        if (chapter.getRequirements() == null) {
            return;
        }
        for (Requirement requirement : chapter.getRequirements()) {
            map.put(requirement.getRequirementId(), requirement);
        }

        if (chapter.getChapters() == null) {
            return;
        }
        // Depth-first recursion puts the requirements from every depth into the same flat map.
        for (Chapter subChapter : chapter.getChapters()) {
            addRequirementsForChapter(subChapter, map);
        }
    }

    @Nullable
    private static JSONObject getOrDownloadTemplate(String templateId, String lang) {
        FileStore fileStore = FileStore.getInstance();
        // Cache files are named per template and language, for example Template_abc_de.json for
        // template abc in German.
        String templateFileName = String.format("Template_%s_%s.json", templateId, lang);
        // A cached file stays fresh for 30 minutes after its timestamp. A file written at 10:00 is
        // read again at 10:20 but counts as expired at 10:31.
        final Boolean expired = new DateTime(fileStore.timeStamp(templateFileName)).plusMinutes(30).isBeforeNow();
        if (fileStore.has(templateFileName) && !expired) {
            try {
                return new JSONObject(fileStore.read(templateFileName));
            } catch (JSONException e) {
                // A corrupt cache file is deleted so the next call downloads a new copy instead of
                // failing again.
                fileStore.delete(templateFileName);
                Timber.log(Log.ERROR, "Unable to parse local template file.", e);
                return null;
            }
        } else {
            if (App.isConnected()) {
                // Online, an expired or missing file is replaced by calling the loadAuditStandard
                // cloud function with the template id, the locale and version v2.
                Map<String, String> params = new HashMap<>();
                params.put("templateId", templateId);
                params.put("locale", lang);
                params.put("version", "v2");

                try {
                    Map<String, Object> data = ParseCloud.callFunction("loadAuditStandard", params);
                    JSONObjectCompat json = new JSONObjectCompat(data);
                    // The download is cached before it is reparsed. Any failure in this branch
                    // deletes the cached file, including an older copy.
                    fileStore.put(templateFileName, json.toString().getBytes());
                    return new JSONObject(json.toString());
                } catch (ParseException e) {
                    fileStore.delete(templateFileName);
                    Timber.log(Log.ERROR, "Unable to download template file.", e);
                    return null;
                } catch (JSONException e) {
                    fileStore.delete(templateFileName);
                    Timber.log(Log.ERROR, "Unable to parse downloaded template file.", e);
                    return null;
                }
            } else if (fileStore.has(templateFileName)) {
                // Offline, an expired cache file is still used; without one there is no template
                // for this language.
                try {
                    return new JSONObject(fileStore.read(templateFileName));
                } catch (JSONException e) {
                    fileStore.delete(templateFileName);
                    Timber.log(Log.ERROR, "Unable to parse local template file.", e);
                    return null;
                }
            } else {
                return null;
            }
        }
    }

    private static void updateForLangCode(Standard standard, String langCode) {
        // getLangCodes may itself trigger initialize and contains only languages whose template
        // loaded, so mTemplates.get below never returns null for a code that passes this check.
        if (!standard.getLangCodes().contains(langCode)) {
            throw new IllegalArgumentException("Lang code: " + langCode + " not supported by standard.");
        } else {
            JSONObject template = standard.mTemplates.get(langCode);

            standard.mTemplateName = template.optString("name");

            JSONArray evaluationList = template.optJSONArray("evaluationList");
            standard.mEvaluationList = new ArrayList<>();
            if (evaluationList != null) {
                for (int i = 0, count = evaluationList.length(); i < count; i++) {
                    standard.mEvaluationList.add(evaluationList.optString(i));
                }
            }

            // Children are cleared before parsing, so chapters from the previous language never
            // mix with the new ones.
            standard.mChildren.clear();
            JSONArray children = template.optJSONArray("children");
            Collection<String> missingMappers = new ArrayList<>();

            if (children != null) {
                for (int i = 0; i < children.length(); i++) {
                    JSONObject child = children.optJSONObject(i);
                    // Only objects typed "c" become top-level nodes. Other entries are skipped,
                    // and so are chapters that fail to map, the latter with a printed stack trace.
                    if (child != null && child.optString("type").equals("c")) {
                        try {
                            TreeNode node = (TreeNode) TreeNode.getJSONMapper(standard, null).map(child);
                            standard.mChildren.add(node);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            else {
              // Without a children array, the standard ends up with no chapters and no
              // requirements for this language.
              standard.mRequirements.clear();
              return;
            }

            // The index is rebuilt from scratch, so requirements from the previous language are
            // removed.
            standard.mRequirements.clear();
            for (TreeNode node : standard.mChildren) {
                if (node instanceof Chapter) {
                    addRequirementsForChapter(((Chapter) node), standard.mRequirements);
                }
            }
        }
    }

    // TODO make this support recursion.
    private static void updateChapterImageUrls(Collection<? extends JSONObject> jsonObjects) {
        // Groups the top-level chapter objects of every locale template by chapterId. One
        // AuditImage query then covers all languages, and each matching image URL is written into
        // every language's copy of that chapter.
        Map<String, List<JSONObject>> chapterMap = new HashMap<>();
        for (JSONObject template : jsonObjects) {
            JSONArray children = template.optJSONArray("children");
            if (children == null) {
                continue;
            }
            for (int i = 0, length = children.length(); i < length; i++) {
                JSONObject chapter = children.optJSONObject(i);
                if (chapter == null) {
                    continue;
                }
                String chapterId = chapter.optString("chapterId");
                if (chapterId == null) {
                    continue;
                }
                List<JSONObject> chapters = chapterMap.get(chapterId);
                if (chapters == null) {
                    chapters = new ArrayList<>();
                    chapterMap.put(chapterId, chapters);
                }
                chapters.add(chapter);
            }
        }

        try {
            ParseQuery<ParseObject> chapterQuery = ParseQuery.getQuery("AuditImage");
            if (!App.isConnected()) {
                // Offline, the query reads from the local pin, which earlier online runs fill
                // through pinAll below.
                chapterQuery.fromPin("local");
            }
            List<ParseObject> chapterImages = chapterQuery.whereContainedIn("auditObjectId", chapterMap.keySet()).find();
            for (ParseObject chapterImage : chapterImages) {
                String auditObjectId = chapterImage.getString("auditObjectId");
                ParseFile imageFile = chapterImage.getParseFile("image");
                if (auditObjectId == null || imageFile == null) {
                    continue;
                }
                List<JSONObject> chapters = chapterMap.get(auditObjectId);
                if (chapters == null) {
                    continue;
                }
                for (JSONObject chapter : chapters) {
                    // Changes the in-memory template JSON only; the cache file written earlier
                    // keeps its previous content.
                    chapter.put("imageUrl", imageFile.getUrl());
                }
            }
            // Pinning runs online too, refreshing the local copy that offline queries use.
            ParseObject.pinAll("local", chapterImages);
        } catch (ParseException e) {
            Timber.e(e, "Error querying AuditImage parse class for chapter image url.");
        } catch (JSONException e) {
            Timber.e(e, "Error updating template JSON with chapter image url.");
        }
    }

    /**
     * Fetches remote data for this standard and initializes the standard object with this data
     */
    public static boolean initialize(Standard standard) {
        try {
            // Fetches from the server only when the object's data is not yet available, then reads
            // the settings below from it.
            ParseObject data = standard.getDataObject().fetchIfNeeded();
            standard.mAuditXpressExport = data.getBoolean("exportAsAuditXpress");
            standard.mPosition = data.getInt("position");
            if(data.has("logoImage") && data.getParseFile("logoImage" ) != null) {
                standard.mLogoImageUrl = data.getParseFile("logoImage").getUrl();
            }
            // A standard without a templateId is rejected before mLocales is set, so it cannot
            // load any template.
            if(data.has("templateId")) {
                standard.mTemplateId = data.getString("templateId");
            }
            else{
                Timber.e("Rejecting Standard:%s, no template id", standard.getId());
                return false;
            }
            standard.mAuditXPressId = data.getString("auditXPressId");
            standard.mLocales = new ArrayList<>();
            if (data.has("availableLocales")) {
                ParseObject localeObject = standard.getDataObject().fetchIfNeeded();
                List<String> standardLocales = localeObject.getList("availableLocales");
                standard.mLocales.addAll(standardLocales);
            }

            if (standard.mLocales.isEmpty()) {
                // English is the fallback locale when none are listed.
                standard.mLocales.add("en");
            }

            // A locale whose template cannot be loaded is left out; the standard survives as long
            // as at least one template loads.
            for (String lang : standard.mLocales) {
                JSONObject template = getOrDownloadTemplate(standard.mTemplateId, lang);
                if (template != null) {
                    standard.mTemplates.put(lang, template);
                }
            }

            // Image URLs are added to the stored template objects before any language is applied,
            // so the chapter JSON mapped later carries the imageUrl key.
            updateChapterImageUrls(standard.mTemplates.values());

            if(standard.mTemplates.isEmpty()){
                Timber.e("Rejecting Standard:%s, no templates collected", standard.getId());
                return false;
            }

            String defaultLangCode = null;
            String deviceLanguageCode = App.getSettingsStore().getLanguage().getLocale().getLanguage();
            // The device language wins when its template loaded. Otherwise the first loaded code
            // in availableLocales order is used, so a device set to "fr" with codes [de, en] picks
            // de.
            if (standard.getLangCodes().contains(deviceLanguageCode)) {
                defaultLangCode = deviceLanguageCode;
            } else if (!standard.getLangCodes().isEmpty()) {
                defaultLangCode = standard.getLangCodes().iterator().next();
            }

            if(defaultLangCode == null){
                Timber.e("Rejecting Standard:%s, cannot find default template locale", standard.getId());
                return false;
            } else {
                updateForLangCode(standard, defaultLangCode);
            }

            return true;

        } catch (ParseException ex) {
            // A Parse failure rejects the standard just like the checks above, so loadAll leaves
            // it out.
            ex.printStackTrace();
        }

        return false;
    }

    private static List<Standard> initializeAll(List<Standard> standards) {

        // Works on a copy so the caller's list is left unchanged. Each initialize call can block
        // on network and file access.
        List<Standard> filtered = new ArrayList<>(standards);
        // Filter out invalid standards
        Iterator<Standard> iter = filtered.iterator();
        while (iter.hasNext()) {
            Standard standard = iter.next();
            if (!initialize(standard)) {
                iter.remove();
            }
        }
        // Sorting happens after filtering, so every compared standard has passed initialize and
        // has a position.
        Collections.sort(filtered, getPositionComparator());
        return filtered;
    }

    public static Comparator<Standard> getPositionComparator() {
        return new Comparator<Standard>() {
            @Override
            public int compare(Standard lhs, Standard rhs) {
                // Sorts ascending by position: standards at positions 3, 1 and 2 come out as 1, 2,
                // 3.
                return lhs.getPosition().compareTo(rhs.getPosition());
            }
        };
    }

    public static AsyncCall<List> loadAll() {
        // Hands the blocking load to AsyncExec.exec and returns its AsyncCall to the caller.
        return AsyncExec.exec(new Callable<List>() {
            @Override
            public List call() throws Exception {
                return loadAllSync();
            }
        });
    }

    private static List loadAllSync() throws ParseException {
        return initializeAll(findSync(Standard.class));
    }

    public List<String> getEvaluationList() {
        return mEvaluationList;
    }

    public static @Nullable
    Standard findByTemplateId(String templateId) throws ParseException {

        // The standard found here is not initialized, so its template id, chapters, requirements
        // and evaluation list stay unset until initialize is called on it.
        ParseQuery<ParseObject> query = ParseQuery.getQuery(getAnnotatedType(Standard.class));
        query.whereEqualTo("templateId", templateId);
        return findOneSync(Standard.class, query);
    }
}
