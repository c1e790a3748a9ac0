/*
 * Company record backed by a Parse object: each getter and setter reads or writes one named key on
 * getDataObject(). loadAll runs a query for all companies, the most recently updated first,
 * through AsyncExec and returns an AsyncCall for the result.
 */
package com.dravarix.android.models;

import com.dravarix.android.data.AsyncCall;
import com.dravarix.android.data.AsyncExec;
import com.dravarix.android.data.SubscriptionBased;
import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.util.List;
import java.util.concurrent.Callable;

@SubscriptionBased
@ParseClassName("Company")
public class Company extends Model {

    /**
     * Held only on this Java instance and never written to the data object, so it starts as false
     * on every newly built Company.
     */
    private boolean previouslySelected = false;

    public Company() {
    }

    public Company(ParseObject object) {
        super(object);
    }

    public boolean isPreviouslySelected() {
        return previouslySelected;
    }

    /**
     * Sets previouslySelected despite the different name.
     */
    public void setSelectedIcon(boolean value) {
        previouslySelected = value;
    }

    public String getName() {
        return getDataObject().getString("name");
    }

    public void setName(String name) {
        getDataObject().put("name", name);
    }

    public String getLegalForm() {
        return getDataObject().getString("legalForm");
    }

    public void setLegalForm(String legalForm) {
        getDataObject().put("legalForm", legalForm);
    }

    public String getAddress() {
        return getDataObject().getString("address");
    }

    public void setAddress(String address) {
        getDataObject().put("address", address);
    }

    public String getComments() {
        return getDataObject().getString("comments");
    }

    public void setComments(String comments) {
        getDataObject().put("comments", comments);
    }

    public String getTown() {
        return getDataObject().getString("town");
    }

    public void setTown(String town) {
        getDataObject().put("town", town);
    }

    public String getZipCode() {
        return getDataObject().getString("zipCode");
    }

    public void setZipCode(String zipCode) {
        getDataObject().put("zipCode", zipCode);
    }

    /**
     * Uses the key "country", not a key named after the method.
     */
    public String getCountryCode() {
        return getDataObject().getString("country");
    }

    public void setCountryCode(String country) {
        getDataObject().put("country", country);
    }

    public String getGlobalLocationNumber() {
        return getDataObject().getString("globalLocationNumber");
    }

    public void setGlobalLocationNumber(String globalLocationNumber) {
        getDataObject().put("globalLocationNumber", globalLocationNumber);
    }

    public String getCoId() {
        return getDataObject().getString("coId");
    }

    public void setCoId(String coId) {
        getDataObject().put("coId", coId);
    }

    /**
     * Hands the blocking Parse query to AsyncExec; the caller receives the list through the
     * returned AsyncCall.
     */
    public static AsyncCall<List<Company>> loadAll() {
        return AsyncExec.exec(new Callable<List<Company>>() {
            @Override
            public List<Company> call() throws Exception {
                return loadAllSync();
            }
        });
    }

    private static List<Company> loadAllSync() throws ParseException {
        // Sorted by updatedAt descending, so recently changed companies come first.
        return findSync(Company.class, query(Company.class).addDescendingOrder("updatedAt"));
    }

    /**
     * Only delegates to Model.save.
     */
    @Override
    public void save() {
        super.save();
    }
}
