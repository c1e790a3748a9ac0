/*
 * Models one node of a standard's tree of chapters and requirements, with a parent link, child
 * list, selection flag, standard and qId. parse builds a Chapter from JSON and recurses through
 * its "children": type "c" becomes a nested chapter, type "r" is handed to Requirement's mapper,
 * and any other entry is skipped. Each child receives the new chapter as its parent and shares the
 * same standard. Equality and hashing both use getId, so nodes with the same id count as one in
 * sets and maps.
 */
package com.dravarix.android.models;

import com.dravarix.android.data.JsonMapper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class TreeNode {

    private TreeNode mParent;
    private String mQId;
    private Standard mStandard;
    /**
     * Final, so the list can only be filled in place; parse appends to it after every child has
     * parsed.
     */
    private final List<TreeNode> mChildren = new ArrayList<>();
    private boolean mIsSelected;

    public void setQId(String qId) {
        mQId = qId;
    }

    public String getQId() {
        return mQId;
    }

    public abstract String getId();

    public String getRId() {
        // Uses an exact class match: any node whose class is not Chapter is cast to Requirement.
        return (getClass().equals(Chapter.class)) ? ((Chapter) this).getChapterId() : ((Requirement) this).getRequirementId();
    }

    TreeNode() {
    }

    public List<TreeNode> getChildren() {
        return mChildren;
    }

    public Standard getStandard() {
        return mStandard;
    }

    public void setStandard(Standard standard) {
        this.mStandard = standard;
    }

    public TreeNode getParent() {
        return mParent;
    }

    public void setParent(TreeNode parent) {
        mParent = parent;
    }

    /**
     * Covers direct children only; getRequirementsRecursive also descends into chapters.
     */
    public List<Requirement> getRequirements() {
        List<Requirement> requirements = new ArrayList<>();
        for (final TreeNode node : mChildren) {
            if (node instanceof Requirement) {
                requirements.add((Requirement) node);
            }
        }
        return requirements;
    }

    /**
     * Depth-first, keeping child order: the requirements of a nested chapter appear where that
     * chapter sits among its siblings.
     */
    public List<Requirement> getRequirementsRecursive() {
        List<Requirement> requirements = new ArrayList<>();
        for (final TreeNode node : mChildren) {
            if (node instanceof Requirement) {
                requirements.add((Requirement) node);
            } else if (node instanceof Chapter) {
                requirements.addAll(node.getRequirementsRecursive());
            }
        }
        return requirements;
    }

    public List<Chapter> getChapters() {
        List<Chapter> chapters = new ArrayList<>();
        for (final TreeNode node : mChildren) {
            if (node instanceof Chapter) {
                chapters.add((Chapter) node);
            }
        }
        return chapters;
    }

    public boolean isSelected() {
        return mIsSelected;
    }

    public void setSelected(boolean selected) {
        mIsSelected = selected;
    }

    /**
     * The mapper closes over the standard and parent, so every node it maps gets those values.
     */
    static JsonMapper<TreeNode> getJSONMapper(final Standard standard, final TreeNode parent) {
        return new JsonMapper<TreeNode>() {
            @Override
            public TreeNode map(JSONObject jsonObject) throws JSONException {
                return parse(jsonObject, standard, parent);
            }
        };
    }

    static TreeNode parse(JSONObject jsonObject, Standard standard, TreeNode parent) throws JSONException {
        // A missing "chapterId" or "numbering" throws a JSONException through getString. The
        // optString fields become "" when absent.
        Chapter chapter = new Chapter(jsonObject.getString("chapterId"));
        chapter.setParent(parent);
        chapter.setStandard(standard);
        chapter.setTitle(jsonObject.optString("title"));
        chapter.setNumbering(jsonObject.getString("numbering"));
        chapter.setImageUrl(jsonObject.optString("imageUrl"));
        chapter.setColor(jsonObject.optString("color"));
        chapter.setLabel(jsonObject.optString("label"));
        chapter.setChapterInfo(jsonObject.optString("chapterInfo"));
        chapter.setQId(jsonObject.optString("qId"));

        JSONArray children = jsonObject.optJSONArray("children");
        List<TreeNode> childList = new ArrayList<>();
        // Without a "children" array the chapter is returned as a leaf.
        if (children == null) {
            return chapter;
        }
        for (int i = 0; i < children.length(); i++) {
            JSONObject child = children.optJSONObject(i);
            if (child != null) {
                // Entries that are not JSON objects, or whose "type" is neither "c" nor "r", are
                // dropped.
                if (child.optString("type").equals("c")) {
                    childList.add(getJSONMapper(standard, chapter).map(child));
                } else if (child.optString("type").equals("r")) {
                    childList.add(Requirement.getJSONMapper(standard, chapter).map(child));
                }
            }
        }
        // The children are attached in one step, after the whole array has parsed without
        // throwing.
        chapter.getChildren().addAll(childList);
        return chapter;
    }

    @Override
    public boolean equals(Object o) {
        // Equal whenever the ids match, whatever the node type; hashCode uses the same id so the
        // two stay consistent.
        return (o instanceof TreeNode) && (getId().equals(((TreeNode) o).getId()));
    }

    @Override
    public int hashCode() {
        return getId().hashCode();
    }
}
