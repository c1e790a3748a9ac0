/*
 * Represents one requirement leaf in a standard's chapter tree. Instances are built only through
 * the mapper that getJSONMapper returns, which binds the owning standard and parent chapter into
 * parse. parse treats requirementId and numbering as mandatory keys, so a missing one throws
 * JSONException, while every other field falls back through optString. The parent chapter also
 * supplies the chapter info. An empty evaluation list defers to the standard's list at read time,
 * and requirements sort by label.
 */
package com.dravarix.android.models;

import androidx.annotation.NonNull;

import com.dravarix.android.data.JsonMapper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Requirement extends TreeNode implements Comparable<Requirement> {

    /**
     * Set once by the private constructor, which only parse calls; getId exposes it as the node's
     * identity in the tree.
     */
    private final String mRequirementId;

    private String mNumbering;
    private String mDescription;
    private String mCrossReference;
    private String mCrossReferenceUS;
    private boolean mRequired;
    private String mKO;
    private String mQuestions;
    private Chapter mChapter;
    private List<String> mEvaluationList;
    private String mLabel;
    private String mColor;
    private String mChapterInfo;

    private Requirement(String requirementId) {
        mRequirementId = requirementId;
    }

    public String getRequirementId() {
        return mRequirementId;
    }

    public String getNumbering() {
        return mNumbering;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getCrossReference() {
        return mCrossReference;
    }

    public String getCrossReferenceUS() {
        return mCrossReferenceUS;
    }

    public boolean isRequired() {
        return mRequired;
    }

    public String getKO() {
        return mKO;
    }

    public String getQuestions() {
        return mQuestions;
    }

    public Chapter getChapter() {
        return mChapter;
    }

    public String getLabel() {
        return mLabel;
    }

    public String getColor() {
        return mColor;
    }

    public String getChapterInfo() {
        return mChapterInfo;
    }

    public static @NonNull JsonMapper<Requirement> getJSONMapper(final Standard standard, final Chapter parent) {
        return new JsonMapper<Requirement>() {
            @Override public Requirement map(JSONObject data) throws JSONException {
                return parse(data, standard, parent);
            }
        };
    }

    private static Requirement parse(JSONObject data, Standard standard, Chapter parent) throws JSONException {
        Requirement requirement = new Requirement(data.getString("requirementId"));
        requirement.setParent(parent);
        requirement.setStandard(standard);
        requirement.setQId(data.optString("qId"));
        requirement.mNumbering = data.getString("numbering");
        requirement.mDescription = data.optString("requirement");
        requirement.mCrossReference = data.optString("crossreference");
        requirement.mCrossReferenceUS = data.optString("crossreferenceUS");
        // Only the text "true", in any letter case, counts as compulsory. A missing key defaults
        // to "false", and any other value such as "yes" also gives false.
        requirement.mRequired = data.optString("compulsory", "false").equalsIgnoreCase("true");
        requirement.mKO = data.optString("ko");
        requirement.mQuestions = data.optString("questions");
        requirement.mChapter = parent;
        requirement.mColor = data.optString("color");
        requirement.mLabel = data.optString("label");
        // The parent is dereferenced here, so the mapper must be created with a non-null chapter
        // or parsing throws a NullPointerException.
        requirement.mChapterInfo = parent.getChapterInfo();

        JSONArray evaluationList = data.optJSONArray("evaluationList");
        // The list is always created, even without an evaluationList key, so getEvaluationList can
        // test isEmpty without a null check.
        requirement.mEvaluationList = new ArrayList<>();
        if (evaluationList != null) {
            for (int i = 0, count = evaluationList.length(); i < count; i++) {
                requirement.mEvaluationList.add(evaluationList.optString(i));
            }
        }

        return requirement;
    }

    public List<String> getEvaluationList() {
        // Relies on the standard set in parse, so a requirement with no evaluations of its own
        // shows the standard's list for the current language.
        if (mEvaluationList.isEmpty()) {
            return getStandard().getEvaluationList();
        } else {
            return mEvaluationList;
        }
    }

    @Override
    public String getId() {
        return getRequirementId();
    }

    @Override
    public int compareTo(@NonNull Requirement other) {
        // Plain String ordering compares character by character, so the labels "A10" and "A2" sort
        // with "A10" first because '1' precedes '2'.
        return getLabel().compareTo(other.getLabel());
    }
}
