/*
 * One work order is held as Gson reads it from JSON, with each field bound to its wire name, and
 * can be passed between Android components as a Parcelable. A parcel carries no field names, so
 * writeToParcel and the Parcel constructor must handle fields in exactly the same order, and
 * adding or moving a field means changing both. Enum values travel as ordinals, with -1 for null.
 * toString prints every field on its own line with its value in quotes.
 */
package com.allatro.api.v1.ticket;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

import org.threeten.bp.Instant;

public class WorkOrder implements Parcelable {

    @SerializedName("status")
    private WorkOrderStatus status;
    @SerializedName("locations")
    private WorkOrderLocation[] locations;
    @SerializedName("assigned")
    private GemsUserRef assigned;
    @SerializedName("is_late")
    private boolean isLate;
    @SerializedName("valid_status_transitions")
    private WorkOrderStatus[] validStatusTransitions;
    @SerializedName("created_by")
    private GemsUserRef createdBy;
    @SerializedName("label")
    private String label;
    @SerializedName("priority")
    private int priority;
    @SerializedName("type")
    private String type;
    @SerializedName("due_date")
    private Instant dueDate;
    @SerializedName("description")
    private String description;
    @SerializedName("number")
    private int number;
    @SerializedName("affiliate_id")
    private String affiliateId;
    @SerializedName("service_request_id")
    private String serviceRequestId;
    @SerializedName("summary")
    private String summary;
    @SerializedName("body")
    private WorkOrderBody body;
    @SerializedName("_id")
    private String id;
    @SerializedName("_created")
    private Instant created;
    @SerializedName("_updated")
    private Instant updated;

    /**
     * No-argument constructor, so Gson and callers start from Java defaults and fill fields
     * through setters or reflection.
     */
    public WorkOrder() {
    }

    public WorkOrderStatus getStatus() {
        return status;
    }

    public void setStatus(WorkOrderStatus status) {
        this.status = status;
    }

    public WorkOrderLocation[] getLocations() {
        return locations;
    }

    public void setLocations(WorkOrderLocation[] locations) {
        this.locations = locations;
    }

    public GemsUserRef getAssigned() {
        return assigned;
    }

    public void setAssigned(GemsUserRef assigned) {
        this.assigned = assigned;
    }

    public boolean getIsLate() {
        return isLate;
    }

    public void setIsLate(boolean isLate) {
        this.isLate = isLate;
    }

    public WorkOrderStatus[] getValidStatusTransitions() {
        return validStatusTransitions;
    }

    public void setValidStatusTransitions(WorkOrderStatus[] validStatusTransitions) {
        this.validStatusTransitions = validStatusTransitions;
    }

    public GemsUserRef getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(GemsUserRef createdBy) {
        this.createdBy = createdBy;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Instant getDueDate() {
        return dueDate;
    }

    public void setDueDate(Instant dueDate) {
        this.dueDate = dueDate;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public String getAffiliateId() {
        return affiliateId;
    }

    public void setAffiliateId(String affiliateId) {
        this.affiliateId = affiliateId;
    }

    public String getServiceRequestId() {
        return serviceRequestId;
    }

    public void setServiceRequestId(String serviceRequestId) {
        this.serviceRequestId = serviceRequestId;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Instant getUpdated() {
        return updated;
    }

    public void setUpdated(Instant updated) {
        this.updated = updated;
    }

    public Instant getCreated() {
        return created;
    }

    public void setCreated(Instant created) {
        this.created = created;
    }

    public WorkOrderBody getBody() {
        return body;
    }

    public void setBody(WorkOrderBody body) {
        this.body = body;
    }

    @Override
    public String toString() {
        // Array fields go through Arrays helpers so their contents print instead of the array
        // identity, with locations using deepToString. Every value, even null or a number, ends up
        // inside quotes, e.g. label="null".
        return "WorkOrder: " + "{\n" +
                "  status=\"" + status + "\",\n" +
                "  locations=\"" + (locations != null ? Arrays.deepToString(locations) : "null") + "\",\n" +
                "  assigned=\"" + (assigned != null ? assigned.toString() : "null") + "\",\n" +
                "  isLate=\"" + isLate + "\",\n" +
                "  validStatusTransitions=\"" + (validStatusTransitions != null ? Arrays.toString(validStatusTransitions) : "null") + "\",\n" +
                "  createdBy=\"" + (createdBy != null ? createdBy.toString() : "null") + "\",\n" +
                "  label=\"" + label + "\",\n" +
                "  priority=\"" + priority + "\",\n" +
                "  type=\"" + type + "\",\n" +
                "  dueDate=\"" + dueDate + "\",\n" +
                "  description=\"" + description + "\",\n" +
                "  number=\"" + number + "\",\n" +
                "  affiliateId=\"" + affiliateId + "\",\n" +
                "  serviceRequestId=\"" + serviceRequestId + "\",\n" +
                "  summary=\"" + summary + "\",\n" +
                "  id=\"" + id + "\",\n" +
                "  updated=\"" + updated + "\",\n" +
                "  created=\"" + created + "\",\n" +
                "  body=\"" + (body != null ? body.toString() : "null") + "\"\n" +
                "}";
    }

    /**
     * Rebuilds instances through the package-private Parcel constructor.
     */
    public static final Creator<WorkOrder> CREATOR = new Creator<WorkOrder>() {
        @Override
        public WorkOrder createFromParcel(Parcel in) {
            return new WorkOrder(in);
        }

        @Override
        public WorkOrder[] newArray(int size) {
            return new WorkOrder[size];
        }
    };

    /**
     * Reads fields in the order writeToParcel wrote them; any mismatch shifts every later read.
     */
    WorkOrder(Parcel in) {
        int statusOrdinal = in.readInt();
        // -1 marks a null status; any other value indexes WorkOrderStatus.values(), so reordering
        // the enum's constants changes what a stored ordinal means.
        status = statusOrdinal != -1 ? WorkOrderStatus.values()[statusOrdinal] : null;
        // A null array stays null; otherwise each element is cast into a new typed array, because
        // readParcelableArray returns Parcelable[].
        Parcelable[] locations = in.readParcelableArray(getClass().getClassLoader());
        if (locations != null) {
            this.locations = new WorkOrderLocation[locations.length];
            for (int i = 0; i < locations.length; i++) {
                this.locations[i] = (WorkOrderLocation) locations[i];
            }
        }
        assigned = in.readParcelable(getClass().getClassLoader());
        // Booleans travel as 1 or 0.
        isLate = in.readInt() == 1;
        int[] validStatusTransitions = in.createIntArray();
        if (validStatusTransitions != null) {
            this.validStatusTransitions = new WorkOrderStatus[validStatusTransitions.length];
            for (int i = 0; i < validStatusTransitions.length; i++) {
                // Each ordinal is decoded like status, e.g. stored {0, -1, 2} gives values()[0],
                // null, values()[2].
                this.validStatusTransitions[i] = validStatusTransitions[i] != -1 ? WorkOrderStatus.values()[validStatusTransitions[i]] : null;
            }
        }
        createdBy = in.readParcelable(getClass().getClassLoader());
        label = in.readString();
        priority = in.readInt();
        type = in.readString();
        // Instant fields use readValue and writeValue, which also carry null.
        dueDate = (Instant) in.readValue(getClass().getClassLoader());
        description = in.readString();
        number = in.readInt();
        affiliateId = in.readString();
        serviceRequestId = in.readString();
        summary = in.readString();
        id = in.readString();
        updated = (Instant) in.readValue(getClass().getClassLoader());
        created = (Instant) in.readValue(getClass().getClassLoader());
        body = in.readParcelable(getClass().getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // -1 stands for a null status, matching the check in the Parcel constructor.
        dest.writeInt(status != null ? status.ordinal() : -1);
        dest.writeParcelableArray(locations, flags);
        dest.writeParcelable(assigned, flags);
        dest.writeInt(isLate ? 1 : 0);
        // Left null when there is no array, so createIntArray reads null back; a null element
        // inside becomes -1.
        int[] statuses = null;
        if (validStatusTransitions != null) {
            statuses = new int[validStatusTransitions.length];
            for (int i = 0; i < statuses.length; i++) {
                statuses[i] = validStatusTransitions[i] != null ? validStatusTransitions[i].ordinal() : -1;
            }
        }
        dest.writeIntArray(statuses);
        dest.writeParcelable(createdBy, flags);
        dest.writeString(label);
        dest.writeInt(priority);
        dest.writeString(type);
        dest.writeValue(dueDate);
        dest.writeString(description);
        dest.writeInt(number);
        dest.writeString(affiliateId);
        dest.writeString(serviceRequestId);
        dest.writeString(summary);
        dest.writeString(id);
        dest.writeValue(updated);
        dest.writeValue(created);
        // body is last on both sides; a new field must be added at the same position in this
        // method and in the Parcel constructor.
        dest.writeParcelable(body, flags);
    }
}
