/*
 * Describes one record tied to a shift, user, vehicle and loading area with a start and end time,
 * each field mapped to a JSON key by Gson. Fields are set one by one through unchecked accessors
 * after the empty constructor, so any of them may be null. equals, hashCode and toString each
 * cover all nine fields in declaration order, so a field added to the class must be added to all
 * three.
 */
package org.openapitools.client.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

@ApiModel(description = "")
public class Work {

    public Work() { }

    @SerializedName("id")
    private Integer id = null;

    @SerializedName("shiftId")
    private Integer shiftId = null;

    @SerializedName("userId")
    private Integer userId = null;

    @SerializedName("userName")
    private String userName = null;

    @SerializedName("workTypeId")
    private String workTypeId = null;

    @SerializedName("vehicleId")
    private Integer vehicleId = null;

    @SerializedName("loadingAreaId")
    private Integer loadingAreaId = null;

    @SerializedName("startTime")
    private Date startTime = null;

    @SerializedName("endTime")
    private Date endTime = null;

    /**
     * Get id
     *
     * @return id
     */
    @ApiModelProperty("")
    public Integer getId() {
        return id;
    }

    /**
     * Set id
     *
     * @param id id
     */
    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * Get shiftId
     *
     * @return shiftId
     */
    @ApiModelProperty(required = true, value = "")
    public Integer getShiftId() {
        return shiftId;
    }

    /**
     * Set shiftId
     *
     * @param shiftId shiftId
     */
    public void setShiftId(Integer shiftId) {
        this.shiftId = shiftId;
    }

    /**
     * Get userId
     *
     * @return userId
     */
    @ApiModelProperty("")
    public Integer getUserId() {
        return userId;
    }

    /**
     * Set userId
     *
     * @param userId userId
     */
    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    /**
     * Get userName
     *
     * @return userName
     */
    @ApiModelProperty("")
    public String getUserName() {
        return userName;
    }

    /**
     * Set userName
     *
     * @param userName userName
     */
    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * Get workTypeId
     *
     * @return workTypeId
     */
    @ApiModelProperty(required = true, value = "")
    public String getWorkTypeId() {
        return workTypeId;
    }

    /**
     * Set workTypeId
     *
     * @param workTypeId workTypeId
     */
    public void setWorkTypeId(String workTypeId) {
        this.workTypeId = workTypeId;
    }

    /**
     * Get vehicleId
     *
     * @return vehicleId
     */
    @ApiModelProperty("")
    public Integer getVehicleId() {
        return vehicleId;
    }

    /**
     * Set vehicleId
     *
     * @param vehicleId vehicleId
     */
    public void setVehicleId(Integer vehicleId) {
        this.vehicleId = vehicleId;
    }

    /**
     * Get loadingAreaId
     *
     * @return loadingAreaId
     */
    @ApiModelProperty("")
    public Integer getLoadingAreaId() {
        return loadingAreaId;
    }

    /**
     * Set loadingAreaId
     *
     * @param loadingAreaId loadingAreaId
     */
    public void setLoadingAreaId(Integer loadingAreaId) {
        this.loadingAreaId = loadingAreaId;
    }

    /**
     * Get startTime
     *
     * @return startTime
     */
    @ApiModelProperty(required = true, value = "")
    public Date getStartTime() {
        return startTime;
    }

    /**
     * Set startTime
     *
     * @param startTime startTime
     */
    public void setStartTime(Date startTime) {
        // Stores the caller's Date instance itself, so later changes to that instance show up here
        // too.
        this.startTime = startTime;
    }

    /**
     * Get endTime
     *
     * @return endTime
     */
    @ApiModelProperty("")
    public Date getEndTime() {
        return endTime;
    }

    /**
     * Set endTime
     *
     * @param endTime endTime
     */
    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        // Requiring the exact class means an instance of a subclass never equals a Work.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Work v = (Work) o;

        // Compares all nine fields and stops at the first mismatch; two records with the same id
        // but a different userName are unequal.
        return (this.id == null ? v.id == null : this.id.equals(v.id)) && 
            (this.shiftId == null ? v.shiftId == null : this.shiftId.equals(v.shiftId)) && 
            (this.userId == null ? v.userId == null : this.userId.equals(v.userId)) && 
            (this.userName == null ? v.userName == null : this.userName.equals(v.userName)) && 
            (this.workTypeId == null ? v.workTypeId == null : this.workTypeId.equals(v.workTypeId)) && 
            (this.vehicleId == null ? v.vehicleId == null : this.vehicleId.equals(v.vehicleId)) && 
            (this.loadingAreaId == null ? v.loadingAreaId == null : this.loadingAreaId.equals(v.loadingAreaId)) && 
            (this.startTime == null ? v.startTime == null : this.startTime.equals(v.startTime)) && 
            (this.endTime == null ? v.endTime == null : this.endTime.equals(v.endTime));
    }

    @Override
    public int hashCode() {
        // With all nine fields null the result is 17 times 31 to the ninth power, which overflows
        // int and wraps; each non-null field folds in its own hashCode.
        int hash = 17;
        hash = hash * 31 + (this.id == null ? 0 : this.id.hashCode());
        hash = hash * 31 + (this.shiftId == null ? 0 : this.shiftId.hashCode());
        hash = hash * 31 + (this.userId == null ? 0 : this.userId.hashCode());
        hash = hash * 31 + (this.userName == null ? 0 : this.userName.hashCode());
        hash = hash * 31 + (this.workTypeId == null ? 0 : this.workTypeId.hashCode());
        hash = hash * 31 + (this.vehicleId == null ? 0 : this.vehicleId.hashCode());
        hash = hash * 31 + (this.loadingAreaId == null ? 0 : this.loadingAreaId.hashCode());
        hash = hash * 31 + (this.startTime == null ? 0 : this.startTime.hashCode());
        hash = hash * 31 + (this.endTime == null ? 0 : this.endTime.hashCode());
        return hash;
    }


    @Override
    public String toString() {
        // Date values print through Date.toString in the JVM's default time zone, so the same
        // instant can print differently on different machines.
        StringBuilder builder = new StringBuilder();
        builder.append("class Work {\n");
        builder.append("  id: ").append(id).append("\n");
        builder.append("  shiftId: ").append(shiftId).append("\n");
        builder.append("  userId: ").append(userId).append("\n");
        builder.append("  userName: ").append(userName).append("\n");
        builder.append("  workTypeId: ").append(workTypeId).append("\n");
        builder.append("  vehicleId: ").append(vehicleId).append("\n");
        builder.append("  loadingAreaId: ").append(loadingAreaId).append("\n");
        builder.append("  startTime: ").append(startTime).append("\n");
        builder.append("  endTime: ").append(endTime).append("\n");
        builder.append("}\n");
        return builder.toString();
    }
}
