/*
 * Builds a Simple XML view of an audit, and reads one back. The constructor that takes an Audit
 * copies the standard's AuditXPress id and the audit name into root attributes. It turns each
 * requirement of the standard, in list order, into a ChecklistItem paired with the audit's note
 * for that requirement, and it wraps the audit's company in a Supplier. The no-argument
 * constructors leave the fields at their defaults so the instance can be filled from XML. Getters
 * expose the values, and getIfsStandard and Supplier.getGln normalise what was stored.
 */
package com.dravarix.android.models;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "AuditTemplateData")
@Namespace(reference = "http://tempuri.org/AuditTemplateData.xsd")
public class AuditXpressXMLModel {

    @Attribute
    private String ifsstandard; // e.g. ifs_gm_food2

    /**
     * With inline set, each item becomes a sibling <checklist> element directly under the root,
     * with no wrapping list element.
     */
    @ElementList(inline = true, entry = "checklist")
    private List<ChecklistItem> mChecklistItems;

    /**
     * Required by default, so a document without a supplier element fails to read.
     */
    @Element(name = "supplier")
    private Supplier mSupplier;

    @Attribute(required = false)
    private String title;

    /**
     * Precondition: audit.getStandard() and audit.getCompany() must be non-null, since both are
     * dereferenced without checks.
     */
    public AuditXpressXMLModel(Audit audit) {
        this.ifsstandard = audit.getStandard().getAuditXPressId();

        this.title = audit.getName();

        this.mChecklistItems = new ArrayList<>();

        List<Requirement> requirements = audit.getStandard().getRequirements();

        audit.getStandard().getTemplateId();

        for (Requirement requirement : requirements) {
            // Notes are looked up by requirement id; a requirement without a note gives an item
            // with empty explanation, evaluation and status.
            this.mChecklistItems.add(new ChecklistItem(requirement, audit.getNote(requirement.getRequirementId())));
        }

        this.mSupplier = new Supplier(audit.getCompany());

    }

    /**
     * Gives a fresh instance a non-null item list and supplier before any XML is read into it.
     */
    public AuditXpressXMLModel() {
        this.mChecklistItems = new ArrayList<>();
        this.mSupplier = new Supplier();
    }

    /**
     * Maps the stored id "ifs_gm_food2" to "IFSGM2" and passes any other value through; throws
     * NullPointerException if ifsstandard was never set.
     */
    public String getIfsStandard() {
        if (ifsstandard.equals("ifs_gm_food2")) {
            return "IFSGM2";
        }
        return ifsstandard;
    }

    public List<ChecklistItem> getChecklistItems() {
        return mChecklistItems;
    }

    public Supplier getSupplier() {
        return mSupplier;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Optional fields initialised to "" are still written as empty elements, while optional fields
     * left null are left out of the XML.
     */
    public static class Supplier {
        @Element(name = "coId", required = false)
        private String coId;

        /**
         * The only Supplier element without required=false, so it must be present when reading.
         */
        @Element(name = "companyName")
        private String companyName;

        @Element(name = "form", required = false)
        private String form;

        @Element(name = "street", required = false)
        private String street = "";

        @Element(name = "zip", required = false)
        private String zip;

        @Element(name = "city", required = false)
        private String city;

        @Element(name = "headline1", required = false)
        private String headline1 = "";

        @Element(name = "country", required = false)
        private String country;

        @Element(name = "gln", required = false)
        private String gln;

        @Element(name = "latitude", required = false)
        private String latitude = "";

        @Element(name = "longitude", required = false)
        private String longitude = "";

        @Element(name = "gpsButton", required = false)
        private String gpsButton = "";

        /**
         * Spelled "Seperator1" as it stands; renaming the annotation value changes the element
         * name in the XML.
         */
        @Element(name = "Seperator1", required = false)
        private String Seperator1 = "";

        @Element(name = "phone", required = false)
        private String phone = "";

        @Element(name = "fax", required = false)
        private String fax = "";

        @Element(name = "responsiblePerson", required = false)
        private String responsiblePerson = "";

        @Element(name = "emergencyContact", required = false)
        private String emergencyContact = "";

        @Element(name = "profile", required = false)
        private String profile = "";

        public Supplier() {
            // empty constructor
        }

        /**
         * Appends ";" to the GLN, so "123" is stored as "123;"; a null GLN becomes the text
         * "null;" through string concatenation.
         */
        private Supplier(Company company) {
            this.coId = company.getCoId();
            this.companyName = company.getName();
            this.form = company.getLegalForm();
            this.zip = company.getZipCode();
            this.city = company.getTown();
            this.country = company.getCountryCode();
            this.gln = company.getGlobalLocationNumber() + ";";
            this.street =  company.getAddress();
        }

        public String getCoId() {
            return coId;
        }

        public String getCompanyName() {
            return companyName;
        }

        public String getForm() {
            return form;
        }

        public String getZip() {
            return zip;
        }

        public String getCity() {
            return city;
        }

        public String getCountry() {
            return country;
        }

        /**
         * Keeps only the text before the first ";" and writes it back to the field, so the first
         * call changes the stored value: "123;" becomes "123". For a GLN of just ";", split
         * returns an empty array, the index throws, and gln becomes null.
         */
        public String getGln() {
            if (gln != null && gln.contains(";")) {
                try{
                    gln = gln.split(";")[0];
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                    gln = null;
                }
            }

            return gln;
        }

        public String getStreet() {
            return street;
        }
    }

    /**
     * One <checklist> entry; "number" is its only required element.
     */
    public static final class ChecklistItem {
        @Element(name = "qId", required = false)
        private String qId;
        @Element(name = "qRef", required = false)
        private String qRef = "";
        @Element(name = "rId", required = false)
        private String rId;
        @Element(name = "numberRef", required = false)
        private String numberRef = "";
        @Element(name = "standardRef", required = false)
        private String standardRef  = "";
        @Element(name = "chapter", required = false)
        private String chapter = "";
        @Element(name = "number")
        private String number;
        @Element(name = "auditType", required = false)
        private String auditType = "";
        @Element(name = "type", required = false)
        private String type = "";
        @Element(name = "ko", required = false)
        private String ko = "";
        @Element(name = "requirement", required = false)
        private String requirement = "";

        @Element(name = "help", required = false)
        private String help = "";

        @Element(name = "exampleKo", required = false)
        private String exampleKo = "";

        @Element(name = "evaluationsList", required = false)
        private String evaluationsList = "";

        @Element(name = "evaluation", required = false)
        private String evaluation;

        @Element(name = "explanation", required = false)
        private String explanation;

        @Element(name = "compEvaluation", required = false)
        private String compEvaluation = "";

        @Element(name = "compExplanation", required = false)
        private String compExplanation = "";

        @Element(name = "points", required = false)
        private String points = "";

        @Element(name = "compPoints", required = false)
        private String compPoints = "";

        @Element(name = "pointsMax", required = false)
        private String pointsMax = "";

        @Element(name = "pointsMin", required = false)
        private String pointsMin = "";

        @Element(name = "notes", required = false)
        private String notes = "";

        @Element(name = "status", required = false)
        private String status = "";

        @Element(name = "uslaw", required = false)
        private String uslaw = "";

        @Element(name = "eulaw", required = false)
        private String eulaw = "";

        @Element(name = "aExpl", required = false)
        private String aExpl = "";

        @Element(name = "exportActionPlan", required = false)
        private String exportActionPlan = "";

        @Element(name = "apCorrectiveAction", required = false)
        private String apCorrectiveAction = "";

        @Element(name = "apReleaseBy", required = false)
        private String apReleaseBy = "";

        @Element(name = "apResponsible", required = false)
        private String apResponsible = "";

        @Element(name = "versionClValidSince", required = false)
        private String versionClValidSince = "";

        @Element(name = "versionClValidSinceRef", required = false)
        private String versionClValidSinceRef = "";

        @Element(name = "disabled", required = false)
        private boolean disabled = false;

        /**
         * With a null note, explanation, evaluation and status are all "". Otherwise the
         * evaluation "N/A" is rewritten to "NA", and status is "completed" or "incomplete" from
         * note.isFinished().
         */
        private ChecklistItem(Requirement requirement, @Nullable ReqNote note) {
            this.qId = requirement.getQId();
            this.rId = requirement.getRId();
            this.number = requirement.getLabel();
            this.ko = requirement.getKO();
            this.requirement = requirement.getDescription();
            this.explanation = note != null ? note.getExplanation() : "";
            this.evaluation = note != null ? note.getEvaluation() : "";

            // Null check needed because the note may carry no evaluation.
            if (this.evaluation != null && this.evaluation.equals("N/A") ){
                this.evaluation = "NA";
            }
            this.status = note != null ? note.isFinished() ? "completed" : "incomplete" : "";

        }

        public ChecklistItem() {
            // empty constructor
        }

        public String getRId() {
            return rId;
        }

        public String getQId() {
            return qId;
        }

        public String getExplanation() {
            return explanation;
        }

        public String getEvaluation() {
            return evaluation;
        }

        public String getStatus() {
            return status;
        }

    }
}
