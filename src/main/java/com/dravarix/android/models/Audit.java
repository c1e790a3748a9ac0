/*
 * Wraps a stored "Audit" record, links it to its company, template standard and plan, and caches
 * its requirement notes and actions by requirement id. The bulk path is loadAll: it queries
 * audits, falling back to network and local-store queries when subscriptions are enabled. It then
 * drops audits whose template cannot be fetched or initialized and shares one initialized Standard
 * per template object. Next it attaches companies and batch-loads notes and actions for all
 * audits, resolving duplicate notes by sync timestamp. Most per-audit getters read these caches
 * and so rely on loadAll, the add methods or refreshRequirements having filled them first.
 * Scoring, completion and colour all derive from the cached notes measured against the standard's
 * requirement count.
 */
package com.dravarix.android.models;

import com.dravarix.android.App;
import com.dravarix.android.R;
import com.dravarix.android.data.AsyncCall;
import com.dravarix.android.data.AsyncExec;
import com.dravarix.android.data.IOUtil;
import com.dravarix.android.data.ParseDataUtil;
import com.dravarix.android.data.SubscriptionBased;
import com.parse.DeleteCallback;
import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import timber.log.Timber;

@SubscriptionBased
@ParseClassName("Audit")
public class Audit extends Model {

    /**
     * Prints a two-digit day and month followed by the year, separated by dots.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormat.forPattern("dd.MM.YYYY");

    private Company mCompany;
    private Standard mStandard;
    /**
     * At most one note per requirement id, because a later put for the same id replaces the
     * earlier note.
     */
    private final Map<String, ReqNote> mReqNotes = new HashMap<>();
    /**
     * At most one action per requirement id, with the same replace-on-put behaviour as the notes
     * map.
     */
    private final Map<String, Action> mActions = new HashMap<>();
    private Plan mPlan;

    public Audit() {
    }

    /**
     * Fetches the data object and its company pointer eagerly so getCompany works without a later
     * fetch. On a ParseException the trace is printed and the audit stays without a company.
     */
    public Audit(final ParseObject dataObject) {
        super(dataObject);
        try {
            if (getDataObject().fetchIfNeeded().has("company") && getDataObject().getParseObject("company").fetchIfNeeded() != null) {
                ParseObject company = getDataObject().fetchIfNeeded().getParseObject("company");
                company = company.fetchIfNeeded();
                setCompany(new Company(company));
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Falls back to the cached standard's name only when no "name" field exists, and then to "?"
     * when no standard is cached either.
     */
    public String getName() {
        return getDataObject().has("name") ? getDataObject().getString("name")
                : mStandard != null ? mStandard.getName() : "?";
    }

    public void setName(final String name) {
        getDataObject().put("name", name);
    }

    public Company getCompany() {
        return mCompany;
    }

    /**
     * Stores the fetched company object when possible. If the fetch fails it stores the unfetched
     * pointer, so the field is still set. Passing null removes the field.
     */
    public void setCompany(final Company company) {
        mCompany = company;
        if (mCompany != null) {
            try {
                getDataObject().put("company", mCompany.getDataObject().fetchIfNeeded());
            } catch (ParseException e) {
                e.printStackTrace();
                getDataObject().put("company", mCompany.getDataObject());
            }
        } else {
            getDataObject().remove("company");
        }
    }

    public Standard getStandard() {
        // Returns the cached standard if present. Otherwise it builds a new, uncached Standard on
        // every call, and returns null when the audit has no template or on a ParseException.
        if (mStandard != null) {
            return mStandard;
        }
        try {
            final ParseObject standardObject = getDataObject().fetchIfNeeded().getParseObject("auditTemplate");
            return standardObject == null ? null : new Standard(standardObject.fetchIfNeeded());
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * When the given standard's fetched object already equals the stored template, the method
     * returns early and leaves mStandard untouched, which may still be null. A fetch failure is
     * only logged and falls through to the assignment.
     */
    public void setStandard(final Standard standard) {
        try {
            if (standard != null && standard.getDataObject().fetchIfNeeded().equals(getDataObject().get("auditTemplate"))) {
                return;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        mStandard = standard;
        if (mStandard != null) {
            getDataObject().put("auditTemplate", standard.getDataObject());
        } else {
            getDataObject().remove("auditTemplate");
        }
    }

    public void setSelectedLocale(final String locale) {
        getDataObject().put("selectedLocale", locale);
    }

    /**
     * Validates the stored locale against the standard's language codes. When the stored locale is
     * not among them, it uses the first code the collection yields. The chosen value is written
     * back with put only, not saved. getStandard may return a fresh uncached Standard, so when
     * mStandard is null, initialize can run on every call. On a ParseException it returns the
     * language of the app's configured locale.
     */
    public String getSelectedLocale() {
        try {
            final String selectedLocale = getDataObject().fetchIfNeeded().getString("selectedLocale");
            final Standard standard = getStandard();
            if (standard.getLangCodes() == null) {
                Standard.initialize(standard);
            }
            final String language;
            if (standard.getLangCodes().contains(selectedLocale)) {
                language = selectedLocale;
            } else {
                language = standard.getLangCodes().iterator().next();
            }
            setSelectedLocale(language);
            return language;
        } catch (ParseException e) {
            e.printStackTrace();
            return App.getSettingsStore().getLanguage().getLocale().getLanguage();
        }
    }

    /**
     * Counts only cached notes, so notes not yet loaded into mReqNotes are not included.
     */
    public int getCompletedReqCount() {
        int count = 0;
        for (final ReqNote note : mReqNotes.values()) {
            if (note.isFinished())
                count++;
        }
        return count;
    }

    // Percentage Rating algorithm: [0 - 100]
    public double getPercentage() {
        // Each requirement is worth at most 20 points, the score of an "A". This needs mStandard
        // to be set, for example by loadAll or getRequirement.
        final int maxPoints = mStandard.getAllReqCount() * 20;
        int koCount = 0;
        int majorCount = 0;
        double optimalGradePoints = 0.0;
        for (final ReqNote note : mReqNotes.values()) {
            final String evaluation = note.getEvaluation();
            // Notes without an evaluation, or with a value outside these six cases, add nothing.
            if (evaluation != null) {
                switch (evaluation) {
                    case "A":
                        optimalGradePoints += 20;
                        break;
                    case "B":
                        optimalGradePoints += 15;
                        break;
                    case "C":
                        optimalGradePoints += 5;
                        break;
                    case "D":
                        optimalGradePoints -= 20;
                        break;
                    case "MAJOR":
                        majorCount++;
                        break;
                    case "K.O":
                        koCount++;
                        break;
                }
            }
        }
        // Each K.O removes 50% of maxPoints and each MAJOR removes 15%. For example, with 10
        // requirements, maxPoints is 200. With 8 "A", 1 "B" and 1 "MAJOR", the score is 160 + 15 -
        // 200 / (100 / 15) = 175 - 30 = 145, which gives 72.5%. Two K.Os alone remove the full
        // 200.
        final double mPunitveKOCount = koCount > 0 ? maxPoints / (100.F / (koCount * 50)) : 0;
        final double mPunitveMajorCount = majorCount > 0 ? maxPoints / (100.F / (majorCount * 15)) : 0;
        double resultPoints = optimalGradePoints - mPunitveKOCount - mPunitveMajorCount;
        // Clamped at zero so heavy penalties or many "D" grades never yield a negative percentage.
        if (resultPoints < 0) {
            resultPoints = 0.0;
        }
        // Guards division by zero when the standard has no requirements.
        return maxPoints > 0 ? resultPoints * 100 / maxPoints : 0.0;
    }

    /**
     * Only a completed audit is coloured by score: 95 and above is green, 75 up to 95 is yellow,
     * and below 75 is red. Incomplete audits are always gray.
     */
    public int getPercentageColor(double percentage) {
        if (isCompleted()) {
            if (percentage >= 95.0) {
                return R.color.primaryGreen;
            } else if (percentage >= 75.0 && percentage < 95.0) {
                return R.color.yellowStrong;
            } else if (percentage < 75.0) {
                return R.color.primaryRed;
            }
        }
        return R.color.grayMedium;
    }

    public int getActionCount() {
        return mActions.size();
    }

    public boolean isCompleted() {
        // Uses >= so that cached notes whose requirement ids exceed the standard's count still
        // count as completed.
        return getCompletedReqCount() >= getStandard().getAllReqCount();
    }

    public boolean hasNote(final ReqNote note) {
        // Uses containsValue, which scans every cached note and compares by the notes' equals.
        return mReqNotes.containsValue(note);
    }

    public boolean hasNote(final String reqId) {
        return mReqNotes.containsKey(reqId);
    }

    void addNote(final ReqNote note) {
        mReqNotes.put(note.getRequirementId(), note);
    }

    /**
     * Removes by requirement id only when this exact note, by equals, is cached. A different note
     * sharing the id leaves the stored one in place.
     */
    void deleteNote(final ReqNote note) {
        if (hasNote(note)) {
            final String reqId = note.getRequirementId();
            mReqNotes.remove(reqId);
        }
    }

    @Override
    public void delete(final DeleteCallback callback) {
        final List<Model> deletableModels = new ArrayList<>();
        deletableModels.addAll(mReqNotes.values());
        deletableModels.addAll(mActions.values());
        final Plan plan = mPlan;
        Model.deleteAll(deletableModels, new DeleteCallback() {
            @Override
            public void done(ParseException e) {
                Audit.super.delete(new DeleteCallback() {
                    @Override
                    public void done(ParseException e) {
                        callback.done(e);
                    }
                });
            }
        });
    }

    public ReqNote getNote(final String reqId) {
        if (mReqNotes.containsKey(reqId)) {
            return mReqNotes.get(reqId);
        }
        return null;
    }

    /**
     * On a cache miss it queries every note of this audit and scans for the id. A found note is
     * not added to the cache, so repeated misses query again. It returns null when nothing matches
     * or the query fails.
     */
    public ReqNote getNoteFetchIfNeeded(final String reqId) {
        if (mReqNotes.containsKey(reqId)) {
            return mReqNotes.get(reqId);
        } else {
            try {
                final List<ReqNote> remoteReqNotes = Model.findSync(ReqNote.class, Model.query(ReqNote.class).include("audit").whereEqualTo("audit", getDataObject()));
                if (remoteReqNotes != null) {
                    for (final ReqNote reqNote : remoteReqNotes) {
                        if (reqNote.getRequirementId().equals(reqId)) {
                            return reqNote;
                        }
                    }
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Replaces any action already cached for the same requirement id.
     */
    void addAction(final Action action) {
        final String reqId = action.getRequirementId();
        mActions.put(reqId, action);
    }

    /**
     * Removes whatever action is cached under this action's requirement id, without checking that
     * it is the same object as the argument.
     */
    void deleteAction(final Action action) {
        final String reqId = action.getRequirementId();
        if (mActions.get(reqId) != null) {
            mActions.remove(reqId);
        }
    }

    /**
     * Same remote fallback as getNoteFetchIfNeeded: it queries all actions of this audit on a miss
     * and does not cache the result.
     */
    public Action getAction(final String reqId) {
        if (mActions.containsKey(reqId)) {
            return mActions.get(reqId);
        } else {
            try {
                final List<Action> remoteActions = Model.findSync(Action.class, Model.query(Action.class).include("audit").whereEqualTo("audit", getDataObject()));
                if (remoteActions != null) {
                    for (final Action action : remoteActions) {
                        if (action.getRequirementId().equals(reqId)) {
                            return action;
                        }
                    }
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Returns true from the cache directly. Otherwise it answers by scanning the remote actions,
     * and it returns false when the query fails.
     */
    public boolean hasAction(final String reqId) {
        if (mActions.containsKey(reqId)) {
            return mActions.containsKey(reqId);
        } else {
            try {
                final List<Action> remoteActions = Model.findSync(Action.class, Model.query(Action.class).include("audit").whereEqualTo("audit", getDataObject()));
                if (remoteActions != null) {
                    for (final Action action : remoteActions) {
                        if (action.getRequirementId().equals(reqId)) {
                            return true;
                        }
                    }
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Returns a new list, so callers can modify it without touching the cache. The order follows
     * the HashMap and is unspecified.
     */
    public List<Action> getActions() {
        final List<Action> actions = new ArrayList<>();
        for (final Action action : mActions.values()) {
            actions.add(action);
        }
        return actions;
    }

    /**
     * Lazily builds and caches the standard from the template pointer without fetching it, then
     * initializes it. mStandard is assigned before getSelectedLocale runs, so that call's
     * getStandard returns this cached instance.
     */
    public Requirement getRequirement(final String reqId) {
        if (mStandard == null) {
            final ParseObject standardObject = getDataObject().getParseObject("auditTemplate");
            mStandard = new Standard(standardObject);
            Standard.initialize(mStandard);
            mStandard.useLangCode(getSelectedLocale());
        }
        return mStandard.getRequirement(reqId);
    }

    /**
     * Unlike getRequirement, this does not build the standard and returns null when none is
     * cached. A requirement id, when present, takes priority over the question id.
     */
    public Requirement getRequirementFromChecklistItem(final AuditXpressXMLModel.ChecklistItem item) {
        Requirement requirement;
        if (mStandard == null) {
            return null;
        }
        final String rid = item.getRId();
        if (rid != null) {
            requirement = mStandard.getRequirement(rid);
        } else {
            final String qid = item.getQId();
            requirement = mStandard.getRequirementByQid(qid);
        }
        return requirement;
    }

    /**
     * Takes the latest timestamp among the notes, the actions and the audit itself. For example, a
     * note at 1000 ms, an action at 3000 ms and the audit at 2000 ms give 3000 ms.
     */
    public DateTime getLastUpdated() {
        long lastUpdated = 0;
        for (final ReqNote note : mReqNotes.values()) {
            lastUpdated = Math.max(lastUpdated, note.getTimestamp().getMillis());
        }
        for (final Action action : mActions.values()) {
            lastUpdated = Math.max(lastUpdated, action.getTimestamp().getMillis());
        }
        return new DateTime(Math.max(lastUpdated, getTimestamp().getMillis()));
    }

    /**
     * Prefers the locally recorded creation date over the server's createdAt. It returns an empty
     * string when neither is present, such as for an unsaved object without a local date.
     */
    public String getFormattedCreated() {
        Date date = ParseDataUtil.optDate(getDataObject(), "localCreatedAt");
        if (date == null) {
            date = getDataObject().getCreatedAt();
        }
        return date == null ? "" : DATE_FORMAT.print(date.getTime());
    }

    public List<ReqNote> getBookmarkedNotes() {
        final List<ReqNote> bookmarkedNotes = new ArrayList<>();
        for (final ReqNote note : mReqNotes.values()) {
            if (note.isBookmarked()) {
                bookmarkedNotes.add(note);
            }
        }
        return bookmarkedNotes;
    }

    public List<ReqNote> getNotes() {
        final List<ReqNote> reqNotes = new ArrayList<>();
        for (final ReqNote reqNote : mReqNotes.values()) {
            reqNotes.add(reqNote);
        }
        return reqNotes;
    }

    /**
     * Negating the comparison sorts newest timestamp first. It orders by the audit's own
     * timestamp, not by getLastUpdated.
     */
    public static Comparator<Audit> getLastUpdatedComparator() {
        return new Comparator<Audit>() {
            @Override
            public int compare(final Audit audit, final Audit other) {
                return audit.getTimestamp().compareTo(other.getTimestamp()) * -1;
            }
        };
    }

    public static AsyncCall<List<Audit>> loadAll() {
        return AsyncExec.exec(new Callable<List<Audit>>() {
            @Override
            public List<Audit> call() throws Exception {
                List<Audit> audits = null;

                try {
                    // The first attempt uses Model.query. The two fallbacks below run only when
                    // this yields null and subscriptions are enabled.
                    audits = Model.findSync(Audit.class, Model.query(Audit.class)
                            .whereNotEqualTo("deleted", true)
                            .orderByDescending("localCreatedAt"));
                } catch (ParseException pe) {
                    Timber.e("Load Audits error.");
                    pe.printStackTrace();
                }
                if (audits == null && App.getSettingsStore().isSubscriptionEnabled()) {
                    try {
                        Timber.d("Local query failed. Try query from Network");
                        audits = Model.findSync(Audit.class, Model.queryNetwork(Audit.class)
                                .include("company")
                                .include("auditTemplate")
                                .whereNotEqualTo("deleted", true)
                                .orderByDescending("localCreatedAt"));
                    } catch (ParseException pe) {
                        pe.printStackTrace();
                    }
                }

                if (audits == null && App.getSettingsStore().isSubscriptionEnabled()) {
                    try {
                        Timber.d("Local query failed. Try query from local");
                        audits = Model.findSync(Audit.class, Model.queryLocalStore(Audit.class)
                                .include("company")
                                .include("auditTemplate")
                                .whereNotEqualTo("deleted", true)
                                .orderByDescending("localCreatedAt"));
                    } catch (ParseException pe) {
                        pe.printStackTrace();
                    }
                }

                // All three queries failed or returned null, so the caller receives null rather
                // than an empty list.
                if (audits == null) {
                    return null;
                }
                final Iterator<Audit> aIt = audits.iterator();
                // Keyed by the fetched template object, so audits sharing a template reuse one
                // initialized Standard instead of initializing it once per audit.
                final Map<ParseObject, Standard> standardsByTemplate = new HashMap<>();
                while (aIt.hasNext()) {
                    final Audit a = aIt.next();
                    ParseObject at;
                    try {
                        final ParseObject standardObject = a.getDataObject().fetchIfNeeded().getParseObject("auditTemplate");
                        at = standardObject == null ? null : standardObject.fetchIfNeeded();
                    } catch (ParseException pe) {
                        pe.printStackTrace();
                        at = null;
                    }
                    // Audits without a fetchable template are dropped from the result through the
                    // iterator, which avoids a ConcurrentModificationException.
                    if (at == null) {
                        aIt.remove();
                        continue;
                    }
                    final Standard standard = new Standard(at);
                    if (standardsByTemplate.containsKey(at)) {
                        a.mStandard = standardsByTemplate.get(at);
                    } else if (Standard.initialize(standard)) {
                        standardsByTemplate.put(at, standard);
                        a.mStandard = standard;
                    } else {
                        aIt.remove();
                    }
                }

                for (final Audit a : audits) {
                    if (a.getDataObject().fetchIfNeeded().has("company") && a.getDataObject().fetchIfNeeded().getParseObject("company") != null) {
                        final ParseObject companyObject = a.getDataObject().fetchIfNeeded().getParseObject("company");
                        ParseObject cObj;
                        try {
                            cObj = companyObject.fetchIfNeeded();
                        } catch (ParseException pe) {
                            pe.printStackTrace();
                            cObj = null;
                        }
                        // A company that cannot be fetched leaves mCompany null rather than
                        // holding a stub.
                        if (cObj == null) {
                            a.mCompany = null;
                            continue;
                        }
                        a.mCompany = new Company(cObj);
                    }
                }

                // One query loads the notes of every remaining audit. They are then grouped by
                // audit id, which avoids a query per audit.
                final List<ReqNote> reqNotes = Model.findSync(ReqNote.class, Model.query(ReqNote.class)
                        .include("audit").whereContainedIn("audit", IOUtil.map(audits, Model.getDataObjectMapper())));
                final Map<String, List<ReqNote>> notesByAudit = IOUtil.groupBy(reqNotes, ReqNote.getAuditIdMapper());
                for (final Audit a : audits) {
                    final List<ReqNote> notes = notesByAudit.get(a.getId());
                    if (notes != null) {
                        for (final ReqNote n : notes) {
                            // Each note gets its owning audit set before the duplicate check, so
                            // even a note that loses the check still points back to this audit.
                            n.setAudit(a);
                            if (a.mReqNotes.containsKey(n.getRequirementId())) {
                                Audit.handleDuplicateReqNotes(a, n);
                            } else {
                                a.mReqNotes.put(n.getRequirementId(), n);
                            }
                        }
                    }
                }

                final List<Action> actions = Model.findSync(Action.class, Model.query(Action.class)
                        .include("audit").whereContainedIn("audit", IOUtil.map(audits, Model.getDataObjectMapper())));
                final Map<String, List<Action>> actionsByAudit = IOUtil.groupBy(actions, Action.getAuditIdMapper());

                for (final Audit a : audits) {
                    final List<Action> acts = actionsByAudit.get(a.getId());
                    if (acts != null) {
                        for (final Action act : acts) {
                            // Only actions whose initialize accepts this audit are cached. The
                            // rest are skipped silently.
                            if (act.initialize(a)) {
                                a.mActions.put(act.getRequirementId(), act);
                            }
                        }
                    }
                }

                for (final Audit a : audits) {
                    // Pins each audit in the background so later local queries can find it. The
                    // method does not wait for pinning to finish.
                    a.getDataObject().pinInBackground();
                }
                Collections.sort(audits, getLastUpdatedComparator());
                return audits;
            }
        });
    }

    /**
     * The note with the higher syncTs stays cached, and the other is marked deleted and saved in
     * the background. For example, an incoming syncTs of 5 against an existing 3 replaces the
     * existing note. When the values are equal, the existing note is kept and neither is marked.
     * Both notes must hold a non-null integer syncTs for the casts to succeed.
     */
    private static void handleDuplicateReqNotes(final Audit audit, final ReqNote reqNote) {
        final ReqNote existingReqNote = audit.mReqNotes.get(reqNote.getRequirementId());
        if ((Integer) reqNote.getDataObject().get("syncTs") > (Integer) existingReqNote.getDataObject().get("syncTs")) {
            audit.mReqNotes.put(reqNote.getRequirementId(), reqNote);
            existingReqNote.getDataObject().put("deleted", true);
            existingReqNote.getDataObject().saveInBackground();
        } else if ((Integer) reqNote.getDataObject().get("syncTs") < (Integer) existingReqNote.getDataObject().get("syncTs")) {
            reqNote.getDataObject().put("deleted", true);
            reqNote.getDataObject().saveInBackground();
        }
    }

    /**
     * Mirrors the plan's presence into the "hasPlan" field, but only with put, so the flag is not
     * saved here.
     */
    public void setPlan(final Plan plan) {
        mPlan = plan;
        if (mPlan != null) {
            getDataObject().put("hasPlan", true);
        } else {
            getDataObject().put("hasPlan", false);
        }
    }

    public Plan getPlan() {
        return mPlan;
    }

    /**
     * Every element must be a ReqNote for the cast to succeed. Notes replace cached ones with the
     * same requirement id.
     */
    public void addNotes(ArrayList<Model> notes) {
        for (final Model note : notes) {
            final ReqNote reqNote = (ReqNote) note;
            mReqNotes.put(reqNote.getRequirementId(), reqNote);
        }
    }

    /**
     * Clears the cache only after the query succeeds, so a ParseException leaves the old notes in
     * place. Unlike loadAll, it does not resolve duplicate requirement ids: the last note returned
     * wins.
     */
    public void refreshRequirements() {
        try {
            final List<ReqNote> reqNotes = Model.findSync(ReqNote.class, Model.query(ReqNote.class).include("audit").whereEqualTo("audit", getDataObject()));
            mReqNotes.clear();
            if (reqNotes != null) {
                for (final ReqNote reqNote : reqNotes) {
                    reqNote.setAudit(this);
                    mReqNotes.put(reqNote.getRequirementId(), reqNote);
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * A stored "hasPlan" flag takes precedence over the in-memory plan. mPlan is consulted only
     * when the field is absent.
     */
    public Boolean hasPlan() {
        if (getDataObject().has("hasPlan")) {
            return getDataObject().getBoolean("hasPlan");
        } else {
            if (mPlan != null) {
                return true;
            } else {
                return false;
            }
        }
    }

}
