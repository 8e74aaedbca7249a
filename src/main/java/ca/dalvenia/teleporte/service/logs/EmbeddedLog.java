/*
 * Holds one access-log record from a lock and converts it between three forms: the lock's binary
 * record, the server's JSON, and JSON produced for upload. The binary parser reads a fixed 12-byte
 * header and then reads optional trailing fields only while enough bytes remain. Fields the record
 * lacks are filled from the supplied Lock. Instances are built through the nested Builder, whose
 * defaults match the field defaults. Two logs count as the same record when they share a lock id
 * and raw data, and they sort by log id.
 */
package ca.dalvenia.teleporte.service.logs;

import ca.dalvenia.teleporte.service.TeleporteFingerprints;
import ca.dalvenia.teleporte.service.locks.Lock;
import ca.dalvenia.teleporte.service.locks.LockTimeReference;
import ca.dalvenia.teleporte.service.utils.Logger;
import ca.dalvenia.teleporte.service.utils.Utilities;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class EmbeddedLog implements Comparable<EmbeddedLog> {

	private long logId = 0;
	private long type = 0;
	private long userId = 0;
	private long lockId = 0;
	private long time = 0;
	private String membershipId = "";
	private String location = "";
	private String firmwareVersion = "";
	/**
	 * -1 is the default when no hardware configuration was supplied, as in logs read from JSON.
	 */
	private int configuration = -1;
	private String serviceUuid = "";
	/**
	 * Hex text of the whole source byte array; it is half of the identity used by isEqualTo.
	 */
	private String rawData = "";
	private long data = 0;
	private long temperature = 0;
	/**
	 * -1 means no battery reading; toJson then leaves out "battery_level".
	 */
	private long vBattery = -1;
	private String workSessionId = "";
	/**
	 * Kept at 1000 times the value that Utilities.logTimeFromString returns; toJson divides by
	 * 1000 and fromJSON multiplies by 1000, so the two stay consistent.
	 */
	private long serverClock = 0;
	private long lockClock = 0;

	private EmbeddedLog(Builder builder) {
		this.logId = builder.logId;
		this.type = builder.type;
		this.userId = builder.userId;
		this.lockId = builder.lockId;
		this.time = builder.time;
		this.membershipId = builder.membershipId;
		this.location = builder.location;
		this.firmwareVersion = builder.firmwareVersion;
		this.configuration = builder.configuration;
		this.serviceUuid = builder.serviceUuid;
		this.data = builder.data;
		this.temperature = builder.temperature;
		this.vBattery = builder.vBattery;
		this.rawData = builder.rawData;
		this.workSessionId = builder.workSessionId;
		this.serverClock = builder.serverClock;
		this.lockClock = builder.lockClock;
	}

	public void setMembershipId(String membershipId) {
		this.membershipId = membershipId;
	}

	public long getTemperature() {
		return temperature;
	}

	public long getvBattery() {
		return vBattery;
	}

	/**
	 * Returns null, after logging, when the lock or buffer is null, when fewer than 12 bytes
	 * remain, or when a read underflows; otherwise reads from the buffer's current position and
	 * advances it.
	 */
	public static EmbeddedLog fromBuffer(ByteBuffer buffer, Lock lock) {
		if (lock == null) {
			Logger.error(EmbeddedLog.class, "null Lock");
			return null;
		}
		if (buffer == null) {
			Logger.error(EmbeddedLog.class, "null ByteBuffer");
			return null;
		}
		if (buffer.remaining() < 12) {
			Logger.error(EmbeddedLog.class, "Not enough bytes: %d", buffer.remaining());
			return null;
		}
		try {
			Builder builder = new Builder();
			String location = "";
			// array() needs a buffer backed by an accessible array, and it covers the entire
			// backing array regardless of position, so two buffers with the same header but
			// different surrounding bytes give different raw data.
			builder.setRawData(Utilities.hexStringFromByteArray(buffer.array()));
			// The header is 2 + 2 + 4 + 4 = 12 bytes: log id, type, user id, time, all unsigned.
			builder.setLogId(Utilities.getUnsignedShort(buffer));
			builder.setType(Utilities.getUnsignedShort(buffer));
			builder.setUserId(Utilities.getUnsignedInt(buffer));
			builder.setTime(Utilities.getUnsignedInt(buffer));
			builder.setLockId(lock.getHardwareId());
			builder.setFirmwareVersion(lock.getHardwareConfiguration().getFirmwareVersionCurrent());
			builder.setConfiguration(lock.getHardwareConfiguration().getConfiguration());
			// Each optional block is read only if its whole size remains. With 12 bytes only the
			// header is read, 28 adds the UUID, 36 the location, 40 the data word, 42 the
			// temperature and 44 the battery value.
			if (buffer.remaining() >= 16) {
				byte[] bytes = new byte[16];
				buffer.get(bytes);
				builder.setServiceUuid(Utilities.hexStringFromByteArray(bytes));

				if (buffer.remaining() >= 8) {
					// A pair of raw zeros is treated as "no fix", so the location stays empty.
					int latitudeRaw = buffer.getInt();
					int longitudeRaw = buffer.getInt();
					if (latitudeRaw == 0 && longitudeRaw == 0) {
						Logger.debug(EmbeddedLog.class, String.format("The gps coordinates on lock %s (%d) are not initialized.", lock.getName(), lock.getHardwareId()));
					} else {
						// Locale.US forces a dot as the decimal mark, so the comma between
						// latitude and longitude is the only comma.
						location = String.format(Locale.US, "%f,%f",
								Utilities.gpsCoordinateDoubleNotation(latitudeRaw),
								Utilities.gpsCoordinateDoubleNotation(longitudeRaw));
					}
					// Newer firmware appends optional data, temperature and battery voltage fields
					if (buffer.remaining() >= 4) {
						builder.setData(Utilities.getUnsignedInt(buffer));

						if (buffer.remaining() >= 2) {
							// Read as a signed short, so values below zero are kept, while the
							// battery value that follows is unsigned.
							builder.setTemperature(buffer.getShort());

							if (buffer.remaining() >= 2) {
								builder.setBatteryVoltage(Utilities.getUnsignedShort(buffer));
							}
						}
					}
				} else {
					Logger.warn(EmbeddedLog.class, "Log data missing location. This should never happen. Remaining size=%d", buffer.remaining());
				}
			} else {
				Logger.debug(EmbeddedLog.class, "Log data doesn't have service uuid. This is expected on old locks");
			}
			// Default to the usual fingerprint location.
			if (location.isEmpty()) {
				TeleporteFingerprints teleporteFingerprints = lock.getTeleporteFingerprints();
				if (teleporteFingerprints != null) {
					location = teleporteFingerprints.getGpsCoordinates();
				}
			}
			builder.setLocation(location);
            // Without a time reference the two clocks stay 0, and toJson then leaves them out.
            LockTimeReference lockTimeReference = lock.getLockTimeReference();
            if (lockTimeReference != null) {
                builder.setServerClock(lockTimeReference.getServerTime().getTime());
                builder.setLockClock(lockTimeReference.getLockTime().getTime());
            } else {
                Logger.warn(EmbeddedLog.class, "Missing time reference for lock %s", lock.getLoggingIdentifier());
            }
			return builder.build();
		} catch (BufferUnderflowException e) {
			Logger.error(EmbeddedLog.class, "Failed to parse buffer to create log");
			Logger.error(EmbeddedLog.class, e.getMessage());
		}
		return null;
	}

	/**
	 * "cid", "log_type", "lock_id", "user_id" and "timestamp" are required, and a missing one
	 * throws JSONException; the other keys are optional. Firmware version, configuration and
	 * membership id are not read, so they keep their defaults "", -1 and "".
	 */
	public static EmbeddedLog fromJSON(JSONObject json) throws JSONException, ParseException {
		long logId = json.getLong("cid");
		long type = json.getLong("log_type");
		long lockId = json.getLong("lock_id");
		long userId = json.getLong("user_id");
		long time = Utilities.logTimeFromString(json.getString("timestamp"));
		Builder newLogBuilder = new Builder();
		newLogBuilder.setLogId(logId);
		newLogBuilder.setType(type);
		newLogBuilder.setTime(time);
		newLogBuilder.setLockId(lockId);
		newLogBuilder.setUserId(userId);
		if (json.has("location")) {
			newLogBuilder.setLocation(json.getString("location"));
		}
		if (json.has("locksmith_uuid")) {
			newLogBuilder.setServiceUuid(json.getString("locksmith_uuid"));
		}
		if (json.has("data")) {
			newLogBuilder.setData(json.getLong("data"));
		}
		if (json.has("internal_temperature")) {
			newLogBuilder.setTemperature(json.getLong("internal_temperature"));
		}
		if (json.has("battery_level")) {
			newLogBuilder.setBatteryVoltage(json.getLong("battery_level"));
		}
		if (json.has("raw")) {
			newLogBuilder.setRawData(json.getString("raw"));
		}
		if (json.has("work_session_id")) {
			newLogBuilder.setWorkSessionId(json.getString("work_session_id"));
		}
		if (json.has("server_clock")) {
			// Scaled by 1000 to undo the division in toJson, e.g. a parsed value of 1700 is stored
			// as 1700000.
			newLogBuilder.setServerClock(Utilities.logTimeFromString(json.getString("server_clock")) * 1000);
		}
		if (json.has("lock_clock")) {
			newLogBuilder.setLockClock(Utilities.logTimeFromString(json.getString("lock_clock")) * 1000);
		}
		return newLogBuilder.build();
	}

	public static EmbeddedLog fromJSON(String json) throws JSONException, ParseException {
		JSONObject jsonObject = new JSONObject(json);
		return EmbeddedLog.fromJSON(jsonObject);
	}

	public long getLogId() {
		return logId;
	}
	public long getType() {
		return type;
	}
	public long getUserId() {
		return userId;
	}
	public long getLockId() {
		return lockId;
	}
	public long getTime() {
		return time;
	}
	public String getMembershipId() {
		return membershipId;
	}

	public String getLocation() {
		return location;
	}

	public String getFirmwareVersion() {
		return firmwareVersion;
	}

	public int getConfiguration() {
		return configuration;
	}

	public String getServiceUuid() {
		return serviceUuid;
	}

	public String getRawData() {
		return rawData;
	}

	public String getWorkSessionId() {
		return workSessionId;
	}

	public long getServerClock() {
		return serverClock;
	}

	public long getLockClock() {
		return lockClock;
	}

	/**
	 * Clocks and work session are written only when set and battery only when above -1; any
	 * JSONException makes the method return an empty object instead of a partial one. The
	 * membership id is never written.
	 */
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try
		{
			json.put("timestamp", Utilities.longTimeToString(time));
			json.put("user_id", userId);
			json.put("log_type", type);
			json.put("lock_id", lockId);
			json.put("cid", logId);
			json.put("location", location);
			json.put("locksmith_uuid", serviceUuid);
			// Always written as an empty string.
			json.put("user_photo_uuid", "");
			json.put("firmware_version_current", firmwareVersion);
			json.put("configuration", configuration);
			json.put("data", data);
			json.put("internal_temperature", temperature);
			json.put("raw", rawData);
			if (vBattery > -1) {
				json.put("battery_level", vBattery);
			}
            if (workSessionId != null && !workSessionId.isEmpty()) {
                json.put("work_session_id", workSessionId);
            }
            if (serverClock > 0) {
                json.put("server_clock", Utilities.longTimeToString(serverClock / 1000));
            }
            if (lockClock > 0) {
                json.put("lock_clock", Utilities.longTimeToString(lockClock / 1000));
            }

		} catch (JSONException e) {
			Logger.error(this, "Failed to build json log: %s", e.getMessage());
			json = new JSONObject();
		}
		return json;
	}
	/**
	 * Same output as toJson but without the location.
	 */
	public String toJsonString() {
		JSONObject jsonObject = this.toJson();
		jsonObject.remove("location");
		return jsonObject.toString();
	}
	public String toDebugString() {
		return String.format(Locale.US, "[timestamp=%s][user_id=%d][log_type=%d][lock_id=%d][cid=%d]",
				Utilities.longTimeToString(time),
				userId,
				type,
				lockId,
				logId);
	}
	/**
	 * Two logs match when they are the same object, or when they have the same lock id and
	 * identical raw data. Logs parsed from JSON without "raw" have empty raw data, so any two such
	 * logs from one lock match.
	 */
	public boolean isEqualTo(EmbeddedLog otherLog) {
		if (otherLog == null) {
			return false;
		}
		return
			this == otherLog
			||
			(
			 this.lockId == otherLog.lockId &&
			 this.rawData.equals(otherLog.rawData)
			 );
	}
	/**
	 * Orders by ascending log id, e.g. 5 against 9 gives -4, so 5 comes first. The long difference
	 * is cast to int. A result of 0 does not imply isEqualTo.
	 */
	@Override
	public int compareTo(EmbeddedLog otherLog) {
		return (int) (this.logId - otherLog.logId);
	}

	/**
	 * Mutable collector whose defaults mirror the outer fields; build() copies the current values
	 * into a new EmbeddedLog, so the builder can be changed afterwards without affecting logs
	 * already built.
	 */
	public static class Builder {

		private long logId = 0;
		private long type = 0;
		private long userId = 0;
		private long lockId = 0;
		private long time = 0;
		private String membershipId = "";
		private String location = "";
		private String firmwareVersion = "";
		private int configuration = -1;
		private String serviceUuid = "";
		private String rawData = "";
		private long data = 0;
		private long temperature = 0;
		private long vBattery = -1;
		private String workSessionId = "";
        private long serverClock = 0;
        private long lockClock = 0;

		public Builder setLogId(long logId) {
			this.logId = logId;
			return this;
		}
		public Builder setType(long type) {
			this.type = type;
			return this;
		}
		public Builder setUserId(long userId) {
			this.userId = userId;
			return this;
		}
		public Builder setLockId(long lockId) {
			this.lockId = lockId;
			return this;
		}
		public Builder setTime(long time) {
			this.time = time;
			return this;
		}
		public Builder setMembershipId(String membershipId) {
			this.membershipId = membershipId;
			return this;
		}
		public Builder setLocation(String location) {
			this.location = location;
			return this;
		}
		public Builder setFirmwareVersion(String firmwareVersion) {
			this.firmwareVersion = firmwareVersion;
			return this;
		}
		public Builder setConfiguration(int configuration) {
			this.configuration = configuration;
			return this;
		}
		public Builder setServiceUuid(String serviceUuid) {
			// An all-zero value is skipped, so the field keeps its current value.
			if (!serviceUuid.equalsIgnoreCase("00000000000000000000000000000000")) {
				this.serviceUuid = serviceUuid;
			}
			return this;
		}
		public Builder setData(long data) {
		    this.data = data;
		    return this;
		}
		public Builder setRawData(String raw) {
		    this.rawData = raw;
		    return this;
		}
		public Builder setTemperature(long temperature) {
			this.temperature = temperature;
			return this;
		}
		public Builder setBatteryVoltage(long vBattery) {
			this.vBattery = vBattery;
			return this;
		}
		public Builder setWorkSessionId(String workSessionId) {
			this.workSessionId = workSessionId;
			return this;
		}
		public Builder setServerClock(long serverClock) {
            this.serverClock = serverClock;
            return this;
        }
		public Builder setLockClock(long lockClock) {
            this.lockClock = lockClock;
            return this;
        }

		public EmbeddedLog build() {
			return new EmbeddedLog(this);
		}
	}
}
