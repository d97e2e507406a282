/*
 * Models a camera object as the core sends it: the base object fields, the ids of the objects
 * linked to it as plain strings, its telemetry presets and free extra text. The constructor and
 * buildId both tie it to the CAMERA_ID object class from Factory, so a bare object id becomes a
 * full one the same way in both. parsePresets turns the core's comma-separated preset text into
 * the list form that presets holds.
 */
package com.pelrafen.itvclient.model;

import com.pelrafen.itvclient.model.base.Factory;
import com.pelrafen.itvclient.model.base.ObjectClass;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang3.StringUtils;

@XmlRootElement(name = "CAM")
public class Camera extends BaseObject {
	private String slaveId;
	private String gateId;
	private String decompressorId;
	private String telemetryId;
	private String micId;
	private String speakerId;
	/**
	 * Stays null on a camera made by either constructor until setPresets is called.
	 */
	private List<String> presets;
	private String additionalInfo;

	public Camera() { }

	public Camera(String id, String name, String region_id) {
		super(Factory.getInstance().getObjectClass(ObjectClass.CAMERA_ID), id, name, region_id);
	}

	public static String buildId(String objectId) {
		return BaseObject.buildId(
				Factory.getInstance().getObjectClass(ObjectClass.CAMERA_ID),
				objectId);
	}

	/**
	 * The telemetry presets arrive as one comma-separated value, e.g. "1,2,5". Null or empty
	 * gives no presets.
	 */
	public static List<String> parsePresets(String presets) {
		List<String> result = new ArrayList<String>();
		// Empty pieces are dropped by split and blank ones skipped, so "1,,2, ,5 " gives [1, 2,
		// 5]; null becomes "" and gives an empty, modifiable list.
		for (String p : StringUtils.split(StringUtils.defaultString(presets), ',')) {
			if (StringUtils.isNotBlank(p)) {
				result.add(p.trim());
			}
		}
		return result;
	}

	public String getSlaveId() {
		return slaveId;
	}

	public void setSlaveId(String slaveId) {
		this.slaveId = slaveId;
	}

	public String getGateId() {
		return gateId;
	}

	public void setGateId(String gateId) {
		this.gateId = gateId;
	}

	public String getDecompressorId() {
		return decompressorId;
	}

	public void setDecompressorId(String decompressorId) {
		this.decompressorId = decompressorId;
	}

	public String getTelemetryId() {
		return telemetryId;
	}

	public void setTelemetryId(String telemetryId) {
		this.telemetryId = telemetryId;
	}

	public String getMicId() {
		return micId;
	}

	public void setMicId(String micId) {
		this.micId = micId;
	}

	public String getSpeakerId() {
		return speakerId;
	}

	public void setSpeakerId(String speakerId) {
		this.speakerId = speakerId;
	}

	public List<String> getPresets() {
		return presets;
	}

	public void setPresets(List<String> presets) {
		this.presets = presets;
	}

	public String getAdditionalInfo() {
		return additionalInfo;
	}

	public void setAdditionalInfo(String additionalInfo) {
		this.additionalInfo = additionalInfo;
	}

    @Override
	public
	String toString() {
		// Only id and name appear; the linked ids, presets and extra text are left out.
		return "Camera {" +
				"id : " + getId() + ", " +
				"name : " + getName() + '}';
	}
}
