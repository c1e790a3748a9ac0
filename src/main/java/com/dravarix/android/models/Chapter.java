/*
 * Tree node for a chapter, holding display fields and computing figures over its own requirements
 * and every sub-chapter against an Audit's notes. Counts either recurse through getChapters or use
 * getRequirementsRecursive. Notes are fetched by requirement id through Audit.getNote, and a
 * missing note counts as neither finished nor evaluated. getPercentage turns letter evaluations
 * into a score, and getPercentageColor maps that score to a colour resource once the chapter is
 * completed.
 */
package com.dravarix.android.models;

import com.dravarix.android.R;
import com.dravarix.android.ui.audit.chapters.ChapterState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Chapter extends TreeNode {

    /**
     * Fixed at construction; the package-private constructor leaves every other field null until
     * its setter runs.
     */
    private final String mChapterId;
    private String mTitle;
    private String mNumbering;
    private String mImageUrl;
    private String mChapterInfo;
    private String mLabel;
    private String mColor;

    Chapter(String chapterId) {
        mChapterId = chapterId;
    }

    @Override
    public String getId() {
        return mChapterId;
    }

    public String getChapterId() {
        return mChapterId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getNumbering() {
        return mNumbering;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public String getChapterInfo() {
        return mChapterInfo;
    }

    public String getLabel() {
        return mLabel;
    }

    public String getColor() {
        return mColor;
    }

    public void setColor(String color) {
        mColor = color;
    }

    /**
     * True only for a chapter that has sub-chapters but no requirements of its own.
     */
    public boolean isParentChapter() {
        return !getChapters().isEmpty() && getRequirements().isEmpty();
    }

    /**
     * GET count of all Requirements including sub Chapters (recursive)
     */
    public int getAllReqCount() {

        // Own requirements plus each sub-chapter's total, recursively.
        int count = getRequirements().size();

        for (Chapter chapter : getChapters()) {
            count = count + chapter.getAllReqCount();
        }

        return count;
    }

    /**
     * GET count of all REQUIREMENTS (recursive) with a finished note in the given audit
     *
     * @param note the audit holding the notes
     */
    public int getAllCompletedReqCount(Audit note) {

        int counter = 0;

        for (Requirement requirement : getRequirements()) {

            // A requirement without a note is not counted as completed.
            ReqNote reqNote = note.getNote(requirement.getRequirementId());
            if (reqNote != null && reqNote.isFinished()) {
                counter++;
            }
        }

        for (Chapter chapter : getChapters()) {
            counter += chapter.getAllCompletedReqCount(note);
        }

        return counter;
    }

    public boolean hasRequirement(String requirementId) {
        for (Requirement requirement : getRequirements()) {
            if (requirement.getRequirementId().equals(requirementId)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Keys come from the given list; each maps to the number of requirements in this subtree whose
     * evaluation matches exactly, so an unused evaluation maps to 0.
     */
    public Map<String, Integer> getEvaluationsMap(List<String> evaluationsList, ChapterState state) {

        Map<String, Integer> evaluationsMap = new HashMap<>();

        for (String evaluation : evaluationsList) {
            evaluationsMap.put(evaluation, getEvaluationCount(evaluation, state));
        }

        return evaluationsMap;
    }

    private int getEvaluationCount(String evaluation, ChapterState state) {
        return getCountForEvaluation(evaluation, state.getAudit());
    }

    /**
     * Union of every requirement's evaluation options with duplicates dropped, sorted naturally:
     * ["B","A","B"] gives ["A","B"].
     */
    public List<String> getEvaluationsList() {

        List<String> evaluationsList = new ArrayList<>();

        for (Requirement requirement : getRequirementsRecursive()) {

            for (String evaluation : requirement.getEvaluationList()) {
                if (!evaluationsList.contains(evaluation)) {
                    evaluationsList.add(evaluation);
                }
            }

        }

        Collections.sort(evaluationsList);

        return evaluationsList;
    }

    private int getCountForEvaluation(String evaluation, Audit note) {

        int count = 0;

        for (Requirement requirement : getRequirementsRecursive()) {

            ReqNote reqNote = note.getNote(requirement.getRequirementId());

            if (reqNote != null && reqNote.getEvaluation() != null && reqNote.getEvaluation().equals(evaluation)) {
                count++;
            }

        }

        return count;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setNumbering(String numbering) {
        mNumbering = numbering;
    }

    public void setImageUrl(String imageUrl) {
        mImageUrl = imageUrl;
    }

    public void setLabel(String label) {
        mLabel = label;
    }

    public void setChapterInfo(String info) {
        mChapterInfo = info;
    }

    /**
     * A chapter with no requirements counts as completed, since 0 >= 0.
     */
    public boolean isCompleted(Audit note) {

        int allCompletedReqCount = getAllCompletedReqCount(note);
        return allCompletedReqCount >= getAllReqCount();

    }

    /**
     * Each requirement is worth at most 20 points: A 20, B 15, C 5, D -20. "K.O" and "MAJOR" are
     * only counted here, and any other value is ignored.
     */
    public double getPercentage(Audit audit) {

        int grade = 0;
        int ko = 0;
        int major = 0;
        double userPercentage = 0d;

        List<Requirement> requirements = getRequirementsRecursive();

        int maxPoints = requirements.size() * 20;

        List<ReqNote> notes = getNotes(requirements, audit);

        for (ReqNote note : notes) {

            String evaluation = note.getEvaluation();

            if (evaluation == null) {
                continue;   // Skip as there is no evaluation
            }

            switch (evaluation) {
                case "A":
                    grade = grade + 20;
                    break;
                case "B":
                    grade = grade + 15;
                    break;
                case "C":
                    grade = grade + 5;
                    break;
                case "D":
                    grade = grade - 20;
                    break;
                case "K.O":
                    ko++;
                    break;
                case "MAJOR":
                    major++;
                    break;
            }

        }

        // Each K.O removes 50% of maxPoints and each MAJOR 15%. Example: three requirements give
        // maxPoints 60; with A, A, MAJOR the grade is 40, minus 60/(100/15) = 9, leaves 31, which
        // becomes 51.67%.
        double subtractionKo = ko > 0 ? (maxPoints / (100f / (ko * 50))) : 0d;
        double substractionMajor = major > 0 ? (maxPoints / (100f / (major * 15))) : 0d;
        userPercentage = grade - subtractionKo - substractionMajor;

        // Clamped so a large deduction yields 0 instead of a negative percentage.
        if (userPercentage < 0d) {
            userPercentage = 0d;
        }

        // With no requirements maxPoints is 0, the division is skipped, and the result stays 0.
        if (maxPoints > 0) {
            userPercentage = userPercentage * 100d / maxPoints;
        }

        return userPercentage;

    }

    /**
     * Notes for the requirements that have one, kept in requirement order.
     */
    private ArrayList<ReqNote> getNotes(List<Requirement> requirements, Audit audit) {

        ArrayList<ReqNote> notes = new ArrayList<>();

        for (Requirement requirement : requirements) {

            ReqNote note = audit.getNote(requirement.getRequirementId());

            if (note != null) {
                notes.add(note);
            }

        }

        return notes;
    }

    /**
     * Green from 95, yellow from 75 up to below 95, red below 75; gray whenever the chapter is not
     * completed.
     */
    public int getPercentageColor(Audit audit, double percentage) {
        if (isCompleted(audit)) {
            if (percentage >= 95) {
                return R.color.primaryGreen;
            } else if (percentage >= 75 && percentage < 95) {
                return R.color.yellowStrong;
            } else if (percentage < 75) {
                return R.color.primaryRed;
            }
        }

        return R.color.grayMedium;
    }
}
